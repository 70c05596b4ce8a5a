package com.galvitor.db.tests.tableops;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.AccessDeniedException;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration tests that read secondary index tables directly through MapRDBIndexImpl: id
 * exclusion, range computation for conditions, and index listing under field permissions.
 */
@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);
  private static JsonTable table;

  @Ignore("https://jira.example/browse/DB-2131")
  @Test
  public void testSupportedComplexArrayIndexes() throws Exception {
    final String tName = "/testSupportedComplexArrayIndexes-table";
    final String iName = "testSupportedComplexArrayIndexes-index";
    JsonTable t1 = DBTests.createOrGetTable(tName);
    int idxCount = 0;

    // Simple array index on "m" and "n"
    idxCount++;
    // The counter gives each index its own name (index1, index2, ...) on the same table, so each
    // spec is created beside the earlier ones rather than in their place.
    supportedComplexArrayIndexesShouldSucceed(t1, iName + Integer.toString(idxCount), "m,n[]");

    // Simple matrix on "c" and "d"
    idxCount++;
    supportedComplexArrayIndexesShouldSucceed(t1, iName + Integer.toString(idxCount), "c,d[][]");

    // Array within an array - at top level "a[].b[].c[].d"
    idxCount++;
    // Three paths at growing array depth under the same top-level array "a".
    supportedComplexArrayIndexesShouldSucceed(t1, iName + Integer.toString(idxCount), "a[].d,a[].b[].d,a[].b[].c[].d");
  }

  @Test
  public void testIndexScanExcludeId_MAPRDB_1106() throws Exception {
    Assert.assertNotNull(table);

    IndexDesc idesc = getIndex(table, "testindex-TestIndexTable");
    // Java assert only runs with assertions enabled (-ea), so without it this check is skipped.
    assert(idesc.getIncludedFields().size() > 0);
    MapRDBIndexImpl index = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(idesc);
    // Set before find() so the returned documents carry decoded index values rather than raw index
    // rows.
    index.setDecodeIndexValues(true);
    // With EXCLUDEID off, the _id must survive both the Document API and a JSON round trip.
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

    // With EXCLUDEID on, the Document still answers getId() but its JSON form has no _id, so the
    // reparsed copy must return null.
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
   * The test passes only if an IllegalArgumentException escapes; elementAnd over the indexed array
   * is expected to be rejected by index.find(qc).
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIndexScan_illegalElementAnd() throws Exception {
    final String tName = "testIndexScan_illegalElementAnd-table";
    final String iName = "testIndexScan_illegalElementAnd-index";

    String[] indexedFields = {"a[].b", "a[].c"};

    try (JsonTable t1 = DBTests.createOrGetTable(tName)) {

      DBTests.createIndex(tName, iName, indexedFields);

      // Same five rows as the NOT_EQUAL test: key1 and key4 hold "a" as a map, key2 and key3 hold
      // a one-element array, and key5 has no "a" at all.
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
      // Closes the stream only if find() returned one instead of throwing.
      if (ds != null) {
        ds.close();
      }
    }
  }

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

        // Rows must match both conditions: a[].b != "ab" and a[].c != "ac".
        QueryCondition qc = MapRDBImpl.newCondition().
            and().
            is("a[].b", QueryCondition.Op.NOT_EQUAL, "ab").
            is("a[].c", QueryCondition.Op.NOT_EQUAL, "ac").
            close().
            build();

        // skip range scan completely, always return a full range scan
        List<ConditionNode.RowkeyRange> rr = index.getRowkeyRanges(qc);
        Assert.assertEquals(1L, rr.size());
        // An empty start row and an empty stop row give one range with no bounds on either side,
        // i.e. the whole index.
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


          // gotKeys drops repeats while retCount counts every hit, so retCount above the expected
          // size means a key came back more than once.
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

          // Example: key3 returned twice gives gotKeys size 2 but retCount 3, so this fails while
          // the check above passes.
          Assert.assertEquals("some keys were returned more than once, retCount = " + retCount,
                              retCount, expectedKeys.size());

          Assert.assertTrue("received unexpected documents, _ids: " + extraKeys, extraKeys.isEmpty());

        }
      }
    }
  }

  @Ignore("https://jira.example/browse/DB-2141")
  @Test
  public void testIndexScan_MAPRDB_1106() throws Exception {
    final String tName = "testIndexScan_MAPRDB_1106-table";
    final String iName = "testIndexScan_MAPRDB_1106-index";

    final JsonTable t = DBTests.createOrGetTable(tName);

    String[] indexedFields = {"a[].b"};
    String[] includedFields = {"a[].c"};

    // The index exists before key1 is written, so key1 reaches it through index maintenance, not
    // the initial build.
    DBTests.createIndex(tName, iName, indexedFields, includedFields);
    DBTests.waitForIndexFlush(tName);

    IndexDesc iDesc = getIndex(t, iName);
    final JsonTable iTable = MapRDBImpl.getIndexTable(iDesc);

    // Writes to the index handle go through unbuffered, and EXCLUDEID keeps _id out of the JSON
    // form.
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
        // "$idx[0]" holds the value of the first indexed field, a[].b, even though key1 stores "a"
        // as a map rather than an array.
        Assert.assertEquals("ab", doc.getString("$idx[0]"));

        // Verify JSON string in Document object
        String docString = doc.asJsonString();
        Document parsedDoc = Json.newDocument(docString);
        // EXCLUDEID is on, so the JSON text has no _id even though doc.getId() above is non-null.
        Assert.assertNull(parsedDoc.getString("_id"));
        Assert.assertEquals("ac", parsedDoc.getString("a.c"));
        Assert.assertEquals("ab", parsedDoc.getString("$idx[0]"));
      }
    }
  }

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
    // key3 repeats d1 and key4 repeats d2, so only key5 differs in content.
    t.insertOrReplace("key3", d1);
    t.insertOrReplace("key4", d2);
    t.insertOrReplace("key5", d3);

    String[] indexedFields = {"a[].b", "a[].c"};
    String[] includedFields = {"a[].c"};

    // Rows are written before the index is created, so the wait covers building the index from
    // existing data.
    DBTests.createIndex(tName, iName, indexedFields, null);
    DBTests.waitForIndexFlush(t.getPath());

    IndexDesc iDesc = getIndex(t, iName);
    final JsonTable iTable = MapRDBImpl.getIndexTable(iDesc);
    ((MapRDBIndexImpl)iTable).setDecodeIndexValues(true);

    // a[].b == "ab1" AND (a[].c == "ac1" OR _id == "key4"); key1/key3 match through their map, and
    // key2/key4 through the element {b:"ab1", c:"ac1"}.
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
      // Any id other than the four expected ones fails the test.
      default:
        Assert.fail();
      }
    }

    // expecting 4 results: key5 row's a[].b is "ab2", which does not match the predicate "a[].b":"ab1".
    Assert.assertEquals(4, count);
    ds.close();
  }

  @Ignore("https://jira.example/browse/DB-2147")
  @Test
  public void testIndexScan_NonValueFilter() throws Exception {
    final String tName = "testIndexScan_NonValueComparison-table";

    final JsonTable t1 = DBTests.createOrGetTable(tName);
    Document d1 = MapRDB.newDocument().set("a.b", 10.5);
    // The bare 10L and 20.45 are array elements without a "b" field, so they are not values of
    // a[].b.
    Document d2 = MapRDB.newDocument().setArray("a", new Object[]{MapRDBImpl.newDocument().set("b", "ab"),
                                                       MapRDBImpl.newDocument().set("b", "ab1"),
                                                       MapRDBImpl.newDocument().set("b", "AB2"),
                                                       10L});
    Document d3 = MapRDB.newDocument().setArray("a", new Object[]{MapRDBImpl.newDocument().set("b", "ab11"),
        MapRDBImpl.newDocument().set("b", "ab111"),
        20.45});
    // key4 holds "a" as a plain string, so it has no a[].b value.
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
        // "default" sits before "key2" and ends with a break, so only an exact "key2" reaches
        // count++.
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

    // The pattern is case-sensitive: only key2's "AB2" starts with uppercase "AB".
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

  @Test
  @Ignore("https://jira.example/browse/DB-2130")
  public void testIndexListWithPerms() throws Exception {
    final String tName = "testIndexListWithPerms";
    final String i1Name = "testIndexListWithPerms-i1";
    final String i2Name = "testIndexListWithPerms-i2";
    final String user = System.getProperty("user.name");

    Map<String, String> cfMap = new HashMap<>();
    // Fields under "hits" are stored in column family cf1, the rest in the default family.
    cfMap.put("cf1", "hits");

    final JsonTable t1 = DBTests.createOrReplaceTable(tName, cfMap);

    // "!u:" plus the current user denies that user ColumnReadData on "artists" in the default
    // family.
    DBTests.setFieldAce(t1.getPath(), "default", "artists", Dbserver.DBAccessType.ColumnReadData, "!u:" + user);

    // The write may be refused for this user; AccessDeniedException is logged and the test goes
    // on.
    try {
      t1.insertOrReplace("key1", MapRDBImpl.newDocument().set("artists", 10));
    } catch (AccessDeniedException e) {
      _logger.info("insertOrReplace failed as expected");
    }

    String[] idxFields1 = { "hitsperpage", "hitsongs[]" } ;
    DBTests.createIndex(tName, i1Name, idxFields1);

    String[] idxFields2 = { "hits", "hitsperpage" } ;
    // This index mixes "hits" from cf1 with "hitsperpage" from the default family.
    DBTests.createIndex(tName, i2Name, idxFields2);

    DBTests.waitForIndexFlush(tName);

    // user has no ReadData access to subcolumn 'artists', yet getIndex() should still succeed.
    DocumentStream ds = t1.find();
    Iterator<Document> itr = ds.iterator();
    // Java assert only; skipped unless assertions are enabled.
    assert(itr.hasNext());

    IndexDesc i1Desc = getIndex(t1, i1Name);
    Assert.assertNotNull(i1Desc);

    IndexDesc i2Desc = getIndex(t1, i2Name);
    Assert.assertNotNull(i2Desc);
  }


}
