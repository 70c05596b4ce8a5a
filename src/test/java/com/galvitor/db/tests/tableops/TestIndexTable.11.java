package com.galvitor.db.tests.tableops;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.MetaTable;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.fs.FSTests;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {
  private static final Logger _logger = LoggerFactory
      .getLogger(TestIndexTable.class);

  private static JsonTable table;

  @Ignore("Enable manually, run and disable when done - long running test")
  @Test
  public void testHashedIndexScanWithQueryConditionOnPartitionKeyXL() throws
      Exception {
    Assert.assertNotNull(table);
    String i1Name = "i1-testHashedIndexPutsAndScanWithQueryConditionOnPartitionKeyXL";
    // With 100000000, endKey2 = 200000000, which still fits in an int and stays nine digits long.
    int numRows = 100000000;
    int startKey = numRows;
    int endKey1 = startKey + numRows / 2;
    int endKey2 = startKey * 2;
    int insCount = 0;

    // Create index
    IndexDesc i1Desc = createIndex(table, i1Name, "'\"a.b.c\"'", "'\"w.x.y\"'",
        true, 3);
    // A null descriptor means creation was only started asynchronously. The index is looked up by
    // name once the flush completes.
    if (i1Desc == null) { // create index merely kicks off the creation of index
      // in async mode, hence by the time we reach here, table may already
      // contain the index
      DBTests.waitForIndexFlush(table.getPath());
      i1Desc = getIndex(table, i1Name);
    }
    System.err.println(i1Desc.getIndexName());
    // The scans below rely on the index being hashed, so the test fails early if it is not.
    Assert
        .assertTrue(i1Desc.isHashed() && i1Desc.getNumHashPartitions() > 0);
    DBTests.waitForIndexFlush(table.getPath());

    // Insert rows to the table.
    for (int i = startKey; i < endKey2; i++) {
      Document d =
          MapRDBImpl.newDocument().set("a.b.c", "abc" + Integer.toString(i))
              .set("a.b.d", "abd" + Integer.toString(i))
              .set("w.x.y", "xyz" + Integer.toString(i));
      table.insert("key" + Integer.toString(i), d);
      insCount++;
    }

    // Flushing the table and then waiting for the index flush keeps the index from lagging behind
    // the inserts, which would make the scan counts come up short.
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    // Test range query with GREATER, LESS operators
    _logger.info("Testing GREATER, LESS operators");
    int scanCount = 0;
    int scanStart = startKey + numRows / 20;
    int scanStop = endKey1 - numRows / 10;
    QueryCondition qc =
        MapRDBImpl
            .newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.GREATER,
                "abc" + Integer.toString(scanStart))
            .is("a.b.c", QueryCondition.Op.LESS,
                "abc" + Integer.toString(scanStop)).close().build();
    // A condition may map to several scan ranges. Rows are counted across all of them, so the
    // totals hold however the index splits the key space.
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
    List<String> keys = new ArrayList<>();
    for (ScanRange range : scanRanges) {
      DocumentStream ds = indexTable.find(range.getCondition());
      for (Iterator<Document> itr = ds.iterator(); itr.hasNext(); ) {
        Document d = itr.next();
        String key = d.getIdString();
        // Ordinals are compared as strings. This matches numeric order only because every key from
        // 100000000 to 200000000 has nine digits. Changing numRows so the digit count varies would
        // break these bounds checks.
        String ordinal = key.substring("key".length());
        Assert.assertTrue(ordinal.compareTo(Integer.toString(scanStart)) > 0
            && ordinal.compareTo(Integer.toString(scanStop)) < 0);
        Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
        Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
        keys.add(key);
        ++scanCount;
      }
      keys.sort(null);
      ds.close();
    }
    // Both bounds are exclusive. scanStart = 105000000 and scanStop = 150000000 - 10000000 =
    // 140000000, so 140000000 - 105000001 = 34999999 rows are expected.
    Assert.assertEquals(scanCount, scanStop - (scanStart + 1));

    // Test range query with GREATER_OR_EQUAL, LESS_OR_EQUAL operators
    _logger
        .info("Testing GREATER_OR_EQUAL, LESS_OR_EQUAL operators");
    scanCount = 0;
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();
    qc =
        MapRDBImpl
            .newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL,
                "abc" + Integer.toString(scanStart))
            .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL,
                "abc" + Integer.toString(scanStop)).close().build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
    for (ScanRange range : scanRanges) {
      DocumentStream ds = indexTable.find(range.getCondition());
      for (Iterator<Document> itr = ds.iterator(); itr.hasNext(); ) {
        Document d = itr.next();
        String key = d.getIdString();
        String ordinal = key.substring("key".length());
        Assert.assertTrue(ordinal.compareTo(Integer.toString(scanStart)) >= 0
            && ordinal.compareTo(Integer.toString(scanStop)) <= 0);
        Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
        Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
        keys.add(key);
        ++scanCount;
      }
      keys.sort(null);
      ds.close();
    }
    // Both bounds are inclusive. scanStop = 200000000 - 10000000 = 190000000, so 190000000 -
    // 105000000 + 1 = 85000001 rows are expected.
    Assert.assertEquals(scanStop - (scanStart - 1), scanCount);

    // Test range query with EQUAL operator
    _logger.info("Testing EQUAL operators");
    scanCount = 0;
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();
    qc =
        MapRDBImpl
            .newCondition()
            .or()
            .is("a.b.c", QueryCondition.Op.EQUAL,
                "abc" + Integer.toString(scanStart))
            .is("a.b.c", QueryCondition.Op.EQUAL,
                "abc" + Integer.toString(scanStop)).close().build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
    for (ScanRange range : scanRanges) {
      DocumentStream ds = indexTable.find(range.getCondition());
      for (Iterator<Document> itr = ds.iterator(); itr.hasNext(); ) {
        Document d = itr.next();
        String key = d.getIdString();
        String ordinal = key.substring("key".length());
        Assert.assertTrue(ordinal.compareTo(Integer.toString(scanStart)) == 0
            || ordinal.compareTo(Integer.toString(scanStop)) == 0);
        Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
        Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
        keys.add(key);
        ++scanCount;
      }
      keys.sort(null);
      ds.close();
    }
    // The OR of two EQUAL terms must match exactly the two boundary rows.
    Assert.assertEquals(2, scanCount);

    // Test range query with EXISTS API
    _logger.info("Testing EXISTS api");
    scanCount = 0;
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();
    qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
    for (ScanRange range : scanRanges) {
      DocumentStream ds = indexTable.find(range.getCondition());
      for (Iterator<Document> itr = ds.iterator(); itr.hasNext(); ) {
        Document d = itr.next();
        String key = d.getIdString();
        String ordinal = key.substring("key".length());
        Assert.assertTrue(ordinal.compareTo(Integer.toString(startKey)) >= 0
            && ordinal.compareTo(Integer.toString(endKey2)) < 0);
        Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
        Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
        keys.add(key);
        ++scanCount;
      }
      keys.sort(null);
      ds.close();
    }
    // EXISTS matches every inserted row, which is 100000000.
    Assert.assertEquals(endKey2 - startKey, scanCount);

    // Test query with non-partition key condition
    _logger.info("Testing non-partition key condition.");
    scanCount = 0;
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();
    qc =
        MapRDBImpl
            .newCondition()
            .and()
            .and()
            .is("a.b.c", QueryCondition.Op.GREATER,
                "abc" + Integer.toString(scanStart))
            .is("w.x.y", QueryCondition.Op.LESS,
                "xyz" + Integer.toString(scanStop)).close()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS,
                "abc" + Integer.toString(scanStop - 10)).close().close()
            .build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
    for (ScanRange range : scanRanges) {
      DocumentStream ds = indexTable.find(range.getCondition());
      for (Iterator<Document> itr = ds.iterator(); itr.hasNext(); ) {
        Document d = itr.next();
        String key = d.getIdString();
        String ordinal = key.substring("key".length());
        Assert.assertTrue(ordinal.compareTo(Integer.toString(scanStart)) > 0
            && ordinal.compareTo(Integer.toString(scanStop - 10)) < 0);
        Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
        Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
        keys.add(key);
        ++scanCount;
      }
      keys.sort(null);
      ds.close();
    }
    // Every row uses the same ordinal for a.b.c and w.x.y. The w.x.y LESS scanStop term is
    // therefore implied by a.b.c LESS scanStop - 10, leaving the range (105000000, 189999990),
    // which is 84999989 rows.
    Assert.assertEquals(scanStop - 10 - (scanStart + 1), scanCount);
  }

  @Ignore(
      "Disabled due to bug 27001 - update TS indexing not supported in 6.0")
  @Test
  public void testUpdateTimeOnlyIndexScanWithCondition() throws Exception {
    // This drops the shared table and reassigns the static field. Tests that run later in this
    // class see the newly created table.
    if (MapRDBImpl.tableExists(table.getPath().toString())) {
      MapRDBImpl.deleteTable(table.getPath().toString());
    }
    String myTableName = "testUpdateTimeOnlyIndexScanWithCondition-table";
    table = DBTests.createOrReplaceTable(myTableName);
    String indexName = "testUpdateTimeOnlyIndexScanWithCondition-index";
    String indexedFields = "'$$timestamp'";
    String nonIndexedFields = "x.y,a.b";
    IndexDesc idxDesc =
        createIndex(table, indexName, indexedFields, nonIndexedFields);
    _logger.trace("Index " + indexName + " created for table " + table
        .getName() + " on  indexed fields " +
        indexedFields + " and non-indexed fields " + nonIndexedFields);

    int count = 10;
    testUpdateTimeIndexHelper(count, indexName, idxDesc);
    // The second pass uses 40 rows. It replaces key0..key9 and adds key10..key39, so the table
    // holds 40 rows when it is scanned.
    testUpdateTimeIndexHelper(count << 2, indexName, idxDesc);
  }

  @Ignore(
      "Disabled due to bug 27001 - update TS indexing not supported in 6.0")
  @Test
  public void testUpdateTimeCompositeIndexScanWithCondition()
      throws Exception {
    if (MapRDBImpl.tableExists(table.getPath().toString())) {
      MapRDBImpl.deleteTable(table.getPath().toString());
    }
    String myTableName =
        "testUpdateTimeCompositeIndexScanWithCondition-table";
    table = DBTests.createOrReplaceTable(myTableName);
    String indexName = "testUpdateTimeIndexScanWithCondition-index";
    String indexedFields = "'$$timestamp,a.b'";
    String nonIndexedFields = "x.y";
    IndexDesc idxDesc =
        createIndex(table, indexName, indexedFields, nonIndexedFields);
    _logger.trace("Index " + indexName + " created for table " + table
        .getName() + " on  indexed fields " +
        indexedFields + " and non-indexed fields " + nonIndexedFields);

    int count = 10;
    testUpdateTimeIndexHelper(count, indexName, idxDesc);
    testUpdateTimeIndexHelper(count << 2, indexName, idxDesc);
  }

  /**
   * Inserts count rows, then splits a full index scan at its middle entry into earlier, reference
   * and later timestamps. It then checks LESS, EQUAL and a combined GREATER_OR_EQUAL query against
   * that split.
   */
  private void testUpdateTimeIndexHelper(int count, String indexName,
      IndexDesc idxDesc) throws Exception {
    for (int i = 0; i < count; i++) {
      Document d = MapRDBImpl.newDocument().set("a.b", i);
      String key = "key" + Integer.toString(i);
      table.insertOrReplace(key, d);
      table.flush();
      // The one-second pause gives each row a distinct update timestamp, so exactly one row equals
      // refTime. It also makes each pass take at least count seconds.
      Thread.sleep(1000);
      _logger.trace("Inserted document: ( " + key + ", " + d.toString() + " )");
    }

    JsonTable indexTable = MapRDBImpl.getIndexTable(idxDesc);
    DocumentStream ds = indexTable.find();
    Iterator<Document> itr = ds.iterator();
    int resCount = 0;

    int lesser = 0;
    int greater = 0;
    OTimestamp refTime = null;
    while (itr.hasNext()) {
      Document d = itr.next();
      OTimestamp ts = d.getTimestamp("$$timestamp");
      // The split assumes the index returns rows in ascending $$timestamp order. With count = 10,
      // entries 0..4 are lesser, entry 5 is the reference and entries 6..9 are greater.
      if (resCount < count / 2) {
        lesser++;
      } else if (resCount == (count / 2)) {
        refTime = ts;
      } else
        greater++;

      _logger.trace("Received Document " + Integer.toString(resCount) + ":" + d
          .getIdString() + ", " + d.asJsonString());
      resCount++;
    }

    ds.close();
    QueryCondition cond = MapRDBImpl.newCondition()
        .is(Constants.LAST_MODIFIED_TIMESTAMP_FP,
            QueryCondition.Op.LESS,
            refTime)
        .build();

    ds = indexTable.find(cond);
    itr = ds.iterator();
    resCount = 0;
    while (itr.hasNext()) {
      Document d = itr.next();
      Assert.assertTrue(refTime.compareTo(d.getTimestamp("$$timestamp")) > 0);
      resCount++;
    }
    Assert.assertEquals(lesser, resCount);
    ds.close();
    _logger.trace("LESS ok");
    cond = MapRDBImpl.newCondition()
        .is("$$timestamp",
            QueryCondition.Op.EQUAL,
            refTime)
        .build();

    ds = indexTable.find(cond);
    itr = ds.iterator();
    resCount = 0;
    while (itr.hasNext()) {
      Document d = itr.next();
      Assert.assertTrue(refTime.compareTo(d.getTimestamp("$$timestamp")) == 0);
      resCount++;
    }
    Assert.assertEquals(1, resCount);
    ds.close();
    _logger.trace("EQUAL ok");

    cond = MapRDBImpl.newCondition()
        .and()
        .is("$$timestamp",
            QueryCondition.Op.GREATER_OR_EQUAL,
            refTime)
        .is("a.b", QueryCondition.Op.LESS, 9)
        .close()
        .build();

    ds = indexTable.find(cond);
    itr = ds.iterator();
    resCount = 0;
    while (itr.hasNext()) {
      Document d = itr.next();
      Assert.assertTrue(refTime.compareTo(d.getTimestamp("$$timestamp")) <= 0);
      Assert.assertTrue(d.getInt("a.b") < 9);
      resCount++;
    }
    // The extra a.b < 9 term can drop rows, so this is only an upper bound. The +1 accounts for
    // the reference row, which GREATER_OR_EQUAL includes.
    Assert.assertTrue(resCount <= greater + 1);
    ds.close();
    _logger.trace("GREATER_OR_EQUAL ok");
  }

  @Test
  public void testIndexTabletInfos() throws Exception {
    Assert.assertNotNull(table);
    String indexName = "testIndexTabletInfos-index";

    IndexDesc i1Desc = createIndex(table, indexName, "a.b.c", "a.c.d");
    MapRDBIndexImpl index = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);
    TabletInfo[] tablets = index.getTabletInfos();
    // A freshly created index on this table is expected to occupy a single tablet.
    Assert.assertEquals(1, tablets.length);
  }

  @Test
  public void testWithNonJsonTable() throws Exception {
    Path tPath = DBTests.getTablePath("binarytable1");
    // A leftover table from an earlier run would make the create command fail, so it is removed
    // first.
    if (FSTests.maprfs().exists(tPath)) {
      _logger.info("Table {} exists, deleting.", tPath);
      FSTests.maprfs().delete(tPath);
    }
    String tableCreateCommand =
        "maprcli table create -path " + tPath.toString() +
            " -tabletype binary";
    TestCluster.runCommand(tableCreateCommand);
    try {
      // Listing indexes on a binary table must throw DBException. Reaching the empty catch is the
      // passing path.
      DBTests.admin().getTableIndexes(tPath, true);
      Assert.fail("Expected DBException");
    } catch (DBException e) {
    }
    FSTests.maprfs().delete(tPath);
  }

  @Test
  public void testIndexSizeOf() throws Exception {

    String indexName = "testIndexSizeOf-index";
    IndexDesc i1desc = createIndex(table, indexName, "a", "w.x.y");
    JsonTable index = MapRDBImpl.getIndexTable(i1desc);

    String val = "aaaaa";
    byte[] byteVal = val.getBytes();
    Document d1 =
        MapRDBImpl.newDocument().set("a", ByteBufs.wrap(byteVal));
    Document d2 = MapRDBImpl.newDocument().set("a", "bbbbb");
    String val2 = "ccc";
    byte[] byteVal2 = val2.getBytes();
    Document d3 =
        MapRDBImpl.newDocument().set("a", ByteBufs.wrap(byteVal2));
    
    String val3 = "dddddd";
    byte[] byteVal3 = val3.getBytes();
    Document d4 =
        MapRDBImpl.newDocument().set("a", ByteBufs.wrap(byteVal3));

    try {
      table.insert("key1", d1);
      table.insert("key2", d2);
      table.insert("key3", d3);
      table.insert("key4", d4);
      table.flush();
    } catch (Exception e) {
      Assert.fail();
    }
    // The index scan below must not run before the index has caught up with the inserts.
    DBTests.waitForIndexFlush(table.getPath());

    // Size here means byte length for binary values and character length for strings. That gives
    // "aaaaa" 5, "bbbbb" 5, "ccc" 3 and "dddddd" 6, so only key3 is excluded and 3 rows are
    // expected.
    QueryCondition cond =
        MapRDBImpl.newCondition().sizeOf("a", QueryCondition.Op.GREATER, 4L)
            .build();
    DocumentStream ds = index.find(cond);
    Iterator<Document> itr = ds.iterator();
    int count = 0;
    while (itr.hasNext()) {
      Document doc = itr.next();
      if (doc.getIdString().equals("key1")) {
        ByteBuffer value = doc.getBinary("a");
        Assert.assertTrue(Arrays.equals(value.array(), byteVal));
      } else if (doc.getIdString().equals("key2")) {
        String value = doc.getString("a");
        Assert.assertEquals("bbbbb", value);
      } else {
        // Any row other than key1 or key2 must be key4, which confirms that key3 was filtered out.
        Assert.assertEquals("key4", doc.getIdString());
        ByteBuffer value = doc.getBinary("a");
        Assert.assertTrue(Arrays.equals(value.array(), byteVal3));
      }
      count++;
    }
    // TODO: add condition with non-binary/string object
    Assert.assertEquals(3, count);
  }

  /*
   Test deletion of a document.
   If the deleted document does not have index fields (a.b or x.y in this test),
   delete of the doc should skip index cleanup step.
   */
  @Ignore("https://issues.example/browse/MAPRDB-2136")
  @Test
  public void testBug29117() throws Exception {
    String tabName = "/testBug29117";
    JsonTable tab = DBTests.createOrReplaceTable(tabName);
    Assert.assertNotNull(tab);
    IndexDesc i1Desc = createIndex(tab, "i1", "a.b", "x.y");

    // The document holds neither a.b nor x.y, so it never gets an index entry. Deleting it must
    // leave the index empty.
    Document doc = MapRDB.newDocument().set("x.z", "xz");
    tab.insertOrReplace("key4", doc);
    DBTests.waitForIndexFlush(tab.getPath());
    tab.delete("key4");
    DBTests.waitForIndexFlush(tab.getPath());

    MapRDBIndexImpl index1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);

    DocumentStream ds = index1.find();
    Iterator<Document> itr = ds.iterator();

    // After the delete, no entry may remain in the index.
    Assert.assertFalse(itr.hasNext());
  }

  /*
  Replace a row with one that lacks the indexed field, then re-insert the
  original row; the index is expected to hold exactly one entry.
  */
  @Ignore("https://issues.example/browse/MAPRDB-2137")
  @Test
  public void testRowReinsert() throws Exception {
    String tabName = "/testRowReinsert-test";
    JsonTable tab = DBTests.createOrReplaceTable(tabName);
    Assert.assertNotNull(tab);
    // A null argument means the index covers only the indexed field.
    IndexDesc i1Desc = createIndex(tab, "i1", "a.a_int", null);
    tab.flush();
    DBTests.waitForIndexFlush(tab.getPath());

    MapRDB.newDocument().set("a.a_int", 11);
    try {
      tab.insertOrReplace("key1", MapRDB.newDocument().set("a.a_int", 11));
      // This replacement lacks a.a_int, so the index entry for key1 should be dropped. The next
      // replacement should add exactly one entry back.
      tab.insertOrReplace("key1", MapRDB.newDocument().set("a.b_int", 11));
      tab.insertOrReplace("key1", MapRDB.newDocument().set("a.a_int", 11));
    } catch (Exception e) {
      _logger.error("Insert failed: " + e.getMessage());
      throw e;
    }
    DBTests.waitForIndexFlush(tab.getPath());

    MapRDBIndexImpl index1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);

    DocumentStream ds = index1.find();
    Iterator<Document> itr = ds.iterator();
    int numDocs = 0;
    while (itr.hasNext()) {
      ++numDocs;
      itr.next();
    }
    // Stale entries from the earlier versions of key1 would raise this count above 1.
    Assert.assertEquals(1, numDocs);
  }

  /*
  Update each indexed field of one row in turn; each index is expected to
  hold exactly one entry.
  */
  @Ignore("https://issues.example/browse/MAPRDB-2140")
  @Test
  public void testMultiIndex() throws Exception {
    String tabName = "/testMultiIndex-test";
    JsonTable tab = DBTests.createOrReplaceTable(tabName);
    Assert.assertNotNull(tab);
    IndexDesc i1Desc = createIndex(tab, "i1", "a", null);
    IndexDesc i2Desc = createIndex(tab, "i2", "b", null);
    // Both indexes must be in place before the row is written, so that the initial insert is
    // indexed.
    DBTests.waitForIndexFlush(tab.getPath());
    Document d1 = MapRDB.newDocument().set("a", 11).set("b", 22).set("c", 33);
    tab.insertOrReplace("1", d1);
    tab.flush();

    // Each update changes one indexed field, with a flush after each. Either index can then be
    // checked for a stale entry left by the other index's update.
    tab.update("1", MapRDBImpl.newMutation().setOrReplace("a", 111));
    tab.flush();
    tab.update("1", MapRDBImpl.newMutation().setOrReplace("b", 222));
    tab.flush();
    DBTests.waitForIndexFlush(tab.getPath());

    MapRDBIndexImpl index1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = index1.find();
    int count = 0;
    for (Document d : ds) {
      ++count;
    }

    // Row "1" must have exactly one entry in each index after its indexed value changes.
    Assert.assertEquals(1, count);

    MapRDBIndexImpl index2 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i2Desc);
    ds = index2.find();
    count = 0;
    for (Document d : ds) {
      ++count;
    }

    Assert.assertEquals(1, count);
  }
}
