/*
 * Single-byte tags that open each component of an index row key: type markers (missing, null,
 * boolean, string, byte array, date, time, timestamp, map, array), numeric markers ordered from
 * negative infinity through zero to NaN, and the 0x00 separator. Each descending marker is the
 * bitwise complement of its ascending one, which reverses order when bytes are read unsigned: 0x04
 * < 0x08 becomes 0xFB > 0xF7. The error marker 0xFF is the same byte as the separator's
 * complement.
 */
package com.galvitor.db.indexrowkeyfmt;

public class Markers
{
  // markers and separators of the index row key format
  public static final byte ROWKEY_COMPONENT_SEPARATOR              = 0x00;
  // markers for MISSING and NULL values

  public static final byte ROWKEY_COMPONENT_MARKER_MISSING_FIRST   = 0x04;
  public static final byte ROWKEY_COMPONENT_MARKER_MISSING_FIRST_DESC = (byte)~ROWKEY_COMPONENT_MARKER_MISSING_FIRST;
  /**
   * MISSING_LAST is 0xFB, equal to MISSING_FIRST_DESC; read unsigned it sits above every ascending
   * type and numeric marker, whose highest is 0xB1.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_MISSING_LAST    = (byte)~ROWKEY_COMPONENT_MARKER_MISSING_FIRST;
  /**
   * The descending pair swaps bytes, so LAST_DESC is plain 0x04, identical to MISSING_FIRST.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_MISSING_LAST_DESC = ROWKEY_COMPONENT_MARKER_MISSING_FIRST;

  public static final byte ROWKEY_COMPONENT_MARKER_NULL_FIRST      = 0x05;
  public static final byte ROWKEY_COMPONENT_MARKER_NULL_FIRST_DESC = (byte)~ROWKEY_COMPONENT_MARKER_NULL_FIRST;
  /**
   * Same scheme as MISSING: NULL_LAST and NULL_FIRST_DESC are both 0xFA, and NULL_LAST_DESC is
   * 0x05.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_NULL_LAST       = (byte)~ROWKEY_COMPONENT_MARKER_NULL_FIRST;
  public static final byte ROWKEY_COMPONENT_MARKER_NULL_LAST_DESC  = ROWKEY_COMPONENT_MARKER_NULL_FIRST;

  public static final byte ROWKEY_COMPONENT_MARKER_BOOLEAN_FALSE   = 0x06;
  public static final byte ROWKEY_COMPONENT_MARKER_BOOLEAN_TRUE    = 0x07;
  /**
   * FALSE 0x06 is below TRUE 0x07; complemented they become 0xF9 and 0xF8, so TRUE_DESC is the
   * smaller byte.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_BOOLEAN_FALSE_DESC =
                                                 (byte)~ROWKEY_COMPONENT_MARKER_BOOLEAN_FALSE;
  public static final byte ROWKEY_COMPONENT_MARKER_BOOLEAN_TRUE_DESC  =
                                                 (byte)~ROWKEY_COMPONENT_MARKER_BOOLEAN_TRUE;

  /**
   * Type markers 0x08 to 0x11 stay below the lowest numeric marker 0x5A, while their complements,
   * 0xF7 down to 0xEE, stay above every numeric byte.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_STRING               = 0x08;
  public static final byte ROWKEY_COMPONENT_MARKER_STRING_DESC          = (byte)~ROWKEY_COMPONENT_MARKER_STRING;
  public static final byte ROWKEY_COMPONENT_MARKER_BYTE_ARRAY           = 0x09;
  public static final byte ROWKEY_COMPONENT_MARKER_BYTE_ARRAY_DESC      =(byte)~ROWKEY_COMPONENT_MARKER_BYTE_ARRAY;

  public static final byte ROWKEY_COMPONENT_MARKER_DATE                 = 0x0A;
  public static final byte ROWKEY_COMPONENT_MARKER_DATE_DESC            =(byte)~ROWKEY_COMPONENT_MARKER_DATE;
  public static final byte ROWKEY_COMPONENT_MARKER_TIME                 = 0x0B;
  public static final byte ROWKEY_COMPONENT_MARKER_TIME_DESC            =(byte)~ROWKEY_COMPONENT_MARKER_TIME;
  public static final byte ROWKEY_COMPONENT_MARKER_TIMESTAMP            = 0x0C;
  public static final byte ROWKEY_COMPONENT_MARKER_TIMESTAMP_DESC       =(byte)~ROWKEY_COMPONENT_MARKER_TIMESTAMP;

  public static final byte ROWKEY_COMPONENT_MARKER_MAP                  = 0x10;
  public static final byte ROWKEY_COMPONENT_MARKER_MAP_DESC             =(byte)~ROWKEY_COMPONENT_MARKER_MAP;

  public static final byte ROWKEY_COMPONENT_MARKER_ARRAY                = 0x11;
  public static final byte ROWKEY_COMPONENT_MARKER_ARRAY_DESC           =(byte)~ROWKEY_COMPONENT_MARKER_ARRAY;
  // Here start various types of numeric markers ordered in ascending order

  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_INFINITY = 0x5A;
  /**
   * Read unsigned, each numeric marker exceeds the previous one; 31 values lie unused between
   * NEGATIVE_LARGE 0x5C and NEGATIVE_MEDIUM 0x7C, mirrored between POSITIVE_MEDIUM 0x83 and
   * POSITIVE_LARGE 0xA3.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_HUGE     = 0x5B;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_LARGE    = 0x5C;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_MEDIUM   = 0x7C;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_SMALL    = 0x7D;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_TINY     = 0x7E;
  /**
   * As a signed Java byte 0x80 is -128, so this order holds only unsigned; signed, ZERO and
   * everything above it fall below NEGATIVE_INFINITY (90).
   */
  public static final byte ROWKEY_COMPONENT_MARKER_ZERO              = (byte)0x80;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_TINY     = (byte)0x81;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_SMALL    = (byte)0x82;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_MEDIUM   = (byte)0x83;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_LARGE    = (byte)0xA3;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_HUGE     = (byte)0xA4;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_INFINITY = (byte)0xA5;
  /**
   * Both NaN markers sit above POSITIVE_INFINITY 0xA5.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_NAN      = (byte)0xB0;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_NAN      = (byte)0xB1;

  // descending order markers are the one's complement of the ascending ones

  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_INFINITY_DESC = (byte)~ROWKEY_COMPONENT_MARKER_NEGATIVE_INFINITY;
  /**
   * Complementing mirrors the numeric range onto itself: NEGATIVE_HUGE_DESC is 0xA4, equal to
   * POSITIVE_HUGE, and NEGATIVE_INFINITY_DESC is 0xA5, equal to POSITIVE_INFINITY.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_HUGE_DESC     = (byte)~ROWKEY_COMPONENT_MARKER_NEGATIVE_HUGE;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_LARGE_DESC    = (byte)~ROWKEY_COMPONENT_MARKER_NEGATIVE_LARGE;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_MEDIUM_DESC   = (byte)~ROWKEY_COMPONENT_MARKER_NEGATIVE_MEDIUM;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_SMALL_DESC    = (byte)~ROWKEY_COMPONENT_MARKER_NEGATIVE_SMALL;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_TINY_DESC     = (byte)~ROWKEY_COMPONENT_MARKER_NEGATIVE_TINY;
  /**
   * ZERO_DESC is 0x7F, the only value between the negative (up to 0x7E) and positive (from 0x81)
   * markers that no ascending marker uses.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_ZERO_DESC              = (byte)~ROWKEY_COMPONENT_MARKER_ZERO;
  /**
   * POSITIVE_TINY_DESC is 0x7E, the same byte as NEGATIVE_TINY, so telling them apart requires
   * knowing the component's direction.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_TINY_DESC     = (byte)~ROWKEY_COMPONENT_MARKER_POSITIVE_TINY;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_SMALL_DESC    = (byte)~ROWKEY_COMPONENT_MARKER_POSITIVE_SMALL;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_MEDIUM_DESC   = (byte)~ROWKEY_COMPONENT_MARKER_POSITIVE_MEDIUM;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_LARGE_DESC    = (byte)~ROWKEY_COMPONENT_MARKER_POSITIVE_LARGE;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_HUGE_DESC     = (byte)~ROWKEY_COMPONENT_MARKER_POSITIVE_HUGE;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_INFINITY_DESC = (byte)~ROWKEY_COMPONENT_MARKER_POSITIVE_INFINITY;
  /**
   * The NaN complements 0x4F and 0x4E fall below every other numeric byte in either direction, the
   * lowest of which is 0x5A.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_NAN_DESC      = (byte)~ROWKEY_COMPONENT_MARKER_NEGATIVE_NAN;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_NAN_DESC      = (byte)~ROWKEY_COMPONENT_MARKER_POSITIVE_NAN;

  // error marker
  public static final byte ROWKEY_COMPONENT_MARKER_ERROR           = (byte)0xFF;
  // one's complement of regular component separator

  public static final byte ROWKEY_COMPONENT_SEPARATOR_ONES_COMPLEMENT =  (byte)~ROWKEY_COMPONENT_SEPARATOR;
}
