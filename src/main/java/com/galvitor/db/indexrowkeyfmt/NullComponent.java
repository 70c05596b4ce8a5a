/*
 * Writes a null field as one marker byte chosen by whether null sorts first and by the sort order.
 * Decoding accepts either of the two null markers, reads one original-type byte from the shared
 * cursor and advances it.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.utils.ByteReader;

import java.nio.ByteBuffer;

import org.apache.commons.lang3.mutable.MutableInt;

public class NullComponent extends IndexRowKeyComponent {
  private static final byte NULL_ENCODED_SIZE = 1;
  private static final byte NULL_DECODED_SIZE = 1;
  private boolean nullFirst_;

  NullComponent(boolean nullFirst, boolean descendingOrder) {
    super((byte)15, descendingOrder);
    nullFirst_ = nullFirst;
  }

  @Override public byte getMarker(boolean biggest) {
    if (nullFirst_) {
      return descendingOrder_ ? (byte)-6 : (byte)5;
    }
    return descendingOrder_ ? (byte)5 : (byte)-6;
  }

  @Override
  public int encode(ByteBuffer dst) {
    dst.put(getMarker(false));
    return NULL_ENCODED_SIZE;
  }

  @Override
  public int decode(ByteReader buf, int offset, int bufSize, MutableInt origTypeIndex) {
    // Either marker passes whatever nullFirst_ and the order are, so decode does not check which
    // placement was used.
    if (buf.getByte(offset) != 5 && buf.getByte(offset) != -6 &&
        buf.getByte(offset) != -6 && buf.getByte(offset) != 5) {
      return -1;
    }
    setOrigType(buf.getByte(origTypeIndex.intValue()));
    origTypeIndex.increment();
    setIsDecoded();
    return NULL_DECODED_SIZE;
  }
}
