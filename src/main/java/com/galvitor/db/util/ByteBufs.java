package com.galvitor.db.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Buffer factories. The preferred kind is a heap buffer, so array() works on every buffer made
 * here.
 */
public class ByteBufs {

  public static ByteBuffer wrap(byte[] bytes) {
    return ByteBuffer.wrap(bytes);
  }

  /**
   * Little-endian: HashedIndexUtil reads the low bytes of an int from the start of the buffer.
   */
  public static ByteBuffer allocate(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  public static ByteBuffer allocatePreferred(int size) {
    return ByteBuffer.allocate(size);
  }

  /**
   * Returns buf itself when it is of the preferred kind, otherwise a copy of its remaining bytes;
   * the position of buf is not moved.
   */
  public static ByteBuffer ensurePreferred(ByteBuffer buf) {
    if (buf == null || buf.hasArray()) {
      return buf;
    }
    return allocatePreferred(buf.remaining()).put(buf.duplicate()).flip();
  }

  /**
   * The two's-complement bytes of the unscaled value, the inverse of
   * Decimals.convertByteToBigDecimal.
   */
  public static ByteBuffer decimalValueToBytes(BigDecimal decimal) {
    return decimal == null ? null : ByteBuffer.wrap(decimal.unscaledValue().toByteArray());
  }
}
