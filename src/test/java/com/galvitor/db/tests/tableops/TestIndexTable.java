package com.galvitor.db.tests.tableops;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {
  private final static Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

  private static final String TABLE_NAME = "testtable-" + TestIndexTable.class.getSimpleName();
  private static final String INDEX_NAME = "testindex-" + TestIndexTable.class.getSimpleName();

  /**
   * Static yet reassigned before every test by startupBefore, so no state carries over between
   * tests through it.
   */
  private static JsonTable table;
  private static Collection<IndexDesc> tableIndexList;

  /**
   * Adds an index through the CLI and returns its descriptor. Returns null if no index of that
   * name is listed once the schema update wait is over.
   */
  private IndexDesc createIndex(JsonTable tab, String indexName, String indexedFields, String nonIndexedFields,
      boolean isHashed, int numHashPartitions) throws Exception {
    // "-includedfields" is left out when nonIndexedFields is null. numHashPartitions is only
    // passed when isHashed is true.
    String indexCreateCommand = "maprcli table index add  -path " + tab.getPath() +
            " -index " + indexName +
            " -indexedfields " + indexedFields +
            (nonIndexedFields == null ? "" : " -includedfields " + nonIndexedFields) +
            (isHashed ? " -hashed true -numhashpartitions " + Integer.toString(numHashPartitions) : "");
    TestCluster.runCommand(indexCreateCommand);
    // Without this wait, getTableIndexes may not yet list the new index and the lookup below would
    // return null.
    DBTests.waitForSchemaUpdate();

    // Overwrites the shared static list that startupBefore also fills, so it reflects the table
    // indexed most recently.
    tableIndexList = DBTests.admin().getTableIndexes(tab.getPath(), true);
    for (IndexDesc idx : tableIndexList) {
      if (idx.getIndexName().equals(indexName)) {
        return idx;
      }
    }
    return null;
  }

  private IndexDesc createIndex(JsonTable tab, String indexName, String indexedFields, String nonIndexedFields)
      throws Exception {
    // Non-hashed, so the partition count of 0 is never sent.
    return createIndex(tab, indexName, indexedFields, nonIndexedFields, false, 0);
  }

  /**
   * Same lookup as createIndex without creating anything. Returns null when the name is absent.
   */
  private IndexDesc getIndex(JsonTable table, String indexName) throws DBException, IOException {
    Collection<IndexDesc> indexList = DBTests.admin().getTableIndexes(table.getPath(), true);
    for (IndexDesc idx : indexList) {
      if (idx.getIndexName().equals(indexName)) {
        return idx;
      }
    }
    return null;
  }

  /**
   * Deletes the five rows inserted in startupBefore and flushes so the deletes are not left
   * buffered.
   */
  private void removeUnneededRow() {
    table.delete("user001");
    table.delete("user002");
    table.delete("user003");
    table.delete("user004");
    table.delete("user005");
    table.flush();
  }

  @Before
  public void startupBefore() throws Exception {
    HashMap<String,String> cfMap = new HashMap<String, String>();
    cfMap.put("cf1", "a.b");
    cfMap.put("cf2", "x.y");
    cfMap.put("cf3", "x.y.z");
    
    // Each inserted _id is also a split point, so the five rows fall into separate key ranges.
    String[] splitKeys = new String[] {"user001", "user002", "user003", "user004", "user005"};
    
    table = DBTests.createOrReplaceTable(TABLE_NAME, cfMap, splitKeys);

    // Turning off write buffering, together with the flush below, keeps inserts from sitting
    // client-side before the index wait.
    table.setOption(Table.TableOption.BUFFERWRITE, false);

    String indexCreateCommand = "maprcli table index add" +
            " -path " + table.getPath() +
            " -index " + INDEX_NAME +
            " -indexedfields name.last:1,name.first:ASC,salary:asc" +
            " -includedfields age";
    TestCluster.runCommand(indexCreateCommand);
    DBTests.waitForSchemaUpdate();
    
    tableIndexList = DBTests.admin().getTableIndexes(table.getPath(), true);

    table.insertOrReplace(MapRDBImpl.newDocument(
        "{\"_id\":\"user001\", \"age\":43, \"salary\":43000, \"name\": {\"first\":\"Sam\", \"last\":\"Harris\"}}"));
    table.insertOrReplace(MapRDBImpl.newDocument(
        "{\"_id\":\"user002\", \"age\":12, \"salary\":340000, \"name\": {\"first\":\"Leon\", \"last\":\"Russel\"}}"));
    table.insertOrReplace(MapRDBImpl.newDocument(
        "{\"_id\":\"user003\", \"age\":87, \"salary\":9999999, \"name\": {\"first\":\"David\", \"last\":\"Bowie\"}}"));
    table.insertOrReplace(MapRDBImpl.newDocument(
        "{\"_id\":\"user004\", \"age\":56, \"salary\":7, \"name\": {\"first\":\"Bob\", \"last\":\"Dylan\"}}"));
    table.insertOrReplace(MapRDBImpl.newDocument(
        "{\"_id\":\"user005\", \"age\":54, \"salary\":123, \"name\": {\"first\":\"David\", \"last\":\"Ackert\"}}"));
    table.flush();
    // Index rows are written after the table rows, so tests reading the index need both the flush
    // and this wait.
    DBTests.waitForIndexFlush(table.getPath());
  }

  @After
  public void cleanupAfter() throws IOException, Exception {
    // Setup may fail before the table is assigned. In that case there is nothing to close or
    // delete.
    if (table != null) {
      table.close();
      // Only the shared table is deleted here. Per-test tables stay until createOrReplaceTable
      // replaces them on a later run.
      DBTests.deleteTables(TABLE_NAME);
    }
  }

  @Test
  public void testOmniTypeNotEquals() throws IOException, Exception {
    String testTable = "testtable-testOmniTypeNotEquals";
    // The table is created and indexed in one handle, then reopened with getTable so the inserts
    // go through a handle opened after the index exists.
    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a", "b");
    }
    IndexDesc indexTableDesc = null;
    try (JsonTable t = DBTests.getTable(testTable)) {

      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"1\",\"a\":1}"));
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"2\",\"a\":2.04}"));
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"3\",\"a\":\"three\"}"));
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"4\",\"a\":false}"));
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"5\",\"b\":true}"));
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"6\",\"c\":true}"));

      t.flush();

      DBTests.waitForIndexFlush(t.getPath());
      // The table has only the index created above, so the first descriptor is "i1". This throws
      // if the list is empty.
      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }
    QueryCondition qc = MapRDBImpl.newCondition().is("a", QueryCondition.Op.NOT_EQUAL, 1).build();

    try ( JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);
          DocumentStream stream = i.find(qc)) {
      int count = 0;
      for (Document d : stream) {
        count++;
      }
      // Six rows, and only _id "1" has a equal to 1, so 5 remain. That count only holds if the
      // rows holding 2.04, "three", false, and no "a" at all (ids 5 and 6) are each in the index
      // and each satisfy NOT_EQUAL.
      Assert.assertEquals(5, count);
    }
  }

  @Test
  public void testOmniTypeArrayNotEquals() throws IOException, Exception {
    // Same table name as testOmniTypeNotEquals; createOrReplaceTable drops whatever that test left
    // behind, so the two tests must not run in parallel.
    String testTable = "testtable-testOmniTypeNotEquals";
    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a.b[].c", "x");
    }
    IndexDesc indexTableDesc = null;
    try (JsonTable t = DBTests.getTable(testTable)) {

      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"1\",\"a\":1}"));
      t.insertOrReplace("2", MapRDB.newDocument().set("a", MapRDB.newDocument().set("b", 1)).set("x", "Alex"));
      t.insertOrReplace("3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("b", MapRDB.newDocument().set("c", 1))).set("x", "Alex"));
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"4\",\"c\":true}"));

      t.flush();

      DBTests.waitForIndexFlush(t.getPath());
      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }
    QueryCondition qc = MapRDBImpl.newCondition().is("a.b[].c", QueryCondition.Op.NOT_EQUAL, 1).build();

    try ( JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);
          DocumentStream stream = i.find(qc)) {
      int count = 0;
      for (Document d : stream) {
        count++;
      }
      // Four rows, and only _id "3" holds 1 at a.b.c, so 3 remain. Rows where the path is missing
      // or resolves to a scalar (ids 1, 2, 4) still count as not equal.
      Assert.assertEquals(3, count);
    }
  }
                    

  @Ignore("https://issues.example/browse/MAPRDB-2148")
  @Test
  public void testSmokeComplexTypeWOBracket() throws IOException, Exception {
    String testTable = "testtable-testSmokeComplexTypeWOBracket";
    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a", "b");
    }
    IndexDesc indexTableDesc = null;
    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a1","Alex")).set("b", "Doe").set("c", "mapr1"));
      t.insertOrReplace("key2", MapRDB.newDocument().set("a", Arrays.asList("a2","b2","c2")).set("b", "Doe").set("c", "mapr2"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3","Alex3")).set("c", "mapr3"));
      t.insertOrReplace("key4", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a4","Alex4")).set("b", "Doe4"));
      t.insertOrReplace("key5", MapRDB.newDocument().set("a", "Alex5").set("b", MapRDB.newDocument().set("a5","Alex5")).set("c", "mapr5"));
      t.insertOrReplace("key6", MapRDB.newDocument().set("a", "Alex6").set("b", Arrays.asList("x6","y6","z6")).set("c", "mapr6"));
      t.insertOrReplace("key7", MapRDB.newDocument().set("b", MapRDB.newDocument().set("a7","Alex7")).set("c", "mapr7"));
      t.insertOrReplace("key8", MapRDB.newDocument().set("b", Arrays.asList("x8","y8","z8")).set("c", "mapr8"));

      t.flush();

      DBTests.waitForIndexFlush(t.getPath());
      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }
    Document doc = null;
    try ( JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
          DocumentStream stream = index.find()) {
      // The sets use Document equality, so identical rows for one key collapse into one. A size of
      // 1 means every row for that key is equal, not that only one was returned.
      Set<Document> docSet1 = new HashSet<Document>();
      Set<Document> docSet2 = new HashSet<Document>();
      Set<Document> docSet3 = new HashSet<Document>();
      Set<Document> docSet4 = new HashSet<Document>();
      Set<Document> docSet5 = new HashSet<Document>();
      Set<Document> docSet6 = new HashSet<Document>();
      Set<Document> docSet7 = new HashSet<Document>();
      Set<Document> docSet8 = new HashSet<Document>();
      Iterator<Document> itr = stream.iterator();

      while(itr.hasNext()) {
        doc = itr.next();
        if(doc.getIdString().equals("key1")) {
          docSet1.add(doc);
        } else if(doc.getIdString().equals("key2")) {
          docSet2.add(doc);
        } else if(doc.getIdString().equals("key3")) {
          docSet3.add(doc);
        } else if(doc.getIdString().equals("key4")) {
          docSet4.add(doc);
        } else if(doc.getIdString().equals("key5")) {
          docSet5.add(doc);
        } else if(doc.getIdString().equals("key6")) {
          docSet6.add(doc);
        } else if(doc.getIdString().equals("key7")) {
          docSet7.add(doc);
        } else if(doc.getIdString().equals("key8")) {
          docSet8.add(doc);
        }
      }

      // Without brackets, "a" is indexed as one whole value, so even key2's list yields a single
      // row per document.
      Assert.assertEquals(1, docSet1.size());
      Assert.assertEquals(1, docSet2.size());
      Assert.assertEquals(1, docSet3.size());
      Assert.assertEquals(1, docSet4.size());
      Assert.assertEquals(1, docSet5.size());
      Assert.assertEquals(1, docSet6.size());
      Assert.assertEquals(1, docSet7.size());
      Assert.assertEquals(1, docSet8.size());
      Assert.assertEquals(docSet1.iterator().next(), MapRDB.newDocument().set("_id", "key1").set("a", MapRDB.newDocument().set("a1", "Alex")).set("b", "Doe"));
      Assert.assertEquals(docSet2.iterator().next(), MapRDB.newDocument().set("_id", "key2").set("a", Arrays.asList("a2","b2","c2")).set("b", "Doe"));
      // key3 has no "b", so its index row carries only the indexed field. key7 and key8 have no
      // "a" yet still appear.
      Assert.assertEquals(docSet3.iterator().next(), MapRDB.newDocument().set("_id", "key3").set("a", MapRDB.newDocument().set("a3", "Alex3")));
      Assert.assertEquals(docSet4.iterator().next(), MapRDB.newDocument().set("_id", "key4").set("a", MapRDB.newDocument().set("a4", "Alex4")).set("b", "Doe4"));
      Assert.assertEquals(docSet5.iterator().next(), MapRDB.newDocument().set("_id", "key5").set("a", "Alex5").set("b", MapRDB.newDocument().set("a5", "Alex5")));
      Assert.assertEquals(docSet6.iterator().next(), MapRDB.newDocument().set("_id", "key6").set("a", "Alex6").set("b", Arrays.asList("x6","y6","z6")));
      Assert.assertEquals(docSet7.iterator().next(), MapRDB.newDocument().set("_id", "key7").set("b", MapRDB.newDocument().set("a7", "Alex7")));
      Assert.assertEquals(docSet8.iterator().next(), MapRDB.newDocument().set("_id", "key8").set("b", Arrays.asList("x8","y8","z8")));
    }
  }
        

  @Test
  public void testSmokeComplexTypeWBracket() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracket";
    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[]", "b");
    }
    IndexDesc indexTableDesc = null;
    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a1","Alex")).set("b", "Doe").set("c", "mapr1"));
      t.insertOrReplace("key2", MapRDB.newDocument().set("a", Arrays.asList("a2","b2","c2")).set("b", "Doe").set("c", "mapr2"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3","Alex3")).set("c", "mapr3"));
      t.insertOrReplace("key4", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a4","Alex4")).set("b", "Doe4"));
      t.insertOrReplace("key5", MapRDB.newDocument().set("a", "Alex5").set("b", MapRDB.newDocument().set("a5","Alex5")).set("c", "mapr5"));
      t.insertOrReplace("key6", MapRDB.newDocument().set("a", "Alex6").set("b", Arrays.asList("x6","y6","z6")).set("c", "mapr6"));
      t.insertOrReplace("key7", MapRDB.newDocument().set("b", MapRDB.newDocument().set("a7","Alex7")).set("c", "mapr7"));
      t.insertOrReplace("key8", MapRDB.newDocument().set("b", Arrays.asList("x8","y8","z8")).set("c", "mapr8"));

      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }
    Document doc = null;
    try ( JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
          DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find()) {
      Set<Document> docSet1 = new HashSet<Document>();
      Set<Document> docSet2 = new HashSet<Document>();
      Set<Document> docSet3 = new HashSet<Document>();
      Set<Document> docSet4 = new HashSet<Document>();
      Set<Document> docSet5 = new HashSet<Document>();
      Set<Document> docSet6 = new HashSet<Document>();
      Set<Document> docSet7 = new HashSet<Document>();
      Set<Document> docSet8 = new HashSet<Document>();
      Iterator<Document> itr = stream.iterator();

      while(itr.hasNext()) {
        doc = itr.next();
        if(doc.getIdString().equals("key1")) {
          docSet1.add(doc);
        } else if(doc.getIdString().equals("key2")) {
          docSet2.add(doc);
        } else if(doc.getIdString().equals("key3")) {
          docSet3.add(doc);
        } else if(doc.getIdString().equals("key4")) {
          docSet4.add(doc);
        } else if(doc.getIdString().equals("key5")) {
          docSet5.add(doc);
        } else if(doc.getIdString().equals("key6")) {
          docSet6.add(doc);
        } else if(doc.getIdString().equals("key7")) {
          docSet7.add(doc);
        } else if(doc.getIdString().equals("key8")) {
          docSet8.add(doc);
        }
      }

      Assert.assertEquals(1, docSet1.size());
      // With the "a[]" form, key2's three-element list gives one index row per element. The set
      // keeps three only because each row is distinct.
      Assert.assertEquals(3, docSet2.size());
      Assert.assertEquals(1, docSet3.size());
      Assert.assertEquals(1, docSet4.size());
      Assert.assertEquals(1, docSet5.size());
      Assert.assertEquals(1, docSet6.size());
      Assert.assertEquals(1, docSet7.size());
      Assert.assertEquals(1, docSet8.size());

      // Rows whose document has no "a" (key7, key8) still get an index row; their "$idx" holds
      // this marker as its single element.
      List<Object> listOfMissing = new ArrayList<Object>();
      listOfMissing.add("$JSONMISSINGVALUE");

      Assert.assertEquals(docSet1.iterator().next(), MapRDB.newDocument().set("_id", "key1").set(
                      "$idx", Arrays.asList(MapRDB.newDocument().set("a1", "Alex"))).set("b", "Doe"));

      // an array value yields one index row per element
      Document docSet2Exp1 = MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("a2")).set("b", "Doe");
      Document docSet2Exp2 = MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("b2")).set("b", "Doe");
      Document docSet2Exp3 = MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("c2")).set("b", "Doe");

      for (Document d : docSet2) {
        // The element rows may arrive in any order, so each row is matched against all three
        // expected forms rather than by position.
        Assert.assertTrue(d.equals(docSet2Exp1) || d.equals(docSet2Exp2) || d.equals(docSet2Exp3));
      }

      Assert.assertEquals(docSet3.iterator().next(), MapRDB.newDocument().set("_id", "key3").set("$idx", Arrays.asList(MapRDB.newDocument().set("a3", "Alex3"))));
      Assert.assertEquals(docSet4.iterator().next(), MapRDB.newDocument().set("_id", "key4").set("$idx", Arrays.asList(MapRDB.newDocument().set("a4", "Alex4"))).set("b", "Doe4"));
      Assert.assertEquals(docSet5.iterator().next(), MapRDB.newDocument().set("_id", "key5").set("$idx", Arrays.asList("Alex5")).set("b", MapRDB.newDocument().set("a5", "Alex5")));
      Assert.assertEquals(docSet6.iterator().next(), MapRDB.newDocument().set("_id", "key6").set("$idx", Arrays.asList("Alex6")).set("b", Arrays.asList("x6","y6","z6")));
      Assert.assertEquals(docSet7.iterator().next(), MapRDB.newDocument().set("_id", "key7").set("$idx", listOfMissing).set("b", MapRDB.newDocument().set("a7", "Alex7")));
      Assert.assertEquals(docSet8.iterator().next(), MapRDB.newDocument().set("_id", "key8").set("$idx", listOfMissing).set("b", Arrays.asList("x8","y8","z8")));
    }
  }
  

}
