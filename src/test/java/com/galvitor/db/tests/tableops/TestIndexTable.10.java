package com.galvitor.db.tests.tableops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.JsonTable;
import com.galvitor.db.MetaTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {


  private final static Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

  private static JsonTable table;

  @Test
  public void testConditionFilterMap() throws Exception {
    String i1 =  "TestIndexTable-testConditionMap-" + Long.toString(System.currentTimeMillis());

    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    // The same mutation object is reused for key1 below; its setOrReplace calls give a.c.d.z the
    // value 4 there, so only "key" holds z = 5.
    mut.setOrReplace("a.c.d", (Map) MapRDBImpl.newDocument().set("z", 5)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.c.d", (Map) MapRDBImpl.newDocument().set("z", 4)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key1", mut);

    // Flush the table first, then wait for the index, so the index table holds both updates before
    // it is queried.
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    // Get index table
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d.z", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc;
    // Iterator.next() throws when the stream is empty, so this line also asserts that at least one
    // index entry matches z = 5.
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    // No row was given z = 7, so this query must return nothing.
    qc = MapRDBImpl.newCondition().is("a.c.d.z", QueryCondition.Op.EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());
  }

  @Test
  public void testConditionFilterList() throws Exception {
    String i1 =  "TestIndexTable-testConditionList-" + Long.toString(System.currentTimeMillis());

    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    // a.c.d is a list here: "key" gets [5, 9] and key1 gets [6, 4], so only "key" has 5 at index
    // 0.
    mut.setOrReplace("a.c.d", Arrays.asList(5, 9)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.c.d", Arrays.asList(6, 4)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key1", mut);

    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    // Get index table
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d[0]", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc;
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d[0]", QueryCondition.Op.EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());
  }

  /**
   * Both documents share the same a.b array and differ only in x.y.z.w and i (10 vs 20), so the i
   * > 15 predicate alone picks key2.
   */
  @Ignore("https://issues.example/browse/DB-2138")
  @Test
  public void testArrayIndexProjectionWithCondition() throws Exception {
    assertNotNull (table);
    removeUnneededRow();

    final String i1Name =  "testArrayIndexProjectionWithCondition-i1";

    final String[] indexedFields = {
      "a.b[].c",
      "a.b[].d"
    };
    final String[] includedFields = {
      "a.b[].e",
      "x.y.z.w",
      "i"
    };

   Document doc1 = MapRDBImpl.newDocument()
      .setArray("a.b",
        MapRDBImpl.newDocument()
          .set("c", "abc1")
          .set("e", "abe1")
          .set("d", "abd1"),
        MapRDBImpl.newDocument()
          .set("c", "abc2")
          .set("e", "abe2")
          .set("d", "abd2"))
      .set("x.y.z.w", "xyzw1")
        .set("i", 10);

    Document doc2 = MapRDBImpl.newDocument()
      .setArray("a.b",
        MapRDBImpl.newDocument()
          .set("c", "abc1")
          .set("e", "abe1")
          .set("d", "abd1")
        ,
        MapRDBImpl.newDocument()
          .set("c", "abc2")
          .set("e", "abe2")
          .set("d", "abd2"))
      .set("x.y.z.w", "xyzw2")
        .set("i", 20);

    table.insertOrReplace("key1", doc1);
    table.insertOrReplace("key2", doc2);
    DBTests.createIndex(table, i1Name, false, 0, indexedFields, null, includedFields);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    // Test query projection
    final IndexDesc i1Desc = getIndex(table, i1Name);
    final JsonTable i1Table = MapRDBImpl.getIndexTable(i1Desc);
    // Only the first a.b element has c = "abc1", so key2 yields a single match even though a.b is
    // an array.
    QueryCondition qc1  = MapRDBImpl.newCondition()
      .and()
        .is("a.b[].c", QueryCondition.Op.EQUAL, "abc1")
        .is("i", QueryCondition.Op.GREATER, 15)
      .close()
      .build();

    final String[] proj1 = {"x.y.z.w"};
    try (DocumentStream ds1 = i1Table.find(qc1, proj1)){
      Iterator<Document> itr = ds1.iterator();
      assertTrue (itr.hasNext());
      int count = 0;
      while (itr.hasNext()) {
        final Document readDoc = itr.next();
        assertEquals("key2", readDoc.getIdString());
        assertEquals("xyzw2", readDoc.getString("x.y.z.w"));
        // The projection asks only for x.y.z.w, so the indexed array must not come back.
        assertNull(readDoc.getValue("a.b"));
        count++;
      }
      assertEquals (1L, count);
    }

    // The first a.b element has both c = "abc1" and d = "abd1", so the nested AND still matches
    // one element of key2 only.
    QueryCondition qc2 =  MapRDBImpl.newCondition()
      .and()
        .and()
          .is("a.b[].c", QueryCondition.Op.EQUAL, "abc1")
          .is("a.b[].d", QueryCondition.Op.EQUAL, "abd1")
        .close()
        .is("i", QueryCondition.Op.GREATER, 15)
      .close()
      .build();
    try (DocumentStream ds2 = i1Table.find(qc2, new String[]{"i"}) ) {
      int count = 0;
      for (Document doc : ds2) {
        final String id = doc.getIdString();
        assertNotNull(id);
        assertEquals("key2", id);
        final int i = doc.getInt("i");
        assertEquals(20, i);
        count++;
      }
      assertEquals(1, count);
    }
  }

  @Test
  public void testHashedIndexPutsAndScanNoQueryCondition() throws Exception {
    assertNotNull (table);
    removeUnneededRow();

    String i1Name = "i1-testHashedIndexPutsAndScanNoQueryCondition";

    int numRows = 1000;
    // With numRows = 1000, keys run from 1000 to 1999. Every ordinal has four digits, so string
    // order of "abc"+i and "key"+i matches numeric order.
    int startKey = 0 + numRows;
    int endKey1 = startKey + numRows / 2;
    int endKey2 = startKey * 2;

    Document d;
    int insCount = 0;
    for (int i = startKey; i < endKey1; i++) {
      d = MapRDBImpl.newDocument().set("a.b.c", "abc" + Integer.toString(i)).set("a.b.d", "abd" + Integer.toString(i)).set("w.x.y", "xyz" + Integer.toString(i));
      table.insert("key" + Integer.toString(i), d);
      insCount++;
    }
    table.flush();

    // create index
    IndexDesc i1Desc = createIndex(table, i1Name, "a.b.c", "w.x.y", true, 10);
    // If createIndex returns no descriptor, the index is looked up by name once its flush has
    // finished.
    if (i1Desc == null) {
      // No descriptor returned; look the index up by name.
      DBTests.waitForIndexFlush(table.getPath());
      i1Desc = getIndex(table, i1Name);
    }
    assertTrue (i1Desc.isHashed());

    // more puts
    for (int i = endKey1 + 1; i < endKey2; i++) {
      d = MapRDBImpl.newDocument().set("a.b.c", "abc" + Integer.toString(i)).set("a.b.d", "abd" + Integer.toString(i)).set("w.x.y", "xyz" + Integer.toString(i));
      table.insert("key" + Integer.toString(i), d);
      insCount++;
    }

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Scan the whole index table
    DocumentStream stream = indexTable.find();
    Iterator<Document> itr = stream.iterator();
    assertTrue(itr.hasNext());
    int count = 0;
    while (itr.hasNext()) {
      d = itr.next();
      final String key = d.getIdString();
      // Strip the "key" prefix to get the ordinal, then check that both indexed fields of the same
      // row came through.
      final String ordinal = key.substring("key".length());
      assertEquals(d.getString("a.b.c"), "abc" + ordinal);
      assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
      count ++;
    }
    assertEquals(count, insCount);
  }

  @Test
  public void testHashedIndexScanWithQueryConditionOnPartitionKey() throws Exception {
    assertNotNull (table);
    removeUnneededRow();

    String i1Name = "i1-testHashedIndexPutsAndScanNoQueryCondition";

    // Keys run from 10000 to 19999, all five digits wide, so the lexicographic compareTo checks
    // below agree with numeric order.
    int numRows = 10000;
    int startKey = 0 + numRows;
    int endKey1 = startKey + numRows / 2;
    int endKey2 = startKey * 2;

    Document d;
    int insCount = 0;
    for (int i = startKey; i < endKey1; i++) {
      d = MapRDBImpl.newDocument().set("a.b.c", "abc" + Integer.toString(i)).set("a.b.d", "abd" + Integer.toString(i)).set("w.x.y", "xyz" + Integer.toString(i));
      table.insert("key" + Integer.toString(i), d);
      insCount++;
    }
    table.flush();

    // create index
    IndexDesc i1Desc = createIndex(table, i1Name, "a.b.c", "w.x.y", true, 3);
    if (i1Desc == null) {
      // No descriptor returned; look the index up by name.
      DBTests.waitForIndexFlush(table.getPath());
      i1Desc = getIndex(table, i1Name);
    }
    assertTrue(i1Desc.isHashed() && i1Desc.getNumHashPartitions() > 0);

    // The first 5000 rows are indexed before the second 5000 are written, so both batches must
    // show up in the index.
    DBTests.waitForIndexFlush(table.getPath());

    // more puts
    for (int i = endKey1; i < endKey2; i++) {
      d = MapRDBImpl.newDocument().set("a.b.c", "abc" + Integer.toString(i)).set("a.b.d", "abd" + Integer.toString(i)).set("w.x.y", "xyz" + Integer.toString(i));
      table.insert("key" + Integer.toString(i), d);
      insCount++;
    }

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    _logger.info("Testing GREATER, LESS operators");
    int scanCount = 0;
    // scanStart = 10000 + 500 = 10500 and scanStop = 15000 - 1000 = 14000.
    int scanStart = startKey + numRows / 20;
    int scanStop = endKey1 - numRows / 10;

    QueryCondition qc = MapRDBImpl.newCondition()
      .and()
        .is("a.b.c", QueryCondition.Op.GREATER, "abc" + Integer.toString(scanStart))
        .is("a.b.c", QueryCondition.Op.LESS, "abc" + Integer.toString(scanStop))
      .close()
      .build();

    // Test query condition list
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull (scanRanges);
    assertEquals (3L, scanRanges.size());

    List<String> keys = new ArrayList<>();
    // Encode user query condition
    QueryCondition userCond =
      MapRDBImpl.newCondition()
        .and()
          .is("w.x.y", QueryCondition.Op.LESS, "xyz" + Integer.toString(scanStop - 10))
        .close().build();

    // Each scan range is ANDed with the w.x.y < xyz13990 filter, so the result is ordinals 10501
    // to 13989. That is 13990 - 10501 = 3489 rows across all ranges.
    for (ScanRange range : scanRanges) {
      // Merge the user query condition with the predicates scan range query condition.
      QueryCondition finalCond =
        MapRDBImpl.newCondition()
          .and()
            .condition(userCond)
            .condition(range.getCondition())
          .close().build();
      DocumentStream ds = indexTable.find(finalCond);
      Iterator<Document> itr = ds.iterator();
      while (itr.hasNext()) {
        d = itr.next();
        String key = d.getIdString();
        String ordinal = key.substring("key".length());
        assertTrue(ordinal.compareTo(Integer.toString(scanStart)) > 0
          && ordinal.compareTo(Integer.toString(scanStop-10)) < 0);
        assertEquals(d.getString("a.b.c"),"abc" + ordinal);
        assertEquals(d.getString("w.x.y"),"xyz" + ordinal);
        keys.add(key);
        scanCount++;
      }
      keys.sort(null);
      ds.close();
    }
    assertEquals(scanCount, scanStop-10 - (scanStart+1));

    _logger.info("Testing GREATER_OR_EQUAL, LESS_OR_EQUAL operators");
    scanCount = 0;
    // scanStop becomes 20000 - 1000 = 19000, so this range spans both insert batches.
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();

    qc = MapRDBImpl.newCondition()
      .and()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, "abc" + Integer.toString(scanStart))
        .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL, "abc" + Integer.toString(scanStop))
      .close()
      .build();

    // Test query condition list
    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull (scanRanges);
    assertEquals (3L, scanRanges.size());

    // Encode user query condition
    userCond =
      MapRDBImpl.newCondition()
        .and()
          .is("w.x.y", QueryCondition.Op.LESS, "xyz" + Integer.toString(scanStop - 10))
        .close().build();

    for (ScanRange range : scanRanges) {
      // Merge the user query condition with the predicates scan range query condition.
      QueryCondition finalCond =
        MapRDBImpl.newCondition()
          .and()
            .condition(userCond)
            .condition(range.getCondition())
          .close().build();
      DocumentStream ds = indexTable.find(finalCond);
      Iterator<Document> itr = ds.iterator();
      while (itr.hasNext()) {
        d = itr.next();
        String key = d.getIdString();
        String ordinal = key.substring("key".length());
        assertTrue(ordinal.compareTo(Integer.toString(scanStart)) >= 0
          && ordinal.compareTo(Integer.toString(scanStop - 10)) < 0);
        assertEquals(d.getString("a.b.c"),"abc" + ordinal);
        assertEquals(d.getString("w.x.y"),"xyz" + ordinal);
        keys.add(key);
        scanCount++;
      }
      keys.sort(null);
      ds.close();
    }
    assertEquals(scanStop - 10 - scanStart, scanCount);

    _logger.info("Testing EQUAL operators");
    scanCount = 0;
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();

    // An OR of two equality values yields 6 scan ranges, and each hit is exactly key10500 or
    // key19000.
    qc = MapRDBImpl.newCondition()
      .or()
        .is("a.b.c", QueryCondition.Op.EQUAL, "abc" + Integer.toString(scanStart))
        .is("a.b.c", QueryCondition.Op.EQUAL, "abc" + Integer.toString(scanStop))
      .close()
      .build();

    // Test query condition list
    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull (scanRanges);
    assertEquals (6L, scanRanges.size());

    for (ScanRange range : scanRanges) {
      DocumentStream ds = indexTable.find(range.getCondition());
      Iterator<Document> itr = ds.iterator();
      while (itr.hasNext()) {
        d = itr.next();
        String key = d.getIdString();
        String ordinal = key.substring("key".length());
        assertTrue(ordinal.compareTo(Integer.toString(scanStart)) == 0
          || ordinal.compareTo(Integer.toString(scanStop)) == 0);
        assertEquals(d.getString("a.b.c"), "abc" + ordinal);
        assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
        keys.add(key);
        scanCount++;
      }
      keys.sort(null);
      ds.close();
    }
    assertEquals (2, scanCount);

    _logger.info("Testing EXISTS api");
    scanCount = 0;
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();

    // Unlike the comparisons above, an exists condition yields a single scan range, and it covers
    // all 10000 rows.
    qc = MapRDBImpl.newCondition()
      .exists("a.b.c")
      .build();

    // Test query condition list
    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull (scanRanges);
    assertEquals (1L, scanRanges.size());

    for (ScanRange range : scanRanges) {
      DocumentStream ds = indexTable.find(range.getCondition());
      Iterator<Document> itr = ds.iterator();
      while (itr.hasNext()) {
        d = itr.next();
        String key = d.getIdString();
        String ordinal = key.substring("key".length());
        assertTrue(ordinal.compareTo(Integer.toString(startKey)) >= 0
          && ordinal.compareTo(Integer.toString(endKey2)) < 0);
        assertEquals(d.getString("a.b.c"), "abc" + ordinal);
        assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
        keys.add(key);
        scanCount++;
      }
      keys.sort(null);
      ds.close();
    }
    assertEquals (endKey2 - startKey, scanCount);

    _logger.info("Testing non-partition key condition.");
    scanCount = 0;
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();

    // Here the scan range conditions are used directly, without a separate user filter. The
    // expected rows are ordinals 10501 to 18989, which is 18990 - 10501 = 8489.
    qc = MapRDBImpl.newCondition()
      .and()
        .and()
          .is("a.b.c", QueryCondition.Op.GREATER, "abc" + Integer.toString(scanStart))
          .is("w.x.y", QueryCondition.Op.LESS, "xyz" + Integer.toString(scanStop))
        .close()
        .and()
          .is("a.b.c", QueryCondition.Op.LESS, "abc" + Integer.toString(scanStop-10))
        .close()
      .close()
      .build();

    // Test query condition list
    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull (scanRanges);
    assertEquals (3L, scanRanges.size());

    for (ScanRange range : scanRanges) {
      DocumentStream ds = indexTable.find(range.getCondition());
      Iterator<Document> itr = ds.iterator();
      while (itr.hasNext()) {
        d = itr.next();
        String key = d.getIdString();
        String ordinal = key.substring("key".length());
        assertTrue(ordinal.compareTo(Integer.toString(scanStart)) > 0
          && ordinal.compareTo(Integer.toString(scanStop-10)) < 0);
        assertEquals(d.getString("a.b.c"), "abc" + ordinal);
        assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
        keys.add(key);
        scanCount++;
      }
      keys.sort(null);
      ds.close();
    }
    assertEquals(scanStop-10 - (scanStart+1), scanCount);

  }
}
