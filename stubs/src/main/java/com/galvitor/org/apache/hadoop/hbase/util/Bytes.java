// Stand-in for the maker's copy of HBase's Bytes (com.galvitor.org.apache.hadoop.hbase.util.Bytes):
// hbase-common's Bytes plus the members it lacks.
package com.galvitor.org.apache.hadoop.hbase.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Bytes extends org.apache.hadoop.hbase.util.Bytes {

  public static byte[] concatenate(byte[] a, byte[] b) {
    return add(a, b);
  }

  /** The remaining bytes as UTF-8; the position is unchanged. */
  public static String toString(ByteBuffer buf) {
    return StandardCharsets.UTF_8.decode(buf.duplicate()).toString();
  }

  /** The next len bytes as UTF-8; the position moves past them. */
  public static String toString(ByteBuffer buf, int len) {
    byte[] b = new byte[len];
    buf.get(b);
    return toString(b);
  }

  public static ByteBuffer toByteBuffer(String s) {
    return ByteBuffer.wrap(toBytes(s));
  }

  // Start rows: empty is -infinity. Stop rows: empty is +infinity. Each returns one of its inputs,
  // the first on a tie.
  public static byte[] maxOfStartRows(byte[] a, byte[] b) {
    return compareTo(a, b) >= 0 ? a : b;
  }

  public static byte[] minOfStartRows(byte[] a, byte[] b) {
    return compareTo(a, b) <= 0 ? a : b;
  }

  public static byte[] minOfStopRows(byte[] a, byte[] b) {
    if (a.length == 0 || b.length == 0) {
      return a.length == 0 ? b : a;
    }
    return compareTo(a, b) <= 0 ? a : b;
  }

  public static byte[] maxOfStopRows(byte[] a, byte[] b) {
    if (a.length == 0 || b.length == 0) {
      return a.length == 0 ? a : b;
    }
    return compareTo(a, b) >= 0 ? a : b;
  }

  /** The smallest key greater than a. */
  public static byte[] appendZeroByte(byte[] a) {
    return Arrays.copyOf(a, a.length + 1);
  }

  /**
   * The smallest key above every key starting with prefix. An all-0xFF prefix has none; the
   * result is then longer than the prefix.
   */
  public static byte[] createStopKeyForPrefix(byte[] prefix) {
    for (int i = prefix.length - 1; i >= 0; i--) {
      if (prefix[i] != (byte) 0xFF) {
        byte[] stop = Arrays.copyOf(prefix, i + 1);
        stop[i]++;
        return stop;
      }
    }
    return unsignedCopyAndIncrement(prefix);
  }
}
