/*
 * Exercises secondary indexes on JSON tables end to end. Each test creates an index by running the
 * cluster's index-add shell command, writes rows to the primary table, then reads the index table
 * through MapRDBImpl.getIndexTable and find with conditions, projections or decoded values.
 * startupBefore rebuilds a shared table before every test, with five fixture rows and one
 * three-field index, and cleanupAfter closes and deletes it; many tests also create tables of
 * their own. Every scan follows the same order: write, flush, DBTests.waitForIndexFlush, then
 * read. The static fields table and tableIndexList are shared state, and createIndex overwrites
 * tableIndexList each time it runs.
 */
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
import java.util.Map;
import com.galvitor.db.impl.CommitContextHelper;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.fs.jni.IndexSyncStateTracker;
import org.apache.hadoop.fs.Path;
import org.ojai.store.DocumentMutation;
import com.galvitor.db.exceptions.AccessDeniedException;
import com.galvitor.fs.proto.Dbserver;
import java.util.NoSuchElementException;
import org.ojai.Value;
import org.ojai.types.ODate;
import org.ojai.types.OTimestamp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import com.galvitor.db.MetaTable;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import org.ojai.types.OTime;
import static org.junit.Assert.assertTrue;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.index.IndexFieldDesc;
import static org.ojai.Value.Type.INT;
import static org.ojai.Value.Type.STRING;
import static org.ojai.store.QueryCondition.Op.EQUAL;
import static org.ojai.store.QueryCondition.Op.GREATER;
import static org.ojai.store.QueryCondition.Op.GREATER_OR_EQUAL;
import static org.ojai.store.QueryCondition.Op.LESS;
import static org.ojai.store.QueryCondition.Op.LESS_OR_EQUAL;
import static org.junit.Assert.assertNull;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.Constants;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.fs.FSTests;
import java.nio.ByteBuffer;
import com.galvitor.db.Admin;
import com.galvitor.fs.utils.ssh.RunCommand;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.fs.jni.MapRConstants;
import org.ojai.json.Json;

/**
 * Categorized as an integration test: indexes are made by running an external command through
 * TestCluster, and every check reads real table and index data, so no step of the index path is
 * replaced by a stub.
 */
