// Stand-in for the maker's com.galvitor.utils.JsonUtils; Jackson does the encoding.
package com.galvitor.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.ByteBuffer;

public class JsonUtils {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** The JSON literal for a value: null, a quoted string, an enum's quoted name, or a
   *  ByteBuffer's remaining bytes as a quoted string (printable bytes as they are, others as \xNN). */
  public static String toJsonValue(Object value) {
    try {
      return MAPPER.writeValueAsString(value instanceof ByteBuffer
          ? Bytes.toStringBinary(Bytes.getBytes((ByteBuffer) value)) : value);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
