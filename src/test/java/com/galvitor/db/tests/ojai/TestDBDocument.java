/*
 * Exercises the document implementation: typed setters and getters by path, and errors on missing
 * and mistyped fields. It builds equal documents from a Map, a bean, a builder and the value
 * builder. It also covers in-place list sorting and the encoded row form, where _id comes from the
 * row key.
 */
package com.galvitor.db.tests.ojai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.db.MapRDB;
import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.ojai.DBValueBuilder;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.Value;
import org.ojai.exceptions.TypeException;
import org.ojai.json.JsonOptions;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

@Category(SimpleTest.class)
public class TestDBDocument extends BaseTest {

  /**
   * Public fields a and l mirror the Map built in testDocumentSources, so the bean and the Map
   * give equal documents.
   */
  public static class Bean {
    public int a = 1;
    public List<Object> l = Arrays.asList("x", 2L);
  }

  /**
   * Every type set by path reads back, and the tagged JSON text parses back to an equal document.
   */
  @Test
  public void testEveryTypeByPath() {
    // set("a[2].x", 9) on a missing array creates it with null slots at indexes 0 and 1, as the
    // getList assertion below shows.
    Document doc = MapRDB.newDocument()
        .set("s", "x").set("b", true).set("by", (byte) 1).set("sh", (short) 2).set("i", 3)
        .set("l", 4L).set("f", 5.5f).set("d", 6.5).set("dec", new BigDecimal("7.25"))
        .set("m.date", ODate.parse("2020-02-29")).set("m.time", OTime.parse("10:11:12.013"))
        .set("m.ts", new OTimestamp(1234567890123L)).set("m.iv", new OInterval(86400000L))
        .set("m.bin", new byte[] {1, 2}).setNull("m.n").set("a[2].x", 9);

    assertEquals("x", doc.getString("s"));
    assertTrue(doc.getBoolean("b"));
    assertEquals(1, doc.getByte("by"));
    assertEquals(2, doc.getShort("sh"));
    assertEquals(3, doc.getInt("i"));
    assertEquals(4L, doc.getLong("l"));
    assertEquals(5.5f, doc.getFloat("f"), 0);
    assertEquals(6.5, doc.getDouble("d"), 0);
    assertEquals(new BigDecimal("7.25"), doc.getDecimal("dec"));
    // Here the expected side is the Value, so the check rests on the Value's equals accepting the
    // raw ODate.
    assertEquals(doc.getValue("m.date"), ODate.parse("2020-02-29"));
    assertEquals(OTime.parse("10:11:12.013"), doc.getTime("m.time"));
    assertEquals(1234567890123L, doc.getTimestamp("m.ts").getMillis());
    assertEquals(86400000L, doc.getInterval("m.iv").getTimeInMillis());
    assertEquals(ByteBuffer.wrap(new byte[] {1, 2}), doc.getBinary("m.bin"));
    assertEquals(Value.Type.NULL, doc.getValue("m.n").getType());
    assertEquals(Arrays.asList(null, null, Collections.singletonMap("x", 9)), doc.getList("a"));

    // WITH_TAGS writes each value's type into the text, which lets the parsed copy compare equal,
    // byte, date and interval fields included.
    assertEquals(doc, MapRDB.newDocument(doc.asJsonString(JsonOptions.WITH_TAGS)));

    // Deleting a[0] shifts the remaining elements down, so the map from index 2 is now at index 1;
    // deleting m removes its whole subtree.
    doc.delete("a[0]").delete("m");
    assertEquals(9, doc.getInt("a[1].x"));
    assertNull(doc.getValue("m.date"));
  }

  @Test
  public void testMissingAndMistypedFields() {
    Document doc = MapRDB.newDocument().set("s", "x");
    // A missing field gives null from the Obj getter but NoSuchElementException from the primitive
    // getter, which has no null to return; a string read as an int gives TypeException.
    assertNull(doc.getIntObj("none"));
    try {
      doc.getInt("none");
      fail();
    } catch (NoSuchElementException e) {
    }
    try {
      doc.getInt("s");
      fail();
    } catch (TypeException e) {
    }
  }

  /**
   * A Map, a bean, a builder and the value builder give equal documents, which read back as a Map
   * and a bean.
   */
  @Test
  public void testDocumentSources() {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("a", 1);
    map.put("l", Arrays.asList("x", 2L));
    Document fromMap = MapRDB.newDocument(map);

    DocumentBuilder b = MapRDB.newDocumentBuilder();
    b.addNewMap().put("a", 1).putNewArray("l").add("x").add(2L).endArray().endMap();

    assertEquals(fromMap, b.getDocument());
    assertEquals(fromMap, MapRDB.newDocument(new Bean()));
    assertEquals(fromMap, DBValueBuilder.INSTANCE.newValue(map));
    assertEquals(map, fromMap.asMap());
    assertEquals(map.get("l"), fromMap.toJavaBean(Bean.class).l);
    // 2L prints as 2, so toString gives plain JSON without type tags.
    assertEquals("{\"a\":1,\"l\":[\"x\",2]}", fromMap.toString());
  }

  @Test
  public void testListSortsInPlace() {
    Document doc = MapRDB.newDocument().set("a", Arrays.asList(3, 1, 2));
    // Sorting the list that getList returns changes the document itself, as the toString below
    // shows.
    doc.getList("a").sort(null);
    assertEquals("{\"a\":[1,2,3]}", doc.toString());
  }

  /**
   * _id is not part of the encoded fields; a document decoded with its buffers cached gets _id
   * from the row key, builds its fields in insertion order on first use and drops the buffers on
   * a change.
   */
  @Test
  public void testIdAndCachedBuffers() {
    Document doc = MapRDB.newDocument().set("b", 1).set("a", 2);
    int size = RowcolCodec.encode(doc).remaining();
    doc.set("_id", "k");
    ByteBuffer buf = RowcolCodec.encode(doc);
    // The size measured before _id was set matches the size after it was set.
    assertEquals(size, buf.remaining());

    // The row key passed here is IdCodec.encode("k"), the only place the decoded _id can come
    // from, since the buffer does not hold it.
    DBDocumentImpl read = RowcolCodec.decode(Collections.singletonMap(0, buf), Constants.DEFAULT_FAMILY_MAP,
        Constants.DEFAULT_NAME_MAP, IdCodec.encode("k"), false, true, true, false, false, null, null);
    assertEquals("k", read.getIdString());
    assertTrue(read.getNeedDOMStruct());
    // asJsonString is the first use, so getNeedDOMStruct goes from true to false across it.
    assertEquals("{\"_id\":\"k\",\"b\":1,\"a\":2}", read.asJsonString());
    assertFalse(read.getNeedDOMStruct());
    assertEquals(size, read.getCachedBuffers().get(0).remaining());
    read.set("c", 3);
    assertNull(read.getCachedBuffers());
  }
}
