package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.AccessDeniedException;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration tests against a live cluster. Several tests read the shared table and its index list
 * and change ACEs on that table, so one test's leftover ACEs affect the next.
 */
@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {
  
  private static final Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

  private static JsonTable table;
  private static Collection<IndexDesc> tableIndexList;

  @Test
  public void testScanHang() throws IOException, Exception {
    JsonTable t = DBTests.createOrReplaceTable("testtable-testScanHang");
    // Buffered writes are switched off for this handle. The flush below still runs before waiting
    // on the index.
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    TestCluster.runCommand(
        "maprcli table index add -path " + t.getPath() + " -index i1 -indexedfields a");

    int numRows = 10;
    // Insert a bunch of docs
    for (int i = 0; i < numRows; i ++) {
      // Ids run from user000 to user009, with a equal to i. Each row yields one entry in index i1.
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user00" + i + "\", " +
            "\"age\":43, \"salary\":43000, \"a\":" + i + "}"));
    }
    t.flush();
    
    //Wait some time for the index task to be executed
    DBTests.waitForIndexFlush(t.getPath(), 120000L);

    // Takes the first index of the table; i1 is the only one added.
    IndexDesc indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);

    Iterator<Document> dsItr = i.find().iterator();
    int docs = 0;
    try {
      while (dsItr.hasNext()) {
        docs ++;
        dsItr.next();
      }
    }catch(NoSuchElementException e){
      _logger.debug("No more elements, docs=: " + docs);
    }

    Assert.assertEquals(numRows, docs);
  }

  @Test
  public void testConditionSortOnMap() throws Exception {
    String testTable = "testtable-testConditionSortOnMap";
    // The handle used to create the index is closed, and a new one is opened for the writes.
    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].cc", "b");
    }
    
    IndexDesc indexTableDesc = null;
    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument()
              .set("a", MapRDB.newDocument()
                  .set("cc", MapRDB.newDocument()
                      .set("liu", MapRDB.newDocument()
                          .set("blake", "ave")
                          .set("mapr", "eugene")))
                  .set("b", "Liu")
                  .set("c", "mapr1")));
      
      // key2 has no a.cc, so key1 is the only row the condition below may return.
      t.insertOrReplace("key2", MapRDB.newDocument()
              .set("a", MapRDB.newDocument().set("a3", "Eugene3"))
              .set("c", "mapr3"));
      
      t.flush();
      
      //Wait some time for the index task to be executed
      DBTests.waitForIndexFlush(t.getPath());
      
      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }
    
    try (JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = ((MapRDBIndexImpl) index).setDecodeIndexValues(true)
                .find(MapRDBImpl.newCondition().equals("a[].cc", (Map) MapRDB.newDocument()
                        .set("liu", MapRDB.newDocument().set("mapr", "eugene").set("blake", "ave")))
                    .build())) {
      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }
      // Exactly one row is expected. Every row seen must have the id key1.
      Assert.assertEquals(1l, count);
    }
  }

  @Test
  public void testMutation() throws IOException, Exception {
    JsonTable t = DBTests.createOrReplaceTable("testtable-testMutation");
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    TestCluster.runCommand(
        "maprcli table index add -path " + t.getPath() + " -index i1 -indexedfields a -includedfields b");

    int numRows = 4;
    // Insert a bunch of docs
    t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\",\"a\":25,\"b\":20}"));
    t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user002\",\"a\":15}"));
    t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user003\",\"b\":20}"));
    t.flush();

    // Leaves a = 25 - 20 = 5 and b = 20 - 1 = 19.
    t.update("user001",
      MapRDBImpl
        .newMutation()
        .decrement("a", 20)
        .decrement("b", 1));

    // Leaves a = 15 - 5 = 10, with b still absent.
    t.update("user002",
      MapRDBImpl
        .newMutation()
        .decrement("a", 5));

    t.update("user003",
      MapRDBImpl
        .newMutation()
        .decrement("b", 1));

    // user004 was never inserted, so this update creates it with a = 20 and b = -1.
    t.update("user004",
        MapRDBImpl
          .newMutation()
          .increment("a", 20)
          .decrement("b", 1));


    t.flush();
    
    //Wait some time for the index task to be executed
    DBTests.waitForIndexFlush(t.getPath(), 120000L);

    IndexDesc indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);

    Iterator<Document> dsItr = i.find().iterator();
    int docs = 0;
    while (dsItr.hasNext()) {
      dsItr.next();
      docs ++;
    }

    // The count of 4 means one index row per table row. That includes user003, which has no a, and
    // user004, which exists only through the update below.
    Assert.assertEquals(numRows, docs);
  }

  @Test
  public void testSimpleScan() throws IOException {
    Document doc = null;
    
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      // Expected rows come in name.last order (Ackert, Bowie, Dylan, Harris, Russel), not _id
      // order.
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user005", doc.getIdString());
      Assert.assertEquals("Ackert", doc.getString("name.last"));
      Assert.assertEquals("David", doc.getString("name.first"));
      Assert.assertEquals(123L, doc.getInt("salary"));
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user003", doc.getIdString());
      Assert.assertEquals("Bowie", doc.getString("name.last"));
      Assert.assertEquals("David", doc.getString("name.first"));
      Assert.assertEquals(9999999L, doc.getInt("salary"));
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user004", doc.getIdString());
      Assert.assertEquals("Dylan", doc.getString("name.last"));
      Assert.assertEquals("Bob", doc.getString("name.first"));
      Assert.assertEquals(7L, doc.getInt("salary"));
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user001", doc.getIdString());
      Assert.assertEquals("Harris", doc.getString("name.last"));
      Assert.assertEquals("Sam", doc.getString("name.first"));
      Assert.assertEquals(43000L, doc.getInt("salary"));
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user002", doc.getIdString());
      Assert.assertEquals("Russel", doc.getString("name.last"));
      Assert.assertEquals("Leon", doc.getString("name.first"));
      Assert.assertEquals(340000L, doc.getInt("salary"));
      
      Assert.assertFalse(itr.hasNext());
    }
  }

  @Test
  public void testScanCFAces() throws IOException, InterruptedException {
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyTraverseData, "u:mapr");

    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyReadData, "u:mapr");

    Document doc = null;

    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      try{
        itr.next().getIdString();
        // Forces a failure when next() returns instead of throwing; AccessDeniedException is the
        // only outcome this block accepts.
        Assert.assertNotNull(null);
      } catch (AccessDeniedException e) {
        _logger.debug("index scan failed with an exception: " + e.getMessage());
      }
    }
    // These resets are reached only when the denied scan threw AccessDeniedException. An assertion
    // failure above skips them and leaves u:mapr on the shared table for later tests.
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyTraverseData, "u:root");

    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyReadData, "u:root");

    // Waits 200 seconds before rescanning. The rescan expects the u:root ACEs set just above to be
    // in effect.
    Thread.sleep(200000L);
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      Iterator<Document> itr = stream.iterator();
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user005", doc.getIdString());
     
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user003", doc.getIdString());
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user004", doc.getIdString());

      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user001", doc.getIdString());

      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user002", doc.getIdString());
      
      Assert.assertFalse(itr.hasNext());
    }

  }

  @Test
  public void testScanCFAcesNoTraverse() throws IOException, InterruptedException {
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyReadData, "u:mapr");

    Document doc = null;

    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      try{
        itr.next().getIdString();
        Assert.assertNotNull(null);
      }catch (AccessDeniedException e) {
        _logger.debug("index scan failed with an exception: " + e.getMessage());
      }
    }
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyReadData, "u:root");

    Thread.sleep(200000L);
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      Iterator<Document> itr = stream.iterator();
  
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user005", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user003", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user004", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user001", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user002", doc.getIdString());
      
      Assert.assertFalse(itr.hasNext());
    }

  }

  @Test
  public void testScanCFAcesOnlyTraverse() throws IOException {
    // Traverse alone is given to u:mapr, and the scan is expected to succeed without any reset.
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyTraverseData, "u:mapr");

    Document doc = null;
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user005", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user003", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user004", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user001", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user002", doc.getIdString());
    
      Assert.assertFalse(itr.hasNext());
    }
  }

  @Test
  public void testScanCFAcesParentTraverse() throws IOException {
    // Read and traverse on the parent name go to u:mapr, while read on both indexed leaves goes to
    // u:root. The scan is still expected to be denied.
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name", 
        Dbserver.DBAccessType.ColumnReadData, "u:mapr");
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name", 
        Dbserver.DBAccessType.ColumnTraverseData, "u:mapr");

    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first", 
        Dbserver.DBAccessType.ColumnReadData, "u:root");
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.last", 
        Dbserver.DBAccessType.ColumnReadData, "u:root");

    Document doc = null;
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      try{
        itr.next().getIdString();
        Assert.assertNotNull(null);
      }catch (AccessDeniedException e) {
        _logger.debug("index scan failed with an exception: " + e.getMessage());
      }
    }
    // Only traverse on name goes back to u:root here. Read on name stays with u:mapr, yet the scan
    // below is expected to return all five rows.
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name", 
        Dbserver.DBAccessType.ColumnTraverseData, "u:root");

    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      Iterator<Document> itr = stream.iterator();
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user005", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user003", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user004", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user001", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user002", doc.getIdString());
      
      Assert.assertFalse(itr.hasNext());
    }
  }

  @Test
  public void testScanCFAcesLeafRead() throws IOException {
    // Read on the single leaf name.first is enough for the scan to be denied.
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first", 
        Dbserver.DBAccessType.ColumnReadData, "u:mapr");

    Document doc = null;
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      try{
        itr.next().getIdString();
        Assert.assertNotNull(null);
      }catch (AccessDeniedException e) {
        _logger.debug("index scan failed with an exception: " + e.getMessage());
      }
    }
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first", 
        Dbserver.DBAccessType.ColumnReadData, "u:root");

    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      Iterator<Document> itr = stream.iterator();
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user005", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user003", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user004", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user001", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user002", doc.getIdString());
      
      Assert.assertFalse(itr.hasNext());
    }

  }

  @Test
  public void testScanCFAcesColTraverse() throws IOException {
    // A traverse ACE on age is expected to leave the index scan unaffected.
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "age", 
        Dbserver.DBAccessType.ColumnTraverseData, "u:mapr");

    Document doc = null;
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user005", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user003", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user004", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user001", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user002", doc.getIdString());
      
      Assert.assertFalse(itr.hasNext());
    }
  }
  @Test
  public void testScanCFShortPath() throws IOException {
    // The ACE is on a path below name.first, and the scan is still expected to fail with
    // AccessDeniedException.
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first.init.a", 
        Dbserver.DBAccessType.ColumnReadData, "u:mapr");

    Document doc = null;
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      try{
        itr.next().getIdString();
        Assert.assertNotNull(null);
      }catch (AccessDeniedException e) {
        _logger.debug("index scan failed with an exception: " + e.getMessage());
      }
    }
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first.init.a", 
        Dbserver.DBAccessType.ColumnReadData, "u:root");

    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      Iterator<Document> itr = stream.iterator();
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user005", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user003", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user004", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user001", doc.getIdString());
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user002", doc.getIdString());
      
      Assert.assertFalse(itr.hasNext());
    }

  }

   @Test
   public void testInitialIndexSync() throws Exception {
     removeUnneededRow();

     String i1 = "TestIndexTable-testInitialIndexSync-" + Long.toString(System.currentTimeMillis());
     IndexDesc i1Desc = null;
     Document doc = MapRDBImpl.newDocument();
     doc.set("a.b.c", "abc").set("a.c.d", "acd");

     // Keys run from key10 to key19 (count 10 up to maxkey 20). All are two digits, so string
     // order equals numeric order.
     int count = 10;
     int maxkey = count << 1;

     while(count < maxkey) {
       String key = "key" + Integer.toString(count++);
       table.insert(key, doc);
     }
     table.flush();

     // The index is created after the rows are written and flushed, so the rows below can reach it
     // only through the initial sync.
     i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

     //Wait some time for the index task to be executed
     DBTests.waitForIndexFlush(table.getPath());

     JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
     DocumentStream ds = indexTable.find();
     Iterator<Document> itr = ds.iterator();
     
     // The index must hold at least one row, so an empty index fails here rather than passing the
     // loop silently.
     Assert.assertTrue(itr.hasNext());

     // Every row carries the same indexed values, so the loop expects ties returned in _id order,
     // key10 first.
     count = 10;
     while(itr.hasNext()) {
       Document d = itr.next();
       Assert.assertEquals("key" + Integer.toString(count ++), d.getIdString());
       Assert.assertEquals("abc", d.getString("a.b.c"));
       Assert.assertEquals("acd", d.getString("a.c.d"));
     }
   }

}
