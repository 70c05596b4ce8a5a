/*
 * Decodes a map stored in an index row key back into an OJAI document. The stored map is a marker
 * byte, a two-byte length, two further bytes in a root map, then alternating key and value
 * components until the given size is used up. decode wraps decodeChildren in a fresh document
 * builder and keeps the result both as a document map and as an OMap. decodeChildren lets each
 * value add itself to the builder under its key's name. Any malformed piece resets the component
 * array and yields -1.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.utils.ByteReader;

import org.apache.commons.lang3.mutable.MutableInt;
import org.ojai.Document;
import org.ojai.DocumentBuilder;

public class MapComponent extends CompositeComponent {
  private OMap value_;
  private int encodingSize_;

  public MapComponent(boolean missingAndNullFirst, boolean descendingOrder, boolean root) {
    super(missingAndNullFirst, descendingOrder, (byte)18, root);
    value_ = null;
  }

  public MapComponent(boolean missingAndNullFirst, boolean descendingOrder) {
    super(missingAndNullFirst, descendingOrder, (byte)18, false);
    value_ = null;
  }

  public MapComponent(OMap value, boolean missingAndNullFirst, boolean descendingOrder, boolean root) {
    super(value, missingAndNullFirst, descendingOrder, (byte)18, root);
    value_ = value;
  }

  public MapComponent(OMap value, boolean missingAndNullFirst, boolean descendingOrder) {
    super(value, missingAndNullFirst, descendingOrder, (byte)18, false);
    value_ = value;
  }

  @Override public byte getMarker() {
    return descendingOrder_ ? (byte)-17 : (byte)16;
  }

  @Override public OMap getMap() {
    return value_;
  }

  @Override
  public boolean canPotentiallyContributeToOriginalTypeEncoding(int offset) {
    // only value components (odd positions) can contribute to the original type
    // encoding; key components (even positions) do not
    return ((offset & 0x1)!=0);
  }

  @Override
  public int decode(ByteReader buf, int offset, int bufSize, MutableInt origTypeOffset) {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    int decodedSize = decodeChildren(buf, offset, bufSize, origTypeOffset, docBld);
    docBld.endMap();
    assert (root_);
    Document d = docBld.getDocument();
    document_ = d.asMap();
    value_  = new OMap(d.asMap());
    setIsDecoded();
    return decodedSize;
  }

  @Override public int decodeChildren(ByteReader buf, int offset, int bufSize, MutableInt origTypeOffset, DocumentBuilder docBld) {
    if (buf.getByte(offset) != getMarker()) {
      return -1;
    }
    // bufSize spans the whole component from its marker, so offset 100 with bufSize 20 gives a
    // limit of 120 and a first key at 103, or at 105 in a root map.
    int offsetLimit = offset + bufSize;
    IndexRowKeyComponent irkcK = null;
    IndexRowKeyComponent irkcV = null;
    int decodedSize;
    int origTypeInit = origTypeOffset.intValue();
    ++offset; // advance over marker
    offset += 2; // advance over component length
    if (root_) {
      offset += 2; // advance over first preamble in root map
    }
    while (offset < offsetLimit) {
      irkcK = getComponent(buf, offset);
      if (irkcK == null) {
        componentArrayReset();
        return -1;
      }
      // Keys get a null original-type cursor and consume no original-type bytes, in line with
      // canPotentiallyContributeToOriginalTypeEncoding rejecting even positions.
      decodedSize = irkcK.decode(buf, offset, irkcK.getEncodingSize(), null);
      if (decodedSize < 0) {
        componentArrayReset();
        return -1;
      }
      offset += irkcK.getFullEncodingSize();
      irkcV = getComponent(buf, offset);
      if (irkcV == null) {
        componentArrayReset();
        return -1;
      }
      // The key's bytes, turned into a String with the platform default charset, name the field
      // that the value adds to the builder.
      decodedSize = irkcV.decode(buf, offset, irkcV.getEncodingSize(), origTypeOffset, docBld, new String(irkcK.getByteArray()));
      if (decodedSize < 0) {
        componentArrayReset();
        return -1;
      }
      offset += irkcV.getFullEncodingSize();
    }
    // In a root map the values must have consumed exactly as many original-type bytes as
    // getOrigTypeEncodingSize reports.
    if (root_ && origTypeOffset.intValue() - origTypeInit != getOrigTypeEncodingSize()) {
      componentArrayReset();
      return -1;
    }
    // A last pair that runs past the limit leaves offset beyond it, and that case is rejected
    // here.
    if (offset != offsetLimit) {
      componentArrayReset();
      return -1;
    }
    return bufSize;
  }
}
