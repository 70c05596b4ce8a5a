/*
 * Writes a missing field as a single marker byte whose value depends on whether missing sorts
 * first and on the sort order. Decoding accepts either marker byte and takes one original-type
 * byte from the shared cursor, then advances it.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.utils.ByteReader;

import java.nio.ByteBuffer;

import org.apache.commons.lang3.mutable.MutableInt;

public class MissingComponent extends IndexRowKeyComponent {
  private static final byte MISSING_ENCODED_SIZE = 1;
  private static final byte MISSING_DECODED_SIZE = 1;
  private boolean missingFirst_;

  MissingComponent(boolean missingFirst, boolean descendingOrder) {
    super((byte)2, descendingOrder);
    missingFirst_ = missingFirst;
  }

  @Override public byte getMarker(boolean biggest) {
    if (missingFirst_) {
      return descendingOrder_ ? (byte)-5 : (byte)4;
    }
    // When missing sorts last the markers swap, so ascending order yields -5 and descending order
    // yields 4.
    return descendingOrder_ ? (byte)4 : (byte)-5;
  }

  @Override public int encode(ByteBuffer dst) {
    dst.put(getMarker(true));
    return MISSING_ENCODED_SIZE;
  }

  @Override public int decode(ByteReader buf, int offset, int bufSize, MutableInt origTypeIndex) {
    if (buf.getByte(offset) != 4 && buf.getByte(offset) != -5 &&
        buf.getByte(offset) != -5 && buf.getByte(offset) != 4) {
      return -1;
    }
    setOrigType(buf.getByte(origTypeIndex.intValue()));
    origTypeIndex.increment();
    setIsDecoded();
    return MISSING_DECODED_SIZE;
  }
}