@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {
  private final static Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

  /**
   * getSimpleName() yields "TestIndexTable", so the table name is "testtable-TestIndexTable" and
   * the index name is "testindex-TestIndexTable". The ACE tests and
   * testIndexScanExcludeId_MAPRDB_1106 spell these strings literally, so they keep pointing at the
   * fixture only while this class name and these prefixes stay as they are.
   */
  private static final String TABLE_NAME = "testtable-" + TestIndexTable.class.getSimpleName();
  private static final String INDEX_NAME = "testindex-" + TestIndexTable.class.getSimpleName();

  /**
   * Handle to the fixture table, reassigned in every startupBefore and closed in cleanupAfter. The
   * two testUpdateTime tests replace it with a table of another name, and removeUnneededRow and
   * the condition tests write straight through it.
   */
  private static JsonTable table;
  /**
   * Index list last fetched by startupBefore or by createIndex. testSimpleScan,
   * testConditionFilterString and the ACE tests take its first element as the fixture index; that
   * holds only because they read it before any createIndex call in the same test.
   */
  private static Collection<IndexDesc> tableIndexList;

  /**
   * Builds and runs the index-add command, waits for the schema change, then searches the fresh
   * index list for indexName and returns its descriptor, or null if no index of that name is
   * listed. As a side effect it replaces the shared tableIndexList with that list. The hashed flag
   * and the partition count reach the command only when isHashed is true.
   */
  private IndexDesc createIndex(JsonTable tab, String indexName, String indexedFields, String nonIndexedFields,
      boolean isHashed, int numHashPartitions) throws Exception {
    // For createIndex(tab, "i1", "a", "b", true, 4) the command ends in "-index i1 -indexedfields
    // a -includedfields b -hashed true -numhashpartitions 4". A null nonIndexedFields drops the
    // -includedfields option entirely. Field lists are passed verbatim, so callers add any quoting
    // themselves, as the $CAST specs do.
    String indexCreateCommand = "maprcli table index add  -path " + tab.getPath() +
            " -index " + indexName +
            " -indexedfields " + indexedFields +
            (nonIndexedFields == null ? "" : " -includedfields " + nonIndexedFields) +
            (isHashed ? " -hashed true -numhashpartitions " + Integer.toString(numHashPartitions) : "");
    // The wait sits between running the command and listing indexes, so the lookup below reads the
    // schema as it stands after the add; listing first could miss the new index.
    TestCluster.runCommand(indexCreateCommand);
    DBTests.waitForSchemaUpdate();

    // Assigned to the static field, not a local: after any createIndex call the shared list
    // describes tab's indexes rather than the fixture table's.
    tableIndexList = DBTests.admin().getTableIndexes(tab.getPath(), true);
    for (IndexDesc idx : tableIndexList) {
      if (idx.getIndexName().equals(indexName)) {
        return idx;
      }
    }
    // Reached when no listed index has the requested name. The hashed-index tests check for this
    // null and fall back to waiting and calling getIndex.
    return null;
  }

  /**
   * Non-hashed shorthand that passes false and 0; since isHashed is false, the partition count
   * never enters the command.
   */
  private IndexDesc createIndex(JsonTable tab, String indexName, String indexedFields, String nonIndexedFields)
      throws Exception {
    return createIndex(tab, indexName, indexedFields, nonIndexedFields, false, 0);
  }

  /**
   * Looks an index up by name without running any command and without touching tableIndexList.
   * Returns null when the table has no index of that name, which unsupportedArrayIndexesShouldFail
   * asserts after a rejected add.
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
   * Deletes the five fixture rows written by startupBefore, user001 to user005, and flushes. Tests
   * that count or order every index entry call it first, so they see only the rows they write
   * themselves.
   */
  private void removeUnneededRow() {
    table.delete("user001");
    table.delete("user002");
    table.delete("user003");
    table.delete("user004");
    table.delete("user005");
    table.flush();
  }

  /**
   * Runs before each test: recreates the fixture table with three column families and five split
   * keys, adds the three-field index, records the index list and inserts five rows. The index
   * exists before the rows are written, so the rows reach it through ordinary writes rather than
   * through an initial build.
   */
  @Before
  public void startupBefore() throws Exception {
    // Maps each column family name to the field path it holds: cf1 for a.b, cf2 for x.y, cf3 for
    // x.y.z. The fixture documents write none of these paths.
    HashMap<String,String> cfMap = new HashMap<String, String>();
    cfMap.put("cf1", "a.b");
    cfMap.put("cf2", "x.y");
    cfMap.put("cf3", "x.y.z");
    
    // Each fixture row key doubles as a split key, so the table is pre-split at user001 through
    // user005.
    String[] splitKeys = new String[] {"user001", "user002", "user003", "user004", "user005"};
    
    table = DBTests.createOrReplaceTable(TABLE_NAME, cfMap, splitKeys);

    // Turns the BUFFERWRITE option off on this handle before any write; most tests that create
    // their own tables do the same right after creating them.
    table.setOption(Table.TableOption.BUFFERWRITE, false);

    // Three indexed fields, in the order name.last, name.first, salary, with age as an included
    // field. All three are ascending, though spelled three ways (1, ASC, asc). testSimpleScan's
    // expected row order follows name.last ascending.
    String indexCreateCommand = "maprcli table index add" +
            " -path " + table.getPath() +
            " -index " + INDEX_NAME +
            " -indexedfields name.last:1,name.first:ASC,salary:asc" +
            " -includedfields age";
    TestCluster.runCommand(indexCreateCommand);
    DBTests.waitForSchemaUpdate();
    
    // Fetched once per test. On this freshly created table the fixture index is the only one, so
    // its first element is that index.
    tableIndexList = DBTests.admin().getTableIndexes(table.getPath(), true);

    // Fixture ages are 43, 12, 87, 56 and 54, and salaries are 43000, 340000, 9999999, 7 and 123,
    // for user001 to user005. Their last names sort as user005, user003, user004, user001,
    // user002, which is the index order several tests assert.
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
    // Flushes before waiting on the index, so the wait starts only after the fixture writes have
    // been pushed out; the tests then scan the index straight away.
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
  }

  /**
   * Runs after each test: closes whatever handle the static field holds and deletes the fixture
   * table by name. Tables that individual tests create under other names are left in place.
   */
  @After
  public void cleanupAfter() throws IOException, Exception {
    if (table != null) {
      table.close();
      DBTests.deleteTables(TABLE_NAME);
    }
  }

  /**
   * Indexes a with b included and writes six rows whose a is 1, 2.04, "three", false, or absent
   * (rows 5 and 6). It then scans the index with a != 1. Only row 1 is excluded, giving 6 - 1 = 5:
   * values of other types and rows without a all satisfy NOT_EQUAL.
   */
  @Test
  public void testOmniTypeNotEquals() throws IOException, Exception {
    String testTable = "testtable-testOmniTypeNotEquals";
    // try-with-resources closes the creating handle before rows are written through a second
    // handle from getTable; the index was added by command while the first handle was still open.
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
      // The table was just recreated with a single index, so the first listed descriptor is i1.
      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }
    QueryCondition qc = MapRDBImpl.newCondition().is("a", QueryCondition.Op.NOT_EQUAL, 1).build();

    // The index table and its stream share one try block, so both are closed even if the count
    // assertion fails.
    try ( JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);
          DocumentStream stream = i.find(qc)) {
      int count = 0;
      for (Document d : stream) {
        count++;
      }
      Assert.assertEquals(5, count);
    }
  }

  /**
   * Same pattern on the array path a.b[].c. Row 1 has a scalar a, row 2 has a.b = 1, row 3 has
   * a.b.c = 1, and row 4 lacks a. Only row 3 holds 1 on the indexed path, so NOT_EQUAL 1 returns
   * the other three.
   */
  @Test
  public void testOmniTypeArrayNotEquals() throws IOException, Exception {
    String testTable = "testtable-testOmniTypeNotEquals";
    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      // a.b[].c marks b as an array level, yet the rows below store b as a scalar or a map. The
      // expected count of 3 shows such rows, and rows lacking a, still get entries.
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
      Assert.assertEquals(3, count);
    }
  }
                    

  /**
   * Indexes a without brackets, with b included, and scans the whole index. Each of the eight rows
   * must yield exactly one entry holding _id plus whichever of a and b it has; the non-indexed
   * field c is dropped. Without brackets an array value such as key2's list is kept whole rather
   * than split into elements.
   */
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
      // The rows cover every mix: a as map, list or string; b as string, map or list; and either
      // field missing (key3 lacks b, key7 and key8 lack a).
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
      // One set per row key collects that row's index entries. The size checks then count entries
      // per row, and any id outside key1..key8 falls through the if-chain uncounted.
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
      Assert.assertEquals(1, docSet2.size());
      Assert.assertEquals(1, docSet3.size());
      Assert.assertEquals(1, docSet4.size());
      Assert.assertEquals(1, docSet5.size());
      Assert.assertEquals(1, docSet6.size());
      Assert.assertEquals(1, docSet7.size());
      Assert.assertEquals(1, docSet8.size());
      // Expected entries mirror each row minus c: key1 keeps map a and string b, and key3 has no
      // b, so its entry holds only _id and a.
      Assert.assertEquals(docSet1.iterator().next(), MapRDB.newDocument().set("_id", "key1").set("a", MapRDB.newDocument().set("a1", "Alex")).set("b", "Doe"));
      Assert.assertEquals(docSet2.iterator().next(), MapRDB.newDocument().set("_id", "key2").set("a", Arrays.asList("a2","b2","c2")).set("b", "Doe"));
      Assert.assertEquals(docSet3.iterator().next(), MapRDB.newDocument().set("_id", "key3").set("a", MapRDB.newDocument().set("a3", "Alex3")));
      Assert.assertEquals(docSet4.iterator().next(), MapRDB.newDocument().set("_id", "key4").set("a", MapRDB.newDocument().set("a4", "Alex4")).set("b", "Doe4"));
      Assert.assertEquals(docSet5.iterator().next(), MapRDB.newDocument().set("_id", "key5").set("a", "Alex5").set("b", MapRDB.newDocument().set("a5", "Alex5")));
      Assert.assertEquals(docSet6.iterator().next(), MapRDB.newDocument().set("_id", "key6").set("a", "Alex6").set("b", Arrays.asList("x6","y6","z6")));
      Assert.assertEquals(docSet7.iterator().next(), MapRDB.newDocument().set("_id", "key7").set("b", MapRDB.newDocument().set("a7", "Alex7")));
      Assert.assertEquals(docSet8.iterator().next(), MapRDB.newDocument().set("_id", "key8").set("b", Arrays.asList("x8","y8","z8")));
    }
  }
        

  /**
   * Same eight rows as the unbracketed test, but a[] splits arrays. Decoded entries carry the
   * indexed value in an $idx list with b beside it, key2 yields three entries (one per element),
   * and rows without a get the $JSONMISSINGVALUE placeholder.
   */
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
      // key2 has three entries because its a is a three-element list. Every other row has one,
      // since a map, a string or a missing value counts as a single element.
      Assert.assertEquals(3, docSet2.size());
      Assert.assertEquals(1, docSet3.size());
      Assert.assertEquals(1, docSet4.size());
      Assert.assertEquals(1, docSet5.size());
      Assert.assertEquals(1, docSet6.size());
      Assert.assertEquals(1, docSet7.size());
      Assert.assertEquals(1, docSet8.size());

      // Placeholder the decoded $idx holds for a row that lacks the indexed field; key7 and key8
      // have no a.
      List<Object> listOfMissing = new ArrayList<Object>();
      listOfMissing.add("$JSONMISSINGVALUE");

      Assert.assertEquals(docSet1.iterator().next(), MapRDB.newDocument().set("_id", "key1").set(
                      "$idx", Arrays.asList(MapRDB.newDocument().set("a1", "Alex"))).set("b", "Doe"));

      // an array value yields one index row per element
      Document docSet2Exp1 = MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("a2")).set("b", "Doe");
      Document docSet2Exp2 = MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("b2")).set("b", "Doe");
      Document docSet2Exp3 = MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("c2")).set("b", "Doe");

      // Each of the three distinct entries in the set must equal one of the three expected
      // documents. Together with the set size of 3 asserted above, that means a2, b2 and c2 each
      // appear exactly once.
      for (Document d : docSet2) {
        Assert.assertTrue(d.equals(docSet2Exp1) || d.equals(docSet2Exp2) || d.equals(docSet2Exp3));
      }

      Assert.assertEquals(docSet3.iterator().next(), MapRDB.newDocument().set("_id", "key3").set("$idx", Arrays.asList(MapRDB.newDocument().set("a3", "Alex3"))));
      Assert.assertEquals(docSet4.iterator().next(), MapRDB.newDocument().set("_id", "key4").set("$idx", Arrays.asList(MapRDB.newDocument().set("a4", "Alex4"))).set("b", "Doe4"));
      // A scalar a is wrapped in the one-slot $idx list just like a single array element; b stays
      // whole because it is only included.
      Assert.assertEquals(docSet5.iterator().next(), MapRDB.newDocument().set("_id", "key5").set("$idx", Arrays.asList("Alex5")).set("b", MapRDB.newDocument().set("a5", "Alex5")));
      Assert.assertEquals(docSet6.iterator().next(), MapRDB.newDocument().set("_id", "key6").set("$idx", Arrays.asList("Alex6")).set("b", Arrays.asList("x6","y6","z6")));
      // For rows without a, the $idx slot holds the missing-value marker while b is still carried
      // as an included field.
      Assert.assertEquals(docSet7.iterator().next(), MapRDB.newDocument().set("_id", "key7").set("$idx", listOfMissing).set("b", MapRDB.newDocument().set("a7", "Alex7")));
      Assert.assertEquals(docSet8.iterator().next(), MapRDB.newDocument().set("_id", "key8").set("$idx", listOfMissing).set("b", Arrays.asList("x8","y8","z8")));
    }
  }

  /**
   * Adds key9, whose a is the plain string "b2", then queries a[] == "b2". The expected hits are
   * key2, through one element of its list, and key9, through its scalar. Every other row is
   * filtered out, and so are the other two entries of key2.
   */
  @Test
  public void testSmokeComplexTypeWBracketCond() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketCond";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[]", "b");
    }

    Document doc = null;
    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a1", "Alice")).set("b", "Smith").set("c", "mapr1"));
      t.insertOrReplace("key2", MapRDB.newDocument().set("a", Arrays.asList("a2", "b2", "c2")).set("b", "Smith").set("c", "mapr2"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.insertOrReplace("key4", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a4", "Alice4")).set("b", "Smith4"));
      t.insertOrReplace("key5", MapRDB.newDocument().set("a", "Alice5").set("b", MapRDB.newDocument().set("a5", "Alice5")).set("c", "mapr5"));
      t.insertOrReplace("key6", MapRDB.newDocument().set("a", "Alice6").set("b", Arrays.asList("x6", "y6", "z6")).set("c", "mapr6"));
      t.insertOrReplace("key7", MapRDB.newDocument().set("b", MapRDB.newDocument().set("a7", "Alice7")).set("c", "mapr7"));
      t.insertOrReplace("key8", MapRDB.newDocument().set("b", Arrays.asList("x8", "y8", "z8")).set("c", "mapr8"));
      // key9 stores "b2" as a scalar, the same text as one of key2's array elements.
      t.insertOrReplace("key9", MapRDB.newDocument().set("a", "b2"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    // The index handle and the stream are both final resources of one try block; the condition is
    // built inline on the bracketed path a[].
    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().is("a[]", QueryCondition.Op.EQUAL, "b2").build())) {

      Set<Document> docSet1 = new HashSet<>();
      Set<Document> docSet2 = new HashSet<>();
      Set<Document> docSet3 = new HashSet<>();
      Set<Document> docSet4 = new HashSet<>();
      Set<Document> docSet5 = new HashSet<>();
      Set<Document> docSet6 = new HashSet<>();
      Set<Document> docSet7 = new HashSet<>();
      Set<Document> docSet8 = new HashSet<>();
      Set<Document> docSet9 = new HashSet<>();

      Iterator<Document> itr = stream.iterator();
      while (itr.hasNext()) {
        doc = itr.next();
        if (doc.getIdString().equals("key1")) {
          docSet1.add(doc);
        } else if (doc.getIdString().equals("key2")) {
          docSet2.add(doc);
        } else if (doc.getIdString().equals("key3")) {
          docSet3.add(doc);
        } else if (doc.getIdString().equals("key4")) {
          docSet4.add(doc);
        } else if (doc.getIdString().equals("key5")) {
          docSet5.add(doc);
        } else if (doc.getIdString().equals("key6")) {
          docSet6.add(doc);
        } else if (doc.getIdString().equals("key7")) {
          docSet7.add(doc);
        } else if (doc.getIdString().equals("key8")) {
          docSet8.add(doc);
        } else if (doc.getIdString().equals("key9")) {
          docSet9.add(doc);
        }
      }

      Assert.assertEquals(0, docSet1.size());
      Assert.assertEquals(1, docSet2.size());
      Assert.assertEquals(0, docSet3.size());
      Assert.assertEquals(0, docSet4.size());
      Assert.assertEquals(0, docSet5.size());
      Assert.assertEquals(0, docSet6.size());
      Assert.assertEquals(0, docSet7.size());
      Assert.assertEquals(0, docSet8.size());
      Assert.assertEquals(1, docSet9.size());

      // key2's surviving entry is the one whose $idx holds "b2", with b carried along. key9 has no
      // b, so its entry holds only _id and $idx.
      Assert.assertEquals(docSet2.iterator().next(),
          MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("b2")).set("b", "Smith"));
      Assert.assertEquals(docSet9.iterator().next(),
          MapRDB.newDocument().set("_id", "key9").set("$idx", Arrays.asList("b2")));
    }
  }

  /**
   * Indexes a[].qqq where a is a map, not a list, in both rows. A query for qqq == "Alice" must
   * still find key1 and skip key3, whose a has no qqq.
   */
  @Ignore("https://issues.example/browse/MAPRDB-2132")
  @Test
  public void testSmokeComplexTypeWBracketDotCond() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketCond";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", "Alice")).set("b", "Smith").set("c", "mapr1"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().is("a[].qqq", QueryCondition.Op.EQUAL, "Alice").build())) {

      int count = 0;
      // Every returned entry must belong to key1, and the count must be exactly 1; an empty result
      // fails the count check rather than the loop.
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }

      Assert.assertEquals(1, count);
    }
  }

  /**
   * key1 stores qqq as the one-element list ["alice"], and the condition compares a[].qqq with
   * that whole list, expecting exactly key1.
   */
  @Test
  public void testSmokeComplexTypeListEquals() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeListEquals";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", Arrays.asList("alice"))).set("b", "Smith").set("c", "mapr1"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().equals("a[].qqq", Arrays.asList("alice")).build())) {

      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }

      Assert.assertEquals(1, count);
    }
  }

  /**
   * Equality on a map value. key1's qqq is a map holding smith -> {elm, mapr}, and the query
   * supplies the same content with the inner fields in the other order (mapr before elm). A match
   * shows that field order inside the map does not affect equality.
   */
  @Test
  public void testSmokeComplexTypeMapEquals() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeMapEquals";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      // Because of where the parentheses close, b and c are set inside the map under a, next to
      // qqq, rather than at the document's top level.
      t.insertOrReplace("key1",
          MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", MapRDB.newDocument()
              .set("smith", MapRDB.newDocument().set("elm", "ave").set("mapr", "alice"))).set("b", "Smith").set("c", "mapr1")));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    // The Document is cast to Map to select the equals overload that takes a map value.
    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().equals("a[].qqq",
                 (Map) MapRDB.newDocument().set("smith", MapRDB.newDocument().set("mapr", "alice").set("elm", "ave"))).build())) {

      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }

      Assert.assertEquals(1, count);
    }
  }

  /**
   * An and() with a single child must behave like the bare condition: key1 has a.qqq = "Alice" and
   * is the only expected hit.
   */
  @Test
  public void testSmokeComplexTypeWBracketDotCondElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketCond";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      // xxx is neither indexed nor included, so it plays no part in the index; key3's a lacks qqq.
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", "Alice")).set("xxx", "Smith").set("c", "mapr1"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().and().is("a[].qqq", QueryCondition.Op.EQUAL, "Alice").close().build())) {

      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }

      Assert.assertEquals(1, count);
    }
  }

  /**
   * Two indexed paths under the same array a[], the second ending in its own array level zzz[].
   * key1 stores both as scalars in a map, and a nested and of qqq == "Alice" and zzz[] == "gene"
   * must match it once.
   */
  @Test
  public void testSmokeComplexTypeWBracketNestElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketNestElementAnd";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq,a[].zzz[]", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", "Alice").set("zzz", "gene")).set("xxx", "Smith").set("c", "mapr1"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    // Builder nesting is and(qqq == Alice, and(zzz[] == gene)), so two close() calls end the inner
    // and the outer group before build().
    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().and().is("a[].qqq", QueryCondition.Op.EQUAL, "Alice").and().is("a[].zzz[]", QueryCondition.Op.EQUAL, "gene").close().close().build())) {

      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }

      Assert.assertEquals(1, count);
    }
  }

  /**
   * and(qqq == "Alice", or(zzz == "gene")): both branches hold for key1, and neither can hold for
   * key3, whose a has only a3.
   */
  @Test
  public void testSmokeComplexTypeWBracketOrUnderElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketOrUnderElementAnd";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq,a[].zzz", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", "Alice").set("zzz", "gene")).set("xxx", "Smith").set("c", "mapr1"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().and().is("a[].qqq", QueryCondition.Op.EQUAL, "Alice").or().is("a[].zzz", QueryCondition.Op.EQUAL, "gene").close().close().build())) {

      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }

      Assert.assertEquals(1, count);
    }
  }

  /**
   * Combines an equality on qqq with an inner and that wraps an or over two zzz values; the
   * assertions expect key1 once.
   */
  @Test
  public void testSmokeComplexTypeWBracketAndUnderElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketAndUnderElementAnd";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq,a[].zzz", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", "Alice").set("zzz", "gene")).set("xxx", "Smith").set("c", "mapr1"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    // The three close() calls end, in order, the or, the inner and, and the outer and.
    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().and().is("a[].qqq", QueryCondition.Op.EQUAL, "Alice1").and().or().
                 is("a[].zzz", QueryCondition.Op.EQUAL, "gene").is("a[].zzz", QueryCondition.Op.EQUAL, "gene1").close().close().close().build())) {

      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }

      Assert.assertEquals(1, count);
    }
  }

  /**
   * xxx[][] marks a list of lists. key1 stores [["alice"]], and matching the innermost element
   * must return key1 once; key3 has no xxx.
   */
  @Test
  public void testSmokeComplexTypeWBracketMultiDimensionElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketMultiDimensionElementAnd";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "xxx[][]", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", "Alice")).set("xxx", Arrays.asList(Arrays.asList("alice"))).set("c", "mapr1"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().and().is("xxx[][]", QueryCondition.Op.EQUAL, "alice").close().build())) {

      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }

      Assert.assertEquals(1, count);
    }
  }


  /**
   * Composite index over two paths of the same array, a[].b and a[].c. key1 has two elements, one
   * of them {b: ab2, c: ac2}, and key2 holds that pair as a plain map. The and over both
   * equalities should return each of those two rows once and never key3.
   */
  @Ignore ("Enable after MAPRDB-845 is fixed, also https://issues.example/browse/MAPRDB-2139")
  @Test
  public void testSmokeComplexTypeCompositeWBracketDotCondElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketCond";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].b,a[].c", null);
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", Arrays.asList(MapRDB.newDocument().set("b", "ab1").set("c", "ac1"),
          MapRDB.newDocument().set("b", "ab2").set("c", "ac2"))).set("xxx", "Smith").set("c", "mapr1"));
      t.insertOrReplace("key2", MapRDB.newDocument().set("a", MapRDB.newDocument().set("b", "ab2").set("c", "ac2")).set("c", "mapr3"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().and().is("a[].b", QueryCondition.Op.EQUAL, "ab2").
                 is("a[].c", QueryCondition.Op.EQUAL, "ac2").close().build())) {

      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertTrue(id.compareTo("key1") == 0 || id.compareTo("key2") == 0);
        count++;
      }

      Assert.assertEquals(2, count);
    }
  }

  /**
   * Mixes the bracketed path a[].b with the plain path a.c and reads every decoded entry. The
   * expected total of 4 is two entries for key1's two-element array plus one each for key2 and
   * key3. key3, which has neither path, gets the missing marker in both slots.
   */
  @Ignore("MAPRDB-1063 tracking this test")
  @Test
  public void testSmokeComplexTypeCompositeBracketAndScalar() throws Exception {

    final String testTable = "testtable-testSmokeComplexTypeWBracketCond";
    try(JsonTable t = DBTests.createOrReplaceTable(testTable)){
      t.setOption(Table.TableOption.BUFFERWRITE, false);

      createIndex(t, "i1", "a[].b,a.c", null);
    }

    IndexDesc indexTableDesc = null;
    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1", 
          MapRDB.newDocument()
            .set("a", Arrays.asList(MapRDB.newDocument().set("b", "ab1").set("c", "ac1"), MapRDB.newDocument().set("b", "ab2").set("c", "ac2"))
          ).set("xxx", "Brandt").set("c", "mapr1"));
      t.insertOrReplace("key2", 
          MapRDB.newDocument()
            .set("a", MapRDB.newDocument().set("b", "ab2").set("c", "ac2")
          ).set("c", "mapr3"));
      t.insertOrReplace("key3", 
          MapRDB.newDocument()
            .set("a", MapRDB.newDocument().set("a3", "Walter3")
          ).set("c", "mapr3"));

      t.flush();
      DBTests.waitForIndexFlush(t.getPath());

      Path p = t.getPath();
      Iterator<IndexDesc> idxItr = DBTests.admin().getTableIndexes(p, true).iterator();
      indexTableDesc = idxItr.next();
    }

    try (JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = ((MapRDBIndexImpl)index)
            .setDecodeIndexValues(true).find()) {
      int count = 0;
      for (Document doc : stream) {
        if(doc.getIdString().equals("key1")){
          // key1's entries may arrive in either element order, so each is accepted if its first
          // slot is ab1 or ab2; the second slot is the missing marker in both cases.
          Assert.assertTrue(doc.equals(MapRDB.newDocument().set("_id", "key1").set("$idx", Arrays.asList(new String("ab1"), "$JSONMISSINGVALUE"))) || 
              doc.equals(MapRDB.newDocument().set("_id", "key1").set("$idx", Arrays.asList(new String("ab2"), "$JSONMISSINGVALUE"))));
        }
        else if(doc.getIdString().equals("key2")){
          Assert.assertEquals(doc, MapRDB.newDocument().set("_id", "key2").set("a", MapRDB.newDocument().set("c", "ac2")).set("$idx", Arrays.asList(new String("ab2"), new String("ac2"))));
        }
        else {
          Assert.assertEquals(doc, MapRDB.newDocument().set("_id", "key3").set("$idx", Arrays.asList("$JSONMISSINGVALUE", "$JSONMISSINGVALUE")));
        }
        count++;
      }

      Assert.assertEquals(4, count);
    }
  }

  /**
   * Same query as testSmokeComplexTypeWBracketDotCond, but with the single condition wrapped in
   * and(); the handles are opened and closed by hand instead of with try-with-resources.
   */
  @Ignore("https://issues.example/browse/MAPRDB-2150")
  @Test
  public void testSmokeComplexTypeWBracketDotCondAnd() throws Exception {

    final String testTable = "testtable-testSmokeComplexTypeWBracketCond";
    JsonTable t = DBTests.createOrReplaceTable(testTable);
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    
    createIndex(t, "i1", "a[].qqq", "b");
    t.close();

    IndexDesc indexTableDesc = null;
    t = DBTests.getTable(testTable);
    t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", "Walter")).set("xxx", "Brandt").set("c", "mapr1"));
    t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Walter3")).set("c", "mapr3"));

    t.flush();
    DBTests.waitForIndexFlush(t.getPath());

    Path p = t.getPath();
    Iterator<IndexDesc> idxItr = DBTests.admin().getTableIndexes(p, true).iterator();
    indexTableDesc = idxItr.next();

    t.close();

    JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);

    try (DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(MapRDBImpl.newCondition().and().is("a[].qqq", QueryCondition.Op.EQUAL, "Walter").close().build())){
      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString(); 
        Assert.assertEquals(id, "key1");
        count++;
      }
      Assert.assertEquals(1, count);
    }

    // The index handle opened above is closed only after the stream's try block ends.
    index.close();
  }

  /**
   * Composite of the bracketed a[] and the plain b, with c included. Each decoded entry holds a
   * two-slot $idx (a's element, then b's value) plus the row's b and c as stored. key2's
   * three-element a gives three entries, all sharing the same b.
   */
  @Test
  public void testSmokeComplexTypeWBracketComposite() throws Exception {

    final String testTable = "testtable-testSmokeComplexTypeWBracketComposite";
    JsonTable t = DBTests.createOrReplaceTable(testTable);
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    
    createIndex(t, "i1", "a[],b", "c");
    t.close();

    IndexDesc indexTableDesc = null;
    t = DBTests.getTable(testTable);
    t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a1", "Walter")).set("b", "Brandt").set("c", "mapr1"));
    t.insertOrReplace("key2", MapRDB.newDocument().set("a", Arrays.asList("a2", "b2", "c2")).set("b", "Brandt").set("c", "mapr2"));
    t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Walter3")).set("c", "mapr3"));
    t.insertOrReplace("key4", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a4", "Walter4")).set("b", "Brandt4"));
    t.insertOrReplace("key5", MapRDB.newDocument().set("a", "Walter5").set("b", MapRDB.newDocument().set("a5", "Walter5")).set("c", "mapr5"));
    t.insertOrReplace("key6", MapRDB.newDocument().set("a", "Walter6").set("b", Arrays.asList("x6", "y6", "z6")).set("c", "mapr6"));
    t.insertOrReplace("key7", MapRDB.newDocument().set("b", MapRDB.newDocument().set("a7", "Walter7")).set("c", "mapr7"));
    t.insertOrReplace("key8", MapRDB.newDocument().set("b", Arrays.asList("x8", "y8", "z8")).set("c", "mapr8"));

    t.flush();
    // Passes an explicit 240000 to the wait, where most other tests use the one-argument form.
    DBTests.waitForIndexFlush(t.getPath(), 240000);

    Path p = t.getPath();
    Iterator<IndexDesc> idxItr = DBTests.admin().getTableIndexes(p, true).iterator();
    indexTableDesc = idxItr.next();

    // Each element of the array in "a" yields its own index entry, so key2 has three;
    // a missing field is indexed as $JSONMISSINGVALUE.

    JsonTable i = null;

    // i starts null and is closed in finally only if getIndexTable succeeded, so a failure to open
    // the index does not turn into a NullPointerException.
    Document doc = null;
    try {
      i = MapRDBImpl.getIndexTable(indexTableDesc);
      try (DocumentStream stream = ((MapRDBIndexImpl)i).setDecodeIndexValues(true).find(); ) {

        Set<Document> docSet1 = new HashSet<Document>();
        Set<Document> docSet2 = new HashSet<Document>();
        Set<Document> docSet3 = new HashSet<Document>();
        Set<Document> docSet4 = new HashSet<Document>();
        Set<Document> docSet5 = new HashSet<Document>();
        Set<Document> docSet6 = new HashSet<Document>();
        Set<Document> docSet7 = new HashSet<Document>();
        Set<Document> docSet8 = new HashSet<Document>();

        Iterator<Document> itr = stream.iterator();
        while (itr.hasNext()) {
          doc = itr.next();
          if(doc.getIdString().equals("key1"))
          {
            docSet1.add(doc);
          }
          else if(doc.getIdString().equals("key2"))
          {
            docSet2.add(doc); 
          }
          else if(doc.getIdString().equals("key3"))
          {
            docSet3.add(doc);   
          }
          else if(doc.getIdString().equals("key4"))
          {
            docSet4.add(doc);   
          }
          else if(doc.getIdString().equals("key5"))
          {
            docSet5.add(doc);   
          }
          else if(doc.getIdString().equals("key6"))
          {
            docSet6.add(doc);   
          }
          else if(doc.getIdString().equals("key7"))
          {
            docSet7.add(doc);   
          }
          else if(doc.getIdString().equals("key8"))
          {
            docSet8.add(doc);   
          }
        }

        Assert.assertEquals(1, docSet1.size());
        // Three entries for key2, one per element of its a; one each for the rest.
        Assert.assertEquals(3, docSet2.size());
        Assert.assertEquals(1, docSet3.size());
        Assert.assertEquals(1, docSet4.size());
        Assert.assertEquals(1, docSet5.size());
        Assert.assertEquals(1, docSet6.size());
        Assert.assertEquals(1, docSet7.size());
        Assert.assertEquals(1, docSet8.size());

        // b appears twice in the expected key1 entry: once in $idx as the indexed value and once
        // as a top-level field, next to the included c.
        Assert.assertEquals(docSet1.iterator().next(), MapRDB.newDocument().set("_id","key1").set("$idx",Arrays.asList(MapRDB.newDocument().set("a1", "Walter"), "Brandt")).set("b", "Brandt").set("c", "mapr1"));

        Document docSet2Exp1 =  MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("a2", "Brandt")).set("b", "Brandt").set("c", "mapr2");
        Document docSet2Exp2 =  MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("b2", "Brandt")).set("b", "Brandt").set("c", "mapr2");
        Document docSet2Exp3 =  MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("c2", "Brandt")).set("b", "Brandt").set("c", "mapr2");
        for(Document d : docSet2){
          Assert.assertTrue(d.equals(docSet2Exp1) ||
            d.equals(docSet2Exp2) ||
            d.equals(docSet2Exp3));
        }

        // key3 has no b, so its $idx second slot is the missing marker and the entry has no b
        // field; c is still carried.
        Assert.assertEquals(docSet3.iterator().next(), MapRDB.newDocument().set("_id","key3").set("$idx",Arrays.asList(MapRDB.newDocument().set("a3", "Walter3"), "$JSONMISSINGVALUE")).set("c", "mapr3"));
        // key4 has b but no c, so only b accompanies $idx.
        Assert.assertEquals(docSet4.iterator().next(), MapRDB.newDocument().set("_id","key4").set("$idx",Arrays.asList(MapRDB.newDocument().set("a4", "Walter4"), "Brandt4")).set("b", "Brandt4"));
        // b without brackets is indexed whole, so key5's map and key6's list each fill one $idx
        // slot unchanged and cause no extra entries.
        Assert.assertEquals(docSet5.iterator().next(), MapRDB.newDocument().set("_id","key5").set("$idx",Arrays.asList("Walter5", MapRDB.newDocument().set("a5", "Walter5"))).set("b", MapRDB.newDocument().set("a5", "Walter5")).set("c", "mapr5"));
        Assert.assertEquals(docSet6.iterator().next(), MapRDB.newDocument().set("_id","key6").set("$idx",Arrays.asList("Walter6", Arrays.asList("x6", "y6", "z6"))).set("b", Arrays.asList("x6", "y6", "z6")).set("c", "mapr6"));
        // Rows without a put the missing marker in the first slot and still yield one entry each.
        Assert.assertEquals(docSet7.iterator().next(), MapRDB.newDocument().set("_id","key7").set("$idx",Arrays.asList("$JSONMISSINGVALUE", MapRDB.newDocument().set("a7", "Walter7"))).set("b", MapRDB.newDocument().set("a7", "Walter7")).set("c", "mapr7"));
        Assert.assertEquals(docSet8.iterator().next(), MapRDB.newDocument().set("_id","key8").set("$idx",Arrays.asList("$JSONMISSINGVALUE", Arrays.asList("x8", "y8", "z8"))).set("b", Arrays.asList("x8", "y8", "z8")).set("c", "mapr8"));
      }
    } finally {
      if(i != null)
        i.close();
    }
  }

  /**
   * Checks every index of the table. There must be exactly one index, it must hold exactly one
   * entry, and that entry's field must equal f under ==, so the index has to store the same float
   * value the table returns.
   */
  private void testBug28312_checkIndexDataConsitency_Float(Path tablePath, String field, float f) 
      throws IOException, Exception 
  {
    Iterator<IndexDesc> idxItr = 
        DBTests.admin().getTableIndexes(tablePath, true).iterator();
    int indexes = 0;
    while(idxItr.hasNext()) {
      IndexDesc indexTableDesc = idxItr.next();
      indexes++;

      JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);
      Iterator<Document> dsItr = i.find().iterator();
      int docs = 0;
      while(dsItr.hasNext()) {
        docs++;
        Document doc = dsItr.next();
        float flt = doc.getFloat(field);
        Assert.assertTrue(f == flt);
      }
      Assert.assertEquals(1, docs);
    }
    Assert.assertEquals(1, indexes);
  }

  /**
   * Writes Float.MAX_VALUE to one row and adds an index afterwards, so the entry comes from the
   * initial build, then checks it. It then increments the field by Float.MAX_VALUE and checks the
   * updated entry. Both checks compare against the value read back with findById, so they test
   * that index and table agree whatever the sum becomes.
   */
  private void testBug28312_Float() throws IOException, Exception {
    final String testTable = "testBug28312";
    final String docId = "user0";
    final String indexedField = "abc";

    JsonTable t = DBTests.createOrReplaceTable(testTable);
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    Path tablePath = t.getPath();
    t.insertOrReplace(docId,
        MapRDBImpl.newDocument().set(indexedField, Float.MAX_VALUE));

    // The stored value is read back before indexing, so the later comparison uses exactly what the
    // table holds.
    Document doc0 = t.findById(docId);
    float flt0 = doc0.getFloat(indexedField);

    createIndex(t, "i1", indexedField, null);
    DBTests.waitForIndexFlush(tablePath);

    testBug28312_checkIndexDataConsitency_Float(
            tablePath, indexedField, flt0);

    /* Delibrately generate an overflow here. */
    DocumentMutation mut = MapRDB.newMutation();
    // Float.valueOf(x).floatValue() is just Float.MAX_VALUE. Adding it to itself gives about
    // 6.8e38, past the float maximum of about 3.4e38.
    mut.increment(indexedField,
                    Float.valueOf(Float.MAX_VALUE).floatValue());
    t.update(docId, mut);

    DBTests.waitForIndexFlush(tablePath);

    // Read after the index wait, so both the row and its index entry reflect the increment before
    // they are compared.
    Document doc1 = t.findById(docId);
    float flt1 = doc1.getFloat(indexedField);
    testBug28312_checkIndexDataConsitency_Float(tablePath, indexedField, flt1);

    t.close();
  }

  /**
   * Double counterpart of the float check: one index, one entry, and an exact == match with d.
   */
  private void testBug28312_checkIndexDataConsitency_Double(Path tablePath,
                                                  String field, double d)
      throws IOException, Exception
  {
    Iterator<IndexDesc> idxItr =
                DBTests.admin().getTableIndexes(tablePath, true).iterator();
    int indexes = 0;
    while(idxItr.hasNext()) {
      IndexDesc indexTableDesc = idxItr.next();
      indexes++;

      JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);
      Iterator<Document> dsItr = i.find().iterator();
      int docs = 0;
      while(dsItr.hasNext()) {
        docs++;
        Document doc = dsItr.next();
        double dbl = doc.getDouble(field);
        Assert.assertTrue(d == dbl);
      }
      Assert.assertEquals(1, docs);
    }
    Assert.assertEquals(1, indexes);

  }

  /**
   * Same flow as testBug28312_Float with Double.MAX_VALUE, whose doubled sum (about 3.6e308) is
   * past the double maximum of about 1.8e308. It reuses the table name, so createOrReplaceTable
   * discards the float run's table.
   */
  private void testBug28312_Double() throws IOException, Exception {
    final String testTable = "testBug28312";
    final String docId = "user0";
    final String indexedField = "abc";

    JsonTable t = DBTests.createOrReplaceTable(testTable);
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    Path tablePath = t.getPath();
    t.insertOrReplace(docId,
                    MapRDBImpl.newDocument().set(indexedField, Double.MAX_VALUE));

    Document doc0 = t.findById(docId);
    double dbl0 = doc0.getDouble(indexedField);

    createIndex(t, "i1", indexedField, null);
    DBTests.waitForIndexFlush(tablePath);

    testBug28312_checkIndexDataConsitency_Double(
                tablePath, indexedField, dbl0);

    /* Delibrately generate an overflow here. */
    DocumentMutation mut = MapRDB.newMutation();
    mut.increment(indexedField,
                    Double.valueOf(Double.MAX_VALUE).doubleValue());
    t.update(docId, mut);

    DBTests.waitForIndexFlush(tablePath);

    Document doc1 = t.findById(docId);
    double dbl1 = doc1.getDouble(indexedField);
    testBug28312_checkIndexDataConsitency_Double(tablePath, indexedField, dbl1);
    t.close();
  }


  /**
   * Runs the float scenario and then the double scenario; they share one table name and run one
   * after the other.
   */
  @Ignore("https://issues.example/browse/MAPRDB-2135")
  @Test
  public void testBug28312() throws IOException, Exception {
      testBug28312_Float();
      testBug28312_Double();
  }

  /**
   * Writes one row with a, b and c maps and adds a composite index over a.inta, b.intb and c.intc
   * afterwards. The row is then replaced twice, first by a document holding only a.inta = 21 and
   * then by one holding only c.intc = 23. The index must end with exactly one entry, so entries
   * from replaced versions must not linger.
   */
  @Test
  public void testBug29167() throws IOException, Exception {

    final String testTable = "testBug29167";

    HashMap<String, String> cfMap = new HashMap<String, String>();
    cfMap.put("cf1", "a");
    cfMap.put("cf2", "b");
    cfMap.put("cf3", "c");

    JsonTable t = DBTests.createOrReplaceTable(testTable, cfMap);
    t.setOption(Table.TableOption.BUFFERWRITE, false);

    // With i < 1 the loop body runs once, for i = 0, producing row key user0; the later loops also
    // touch only user0.
    for (int i = 0 ; i <1; i++) {
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user" + i
                        + "\", \"a\":{\"inta\":11},\"b\":{\"intb\":12},\"c\":{\"intc\":13}}"));
    }

    // The handle is closed before createIndex, which needs only t.getPath(), and a fresh handle is
    // opened for the replacements.
    t.close();

    createIndex(t, "i1", "a.inta,b.intb,c.intc", null);

    t = DBTests.getTable(testTable);
    for (int i = 0 ; i <1; i++) {
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"a\":{\"inta\":21}}"));
    }

    for (int i = 0 ; i <1; i++) {
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"c\":{\"intc\":23}}"));
    }

    DBTests.waitForIndexFlush(t.getPath(), 120000);

    /* index table should have 1 rows */
    Iterator<IndexDesc> idxItr = DBTests.admin().getTableIndexes(t.getPath(), true).iterator();
    // Iterates every index of the table; only i1 exists, so the assertion runs once.
    while(idxItr.hasNext()) {
      IndexDesc indexTableDesc = idxItr.next();
      
      JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);
      Iterator<Document> dsItr = i.find().iterator();
      int docs = 0;
      while(dsItr.hasNext()) {
        docs++;
        Document document = dsItr.next();
      }
      Assert.assertEquals(1, docs);
    }
  }

  /**
   * Exercises write tracking: begin and end calls must pair up, ending yields a commit context
   * string, and beginning again with that context resumes from it. After 5000 inserts the test
   * polls an IndexSyncStateTracker built from the final context until it reports the indexes
   * synced, then expects one index entry per row.
   */
  @Ignore("https://issues.example/browse/MAPRDB-2142")
  @Test
  public void testRyowAPIs() throws IOException, Exception {


    final String testTable = "testtable-testRyowAPIs";
    JsonTable t = DBTests.createOrReplaceTable(testTable);
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    t.close();

    createIndex(t, "i1", "a", null);

    t = DBTests.getTable(testTable);
    MapRDBTableImpl tI = (MapRDBTableImpl)t;

    // Tracking starts here; the second call below must throw IllegalStateException while it is
    // active.
    tI.beginTrackingWrites();
    String ctx1;

    try {
      tI.beginTrackingWrites();
      Assert.fail("beginTrackingWrites() should have thrown exception");
    } catch (IllegalStateException ise) {
      // expected
    }
    //Insert one document
    t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\", \"age\":43, \"salary\":43000, \"a\":1}"));
    // Ending returns the context as a string; a second end with nothing active must throw
    // DBException.
    ctx1 = tI.endTrackingWrites();

    try {
      tI.endTrackingWrites();
      Assert.fail("endTrackingWrites() should have thrown exception");
    } catch (DBException e) {
      // expected to fail this time
    }

    // Tracking resumes from ctx1 rather than starting fresh, and the ctx2 returned below is the
    // context the tracker is built from.
    tI.beginTrackingWrites(ctx1);

    //Insert the remaining documents up to numRows
    int numRows = 5000;
    // Keys are "user00" + i: i = 2 gives user002, i = 10 gives user0010, i = 5000 gives
    // user005000. None equals the first row's user001, so 5000 distinct rows exist.
    for (int i = 2 ; i <= numRows; i++) {
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user00" + i + "\", \"age\":43, \"salary\":43000, \"a\":" + i+"}"));
    }

    String ctx2 = tI.endTrackingWrites();
    Path path = t.getPath();
    IndexSyncStateTracker trkr = tI.createIndexSyncStateTracker(CommitContextHelper.DecodeCommitContext(ctx2));
    int totalWaitTime = 0;
    long waitMs = 0;
    // Polls for about 60000 ms at most. Each round sleeps the tracker's estimate capped at 5000 ms
    // and adds it to the total: an estimate of 12000 sleeps 5000, an estimate of 800 sleeps 800.
    while(totalWaitTime < 60000 /* 60 sec */ &&
            !trkr.haveIndexesSynced()) {
          waitMs = trkr.getEstimatedWaitMs() > 5*1000 ? 5*1000:trkr.getEstimatedWaitMs();
          Thread.sleep(waitMs);
          totalWaitTime += waitMs;
    }
    // Checked again after the loop because the loop can also end by running out of time. The
    // failure message reports whole seconds, e.g. 60000 ms as 60.
    if (!trkr.haveIndexesSynced()) {
          Assert.fail("Indexes not synced after " + totalWaitTime/1000 + " secs");
    }
    DBTests.waitForIndexFlush(path);
    t.close();

    IndexDesc indexTableDesc = DBTests.admin().getTableIndexes(path, true).iterator().next();
    JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);
    Iterator<Document> dsItr = i.find().iterator();
    int docs = 0;
    while(dsItr.hasNext()) {
      docs++;
      dsItr.next();
    }
    // One entry per row: the first row plus rows 2 to 5000, which is 5000.
    Assert.assertEquals(numRows, docs);
  }

  /**
   * Ten rows, user000 to user009, with a = 0..9 are indexed on a; the full index scan must return
   * all ten.
   */
  @Test
  public void testScanHang() throws IOException, Exception {
    JsonTable t = DBTests.createOrReplaceTable("testtable-testScanHang");
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    TestCluster.runCommand(
        "maprcli table index add -path " + t.getPath() + " -index i1 -indexedfields a");

    int numRows = 10;
    // Insert a bunch of docs
    for (int i = 0; i < numRows; i ++) {
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user00" + i + "\", " +
            "\"age\":43, \"salary\":43000, \"a\":" + i + "}"));
    }
    t.flush();
    
    //Wait some time for the index task to be executed
    DBTests.waitForIndexFlush(t.getPath(), 120000L);

    IndexDesc indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);

    Iterator<Document> dsItr = i.find().iterator();
    int docs = 0;
    // A NoSuchElementException from the iterator is logged instead of failing the test; the count
    // assertion after the loop decides the result.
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

  /**
   * Map equality on a bracketed path. key1 stores cc as liu -> {blake, mapr}, and the query gives
   * the same map with mapr first; exactly one match, key1, is expected.
   */
  @Test
  public void testConditionSortOnMap() throws Exception {
    String testTable = "testtable-testConditionSortOnMap";
    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].cc", "b");
    }
    
    IndexDesc indexTableDesc = null;
    try (JsonTable t = DBTests.getTable(testTable)) {
      // As in the other map tests, the parentheses put b and c inside a, next to cc.
      t.insertOrReplace("key1", MapRDB.newDocument()
              .set("a", MapRDB.newDocument()
                  .set("cc", MapRDB.newDocument()
                      .set("liu", MapRDB.newDocument()
                          .set("blake", "ave")
                          .set("mapr", "eugene")))
                  .set("b", "Liu")
                  .set("c", "mapr1")));
      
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
      // 1l is a long literal; the int count widens to long for the comparison.
      Assert.assertEquals(1l, count);
    }
  }

  /**
   * Indexes a with b included, writes three rows, then updates four keys, including user004, which
   * was never inserted. Four index entries are expected. That shows the update created user004,
   * and that user003, which has b but no a, still gets an entry.
   */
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

    // The decrements give user001 a = 25 - 20 = 5 and b = 20 - 1 = 19, user002 a = 15 - 5 = 10,
    // and user003 b = 19; the values themselves are not asserted.
    t.update("user001",
      MapRDBImpl
        .newMutation()
        .decrement("a", 20)
        .decrement("b", 1));

    t.update("user002",
      MapRDBImpl
        .newMutation()
        .decrement("a", 5));

    t.update("user003",
      MapRDBImpl
        .newMutation()
        .decrement("b", 1));

    // user004 does not exist yet, so this update is the only write that creates it.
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

    Assert.assertEquals(numRows, docs);
  }

  /**
   * Full scan of the fixture index. Entries come out by name.last ascending — user005, user003,
   * user004, user001, user002 — each carrying name.last, name.first and salary. Exactly five
   * entries are expected.
   */
  @Test
  public void testSimpleScan() throws IOException {
    Document doc = null;
    
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      Assert.assertNotNull(doc = itr.next());
      Assert.assertEquals("user005", doc.getIdString());
      Assert.assertEquals("Ackert", doc.getString("name.last"));
      Assert.assertEquals("David", doc.getString("name.first"));
      // getInt returns an int, widened to long to match the long literal of the expected salary.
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

  /**
   * Sets the family-level traverse and read ACEs of the default family to another principal and
   * expects the first index read to throw AccessDeniedException. It then restores both to u:root,
   * sleeps, and expects a full ordered scan.
   */
  @Test
  public void testScanCFAces() throws IOException, InterruptedException {
    // The path string equals TABLE_NAME, so these ACEs apply to the fixture table whose index is
    // scanned below.
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyTraverseData, "u:mapr");

    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyReadData, "u:mapr");

    Document doc = null;

    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      
      Iterator<Document> itr = stream.iterator();
      
      // If next() succeeds, assertNotNull(null) fails the test; only an AccessDeniedException from
      // next() lets it continue.
      try{
        itr.next().getIdString();
        Assert.assertNotNull(null);
      } catch (AccessDeniedException e) {
        _logger.debug("index scan failed with an exception: " + e.getMessage());
      }
    }
    // Both ACEs go back to u:root before the rescan.
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyTraverseData, "u:root");

    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", 
        Dbserver.DBAccessType.FamilyReadData, "u:root");

    // Sleeps 200000 ms, that is 200 s, before the second scan opens.
    Thread.sleep(200000L);
    try (JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = indexTable.find()) {
      Iterator<Document> itr = stream.iterator();
      // Rows come back in the fixture index order, by last name.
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

  /**
   * Only the read ACE is restricted here; traverse is left alone. The scan is still expected to be
   * denied, and restoring read alone brings back the full result.
   */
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

  /**
   * Restricting only family traverse is expected to leave the index scan intact: all five rows
   * come back in the usual order.
   */
  @Test
  public void testScanCFAcesOnlyTraverse() throws IOException {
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

  /**
   * Field-level ACEs: read and traverse on name go to another principal, while read on name.first
   * and name.last stays with u:root. The first scan must be denied. Granting traverse on name back
   * to u:root must then be enough for the second scan, so the parent's traverse ACE gates reading
   * its indexed children.
   */
  @Test
  public void testScanCFAcesParentTraverse() throws IOException {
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
    // Only traverse on name is restored; read on name stays with the other principal.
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

  /**
   * Only read on the indexed leaf name.first is restricted, and that alone denies the scan until
   * it is restored.
   */
  @Test
  public void testScanCFAcesLeafRead() throws IOException {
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

  /**
   * age is only an included field; restricting traverse on it is expected not to block the scan.
   */
  @Test
  public void testScanCFAcesColTraverse() throws IOException {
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
  /**
   * The ACE targets name.first.init.a, a path below the indexed leaf name.first. The first scan is
   * still expected to be denied, and restoring that ACE restores the scan.
   */
  @Test
  public void testScanCFShortPath() throws IOException {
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

   /**
    * Removes the fixture rows and writes ten rows before any index on a.b.c exists, then creates
    * one. The index must contain all ten, so entries for existing rows are built when the index is
    * added.
    */
   @Test
   public void testInitialIndexSync() throws Exception {
     removeUnneededRow();

     // A millisecond timestamp suffix gives each run a new index name on the shared table.
     String i1 = "TestIndexTable-testInitialIndexSync-" + Long.toString(System.currentTimeMillis());
     IndexDesc i1Desc = null;
     Document doc = MapRDBImpl.newDocument();
     doc.set("a.b.c", "abc").set("a.c.d", "acd");

     // count << 1 is 20, so keys key10 to key19 are written; starting at 10 keeps every key suffix
     // two digits long.
     int count = 10;
     int maxkey = count << 1;

     while(count < maxkey) {
       String key = "key" + Integer.toString(count++);
       table.insert(key, doc);
     }
     table.flush();

     i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

     //Wait some time for the index task to be executed
     DBTests.waitForIndexFlush(table.getPath());

     JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
     DocumentStream ds = indexTable.find();
     Iterator<Document> itr = ds.iterator();
     
     Assert.assertTrue(itr.hasNext());

     // All rows share a.b.c = "abc", so entries are ordered by row key. With two-digit suffixes,
     // the string order key10..key19 matches the numeric order the loop checks.
     count = 10;
     while(itr.hasNext()) {
       Document d = itr.next();
       Assert.assertEquals("key" + Integer.toString(count ++), d.getIdString());
       Assert.assertEquals("abc", d.getString("a.b.c"));
       Assert.assertEquals("acd", d.getString("a.c.d"));
     }
   }

  /**
   * Indexes a.b.c holding two dates and three timestamps and checks the scan order. Both dates
   * come first, the earlier one leading, then the timestamps from earliest to latest, which by the
   * values parsed below is ts2, ts1, ts0.
   */
  @Test
  public void testInitialIndexSyncWithDates() throws Exception {
    removeUnneededRow();

    String i1 = "TestIndexTable-testInitialIndexSyncWithDates-" +
        Long.toString(System.currentTimeMillis());
    ODate date0 = ODate.parse("2012-02-02");
    ODate date1 = ODate.parse("2012-02-03");

    OTimestamp ts0 = OTimestamp.parse("2012-02-03T10:00:00.000Z");
    OTimestamp ts1 = OTimestamp.parse("2012-02-03T09:00:00.000Z");
    OTimestamp ts2 = OTimestamp.parse("2012-02-01T19:00:00.000Z");

    int i = 0;
    int count = 5;
    Document[] doc = new Document[count];
    doc[i++] = MapRDBImpl.newDocument()
        .set("a.b.c", date0)
        .set("a.c.d", "acd");

    doc[i++] = MapRDBImpl.newDocument()
        .set("a.b.c", date1)
        .set("a.c.d", "acd");

    doc[i++] = MapRDBImpl.newDocument()
        .set("a.b.c", ts0)
        .set("a.c.d", "acd");

    doc[i++] = MapRDBImpl.newDocument()
        .set("a.b.c", ts1)
        .set("a.c.d", "acd");

    doc[i++] = MapRDBImpl.newDocument()
        .set("a.b.c", ts2)
        .set("a.c.d", "acd");

    // Rows key0 to key4 hold date0, date1, ts0, ts1, ts2 in that order, so for the timestamps the
    // expected scan order differs from insertion order.
    for (i = 0; i < count; i++) {
      table.insert("key" + Integer.toString(i), doc[i]);
    }
    table.flush();

    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");
    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    DocumentStream ds = indexTable.find();
    Iterator<Document> itr = ds.iterator();
    Document d;

    Assert.assertTrue(itr.hasNext());
    d = itr.next();
    Assert.assertEquals(date0.compareTo(d.getDate("a.b.c")), 0);

    Assert.assertTrue(itr.hasNext());
    d = itr.next();
    Assert.assertEquals(date1.compareTo(d.getDate("a.b.c")), 0);

    // Timestamps follow the dates, in ascending order
    Assert.assertTrue(itr.hasNext());
    d = itr.next();
    Assert.assertEquals(ts2.compareTo(d.getTimestamp("a.b.c")), 0);

    Assert.assertTrue(itr.hasNext());
    d = itr.next();
    Assert.assertEquals(ts1.compareTo(d.getTimestamp("a.b.c")), 0);

    Assert.assertTrue(itr.hasNext());
    d = itr.next();
    Assert.assertEquals(ts0.compareTo(d.getTimestamp("a.b.c")), 0);
  }

  /**
   * Adds an index on a.b.c with a.c.d included, then updates key10 to key19, touching only b.c.d,
   * a.d.e and y.x.y. Each row still gets an entry, but each entry must have size 1, just its _id,
   * because none of the written fields is indexed or included.
   */
  @Test
  public void testUpdatesWithNoIndexImpact() throws Exception {
    String i1 = "TestIndexTable-testUpdatesWithNoIndexImpact-" +
        Long.toString(System.currentTimeMillis());

    removeUnneededRow();

    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");
    int rows;

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("b.c.d", "bcd")
        .setOrReplace("a.d.e", "ace")
        .setOrReplace("y.x.y", "yxy");

    int count = 10;
    // maxkey = 20 gives ten updates, key10 to key19, and rows counts them for the final assertion.
    int maxkey = (count << 1);
    rows = 0;
    while (count < maxkey) {
      String key = "key" + Integer.toString(count++);
      table.update(key, mut);
      rows++;
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    DocumentStream ds = indexTable.find();
    int rc = 0;
    for(Document d : ds) {
      rc++;
      Assert.assertEquals(1, d.size());
    }
    Assert.assertEquals(rows, rc);
  }

  /**
   * String conditions on the fixture index. name.last == Harris matches user001 only, and a name
   * absent from the data matches nothing. IN over Sam, Fisher and Harris matches only via Harris,
   * and after Harris is removed no last name matches. The and() cases repeat this with name.first.
   */
  @Test
  public void testConditionFilterString() throws Exception {
    Document doc = null;

    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);

    QueryCondition qc = MapRDBImpl.newCondition().
        is("name.last", QueryCondition.Op.EQUAL, "Harris")
        .build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    // Only one entry may match.
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().
        is("name.last", QueryCondition.Op.EQUAL, "Eugene")
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    ArrayList<String> blockList = new ArrayList<String>();
    blockList.add("Sam");
    blockList.add("Fisher");
    blockList.add("Harris");
    qc = MapRDBImpl.newCondition().
        in("name.last", blockList)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // remove(2) picks the int-index overload of ArrayList.remove and drops the third element,
    // Harris. Sam is a first name in the fixture, not a last name, so nothing matches.
    blockList.remove(2);
    qc = MapRDBImpl.newCondition().
        in("name.last", blockList)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and()
        .is("name.last", QueryCondition.Op.EQUAL, "Harris")
        .is("name.first", QueryCondition.Op.EQUAL, "Sam")
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and()
        .is("name.last", QueryCondition.Op.EQUAL, "Liu")
        .is("name.first", QueryCondition.Op.EQUAL, "Eugene")
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());
  }

  /**
   * Non-range conditions on a descending composite index: exists, notExists, typeOf, notTypeOf,
   * sizeOf and matches on a.b.c. They are checked as key1's a.b.c goes from absent to "xyz", the
   * row is deleted, and it comes back holding the integer 5.
   */
  @Ignore("https://tracker.example/browse/MAPRDB-2144")
  @Test
  public void testConditionFilterNoBinaryComparator() throws Exception {
    String i1 = "TestIndexTable-testConditionInteger-" +
        Long.toString(System.currentTimeMillis());

    removeUnneededRow();

    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:desc,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    // Row "key" gets p.q, a.c.d and e but never a.b.c; it is the row every notExists and notTypeOf
    // query returns.
    mut.setOrReplace("p.q", 35)
        .setOrReplace("a.c.d", 100)
        .setOrReplace("e", 1000);

    table.update("key", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    // After removeUnneededRow the only row is "key", which lacks a.b.c, so exists finds nothing.
    QueryCondition qc =
        MapRDBImpl.newCondition().exists("a.b.c").build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().notExists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key", doc.getIdString());
    Assert.assertEquals(100, doc.getInt("a.c.d"));
    Assert.assertEquals(35, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // The same mutation object is reused for key1, with a.b.c now set to "xyz".
    mut.setOrReplace("a.b.c", "xyz").setOrReplace("p.q", 20)
        .setOrReplace("a.c.d", 12)
        .setOrReplace("e", 18);
    table.update("key1", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().typeOf("a.b.c", Value.Type.INT)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().notTypeOf("a.b.c", Value.Type.INT)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key", doc.getIdString());
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().typeOf("a.b.c", Value.Type.STRING)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // sizeOf on a string compares its length: "xyz" has 3 characters, so 5 matches nothing and 3
    // matches key1.
    qc = MapRDBImpl.newCondition().
        sizeOf("a.b.c", QueryCondition.Op.EQUAL, 5)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().
        sizeOf("a.b.c", QueryCondition.Op.EQUAL, 3)
        .build();

    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // "xyz" contains no m but does contain y, so the first pattern fails, and the notMatches and
    // y-pattern queries return key1.
    qc = MapRDBImpl.newCondition().
        matches("a.b.c", ".*m.*")
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().
        notMatches("a.b.c", ".*m.*")
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().
        matches("a.b.c", ".*y.*")
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // Now delete the base row

    table.delete("key1");
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().notExists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key", doc.getIdString());
    Assert.assertEquals(100, doc.getInt("a.c.d"));
    Assert.assertEquals(35, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // key1 comes back with a.b.c as the integer 5, so typeOf STRING now finds nothing and typeOf
    // INT finds key1.
    mut.setOrReplace("a.b.c", 5).setOrReplace("p.q", 20)
        .setOrReplace("a.c.d", 12)
        .setOrReplace("e", 18);
    table.update("key1", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().typeOf("a.b.c", Value.Type.STRING)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().notTypeOf("a.b.c", Value.Type.STRING)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key", doc.getIdString());
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().typeOf("a.b.c", Value.Type.INT)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());
  }

  /**
   * Composite index on a.b.c then p.q, with a.c.d included. Row "key" has a.b.c 5, p.q 35, a.c.d
   * 100; key1 has 11, 20, 12. The fixture rows stay in the table but lack a.b.c and p.q, and none
   * of the conditions below match them.
   */
  @Test
  public void testConditionFilterInteger() throws Exception {
    String i1 = "TestIndexTable-testConditionInteger-" +
        Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("p.q", 35).setOrReplace("a.c.d", 100)
        .setOrReplace("e", 1000);

    table.update("key", mut);
    // The reused mutation now carries key1's values.
    mut.setOrReplace("a.b.c", 11).setOrReplace("p.q", 20).setOrReplace("a.c.d", 12)
        .setOrReplace("e", 18);
    table.update("key1", mut);

    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    QueryCondition qc = MapRDBImpl.newCondition().
        is("a.b.c", QueryCondition.Op.EQUAL, 5)
        .build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    //
    // (a.b.c < 10) and (a.c.d >= 50)
    //
    qc = MapRDBImpl.newCondition().and()
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .is("a.c.d", QueryCondition.Op.GREATER_OR_EQUAL, 50)
        .close()
        .build();
    // Projection to a.b.c: the matching entry must expose a.b.c and _id, and reading a.c.d must
    // throw NoSuchElementException even though the condition used it.
    stream = indexTable.find(qc, new String[] {"a.b.c"});
    itr = stream.iterator();
    doc = itr.next();
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals("key", doc.getIdString());
    try {
      doc.getInt("a.c.d");
      Assert.fail("Expect NoSuchElementException");
    } catch (NoSuchElementException e) {
      // Expected exception
    }

    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // A condition on the included field alone: a.c.d < 15 holds only for key1's 12.
    qc = MapRDBImpl.newCondition()
        .is("a.c.d", QueryCondition.Op.LESS, 15)
        .build();
    stream = indexTable.find(qc, new String[] {"a.b.c"});
    itr = stream.iterator();
    doc = itr.next();
    Assert.assertEquals(11, doc.getInt("a.b.c"));
    Assert.assertEquals("key1", doc.getIdString());
    try {
      doc.getInt("a.c.d");
      Assert.fail("Expect NoSuchElementException");
    } catch (NoSuchElementException e) {
      // Expected exception
    }
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // 5 < 10 and 35 >= 20 select "key"; key1 fails on 11 < 10. p.q is outside the projection, so
    // reading it must throw.
    qc = MapRDBImpl.newCondition().and()
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .is("p.q", QueryCondition.Op.GREATER_OR_EQUAL, 20)
        .close()
        .build();

    stream = indexTable.find(qc, new String[] {"a.b.c"});
    itr = stream.iterator();

    doc = itr.next();
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals("key", doc.getIdString());
    try {
      doc.getInt("p.q");
      Assert.fail("Expect NoSuchElementException");
    } catch (NoSuchElementException e) {
      // Expected exception
    }

    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // 1 <= a.b.c < 10 keeps only 5. The next two queries state the same bounds in the other order,
    // so results must not depend on the order of conditions.
    qc = MapRDBImpl.newCondition().and()
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .close()
        .build();
    stream = indexTable.find(qc, new String[] {"a.b.c"});
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();

    doc = itr.next();
    System.out.println(doc);

    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());


    // No a.b.c lies in [1, 3), and none is below 3 with p.q >= 41, so both queries are empty.
    qc = MapRDBImpl.newCondition().and()
        .is("a.b.c", QueryCondition.Op.LESS, 3)
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and()
        .is("a.b.c", QueryCondition.Op.LESS, 3)
        .is("p.q", QueryCondition.Op.GREATER_OR_EQUAL, 41)
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // Only row "key" has a.b.c < 10 and p.q > 20 (5 and 35).
    qc = MapRDBImpl.newCondition().and()
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .is("p.q", QueryCondition.Op.GREATER, 20)
        .close()
        .build();

    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);

    // SINGLE FIELD OR CONDITIONS
    //
    qc = MapRDBImpl.newCondition()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 5)
        .build();
    // a.b.c >= 5 holds for both 5 and 11, so each of the two next() calls returns an entry.
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    doc = itr.next();
    System.out.println(doc);

    // (a.b.c >= 12) or (a.b.c <= 7)
    //
    qc = MapRDBImpl.newCondition().or()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
        .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL, 7)
        .close()
        .build();
    // Or of two ranges on the same field: 5 <= 7 matches, while 11 lies in neither [12, inf) nor
    // (-inf, 7]. With the lower bound dropped to 2 in the next query, nothing matches.
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);

    qc = MapRDBImpl.newCondition().or()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
        .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL, 2)
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());


    // Or across the two indexed fields: no a.b.c reaches 12 and neither p.q (35, 20) is below 20,
    // so the result is empty. With <= 20 in the next query, key1 matches through p.q = 20.
    qc = MapRDBImpl.newCondition().or()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
        .is("p.q", QueryCondition.Op.LESS, 20)
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();

    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().or()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
        .is("p.q", QueryCondition.Op.LESS_OR_EQUAL, 20)
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();

    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Only row "key" has a.c.d >= 25 (100, against key1's 12).
    qc = MapRDBImpl.newCondition().and()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .is("a.c.d", QueryCondition.Op.GREATER_OR_EQUAL, 25)
        .close()
        .build();

    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());
  }

  /**
   * Projections over an index on a.b.c and p.q, with a.c.d and m.n included. Without a projection
   * every indexed and included field comes back. With one, each entry holds _id plus only the
   * listed paths, so its size is 1 plus the number of listed paths found; absent, too-deep or
   * unknown paths leave just _id.
   */
  @Test
  public void testIndexProjection() throws Exception {
    String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c,p.q", "a.c.d,m.n");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c",  5).setOrReplace("p.q", 35).setOrReplace("a.c.d", 100).setOrReplace("m.n", 717).setOrReplace("e", 1000);
    table.update("key", mut);
    // key1's m.n is the map {z: 818}, so m.n.z can be projected out of it while m.n.p resolves to
    // nothing.
    mut.setOrReplace("a.b.c",  11).setOrReplace("p.q", 20).setOrReplace("a.c.d", 12).setOrReplace("m.n", (Map) MapRDBImpl.newDocument().set("z", 818)).setOrReplace("e", 18);
    table.update("key1", mut);
    table.flush();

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

    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.LESS, 10).is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1).close().build();

    // Size 2 is _id plus a.b.c; with two listed paths, further down, the size is 3.
    stream = indexTable.find(qc, "a.b.c");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    assertEquals(doc.size(), 2);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.LESS, 10).is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1).close().build();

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

    stream = indexTable.find(qc, "m.n.z");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertEquals(818, doc.getInt("m.n.z"));
    assertEquals(doc.size(), 2);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 11).build();

    stream = indexTable.find(qc, "m.n.p");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());


    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 11).build();

    stream = indexTable.find(qc, "u.f.o");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 11).build();

    // Projecting only _id leaves the entry with its id and nothing else.
    stream = indexTable.find(qc, "_id");
    itr = stream.iterator();
    doc = itr.next();

    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());
  }

  /**
   * Indexed fields holding a map (a.b.c = {eliu: 5}) and a list (p.q = [o, p, q]) must not make
   * a.b.c == 5 match. After the row is updated to plain values, the range-and-equality query must
   * find it once.
   */
  @Test
  public void testErrorEncoding() throws Exception {
    String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", (Map) MapRDBImpl.newDocument().set("eliu", 5)).setOrReplace("p.q", Arrays.asList("o", "p", "q")).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);

    table.update("key", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    QueryCondition qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc, "a.b.c");
    Iterator<Document> itr = stream.iterator();
    assertFalse(itr.hasNext());

    // The reused mutation replaces every field with a scalar; no flush is issued before the index
    // wait here.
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

  /**
   * Four casts over four source fields in one index: i to INT, l to LONG, f to FLOAT, d to DOUBLE,
   * addressed in conditions as $0, $1, $2 and $3 by position. Rows feed the casts from a string,
   * short, int, long, float, double, boolean, binary and null. Each query finds one row and checks
   * the other casts' results.
   */
  @Test
  public void testCastToNumeric() throws Exception {
    String i1 = "TestIndexTable-testCastToNumeric-" + Long.toString(System.currentTimeMillis());
    // The whole field list is wrapped in single quotes inside the command string, as every $CAST
    // spec passed to createIndex here is.
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(i@INT),$CAST(l@LONG),$CAST(f@FLOAT),$CAST(d@DOUBLE)'", null);

    DocumentMutation mut;

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", "1357").setOrReplace("l", "1357").setOrReplace("f", "1357").setOrReplace("d", "1357");
    table.update("fromString", mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", 32767).setOrReplace("l", 32767).setOrReplace("f", 32767).setOrReplace("d", 32767);
    table.update("fromShort", mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", Integer.MAX_VALUE).setOrReplace("l", Integer.MAX_VALUE).setOrReplace("f", Integer.MAX_VALUE).setOrReplace("d", Integer.MAX_VALUE);
    table.update("fromInt", mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", Long.MAX_VALUE).setOrReplace("l", Long.MAX_VALUE).setOrReplace("f", Long.MAX_VALUE).setOrReplace("d", Long.MAX_VALUE);
    table.update("fromLong", mut);

    mut = MapRDBImpl.newMutation();
    // 31400f goes into every cast; it later matches the int 31400 on $0.
    mut.setOrReplace("i", 31400f).setOrReplace("l", 31400f).setOrReplace("f", 31400f).setOrReplace("d", 31400f);
    table.update("fromFloat", mut);

    mut = MapRDBImpl.newMutation();
    // 3.142345678: the INT and LONG casts give 3, and the FLOAT cast gives 3.142345666885376, as
    // asserted below.
    mut.setOrReplace("i", 3.142345678).setOrReplace("l", 3.142345678).setOrReplace("f", 3.142345678).setOrReplace("d", 3.142345678);
    table.update("fromDouble", mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", true).setOrReplace("l", false);
    table.update("fromBool", mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("i", Bytes.toByteBuffer("1000000")).setOrReplace("l", Bytes.toByteBuffer("1000000")).setOrReplace("d", Bytes.toByteBuffer("1000000")).setOrReplace("f", Bytes.toByteBuffer("1000000"));
    table.update("fromBinary", mut);

    mut = MapRDBImpl.newMutation();
    mut.setNull("i").setNull("l").setNull("d").setNull("f");
    table.update("fromNull", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    // Pattern used for several casts: getScanRanges turns the condition into scan ranges, and the
    // query ANDs the user condition with the first range's condition, so both the range and the
    // original filter apply.
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 1357).build();
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    QueryCondition userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 1357).build();
    QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    Iterator<Document> dsItr = indexTable.find(finalCond).iterator();
    Document doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromString", doc.getIdString());
    // The string "1357" casts to 1357 for every numeric type.
    assertEquals(1357l, doc.getLong("$1"));
    assertEquals(1357.0f, doc.getFloat("$2"), 0.0f);
    assertEquals(1357.0d, doc.getDouble("$3"), 0.0d);

    // 32767 is Short.MAX_VALUE, which is why the expectations below are written with it.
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

    // A condition on $1 alone, passed straight to find without scan ranges.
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
    // Casting Long.MAX_VALUE to INT keeps its low 32 bits, which are all ones, so the expected $0
    // is (int)Long.MAX_VALUE, that is -1.
    assertEquals((int)Long.MAX_VALUE, doc.getInt("$0"));
    assertEquals((float)Long.MAX_VALUE, doc.getFloat("$2"), 0.0f);
    assertEquals((double)Long.MAX_VALUE, doc.getDouble("$3"), 0.0d);

    // Scan ranges come from $0 == 31400, while the user condition tests $2 == 31400f; both
    // describe the fromFloat row.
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

    // The INT cast truncates 3.142345678 to 3, which yields the scan range, while the exact double
    // is matched through $3.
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
    assertEquals(3.0, doc.getLong("$1"), 0.0);
    // the float cast loses precision of the stored double
    assertEquals(3.142345666885376, doc.getFloat("$2"), 0.0);

    // true cast to INT is 1 and false cast to LONG is 0; fromBool never sets f or d.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromBool", doc.getIdString());
    assertEquals(0, doc.getLong("$1"));

    // The binary buffer holds the text "1000000", and every cast yields the number 1000000.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 1000000).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromBinary", doc.getIdString());
    assertEquals(1000000, doc.getLong("$1"));
    assertEquals(1000000.0f, doc.getFloat("$2"), 0.0f);
    assertEquals(1000000.0, doc.getDouble("$3"), 0.0);

    // A null source casts to NULL in every slot, so typeOf NULL on $0 finds fromNull, and $1 to $3
    // are NULL too.
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromNull", doc.getIdString());
    assertEquals(Value.Type.NULL, doc.getValue("$1").getType());
    assertEquals(Value.Type.NULL, doc.getValue("$2").getType());
    assertEquals(Value.Type.NULL, doc.getValue("$3").getType());
  }

  /**
   * Three STRING casts, the third limited to 8 characters, over numbers, booleans, a float,
   * Long.MAX_VALUE, binary buffers, dates, times, timestamps and nulls. The third slot keeps only
   * the first 8 characters: 111122223 becomes "11112222", "stringlengthmorethan8" becomes
   * "stringle", and 456.7890145 becomes "456.7890".
   */
  @Test
  public void testCastCompositeIndexesString() throws Exception {
    String i1 = "TestIndexTable-testCastCompIndexesString-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@STRING),$CAST(b@STRING),$CAST(c@STRING(8)'", null);
    // Insert docs
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", 1234).setOrReplace("b", 56).setOrReplace("c", 111122223);
    table.update("k1", mut);
    mut.setOrReplace("a", 1).setOrReplace("b", 2345678).setOrReplace("c", 12345678);
    table.update("k2", mut);
    // k3 holds a float, false and true; the booleans become the strings "false" and "true".
    mut.setOrReplace("a", 123.54322F).setOrReplace("b", false).setOrReplace("c", true);
    table.update("k3", mut);
    // k4 holds true, a plain string, and a 21-character string that is cut to "stringle".
    mut.setOrReplace("a", true).setOrReplace("b", "bval").setOrReplace("c", "stringlengthmorethan8");
    table.update("k4", mut);
    // Long.MAX_VALUE is 9223372036854775807, the string the k5 query looks for.
    mut.setOrReplace("a", Long.MAX_VALUE).setOrReplace("b", 1.2345672).setOrReplace("c", 456.7890145);
    table.update("k5", mut);
    mut.setOrReplace("a", Bytes.toByteBuffer("testStringA")).setOrReplace("b", Bytes.toByteBuffer("testStringB"))
            .setOrReplace("c", Bytes.toByteBuffer("testStringC"));
    table.update("k6", mut);
    ODate date1 = ODate.parse("1977-05-20");
    ODate date2 = ODate.parse("2006-02-07");
    // Dates, times and timestamps go into all three slots; the cast gives their text form, and the
    // third slot keeps only its first 8 characters.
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
    mut.setNull("a").setNull("b");
    table.update("null", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1234").build();
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);
    QueryCondition userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1234").build();
    QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    Iterator<Document> dsItr = indexTable.find(finalCond).iterator();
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
    // The float's string form is parsed back to a float for comparison rather than compared as
    // text.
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

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "9223372036854775807").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("k5", doc.getIdString());
    assertEquals(1.2345672, Double.parseDouble(doc.getString("$1")), 0.0);
    assertEquals("456.7890", doc.getString("$2"));

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "testStringA");
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("k6", doc.getIdString());
    assertEquals("testStringB", doc.getString("$1"));
    // The 8-character limit cuts "testStringC" to "testStri"; the temporal rows below are cut the
    // same way, to the first 8 characters of their text.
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

    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("null", doc.getIdString());
    assertEquals(Value.Type.NULL, doc.getValue("$1").getType());
  }

  /**
   * Casts a to TIMESTAMP from an int, a long, a string, a timestamp, a date, binary text and null.
   * Numbers are read as milliseconds since the epoch: 732000 ms is 12 min 12 s after it, which is
   * what ts1 holds. A date becomes midnight UTC of that day.
   */
  @Test
  public void testCastToTimestamp() throws  Exception {
    String i1 = "TestIndexTable-testCastToTimestamp-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@TIMESTAMP)'", null);
    // Insert docs
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", 732000);
    table.update("fromInt", mut);
    mut = MapRDBImpl.newMutation();
    // A long of epoch milliseconds; the matching query later checks a timestamp ending in .456
    // milliseconds.
    mut.setOrReplace("a", 1497701532456L);
    table.update("fromLong", mut);
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", "2006-02-07T12:36:02.750Z");
    table.update("fromString", mut);
    OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", ts);
    table.update("fromTimestamp", mut);
    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", date);
    table.update("fromDate", mut);
    mut = MapRDBImpl.newMutation();
    // Binary holding a timestamp's text is parsed as that timestamp.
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

  /**
   * Casts a to TIME, with numbers taken as milliseconds into the day. 100000 ms is 00:01:40.000,
   * and 84640123 ms is 23 h (82800000) + 30 min (1800000) + 40.123 s, i.e. 23:30:40.123. A
   * timestamp keeps its time of day, a date becomes midnight, and the short form "18:07" matches
   * itself.
   */
  @Test
  public void testCastToTime() throws  Exception {
    String i1 = "TestIndexTable-testCastToTime-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@TIME)'", null);
    // Insert docs
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", 100000);
    table.update("fromInt", mut);
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", 84640123L);
    table.update("fromLong", mut);
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", "10:01:02.750");
    table.update("fromString", mut);
    OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", ts);
    table.update("fromTimestamp", mut);
    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", date);
    table.update("fromDate", mut);
    OTime t1 = OTime.parse("12:00:00.000");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", t1);
    table.update("fromTime", mut);
    // OTime.parse of a time without seconds; the query later uses the same short form.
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

  /**
   * Casts a to DATE: 100000 ms falls on the epoch's first day, a long of epoch milliseconds maps
   * to its calendar day, a string parses as a date, a timestamp keeps only its date, and null
   * stays NULL.
   */
  @Test
  public void testCastToDate() throws  Exception {
    String i1 = "TestIndexTable-testCastToDate-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@DATE)'", null);
    // Insert docs
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", 100000);
    table.update("fromInt", mut);
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", 1497651277000L);
    table.update("fromLong", mut);
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a", "2000-12-31");
    table.update("fromString", mut);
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

    /**
     * Casts b to BOOLEAN from numbers and strings. Nonzero numbers and, ignoring case, true, yes,
     * on, y, t and 1 map to true; zero and false, no, off, n, f and 0 map to false. The true query
     * must return nine rows and the false query eight, each in ascending row-key order.
     */
    @Test
    public void testCastToBool() throws Exception {
        String i1 = "TestIndexTable-testCastToBool-" + Long.toString(System.currentTimeMillis());

        IndexDesc i1Desc;

        i1Desc = createIndex(table, i1, "'$CAST(b@BOOLEAN)'", null);

        DocumentMutation mut = MapRDBImpl.newMutation();
        // A short 25, being nonzero, casts to true.
        mut.setOrReplace("b", (short) 25);
        table.update("fromShort", mut);

        // int 0 casts to false, long 1 to true, float 0.0f to false and double 9.0 to true.
        mut.setOrReplace("b", 0);
        table.update("fromInt", mut);

        mut.setOrReplace("b", 1L);
        table.update("fromLong", mut);

        mut.setOrReplace("b", 0.0f);
        table.update("fromFloat", mut);

        mut.setOrReplace("b", 9.0);
        table.update("fromDouble", mut);

        // The strings that follow use mixed case, e.g. "YeS", "On", "faLse" and "OFf", so the
        // expected results require the cast to ignore case.
        mut.setOrReplace("b", "true");
        table.update("fromTrue", mut);

        mut.setOrReplace("b", "YeS");
        table.update("fromYes", mut);

        mut.setOrReplace("b", "On");
        table.update("fromOn", mut);

        mut.setOrReplace("b", "Y");
        table.update("fromY", mut);

        mut.setOrReplace("b", "t");
        table.update("fromT", mut);

        mut.setOrReplace("b", "1");
        table.update("fromOne", mut);

        mut.setOrReplace("b", "faLse");
        table.update("fromFalse", mut);

        mut.setOrReplace("b", "no");
        table.update("fromNo", mut);

        mut.setOrReplace("b", "OFf");
        table.update("fromOff", mut);

        mut.setOrReplace("b", "n");
        table.update("fromN", mut);

        mut.setOrReplace("b", "F");
        table.update("fromF", mut);

        mut.setOrReplace("b", "0");
        table.update("fromZero", mut);

        mut.setNull("b");
        table.update("fromNull", mut);

        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
        MetaTable indexMetaTable = indexTable.getMetaTable();

        // true
        QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();
        // getScanRanges on the true condition; each range is ANDed with the user condition below.
        List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
        assertNotNull(scanRanges);

        QueryCondition userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();

        int docs = 0;
        // Entries sharing one index value come back in row-key order, which is why the switch
        // expects fromDouble, fromLong, fromOn, fromOne, fromShort, fromT, fromTrue, fromY,
        // fromYes.
        for(ScanRange range : scanRanges) {
            System.out.println(range.getCondition());
            QueryCondition finalCond = MapRDBImpl.newCondition().and()
                    .condition(userCond)
                    .condition(range.getCondition()).close().build();

            DocumentStream ds = indexTable.find(finalCond);
            Iterator<Document> dsItr = ds.iterator();

            while(dsItr.hasNext()) {
                Document doc = dsItr.next();
                docs++;

                switch (docs) {
                    case 1:
                        assertEquals("fromDouble", doc.getIdString());
                        break;
                    case 2:
                        assertEquals("fromLong", doc.getIdString());
                        break;
                    case 3:
                        assertEquals("fromOn", doc.getIdString());
                        break;
                    case 4:
                        assertEquals("fromOne", doc.getIdString());
                        break;
                    case 5:
                        assertEquals("fromShort", doc.getIdString());
                        break;
                    case 6:
                        assertEquals("fromT", doc.getIdString());
                        break;
                    case 7:
                        assertEquals("fromTrue", doc.getIdString());
                        break;
                    case 8:
                        assertEquals("fromY", doc.getIdString());
                        break;
                    case 9:
                        assertEquals("fromYes", doc.getIdString());
                        break;
                }
            }
            // Nine true rows: three numbers (fromShort, fromLong, fromDouble) plus six strings
            // (fromOn, fromOne, fromT, fromTrue, fromY, fromYes).
            assertEquals(9, docs);
        }

        //false

        qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        assertNotNull(scanRanges);

        userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();

        for(ScanRange range : scanRanges) {
            QueryCondition finalCond = MapRDBImpl.newCondition().and()
                    .condition(userCond)
                    .condition(range.getCondition()).close().build();

            DocumentStream ds = indexTable.find(finalCond);
            Iterator<Document> dsItr = ds.iterator();

            // The counter restarts for the false query, whose eight rows also arrive in key order:
            // fromF, fromFalse, fromFloat, fromInt, fromN, fromNo, fromOff, fromZero.
            docs = 0;
            while(dsItr.hasNext()) {
                Document doc = dsItr.next();
                docs++;

                switch (docs) {
                    case 1:
                        assertEquals("fromF", doc.getIdString());
                        break;
                    case 2:
                        assertEquals("fromFalse", doc.getIdString());
                        break;
                    case 3:
                        assertEquals("fromFloat", doc.getIdString());
                        break;
                    case 4:
                        assertEquals("fromInt", doc.getIdString());
                        break;
                    case 5:
                        assertEquals("fromN", doc.getIdString());
                        break;
                    case 6:
                        assertEquals("fromNo", doc.getIdString());
                        break;
                    case 7:
                        assertEquals("fromOff", doc.getIdString());
                        break;
                    case 8:
                        assertEquals("fromZero", doc.getIdString());
                        break;
                }
            }
            // Eight false rows: fromInt and fromFloat plus six strings.
            assertEquals(8, docs);
        }

        // test for null
        qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();

        // A null source casts to NULL and is found with typeOf rather than with equality.
        Iterator<Document> dsItr = indexTable.find(qc).iterator();
        Document doc = dsItr.next();
        assertFalse(dsItr.hasNext());
        assertEquals("fromNull", doc.getIdString());
    }

    /**
     * k1's b is a two-element list, which the STRING cast cannot take. Although both k1 and k2 are
     * written, the assertion allows exactly one entry among them.
     */
    @Test
    public void testCompositeCastFailure1() throws Exception {
        String i1 = "TestIndexTable-testCompositeCastFailure-" + Long.toString(System.currentTimeMillis());

        JsonTable indexTable;
        IndexDesc i1Desc;

        i1Desc = createIndex(table, i1, "'$CAST(a@STRING),$CAST(b@STRING)'", null);

        // Setting b[0] and b[1] builds b as a two-element list.
        Document doc = MapRDBImpl.newDocument().set("a", "astring").set("b[0]", 1).set("b[1]", 2);
        table.insertOrReplace("k1", doc);

        // The same document object is reused for k2, with b replaced by a string.
        doc.set("a", "astring").set("b", "bstring");
        table.insertOrReplace("k2", doc);

        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        indexTable = MapRDBImpl.getIndexTable(i1Desc);

        // Only k1 and k2 are counted, so entries for any other row in the table do not affect the
        // assertion.
        Iterator<Document> dsItr = indexTable.find().iterator();
        int docs = 0;
        while(dsItr.hasNext()) {
            Document Doc = dsItr.next();

            if (Doc.getId().equals("k1") || Doc.getId().equals("k2")) {
                docs++;
            }
        }
        assertEquals(1, docs);
    }

    /**
     * Mirror of the previous test, with the list in the first cast field, a, instead of in b.
     */
    @Test
    public void testCompositeCastFailure2() throws Exception {
        String i1 = "TestIndexTable-testCompositeCastFailure-" + Long.toString(System.currentTimeMillis());

        JsonTable indexTable;
        IndexDesc i1Desc;

        i1Desc = createIndex(table, i1, "'$CAST(a@STRING),$CAST(b@STRING)'", null);

        Document doc = MapRDBImpl.newDocument().set("a[0]", 1).set("a[1]", 2).set("b", "bstring");
        table.insertOrReplace("k1", doc);

        doc.set("a", "astring").set("b", "bstring");
        table.insertOrReplace("k2", doc);

        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        indexTable = MapRDBImpl.getIndexTable(i1Desc);

        Iterator<Document> dsItr = indexTable.find().iterator();
        int docs = 0;
        while(dsItr.hasNext()) {
            Document Doc = dsItr.next();

            if (Doc.getId().equals("k1") || Doc.getId().equals("k2")) {
                docs++;
            }
        }
        assertEquals(1, docs);
    }

    /*
      Test that cast values are indexed and searched appropriately when the field being indexed is
      a boolean field cast to String, and that queries use the same values.  Perform similar tests
      with cases where a string is cast to boolean.
     */
    @Test
    public void testCastBoolString() throws Exception {
        String i1 = "TestIndexTable-testCastBoolToString-" + Long.toString(System.currentTimeMillis());
        String i2 = "TestIndexTable-testCastStringToBool-" + Long.toString(System.currentTimeMillis());

        JsonTable indexTable;
        IndexDesc i1Desc;
        IndexDesc i2Desc;

        // i1 casts boolean y to STRING and i2 casts string z to BOOLEAN, so each index holds the
        // other type's form of the same truth value.
        i1Desc = createIndex(table, i1, "'$CAST(y@STRING)'", null);
        i2Desc = createIndex(table, i2, "'$CAST(z@BOOLEAN)'", null);

        DocumentMutation mut = MapRDBImpl.newMutation();
        mut.setOrReplace("y", false).setOrReplace("z", "false");
        table.update("falsekey", mut);

        mut.setOrReplace("y",true).setOrReplace("z", "true");
        table.update("truekey", mut);
        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        // Get the index table.
        indexTable = MapRDBImpl.getIndexTable(i1Desc);

        // Check that all the data was inserted.
        Iterator<Document> dsItr = indexTable.find().iterator();
        // Only truekey and falsekey are counted, and both must be present.
        int docs = 0;
        while(dsItr.hasNext()) {
            Document Doc = dsItr.next();

            if (Doc.getId().equals("truekey") || Doc.getId().equals("falsekey")) {
                docs++;
            }
        }
        assertEquals(2, docs);

        /* Validate that queries of the form " String y = 'false' " using an index over String values
         * will find the correct key.
         */
        QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "false").build();
        // Projecting $0 and querying "false" must return falsekey alone, because the boolean false
        // was indexed as the string "false".
        dsItr = indexTable.find(qc, new String[] { "$0" }).iterator();
        Document doc = dsItr.next();

        // There should be only one result!
        assertEquals("falsekey", doc.getIdString());
        assertFalse(dsItr.hasNext());

        /* Validate that queries of the form " String y = 'true' " using an index over String values
         * will find the correct key.
         */
        qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "true").build();
        dsItr = indexTable.find(qc, new String[] { "$0" }).iterator();
        doc = dsItr.next();

        // There should be only one result!
        assertEquals("truekey", doc.getIdString());
        assertFalse(dsItr.hasNext());

        /* Do the same top tests as above, but for an index created on a cast to boolean instead
         * of to string.
         */
        indexTable = MapRDBImpl.getIndexTable(i2Desc);

        // Check that all the data was inserted.
        dsItr = indexTable.find().iterator();
        docs = 0;
        while(dsItr.hasNext()) {
            Document Doc = dsItr.next();

            if (Doc.getId().equals("truekey") || Doc.getId().equals("falsekey")) {
                docs++;
            }
        }
        assertEquals(2, docs);

        // On the boolean index the query uses Java booleans, which must find the rows whose z held
        // the strings "false" and "true".
        qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();
        dsItr = indexTable.find(qc, new String[] { "$0" }).iterator();
        doc = dsItr.next();

        // There should be only one result!
        assertEquals("falsekey", doc.getIdString());
        assertFalse(dsItr.hasNext());

        qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();
        dsItr = indexTable.find(qc, new String[] { "$0" }).iterator();
        doc = dsItr.next();

        // There should be only one result!
        assertEquals("truekey", doc.getIdString());
        assertFalse(dsItr.hasNext());
    }

    /**
     * a.b.c is stored as the strings "5" and "11" and indexed through an INT cast, so numeric
     * conditions on $0 apply. As strings "11" < "5", but after the cast 11 >= 5, so the >= 5 query
     * returns both rows.
     */
    @Test
    public void testConditionFilterCast() throws Exception {

        JsonTable indexTable;
        IndexDesc i1Desc;

        String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());

        // The included field is quoted as well, as 'a.c.d'.
        i1Desc = createIndex(table, i1, "'$CAST(a.b.c@INT)'", "'a.c.d'");

        DocumentMutation mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a.b.c", "5").setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
        table.update("key", mut);

        mut.setOrReplace("a.b.c", "11").setOrReplace("a.c.d", 12).setOrReplace("e", 13);
        table.update("key1", mut);

        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        indexTable = MapRDBImpl.getIndexTable(i1Desc);
        QueryCondition qc;
        DocumentStream stream;
        Iterator<Document> itr;
        Document doc;

        // $0 == 5 matches row "key", whose a.b.c was the string "5".
        qc =
                MapRDBImpl.newCondition()
                        .is("$0", QueryCondition.Op.EQUAL, 5)
                        .build();

        stream = indexTable.find(qc, new String[] { "$0" });
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        assertFalse(itr.hasNext());

        // 1 <= $0 < 10 returns only "key"; the following queries repeat the bounds in reversed
        // order.
        qc = MapRDBImpl.newCondition()
                .and()
                .is("$0", QueryCondition.Op.LESS, 10)
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        assertFalse(itr.hasNext());

        qc = MapRDBImpl.newCondition()
                .and()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                .is("$0", QueryCondition.Op.LESS, 10)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        assertFalse(itr.hasNext());

        qc = MapRDBImpl.newCondition()
                .and()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                .is("$0", QueryCondition.Op.LESS, 10)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        assertFalse(itr.hasNext());

        // [1, 3) contains neither 5 nor 11.
        qc = MapRDBImpl.newCondition()
                .and()
                .is("$0", QueryCondition.Op.LESS, 3)
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();
        assertFalse(itr.hasNext());

        // 5 and 11 are both >= 5 after the cast, so two entries are read.
        qc = MapRDBImpl.newCondition()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 5)
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        doc = itr.next();
        System.out.println(doc);

        // 5 <= 7 selects "key", while 11 is below 12 and above 7. With an upper limit of 2 in the
        // next query, nothing qualifies.
        qc = MapRDBImpl.newCondition()
                .or()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 12)
                .is("$0", QueryCondition.Op.LESS_OR_EQUAL, 7)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();

        doc = itr.next();
        System.out.println(doc);

        qc = MapRDBImpl.newCondition()
                .or()
                .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 12)
                .is("$0", QueryCondition.Op.LESS_OR_EQUAL, 2)
                .close()
                .build();

        stream = indexTable.find(qc);
        itr = stream.iterator();
        assertFalse(itr.hasNext());
    }

    /**
     * Two indexes over array fields with casts: i1 turns a[].b into STRING, and i2 turns a[].b
     * into DOUBLE and a[].c into BOOLEAN. key1 stores a as a single map and key2 as a
     * three-element list; decoded $idx slots are read back.
     */
    @Ignore("https://issues.example/browse/MAPRDB-2149")
    @Test
    public void testCastWithArrayFieldIndex() throws Exception {
        String tName = "testCastWithArrayFieldIndex-table";
        String i1Name = "testCastWithArrayFieldIndex-i1";
        String i2Name = "testCastWithArrayFieldIndex-i2";

        String[] indexedFields1 = {"$CAST(a[].b@STRING)"};
        String[] indexedFields2 = {"$CAST(a[].b@DOUBLE),$CAST(a[].c@BOOLEAN)"};

        // Create a fresh table, with indexes
        JsonTable t1 = DBTests.createOrGetTable(tName);

        DBTests.createIndex(tName, i1Name, indexedFields1);
        DBTests.createIndex(tName, i2Name, indexedFields2);

        IndexDesc iDesc1 = getIndex(t1, i1Name);
        IndexDesc iDesc2 = getIndex(t1, i2Name);

        // Both descriptors must be found before the test proceeds.
        assertNotNull(iDesc1);
        assertNotNull(iDesc2);

        // Create a few records, out of which only some will match the indexed field
        Document d1 = MapRDBImpl.newDocument().set("a.b",10).set("a.c","true");

        // key2's elements are (100, 0), (20, "true") and (30, 0); as DOUBLE and BOOLEAN they
        // become (100.0, false), (20.0, true) and (30.0, false).
        Document d2 = MapRDBImpl.newDocument().setArray("a", new Object[]{
                MapRDBImpl.newDocument().set("b", 100).set("c", 0),
                MapRDBImpl.newDocument().set("b", 20).set("c", "true"),
                MapRDBImpl.newDocument().set("b", 30).set("c", 0)});

        t1.insertOrReplace("key1", d1); t1.insertOrReplace("key2", d2);

        t1.flush();

        DBTests.waitForIndexFlush(t1.getPath());

        // Run a query using i1 but decode values
        MapRDBIndexImpl idx1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(iDesc1);
        MapRDBIndexImpl idx2 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(iDesc2);

        // LIKE "%10%" on the string cast matches "10" from key1 and "100" from key2, but not "20"
        // or "30", so two entries are expected.
        QueryCondition qc1 = MapRDB.newCondition().like("$0", "%10%");

        // Decoding is switched on for both indexes, so cast values appear in $idx slots.
        idx1.setDecodeIndexValues(true);
        idx2.setDecodeIndexValues(true);

        DocumentStream ds1 = idx1.find(qc1);
        Iterator<Document> itr1 = ds1.iterator();
        assertNotNull(itr1);
        int count = 0;
        while (itr1.hasNext()) {
            count++;
            Document readDoc = itr1.next();
            switch(readDoc.getIdString()) {
                case "key1":
                    assertEquals("10", readDoc.getString("$idx[0]"));
                    break;
                case "key2":
                    assertEquals("100", readDoc.getString("$idx[0]"));
                    break;
                default:
                    break;
            }
        }
        // We expect two matching rows
        assertEquals(2, count);
        ds1.close();

        // Now test the query for i2
        QueryCondition qc2 = MapRDBImpl.newCondition().and().is("$0", QueryCondition.Op.GREATER, 10.0d).is("$1", QueryCondition.Op.EQUAL, false).close().build();

        // Run the query
        DocumentStream ds2 = idx2.find(qc2);
        // $0 > 10.0 and $1 == false keep key2's (100, false) and (30, false). (20, true) fails the
        // boolean, and key1's 10 is not greater than 10.
        Iterator<Document> itr2 = ds2.iterator();
        assertNotNull(itr2);
        count = 0;
        boolean fail = false;
        while (itr2.hasNext()) {
            Document readDoc = itr2.next();
            switch(readDoc.getIdString()) {
                case "key1":
                    // We didn't expect key1 row
                    fail = true;
                    break;
                case "key2":
                    // Expected KEY2
                    break;
                // Entries from other rows are skipped before counting.
                default:
                    continue;
            }
            // An entry with 100.0 or 30.0 in $idx[0] must have false in $idx[1], and each counts
            // once.
            if (readDoc.getDouble("$idx[0]") == 100.0) {
                assertFalse(readDoc.getBoolean("$idx[1]"));
                count++;
            } else {
                assertEquals(30.0, readDoc.getDouble("$idx[0]"), 0);
                assertFalse(readDoc.getBoolean("$idx[1]"));
                count++;
            }
        }
        assert !fail;
        assertEquals(2, count);
        ds2.close();
    }

    /**
     * Shorthand that runs the query without setting partition keys on the condition.
     */
    private void runQueryAndCheckResults(JsonTable indexTable, QueryCondition qc, String[] expectedIds) throws Exception {
        runQueryAndCheckResults(indexTable, qc, expectedIds, null);
    }

    /**
     * Runs qc on the index and checks the result against expectedIds without regard to order. It
     * first checks that emptiness agrees, then that each of expectedIds.length entries has one of
     * the expected ids, then that nothing follows. With a fieldDescList it first stamps partition
     * keys onto the condition.
     */
    private void runQueryAndCheckResults(JsonTable indexTable,
                                         QueryCondition qc,
                                         String[] expectedIds,
                                         List<IndexFieldDesc> fieldDescList) throws Exception {
        if (fieldDescList != null) {
            ConditionImpl cond = (ConditionImpl)qc;
            // The partition-key version is 0 when the index reports Version.v6dot0 and 1
            // otherwise. The cast to ConditionImpl means qc must come from
            // MapRDBImpl.newCondition().
            int version = (((MapRDBIndexImpl)indexTable).getVersion() == Dbserver.SIndexInfo.Version.v6dot0) ? 0 : 1;
            cond.setPartitionKeys(version, fieldDescList);
        }

        DocumentStream stream = indexTable.find(qc);
        Iterator<Document> itr = stream.iterator();

        // Passes when the expectation and the result are both empty or both non-empty; an empty
        // expected list returns right after this.
        assertTrue((expectedIds.length == 0 && !itr.hasNext()) ||
                (expectedIds.length != 0 && itr.hasNext()));

        if(expectedIds.length == 0) {
            return;
        }

        // The map serves only for membership checks; its values stay 0.
        HashMap<String, Integer> ei = new HashMap<>();
        for(int i = 0; i < expectedIds.length; i++) {
            ei.put(expectedIds[i], 0);
        }

        // Reads exactly as many entries as were expected. Fewer would throw from next(), and the
        // check after the loop rejects extra ones.
        for(int i = 0; i < expectedIds.length; i++) {
            Document doc = itr.next();
            System.out.println("0. id = " +  doc.getIdString());
            assertTrue(ei.containsKey(doc.getIdString()));
        }

        assertFalse(itr.hasNext());
    }

    /**
     * Runs each query twice, without and then with partition keys from fieldDescList, checking
     * both runs against the same expected ids.
     */
    private void runQueries(JsonTable indexTable,
                            QueryCondition qc,
                            String[] expectedIds,
                            List<IndexFieldDesc> fieldDescList) throws Exception {
        runQueryAndCheckResults(indexTable, qc, expectedIds);
        runQueryAndCheckResults(indexTable, qc, expectedIds, fieldDescList);
    }

    /**
     * Appends ":-1" for a descending field: ("a.b.c", true) gives "a.b.c:-1" and ("a.c.d", false)
     * gives "a.c.d".
     */
    private String getIndexAddFieldSpecification(String indexedField, boolean descending) {
        return indexedField + (descending ? ":-1" : "");
    }

  /**
   * Creates an index whose first field holds OTime values and whose second field is included,
   * writes rows id0 to id9, and checks equality and range queries with and without partition keys.
   * The fixture rows lack the first field and appear in none of the expected lists.
   */
  private void testQueryConditionOnTime(String indexedField0,
                                        String indexedField1, boolean firstIndexedFieldIsDescending)
    throws Exception {

    String i1 = "TestIndexTable-testQueryConditionOnTime-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
                                   getIndexAddFieldSpecification(indexedField1, false));
    // Field descriptors of the new index, passed to runQueries for the partition-key variant.
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; i++) {
      // "20:12:0" + i gives 20:12:00 through 20:12:09, so id5 holds 20:12:05 and 20:12:55 lies
      // past every row.
      mut.setOrReplace(indexedField0, OTime.parse("20:12:0" + i))
              .setOrReplace(indexedField1, 100)
              .setOrReplace("e", 1000);
      // One mutation is reused for every row; each pass sets the same three fields to new values.
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    //Check with equal
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            EQUAL, OTime.parse("20:12:05")).build(),
            new String[]{"id5"}, fieldDescList);

    // 20:12:55 is later than every stored time, so equality finds nothing.
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            EQUAL, OTime.parse("20:12:55")).build(),
            new String[]{}, fieldDescList);
    //Check with less or equal
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            LESS_OR_EQUAL, OTime.parse("20:12:05")).build(),
            new String[]{"id0", "id1", "id2", "id3", "id4", "id5"},
            fieldDescList);

    //Check with less
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            LESS, OTime.parse("20:12:05")).build(),
            new String[]{"id0", "id1", "id2", "id3", "id4"},
            fieldDescList);
    //Check with greater or equal
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            GREATER_OR_EQUAL, OTime.parse("20:12:05")).build(),
            new String[]{"id5", "id6", "id7", "id8", "id9"},
            fieldDescList);

    //Check with greater
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            GREATER, OTime.parse("20:12:05")).build(),
            new String[]{"id6", "id7", "id8", "id9"},
            fieldDescList);
    //Check with greater or equal but no result
    runQueries(indexTable, MapRDBImpl.newCondition().is(indexedField0,
            GREATER_OR_EQUAL, OTime.parse("20:12:55")).build(),
            new String[]{}, fieldDescList);

    //Check with equal from and and
    runQueries(indexTable, MapRDBImpl.newCondition().and().is(indexedField0,
            EQUAL, OTime.parse("20:12:05")).is(indexedField0, EQUAL, OTime.parse("20:12:05")).close().build(),
            new String[]{"id5"},
            fieldDescList);

    // Two different equalities on one field can never both hold, so the and is empty; this case is
    // run only without partition keys.
    runQueryAndCheckResults(indexTable, MapRDBImpl.newCondition().and().is(indexedField0,
            EQUAL, OTime.parse("20:12:05")).is(indexedField0, EQUAL, OTime.parse("20:12:07")).close().build(),
            new String[]{});

  }

  /**
   * Runs the time scenario with the first indexed field descending, then ascending. Both runs use
   * the fixture table and a new index name, and the second rewrites id0 to id9 with the same
   * values.
   */
  @Test
  public void testConditionOnTime() throws Exception {
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnTime("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

    firstIndexedFieldIsDescending = false;
    testQueryConditionOnTime("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

  }

  /**
   * String version of the time scenario: field0 holds "id0" to "id9", the same strings as the row
   * keys.
   */
  private void testQueryConditionOnString(String indexedField0,
                                        String indexedField1, boolean firstIndexedFieldIsDescending)
          throws Exception {

    String i1 = "TestIndexTable-testQueryConditionOnString-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
            getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; i++) {
      // field0 holds the same string as the row key.
      mut.setOrReplace(indexedField0, "id" + i)
              .setOrReplace(indexedField1, 100)
              .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    //Check with equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    EQUAL, "id5").build(),
            new String[]{"id5"}, fieldDescList);

    // "id99" sorts after "id9", since "id9" is its prefix, so both equality and >= on "id99"
    // return nothing.
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    EQUAL, "id99").build(),
            new String[]{}, fieldDescList);
    //Check with less or equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    LESS_OR_EQUAL, "id5").build(),
            new String[]{"id0", "id1", "id2", "id3", "id4", "id5"}, fieldDescList);

    //Check with less
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    LESS, "id5").build(),
            new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    //Check with greater or equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER_OR_EQUAL, "id5").build(),
            new String[]{"id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    //Check with greater
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER, "id5").build(),
            new String[]{"id6", "id7", "id8", "id9"}, fieldDescList);

    //Check with greater or equal but no result
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER_OR_EQUAL, "id99").build(),
            new String[]{}, fieldDescList);

    //Check with equal from and and
    runQueries(indexTable,
            MapRDBImpl.newCondition().and()
                    .is(indexedField0, EQUAL, "id5")
                    .is(indexedField0, EQUAL, "id5")
                    .close().build(),
            new String[]{"id5"}, fieldDescList);

    runQueryAndCheckResults(indexTable,
            MapRDBImpl.newCondition().and()
                    .is(indexedField0, EQUAL, "id5")
                    .is(indexedField0, EQUAL, "id7")
                    .close().build(),
            new String[]{});
  }

  /**
   * Runs the string scenario with the first field descending, then ascending.
   */
  @Test
  public void testConditionOnString() throws Exception {
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnString("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

    firstIndexedFieldIsDescending = false;
    testQueryConditionOnString("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }

  /**
   * Non-range conditions. id0 to id4 get field0 "xyz" and field1 100; id5 to id9 get only field1 =
   * i. exists, typeOf STRING, sizeOf 3 and sizeOf < 5 select id0 to id4; notExists and notTypeOf
   * STRING select id5 to id9; notTypeOf INT selects all ten; typeOf INT, sizeOf 5 and matches
   * ".*m.*" select none.
   */
  private void testQueryConditionOnNoneBinaryComparator(String indexedField0,
                                        String indexedField1, boolean firstIndexedFieldIsDescending)
          throws Exception {

    String i1 = "TestIndexTable-testQueryConditionOnInt-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
              getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 5;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; i++) {
      mut.setOrReplace(indexedField0, "xyz")
                .setOrReplace(indexedField1, 100)
                .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }

    // A fresh mutation, so field0 from the earlier loop is not written to id5 to id9.
    mut = MapRDBImpl.newMutation();
    for (int i = 5; i < 5+numberOfDocs; i++) {
      mut.setOrReplace(indexedField1, i)
              .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // exists with xyz
    runQueries(indexTable,
            MapRDBImpl.newCondition().exists(indexedField0).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
    // not exists
    runQueries(indexTable,
            MapRDBImpl.newCondition().notExists(indexedField0).build(),
            new String[] {"id5", "id6", "id7", "id8", "id9"}, fieldDescList);
    // typeof With String
    runQueries(indexTable,
            MapRDBImpl.newCondition().typeOf(indexedField0, STRING).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
    // not Type of with string
    runQueries(indexTable,
            MapRDBImpl.newCondition().notTypeOf(indexedField0, STRING).build(),
            new String[] {"id5", "id6", "id7", "id8", "id9"}, fieldDescList);
    // typeof With int
    runQueries(indexTable,
            MapRDBImpl.newCondition().typeOf(indexedField0, INT).build(),
            new String[] {}, fieldDescList);
    // not Type of with int
    runQueries(indexTable,
            MapRDBImpl.newCondition().notTypeOf(indexedField0, INT).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4", "id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    // size of
    runQueries(indexTable,
            MapRDBImpl.newCondition().sizeOf(indexedField0, EQUAL, 3).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
    runQueries(indexTable,
            MapRDBImpl.newCondition().sizeOf(indexedField0, EQUAL, 5).build(),
            new String[] {}, fieldDescList);
    runQueries(indexTable,
            MapRDBImpl.newCondition().sizeOf(indexedField0, LESS, 5).build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    // matches
    runQueries(indexTable,
            MapRDBImpl.newCondition().matches(indexedField0, ".*m.*").build(),
            new String[] {}, fieldDescList);
    runQueries(indexTable,
            MapRDBImpl.newCondition().notMatches(indexedField0, ".*m.*").build(),
            new String[] {"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
  }

  /**
   * Integer version: field0 = i for id0 to id9, so < 5 gives id0..id4, >= 5 gives id5..id9, > 5
   * gives id6..id9, and 99 matches nothing.
   */
  private void testQueryConditionOnInt(String indexedField0,
                                          String indexedField1, boolean firstIndexedFieldIsDescending)
          throws Exception {

    String i1 = "TestIndexTable-testQueryConditionOnInt-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
            getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; i++) {
      // field0 takes the loop index, and field1 stays fixed at 100.
      mut.setOrReplace(indexedField0, i)
              .setOrReplace(indexedField1, 100)
              .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    //Check with equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    EQUAL, 5).build(),
            new String[]{"id5"}, fieldDescList);

    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    EQUAL, 99).build(),
            new String[]{}, fieldDescList);
    //Check with less or equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    LESS_OR_EQUAL, 5).build(),
            new String[]{"id0", "id1", "id2", "id3", "id4", "id5"}, fieldDescList);

    //Check with less
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    LESS, 5).build(),
            new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    //Check with greater or equal
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER_OR_EQUAL, 5).build(),
            new String[]{"id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    //Check with greater
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER, 5).build(),
            new String[]{"id6", "id7", "id8", "id9"}, fieldDescList);

    //Check with greater or equal but no result
    runQueries(indexTable,
            MapRDBImpl.newCondition().is(indexedField0,
                    GREATER_OR_EQUAL, 99).build(),
            new String[]{}, fieldDescList);

    //Check with equal from and and
    runQueries(indexTable,
            MapRDBImpl.newCondition().and()
                    .is(indexedField0, EQUAL, 5)
                    .is(indexedField0, EQUAL, 5)
                    .close().build(),
            new String[]{"id5"}, fieldDescList);

    // 5 and 7 cannot both equal the field, so the result is empty.
    runQueryAndCheckResults(indexTable,
            MapRDBImpl.newCondition().and()
                    .is(indexedField0, EQUAL, 5)
                    .is(indexedField0, EQUAL, 7)
                    .close().build(),
            new String[]{});
  }

  /**
   * Runs the integer scenario with the first field descending, then ascending.
   */
  @Test
  public void testConditionOnInt() throws Exception {
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnInt("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

    firstIndexedFieldIsDescending = false;
    testQueryConditionOnInt("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }

  /**
   * Calls removeUnneededRow first, so notExists and notTypeOf results are not padded with the
   * fixture rows.
   */
  @Ignore("https://tracker.example/browse/DB-2133")
  @Test
  public void testConditionOnNoneBinaryComparator() throws Exception {
    removeUnneededRow();
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnNoneBinaryComparator("a.b.c", "a.c.d", firstIndexedFieldIsDescending);

    firstIndexedFieldIsDescending = false;
    testQueryConditionOnNoneBinaryComparator("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }

  /**
   * ":-1" makes a.b.c descending. The one row, holding 5, must match == 5, >= 5 and the doubled
   * and, while 7 finds nothing.
   */
  @Test
  public void testConditionFilterIntegerDesc() throws Exception{
    String i1 = "TestIndexTable-testConditionFilterIntegerDesc-"+Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:-1", "a.c.d");
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    table.flush();
    DBTests.waitForIndexFlush( table.getPath());

    JsonTable indexTable= MapRDBImpl.getIndexTable(i1Desc);
    //Check with equal
    QueryCondition qc = MapRDBImpl.newCondition().is("a.b.c", EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    // 7 is not stored, so equality and >= 7 find nothing.
    qc = MapRDBImpl.newCondition().is("a.b.c", EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());

    //Check with greater or equal
    qc = MapRDBImpl.newCondition().is("a.b.c", GREATER_OR_EQUAL, 5).build();
    stream = indexTable.find(qc);
    itr= stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.b.c", GREATER_OR_EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());

    //Check with equal from and
    qc = MapRDBImpl.newCondition().and().is("a.b.c", EQUAL, 5).is("a.b.c", EQUAL, 5).close().build();
    stream = indexTable.find(qc);
    itr= stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    // 5 and 7 together on one field can never match.
    qc = MapRDBImpl.newCondition().and().is("a.b.c", EQUAL, 5).is("a.b.c", EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());
  }

  /**
   * Conditions on the included field a.c.d, alone and combined with the indexed a.b.c; row "key"
   * has 5 and 100.
   */
  @Test
  public void testConditionFilterNonIndexed() throws Exception{
    String i1 = "TestIndexTable-testConditionNonindexed-"+Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    table.flush();
    DBTests.waitForIndexFlush( table.getPath());

    JsonTable indexTable= MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d", EQUAL, 100).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d", EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());

    //Check with equal from and
    qc = MapRDBImpl.newCondition().and().is("a.c.d", EQUAL, 100).is("a.b.c", EQUAL, 5).close().build();
    stream = indexTable.find(qc);
    itr= stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    // The indexed part fails (5 vs 7), so the and is empty.
    qc = MapRDBImpl.newCondition().and().is("a.c.d", EQUAL, 100).is("a.b.c", EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());
  }

  /**
   * Same checks over a descending index spelled "DESC", with a second row, key1 (11, 12), that
   * must never match.
   */
  @Test
  public void testConditionFilterNonIndexedDesc() throws Exception{
    String i1 = "TestIndexTable-testConditionNonindexedDesc-"+Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:DESC", "a.c.d");
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.b.c", 11).setOrReplace("a.c.d", 12).setOrReplace("e", 13);
    table.update("key1", mut);
    table.flush();
    DBTests.waitForIndexFlush( table.getPath());

    JsonTable indexTable= MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d", EQUAL, 100).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d", EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());

    //Check with equal from and
    qc = MapRDBImpl.newCondition().and().is("a.c.d", EQUAL, 100).is("a.b.c", EQUAL, 5).close().build();
    stream = indexTable.find(qc);
    itr= stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.c.d", EQUAL, 100).is("a.b.c", EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());
  }

  /**
   * The included a.c.d holds the maps {z: 5} and {z: 4}; a condition on the subfield a.c.d.z = 5
   * must return only row "key".
   */
  @Test
  public void testConditionFilterMap() throws Exception {
    String i1 =  "TestIndexTable-testConditionMap-" + Long.toString(System.currentTimeMillis());

    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.c.d", (Map) MapRDBImpl.newDocument().set("z", 5)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.c.d", (Map) MapRDBImpl.newDocument().set("z", 4)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key1", mut);

    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    // Get index table
    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d.z", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc;
    doc = itr.next();
    System.out.println(doc);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d.z", QueryCondition.Op.EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    assertFalse(itr.hasNext());
  }

  /**
   * The included a.c.d holds the lists [5, 9] and [6, 4]; a condition on the element a.c.d[0] = 5
   * selects row "key".
   */
  @Test
  public void testConditionFilterList() throws Exception {
    String i1 =  "TestIndexTable-testConditionList-" + Long.toString(System.currentTimeMillis());

    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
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
   * Index on a.b[].c and a.b[].d, with a.b[].e, x.y.z.w and i included. Both rows share the same
   * array, but i is 10 and 20, so a.b[].c == abc1 and i > 15 selects key2. Projecting x.y.z.w must
   * leave a.b out of the result.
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

   // doc1 and doc2 share a.b's two elements and differ only in x.y.z.w and i.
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
        // a.b is not projected, so it must be absent.
        assertNull(readDoc.getValue("a.b"));
        count++;
      }
      assertEquals (1L, count);
    }

    // Nested and: the inner and over both array paths matches both rows, and i > 15 leaves key2,
    // with i = 20.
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
  public void testHashedIndexFindWithCondition() throws Exception {
    // The partitions can't narrow the scan to the indexed field's range, so the filter must keep it.
    IndexDesc desc = createIndex(table, "i1-testHashedIndexFindWithCondition", "age", null, true, 4);
    // From the fixture ages 43, 12, 87, 56 and 54, age >= 40 excludes only user002 (12).
    DBTests.waitForIndexFlush(table.getPath());
    List<String> ids = new ArrayList<>();
    try (JsonTable index = MapRDBImpl.getIndexTable(desc);
         DocumentStream stream = index.find(MapRDBImpl.newCondition().is("age", GREATER_OR_EQUAL, 40).build())) {
      stream.forEach(d -> ids.add(d.getIdString()));
    }
    // Sorted so the comparison does not depend on the order in which the partitions return
    // entries.
    ids.sort(null);
    assertEquals(Arrays.asList("user001", "user003", "user004", "user005"), ids);
  }

  /**
   * Writes 500 rows, creates a hashed index with 10 partitions, writes 499 more, and expects a
   * full index scan to return all 999. Each entry must carry a.b.c and the included w.x.y derived
   * from its key suffix.
   */
  @Test
  public void testHashedIndexPutsAndScanNoQueryCondition() throws Exception {
    assertNotNull (table);
    removeUnneededRow();

    String i1Name = "i1-testHashedIndexPutsAndScanNoQueryCondition";

    // numRows 1000 gives startKey 1000, endKey1 1500 and endKey2 2000; the first loop writes
    // key1000..key1499.
    int numRows = 1000;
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
    if (i1Desc == null) {
      // No descriptor returned; look the index up by name.
      DBTests.waitForIndexFlush(table.getPath());
      i1Desc = getIndex(table, i1Name);
    }
    assertTrue (i1Desc.isHashed());

    // more puts
    for (int i = endKey1 + 1; i < endKey2; i++) {
      // The loop starts at endKey1 + 1, so key1500 is never written and this batch holds
      // key1501..key1999, 499 rows.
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
      // The key suffix is the number used to build the row's values, so "key1234" must carry
      // "abc1234" and "xyz1234".
      final String ordinal = key.substring("key".length());
      assertEquals(d.getString("a.b.c"), "abc" + ordinal);
      assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
      count ++;
    }
    // 500 + 499 = 999 entries, one per written row.
    assertEquals(count, insCount);
  }

  /**
   * Range, equality and exists queries on a 3-partition hashed index over a.b.c, using 10000 rows
   * key10000..key19999, half written before the index exists and half after. getScanRanges splits
   * each query into ranges, and the counts are checked by arithmetic on the key numbers.
   */
  @Test
  public void testHashedIndexScanWithQueryConditionOnPartitionKey() throws Exception {
    assertNotNull (table);
    removeUnneededRow();

    String i1Name = "i1-testHashedIndexPutsAndScanNoQueryCondition";

    // numRows 10000 gives startKey 10000, endKey1 15000 and endKey2 20000. Every ordinal has five
    // digits, so the string comparisons below follow numeric order.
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
    // The partition count must be positive; 3 was requested.
    assertTrue(i1Desc.isHashed() && i1Desc.getNumHashPartitions() > 0);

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
    // scanStart is 10000 + 500 = 10500 and scanStop is 15000 - 1000 = 14000.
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
    // Three ranges, one per hash partition of the index.
    assertEquals (3L, scanRanges.size());

    List<String> keys = new ArrayList<>();
    // Encode user query condition
    QueryCondition userCond =
      MapRDBImpl.newCondition()
        .and()
          .is("w.x.y", QueryCondition.Op.LESS, "xyz" + Integer.toString(scanStop - 10))
        .close().build();

    // userCond adds w.x.y < "xyz13990", tighter than the range's upper bound, so results run from
    // 10501 to 13989.
    for (ScanRange range : scanRanges) {
      // Merge the user query condition with the predicates scan range query condition.
      QueryCondition finalCond =
        MapRDBImpl.newCondition()
          .and()
            .condition(userCond)
            .condition(range.getCondition())
          .close().build();
      // Each range is scanned separately; the union over all ranges is the result being counted.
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
    // Expects 13990 - 10501 = 3489 rows.
    assertEquals(scanCount, scanStop-10 - (scanStart+1));

    _logger.info("Testing GREATER_OR_EQUAL, LESS_OR_EQUAL operators");
    scanCount = 0;
    // Second window: scanStart 10500 and scanStop 20000 - 1000 = 19000, both bounds inclusive;
    // userCond cuts at xyz18990.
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
    // Rows 10500 to 18989: 18990 - 10500 = 8490.
    assertEquals(scanStop - 10 - scanStart, scanCount);

    _logger.info("Testing EQUAL operators");
    scanCount = 0;
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();

    qc = MapRDBImpl.newCondition()
      .or()
        .is("a.b.c", QueryCondition.Op.EQUAL, "abc" + Integer.toString(scanStart))
        .is("a.b.c", QueryCondition.Op.EQUAL, "abc" + Integer.toString(scanStop))
      .close()
      .build();

    // Test query condition list
    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull (scanRanges);
    // Two equality values across three partitions give 2 x 3 = 6 ranges.
    assertEquals (6L, scanRanges.size());

    for (ScanRange range : scanRanges) {
      // range.getCondition() alone is passed to find here; no user condition is added.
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
    // Only key10500 and key19000 match.
    assertEquals (2, scanCount);

    _logger.info("Testing EXISTS api");
    scanCount = 0;
    scanStart = startKey + numRows / 20;
    scanStop = endKey2 - numRows / 10;
    keys.clear();

    qc = MapRDBImpl.newCondition()
      .exists("a.b.c")
      .build();

    // Test query condition list
    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull (scanRanges);
    // exists yields a single range, and the scan returns all 20000 - 10000 = 10000 rows.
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

    // The query is and(and(a.b.c > abc10500, w.x.y < xyz19000), and(a.b.c < abc18990)). Each
    // range's own condition is passed to find and must still exclude rows outside 10501..18989.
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
    // 18990 - 10501 = 8489 rows.
    assertEquals(scanStop-10 - (scanStart+1), scanCount);

  }

  /**
   * Same queries as the previous test on 100000000 rows, all inserted after the index exists.
   * startKey 100000000, endKey1 150000000 and endKey2 200000000 stay below Integer.MAX_VALUE
   * (2147483647), and every ordinal has nine digits.
   */
  @Ignore("Enable manually, run and disable when done - long running test")
  @Test
  public void testHashedIndexScanWithQueryConditionOnPartitionKeyXL() throws
      Exception {
    Assert.assertNotNull(table);
    String i1Name = "i1-testHashedIndexPutsAndScanWithQueryConditionOnPartitionKeyXL";
    int numRows = 100000000;
    int startKey = numRows;
    int endKey1 = startKey + numRows / 2;
    int endKey2 = startKey * 2;
    int insCount = 0;

    // Create index
    IndexDesc i1Desc = createIndex(table, i1Name, "'\"a.b.c\"'", "'\"w.x.y\"'",
        true, 3);
    if (i1Desc == null) { // create index merely kicks off the creation of index
      // in async mode, hence by the time we reach here, table may already
      // contain the index
      DBTests.waitForIndexFlush(table.getPath());
      i1Desc = getIndex(table, i1Name);
    }
    System.err.println(i1Desc.getIndexName());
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
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
    List<String> keys = new ArrayList<>();
    for (ScanRange range : scanRanges) {
      DocumentStream ds = indexTable.find(range.getCondition());
      for (Iterator<Document> itr = ds.iterator(); itr.hasNext(); ) {
        Document d = itr.next();
        String key = d.getIdString();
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
    // scanStart 105000000 and scanStop 140000000, both exclusive: 140000000 - 105000001 = 34999999
    // rows.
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
    // scanStop is now 190000000 and both bounds are inclusive: 190000000 - 104999999 = 85000001
    // rows.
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
    Assert.assertEquals(scanStop - 10 - (scanStart + 1), scanCount);
  }

  /**
   * Drops the fixture table, creates another one, and indexes only the row update timestamp
   * $$timestamp, with x.y and a.b included. It then runs the helper with 10 rows and again with
   * 40.
   */
  @Ignore(
      "Disabled due to bug 27001 - update TS indexing not supported in 6.0")
  @Test
  public void testUpdateTimeOnlyIndexScanWithCondition() throws Exception {
    // The static table field is replaced below, so cleanupAfter closes this new table instead of
    // the fixture one.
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
    testUpdateTimeIndexHelper(count << 2, indexName, idxDesc);
  }

  /**
   * Same scenario with a composite of the update timestamp and a.b, and x.y included; the helper's
   * a.b < 9 condition then falls on an indexed field.
   */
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
   * Writes count rows one second apart, scans the index and takes entry count / 2 as refTime. For
   * count 10, entries 0..4 count as lesser (5), entry 5 is refTime, and entries 6..9 count as
   * greater (4). It then checks that < refTime returns the lesser rows, == refTime one row, and >=
   * refTime with a.b < 9 at most greater + 1.
   */
  private void testUpdateTimeIndexHelper(int count, String indexName,
      IndexDesc idxDesc) throws Exception {
    for (int i = 0; i < count; i++) {
      Document d = MapRDBImpl.newDocument().set("a.b", i);
      String key = "key" + Integer.toString(i);
      table.insertOrReplace(key, d);
      table.flush();
      // The one-second pause after each flush keeps successive rows' update times apart, which the
      // single-row EQUAL check depends on.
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
      // Classifying entries by scan position assumes they arrive in timestamp order.
      OTimestamp ts = d.getTimestamp("$$timestamp");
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
    // The LESS query names the field through Constants.LAST_MODIFIED_TIMESTAMP_FP, while the later
    // queries spell "$$timestamp" directly.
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
      // Every entry must be strictly older than refTime.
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
      // Only refTime's own row is expected, which requires distinct update times.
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
    // An upper bound only: a.b < 9 can drop rows, so the count may be below greater + 1.
    Assert.assertTrue(resCount <= greater + 1);
    ds.close();
    _logger.trace("GREATER_OR_EQUAL ok");
  }

  /**
   * A new index on the fixture table is expected to consist of a single tablet.
   */
  @Test
  public void testIndexTabletInfos() throws Exception {
    Assert.assertNotNull(table);
    String indexName = "testIndexTabletInfos-index";

    IndexDesc i1Desc = createIndex(table, indexName, "a.b.c", "a.c.d");
    MapRDBIndexImpl index = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);
    TabletInfo[] tablets = index.getTabletInfos();
    Assert.assertEquals(1, tablets.length);
  }

  /**
   * getTableIndexes on a table created with -tabletype binary must throw DBException. Any existing
   * table at that path is deleted first, and the new one is deleted afterwards.
   */
  @Test
  public void testWithNonJsonTable() throws Exception {
    Path tPath = DBTests.getTablePath("binarytable1");
    if (FSTests.maprfs().exists(tPath)) {
      _logger.info("Table {} exists, deleting.", tPath);
      FSTests.maprfs().delete(tPath);
    }
    String tableCreateCommand =
        "maprcli table create -path " + tPath.toString() +
            " -tabletype binary";
    TestCluster.runCommand(tableCreateCommand);
    try {
      DBTests.admin().getTableIndexes(tPath, true);
      Assert.fail("Expected DBException");
    } catch (DBException e) {
    }
    FSTests.maprfs().delete(tPath);
  }

  /**
   * Index on a, with w.x.y included, over values of two types: binary "aaaaa" (5 bytes), string
   * "bbbbb" (5), binary "ccc" (3) and binary "dddddd" (6). sizeOf(a) > 4 must return key1, key2
   * and key4 and skip key3; the fixture rows have no a.
   */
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

    // Any insert failure fails the test through Assert.fail() rather than propagating.
    try {
      table.insert("key1", d1);
      table.insert("key2", d2);
      table.insert("key3", d3);
      table.insert("key4", d4);
      table.flush();
    } catch (Exception e) {
      Assert.fail();
    }
    DBTests.waitForIndexFlush(table.getPath());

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
        // value.array() exposes the buffer's backing array, which is compared byte for byte with
        // the original bytes.
        Assert.assertTrue(Arrays.equals(value.array(), byteVal));
      } else if (doc.getIdString().equals("key2")) {
        String value = doc.getString("a");
        Assert.assertEquals("bbbbb", value);
      } else {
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

    // The row holds only x.z, neither the indexed a.b nor the included x.y; after the insert and
    // the delete the index must be empty.
    Document doc = MapRDB.newDocument().set("x.z", "xz");
    tab.insertOrReplace("key4", doc);
    DBTests.waitForIndexFlush(tab.getPath());
    // The delete follows an index wait, so the index has processed the insert before the row is
    // removed.
    tab.delete("key4");
    DBTests.waitForIndexFlush(tab.getPath());

    MapRDBIndexImpl index1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);

    DocumentStream ds = index1.find();
    Iterator<Document> itr = ds.iterator();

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
    IndexDesc i1Desc = createIndex(tab, "i1", "a.a_int", null);
    tab.flush();
    DBTests.waitForIndexFlush(tab.getPath());

    MapRDB.newDocument().set("a.a_int", 11);
    try {
      // Three versions of key1 in a row: with a.a_int, without it (only a.b_int), and with it
      // again.
      tab.insertOrReplace("key1", MapRDB.newDocument().set("a.a_int", 11));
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
    DBTests.waitForIndexFlush(tab.getPath());
    // One row with a, b and c; a is updated, then b, and each index must still hold exactly one
    // entry for the row.
    Document d1 = MapRDB.newDocument().set("a", 11).set("b", 22).set("c", 33);
    tab.insertOrReplace("1", d1);
    tab.flush();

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

    Assert.assertEquals(1, count);

    MapRDBIndexImpl index2 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i2Desc);
    ds = index2.find();
    count = 0;
    for (Document d : ds) {
      ++count;
    }

    Assert.assertEquals(1, count);
  }

    @Ignore("https://issues.example/browse/TICKET-2146")
    @Test
    public void testIndexWithNestedFields() throws Exception {
        // Four indexes whose indexed and included paths nest inside one another (a.b, a.b.c,
        // a.b.c.d, a.b.d and below). Four rows fill different parts of that tree, and each index
        // must return all four rows with their values. After every row is replaced by its cleanup
        // version, each index must return the same values plus 1.
        String tabName = "/testIndexWithNestedFields-test";
        JsonTable tab = DBTests.createOrReplaceTable(tabName);
        Assert.assertNotNull(tab);
        IndexDesc i1Desc = createIndex(tab, "i1", "a.b.c", "a.b,a.b.d");
        IndexDesc i2Desc = createIndex(tab, "i2", "a.b", "a.b.c,a.b.d");
        IndexDesc i3Desc = createIndex(tab, "i3", "a.b.c", "a.b.c.d,a.b,a.b.d");
        IndexDesc i4Desc = createIndex(tab, "i4", "a.b.c", "a.b.d,a.b,a.b.d.e,a.b.d.f");
        DBTests.waitForIndexFlush(tab.getPath());
        // doc1 fills a.b.c and a.b.d; doc2 sets a.b as a scalar; doc3 fills a.b.c.d and a.b.d;
        // doc4 fills a.b.c, a.b.d.e and a.b.d.f. Each cleanup document adds 1 to every number.
        Document doc1 = MapRDB.newDocument().set("a.b.c", 1000).set("a.b.d", 2000);
        Document doc1cleanup = MapRDB.newDocument().set("a.b.c", 1001).set("a.b.d", 2001);
        Document doc2 = MapRDB.newDocument().set("a.b", 100);
        Document doc2cleanup = MapRDB.newDocument().set("a.b", 101);
        Document doc3 = MapRDB.newDocument().set("a.b.c.d", 3000).set("a.b.d", 4000);
        Document doc3cleanup = MapRDB.newDocument().set("a.b.c.d", 3001).set("a.b.d", 4001);
        Document doc4 = MapRDB.newDocument().set("a.b.c", 5000).set("a.b.d.e", 6000).set("a.b.d.f", 7000);
        Document doc4cleanup = MapRDB.newDocument().set("a.b.c", 5001).set("a.b.d.e", 6001).set("a.b.d.f", 7001);

        try {
            tab.insertOrReplace("key1", doc1);
            tab.insertOrReplace("key2", doc2);
            tab.insertOrReplace("key3", doc3);
            tab.insertOrReplace("key4", doc4);
            tab.flush();
        } catch (Exception e) {
            _logger.error("Insert failed: " + e.getMessage());
            throw e;
        }

        DBTests.waitForIndexFlush(tab.getPath(), 120000L); // 2 min

        MapRDBIndexImpl index1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);
        DocumentStream ds = index1.find();
        Iterator<Document> itr = ds.iterator();
        int numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            // Unexpected ids fail immediately, and each known row must carry its own values in
            // every index.
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4000, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3000, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        MapRDBIndexImpl index2 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i2Desc);
        ds = index2.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4000, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3000, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        MapRDBIndexImpl index3 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i3Desc);
        ds = index3.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4000, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3000, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        MapRDBIndexImpl index4 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i4Desc);
        ds = index4.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4000, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3000, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        // update docs again and check the indexes follow
        try {
            // Whole-row replacements with every value raised by 1; each index must drop the old
            // values.
            tab.insertOrReplace("key1", doc1cleanup);
            tab.insertOrReplace("key2", doc2cleanup);
            tab.insertOrReplace("key3", doc3cleanup);
            tab.insertOrReplace("key4", doc4cleanup);
            tab.flush();
        } catch (Exception e) {
            _logger.error("Insert failed: " + e.getMessage());
            throw e;
        }

        DBTests.waitForIndexFlush(tab.getPath());

        ds = index1.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4001, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3001, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        ds = index2.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4001, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3001, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        ds = index3.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4001, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3001, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();

        ds = index4.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs++;
            Document readDoc = itr.next();
            switch (readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals((long) 1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals((long) 101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.assertEquals((long) 4001, readDoc.getInt("a.b.d"));
                    Assert.assertEquals((long) 3001, readDoc.getInt("a.b.c.d"));
                    break;
                case "key4":
                    Assert.assertEquals((long) 5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals((long) 6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals((long) 7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals((long) 4, numDocs);
        ds.close();
    }

    @Ignore("https://issues.example/browse/TICKET-2143")
    @Test
    public void testNullIsLast() throws Exception {
        // Composite index on a and b, where a holds an int, a string, a date, a time, a timestamp,
        // null or nothing. The asserted scan order is string, date, time, timestamp, number, null,
        // and last the row missing a, which has only b.
        String testTable = "testtable-testNullIsLast";
        JsonTable t = DBTests.createOrReplaceTable(testTable);
        Assert.assertNotNull(t);

        IndexDesc i1Desc = createIndex(t, "idx", "a,b", null);

        DocumentMutation mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", 100000);
        t.update("fromInt", mut);

        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("b", "abcd");
        t.update("fromMissing", mut);

        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", "10:01:02.750");
        t.update("fromString", mut);

        ODate date = ODate.parse("1977-05-20");
        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", date);
        t.update("fromDate", mut);

        OTime t1 = OTime.parse("12:00:00.000");
        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", t1);
        t.update("fromTime", mut);

        OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", ts);
        t.update("fromTimestamp", mut);

        mut = MapRDBImpl.newMutation();
        mut.setNull("a");
        t.update("fromNull", mut);

        t.flush();
        DBTests.waitForIndexFlush(t.getPath());

        JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
        Iterator<Document> dsItr = indexTable.find().iterator();
        // Every next() is followed by hasNext() true except the last, so the row missing a must be
        // the seventh and final entry.
        Document doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromString", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromDate", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromTime", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromTimestamp", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromInt", doc.getIdString());
        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromNull", doc.getIdString());
        doc = dsItr.next();
        Assert.assertFalse(dsItr.hasNext());
        Assert.assertEquals("fromMissing", doc.getIdString());

        DBTests.deleteTables(testTable);
    }

    @Ignore("https://issues.example/browse/TICKET-2134")
    @Test
    public void testIndexesAndReplication() throws Exception {
        // Creates a table with a replica and an index on a[].b and a[].c. It writes one flat row
        // and one row with a two-element array, checks both rows on the replica, and expects
        // exactly three decoded index entries: one for key1 and one per array element of key2.
        String tName = "testIndexesAndReplication-table";
        String rName1 = "/testIndexesAndReplication-replica1";
        String rName2 = "/testIndexesAndReplication-replica2";
        String iName = "testIndexesAndReplication-index";
        String indexedFields = "a[].b,a[].c";

        Admin admin = MapRDBImpl.newAdmin();

        // Delete replicas if present
        if (admin.tableExists(rName1)) {
            admin.deleteTable(rName1);
        }
        if (admin.tableExists(rName2)) {
            admin.deleteTable(rName2);
        }

        // Create table, replica and index on an array field
        JsonTable srcTable = DBTests.createOrGetTable(tName);
        // The replica is created before the index is added.
        JsonTable replicaTable1 = DBTests.createReplica(srcTable.getPath().toString(), rName1, true, null, false, false);
        IndexDesc iDesc = createIndex(srcTable, iName, indexedFields, null);
        DBTests.waitForIndexFlush(srcTable.getPath());
        JsonTable indexTable = (JsonTable) MapRDB.getIndexTable(iDesc);

        // Insert 2 docs into primary table, one with a flat doc with no array and other with an array
        Document doc1 = MapRDBImpl.newDocument().set("a.b", "ab").set("a.c", "ac").set("x.y", "xy");
        // key1 has a flat a.b and a.c; key2 has a as two maps; both have x.y.
        Document doc2 = MapRDBImpl.newDocument().setArray("a", MapRDBImpl.newDocument().set("b", "ab1").set("c", "ac1"),
                MapRDBImpl.newDocument().set("b", "ab2").set("c", "ac2")).set("x.y", "xy");
        srcTable.insert("key1", doc1);
        srcTable.insert("key2", doc2);
        srcTable.flush();

        // Wait for replication
        Thread.sleep(3000);

        // Scan the replica and verify the documents
        DocumentStream ds = replicaTable1.find();
        Iterator<Document> itr = ds.iterator();
        int count = 0;
        while (itr.hasNext()) {
            Document readDoc = itr.next();
            count++;
            switch (readDoc.getIdString()) {
                case "key1":
                    Assert.assertEquals("ab", readDoc.getString("a.b"));
                    Assert.assertEquals("ac", readDoc.getString("a.c"));
                    Assert.assertEquals("xy", readDoc.getString("x.y"));
                    break;

                case "key2":
                    Assert.assertEquals("ab1", readDoc.getString("a[0].b"));
                    Assert.assertEquals("ab2", readDoc.getString("a[1].b"));
                    Assert.assertEquals("ac1", readDoc.getString("a[0].c"));
                    Assert.assertEquals("ac2", readDoc.getString("a[1].c"));
                    Assert.assertEquals("xy", readDoc.getString("x.y"));
                    break;
            }
        }
        Assert.assertEquals(2, count);
        ds.close();

        // Scan the index and verify that we have only 3 index entries and not 2 index entries for key1
        ds = ((MapRDBIndexImpl)indexTable).setDecodeIndexValues(true).find();
        itr = ds.iterator();
        count = 0;
        while (itr.hasNext()) {
            Document readDoc = itr.next();
            count++;
            switch (readDoc.getIdString()) {
                case "key1":
                    Assert.assertEquals("ab", readDoc.getString("$idx[0]"));
                    Assert.assertEquals("ac", readDoc.getString("$idx[1]"));
                    // x.y is neither indexed nor included, so decoded entries have no x.y.
                    Assert.assertNull(readDoc.getValue("x.y"));
                    break;

                case "key2":
                    // key2's two entries may arrive in either order, so the first slot decides
                    // which pair is expected.
                    if (readDoc.getString("$idx[0]").equals("ab1")) {
                        Assert.assertEquals("ac1", readDoc.getString("$idx[1]"));
                    } else {
                        Assert.assertEquals("ab2", readDoc.getString("$idx[0]"));
                        Assert.assertEquals("ac2", readDoc.getString("$idx[1]"));
                    }
                    Assert.assertNull(readDoc.getValue("x.y"));
                    break;

                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals(3, count);
        ds.close();
    }

    /**
     * Runs an index-add command that is expected to be rejected. The exit code must be nonzero,
     * stderr must contain "AddTableIndex failed, error (22)", and getIndex must find no index
     * under the name afterwards. Every call can reuse the same index name because none of them
     * creates anything.
     */
    private void unsupportedArrayIndexesShouldFail(JsonTable t, String idxName, String indexedFields) throws Exception{
        String idxAddCmd = "maprcli table index add -path "
                + t.getPath().toString() + " -index " + idxName
                + " -indexedfields " + indexedFields;

        String errorString = "AddTableIndex failed, error (22)";
        RunCommand result = TestCluster.runCommand(idxAddCmd);
        IndexDesc idx = getIndex(t, idxName);
        Assert.assertTrue(result.getExitCode() != 0);
        Assert.assertTrue(result.getStdErr().contains(errorString));
        Assert.assertNull(idx);
    }

    /**
     * Rejected shapes: indexed paths through two different arrays, extra array levels within paths
     * of the same array, a third path through another array, and explicit element positions such
     * as a[0].b or a[][1].b.
     */
    @Test
    public void testUnsupportedArrayIndexes() throws Exception {
        String tName = "/testUnsupportedArrayIndexes-table";
        String iName = "testUnsupportedArrayIndexes-index";

        // Create table
        JsonTable t1 = DBTests.createOrGetTable(tName);

        // Two different top-level arrays in one index.
        unsupportedArrayIndexesShouldFail(t1, iName, "a[],x[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[][],x[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b,c[].d");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b,c.d[]");
        // Same root array a[], but two further array levels, b[] and c[], in separate paths.
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b[],a[].c[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b[].c,a[].b.c[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b[].c[],a[].b[].d[]");
        unsupportedArrayIndexesShouldFail(t1, iName, "a[].b,a[].d,c[].d");

        // we should not allow indexed fields like "a[0].b"
        unsupportedArrayIndexesShouldFail(t1, iName, "a[0].b");

        // we should not allow indexed fields like "a[][1].b"
        unsupportedArrayIndexesShouldFail(t1, iName, "a[][1].b");

    }

    /**
     * Counterpart for accepted definitions: exit code 0, then the schema and index waits, then the
     * index must be found by name.
     */
    private void supportedComplexArrayIndexesShouldSucceed(JsonTable t, String idxName, String indexedFields) throws Exception {
        String idxAddCmd = "maprcli table index add -path "
                + t.getPath().toString() + " -index " + idxName
                + " -indexedfields " + indexedFields;

        _logger.debug("Running command: " + idxAddCmd);
        RunCommand result = TestCluster.runCommand(idxAddCmd);
        Assert.assertTrue(result.getExitCode() == 0);

        // Both waits come before the lookup, so getIndex reads the schema after the add.
        DBTests.waitForSchemaUpdate();
        DBTests.waitForIndexFlush(t.getPath());

        IndexDesc idx = getIndex(t, idxName);
        Assert.assertNotNull(idx);
    }

  /**
   * Accepted shapes: a scalar beside an array (m, n[]), a scalar beside a list of lists (c,
   * d[][]), and paths that descend through nested arrays under the same root a.
   */
  @Ignore("https://jira.example/browse/DB-2131")
  @Test
  public void testSupportedComplexArrayIndexes() throws Exception {
    final String tName = "/testSupportedComplexArrayIndexes-table";
    final String iName = "testSupportedComplexArrayIndexes-index";
    JsonTable t1 = DBTests.createOrGetTable(tName);
    int idxCount = 0;

    // Simple array index on "m" and "n"
    idxCount++;
    supportedComplexArrayIndexesShouldSucceed(t1, iName + Integer.toString(idxCount), "m,n[]");

    // Simple matrix on "c" and "d"
    idxCount++;
    supportedComplexArrayIndexesShouldSucceed(t1, iName + Integer.toString(idxCount), "c,d[][]");

    // Array within an array - at top level "a[].b[].c[].d"
    idxCount++;
    supportedComplexArrayIndexesShouldSucceed(t1, iName + Integer.toString(idxCount), "a[].d,a[].b[].d,a[].b[].c[].d");
  }

  /**
   * With EXCLUDEID false, each decoded entry's JSON keeps _id. With it true, getId() still returns
   * the id, but the JSON string parsed back has none.
   */
  @Test
  public void testIndexScanExcludeId_MAPRDB_1106() throws Exception {
    Assert.assertNotNull(table);

    // The literal equals INDEX_NAME, the fixture index, which has age as an included field.
    IndexDesc idesc = getIndex(table, "testindex-TestIndexTable");
    assert(idesc.getIncludedFields().size() > 0);
    MapRDBIndexImpl index = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(idesc);
    index.setDecodeIndexValues(true);
    // EXCLUDEID false is set first to give the baseline in which _id stays in the JSON.
    index.setOption(Table.TableOption.EXCLUDEID, false);
    DocumentStream ds = index.find();
    Iterator<Document> itr = ds.iterator();
    while(itr.hasNext()) {
      Document readDoc = itr.next();
      Assert.assertNotNull(readDoc.getId());
      Document parsedDoc = Json.newDocument(readDoc.asJsonString());
      Assert.assertNotNull(parsedDoc.getId());
    }
    ds.close();

    index.setOption(Table.TableOption.EXCLUDEID, true);
    ds = index.find();
    itr = ds.iterator();
    while(itr.hasNext()) {
      Document readDoc = itr.next();
      Assert.assertNotNull(readDoc.getId());
      Document parsedDoc = Json.newDocument(readDoc.asJsonString());
      Assert.assertNull(parsedDoc.getId());
    }
    ds.close();
  }

  /**
   * The test passes only if an IllegalArgumentException escapes the method. The query under test
   * is the elementAnd over a[] with two NOT_EQUAL children, built and passed to find at the end.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIndexScan_illegalElementAnd() throws Exception {
    final String tName = "testIndexScan_illegalElementAnd-table";
    final String iName = "testIndexScan_illegalElementAnd-index";

    String[] indexedFields = {"a[].b", "a[].c"};

    try (JsonTable t1 = DBTests.createOrGetTable(tName)) {

      DBTests.createIndex(tName, iName, indexedFields);

      Document d1 = MapRDBImpl.newDocument().set("a.b","ab").set("a.c", "ac1");
      // The rows differ in whether a is a map, a one-element array, partly filled, or absent.
      Document d2 = MapRDBImpl.newDocument().setArray("a", new Object[]{MapRDBImpl.newDocument().set("b", "ab").set("c", "ac")});
      Document d3 = MapRDBImpl.newDocument().setArray("a", new Object[]{MapRDBImpl.newDocument().set("b", "ab1").set("c", "ac2")});
      Document d4 = MapRDBImpl.newDocument().set("a.b","ab");
      Document d5 = MapRDBImpl.newDocument().set("x.y","xy");
      t1.insertOrReplace("key1", d1);
      t1.insertOrReplace("key2", d2);
      t1.insertOrReplace("key3", d3);
      t1.insertOrReplace("key4", d4);
      t1.insertOrReplace("key5", d5);
      t1.flush();

      DBTests.waitForIndexFlush(tName);
      IndexDesc idesc = getIndex(t1, "testIndexScan_illegalElementAnd-index");
      MapRDBIndexImpl index = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(idesc);
      index.setDecodeIndexValues(true);

      QueryCondition qc = MapRDBImpl.newCondition().
          elementAnd("a[]").
          is("b", QueryCondition.Op.NOT_EQUAL, "ab").
          is("c", QueryCondition.Op.NOT_EQUAL, "ac").
          close().
          build();

      DocumentStream ds =  index.find(qc);
      if (ds != null) {
        ds.close();
      }
    }
  }

  /**
   * Per row, key3 (b ab1, c ac2) and key5 (no a) satisfy both NOT_EQUAL conditions, while key1,
   * key2 and key4 each carry b = "ab". getRowkeyRanges must give a single range that is unbounded
   * at both ends.
   */
  @Test
  public void testIndexScanNotEqualCondition() throws Exception {
    final String tName = "testIndexScanNotEqualCondition-table";
    final String iName = "testIndexScanNotEqualCondition-index";

    String[] indexedFields = {"a[].b", "a[].c"};

    try (JsonTable t1 = DBTests.createOrGetTable(tName)) {

      DBTests.createIndex(tName, iName, indexedFields);

      Document d1 = MapRDBImpl.newDocument().set("a.b","ab").set("a.c", "ac1");
      Document d2 = MapRDBImpl.newDocument().setArray("a", new Object[]{MapRDBImpl.newDocument().set("b", "ab").set("c", "ac")});
      Document d3 = MapRDBImpl.newDocument().setArray("a", new Object[]{MapRDBImpl.newDocument().set("b", "ab1").set("c", "ac2")});
      Document d4 = MapRDBImpl.newDocument().set("a.b","ab");
      Document d5 = MapRDBImpl.newDocument().set("x.y","xy");
      t1.insertOrReplace("key1", d1);
      t1.insertOrReplace("key2", d2);
      t1.insertOrReplace("key3", d3);
      t1.insertOrReplace("key4", d4);
      t1.insertOrReplace("key5", d5);
      t1.flush();

      DBTests.waitForIndexFlush(tName);
      IndexDesc idesc = getIndex(t1, "testIndexScanNotEqualCondition-index");
      try (MapRDBIndexImpl index = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(idesc)) {
        index.setDecodeIndexValues(true);

        QueryCondition qc = MapRDBImpl.newCondition().
            and().
            is("a[].b", QueryCondition.Op.NOT_EQUAL, "ab").
            is("a[].c", QueryCondition.Op.NOT_EQUAL, "ac").
            close().
            build();

        // skip range scan completely, always return a full range scan
        List<ConditionNode.RowkeyRange> rr = index.getRowkeyRanges(qc);
        // One range whose start and stop rows are both the empty byte array, that is, unbounded at
        // both ends.
        Assert.assertEquals(1L, rr.size());
        Assert.assertEquals(MapRConstants.EMPTY_BYTE_ARRAY, rr.get(0).getStartRow());
        Assert.assertEquals(MapRConstants.EMPTY_BYTE_ARRAY, rr.get(0).getStopRow());

        try (DocumentStream ds = index.find(qc)) {
          Iterator<Document> itr = ds.iterator();

          // DID NOT match: key1, key2, key4
          // DID  match: key3 and key5
          ImmutableSet<String> expectedKeys = new ImmutableSet.Builder<String>()
              .add("key3")
              .add("key5")
              .build();


          // gotKeys catches missing keys, retCount counts expected hits including repeats, and
          // extraKeys collects anything unexpected; the three assertions below check each of these
          // in turn.
          HashSet<String> gotKeys   = new HashSet<>(expectedKeys.size());
          HashSet<String> extraKeys = new HashSet<>(expectedKeys.size());
          int retCount = 0;

          while (itr.hasNext()) {
            final Document readDoc = itr.next();
            final String   id      = readDoc.getIdString();
            if (expectedKeys.contains(id)) {
              ++retCount;
              gotKeys.add(id);
            } else {
              extraKeys.add(id);
            }
          }

          Assert.assertEquals("didn't receive all expected keys; missing " + Sets.difference(expectedKeys, gotKeys),
              expectedKeys.size(), gotKeys.size());

          Assert.assertEquals("some keys were returned more than once, retCount = " + retCount,
                              retCount, expectedKeys.size());

          Assert.assertTrue("received unexpected documents, _ids: " + extraKeys, extraKeys.isEmpty());

        }
      }
    }
  }

  /**
   * With EXCLUDEID set on the index handle, decoded entries still report an id through getId(),
   * while the JSON string drops _id and keeps a.c and $idx[0].
   */
  @Ignore("https://jira.example/browse/DB-2141")
  @Test
  public void testIndexScan_MAPRDB_1106() throws Exception {
    final String tName = "testIndexScan_MAPRDB_1106-table";
    final String iName = "testIndexScan_MAPRDB_1106-index";

    final JsonTable t = DBTests.createOrGetTable(tName);

    String[] indexedFields = {"a[].b"};
    String[] includedFields = {"a[].c"};

    DBTests.createIndex(tName, iName, indexedFields, includedFields);
    DBTests.waitForIndexFlush(tName);

    IndexDesc iDesc = getIndex(t, iName);
    final JsonTable iTable = MapRDBImpl.getIndexTable(iDesc);

    // These options are set on the index handle itself, not on the table.
    iTable.setOption(Table.TableOption.BUFFERWRITE, false);
    iTable.setOption(Table.TableOption.EXCLUDEID, true);

    Document d = MapRDBImpl.newDocument().set("a.b", "ab").set("a.c", "ac");
    t.insertOrReplace("key1", d);
    t.flush();
    DBTests.waitForIndexFlush(t.getPath());

    // index scan
    try (DocumentStream docs = ((MapRDBIndexImpl)iTable).setDecodeIndexValues(true).find()) {
      for (Document doc : docs) {
        Assert.assertNotNull(doc.getId());
        Assert.assertEquals("ac", doc.getString("a.c"));
        Assert.assertEquals("ab", doc.getString("$idx[0]"));

        // Verify JSON string in Document object
        String docString = doc.asJsonString();
        Document parsedDoc = Json.newDocument(docString);
        Assert.assertNull(parsedDoc.getString("_id"));
        Assert.assertEquals("ac", parsedDoc.getString("a.c"));
        Assert.assertEquals("ab", parsedDoc.getString("$idx[0]"));
      }
    }
  }

  /**
   * Five rows: key1 and key3 hold the flat ab1/ac1 document, key2 and key4 the three-element
   * array, and key5 the flat ab2/ac1 document. The query is a[].b == ab1 and (a[].c == ac1 or _id
   * == key4).
   */
  @Test
  @Ignore("https://jira.example/browse/DB-1430")
  public void testHashedArrayIndexScanWithCondition_MAPRDB_1357() throws Exception {
    final String tName = "testHashedArrayIndexScanWithCondition-table";
    final String iName = "testHashedArrayIndexScanWithCondition-index";

    final JsonTable t = DBTests.createOrReplaceTable(tName);
    Document d1 = MapRDBImpl.newDocument().set("a.b", "ab1").set("a.c", "ac1");
    Document d2 = MapRDBImpl.newDocument().setArray("a", new Object[]{MapRDBImpl.newDocument().set("b", "ab1").set("c", "ac2"),
                                                      MapRDBImpl.newDocument().set("b", "ab2").set("c", "ac1"),
                                                      MapRDBImpl.newDocument().set("b", "ab1").set("c", "ac1")});
    Document d3 = MapRDBImpl.newDocument().set("a.b", "ab2").set("a.c", "ac1");
    t.insertOrReplace("key1", d1);
    t.insertOrReplace("key2", d2);
    t.insertOrReplace("key3", d1);
    t.insertOrReplace("key4", d2);
    t.insertOrReplace("key5", d3);

    String[] indexedFields = {"a[].b", "a[].c"};
    String[] includedFields = {"a[].c"};

    DBTests.createIndex(tName, iName, indexedFields, null);
    DBTests.waitForIndexFlush(t.getPath());

    IndexDesc iDesc = getIndex(t, iName);
    final JsonTable iTable = MapRDBImpl.getIndexTable(iDesc);
    ((MapRDBIndexImpl)iTable).setDecodeIndexValues(true);

    final QueryCondition qc = MapRDBImpl.newCondition()
        .and()
          .is("a[].b", QueryCondition.Op.EQUAL, "ab1")
          .or()
            .is("a[].c", QueryCondition.Op.EQUAL, "ac1")
            .is("_id", QueryCondition.Op.EQUAL, "key4")
            .close()
          .close()
        .build();
    final DocumentStream ds = iTable.find(qc);

    Iterator<Document> itr = ds.iterator();
    int count = 0;
    while (itr.hasNext()) {
      Document readDoc = itr.next();
      switch (readDoc.getIdString()) {
      case "key1":
      case "key2":
      case "key3":
      case "key4":
        count++;
        break;
      default:
        Assert.fail();
      }
    }

    // expecting 4 results: key5 row's a[].b is "ab2", which does not match the predicate "a[].b":"ab1".
    Assert.assertEquals(4, count);
    ds.close();
  }

  /**
   * Non-value filters on a[].b over mixed rows: key1's a.b is the double 10.5, key2 has an array
   * of maps plus a long, key3 has maps plus a double, and key4's a is a plain string. typeOf
   * DOUBLE must return only key1; each switch below sets per-key expectations for the sizeOf and
   * LIKE "AB%" queries.
   */
  @Ignore("https://jira.example/browse/DB-2147")
  @Test
  public void testIndexScan_NonValueFilter() throws Exception {
    final String tName = "testIndexScan_NonValueComparison-table";

    final JsonTable t1 = DBTests.createOrGetTable(tName);
    Document d1 = MapRDB.newDocument().set("a.b", 10.5);
    Document d2 = MapRDB.newDocument().setArray("a", new Object[]{MapRDBImpl.newDocument().set("b", "ab"),
                                                       MapRDBImpl.newDocument().set("b", "ab1"),
                                                       MapRDBImpl.newDocument().set("b", "AB2"),
                                                       10L});
    Document d3 = MapRDB.newDocument().setArray("a", new Object[]{MapRDBImpl.newDocument().set("b", "ab11"),
        MapRDBImpl.newDocument().set("b", "ab111"),
        20.45});
    Document d4 = MapRDB.newDocument().set("a", "ab1");

    t1.insert("key1",d1);
    t1.insert("key2", d2);
    t1.insert("key3", d3);
    t1.insert("key4", d4);
    t1.flush();

    final String[] indexedFields = { "a[].b" };
    final String iName = "i1";
    DBTests.createIndex(tName, iName, indexedFields);
    DBTests.waitForIndexFlush(tName);

    final IndexDesc i1Desc = getIndex(t1, iName);
    final JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);
    final QueryCondition qc_typeOf = MapRDBImpl.newCondition()
                .typeOf("a[].b" , Value.Type.DOUBLE)
                .build();

    // only return values matching 'a[].b' that are of type DOUBLE.
    DocumentStream ds = indexTable.find(qc_typeOf);
    Iterator<Document> itr = ds.iterator();
    int count = 0;

    while (itr.hasNext()) {
      Document d = itr.next();
      switch (d.getIdString()) {
        case "key1":
          count++;
          break;
        case "key2":
        case "key3":
        case "key4":
        default:
          Assert.fail();
      }
    }
    // only one row (key1) has a[].b  of type DOUBLE.
    Assert.assertEquals(1, count);
    ds.close();

    final QueryCondition qc_sizeOf_1 = MapRDBImpl.newCondition()
        .sizeOf("a[].b" , QueryCondition.Op.LESS, 3)
        .build();

    // IS_SIZE(a[].b, "<", 3)
    ds = indexTable.find(qc_sizeOf_1);
    itr = ds.iterator();
    count = 0;

    while (itr.hasNext()) {
      Document d = itr.next();
      switch (d.getIdString()) {
        case "key1":
        case "key3":
        case "key4":
        default:
          Assert.fail();
          break;
        case "key2":
          count++;
      }
    }
    Assert.assertEquals(1, count);
    ds.close();

    final QueryCondition qc_sizeOf_2 = MapRDBImpl.newCondition()
        .sizeOf("a[].b" , QueryCondition.Op.GREATER, 3)
        .build();

    // IS_SIZE(a[].b, ">", 3)
    ds = indexTable.find(qc_sizeOf_2);
    itr = ds.iterator();
    count = 0;

    while (itr.hasNext()) {
      Document d = itr.next();
      switch (d.getIdString()) {
        case "key1":
        case "key3":
          count++;
          break;
        case "key2":
        case "key4":
        default:
          Assert.fail();
      }
    }
    // index scan should return 2 rows: key1 and key3.
    Assert.assertEquals(2, count);
    ds.close();

    final QueryCondition qc_like_1 = MapRDBImpl.newCondition()
        .like("a[].b" , "AB%")
        .build();

    ds = indexTable.find(qc_like_1);
    itr = ds.iterator();
    count = 0;

    while (itr.hasNext()) {
      Document d = itr.next();
      switch (d.getIdString()) {
        case "key2":
          count++;
          break;
        case "key1":
        case "key3":
        case "key4":
        default:
          Assert.fail();
      }
    }
    Assert.assertEquals(1, count);
    ds.close();
  }

  /**
   * Denies read on the field artists to the current user through a "!u:" ACE. It then adds two
   * indexes whose field names share the prefix hits, the path mapped to cf1, and expects both
   * index lookups by name to still succeed.
   */
  @Test
  @Ignore("https://jira.example/browse/DB-2130")
  public void testIndexListWithPerms() throws Exception {
    final String tName = "testIndexListWithPerms";
    final String i1Name = "testIndexListWithPerms-i1";
    final String i2Name = "testIndexListWithPerms-i2";
    final String user = System.getProperty("user.name");

    Map<String, String> cfMap = new HashMap<>();
    cfMap.put("cf1", "hits");

    final JsonTable t1 = DBTests.createOrReplaceTable(tName, cfMap);

    // The ACE expression is "!u:" followed by the user name taken from the user.name system
    // property.
    DBTests.setFieldAce(t1.getPath(), "default", "artists", Dbserver.DBAccessType.ColumnReadData, "!u:" + user);

    // The insert may fail with AccessDeniedException, which is only logged.
    try {
      t1.insertOrReplace("key1", MapRDBImpl.newDocument().set("artists", 10));
    } catch (AccessDeniedException e) {
      _logger.info("insertOrReplace failed as expected");
    }

    String[] idxFields1 = { "hitsperpage", "hitsongs[]" } ;
    DBTests.createIndex(tName, i1Name, idxFields1);

    String[] idxFields2 = { "hits", "hitsperpage" } ;
    DBTests.createIndex(tName, i2Name, idxFields2);

    DBTests.waitForIndexFlush(tName);

    // user has no ReadData access to subcolumn 'artists', yet getIndex() should still succeed.
    DocumentStream ds = t1.find();
    Iterator<Document> itr = ds.iterator();
    assert(itr.hasNext());

    IndexDesc i1Desc = getIndex(t1, i1Name);
    Assert.assertNotNull(i1Desc);

    IndexDesc i2Desc = getIndex(t1, i2Name);
    Assert.assertNotNull(i2Desc);
  }
}
