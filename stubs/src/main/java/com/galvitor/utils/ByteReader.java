// Stand-in for the maker's com.galvitor.utils.ByteReader: a read-only random-access view over bytes.
package com.galvitor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteReader {
  private final ByteBuffer buf;

  private ByteReader(ByteBuffer buf) {
    this.buf = buf;
  }

  public static ByteReader wrap(byte[] bytes) {
    return wrap(bytes, 0, bytes.length);
  }

  public static ByteReader wrap(byte[] bytes, int off, int len) {
    return new ByteReader(ByteBuffer.wrap(bytes, off, len).slice());
  }

  /** A view of position..limit; the buffer itself is not moved. */
  public static ByteReader wrap(ByteBuffer buf) {
    return new ByteReader(buf.slice());
  }

  public ByteReader setOrder(ByteOrder order) {
    buf.order(order);
    return this;
  }

  public int length() {
    return buf.limit();
  }

  public byte getByte(int idx) {
    return buf.get(idx);
  }

  public int getInt(int idx) {
    return buf.getInt(idx);
  }

  public long getLong(int idx) {
    return buf.getLong(idx);
  }

  public byte[] copyOfRange(int from, int to) {
    byte[] out = new byte[to - from];
    buf.get(from, out);
    return out;
  }
}
