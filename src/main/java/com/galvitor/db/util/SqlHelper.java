/*
 * Renders OJAI and JDK values as SQL literals and turns SQL string values back into OJAI values.
 * The typed toSqlString overloads each format one kind of value. toSqlString(Value) dispatches on
 * the value's type, and toSqlString(Object) on the exact runtime class through a table of
 * converters. Binary data is written as a tagged Base64 string carrying a short MD5 prefix, which
 * decodeStringAsValue checks before turning such a string back into binary. Lists and maps are
 * written as JSON cast to varbinary.
 */
package com.galvitor.db.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.json.Json;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Provides helpers functions for encoding and decoding data types to and from
 * SQL-compliant strings.
 */
@API.Internal
public class SqlHelper {
  private static final String BINARY_TAG = "$ojai_binary$";
  private static final int BINARY_TAG_LEN = BINARY_TAG.length();
  private static final int MD5_PREFIX_LEN = 4;
  /**
   * The tag is 13 characters long, so an encoded binary string has its four-digit MD5 prefix at
   * positions 13 to 16 and its Base64 data from 17 on.
   */
  private static final int TOTAL_TAG_LEN = BINARY_TAG_LEN + MD5_PREFIX_LEN;

  private static final BaseEncoding CODEC = BaseEncoding.base64();

  /**
   * Concatenates the tag, the MD5 prefix of the bytes and the Base64 form of the same bytes; this
   * is the shape decodeStringAsValue recognizes as binary.
   */
  public static String encodeBinaryAsString(ByteBuffer binaryValue) {
    byte[] byteArray = Bytes.getBytes(binaryValue);
    String md5Digest = md5_prefix(byteArray);
    return BINARY_TAG + md5Digest + CODEC.encode(Bytes.getBytes(binaryValue));
  }

