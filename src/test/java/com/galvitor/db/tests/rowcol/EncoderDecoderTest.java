/*
 * Checks that RowcolCodec turns a DBDocumentImpl into a ByteBuffer and back without losing values,
 * covering scalars, binary, time and date, nested maps and arrays, deleted fields, a 10,000-field
 * document and a projected decode. Most tests build a document with set or setArray and call
 * RowcolCodec.encode. They then either assert the exact number of bytes left in the returned
 * buffer, or pass the buffer to RowcolCodec.decode and read fields back by dotted and indexed
 * paths. Each test starts from its own fresh document, so test order does not matter. The size
 * tests fix the encoded layout, so any format change must update their expected totals.
 */
package com.galvitor.db.tests.rowcol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.KeyValueWithTS;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tagged with the SimpleTest category so that category filters can select or exclude the whole
 * class; all its tests inherit whatever setup BaseTest provides.
 */
@Category(SimpleTest.class)
public class EncoderDecoderTest extends BaseTest {

  /**
   * The only test that writes through this logger is encodeDecodeArrayTypes; the projection test
   * prints to standard output instead.
   */
  private static final Logger _logger = LoggerFactory.getLogger(EncoderDecoderTest.class);

  @Test
  public void testEncodeDecodeAllTypes() throws IOException {
    // Loads the JSON resource from the test classpath; Resources.getResource throws if the file is
    // not there, which fails the test before any parsing happens.
    final URL url = Resources.getResource("com/galvitor/db/tests/json/alltypes.json");
    final String content = Resources.toString(url, Charsets.UTF_8);
    // Nothing is asserted here, so this test passes as long as reading the resource and building a
    // document from its text raises no exception.
    MapRDBImpl.newDocument(content);

  }

