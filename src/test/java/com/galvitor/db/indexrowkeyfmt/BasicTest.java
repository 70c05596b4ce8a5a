/*
 * Round-trip and ordering tests for an index row-key encoder and decoder, built on JUnit. Most
 * tests follow one path: init an IndexRowKeyEncoder with a format version and one descending flag
 * per component, set the primary key and the components, size a buffer from
 * getEstimatedEncodingSize, and write the key with getRowKey. They then wrap only the written
 * bytes for an IndexRowKeyDecoder initialised with the same version and flags, and check each
 * decoded component and the primary key. Most scenarios run under both versions 0 and 1. Ordering
 * tests instead compare encoded keys with an unsigned byte comparison to check null placement,
 * prefix ranges and the sort order of random numbers.
 */
package com.galvitor.db.indexrowkeyfmt;

import static org.junit.Assert.assertTrue;

import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;
import com.galvitor.tests.annotations.StressTest;
import com.galvitor.utils.ByteReader;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The whole class is in the SimpleTest category; testPerformance also carries StressTest, so a
 * category filter can include or exclude it separately.
 */
@Category(SimpleTest.class)
public class BasicTest extends BaseTest {

  /**
   * Used only by run32K to report a failing adjacent pair and by testPerformance to log timings.
   */
  static private final Logger _logger = LoggerFactory.getLogger(BasicTest.class);

  private static final int BOOL_VALUES_SPACE_SIZE = 2;

  /**
   * state, county and city are plain scalar components; city goes in through getBytes in the
   * multi-field tests and comes back through getString, so the comparison depends on the default
   * charset round-tripping these ASCII strings.
   */
  private static final String state    = "CAMPZ";

  private static final String county   = "Santa Clara";

  private static final String city     = "San Jose";

  /**
   * Primary key for the v6dot1 tests; each of them checks that getPrimaryTableRowKey gives back
   * these bytes after the components are decoded.
   */
  private static final String rk        = "EMP0001";

  private static final String prk      = "E";

  /**
   * Format versions are plain ints passed to init; every test here passes the same version to the
   * encoder and the decoder it checks against.
   */
  private static final int v6dot0 = 0;

  /**
   * v6dot1 is 1, which is neither Integer.MAX_VALUE nor v6dot0, so every guarded second run in the
   * wrappers below does execute.
   */
  private static final int v6dot1 = 1;