  /**
   * Reads the MD5 digest as a positive number and keeps the first four digits of its hexadecimal
   * form. BigInteger drops leading zero digits, but encoding and decoding both use this method, so
   * their prefixes still agree.
   */
  private static String md5_prefix(byte[] byteArray) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] md5Digest = md5.digest(byteArray);
      String bigInt = new BigInteger(1, md5Digest).toString(16);
      return bigInt.substring(0, MD5_PREFIX_LEN);
    } catch (NoSuchAlgorithmException e) {
      throw new DBException(e);
    }
  }

  public static Value decodeStringAsValue(String sqlStringValue) {
    // A tagged string is decoded as binary only if its MD5 prefix matches the payload.
    if (sqlStringValue.length() >= TOTAL_TAG_LEN
        && sqlStringValue.startsWith(BINARY_TAG)) {
      // Only strings at least as long as tag plus prefix reach here, which keeps these substrings
      // in range.
      String md5Prefix = sqlStringValue.substring(BINARY_TAG_LEN, TOTAL_TAG_LEN);
      String base64String = sqlStringValue.substring(TOTAL_TAG_LEN);
      try {
        byte[] byteArray = CODEC.decode(base64String);
        String md5Digest = md5_prefix(byteArray);
        if (md5Digest.equals(md5Prefix)) {
          return DBValueBuilderImpl.KeyValueBuilder.initFrom(ByteBuffer.wrap(byteArray));
        }
      } catch (IllegalArgumentException e) {
        // not valid base64; treat it as a plain string
      }
    }
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(sqlStringValue);
  }

  /**
   * Places the list under a placeholder field of a new document and serializes it to JSON. It then
   * strips the opening brace, the trailing brace and the placeholder key, leaving just the array
   * text. Single quotes are doubled before the text is wrapped in cast('...' as varbinary).
   */
  public static String toSqlString(List<Object> v) {
    StringBuilder sb = new StringBuilder();
    sb.append("cast('");
    DocumentReader dr = MapRDBImpl.newDocument().set("dummy", v).asReader();
    String jsonString = Json.toJsonString(dr).replaceAll("^[{]", "").replaceAll("[}]$", "")
        .replaceAll("^\"dummy\":", "");
    sb.append(jsonString.replace("'", "''"));
    sb.append("' as varbinary)");
    return sb.toString();
  }

  public static String toSqlString(ByteBuffer v) {
    return "'" + encodeBinaryAsString(v) + "'";
  }

  public static String toSqlString(boolean v) {
    return Boolean.toString(v);
  }

  public static String toSqlString(byte v) {
    return Byte.toString(v);
  }

  /**
   * Month and day are zero-padded to two digits and the year to four, in SQL date literal form.
   */
  public static String toSqlString(ODate v) {
    return String.format("date '%04d-%02d-%02d'", v.getYear(), v.getMonth(), v.getDayOfMonth());
  }

  public static String toSqlString(BigDecimal v) {
    // Decimals have no literal form here, so every DECIMAL value, including one reached through
    // toSqlString(Value), throws.
    throw new UnsupportedOperationException("unsupported type conversion (Decimal -> String)");
  }

  public static String toSqlString(double v) {
    return Double.toString(v);
  }

  public static String toSqlString(float v) {
    // The float is widened to double before formatting, so 0.1f is written as 0.10000000149011612.
    return Double.toString(v);
  }

  public static String toSqlString(int v) {
    return Integer.toString(v);
  }

  public static String toSqlString(OInterval v) {
    return v.toString();
  }

  public static String toSqlString(long v) {
    return Long.toString(v);
  }

  /**
   * Serializes the whole map as a JSON document, doubles single quotes and wraps the result in a
   * varbinary cast, the same shape used for lists.
   */
  public static String toSqlString(Map<String, Object> v) {
    StringBuilder sb = new StringBuilder();
    sb.append("cast('");
    DocumentReader dr = MapRDBImpl.newDocument(v).asReader();
    String jsonString = Json.toJsonString(dr);
    sb.append(jsonString.replace("'", "''"));
    sb.append("' as varbinary)");
    return sb.toString();
  }

  private static final String SQL_NULL = "null";

  public static String toSqlString() {
    return SQL_NULL;
  }

  public static String toSqlString(short v) {
    return Short.toString(v);
  }

  public static String toSqlString(String v) {
    // Single quotes are doubled as SQL escaping requires, so it's becomes 'it''s'.
    return "'" + v.replace("'", "''") + "'";
  }

  public static String toSqlString(OTime v) {
    // Produces hh:mm:ss.fff with zero padding; for example, 9 h, 5 min, 7 s and 42 ms give time
    // '09:05:07.042'.
    return String.format("time '%02d:%02d:%02d.%03d'", v.getHour(), v.getMinute(), v.getSecond(),
        v.getMilliSecond());
  }

  public static String toSqlString(OTimestamp v) {
    return String.format("timestamp '%04d-%02d-%02d %02d:%02d:%02d.%03d'",
        v.getYear(), v.getMonth(), v.getDayOfMonth(),
        v.getHour(), v.getMinute(), v.getSecond(),
        v.getMilliSecond());
  }

  /**
   * Dispatches on the OJAI type and calls the matching typed overload, so a NULL value becomes the
   * SQL keyword null.
   */
  public static String toSqlString(Value v) {
    Value.Type type = v.getType();
    switch (type) {
    case ARRAY:
      return toSqlString(v.getList());
    case BINARY:
      return toSqlString(v.getBinary());
    case BOOLEAN:
      return toSqlString(v.getBoolean());
    case BYTE:
      return toSqlString(v.getByte());
    case DATE:
      return toSqlString(v.getDate());
    case DECIMAL:
      return toSqlString(v.getDecimal());
    case DOUBLE:
      return toSqlString(v.getDouble());
    case FLOAT:
      return toSqlString(v.getFloat());
    case INT:
      return toSqlString(v.getInt());
    case INTERVAL:
      return toSqlString(v.getInterval());
    case LONG:
      return toSqlString(v.getLong());
    case MAP:
      return toSqlString(v.getMap());
    case NULL:
      return toSqlString();
    case SHORT:
      return toSqlString(v.getShort());
    case STRING:
      return toSqlString(v.getString());
    case TIME:
      return toSqlString(v.getTime());
    case TIMESTAMP:
      return toSqlString(v.getTimestamp());
    default:
      throw new UnsupportedOperationException("Unknown switch case: " + type);
    }
  }

  private static interface ToSql {
    public String convert(Object v);
  }

  /**
   * Converters keyed by class; the lookup in toSqlString(Object) matches only these exact keys.
   */
  private static final ImmutableMap<Class<?>, ToSql> classToConverter = new ImmutableMap.Builder<Class<?>, ToSql>()
      .put(Value.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((Value) v);
        }
      }).put(List.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((Object) (List<Object>) v);
        }
      }).put(ByteBuffer.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((ByteBuffer) v);
        }
      }).put(ODate.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((ODate) v);
        }
      }).put(BigDecimal.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((BigDecimal) v);
        }
      }).put(OInterval.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((OInterval) v);
        }
      }).put(Map.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((Object) (Map<String, Object>) v);
        }
      }).put(String.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((String) v);
        }
      }).put(OTime.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((OTime) v);
        }
      }).put(OTimestamp.class, new ToSql() {
        @Override
        public String convert(Object v) {
          return toSqlString((OTimestamp) v);
        }
      }).build();

  /**
   * A null object renders as null. Otherwise the converter is found by the value's exact runtime
   * class, with no superclass or interface search, so a class without its own entry, such as
   * Integer, throws UnsupportedOperationException.
   */
  public static String toSqlString(Object v) {
    if (v == null) {
      return toSqlString();
    }

    final Class<?> clazz = v.getClass();
    final ToSql toSql = classToConverter.get(clazz);
    if (toSql == null) {
      throw new UnsupportedOperationException("don't know how to convert " + clazz.getName());
    }

    return toSql.convert(v);
  }
}
