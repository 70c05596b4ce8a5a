package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.MetaTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * Integration tests for $CAST indexes. Each test builds an index over the shared table, writes
 * rows of varied source types, waits for the index to catch up, then reads the index table
 * directly, where indexed fields appear as $0, $1, $2 in declaration order.
 */
@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest  {

  private static JsonTable table;

  @Test
  public void testCastCompositeIndexesString() throws Exception {
    // The time suffix gives each run its own index name, so an index left from an earlier run
    // cannot clash.
    String i1 = "TestIndexTable-testCastCompIndexesString-" + Long.toString(System.currentTimeMillis());
    // All three fields are cast to STRING, but c is capped at 8 characters, so every $2 assertion
    // below expects the first 8 characters of the value's string form.
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@STRING),$CAST(b@STRING),$CAST(c@STRING(8)'", null);
    // Insert docs
    DocumentMutation mut = MapRDBImpl.newMutation();
    // 111122223 has nine digits, so $2 keeps "11112222".
    mut.setOrReplace("a", 1234).setOrReplace("b", 56).setOrReplace("c", 111122223);
    table.update("k1", mut);
    // 12345678 is exactly 8 digits, so $2 keeps the whole value.
    mut.setOrReplace("a", 1).setOrReplace("b", 2345678).setOrReplace("c", 12345678);
    table.update("k2", mut);
    // The float, written as a string, gains trailing digits: the query below must use
    // "123.543221", not "123.54322".
    mut.setOrReplace("a", 123.54322F).setOrReplace("b", false).setOrReplace("c", true);
    table.update("k3", mut);
    mut.setOrReplace("a", true).setOrReplace("b", "bval").setOrReplace("c", "stringlengthmorethan8");
    table.update("k4", mut);
    // 456.7890145 cast to STRING(8) keeps "456.7890".
    mut.setOrReplace("a", Long.MAX_VALUE).setOrReplace("b", 1.2345672).setOrReplace("c", 456.7890145);
    table.update("k5", mut);
    // Binary values are indexed as the text their bytes hold; "testStringC" is cut to "testStri"
    // in $2.
    mut.setOrReplace("a", Bytes.toByteBuffer("testStringA")).setOrReplace("b", Bytes.toByteBuffer("testStringB"))
            .setOrReplace("c", Bytes.toByteBuffer("testStringC"));
    table.update("k6", mut);
    ODate date1 = ODate.parse("1977-05-20");
    ODate date2 = ODate.parse("2006-02-07");
    mut.setOrReplace("a", date1).setOrReplace("b", date2).setOrReplace("c", date2);
    table.update("days", mut);
    OTime t1 = OTime.parse("09:01:39.001");
    OTime t2 = OTime.parse("23:59:25.234");
    mut.setOrReplace("a", t1).setOrReplace("b", t2).setOrReplace("c", t2);
    table.update("times", mut);
    OTimestamp ts1 = OTimestamp.parse("2017-06-17T13:30:05.999Z");
    OTimestamp ts2 = OTimestamp.parse("1947-08-15T00:05:59.156Z");
    mut.setOrReplace("a", ts1).setOrReplace("b", ts2).setOrReplace("c", ts2);
    table.update("timestamps", mut);
    // This row gives the index null values in $0 and $1, which the last block finds with typeOf
    // rather than equality.
    mut.setNull("a").setNull("b");
    table.update("null", mut);
    table.flush();

    // The index is updated apart from the table write, so reading it before this wait could miss
    // rows just written.
    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    // The first lookup goes through the meta table's scan ranges, ANDed with the user condition,
    // instead of a plain find. It reads only the first range, so at least one range must come
    // back.
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1234").build();
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    QueryCondition userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1234").build();
    QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    Iterator<Document> dsItr = indexTable.find(finalCond).iterator();
    // next() is called without hasNext(), so a missing match fails the test with
    // NoSuchElementException. The assertFalse that follows makes the match unique.
    Document doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("k1", doc.getIdString());
    assertEquals("56", doc.getString("$1"));
    assertEquals("11112222", doc.getString("$2"));

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("k2", doc.getIdString());
    assertEquals("2345678", doc.getString("$1"));
    assertEquals("12345678", doc.getString("$2"));

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "123.543221").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("k3", doc.getIdString());
    // Compared as a float with zero tolerance, since the string form carries more digits than the
    // literal.
    assertEquals(123.54322F, Float.valueOf(doc.getString("$0")), 0.0F);
    assertEquals("false", doc.getString("$1"));
    assertEquals("true", doc.getString("$2"));

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "true").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("k4", doc.getIdString());
    assertEquals("bval", doc.getString("$1"));
    assertEquals("stringle", doc.getString("$2"));

    // Long.MAX_VALUE as text.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "9223372036854775807").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("k5", doc.getIdString());
    // Parsed back and compared as a double rather than matched against one fixed string.
    assertEquals(1.2345672, Double.parseDouble(doc.getString("$1")), 0.0);
    assertEquals("456.7890", doc.getString("$2"));

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "testStringA");
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("k6", doc.getIdString());
    assertEquals("testStringB", doc.getString("$1"));
    assertEquals("testStri", doc.getString("$2"));

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1977-05-20").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("days", doc.getIdString());
    assertEquals("2006-02-07", doc.getString("$1"));
    assertEquals("2006-02-", doc.getString("$2"));

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "09:01:39.001").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("times", doc.getIdString());
    assertEquals("23:59:25.234", doc.getString("$1"));
    assertEquals("23:59:25", doc.getString("$2"));

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "2017-06-17T13:30:05.999Z").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("timestamps", doc.getIdString());
    assertEquals("1947-08-15T00:05:59.156Z", doc.getString("$1"));
    assertEquals("1947-08-", doc.getString("$2"));

    // Null index entries are matched by type, not by value.
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("null", doc.getIdString());
    assertEquals(Value.Type.NULL, doc.getValue("$1").getType());
  }

  @Test
  public void testCastToTimestamp() throws  Exception {
    String i1 = "TestIndexTable-testCastToTimestamp-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@TIMESTAMP)'", null);
    // Insert docs
    DocumentMutation mut = MapRDBImpl.newMutation();
    // Integers are read as milliseconds since the epoch in UTC: 732000 ms = 732 s = 12 min 12 s,
    // giving 1970-01-01T00:12:12.000Z.
    mut.setOrReplace("a", 732000);
    table.update("fromInt", mut);
    mut = MapRDBImpl.newMutation();
    // 1497701532456 ms is expected as 2017-06-17T12:12:12.456Z.
    mut.setOrReplace("a", 1497701532456L);
    table.update("fromLong", mut);
    mut = MapRDBImpl.newMutation();
    // A string in ISO form converts to the same instant.
    mut.setOrReplace("a", "2006-02-07T12:36:02.750Z");
    table.update("fromString", mut);
    OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", ts);
    table.update("fromTimestamp", mut);
    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    // A date converts to midnight UTC that day, 1977-05-20T00:00:00.000Z.
    mut.setOrReplace("a", date);
    table.update("fromDate", mut);
    mut = MapRDBImpl.newMutation();
    // Binary holding timestamp text converts like the string case.
    mut.setOrReplace("a", Bytes.toByteBuffer("2020-12-31T20:20:20.020Z"));
    table.update("fromBinary", mut);
    mut = MapRDBImpl.newMutation();
    mut.setNull("a");
    table.update("fromNull", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    OTimestamp ts1 = OTimestamp.parse("1970-01-01T00:12:12.000Z");
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    QueryCondition userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    Iterator<Document> dsItr = indexTable.find(finalCond).iterator();
    Document doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromInt", doc.getIdString());

    ts1 = OTimestamp.parse("2017-06-17T12:12:12.456Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromLong", doc.getIdString());

    ts1 = OTimestamp.parse("2006-02-07T12:36:02.750Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromString", doc.getIdString());

    ts1 = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromTimestamp", doc.getIdString());

    ts1 = OTimestamp.parse("1977-05-20T00:00:00.000Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromDate", doc.getIdString());

    ts1 = OTimestamp.parse("2020-12-31T20:20:20.020Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromBinary", doc.getIdString());

    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromNull", doc.getIdString());
  }

  @Test
  public void testCastToTime() throws  Exception {
    String i1 = "TestIndexTable-testCastToTime-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@TIME)'", null);
    // Insert docs
    DocumentMutation mut = MapRDBImpl.newMutation();
    // 100000 ms = 100 s, so the time is 00:01:40.000.
    mut.setOrReplace("a", 100000);
    table.update("fromInt", mut);
    mut = MapRDBImpl.newMutation();
    // 84640123 ms = 84640.123 s = 23 h (82800 s) + 30 min (1800 s) + 40.123 s, giving
    // 23:30:40.123.
    mut.setOrReplace("a", 84640123L);
    table.update("fromLong", mut);
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", "10:01:02.750");
    table.update("fromString", mut);
    // A timestamp keeps only its UTC time of day, 04:59:59.267.
    OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", ts);
    table.update("fromTimestamp", mut);
    // A date has no time part, so it converts to 00:00:00.000.
    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", date);
    table.update("fromDate", mut);
    OTime t1 = OTime.parse("12:00:00.000");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", t1);
    table.update("fromTime", mut);
    // Hours and minutes only, checked against a value parsed the same way.
    t1 = OTime.parse("18:07");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", t1);
    table.update("fromShortTime", mut);
    mut = MapRDBImpl.newMutation();
    mut.setNull("a");
    table.update("fromNull", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    OTime time1 = OTime.parse("00:01:40.000");
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    QueryCondition userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    Iterator<Document> dsItr = indexTable.find(finalCond).iterator();
    Document doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromInt", doc.getIdString());

    time1 = OTime.parse("23:30:40.123");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromLong", doc.getIdString());

    time1 = OTime.parse("10:01:02.750");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromString", doc.getIdString());

    time1 = OTime.parse("04:59:59.267");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromTimestamp", doc.getIdString());

    time1 = OTime.parse("00:00:00.000");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromDate", doc.getIdString());

    time1 = OTime.parse("12:00:00.000");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromTime", doc.getIdString());

    time1 = OTime.parse("18:07");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromShortTime", doc.getIdString());

    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromNull", doc.getIdString());
  }

  @Test
  public void testCastToDate() throws  Exception {
    String i1 = "TestIndexTable-testCastToDate-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@DATE)'", null);
    // Insert docs
    DocumentMutation mut = MapRDBImpl.newMutation();
    // 100000 ms falls on the first day of the epoch, so the date is 1970-01-01.
    mut.setOrReplace("a", 100000);
    table.update("fromInt", mut);
    mut = MapRDBImpl.newMutation();
    // The time of day is dropped; 1497651277000 ms is expected as 2017-06-16.
    mut.setOrReplace("a", 1497651277000L);
    table.update("fromLong", mut);
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", "2000-12-31");
    table.update("fromString", mut);
    // A timestamp keeps only its date part, 1977-01-02.
    OTimestamp ts = OTimestamp.parse("1977-01-02T04:30:45.267Z");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", ts);
    table.update("fromTimestamp", mut);
    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", date);
    table.update("fromDate", mut);
    mut = MapRDBImpl.newMutation();
    mut.setNull("a");
    table.update("fromNull", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    ODate date1 = ODate.parse("1970-01-01");
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    QueryCondition userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    Iterator<Document> dsItr = indexTable.find(finalCond).iterator();
    Document doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromInt", doc.getIdString());

    date1 = ODate.parse("2017-06-16");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromLong", doc.getIdString());

    date1 = ODate.parse("2000-12-31");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromString", doc.getIdString());

    date1 = ODate.parse("1977-01-02");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromTimestamp", doc.getIdString());

    date1 = ODate.parse("1977-05-20");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromDate", doc.getIdString());

    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromNull", doc.getIdString());
  }

}