  /**
   * The array is built as field "top" inside an outer map opened by addNewMap, and afterwards is
   * pulled out of the finished document with getValue("top").getList(); the end calls must pair up
   * in reverse order of the opens.
   */
  private OArray createEmptyArray() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.putNewArray("top");
    docBld.endArray();
    docBld.endMap();
    Document d = docBld.getDocument();
    // OArray wraps the list taken from the document; round-trip tests later compare it with equals
    // against what the decoder returns.
    return new OArray(d.getValue("top").getList());
  }

  /**
   * A map with no fields at all; asMap on the finished document gives the outer map itself, so no
   * field name is involved.
   */
  private OMap createEmptyMap() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.endMap();
    Document d = docBld.getDocument();
    return new OMap(d.asMap());
  }

  /**
   * One-element array holding true, the array used in most multi-field tests.
   */
  private OArray createArray() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.putNewArray("top");
    docBld.add(true);
    docBld.endArray();
    docBld.endMap();
    Document d = docBld.getDocument();
    return new OArray(d.getValue("top").getList());
  }

  /**
   * A map of 21 boolean fields, "xyz" plus "a1" through "a20", all true; the same contents are
   * produced on every call, so two calls give equal but separate maps.
   */
  private OMap createMap() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.put("xyz", true);

    docBld.put("a1", true);
    docBld.put("a2", true);
    docBld.put("a3", true);
    docBld.put("a4", true);
    docBld.put("a5", true);
    docBld.put("a6", true);
    docBld.put("a7", true);
    docBld.put("a8", true);
    docBld.put("a9", true);
    docBld.put("a10", true);
    docBld.put("a11", true);
    docBld.put("a12", true);
    docBld.put("a13", true);
    docBld.put("a14", true);
    docBld.put("a15", true);
    docBld.put("a16", true);
    docBld.put("a17", true);
    docBld.put("a18", true);
    docBld.put("a19", true);
    docBld.put("a20", true);

    docBld.endMap();
    Document d = docBld.getDocument();
    return new OMap(d.asMap());
  }

  /**
   * Array of two maps, {abc: true} and {xyz: 7}; each addNewMap/endMap pair adds one element to
   * the open "top" array.
   */
  private OArray createArrayOfMaps() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.putNewArray("top");
    docBld.addNewMap();
    docBld.put("abc", true);
    docBld.endMap();
    docBld.addNewMap();
    docBld.put("xyz", 7);
    docBld.endMap();
    docBld.endArray();
    docBld.endMap();
    Document d = docBld.getDocument();
    return new OArray(d.getValue("top").getList());
  }

  /**
   * Array of two maps with no fields, used to check that empty nested maps survive between other
   * components.
   */
  private OArray createArrayOfEmptyMaps() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.putNewArray("top");
    docBld.addNewMap();
    docBld.endMap();
    docBld.addNewMap();
    docBld.endMap();
    docBld.endArray();
    docBld.endMap();
    Document d = docBld.getDocument();
    return new OArray(d.getValue("top").getList());
  }

  /**
   * Array of two one-element arrays, [true] and [7]; addNewArray inside an open array nests rather
   * than names the new array.
   */
  private OArray createArrayOfArrays() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.putNewArray("top");
    docBld.addNewArray();
    docBld.add(true);
    docBld.endArray();
    docBld.addNewArray();
    docBld.add(7);
    docBld.endArray();
    docBld.endArray();
    docBld.endMap();
    Document d = docBld.getDocument();
    return new OArray(d.getValue("top").getList());
  }

  /**
   * Map with two map-valued fields, m1 = {abc: true} and m2 = {xyz: 7}; putNewMap names each
   * nested map inside the outer one.
   */
  private OMap createMapOfMaps() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.putNewMap("m1");
    docBld.put("abc", true);
    docBld.endMap();
    docBld.putNewMap("m2");
    docBld.put("xyz", 7);
    docBld.endMap();
    docBld.endMap();
    Document d = docBld.getDocument();
    return new OMap(d.asMap());
  }

  /**
   * Map whose fields m1 = [true] and m2 = [7] are arrays, the mirror image of createArrayOfArrays.
   */
  private OMap createMapOfArrays() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.putNewArray("m1");
    docBld.add(true);
    docBld.endArray();
    docBld.putNewArray("m2");
    docBld.add(7);
    docBld.endArray();
    docBld.endMap();
    Document d = docBld.getDocument();
    return new OMap(d.asMap());
  }

  /**
   * Map whose two fields m1 and m2 are empty arrays.
   */
  private OMap createMapOfEmptyArrays() {
    DocumentBuilder docBld = MapRDBImpl.newDocumentBuilder();
    docBld.addNewMap();
    docBld.putNewArray("m1");
    docBld.endArray();
    docBld.putNewArray("m2");
    docBld.endArray();
    docBld.endMap();
    Document d = docBld.getDocument();
    return new OMap(d.asMap());
  }

  @Test
  public void v6dot1_indexrowkeycodec_array_with_two_map_elements() {
    // Row 0 is one ascending component and row 1 one descending component; the loop repeats the
    // full round trip for each order with a fresh encoder and decoder.
    boolean descendingOrder[][] = { { false }, { true } };
    for (int i = 0; i < 2; ++i) {
      OArray a = createArrayOfMaps();
      IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
      enc.init(v6dot1, descendingOrder[i]);
      enc.setPrimaryKey(rk);
      enc.setComponent(0, a);
      // The buffer comes from the estimate, while getRowKey returns how many bytes it wrote, so
      // only that count is wrapped for the decoder below.
      byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
      int encodedKeySize = enc.getRowKey(encodedKey);
      IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
      dec.init(v6dot1, descendingOrder[i]);
      dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
      IndexRowKeyComponent comp1 = dec.getComponent(0);
      // Type 17 is the code every array component in this file is expected to decode with; maps
      // are expected as 18 and strings as 1.
      assertTrue(comp1.getType() == 17);
      // equals compares the decoded array against the original, so both nested maps must come back
      // with their keys and values in order.
      assertTrue(a.equals(comp1.getArray()));
      // The primary key is decoded after the components and turned into a String with the platform
      // default charset for the comparison.
      assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));

    }
  }

  @Test
  public void v6dot1_indexrowkeycodec_array_with_two_array_elements() {
    boolean descendingOrder[][] = { { false }, { true } };
    for (int i = 0; i < 2; ++i) {
      // Same two-order round trip as above, with the nested elements being arrays [true] and [7]
      // rather than maps.
      OArray a = createArrayOfArrays();
      IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
      enc.init(v6dot1, descendingOrder[i]);
      enc.setPrimaryKey(rk);
      enc.setComponent(0, a);
      byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
      int encodedKeySize = enc.getRowKey(encodedKey);
      IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
      dec.init(v6dot1, descendingOrder[i]);
      dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
      IndexRowKeyComponent comp1 = dec.getComponent(0);
      // An array whose elements are themselves arrays still reports the array type at the top
      // level.
      assertTrue(comp1.getType() == 17);
      assertTrue(a.equals(comp1.getArray()));
      assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));

    }
  }

  @Test
  public void v6dot1_indexrowkeycodec_map_with_two_map_elements() {
    boolean descendingOrder[][] = { { false }, { true } };
    for (int i = 0; i < 2; ++i) {
      // Same loop for a map whose two fields are maps; the map type 18 is expected regardless of
      // the nested values.
      OMap m = createMapOfMaps();
      IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
      enc.init(v6dot1, descendingOrder[i]);
      enc.setPrimaryKey(rk);
      enc.setComponent(0, m);
      byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
      int encodedKeySize = enc.getRowKey(encodedKey);
      IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
      dec.init(v6dot1, descendingOrder[i]);
      dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
      IndexRowKeyComponent comp1 = dec.getComponent(0);
      assertTrue(comp1.getType() == 18);
      assertTrue(m.equals(comp1.getMap()));
      assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));

    }
  }

  @Test
  public void v6dot1_indexrowkeycodec_map_with_two_array_elements() {
    boolean descendingOrder[][] = { { false }, { true } };
    for (int i = 0; i < 2; ++i) {
      // Map whose fields are arrays, encoded in both ascending and descending order.
      OMap m = createMapOfArrays();
      IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
      enc.init(v6dot1, descendingOrder[i]);
      enc.setPrimaryKey(rk);
      enc.setComponent(0, m);
      byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
      int encodedKeySize = enc.getRowKey(encodedKey);
      IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
      dec.init(v6dot1, descendingOrder[i]);
      dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
      IndexRowKeyComponent comp1 = dec.getComponent(0);
      assertTrue(comp1.getType() == 18);
      assertTrue(m.equals(comp1.getMap()));
      assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));

    }
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_array_field() {
    // A single ascending component holding the one-element array [true].
    boolean descendingOrder[] = { false };
    OArray a = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, a);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp1 = dec.getComponent(0);
    assertTrue(comp1.getType() == 17);
    assertTrue(a.equals(comp1.getArray()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_map_field() {
    boolean descendingOrder[] = { false };
    // The 21-field map as the only component, ascending only.
    OMap m = createMap();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp1 = dec.getComponent(0);
    assertTrue(comp1.getType() == 18);
    assertTrue(m.equals(comp1.getMap()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_map_map() {
    // One flag per component, so the two false entries make both maps ascending.
    boolean descendingOrder[] = { false, false };
    OMap m0 = createMap();
    OMap m1 = createMap();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m0);
    // Components are set by index; two independently built but equal maps occupy positions 0 and
    // 1.
    enc.setComponent(1, m1);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m0.equals(comp0.getMap()));
    // Each component is looked up by its index, so component 1 must be found after skipping the
    // encoded bytes of the whole first map.
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 18);
    assertTrue(m1.equals(comp1.getMap()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_map_array() {
    boolean descendingOrder[] = { false, false };
    OMap m0 = createMap();
    // Map followed by array checks that the boundary after a map component is found correctly.
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m0);
    enc.setComponent(1, a1);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m0.equals(comp0.getMap()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 17);
    assertTrue(a1.equals(comp1.getArray()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_array_map() {
    boolean descendingOrder[] = { false, false };
    OArray a0 = createArray();
    OMap m1 = createMap();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    // Array first and map second, the reverse of the previous test.
    enc.setComponent(0, a0);
    enc.setComponent(1, m1);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 17);
    assertTrue(a0.equals(comp0.getArray()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 18);
    assertTrue(m1.equals(comp1.getMap()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_array_array() {
    boolean descendingOrder[] = { false, false };
    // Two equal one-element arrays side by side.
    OArray a0 = createArray();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, a0);
    enc.setComponent(1, a1);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 17);
    assertTrue(a0.equals(comp0.getArray()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 17);
    assertTrue(a1.equals(comp1.getArray()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_map_array_scalar() {
    // Three flags because three components follow: map, array, then a scalar string.
    boolean descendingOrder[] = { false, false, false };
    OMap m0 = createMap();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m0);
    enc.setComponent(1, a1);
    // The byte[] overload of setComponent gives a scalar component, which decodes with type 1.
    enc.setComponent(2, city.getBytes());
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m0.equals(comp0.getMap()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 17);
    assertTrue(a1.equals(comp1.getArray()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 1);
    // getString declares UnsupportedEncodingException; if it is thrown the message is printed and
    // only this string check is skipped, while the row-key check after it still runs.
    try {
      assertTrue(city.equals(comp2.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_map_scalar_array() {
    // Same three values as the previous test with the scalar moved between the map and the array.
    boolean descendingOrder[] = { false, false, false };
    OMap m0 = createMap();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m0);
    enc.setComponent(1, city.getBytes());
    enc.setComponent(2, a1);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m0.equals(comp0.getMap()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 1);
    try {
      assertTrue(city.equals(comp1.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 17);
    assertTrue(a1.equals(comp2.getArray()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Scalar first, then map and array; m0 and a1 are named by the variables, not by their
   * positions.
   */
  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_scalar_map_array() {
    boolean descendingOrder[] = { false, false, false };
    OMap m0 = createMap();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    // The string scalar sits at index 0 here, so the map and array that follow must be located
    // after it.
    enc.setComponent(0, city.getBytes());
    enc.setComponent(1, m0);
    enc.setComponent(2, a1);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 1);
    try {
      assertTrue(city.equals(comp0.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 18);
    assertTrue(m0.equals(comp1.getMap()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 17);
    assertTrue(a1.equals(comp2.getArray()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_empty_map_at_the_beginning() {
    boolean descendingOrder[] = { false, false, false };
    // createEmptyMap gives a map with no fields, which must still decode as type 18 and equal the
    // original.
    OMap m0 = createEmptyMap();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m0);
    enc.setComponent(1, a1);
    enc.setComponent(2, city.getBytes());
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m0.equals(comp0.getMap()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 17);
    assertTrue(a1.equals(comp1.getArray()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 1);
    try {
      assertTrue(city.equals(comp2.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_empty_map_in_the_middle() {
    boolean descendingOrder[] = { false, false, false };
    // Empty map moved to index 1, between the array and the scalar.
    OMap m0 = createEmptyMap();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, a1);
    enc.setComponent(1, m0);
    enc.setComponent(2, city.getBytes());
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 17);
    assertTrue(a1.equals(comp0.getArray()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 18);
    assertTrue(m0.equals(comp1.getMap()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 1);
    try {
      assertTrue(city.equals(comp2.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_empty_map_at_the_end() {
    boolean descendingOrder[] = { false, false, false };
    // Empty map at the last index, directly before the primary key.
    OMap m0 = createEmptyMap();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, a1);
    enc.setComponent(1, city.getBytes());
    enc.setComponent(2, m0);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 17);
    assertTrue(a1.equals(comp0.getArray()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 1);
    try {
      assertTrue(city.equals(comp1.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 18);
    assertTrue(m0.equals(comp2.getMap()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_map_of_empty_arrays_at_the_beginning() {
    boolean descendingOrder[] = { false, false, false };
    // A map whose two fields are empty arrays, placed at index 0.
    OMap m0 = createMapOfEmptyArrays();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m0);
    enc.setComponent(1, a1);
    enc.setComponent(2, city.getBytes());
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m0.equals(comp0.getMap()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 17);
    assertTrue(a1.equals(comp1.getArray()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 1);
    try {
      assertTrue(city.equals(comp2.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_map_of_empty_arrays_in_the_middle() {
    boolean descendingOrder[] = { false, false, false };
    // Map of empty arrays moved to the middle position.
    OMap m0 = createMapOfEmptyArrays();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, a1);
    enc.setComponent(1, m0);
    enc.setComponent(2, city.getBytes());
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 17);
    assertTrue(a1.equals(comp0.getArray()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 18);
    assertTrue(m0.equals(comp1.getMap()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 1);
    try {
      assertTrue(city.equals(comp2.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_map_of_empty_arrays_at_the_end() {
    boolean descendingOrder[] = { false, false, false };
    // Map of empty arrays as the last component before the primary key.
    OMap m0 = createMapOfEmptyArrays();
    OArray a1 = createArray();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, a1);
    enc.setComponent(1, city.getBytes());
    enc.setComponent(2, m0);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 17);
    assertTrue(a1.equals(comp0.getArray()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 1);
    try {
      assertTrue(city.equals(comp1.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 18);
    assertTrue(m0.equals(comp2.getMap()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_empty_array_at_the_beginning() {
    boolean descendingOrder[] = { false, false, false };
    // Empty array at index 0, followed by the 21-field map and the scalar.
    OArray a0 = createEmptyArray();
    OMap m1 = createMap();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, a0);
    enc.setComponent(1, m1);
    enc.setComponent(2, city.getBytes());
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 17);
    assertTrue(a0.equals(comp0.getArray()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 18);
    assertTrue(m1.equals(comp1.getMap()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 1);
    try {
      assertTrue(city.equals(comp2.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_empty_array_in_the_middle() {
    boolean descendingOrder[] = { false, false, false };
    // Empty array at index 1, after the map.
    OArray a0 = createEmptyArray();
    OMap m1 = createMap();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m1);
    enc.setComponent(1, a0);
    enc.setComponent(2, city.getBytes());
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m1.equals(comp0.getMap()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 17);
    assertTrue(a0.equals(comp1.getArray()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 1);
    try {
      assertTrue(city.equals(comp2.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_empty_array_at_the_end() {
    boolean descendingOrder[] = { false, false, false };
    // Empty array as the last component.
    OArray a0 = createEmptyArray();
    OMap m1 = createMap();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m1);
    enc.setComponent(1, city.getBytes());
    enc.setComponent(2, a0);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m1.equals(comp0.getMap()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 1);
    try {
      assertTrue(city.equals(comp1.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 17);
    assertTrue(a0.equals(comp2.getArray()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_array_of_empty_maps_at_the_beginning() {
    boolean descendingOrder[] = { false, false, false };
    // Array of two empty maps at index 0.
    OArray a0 = createArrayOfEmptyMaps();
    OMap m1 = createMap();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, a0);
    enc.setComponent(1, m1);
    enc.setComponent(2, city.getBytes());
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 17);
    assertTrue(a0.equals(comp0.getArray()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 18);
    assertTrue(m1.equals(comp1.getMap()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 1);
    try {
      assertTrue(city.equals(comp2.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_array_of_empty_maps_in_the_middle() {
    boolean descendingOrder[] = { false, false, false };
    // Array of empty maps in the middle position.
    OArray a0 = createArrayOfEmptyMaps();
    OMap m1 = createMap();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m1);
    enc.setComponent(1, a0);
    enc.setComponent(2, city.getBytes());
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m1.equals(comp0.getMap()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 17);
    assertTrue(a0.equals(comp1.getArray()));
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 1);
    try {
      assertTrue(city.equals(comp2.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void v6dot1_indexrowkeycodec_multi_field_with_array_of_empty_maps_at_the_end() {
    boolean descendingOrder[] = { false, false, false };
    // Array of empty maps at the end.
    OArray a0 = createArrayOfEmptyMaps();
    OMap m1 = createMap();
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(v6dot1, descendingOrder);
    enc.setPrimaryKey(rk);
    enc.setComponent(0, m1);
    enc.setComponent(1, city.getBytes());
    enc.setComponent(2, a0);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot1, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    IndexRowKeyComponent comp0 = dec.getComponent(0);
    assertTrue(comp0.getType() == 18);
    assertTrue(m1.equals(comp0.getMap()));
    IndexRowKeyComponent comp1 = dec.getComponent(1);
    assertTrue(comp1.getType() == 1);
    try {
      assertTrue(city.equals(comp1.getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    IndexRowKeyComponent comp2 = dec.getComponent(2);
    assertTrue(comp2.getType() == 17);
    assertTrue(a0.equals(comp2.getArray()));
    assertTrue(rk.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * One ascending string component "CA" with primary key "row", checked under whichever version
   * the caller passes.
   */
  private void testSingleString(int version) {
    String rowKey = "row";
    int numComponents = 1;
    final boolean descendingOrder[] = { false };
    String addressState = "CA";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(0, addressState.getBytes());
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(version, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));

    try {
      assertTrue(addressState.equals(dec.getComponent(0).getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void testSingleString() {
    // Runs the check under version 0 and then, because the guard holds for v6dot1 = 1, under
    // version 1.
    testSingleString(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testSingleString(v6dot1);
    }
  }

  /**
   * Version 0 with an array at index 1 between two strings; the test expects the decoder to report
   * an error rather than values.
   */
  private void testArrayField() {
    String rowKey = "row";
    int numComponents = 3;
    final boolean descendingOrder[] = { false, false, false };
    OArray a = new OArray();
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(v6dot0, descendingOrder);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(0, state.getBytes());
    encoder.setComponent(1, a);
    encoder.setComponent(2, city.getBytes());

    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    // getRowKey may write fewer bytes than the estimate, so the buffer is trimmed to the written
    // size before it is wrapped.
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot0, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));

    // Reading component 0 already gives type 16 with error id -2 and idx 1; idx matches the
    // array's position, and the primary key is still expected to decode.
    assertTrue(dec.getComponent(0).getType() == 16);
    assertTrue(dec.getComponent(0).getError().id == -2);
    assertTrue(dec.getComponent(0).getError().idx == 1);
    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Version 0 with an empty map at index 2 after two strings.
   */
  private void testMapField() {
    String rowKey = "row";
    int numComponents = 3;
    final boolean descendingOrder[] = { false, false, false };
    OMap m = new OMap();
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(v6dot0, descendingOrder);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(0, state.getBytes());
    encoder.setComponent(1, county.getBytes());
    encoder.setComponent(2, m);

    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(v6dot0, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));

    // The expected error here is id -1 with idx 2, the index of the map component; the primary key
    // must still decode.
    assertTrue(dec.getComponent(0).getType() == 16);
    assertTrue(dec.getComponent(0).getError().id == -1);
    assertTrue(dec.getComponent(0).getError().idx == 2);
    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * An empty string component must decode back to the empty string, not be lost or merged with the
   * primary key that follows it.
   */
  private void testEmptyString(int version) {
    String rowKey = "row";
    int numComponents = 1;
    final boolean descendingOrder[] = { false };
    String emptyStr = "";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(0, emptyStr.getBytes());
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(version, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    try {
      assertTrue(emptyStr.equals(dec.getComponent(0).getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void testEmptyString() {
    testEmptyString(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testEmptyString(v6dot1);
    }
  }

  /**
   * Two string components of different lengths, "CA" and "Maximilian", followed by primary key
   * "row".
   */
  private void testMultiString(int version) {
    String rowKey = "row";
    int numComponents = 2;
    final boolean descendingOrder[] = { false, false };
    String addressState = "CA";
    String nameFirst = "Maximilian";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(0, addressState.getBytes());
    encoder.setComponent(1, nameFirst.getBytes());
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(version, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    try {
      assertTrue(addressState.equals(dec.getComponent(0).getString()));
      assertTrue(nameFirst.equals(dec.getComponent(1).getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void testMultiString() {
    testMultiString(v6dot0);
    // Both conditions hold for v6dot1 = 1 and v6dot0 = 0, so the version-1 run happens.
    if ((Integer.MAX_VALUE != v6dot1) && (v6dot1 != v6dot0)) {
      testMultiString(v6dot1);
    }
  }

  /**
   * Four booleans with flags {false, true, true, false} and values true, true, false, false, so
   * each value is tried once ascending and once descending.
   */
  private void testMultiBoolean(int version) {
    String rowKey = "xyz";
    int numComponents = 4;
    final boolean descendingOrder[] = { false, true, true, false };
    boolean field0 = true;
    boolean field1 = true;
    boolean field2 = false;
    boolean field3 = false;
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(0, field0);
    encoder.setComponent(1, field1);
    encoder.setComponent(2, field2);
    encoder.setComponent(3, field3);
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(version, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));

    // getBoolean on each decoded component must give back the value set at the same index.
    assertTrue(field0 == dec.getComponent(0).getBoolean());
    assertTrue(field1 == dec.getComponent(1).getBoolean());
    assertTrue(field2 == dec.getComponent(2).getBoolean());
    assertTrue(field3 == dec.getComponent(3).getBoolean());

    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void testMultiBoolean() {
    testMultiBoolean(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testMultiBoolean(v6dot1);
    }
  }

  /**
   * Twelve components of mixed types: booleans, timestamps, dates, times and Nulls, with
   * descending flags varied per index.
   */
  private void testMultiField(int version) {
    String rowKey = "row";
    int numComponents = 10;
    // Twelve flags, one per component index 0 through 11; for example index 2 (the 2100 timestamp)
    // is descending and index 1 (the 2012 timestamp) ascending.
    final boolean descendingOrder[] = { false, false, true, false, true, false, true, true, true, false, false, false };
    // Post-increment gives indexes 0 through 11 in the order the fields are listed; i is reset to
    // 0 before decoding so reads follow the same order.
    int i = 0;
    boolean field0 = true;
    // Timestamps, dates and times are parsed from fixed text, so every run encodes the same
    // values.
    OTimestamp field1 = OTimestamp.parse("2012-02-02T09:00:00.000Z");
    OTimestamp field2 = OTimestamp.parse("2100-02-02T11:00:00.123Z");
    ODate field3 = ODate.parse("2010-02-01");
    ODate field4 = ODate.parse("1957-02-01");
    OTime field5 = OTime.parse("11:22:33");
    OTime field6 = OTime.parse("22:33:55");
    boolean field7 = true;
    boolean field8 = false;
    // Null components sit at indexes 9 and 11; the decoder is expected to return a NullComponent
    // for each rather than a typed value.
    Null field9 = new Null();
    boolean field10 = false;
    Null field11 = new Null();

    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(i++, field0);
    encoder.setComponent(i++, field1);
    encoder.setComponent(i++, field2);
    encoder.setComponent(i++, field3);
    encoder.setComponent(i++, field4);
    encoder.setComponent(i++, field5);
    encoder.setComponent(i++, field6);
    encoder.setComponent(i++, field7);
    encoder.setComponent(i++, field8);
    encoder.setComponent(i++, field9);
    encoder.setComponent(i++, field10);
    encoder.setComponent(i++, field11);
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(version, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    i = 0;
    assertTrue(field0 == dec.getComponent(i++).getBoolean());
    // Temporal values are compared with compareTo returning 0 rather than equals.
    assertTrue(field1.compareTo(dec.getComponent(i++).getTimestamp()) == 0);
    assertTrue(field2.compareTo(dec.getComponent(i++).getTimestamp()) == 0);
    assertTrue(field3.compareTo(dec.getComponent(i++).getDate()) == 0);
    assertTrue(field4.compareTo(dec.getComponent(i++).getDate()) == 0);
    assertTrue(field5.compareTo(dec.getComponent(i++).getTime()) == 0);
    assertTrue(field6.compareTo(dec.getComponent(i++).getTime()) == 0);
    assertTrue(field7 == dec.getComponent(i++).getBoolean());
    assertTrue(field8 == dec.getComponent(i++).getBoolean());
    // The null at index 9 is checked by class only; the boolean at index 10 must still decode
    // correctly after it.
    assertTrue(dec.getComponent(i++) instanceof NullComponent);
    assertTrue(field10 == dec.getComponent(i++).getBoolean());
    assertTrue(dec.getComponent(i++) instanceof NullComponent);

    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void testMultiField() {
    testMultiField(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testMultiField(v6dot1);
    }
  }

  /**
   * Checks where a null component sorts relative to strings, first with nullFirst false and then
   * with nullFirst true, by byte-comparing three encoded keys.
   */
  private void testMultiFieldWithNull(int version) {
    int numComponents = 3;
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();

    final boolean descendingOrder[] = { false, false, false };
    final boolean nullFirst0 = false;
    final boolean nullFirst1 = true;

    final String state[]  = {"CA1", "CA2", "CA3"};
    final String county[] = {"SC1", "SC2", "SC3"};
    final String city[]   = {"Gilroy1", "Gilroy2", "Gilroy3"};
    final Null   nl = new Null();

    // Holds the three trimmed keys of one pass; the second pass overwrites them.
    byte[][] encodedKey = new byte[3][];

    // The five-argument init takes the null-ordering flag as its third argument; the remaining two
    // are passed as false and 0 in every call in this file.
    encoder.init(version, descendingOrder, nullFirst0, false, 0);

    for (int i = 0; i < 3; ++i) {
      // resetComponents runs before each key is built, as in every loop here that reuses one
      // encoder.
      encoder.resetComponents();
      // Key 1 gets a Null at index 0 in place of "CA2", so the three keys differ first at that
      // component.
      if (i == 1) {
        encoder.setComponent(0, nl);
      } else {
        encoder.setComponent(0, state[i].getBytes());
      }
      encoder.setComponent(1, county[i].getBytes());
      encoder.setComponent(2, city[i].getBytes());
      encoder.setPrimaryKey("EMP0001");
      encodedKey[i] = new byte[encoder.getEstimatedEncodingSize()];
      int encodedKeySize = encoder.getRowKey(encodedKey[i]);
      // memcmp compares whole arrays including their lengths, so the key is trimmed to the bytes
      // actually written.
      encodedKey[i] = Arrays.copyOfRange(encodedKey[i], 0, encodedKeySize);
    }

    // With nullFirst false the null key sorts after both string keys: key0 < key1 and key1 > key2,
    // while "CA1" < "CA3" gives key0 < key2.
    assertTrue(memcmp(encodedKey[0], encodedKey[1]) < 0);
    assertTrue(memcmp(encodedKey[0], encodedKey[2]) < 0);
    assertTrue(memcmp(encodedKey[1], encodedKey[2]) > 0);

    // The same encoder is re-initialised with nullFirst true and the same three keys are rebuilt.
    encoder.init(version, descendingOrder, nullFirst1, false, 0);

    for (int i = 0; i < 3; ++i) {
      encoder.resetComponents();
      if (i == 1) {
        encoder.setComponent(0, nl);
      } else {
        encoder.setComponent(0, state[i].getBytes());
      }
      encoder.setComponent(1, county[i].getBytes());
      encoder.setComponent(2, city[i].getBytes());
      encoder.setPrimaryKey("EMP0001");
      encodedKey[i] = new byte[encoder.getEstimatedEncodingSize()];
      int encodedKeySize = encoder.getRowKey(encodedKey[i]);
      encodedKey[i] = Arrays.copyOfRange(encodedKey[i], 0, encodedKeySize);
    }

    // Now the null key sorts before both others: key1 < key0 and key1 < key2, while key0 < key2 is
    // unchanged.
    assertTrue(memcmp(encodedKey[0], encodedKey[1]) > 0);
    assertTrue(memcmp(encodedKey[0], encodedKey[2]) < 0);
    assertTrue(memcmp(encodedKey[1], encodedKey[2]) < 0);
  }

  @org.junit.Test
  public void testMultiFieldWithNull() {
    testMultiFieldWithNull(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testMultiFieldWithNull(v6dot1);
    }
  }

  /**
   * Three components are declared through the flags but only two are set, leaving index 2 unset.
   */
  private void testMultiStringMissing(int version) {
    String rowKey = "row";
    int numComponents = 3;
    final boolean descendingOrder[] = { false, false, false };
    String addressState = "CA";
    String nameFirst = "John";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(0, addressState.getBytes());
    encoder.setComponent(1, nameFirst.getBytes());
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(version, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    try {
      assertTrue(addressState.equals(dec.getComponent(0).getString()));
      assertTrue(nameFirst.equals(dec.getComponent(1).getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    // The unset index 2 is expected to decode with type 2, distinct from the string type 1 of the
    // two set components.
    assertTrue(dec.getComponent(2).getType() == 2);
    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void testMultiStringMissing() {
    testMultiStringMissing(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testMultiStringMissing(v6dot1);
    }
  }

  /**
   * A single descending byte-array component set with an explicit length.
   */
  private void testSingleByteArray(int version) {
    String rowKey = "row";
    int numComponents = 1;
    final boolean descendingOrder[] = { true };
    final boolean missingAndNullFirst = true;
    String addressState = "CA";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    // Three-argument init with missingAndNullFirst true; the decoder below is given only version
    // and flags.
    encoder.init(version, descendingOrder, missingAndNullFirst);
    encoder.setPrimaryKey(rowKey);
    // The length argument is addressState.length(), 2 for "CA", which equals its byte count
    // because the text is ASCII.
    encoder.setComponent(0, addressState.getBytes(), addressState.length()) ;
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(version, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));

    // getByteArray returns the raw component bytes, turned into a String here for comparison.
    assertTrue(addressState.equals(new String(dec.getComponent(0).getByteArray())));
    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void testSingleByteArray() {
    testSingleByteArray(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testSingleByteArray(v6dot1);
    }
  }

  /**
   * Two descending byte arrays of lengths 2 and 4.
   */
  private void testMultiByteArray(int version) {
    String rowKey = "row";
    int numComponents = 2;
    final boolean descendingOrder[] = { true, true };
    final boolean missingAndNullFirst = true;
    String addressState = "CA";
    String nameFirst = "John";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder, missingAndNullFirst);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(0, addressState.getBytes(), addressState.length());
    encoder.setComponent(1, nameFirst.getBytes(), nameFirst.length());
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(version, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    assertTrue(addressState.equals(new String(dec.getComponent(0).getByteArray())));
    assertTrue(nameFirst.equals(new String(dec.getComponent(1).getByteArray())));
    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void testMultiByteArray() {
    testMultiByteArray(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testMultiByteArray(v6dot1);
    }
  }

  /**
   * Three descending components declared, two set; the third must decode as type 2 as in the
   * string case.
   */
  private void testMultiByteArrayMissing(int version) {
    String rowKey = "row";
    int numComponents = 3;
    final boolean descendingOrder[] = { true, true, true };
    final boolean missingAndNullFirst = true;
    String addressState = "CA";
    String nameFirst = "John";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder, missingAndNullFirst);
    encoder.setPrimaryKey(rowKey);
    encoder.setComponent(0, addressState.getBytes(), addressState.length());
    encoder.setComponent(1, nameFirst.getBytes(), nameFirst.length()) ;
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(version, descendingOrder);
    dec.setRowKey(ByteReader.wrap(encodedKey, 0, encodedKeySize));
    assertTrue(addressState.equals(new String(dec.getComponent(0).getByteArray())));
    assertTrue(nameFirst.equals(new String(dec.getComponent(1).getByteArray())));
    assertTrue(dec.getComponent(2).getType() == 2);
    assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  @org.junit.Test
  public void testMultiByteArrayMissing() {
    testMultiByteArrayMissing(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testMultiByteArrayMissing(v6dot1);
    }
  }

  /**
   * Every byte value, in each of two configurations, must round-trip through one component.
   */
  private void test1ByteField(int version) {
    int numComponents = 1;
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    boolean descendingOrder[][] = { { false }, { true } };
    boolean missingAndNullFirst[] = { false, true };
    // i runs over all 256 values, so each byte pattern is tried once per configuration.
    for (int i = 0; i <= 255; ++i) {
      for (int j = 0; j < 2; ++j) {
        // The j index pairs ascending with missingAndNullFirst false and descending with true,
        // giving two configurations rather than all four combinations.
        enc.init(version, descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();
        // The cast wraps values above 127: i = 200 gives (byte) 200 = -56, so negative bytes are
        // covered too.
        byte in = (byte)i;
        enc.setComponent(0, in);
        // The primary key is set as bytes here, using the byte[] overload rather than the String
        // one.
        enc.setPrimaryKey("EMP0001".getBytes());
        byte[] encodedBuf = new byte[enc.getEstimatedEncodingSize()];
        int encodedSize = enc.getRowKey(encodedBuf);
        IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
        dec.init(version, descendingOrder[j]);
        dec.setRowKey(ByteReader.wrap(encodedBuf, 0, encodedSize));
        IndexRowKeyComponent comp1 = dec.getComponent(0);
        byte out = comp1.getByte();
        assertTrue(out == in);
        byte[] compRk = dec.getPrimaryTableRowKey();
        assertTrue(new String(compRk).equals("EMP0001"));
      }
    }
  }

  @org.junit.Test
  public void test1ByteField() {
    test1ByteField(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      test1ByteField(v6dot1);
    }
  }

  /**
   * Every short value in both configurations, which is 65536 × 2 = 131072 round trips.
   */
  private void test1ShortField(int version) {
    int numComponents = 1;
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    boolean descendingOrder[][] = { { false }, { true } };
    boolean missingAndNullFirst[] = { false, true };
    for (int i = 0; i <= 65535; ++i) {
      for (int j = 0; j < 2; ++j) {
        enc.init(version, descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();
        // The cast wraps above 32767: i = 40000 gives 40000 − 65536 = -25536.
        short in = (short)i;
        enc.setComponent(0, in);
        enc.setPrimaryKey("EMP0001".getBytes());
        byte[] encodedBuf = new byte[enc.getEstimatedEncodingSize()];
        int encodedSize = enc.getRowKey(encodedBuf);
        IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
        dec.init(version, descendingOrder[j]);
        dec.setRowKey(ByteReader.wrap(encodedBuf, 0, encodedSize));
        IndexRowKeyComponent comp1 = dec.getComponent(0);
        short out = comp1.getShort();
        assertTrue(out == in);
        byte[] compRk = dec.getPrimaryTableRowKey();
        assertTrue(new String(compRk).equals("EMP0001"));
      }
    }
  }

  @org.junit.Test
  public void test1ShortField() {
    test1ShortField(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      test1ShortField(v6dot1);
    }
  }

  private void test1IntField(int version) {
    int numComponents = 1;
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();

    // A fixed list of 16 int values, each round-tripped in both configurations.
    final int[] values = new int[]{
        0, 1, 3, 5, 9,
        858993459, 1431655765, -1717986919, -1431655766, -1414812757, -1145324613,
        -1010580541, -858993460, -572662307, -286331154, -1
    };

    boolean descendingOrder[][] = { { false }, { true } };
    boolean missingAndNullFirst[] = { false, true };
    for (int i = 0; i < values.length; ++i) {
      for (int j = 0; j < 2; ++j) {
        enc.init(version, descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();
        int in = values[i];
        // The int overload of setComponent is chosen by the static type of in.
        enc.setComponent(0, in);
        enc.setPrimaryKey("EMP0001".getBytes());
        byte[] encodedBuf = new byte[enc.getEstimatedEncodingSize()];
        int encodedSize = enc.getRowKey(encodedBuf);
        IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
        dec.init(version, descendingOrder[j]);
        dec.setRowKey(ByteReader.wrap(encodedBuf, 0, encodedSize));

        IndexRowKeyComponent comp1 = dec.getComponent(0);
        int out = comp1.getInt();
        assertTrue(out == in);

        byte[] compRk = dec.getPrimaryTableRowKey();
        assertTrue(new String(compRk).equals("EMP0001"));
      }
    }
  }

  @org.junit.Test
  public void test1IntField() {
    test1IntField(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      test1IntField(v6dot1);
    }
  }

  private void test1LongField(int version) {
    int numComponents = 1;
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();

    // The long test uses its own fixed list of 16 values, round-tripped the same way.
    final long[] values = new long[]{
        0L, 1L, 3L, 5L, 9L,
        3689348814741910323L, 6148914691236517205L, -7378697629483820647L, -6148914691236517206L,
        -6076574518398440533L, -4919131752989213765L, -4340410370284600381L, -3689348814741910324L,
        -2459565876494606883L, -1229782938247303442L, -1L
    };

    boolean descendingOrder[][] = { { false }, { true } };
    boolean missingAndNullFirst[] = { false, true };
    for (int i = 0; i < values.length; ++i) {
      for (int j = 0; j < 2; ++j) {
        enc.init(version, descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();
        long in = values[i];
        enc.setComponent(0, in);
        enc.setPrimaryKey("EMP0001".getBytes());
        byte[] encodedBuf = new byte[enc.getEstimatedEncodingSize()];
        int encodedSize = enc.getRowKey(encodedBuf);
        IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
        dec.init(version, descendingOrder[j]);
        dec.setRowKey(ByteReader.wrap(encodedBuf, 0, encodedSize));

        IndexRowKeyComponent comp1 = dec.getComponent(0);
        long out = comp1.getLong();
        assertTrue(out == in);

        byte[] compRk = dec.getPrimaryTableRowKey();
        assertTrue(new String(compRk).equals("EMP0001"));
      }
    }
  }

  @org.junit.Test
  public void test1LongField() {
    test1LongField(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      test1LongField(v6dot1);
    }
  }

  /**
   * Encodes one byte-array component with primary key "row" on an already-initialised encoder and
   * returns only the written bytes, ready for memcmp.
   */
  private byte[] getRK(IndexRowKeyEncoder enc, byte[] value) {
    String rowKey = "row";
    enc.resetComponents();
    enc.setPrimaryKey(rowKey);
    enc.setComponent(0, value);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    int encodedKeySize = enc.getRowKey(encodedKey);
    return Arrays.copyOfRange(encodedKey, 0, encodedKeySize);
  }

  /**
   * For each prefix, the range from getRowKeyRangeForPrefixMatch must contain the key of a value
   * that starts with the prefix and exclude the key of one that does not.
   */
  private void testRowKeyRangeForPrefixMatch(int version) {
    int numComponents = 1;
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();

    // Three prefixes: three zero bytes, "abc", and three -1 bytes, which are 0xff when read
    // unsigned.
    byte[][] prefix = new byte[][]{{0, 0, 0}, {'a', 'b', 'c'},
        {-1, -1, -1}};
    // Each matching value is its prefix plus one more byte, for example "abcd" for "abc".
    byte[][] matching = new byte[][]{{0, 0, 0, 0},
        {'a', 'b', 'c', 'd'},
        {-1, -1, -1, 0}};
    // Non-matching values are either one byte short of the prefix, as {0, 0}, or differ in the
    // last byte, as "abx".
    byte[][] nonmatching = new byte[][]{{0, 0},
        {'a', 'b', 'x'},
        {-1, -1}};

    boolean descendingOrder[][] = { { false }, { true } };
    boolean missingAndNullFirst[] = { false, true };
    for (int i = 0; i < prefix.length; ++i) {
      for (int j = 0; j < 2; ++j) {
        enc.init(version, descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();

        // Only the first returned range is checked; the second argument is the component index 0.
        List<ConditionNode.RowkeyRange> ranges = enc.getRowKeyRangeForPrefixMatch(prefix[i], 0);
        ConditionNode.RowkeyRange range = ranges.get(0);

        byte[] startRow = range.getStartRow();
        byte[] stopRow = range.getStopRow();

        // The matching key must not sort before startRow.
        byte[] encodedMatching = getRK(enc, matching[i]);
        assertTrue(memcmp(startRow, encodedMatching) <= 0);
        // The matching key must sort before stopRow; an empty stopRow is accepted as covering it.
        assertTrue(memcmp(stopRow, encodedMatching) > 0
            || stopRow.length == 0);

        byte[] encodedNonMatching = getRK(enc, nonmatching[i]);
        // The non-matching key must either sort before startRow or sit at or after a non-empty
        // stopRow.
        assertTrue(memcmp(startRow, encodedNonMatching) > 0
            || (stopRow.length != 0 && memcmp(stopRow, encodedNonMatching) <= 0));
      }
    }
  }

  @org.junit.Test
  public void testRowKeyRangeForPrefixMatch() {
    testRowKeyRangeForPrefixMatch(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testRowKeyRangeForPrefixMatch(v6dot1);
    }
  }

  // unsigned byte-wise comparison; a shorter array that is a prefix of the other sorts first
  private static int memcmp(byte[] b1, byte[] b2) {
    // Only the common length is scanned; for {1, 2} against {1, 2, 3} no difference is found in 2
    // bytes and the result is 2 − 3 = -1.
    int sz = b1.length < b2.length ? b1.length : b2.length;
    for (int i = 0; i < sz; ++i) {
      if (b1[i] != b2[i]) {
        // Masking with 0xff compares bytes as unsigned: -1 against 1 gives 255 − 1 = 254, so 0xff
        // sorts after 0x01.
        return (b1[i] & 0xff) - (b2[i] & 0xff);
      }
    }
    return b1.length - b2.length;
  }

  /**
   * Checks that, for 32768 generated numbers, the byte order of their encodings matches the order
   * given by compareTo, in both ascending and descending mode.
   */
  private void run32K() {
    final int NUMBER_COUNT = 32 * 1024;
    // Nmbr supplies generate, init, encode, decode, checkDecodingCorrectness, getEncoding,
    // compareTo and print; the calls below follow that sequence.
    Nmbr[] arr = new Nmbr[NUMBER_COUNT];
    int memCmpResult;
    int compareResult;

    final boolean descendingOrder[][] = { { false }, { true } };

    // generate a bunch of numbers
    for (int i = 0; i < NUMBER_COUNT; ++i) {
      arr[i] = new Nmbr();
      arr[i].generate();
    }
    // sort the numbers using compareTo
    Arrays.sort(arr);

    // LOOP around order
    for (int j = 0; j < 2; ++j) {

      // init the numbers (with current order) and encode them
      for (int k = 0; k < NUMBER_COUNT; ++k) {
        // Each element is re-initialised with the current order before encoding, so the encodings
        // from the ascending pass are replaced in the descending pass.
        arr[k].init(descendingOrder[j]);
        arr[k].encode();
      }

      // decode them
      for (int k = 0; k < NUMBER_COUNT; ++k) {
        arr[k].decode();
      }

      for (int k = 0; k < NUMBER_COUNT; ++k) {
        arr[k].checkDecodingCorrectness();
      }

      // Only neighbours in the sorted array are compared, with k + 1 kept below NUMBER_COUNT so
      // the last element has no pair.
      for (int k = 0; k < NUMBER_COUNT; ++k) {
        if (k + 1 < NUMBER_COUNT) {
          memCmpResult = memcmp(arr[k].getEncoding(), arr[k + 1].getEncoding());
          compareResult = arr[k].compareTo(arr[k + 1]);
          if (j != 0) {
            // flips the sign on comparison for descending order
            compareResult *= -1;
          }
          // Equal values must give equal encodings; otherwise the memcmp sign must match the
          // expected direction.
          boolean bothZero = ((memCmpResult == 0) && (compareResult == 0));
          boolean bothLTZero = ((memCmpResult < 0) && (compareResult < 0));
          boolean bothGTZero = ((memCmpResult > 0) && (compareResult > 0));
          // In the ascending pass, compareTo -1 with memcmp -5 passes as bothLTZero; in the
          // descending pass the flipped result is positive, so memcmp must be positive too,
          // meaning the encodings run in reverse order.
          boolean testSucceeded = (bothZero || ((j == 0) ? bothLTZero : bothGTZero));
          if (!testSucceeded) {
            // Both results and both elements are logged before the assertion fails, so a failure
            // report shows the offending pair.
            _logger.error("FAILURE for {} element: memCmpResult = {}, compareResult = {}!\n", k, memCmpResult, compareResult);
            arr[k].print();
            arr[k + 1].print();
          }
          assertTrue(testSucceeded);
        }
      }
    }
  }

  @org.junit.Test
  public void testMemcmparability() {
    // Forty full runs, each over 32768 fresh numbers in two orders.
    final int ITERATIONS = 5 * 8;
    for (int i = 0; i < ITERATIONS; ++i) {
      run32K();
    }
  }

  /**
   * Repeatedly encodes one int component with primary key "E" and optionally decodes the last key;
   * the results are discarded.
   */
  private void run32KperformanceNumeric(final int version, final boolean descending,
      final boolean runEncoder, final boolean runDecoder) {
    long i64 = 8613303245920329198L;
    int i32 = 2005440938;
    // A fixed 32-byte buffer, not sized from getEstimatedEncodingSize, is reused by every
    // iteration.
    byte[] encodedKey = new byte[32];
    final int NUM_COMPONENTS = 1;
    final int NUMERIC_COUNT = 32 * 1024;

    final boolean descendingOrder[] = { descending };
    final boolean missingAndNullFirst = true;

    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder, missingAndNullFirst);
    // With runEncoder false one key is still encoded, so the decoder loop always has a key to
    // read.
    int numEncoders = 1;
    if (runEncoder) {
      numEncoders = NUMERIC_COUNT;
    }
    for (int i = 0; i < numEncoders; ++i) {
      encoder.resetComponents();
      encoder.setComponent(0, i32);
      encoder.setPrimaryKey("E");
      encoder.getRowKey(encodedKey);
    }
    IndexRowKeyDecoder decoder = new IndexRowKeyDecoder();

    if (runDecoder) {
      decoder.init(version, descendingOrder);
      for (int i = 0; i < NUMERIC_COUNT; ++i) {
        // ByteReader.wrap is given the whole 32-byte buffer here, not only the written length.
        decoder.setRowKey(ByteReader.wrap(encodedKey));
        // The component is fetched and dropped; the loop exists only to exercise the decoder.
        IndexRowKeyComponent c = decoder.getComponent(0);
      }
    }
  }

  private void run32KperformanceNumericAsc(final int version,
      final boolean runEncoder, final boolean runDecoder) {
    final boolean descending = false;
    run32KperformanceNumeric(version, descending, runEncoder, runDecoder);
  }

  private void run32KperformanceNumericDesc(final int version,
      final boolean runEncoder, final boolean runDecoder) {
    final boolean descending = true;
    run32KperformanceNumeric(version, descending, runEncoder, runDecoder);
  }
  /**
   * Encodes the ten-byte string "abcdefghij" 32768 times into one 32-byte buffer and then decodes
   * that buffer 32768 times.
   */
  private void run32KperformanceString(final int version, final boolean descending) {
    String sr = "abcdefghij";
    byte[] encodedKey = new byte[32];
    final int NUM_COMPONENTS = 1;
    final int STRING_COUNT = 32 * 1024;

    final boolean descendingOrder[] = { descending };
    final boolean missingAndNullFirst = true;

    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    encoder.init(version, descendingOrder, missingAndNullFirst);
    for (int i = 0; i < STRING_COUNT; ++i) {
      encoder.resetComponents();
      encoder.setComponent(0, "abcdefghij".getBytes());
      encoder.setPrimaryKey("E");
      encoder.getRowKey(encodedKey);
    }
    IndexRowKeyDecoder decoder = new IndexRowKeyDecoder();

    decoder.init(version, descendingOrder);
    for (int i = 0; i < STRING_COUNT; ++i) {
      decoder.setRowKey(ByteReader.wrap(encodedKey));
      IndexRowKeyComponent c = decoder.getComponent(0);
    }
  }

  private void run32KperformanceStringAsc(final int version) {
    final boolean descending = false;
    run32KperformanceString(version, descending);
  }

  private void run32KperformanceStringDesc(final int version) {
    final boolean descending = true;
    run32KperformanceString(version, descending);
  }

  /**
   * Times encoding only: each loop makes 1024 calls that each encode 32 × 1024 keys, 33,554,432
   * encodes per order.
   */
  private void testPerformance(final int version) {
    // performance
    long tstart = System.nanoTime();
    for (int i = 0; i < 1024; ++i) {
      final boolean runEncoder = true;
      final boolean runDecoder = false;
      run32KperformanceNumericAsc(version, runEncoder, runDecoder);
    }
    long tend = System.nanoTime();
    long elapsed = tend - tstart;
    // The nanosecond difference is divided by 1000 before it is logged.
    elapsed = elapsed / 1000;
    _logger.info("int64 Encoding Asc of 32M rows took {} ms", elapsed);

    tstart = System.nanoTime();
    for (int i = 0; i < 1024; ++i) {
      final boolean runEncoder = true;
      final boolean runDecoder = false;
      run32KperformanceNumericDesc(version, runEncoder, runDecoder);
    }
    tend = System.nanoTime();
    elapsed = tend - tstart;
    elapsed = elapsed / 1000;
    _logger.info("int64 Encoding Desc of 32M rows took {} ms", elapsed);
  }

  /**
   * Also tagged StressTest because of the 1024 × 32768 encode loops per version.
   */
  @org.junit.Test
  @Category(StressTest.class)
  public void testPerformance() {
    testPerformance(v6dot0);
    if (Integer.MAX_VALUE != v6dot1) {
      testPerformance(v6dot1);
    }
  }

}
