package com.galvitor.db.tests.tableops;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;

/*
 * Smoke tests that create indexes over nested and complex JSON values, insert sample
 * documents, and check which documents an index lookup returns.
 */
@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {
  @Test
  public void testSmokeComplexTypeWBracketCond() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketCond";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      // The decoded entry for key2 carries "b", which is the field passed here as the last
      // argument.
      createIndex(t, "i1", "a[]", "b");
    }

    Document doc = null;
    try (JsonTable t = DBTests.getTable(testTable)) {
      // key1 stores a map under "a", key5 and key6 store non-matching strings, and key3, key4,
      // key7 and key8 either lack "a" or hold it as a map. None of them should match.
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a1", "Alice")).set("b", "Smith").set("c", "mapr1"));
      // key2 holds a three-element list, but only the "b2" element meets the condition, so it
      // yields a single entry.
      t.insertOrReplace("key2", MapRDB.newDocument().set("a", Arrays.asList("a2", "b2", "c2")).set("b", "Smith").set("c", "mapr2"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.insertOrReplace("key4", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a4", "Alice4")).set("b", "Smith4"));
      t.insertOrReplace("key5", MapRDB.newDocument().set("a", "Alice5").set("b", MapRDB.newDocument().set("a5", "Alice5")).set("c", "mapr5"));
      t.insertOrReplace("key6", MapRDB.newDocument().set("a", "Alice6").set("b", Arrays.asList("x6", "y6", "z6")).set("c", "mapr6"));
      t.insertOrReplace("key7", MapRDB.newDocument().set("b", MapRDB.newDocument().set("a7", "Alice7")).set("c", "mapr7"));
      t.insertOrReplace("key8", MapRDB.newDocument().set("b", Arrays.asList("x8", "y8", "z8")).set("c", "mapr8"));
      // key9 holds "b2" as a plain string, not a list, yet "a[]" still matches it; its decoded
      // "$idx" comes back as the list ["b2"].
      t.insertOrReplace("key9", MapRDB.newDocument().set("a", "b2"));
      t.flush();

      // The lookups read the index directly, so they wait until the inserts have reached it;
      // without this wait the counts could come up short.
      DBTests.waitForIndexFlush(t.getPath());

      // Only one index was created on this table, so the first descriptor returned is "i1".
      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    // Each test reads the index table itself rather than the base table, so results are index
    // entries, not full rows.
    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().is("a[]", QueryCondition.Op.EQUAL, "b2").build())) {

      // One set per key. Equal entries for the same key collapse, so a size of 1 also passes if
      // the index returns the same entry twice.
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

      Assert.assertEquals(docSet2.iterator().next(),
          MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("b2")).set("b", "Smith"));
      // key9 has no "b" field, so its decoded entry holds only "_id" and "$idx".
      Assert.assertEquals(docSet9.iterator().next(),
          MapRDB.newDocument().set("_id", "key9").set("$idx", Arrays.asList("b2")));
    }
  }

  @Ignore("https://issues.example/browse/MAPRDB-2132")
  @Test
  public void testSmokeComplexTypeWBracketDotCond() throws Exception {
    // Shares the first test's table name. createOrReplaceTable replaces that table, so tests using
    // the same name must not run at the same time.
    String testTable = "testtable-testSmokeComplexTypeWBracketCond";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      // "a" is a single map, not an array, and it is still expected to match "a[].qqq" as if it
      // were a one-element array. key3 has no "qqq" and must not appear.
      t.insertOrReplace("key1", MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", "Alice")).set("b", "Smith").set("c", "mapr1"));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

    try (final JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
         final DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(
             MapRDBImpl.newCondition().is("a[].qqq", QueryCondition.Op.EQUAL, "Alice").build())) {

      // The assertion inside the loop rejects any other key, and the count rejects both an empty
      // result and more than one entry for key1.
      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString();
        Assert.assertEquals(id, "key1");
        count++;
      }

      Assert.assertEquals(1, count);
    }
  }

  @Test
  public void testSmokeComplexTypeListEquals() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeListEquals";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      // Here "qqq" holds a list, and the condition compares against the whole list ["alice"], not
      // against a single element.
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

  @Test
  public void testSmokeComplexTypeMapEquals() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeMapEquals";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      t.insertOrReplace("key1",
          MapRDB.newDocument().set("a", MapRDB.newDocument().set("qqq", MapRDB.newDocument()
              .set("smith", MapRDB.newDocument().set("elm", "ave").set("mapr", "alice"))).set("b", "Smith").set("c", "mapr1")));
      t.insertOrReplace("key3", MapRDB.newDocument().set("a", MapRDB.newDocument().set("a3", "Alice3")).set("c", "mapr3"));
      t.flush();

      DBTests.waitForIndexFlush(t.getPath());

      indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next();
    }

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

  @Test
  public void testSmokeComplexTypeWBracketDotCondElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketCond";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      createIndex(t, "i1", "a[].qqq", "b");
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      // key1 stores "xxx" instead of "b", so its entry carries no included field. The match
      // depends only on "a[].qqq".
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

  @Test
  public void testSmokeComplexTypeWBracketNestElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketNestElementAnd";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      // Two indexed paths. "zzz" is stored as a scalar but is indexed through "a[].zzz[]", so the
      // trailing bracket must also accept a non-array value.
      createIndex(t, "i1", "a[].qqq,a[].zzz[]", "b");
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

  @Test
  public void testSmokeComplexTypeWBracketMultiDimensionElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketMultiDimensionElementAnd";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      // The doubled bracket reaches through two list levels: [["alice"]] is expected to match the
      // value "alice".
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


  @Ignore ("Enable after MAPRDB-845 is fixed, also https://issues.example/browse/MAPRDB-2139")
  @Test
  public void testSmokeComplexTypeCompositeWBracketDotCondElementAnd() throws Exception {
    String testTable = "testtable-testSmokeComplexTypeWBracketCond";

    IndexDesc indexTableDesc = null;

    try (JsonTable t = DBTests.createOrReplaceTable(testTable)) {
      t.setOption(Table.TableOption.BUFFERWRITE, false);
      // No included fields are passed here, so entries carry only the indexed values.
      createIndex(t, "i1", "a[].b,a[].c", null);
    }

    try (JsonTable t = DBTests.getTable(testTable)) {
      // key1's second element has b = "ab2" and c = "ac2", and key2's single map has the same
      // pair. The expected count of 2 depends on both conditions being met within one element.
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
}