  @Test
  public void testSerializedIntValueSize() {
    // For the key "a", the asserted encoded totals follow 4 + value width + 4. That gives 12 for a
    // 4-byte int, 16 for a long, 10 for a short and 9 for a byte; the boolean total of 8 fits the
    // same 8 bytes of overhead with no separate value bytes.
    DBDocumentImpl r = new DBDocumentImpl();
    r.set("a", 10);
    KeyValue kv = r.getKeyValue("a");
    assertEquals(r.getInt("a"), 10);
    ByteBuffer buf = RowcolCodec.encode(r);
    // remaining() is the number of bytes between the buffer's position and limit, so the test
    // assumes encode returns a buffer positioned at the start of the encoded document.
    assertEquals(12, buf.remaining());
    r = new DBDocumentImpl();
    // The 52-character name is 51 characters longer than "a", and the expected size rises from 12
    // to 63 by exactly those 51 bytes. That shows field-name bytes are counted one per ASCII
    // character, with no change to the fixed overhead.
    r.set("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ", -555555);
    kv = r.getKeyValue("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    assertEquals(r.getInt("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"), -555555);
    buf = RowcolCodec.encode(r);
    // The negative value -555555 gives the same 4-byte value width as 10, so the int encoding here
    // has a fixed width regardless of magnitude or sign.
    assertEquals(63, buf.remaining());
  }

  @Test
  public void testSerializedBoolValueSize() {
    DBDocumentImpl r = new DBDocumentImpl();
    r.set("a", true);
    KeyValue kv = r.getKeyValue("a");
    assertEquals(r.getBoolean("a"), true);
    ByteBuffer buf = RowcolCodec.encode(r);
    // 8 bytes for a boolean against 12 for an int means the boolean adds no value bytes beyond the
    // per-field overhead seen in the other size tests.
    assertEquals(8, buf.remaining());
    r = new DBDocumentImpl();
    r.set("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ", false);
    kv = r.getKeyValue("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    assertEquals(r.getBoolean("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"), false);
    buf = RowcolCodec.encode(r);
    // 59 = 8 + 51, the same 51-byte growth for the longer name as in the int test; the value false
    // costs no more than true.
    assertEquals(59, buf.remaining());

  }

  @Test
  public void testSerializedBytetValueSize() {
    DBDocumentImpl r = new DBDocumentImpl();
    r.set("a", (byte)127);
    KeyValue kv = r.getKeyValue("a");
    assertEquals(r.getByte("a"), 127);
    ByteBuffer buf = RowcolCodec.encode(r);
    // 9 = 8 + 1, one byte for the byte value 127.
    assertEquals(9, buf.remaining());
    r = new DBDocumentImpl();
    r.set("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ", (byte)-100);
    kv = r.getKeyValue("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    assertEquals(-100, r.getByte("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"));
    buf = RowcolCodec.encode(r);
    // 60 = 9 + 51; the negative byte -100 takes the same single value byte.
    assertEquals(60, buf.remaining());
  }

  @Test
  public void testSerializedShortValueSize() {
    DBDocumentImpl r = new DBDocumentImpl();
    r.set("a", (short)-5000);
    KeyValue kv = r.getKeyValue("a");
    assertEquals(r.getShort("a"), -5000);
    // 10 = 8 + 2, so a short takes two value bytes even for a negative value such as -5000.
    assertEquals(10, RowcolCodec.encode(r).remaining());

    r = new DBDocumentImpl();
    r.set("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ", (short)32767);
    kv = r.getKeyValue("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    assertEquals(32767, r.getShort("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"));
    // 61 = 10 + 51, with 32767, the largest short, still fitting the two-byte width.
    assertEquals(61, RowcolCodec.encode(r).remaining());
  }

  @Test
  public void testSerializedLongValueSize() {
    // getting lengths should give consistent answers
    int valueSize = Long.SIZE >> 3;
    // The extreme values check that the full 8-byte width is used whatever the magnitude. The
    // expected totals are 4 + 8 + 4 = 16 for "a" and (4 + 51) + 8 + 4 = 67 for the 52-character
    // name.
    long value1 = Long.MAX_VALUE, value2 = Long.MIN_VALUE;
    DBDocumentImpl r = new DBDocumentImpl();
    r.set("a", value1);
    KeyValue kv = r.getKeyValue("a");
    assertEquals(r.getLong("a"), value1);
    // The four trailing 1s, together with the leading 4, make up the same 8 bytes of overhead seen
    // in the int and short tests.
    assertEquals(4 + valueSize + 1 + 1 + 1 + 1, RowcolCodec.encode(r).remaining());

    r = new DBDocumentImpl();
    r.set("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ", value2);
    kv = r.getKeyValue("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    assertEquals(value2, r.getLong("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"));
    assertEquals( (4 + 51) + valueSize + 1 + 1 + 1 + 1, RowcolCodec.encode(r).remaining());
  }

  @Test
  public void testSerializedFloatValueSize() {
    // getting lengths should give consistent answers
    int valueSize = Float.SIZE >> 3;
    // Float.MIN_VALUE is the smallest positive float, not the most negative, so the second case
    // stores a tiny positive number. The expected sizes are 12 and 63, the same as for an int.
    float value1 = Float.MAX_VALUE, value2 = Float.MIN_VALUE;
    DBDocumentImpl r = new DBDocumentImpl();
    r.set("a", value1);
    KeyValue kv = r.getKeyValue("a");
    // The delta of 0.000001 is ample because the value should round-trip through get unchanged.
    assertEquals(r.getFloat("a"), value1, 0.000001);
    assertEquals(4 + valueSize + 1 + 1 + 1 + 1, RowcolCodec.encode(r).remaining());

    r = new DBDocumentImpl();
    r.set("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ", value2);
    kv = r.getKeyValue("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    assertEquals(value2, r.getFloat("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"), 0.000001);
    assertEquals((4 + 51) + valueSize + 1 + 1 + 1 + 1, RowcolCodec.encode(r).remaining());
  }

  @Test
  public void testSerializedDoubleValueSize() {
    // getting lengths should give consistent answers
    int valueSize = Double.SIZE >> 3;
    // As with float, Double.MIN_VALUE is the smallest positive double. Expected sizes are 4 + 8 +
    // 4 = 16 and 67, the same as for a long.
    double value1 = Double.MAX_VALUE, value2 = Double.MIN_VALUE;
    DBDocumentImpl r = new DBDocumentImpl();
    r.set("a", value1);
    KeyValue kv = r.getKeyValue("a");
    assertEquals(r.getDouble("a"), value1, 0.000001);
    assertEquals(4 + valueSize + 1 + 1 + 1 + 1, RowcolCodec.encode(r).remaining());

    r = new DBDocumentImpl();
    r.set("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ", value2);
    kv = r.getKeyValue("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    assertEquals(value2, r.getDouble("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"), 0.000001);
    assertEquals((4 + 51) + valueSize + 1 + 1 + 1 + 1, RowcolCodec.encode(r).remaining());
  }

  @Test
  public void testSerializedStringValueSize() {
    // getting lengths should give consistent answers
    String value1 = "SmallSize", value2 = "LARGESIZEDVALUEMORETHAN11BYTES";
    DBDocumentImpl r = new DBDocumentImpl();
    r.set("a", value1);
    KeyValue kv = r.getKeyValue("a");
    assertEquals(r.getString("a"), value1);
    // length() counts UTF-16 units, which equals the byte count only because these values are
    // plain ASCII.
    assertEquals(4 + value1.length() + 1 + 1 + 1 + 1, RowcolCodec.encode(r).remaining());
    r = new DBDocumentImpl();
    r.set("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ", value2);
    kv = r.getKeyValue("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    assertEquals(value2, r.getString("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"));
    assertEquals( (4 + 53) + value2.length() + 1 + 1 + 1 + 1, RowcolCodec.encode(r).remaining());
  }

  @Test
  public void simpleEncodeDecode() throws IOException {
    Document r = new DBDocumentImpl();
    r.set("Name", "Anurag");
    r.set("Age", 10);

    ByteBuffer buf = RowcolCodec.encode(r);

    // Decoding a buffer produced by encode must give back the same field values under the same
    // names.
    Document readRec = RowcolCodec.decode(buf);
    assertEquals(readRec.getString("Name"), "Anurag");
    assertEquals(readRec.getInt("Age"), 10);

    // Re-encoding the decoded document and decoding again checks that a document produced by
    // decode is itself valid input to encode, not only a freshly built one.
    ByteBuffer buf2 = RowcolCodec.encode(readRec);

    Document readRec2 = RowcolCodec.decode(buf2);
    assertEquals(readRec2.getString("Name"), "Anurag");
    assertEquals(readRec2.getInt("Age"), 10);
  }


  @Test
  public void arrayEncodeTest() throws IOException {
    DBDocumentImpl r = new DBDocumentImpl();
    // setArray with primitive arrays stores each element as an indexed field, readable after
    // decode as "Array[i]".
    r.setArray("Array", new int[] { 10 , 20, 30, 40});
    r.setArray("Array2", new float[] { 10.1f , 20.1f, 500.122f});
    List<Object> scores = new ArrayList<Object>();
    scores.add(100);
    scores.add("Anurag");
    // The int[] nested inside the list becomes an inner array, so after decode its elements are
    // read with two indexes, as "Score[2][0]".
    scores.add(new int[] { 5, 10, 20});

    r.set("Score", scores);
    // Setting "newarray[0]" twice keeps the later value; the assertion on newarray[0] expects the
    // int 10, not the first string.
    r.set("newarray[0]", "ARRAYELEMENT1").set("newarray[1]", "ARRAYELEMENT2").set("newarray[0]", 10);
    // Setting indexed paths on a field that does not yet exist builds the nested arrays on the
    // fly, here 3 rows of 2 strings each.
    r.set("twodimarray[0][0]", "ELEM[0][0]").set("twodimarray[0][1]", "ELEM[0][1]");
    r.set("twodimarray[1][0]", "ELEM[1][0]").set("twodimarray[1][1]", "ELEM[1][1]");
    r.set("twodimarray[2][0]", "ELEM[2][0]").set("twodimarray[2][1]", "ELEM[2][1]");

    ByteBuffer b = RowcolCodec.encode(r);

    Document r2 = RowcolCodec.decode(b);

    assertEquals(r2.getInt("Array[0]"), 10);
    assertEquals(r2.getInt("Array[2]"), 30);
    assertEquals(r2.getInt("Array[3]"), 40);
    // A delta of 0.0 demands bit-exact floats, so the encoding must store the full 32-bit float
    // and not a rounded decimal.
    assertEquals(10.1f, r2.getFloat("Array2[0]"), 0.0);
    assertEquals(20.1f, r2.getFloat("Array2[1]"), 0.0);
    // This round trip through floatToIntBits and intBitsToFloat never touches the codec. It
    // confirms that 500.122f survives a bit-level copy, so any mismatch on the next line comes
    // from the codec.
    int i = Float.floatToIntBits(500.122f);
    assertEquals(500.122f, Float.intBitsToFloat(i), 0.0);
    assertEquals(500.122f, r2.getFloat("Array2[2]"), 0.0);
    assertEquals(100, r2.getInt("Score[0]"));
    assertEquals("Anurag", r2.getString("Score[1]"));
    assertEquals(r2.getInt("Score[2][0]"), 5);
    assertEquals(r2.getInt("Score[2][1]"), 10);
    assertEquals(r2.getInt("newarray[0]"), 10);
    assertEquals(r2.getString("newarray[1]"), "ARRAYELEMENT2");
    assertEquals(r2.getString("twodimarray[0][0]"), "ELEM[0][0]");
    assertEquals(r2.getString("twodimarray[0][1]"), "ELEM[0][1]");
    assertEquals(r2.getString("twodimarray[1][0]"), "ELEM[1][0]");
    assertEquals(r2.getString("twodimarray[1][1]"), "ELEM[1][1]");
    assertEquals(r2.getString("twodimarray[2][0]"), "ELEM[2][0]");
    assertEquals(r2.getString("twodimarray[2][1]"), "ELEM[2][1]");
  }


  @Test
  public void encodeDecodeAllTypes() throws IOException {
    // Dotted paths such as "map.boolean" create a nested map named "map" on the first set. Later
    // sets add fields to that same map, which is why "map" decodes as type MAP.
    Document rec = new DBDocumentImpl().
        set("map.boolean", false).
        set("map.string", "string").
        set("map.byte", (byte) 100).
        set("map.short", (short) 10000).
        set("map.int", 50000).
        set("map.long", 12345678999L).
        set("map.float", 10.1234f).
        set("map.double", 10.1234567891).
        setNull("map.NULL");

    // Test Binary
    byte[] bytes = new byte[5];
    // Fills the array with 0,1,2,3,4, so each byte equals its index and the comparisons below can
    // check positions.
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte)i;
    }
    rec.set("map.binary1", bytes);

    // The offset/length overload stores only bytes[1..3], that is the values 1, 2 and 3.
    rec.set("map.binary2", bytes, 1, 3);

    ByteBuffer bbuf = ByteBuffer.allocate(100);
    for (int i = 0; i < bbuf.capacity(); i++) {
      // Filling with put advances the position to 100, the capacity.
      bbuf.put((byte)i);
    }
    // Rewinding moves the position back to 0 so that all 100 bytes lie between position and limit
    // when the buffer is handed to set.
    bbuf.rewind();
    rec.set("map.binary3", bbuf);

    // OTime is compared below by equals, while ODate is compared through toString.
    rec.set("map.Time", new OTime(10000000L));
    rec.set("map.Date", new ODate(432000000L));

    Map<String, Object> map = new HashMap<String, Object>();
    map.put("Name", "Anurag");
    map.put("Age", 20);
    List<Integer> scores = new ArrayList<Integer>();
    scores.add(100);
    scores.add(200);
    scores.add(300);
    scores.add(400);
    map.put("Score", scores);
    // The nested java.util.Map, including its List of Integers, is stored as a sub-document; after
    // decode its list is read as "map.map.Score[i]".
    rec.set("map.map", map);

    ByteBuffer buf = RowcolCodec.encode(rec);

    Document rec2 = RowcolCodec.decode(buf);

    // From here on rec points at the decoded copy, so every assertion checks decoded data, not the
    // document that was built.
    rec = rec2;

    assertEquals(rec.getValue("map").getType(), Value.Type.MAP);
    assertEquals(rec.getBoolean("map.boolean"), false);
    assertEquals(rec.getString("map.string"), "string");
    assertEquals(rec.getByte("map.byte"), 100);
    assertEquals(rec.getShort("map.short"), 10000);
    assertEquals(rec.getInt("map.int"), 50000);
    assertEquals(rec.getLong("map.long"), 12345678999L);
    assertEquals(rec.getFloat("map.float"), 10.1234f, 0.0);


    // Exact comparison again requires the full 64-bit double to survive encoding.
    assertEquals(rec.getDouble("map.double"), 10.1234567891, 0.0);

    assertEquals(new OTime(10000000L), rec.getTime("map.Time"));
    assertEquals(new ODate(432000000L).toString(), rec.getDate("map.Date").toString());

    assertEquals(rec.getValue("map.NULL").getType(), Value.Type.NULL);

    assertEquals(rec.getInt("map.map.Score[0]"), 100);
    assertEquals(rec.getInt("map.map.Score[1]"), 200);
    assertEquals(rec.getInt("map.map.Score[2]"), 300);
    assertEquals(rec.getInt("map.map.Score[3]"), 400);

    // Test Binary
    ByteBuffer readBuf = rec.getBinary("map.binary1");
    for (int i = 0; i < bytes.length; i++) {
      // Absolute get(i) reads without moving the buffer's position.
      assertEquals(readBuf.get(i), bytes[i]);
    }

    readBuf = rec.getBinary("map.binary2");
    for (int i = 0; i < 3; i++) {
      // Relative get() advances the position, so this reads the first three bytes from wherever
      // the returned buffer starts. It expects 1, 2, 3, the slice stored above.
      assertEquals(readBuf.get(), bytes[1 + i]);
    }

    readBuf = rec.getBinary("map.binary3");
    for (int i = 0; i < bbuf.capacity(); i++) {
      // Both buffers are read by absolute index, so bbuf's position, left at 0 after rewind, is
      // unaffected.
      assertEquals(readBuf.get(i), bbuf.get(i));
    }

    Map<String, Object> m = rec.getValue("map.map").getMap();

    // HashMap.equals compares entries, so this passes only if the decoded map holds equal values
    // under the same keys. That includes a List equal to [100, 200, 300, 400] and an Age equal to
    // the Integer 20.
    assertEquals(map, m);
  }

  // Same as above, but test with deletes
  @Test
  public void encodeDecodeWithDeletes()  throws IOException {
    // Repeats the full round trip of encodeDecodeAllTypes, then deletes some fields from the
    // decoded document and runs a second encode and decode to check that deletions carry through.
    Document rec = new DBDocumentImpl();

    rec.set("map.boolean", false).
        set("map.string", "string").
        set("map.byte", (byte) 100).
        set("map.short", (short) 10000).
        set("map.int", 50000).
        set("map.long", 12345678999L).
        set("map.float", 10.1234f).
        set("map.double", 10.1234567891).
        setNull("map.NULL");

    // Test Binary
    byte[] bytes = new byte[5];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte)i;
    }
    rec.set("map.binary1", bytes);

    rec.set("map.binary2", bytes, 1, 3);

    ByteBuffer bbuf = ByteBuffer.allocate(100);
    for (int i = 0; i < bbuf.capacity(); i++) {
      bbuf.put((byte)i);
    }
    bbuf.rewind();
    rec.set("map.binary3", bbuf);

    rec.set("map.Time", new OTime(10000000L));
    rec.set("map.Date", new ODate(432000000L));

    Map<String, Object> map = new HashMap<String, Object>();
    map.put("Name", "Anurag");
    map.put("Age", 20);
    List<Integer> scores = new ArrayList<Integer>();
    scores.add(100);
    scores.add(200);
    scores.add(300);
    scores.add(400);
    map.put("Score", scores);
    rec.set("map.map", map);

    ByteBuffer buf = RowcolCodec.encode(rec);

    Document rec2 = RowcolCodec.decode(buf);

    rec = rec2;

    assertEquals(rec.getValue("map").getType(), Value.Type.MAP);
    assertEquals(rec.getBoolean("map.boolean"), false);
    assertEquals(rec.getString("map.string"), "string");
    assertEquals(rec.getByte("map.byte"), 100);
    assertEquals(rec.getShort("map.short"), 10000);
    assertEquals(rec.getInt("map.int"), 50000);
    assertEquals(rec.getLong("map.long"), 12345678999L);
    assertEquals(rec.getFloat("map.float"), 10.1234f, 0.0);


    assertEquals(rec.getDouble("map.double"), 10.1234567891, 0.0);

    assertEquals(new OTime(10000000L), rec.getTime("map.Time"));
    assertEquals(new ODate(432000000L).toString(), rec.getDate("map.Date").toString());

    assertEquals(rec.getValue("map.NULL").getType(), Value.Type.NULL);

    assertEquals(rec.getInt("map.map.Score[0]"), 100);
    assertEquals(rec.getInt("map.map.Score[1]"), 200);
    assertEquals(rec.getInt("map.map.Score[2]"), 300);
    assertEquals(rec.getInt("map.map.Score[3]"), 400);

    // Test Binary
    ByteBuffer readBuf = rec.getBinary("map.binary1");
    for (int i = 0; i < bytes.length; i++) {
      assertEquals(readBuf.get(i), bytes[i]);
    }
    // Rewinding after each absolute or relative read leaves the decoded buffers at position 0
    // before the document is modified and re-encoded.
    readBuf.rewind();

    readBuf = rec.getBinary("map.binary2");
    for (int i = 0; i < 3; i++) {
      assertEquals(readBuf.get(), bytes[1 + i]);
    }
    readBuf.rewind();

    readBuf = rec.getBinary("map.binary3");
    for (int i = 0; i < bbuf.capacity(); i++) {
      assertEquals(readBuf.get(i), bbuf.get(i));
    }
    readBuf.rewind();

    Map<String, Object> m = rec.getValue("map.map").getMap();

    assertEquals(map, m);

    // Now delete few fields and test again
    rec.delete("map.string").
        delete("map.short").
        delete("map.double").
        delete("map.binary1").
        delete("map.map.Score[2]");


    // The document being re-encoded is the decoded copy with deletions applied. This exercises
    // encode on a document that came from decode and was then changed.
    buf = RowcolCodec.encode(rec);

    rec2 = RowcolCodec.decode(buf);

    rec = rec2;

    // Only the fields that survived are asserted; the deleted paths are not checked for absence
    // here.
    assertEquals(rec.getValue("map").getType(), Value.Type.MAP);
    assertEquals(rec.getBoolean("map.boolean"), false);
    assertEquals(rec.getByte("map.byte"), 100);
    assertEquals(rec.getInt("map.int"), 50000);
    assertEquals(rec.getLong("map.long"), 12345678999L);
    assertEquals(rec.getFloat("map.float"), 10.1234f, 0.0);

    assertEquals(new OTime(10000000L), rec.getTime("map.Time"));
    assertEquals(new ODate(432000000L).toString(), rec.getDate("map.Date").toString());

    assertEquals(rec.getValue("map.NULL").getType(), Value.Type.NULL);

    assertEquals(rec.getInt("map.map.Score[0]"), 100);
    assertEquals(rec.getInt("map.map.Score[1]"), 200);
    // Deleting "map.map.Score[2]" removed 300 and shifted the later element down. The former
    // Score[3] value of 400 is now at index 2, and the list has three elements.
    assertEquals(rec.getInt("map.map.Score[2]"), 400);

    // Test Binary
    readBuf = rec.getBinary("map.binary2");
    for (int i = 0; i < 3; i++) {
      assertEquals(readBuf.get(), bytes[1 + i]);
    }

    readBuf = rec.getBinary("map.binary3");
    for (int i = 0; i < bbuf.capacity(); i++) {
      assertEquals(readBuf.get(i), bbuf.get(i));
    }
  }

  @Test
  public void encodeDecodeArrayTypes() throws IOException {
     Document rec = new DBDocumentImpl();

     // Each primitive or String array becomes indexed fields. The test checks that booleans,
     // strings, longs outside the int range and bytes keep their element order through a round
     // trip.
     rec.setArray("BooleanArray", new boolean[] { false, true, true, false});
     rec.setArray("StringArray", new String[] { "FIRST", "SECOND", "THIRD", "FOURTH"});

     rec.setArray("LongArray", new long[] { 500000, -50000000, 1234567890, -6666666666L});
     rec.setArray("ByteArray", new byte[] { 10, 20, 30, 40});

     ByteBuffer buf = RowcolCodec.encode(rec);

     Document rec2 = RowcolCodec.decode(buf);
     rec = rec2;

     assertEquals(rec.getBoolean("BooleanArray[0]"), false);
     assertEquals(rec.getBoolean("BooleanArray[1]"), true);
     assertEquals(rec.getBoolean("BooleanArray[2]"), true);
     assertEquals(rec.getBoolean("BooleanArray[3]"), false);

    // The raw cast compiles without a check and succeeds at run time only if the decoded document
    // object implements Map. Its keys are then logged for inspection only; nothing about them is
    // asserted.
    Map<String, KeyValueWithTS> m = (Map) rec;
    Iterator<String> b =  m.keySet().iterator();

    while (b.hasNext())  {
      String s = b.next();
      _logger.info("Key "+s);
    }

     assertEquals(rec.getByte("ByteArray[0]"), 10);
     assertEquals(rec.getByte("ByteArray[1]"), 20);
     assertEquals(rec.getByte("ByteArray[2]"), 30);
     assertEquals(rec.getByte("ByteArray[3]"), 40);

     assertEquals(rec.getLong("LongArray[0]"), 500000);
     assertEquals(rec.getLong("LongArray[1]"), -50000000);
     assertEquals(rec.getLong("LongArray[2]"), 1234567890);
     // -6666666666L is outside the int range, so this checks that long elements are not narrowed
     // to 32 bits.
     assertEquals(rec.getLong("LongArray[3]"), -6666666666L);


     assertEquals(rec.getString("StringArray[0]"), "FIRST");
     assertEquals(rec.getString("StringArray[1]"), "SECOND");
     assertEquals(rec.getString("StringArray[2]"), "THIRD");
     assertEquals(rec.getString("StringArray[3]"), "FOURTH");
  }

  @Test
  public void encodeDecodeWideRecord() throws IOException {
    // make a decently wide record
    Document rec = new DBDocumentImpl();
    // 10,000 fields named f0 to f9999, each with the one-character value "a". This exercises a
    // document far wider than the other tests.
    for (int i = 0; i < 10000; i++) {
      rec.set("f" + i, "a");
    }

    ByteBuffer buf = RowcolCodec.encode(rec);

    Document rec2 = RowcolCodec.decode(buf);
    for (int i = 0; i < 10000; i++) {
      // Every field is read back by name, so a dropped or misnamed field anywhere in the range
      // fails the test.
      assertEquals("a", rec2.getString("f" + i));
    }
  }

  @Test
  public void encodeDecodeWithProjection() throws IOException {
    // Builds nested maps, arrays of scalars, arrays of arrays, arrays of documents and arrays of
    // arrays of documents. A projected decode must then keep exactly the listed paths and drop
    // everything else.
    Document doc = new DBDocumentImpl();
    doc.
        set("root.string1", "value1").
        set("root.string2", "value2").
        set("root.map.int1", 0x1234).
        set("root.map.long2", 0x5678L).
        setArray("root.scalarArray1", new Object[] {"ra1", "ra2", "ra3"}).
        setArray("root.arrayOfArrays1", new Object[] {
            new Object[] {"aoa1" ,  "aoa2" ,  "aoa3" },
            new Object[] {"aoa4" ,  "aoa5" ,  "aoa6 "},
            new Object[] {"aoa7" ,  "aoa8" ,  "aoa9" }
        }).
        setArray("root.arrayOfMaps1", new Object[] {
            new DBDocumentImpl()
              .set("mapVal1", "aomv11")
              .set("mapVal2", "aomv12")
              .set("mapVal3", "aomv13"),
            new DBDocumentImpl()
              .set("mapVal1", "aomv21")
              .set("mapVal2", "aomv22")
              .set("mapVal3", "aomv23"),
            new DBDocumentImpl()
              .set("mapVal1", "aomv31")
              .set("mapVal2", "aomv32")
              .set("mapVal3", "aomv33"),
            new DBDocumentImpl()
              .set("mapVal1", "aomv41")
              .set("mapVal2", "aomv42")
              .set("mapVal3", "aomv43"),
        }).
        setArray("root.arrayOfArraysOfMaps", new Object[]{
            new Object[] {
              new DBDocumentImpl()
                  .set("mapVal1", "aoaomv111")
                  .set("mapVal2", "aoaomv112"),
              new DBDocumentImpl()
                  .set("mapVal1", "aoaomv121")
                  .set("mapVal2", "aoaomv122"),
              new DBDocumentImpl()
                  .set("mapVal1", "aoaomv131")
                  .set("mapVal2", "aoaomv132"),
            },
            new Object[] {
                new DBDocumentImpl()
                    .set("mapVal1", "aoaomv211")
                    .set("mapVal2", "aoaomv212"),
                new DBDocumentImpl()
                    .set("mapVal1", "aoaomv221")
                    .set("mapVal2", "aoaomv222"),
                new DBDocumentImpl()
                    .set("mapVal1", "aoaomv231")
                    .set("mapVal2", "aoaomv232"),
            },
            new Object[] {
                new DBDocumentImpl()
                    .set("mapVal1", "aoaomv311")
                    .set("mapVal2", "aoaomv312"),
                new DBDocumentImpl()
                    .set("mapVal1", "aoaomv321")
                    .set("mapVal2", "aoaomv322"),
                new DBDocumentImpl()
                    .set("mapVal1", "aoaomv331")
                    .set("mapVal2", "aoaomv332"),
            }
        });

    // The whole document is encoded into a single buffer. The maps below tell the projected decode
    // which buffer holds which part of the document.
    ByteBuffer buf = RowcolCodec.encode(doc);

    Document readDoc = null;

    // Setup the arguments for decode with projection
    Map<FieldPath, Integer> jsonPathMap = new HashMap<FieldPath, Integer>();
    // cfIdMap maps the numeric ID to a name, and bufMap maps the same ID to its encoded buffer.
    // All three maps must agree on the ID 1 for the decode to find the data.
    Map<Integer, String> cfIdMap = new HashMap<Integer, String>();
    Map<Integer, ByteBuffer> bufMap = new HashMap<Integer, ByteBuffer>();

    // Since in this test we store all the data in the default CF,
    // map the root field path to the default CF with ID 1
    jsonPathMap.put(FieldPath.EMPTY, 1);
    cfIdMap.put(1, "default");
    bufMap.put(1, buf);
    // "[]" selects every element of an array, and "[][1]" selects index 1 of every inner array. A
    // trailing ".mapVal1" keeps only that field of each selected document.
    String[] projection = {
        "root.string1",
        "root.scalarArray1[]",
        "root.arrayOfArrays1[][1]",
        "root.arrayOfMaps1[].mapVal1",
        "root.arrayOfMaps1[].mapVal3",
        "root.arrayOfArraysOfMaps[][1].mapVal1"
    };

    System.out.print("Read Projection: " + Arrays.toString(projection));

    // This overload takes the buffer, path and name maps, the projection array, and several flags
    // whose meanings are not spelled out here. The assertions below fix the outcome for the values
    // passed.
    readDoc = RowcolCodec.decode(bufMap, jsonPathMap, cfIdMap,
        null, true, false, false, false, false, projection, null);

    JsonOptions printOptions = new JsonOptions().setPretty(true);

    System.out.print("Read Doc :" + readDoc.asJsonString(printOptions));

    //  Now check the projected data
    assertEquals("value1", readDoc.getString("root.string1"));
    // "root.scalarArray1[]" keeps all three elements, at their original indexes 0, 1 and 2.
    assertEquals("ra1", readDoc.getString("root.scalarArray1[0]"));
    assertEquals("ra2", readDoc.getString("root.scalarArray1[1]"));
    assertEquals("ra3", readDoc.getString("root.scalarArray1[2]"));

    // Only index 1 of each inner array survives, and it is still addressed as [1], so the
    // surviving element keeps its original index and is not moved to 0.
    assertEquals("aoa2", readDoc.getString("root.arrayOfArrays1[0][1]"));
    assertEquals("aoa5", readDoc.getString("root.arrayOfArrays1[1][1]"));
    assertEquals("aoa8", readDoc.getString("root.arrayOfArrays1[2][1]"));

    // Selecting mapVal1 and mapVal3 keeps both fields in each of the four documents, while mapVal2
    // is dropped, as checked below.
    assertEquals("aomv11", readDoc.getString("root.arrayOfMaps1[0].mapVal1"));
    assertEquals("aomv13", readDoc.getString("root.arrayOfMaps1[0].mapVal3"));
    assertEquals("aomv21", readDoc.getString("root.arrayOfMaps1[1].mapVal1"));
    assertEquals("aomv23", readDoc.getString("root.arrayOfMaps1[1].mapVal3"));
    assertEquals("aomv31", readDoc.getString("root.arrayOfMaps1[2].mapVal1"));
    assertEquals("aomv33", readDoc.getString("root.arrayOfMaps1[2].mapVal3"));
    assertEquals("aomv41", readDoc.getString("root.arrayOfMaps1[3].mapVal1"));
    assertEquals("aomv43", readDoc.getString("root.arrayOfMaps1[3].mapVal3"));

    // Only the document at index 1 of each inner array keeps its mapVal1; the others are checked
    // below to be absent.
    assertEquals("aoaomv121",
        readDoc.getString("root.arrayOfArraysOfMaps[0][1].mapVal1"));
    assertEquals("aoaomv221",
        readDoc.getString("root.arrayOfArraysOfMaps[1][1].mapVal1"));
    assertEquals("aoaomv321",
        readDoc.getString("root.arrayOfArraysOfMaps[2][1].mapVal1"));

    // Verify the ones that should be omitted are indeed deleted
    assertNull(readDoc.getValue("root.string2"));
    // Nothing under root.map was projected, so the whole nested map is absent, not left as an
    // empty map.
    assertNull(readDoc.getValue("root.map"));

    // Indexes 0 and 2 of each inner array were not selected and must read as null.
    assertNull(readDoc.getValue("root.arrayOfArrays1[0][0]"));
    assertNull(readDoc.getValue("root.arrayOfArrays1[1][0]"));
    assertNull(readDoc.getValue("root.arrayOfArrays1[2][0]"));
    assertNull(readDoc.getValue("root.arrayOfArrays1[0][2]"));
    assertNull(readDoc.getValue("root.arrayOfArrays1[1][2]"));
    assertNull(readDoc.getValue("root.arrayOfArrays1[2][2]"));

    assertNull(readDoc.getValue("root.arrayOfMaps1[0].mapVal2"));
    assertNull(readDoc.getValue("root.arrayOfMaps1[1].mapVal2"));
    assertNull(readDoc.getValue("root.arrayOfMaps1[2].mapVal2"));
    assertNull(readDoc.getValue("root.arrayOfMaps1[3].mapVal2"));

    // getString on an absent path returns null here, the same as getValue does for the earlier
    // paths.
    assertNull(readDoc.getString("root.arrayOfArraysOfMaps[0][0].mapVal1"));
    assertNull(readDoc.getString("root.arrayOfArraysOfMaps[1][0].mapVal1"));
    assertNull(readDoc.getString("root.arrayOfArraysOfMaps[2][0].mapVal1"));
    assertNull(readDoc.getString("root.arrayOfArraysOfMaps[0][2].mapVal1"));
    assertNull(readDoc.getString("root.arrayOfArraysOfMaps[1][2].mapVal1"));
    assertNull(readDoc.getString("root.arrayOfArraysOfMaps[2][2].mapVal1"));
    // Loops over all nine inner positions, because mapVal2 was never projected and must be gone
    // from every document, including the one at index 1 that kept its mapVal1.
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        assertNull(
            readDoc.getString("root.arrayOfArraysOfMaps["
                + Integer.toString(i) + "]["+Integer.toString(j)+"].mapVal2"));
      }
    }
  }

}
