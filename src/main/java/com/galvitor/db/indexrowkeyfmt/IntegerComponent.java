/*
 * Encodes a fixed-width 4- or 8-byte integer as one marker byte followed by the big-endian value.
 * The value is shifted so that comparing key bytes as unsigned matches signed numeric order, and
 * all its bits are inverted for descending order. decode reverses these steps and rejects any run
 * whose first byte is not this component's marker. It takes the value's original type from a
 * separate cursor, which it advances by one.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.utils.ByteReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang3.mutable.MutableInt;

public class IntegerComponent extends IndexRowKeyComponent {
  private byte marker_;
  private byte integerSizeBytes_;

  IntegerComponent(byte type, boolean descendingOrd) {
    super(type, descendingOrd);
    // Types 12 and 14 give a 4-byte value and type 13 an 8-byte value; any other type leaves
    // marker_ and integerSizeBytes_ at zero.
    switch (type) {
      case 12: // 4-byte value
        marker_ = descendingOrd ? (byte) -12 : (byte) 11;
        integerSizeBytes_ = 4;
        break;
      case 13: // 8-byte value
        marker_ = descendingOrd ? (byte) -13 : (byte) 12;
        integerSizeBytes_ = 8;
        break;
      case 14: // 4-byte value
        marker_ = descendingOrd ? (byte) -11 : (byte) 10;
        integerSizeBytes_ = 4;
        break;
    }
  }

  @Override public int getEncodingSizeEstimate() {
    return 1 + integerSizeBytes_;
  }

  @Override public int calculateEncodingSize(ByteReader buf, int offset) {
    return 1 + integerSizeBytes_;
  }

  @Override public int getEncodingSize() {
    return 1 + integerSizeBytes_;
  }

  @Override public byte getMarker(boolean biggest) {
    return marker_;
  }

  @Override public int encode(ByteBuffer buf) {
    buf.put(marker_);
    if (integerSizeBytes_ == 4) {
      // Example: -1 becomes 0x7FFFFFFF and 0 becomes 0x80000000, so negatives sort below
      // non-negatives; in descending order -1 is stored inverted as 0x80000000.
      int value = getInt();
      // convert to an unsigned integer, by offsetting the most negative value to 0
      value -= Integer.MIN_VALUE;
      // invert the bits for descending order
      buf.putInt(descendingOrder_ ? ~value : value);
    } else {
      long value = getLong();
      value -= Long.MIN_VALUE;
      buf.putLong(descendingOrder_ ? ~value : value);
    }
    return 1 + integerSizeBytes_;
  }

  @Override public int decode(ByteReader buf, int offset, int bufSize, MutableInt origTypeIndex) {
    if (buf.getByte(offset) != marker_) {
      return -1;
    }
    // Reads big-endian, matching what putInt/putLong write to a ByteBuffer in its default order.
    buf.setOrder(ByteOrder.BIG_ENDIAN);
    if (integerSizeBytes_ == 4) {
      int value = buf.getInt(1 + offset);
      if (descendingOrder_) {
        value = value ^ -1;
      }
      value += Integer.MIN_VALUE;
      setInt(value);
    } else {
      long value = buf.getLong(1 + offset);
      if (descendingOrder_) {
        value = value ^ -1L;
      }
      value += Long.MIN_VALUE;
      setLong(value);
    }
    setOrigType(buf.getByte(origTypeIndex.intValue()));
    origTypeIndex.increment();
    setIsDecoded();
    return 1;
  }
}
