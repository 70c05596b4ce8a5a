/*
 * Encodes a byte array (type 4, or another type given to the constructor) as a marker byte
 * followed by the value passed through encodeByteArray, or through its ones'-complement form for
 * descending order, and decodes it back. The encoded extent is found by searching for a separator
 * byte, 0 when ascending and -1 when descending, and calculateEncodingSize stores the result in
 * encodingSize_.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.utils.ByteReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.lang3.mutable.MutableInt;

public class ByteArrayComponent extends IndexRowKeyComponent {
  protected byte[] value_;
  private int valueSize_;
  private int encodingSize_;

  ByteArrayComponent(boolean descendingOrder) {
    super((byte) 4, descendingOrder);
    value_ = null;
    valueSize_ = 0;
  }

  ByteArrayComponent(boolean descendingOrder, byte type) {
    super(type, descendingOrder);
    value_ = null;
    valueSize_ = 0;
  }

  ByteArrayComponent(byte[] value, int valueSize, boolean descendingOrder) {
    super((byte) 4, descendingOrder);
    value_ = value;
    valueSize_ = valueSize;
  }

  ByteArrayComponent(byte[] value, int valueSize, boolean descendingOrder, byte type) {
    super(type, descendingOrder);
    value_ = value;
    valueSize_ = valueSize;
  }

  public byte getMarker() {
    // Type 4 uses marker 9 (or -10 descending); any other type uses 8 (or -9 descending).
    if(getType() == 4)
      return descendingOrder_?(byte) -10:(byte) 9;
    else
      return descendingOrder_?(byte) -9:(byte) 8;
  }

  @Override
  public byte getMarker(final boolean biggest) {
    return getMarker();
  }

  @Override
  public int getEncodingSizeEstimate() {
    // Counts one marker byte, about one extra byte for every seven value bytes, and two more; for
    // example, 14 bytes gives (int)(1 + 16 + 2) = 19.
    return (int) (1 + value_.length*(1 + 1.0 / 7) + 2);
  }

  @Override
  public int calculateEncodingSize(final ByteReader encodedData, final int offset) {
    separator_ = descendingOrder_?(byte) -1:(byte) 0;
    encodingSize_ = findIdx(encodedData, offset, separator_);
    return encodingSize_;
  }

  @Override
  public int getEncodingSize() {
    return encodingSize_;
  }

  @Override
  public byte[] getByteArray() {
    return value_;
  }

  @Override
  public int encode(final ByteBuffer dst) {
    dst.put(getMarker());
    if (descendingOrder_) {
      // An empty value writes only the marker, so the size is 1; if the encoder returns 0 for a
      // non-empty value, encode returns -1.
      if (valueSize_ > 0) {
        final int encodedSize = encodeByteArrayOnesComplement(value_, valueSize_, dst);
        if (encodedSize == 0)
          return -1;
        encodingSize_ = 1 + encodedSize;
      }
      else
        encodingSize_ = 1;
      separator_ = (byte) -1;
    }
    else {
      if (valueSize_ > 0) {
        final int encodedSize = encodeByteArray(value_, valueSize_, dst);
        if (encodedSize == 0)
          return -1;
        encodingSize_ = 1 + encodedSize;
      }
      else
        encodingSize_ = 1;
      separator_ = (byte) 0;
    }
    return encodingSize_;
  }

  @Override
  public int decode(final ByteReader buf, final int bufOffset, final int encSize, final MutableInt origTypeIndex) {
    // encSize includes the marker, so the payload to decode is one byte shorter.
    final int expectedBytes = encSize - 1;
    final ByteBuffer bb = ByteBuffer.allocate(encSize);
    if (buf.getByte(bufOffset) != getMarker()) {
      // Invalid Input
      return -1;
    } else {
      encodingSize_ = 1;
      if (descendingOrder_) {
        encodingSize_ += this
            .decodeByteArrayOnesComplement(buf, bufOffset + 1, expectedBytes, bb);
      }
      else {
        encodingSize_ += this
            .decodeByteArray(buf, bufOffset + 1, expectedBytes, bb);
      }
      // Keeps only the bytes actually written to bb, so value_ has exactly the decoded length.
      value_ = Arrays.copyOfRange(bb.array(),0,bb.position());
      valueSize_ = bb.position();

      // A null origTypeIndex skips reading the original type.
      if(origTypeIndex != null) {
        setOrigType(buf.getByte(origTypeIndex.intValue()));
        origTypeIndex.increment();
      }

      setIsDecoded();
      // Returns the decoded value length; the consumed encoding length is kept separately in
      // encodingSize_.
      return valueSize_;
    }
  }
}
