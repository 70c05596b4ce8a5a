package com.galvitor.db.tests.tableops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.galvitor.db.JsonTable;
import com.galvitor.db.MetaTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {

  private static JsonTable table;

  @Test
  public void testIndexProjection() throws Exception {
    String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());
    // Rows in the index table carry a.b.c, p.q, a.c.d and m.n but not e, which the assertions
    // below depend on.
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c,p.q", "a.c.d,m.n");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c",  5).setOrReplace("p.q", 35).setOrReplace("a.c.d", 100).setOrReplace("m.n", 717).setOrReplace("e", 1000);
    table.update("key", mut);
    // The same mutation is reused, so every field is replaced for key1; m.n becomes the map {z:
    // 818} so that a subfield of an indexed value can be projected.
    mut.setOrReplace("a.b.c",  11).setOrReplace("p.q", 20).setOrReplace("a.c.d", 12).setOrReplace("m.n", (Map) MapRDBImpl.newDocument().set("z", 818)).setOrReplace("e", 18);
    table.update("key1", mut);
    table.flush();

    // The index table is read directly, so the writes must reach it before any find or the first
    // next() finds no row.
    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    QueryCondition qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();

    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    assertEquals(100, doc.getInt("a.c.d"));
    assertEquals(35, doc.getInt("p.q"));
    assertEquals(717, doc.getInt("m.n"));
    assertFalse(itr.hasNext());

    // Only key matches 1 <= a.b.c < 10; key1 has 11 and must not show up, as the hasNext checks
    // confirm.
    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.LESS, 10).is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1).close().build();

    stream = indexTable.find(qc, "a.b.c");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    // _id always comes back, so one projected field gives a size of 2.
    assertEquals(doc.size(), 2);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.LESS, 10).is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1).close().build();

    // Projection is independent of the condition: a.b.c is filtered on but not returned here.
    stream = indexTable.find(qc, "a.c.d");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(100, doc.getInt("a.c.d"));
    assertEquals(doc.size(), 2);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.LESS, 10).is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1).close().build();

    stream = indexTable.find(qc, "a.b.c", "p.q");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    assertEquals(35, doc.getInt("p.q"));
    assertEquals(doc.size(), 3);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.LESS, 10).is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1).close().build();

    stream = indexTable.find(qc, "a.b.c", "m.n");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    assertEquals(717, doc.getInt("m.n"));
    assertEquals(doc.size(), 3);
    assertFalse(itr.hasNext());


    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 11).build();

    // m.n holds a map only in key1, so its subfield z can be projected from the index row.
    stream = indexTable.find(qc, "m.n.z");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertEquals(818, doc.getInt("m.n.z"));
    assertEquals(doc.size(), 2);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 11).build();

    // A projected path missing from the row still returns the row, with only _id.
    stream = indexTable.find(qc, "m.n.p");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());


    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 11).build();

    // The path is not in the index at all, yet the matching row is still returned.
    stream = indexTable.find(qc, "u.f.o");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 11).build();

    stream = indexTable.find(qc, "_id");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());
  }

  @Test
  public void testErrorEncoding() throws Exception {
    String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    // a.b.c is a map holding 5 and p.q is a list, so a.b.c itself never equals 5 and the query
    // below finds nothing.
    mut.setOrReplace("a.b.c", (Map) MapRDBImpl.newDocument().set("eliu", 5)).setOrReplace("p.q", Arrays.asList("o", "p", "q")).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);

    table.update("key", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    QueryCondition qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc, "a.b.c");
    Iterator<Document> itr = stream.iterator();
    assertFalse(itr.hasNext());

    // The reused mutation overwrites the map and list with scalars, after which the row matches
    // both conditions.
    mut.setOrReplace("a.b.c", 11).setOrReplace("p.q", "Eugene").setOrReplace("a.c.d", 12).setOrReplace("e", 18);
    table.update("key", mut);
    DBTests.waitForIndexFlush(table.getPath());

    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.GREATER, 10).is("p.q", QueryCondition.Op.EQUAL, "Eugene").close().build();

    stream = indexTable.find(qc, "a.b.c");
    itr = stream.iterator();
    Document doc = itr.next();

    System.out.println(doc);
    assertFalse(itr.hasNext());
  }

  @Test
  public void testCastToNumeric() throws Exception {
    String i1 = "TestIndexTable-testCastToNumeric-" + Long.toString(System.currentTimeMillis());
    // Each cast expression becomes a positional index field: $0 is i as INT, $1 is l as LONG, $2
    // is f as FLOAT and $3 is d as DOUBLE, as the later queries on $0 to $3 rely on. Every row key
    // names the type written into all four fields.
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(i@INT),$CAST(l@LONG),$CAST(f@FLOAT),$CAST(d@DOUBLE)'", null);

    DocumentMutation mut;

    mut = MapRDBImpl.newMutation();
    // String values must parse into each numeric type; 1357 is exact in int, long, float and
    // double.
    mut.setOrReplace("i", "1357").setOrReplace("l", "1357").setOrReplace("f", "1357").setOrReplace("d", "1357");
    table.update("fromString", mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", 32767).setOrReplace("l", 32767).setOrReplace("f", 32767).setOrReplace("d", 32767);
    table.update("fromShort", mut);

    mut = MapRDBImpl.newMutation();
    // Integer.MAX_VALUE, 2147483647, rounds to 2147483648 as a float, and the assertion expects
    // exactly Java's (float) cast.
    mut.setOrReplace("i", Integer.MAX_VALUE).setOrReplace("l", Integer.MAX_VALUE).setOrReplace("f", Integer.MAX_VALUE).setOrReplace("d", Integer.MAX_VALUE);
    table.update("fromInt", mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", Long.MAX_VALUE).setOrReplace("l", Long.MAX_VALUE).setOrReplace("f", Long.MAX_VALUE).setOrReplace("d", Long.MAX_VALUE);
    table.update("fromLong", mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", 31400f).setOrReplace("l", 31400f).setOrReplace("f", 31400f).setOrReplace("d", 31400f);
    table.update("fromFloat", mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", 3.142345678).setOrReplace("l", 3.142345678).setOrReplace("f", 3.142345678).setOrReplace("d", 3.142345678);
    table.update("fromDouble", mut);

    mut = MapRDBImpl.newMutation();
    // Only i and l are set, so $2 and $3 are missing here rather than null; true casts to 1 and
    // false to 0.
    mut.setOrReplace("i", true).setOrReplace("l", false);
    table.update("fromBool", mut);

    mut = MapRDBImpl.newMutation();
    // The bytes are the text "1000000" and are expected to parse to 1000000 in every cast.
    mut.setOrReplace("i", Bytes.toByteBuffer("1000000")).setOrReplace("l", Bytes.toByteBuffer("1000000")).setOrReplace("d", Bytes.toByteBuffer("1000000")).setOrReplace("f", Bytes.toByteBuffer("1000000"));
    table.update("fromBinary", mut);

    mut = MapRDBImpl.newMutation();
    // Nulls stay NULL through every cast, which the typeOf query at the end relies on.
    mut.setNull("i").setNull("l").setNull("d").setNull("f");
    table.update("fromNull", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    // The find uses the condition of the first scan range for $0 == 1357, ANDed with the same user
    // condition.
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 1357).build();
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    QueryCondition userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 1357).build();
    QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    Iterator<Document> dsItr = indexTable.find(finalCond).iterator();
    Document doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromString", doc.getIdString());
    assertEquals(1357l, doc.getLong("$1"));
    assertEquals(1357.0f, doc.getFloat("$2"), 0.0f);
    assertEquals(1357.0d, doc.getDouble("$3"), 0.0d);

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 32767).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 32767).build();
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromShort", doc.getIdString());
    assertEquals((long)Short.MAX_VALUE, doc.getLong("$1"));
    assertEquals((float)Short.MAX_VALUE, doc.getFloat("$2"), 0.0f);
    assertEquals((double)Short.MAX_VALUE, doc.getDouble("$3"), 0.0d);

    // Queried on $1 with no scan range, since 2147483647 fits the LONG cast unchanged.
    qc = MapRDBImpl.newCondition().is("$1", QueryCondition.Op.EQUAL, Integer.MAX_VALUE).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromInt", doc.getIdString());
    assertEquals((long)Integer.MAX_VALUE, doc.getLong("$1"));
    assertEquals((float)Integer.MAX_VALUE, doc.getFloat("$2"), 0.0f);
    assertEquals((double)Integer.MAX_VALUE, doc.getDouble("$3"), 0.0d);

    qc = MapRDBImpl.newCondition().is("$1", QueryCondition.Op.EQUAL, Long.MAX_VALUE).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromLong", doc.getIdString());
    // The expected values use Java's own narrowing, so the index cast must match it:
    // (int)Long.MAX_VALUE is -1 and (float)Long.MAX_VALUE is about 9.223372E18.
    assertEquals((int)Long.MAX_VALUE, doc.getInt("$0"));
    assertEquals((float)Long.MAX_VALUE, doc.getFloat("$2"), 0.0f);
    assertEquals((double)Long.MAX_VALUE, doc.getDouble("$3"), 0.0d);

    // The scan range is chosen on $0 while the user condition tests $2; both hold only for
    // fromFloat.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 31400f).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    userCond = MapRDBImpl.newCondition().is("$2", QueryCondition.Op.EQUAL, 31400f).build();
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromFloat", doc.getIdString());
    assertEquals(31400, doc.getInt("$0"));
    assertEquals(31400.0, doc.getLong("$1"), 0.0);
    assertEquals(31400.0, doc.getDouble("$3"), 0.0);

    // The INT cast truncates 3.142345678 to 3, so the scan range on $0 == 3 covers fromDouble and
    // the exact double on $3 singles it out.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 3).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    userCond = MapRDBImpl.newCondition().is("$3", QueryCondition.Op.EQUAL, 3.142345678).build();
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromDouble", doc.getIdString());
    assertEquals(3, doc.getInt("$0"));
    // The long 3 is widened to 3.0 for the delta compare.
    assertEquals(3.0, doc.getLong("$1"), 0.0);
    // the float cast loses precision of the stored double
    assertEquals(3.142345666885376, doc.getFloat("$2"), 0.0);

    // Only fromBool has $0 equal to 1, since true casts to 1.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromBool", doc.getIdString());
    assertEquals(0, doc.getLong("$1"));

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 1000000).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromBinary", doc.getIdString());
    assertEquals(1000000, doc.getLong("$1"));
    assertEquals(1000000.0f, doc.getFloat("$2"), 0.0f);
    assertEquals(1000000.0, doc.getDouble("$3"), 0.0);

    // Only fromNull has a NULL $0; fromBool has values in $0 and $1, and no value in $2 and $3.
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromNull", doc.getIdString());
    assertEquals(Value.Type.NULL, doc.getValue("$1").getType());
    assertEquals(Value.Type.NULL, doc.getValue("$2").getType());
    assertEquals(Value.Type.NULL, doc.getValue("$3").getType());
  }

}
