package com.galvitor.db.tests.utils;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds row keys and field values for bulk tests.
 */
public class DataUtil {

  public static String buildKey(int i) {
    return String.format("row%08d", i);
  }

  /**
   * fieldCount fields "field0", "field1", ... of fieldSize bytes each.
   */
  public static Map<String, ByteBuffer> buildValues(int fieldCount, int fieldSize) {
    Map<String, ByteBuffer> values = new LinkedHashMap<>();
    for (int f = 0; f < fieldCount; f++) {
      byte[] bytes = new byte[fieldSize];
      for (int b = 0; b < fieldSize; b++) {
        bytes[b] = (byte) ('a' + (f + b) % 26);
      }
      values.put("field" + f, ByteBuffer.wrap(bytes));
    }
    return values;
  }
}
