/*
 * Decodes an array stored in an index row key, laid out as a marker byte, a two-byte length, a
 * two-byte original-type field for a root array only, and then child components. decode wraps
 * decodeChildren: it opens a map holding one array field, lets each child add its value to that
 * array through the document builder, and then keeps the finished list as both document_ and
 * value_. decodeChildren returns the encoded size on success. It returns -1 on any mismatch and,
 * once the marker matches, resets the component array first.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.utils.ByteReader;

import org.apache.commons.lang3.mutable.MutableInt;
import org.ojai.Document;
import org.ojai.DocumentBuilder;

public class ArrayComponent extends CompositeComponent {

  private OArray value_;
  private int encodingSize_;

  public ArrayComponent(boolean missingAndNullFirst, boolean descendingOrder, boolean root) {
    super(missingAndNullFirst, descendingOrder, (byte) 17, root);
    value_ = null;
  }

  public ArrayComponent(boolean missingAndNullFirst, boolean descendingOrder) {
    super(missingAndNullFirst, descendingOrder, (byte) 17, false);
    value_ = null;
  }

  public ArrayComponent(OArray value, boolean missingAndNullFirst, boolean descendingOrder, boolean root) {
    super(value, missingAndNullFirst, descendingOrder, (byte) 17, root);
    value_ = value;
  }

  public ArrayComponent(OArray value, boolean missingAndNullFirst, boolean descendingOrder) {
    super(value, missingAndNullFirst, descendingOrder, (byte) 17, false);
    value_ =  value;
  }

  @Override
  public byte getMarker() {
    // The descending marker is the ones' complement of the ascending one (~17 == -18), so
    // descending arrays sort in reverse byte order.
    return descendingOrder_ ? (byte) -18 : (byte) 17;
  }
  @Override
  public OArray getArray() { return value_; }

  @Override
  public boolean canPotentiallyContributeToOriginalTypeEncoding(final int baseIdx) {
    return true;
  }

  @Override
  public int decode(final ByteReader buf, final int bufOffset, final int encodedDataSize, final MutableInt origTypeOffset) {

    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.putNewArray("top"); // the name "top" itself does not matter as we are just going to get this pointer and not be bothered by the key itself.

    int decodedSize = decodeChildren(buf, bufOffset, encodedDataSize, origTypeOffset, docBld);

    docBld.endArray();
    docBld.endMap();

    // decode is meant only for a root array, and this is checked only when assertions are enabled.
    assert(root_);
    final Document document = docBld.getDocument();
    document_ = (document.getValue("top").getList());

    value_ = new OArray(document.getValue("top").getList());
    setIsDecoded();
    return decodedSize;
  }

  @Override
  public int decodeChildren(final ByteReader buf, final int initialOffset, final int encodedDataSize, final MutableInt origTypeOffset, final DocumentBuilder docBld) {
    // A wrong first byte returns -1 at once, with no reset.
    if (buf.getByte(initialOffset) == getMarker()) {
      int bufOffset = initialOffset;
      int offsetLimit = initialOffset + encodedDataSize;
      // Records where the original-type bytes start, so that the number consumed by the children
      // can be checked after the loop.
      int origTypeInit = origTypeOffset.intValue();
      bufOffset++;

      // skip the length of array
      bufOffset += 2;

      if (root_) {
        // skip the original type sub-encoding
        bufOffset += 2;
      }

      while (bufOffset < offsetLimit) {
        // Each child is found by its marker at the current offset, decoded into docBld, and then
        // skipped by its full encoded size; a null child or a negative decode result aborts.
        final IndexRowKeyComponent irkcV = getComponent(buf, bufOffset);
        if (irkcV == null) {
          componentArrayReset();
          return -1;
        }
        final int decodedSize = irkcV.decode(buf, bufOffset, irkcV.getEncodingSize(), origTypeOffset, docBld);
        if (decodedSize < 0) {
          componentArrayReset();
          return -1;
        }
        bufOffset += irkcV.getFullEncodingSize();
      }
      // For a root array, the children together must have consumed exactly
      // getOrigTypeEncodingSize() original-type bytes.
      if (root_ && origTypeOffset.intValue() - origTypeInit != getOrigTypeEncodingSize()) {
        componentArrayReset();
        return -1;
      }
      // The children must end exactly at offset plus encodedDataSize. For example, a root array of
      // size 10 at offset 0 has the marker at 0, skipped bytes 1 to 4, and children filling bytes
      // 5 to 9; overshooting to 11 fails.
      if (bufOffset == offsetLimit)
        return encodedDataSize;
      else {
        componentArrayReset();
        return -1;
      }
    }
    return -1;
  }
}
