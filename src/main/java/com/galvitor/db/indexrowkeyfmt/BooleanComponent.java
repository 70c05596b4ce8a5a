/*
 * Encodes a boolean as one marker byte that carries both the value and the sort order: 6 for false
 * and 7 for true when ascending, and their ones' complements -7 and -8 when descending. decode
 * reads the byte back, then reads the original type at origTypeIndex and advances that index.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.utils.ByteReader;

import java.nio.ByteBuffer;

import org.apache.commons.lang3.mutable.MutableInt;

public class BooleanComponent extends IndexRowKeyComponent {
  private static final byte BOOLEAN_ENCODED_SIZE = 1;
  private static final byte BOOLEAN_DECODED_SIZE = BOOLEAN_ENCODED_SIZE;
  private boolean value_;

  BooleanComponent(boolean descendingOrder) {
    super((byte) 3, descendingOrder);
    value_ = false;
  }

  BooleanComponent(boolean value, boolean descendingOrder) {
    super((byte) 3, descendingOrder);
    value_ = value;
  }

  @Override
  public byte getMarker(final boolean biggest) {
    if(descendingOrder_)
      return biggest?(byte) -7:(byte) -8;
    else
      return biggest?(byte) 7:(byte) 6;
  }

  @Override
  public int encode(final ByteBuffer dst) {
    // Descending order flips the flag before choosing the marker, so true becomes getMarker(false)
    // = -8 and false becomes getMarker(true) = -7.
    dst.put(getMarker(descendingOrder_?!value_:value_));
    return BOOLEAN_ENCODED_SIZE;
  }

  @Override
  public int decode(final ByteReader buf, final int bufOffset, final int expectedBytes, final MutableInt origTypeIndex) {
    // Any of the four markers is accepted whatever this component's order is, but the value is
    // true only when the byte equals the true marker of the current order.
    if (buf.getByte(bufOffset) == 7 || buf.getByte(bufOffset) == -8 ||
        buf.getByte(bufOffset) == 6 || buf.getByte(bufOffset) == -7) {
      value_ = descendingOrder_?(buf.getByte(bufOffset) == -8):(buf.getByte(bufOffset) == 7);
      setOrigType(buf.getByte(origTypeIndex.intValue()));
      origTypeIndex.increment();
      setIsDecoded();
      return BOOLEAN_DECODED_SIZE;
    } else {
      // Invalid Input
      return -1;
    }
  }

  @Override
  public boolean getBoolean() {
    return value_;
  }
}
