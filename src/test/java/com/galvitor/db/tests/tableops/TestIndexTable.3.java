package com.galvitor.db.tests.tableops;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.CommitContextHelper;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.jni.IndexSyncStateTracker;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

@Category(IntegrationTest.class)
public class TestIndexTable extends BaseTest {

  @Ignore("MAPRDB-1063 tracking this test")
  @Test
  public void testSmokeComplexTypeCompositeBracketAndScalar() throws Exception {

    final String testTable = "testtable-testSmokeComplexTypeWBracketCond";
    try(JsonTable t = DBTests.createOrReplaceTable(testTable)){
      // Buffered writes are turned off so inserts go out as they are made rather than waiting in a
      // client buffer.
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
      // The index is updated apart from the table, so reads of it must wait until it has caught up
      // with the writes above.
      DBTests.waitForIndexFlush(t.getPath());

      Path p = t.getPath();
      Iterator<IndexDesc> idxItr = DBTests.admin().getTableIndexes(p, true).iterator();
      // The table has one index, so the first descriptor is the one created above.
      indexTableDesc = idxItr.next();
    }

    try (JsonTable index = MapRDBImpl.getIndexTable(indexTableDesc);
        DocumentStream stream = ((MapRDBIndexImpl)index)
            .setDecodeIndexValues(true).find()) {
      int count = 0;
      for (Document doc : stream) {
        if(doc.getIdString().equals("key1")){
          // The array in key1 is expanded only through "a[].b", so key1 gets an entry for each
          // element; "a.c" without brackets does not reach into the array and is indexed as
          // missing. The check accepts either element.
          Assert.assertTrue(doc.equals(MapRDB.newDocument().set("_id", "key1").set("$idx", Arrays.asList(new String("ab1"), "$JSONMISSINGVALUE"))) || 
              doc.equals(MapRDB.newDocument().set("_id", "key1").set("$idx", Arrays.asList(new String("ab2"), "$JSONMISSINGVALUE"))));
        }
        else if(doc.getIdString().equals("key2")){
          // Here "a" is a single map, so both index paths resolve to values and the entry also
          // carries the a.c value.
          Assert.assertEquals(doc, MapRDB.newDocument().set("_id", "key2").set("a", MapRDB.newDocument().set("c", "ac2")).set("$idx", Arrays.asList(new String("ab2"), new String("ac2"))));
        }
        else {
          Assert.assertEquals(doc, MapRDB.newDocument().set("_id", "key3").set("$idx", Arrays.asList("$JSONMISSINGVALUE", "$JSONMISSINGVALUE")));
        }
        count++;
      }

      // Key1's array of two elements yields two entries, one each for key2 and key3, so four rows
      // come back from three documents.
      Assert.assertEquals(4, count);
    }
  }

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

    // Only key1 has a[].qqq equal to "Walter"; key3 has no qqq field and must not match.
    try (DocumentStream stream = ((MapRDBIndexImpl)index).setDecodeIndexValues(true).find(MapRDBImpl.newCondition().and().is("a[].qqq", QueryCondition.Op.EQUAL, "Walter").close().build())){
      int count = 0;
      for (Document doc : stream) {
        String id = doc.getIdString(); 
        Assert.assertEquals(id, "key1");
        count++;
      }
      Assert.assertEquals(1, count);
    }

    index.close();
  }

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
    // Eight documents, one expanding to three entries, so a longer wait bound is given.
    DBTests.waitForIndexFlush(t.getPath(), 240000);

    Path p = t.getPath();
    Iterator<IndexDesc> idxItr = DBTests.admin().getTableIndexes(p, true).iterator();
    indexTableDesc = idxItr.next();

    // Each element of the array in "a" yields its own index entry, so key2 has three;
    // a missing field is indexed as $JSONMISSINGVALUE.

    JsonTable i = null;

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
        // A HashSet drops equal documents, so three here means three distinct entries, one per
        // array element of key2.
        Assert.assertEquals(3, docSet2.size());
        Assert.assertEquals(1, docSet3.size());
        Assert.assertEquals(1, docSet4.size());
        Assert.assertEquals(1, docSet5.size());
        Assert.assertEquals(1, docSet6.size());
        Assert.assertEquals(1, docSet7.size());
        Assert.assertEquals(1, docSet8.size());

        // Each entry holds $idx as [value of a, value of b] plus the b and c fields of the source
        // document.
        Assert.assertEquals(docSet1.iterator().next(), MapRDB.newDocument().set("_id","key1").set("$idx",Arrays.asList(MapRDB.newDocument().set("a1", "Walter"), "Brandt")).set("b", "Brandt").set("c", "mapr1"));

        Document docSet2Exp1 =  MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("a2", "Brandt")).set("b", "Brandt").set("c", "mapr2");
        Document docSet2Exp2 =  MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("b2", "Brandt")).set("b", "Brandt").set("c", "mapr2");
        Document docSet2Exp3 =  MapRDB.newDocument().set("_id", "key2").set("$idx", Arrays.asList("c2", "Brandt")).set("b", "Brandt").set("c", "mapr2");
        for(Document d : docSet2){
          Assert.assertTrue(d.equals(docSet2Exp1) ||
            d.equals(docSet2Exp2) ||
            d.equals(docSet2Exp3));
        }

        // Key3 has no "b", so the second key part is $JSONMISSINGVALUE and only "c" is carried.
        Assert.assertEquals(docSet3.iterator().next(), MapRDB.newDocument().set("_id","key3").set("$idx",Arrays.asList(MapRDB.newDocument().set("a3", "Walter3"), "$JSONMISSINGVALUE")).set("c", "mapr3"));
        // Key4 has no "c", so its entry carries no "c" field either.
        Assert.assertEquals(docSet4.iterator().next(), MapRDB.newDocument().set("_id","key4").set("$idx",Arrays.asList(MapRDB.newDocument().set("a4", "Walter4"), "Brandt4")).set("b", "Brandt4"));
        // A scalar "a" is indexed as itself; a map in "b" is kept whole in the key, since "b" has
        // no brackets.
        Assert.assertEquals(docSet5.iterator().next(), MapRDB.newDocument().set("_id","key5").set("$idx",Arrays.asList("Walter5", MapRDB.newDocument().set("a5", "Walter5"))).set("b", MapRDB.newDocument().set("a5", "Walter5")).set("c", "mapr5"));
        // Only "a" is expanded, so the array in "b" stays one list value and key6 gets a single
        // entry.
        Assert.assertEquals(docSet6.iterator().next(), MapRDB.newDocument().set("_id","key6").set("$idx",Arrays.asList("Walter6", Arrays.asList("x6", "y6", "z6"))).set("b", Arrays.asList("x6", "y6", "z6")).set("c", "mapr6"));
        // With "a" missing, key7 is still indexed, with $JSONMISSINGVALUE in the first key part.
        Assert.assertEquals(docSet7.iterator().next(), MapRDB.newDocument().set("_id","key7").set("$idx",Arrays.asList("$JSONMISSINGVALUE", MapRDB.newDocument().set("a7", "Walter7"))).set("b", MapRDB.newDocument().set("a7", "Walter7")).set("c", "mapr7"));
        Assert.assertEquals(docSet8.iterator().next(), MapRDB.newDocument().set("_id","key8").set("$idx",Arrays.asList("$JSONMISSINGVALUE", Arrays.asList("x8", "y8", "z8"))).set("b", Arrays.asList("x8", "y8", "z8")).set("c", "mapr8"));
      }
    } finally {
      // The index table is closed even when an assertion fails.
      if(i != null)
        i.close();
    }
  }

  /**
   * Checks that the table has exactly one index, with exactly one row, whose value for the field
   * equals f.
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
        // Exact equality is intended: the index must hold the same float bits as the table, not a
        // close value.
        Assert.assertTrue(f == flt);
      }
      // Each index must hold exactly one row for the single document, both before and after the
      // update.
      Assert.assertEquals(1, docs);
    }
    Assert.assertEquals(1, indexes);
  }

  private void testBug28312_Float() throws IOException, Exception {
    final String testTable = "testBug28312";
    final String docId = "user0";
    final String indexedField = "abc";

    JsonTable t = DBTests.createOrReplaceTable(testTable);
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    Path tablePath = t.getPath();
    t.insertOrReplace(docId,
        MapRDBImpl.newDocument().set(indexedField, Float.MAX_VALUE));

    Document doc0 = t.findById(docId);
    // The value read back from the table, not the constant, is what the index is compared against.
    float flt0 = doc0.getFloat(indexedField);

    createIndex(t, "i1", indexedField, null);
    DBTests.waitForIndexFlush(tablePath);

    testBug28312_checkIndexDataConsitency_Float(
            tablePath, indexedField, flt0);

    /* Delibrately generate an overflow here. */
    DocumentMutation mut = MapRDB.newMutation();
    // Adding Float.MAX_VALUE to itself overflows the float range. The check compares the index
    // with whatever value the table reads back, not with a fixed result.
    mut.increment(indexedField,
                    Float.valueOf(Float.MAX_VALUE).floatValue());
    t.update(docId, mut);

    DBTests.waitForIndexFlush(tablePath);

    Document doc1 = t.findById(docId);
    float flt1 = doc1.getFloat(indexedField);
    testBug28312_checkIndexDataConsitency_Float(tablePath, indexedField, flt1);

    t.close();
  }

  /**
   * Same check as the float version, for doubles.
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
    // Same overflow for double: twice Double.MAX_VALUE is beyond the double range.
    mut.increment(indexedField,
                    Double.valueOf(Double.MAX_VALUE).doubleValue());
    t.update(docId, mut);

    DBTests.waitForIndexFlush(tablePath);

    Document doc1 = t.findById(docId);
    double dbl1 = doc1.getDouble(indexedField);
    testBug28312_checkIndexDataConsitency_Double(tablePath, indexedField, dbl1);
    t.close();
  }


  @Ignore("https://issues.example/browse/MAPRDB-2135")
  @Test
  public void testBug28312() throws IOException, Exception {
      // Both variants use the same table name, and each one recreates the table before using it.
      testBug28312_Float();
      testBug28312_Double();
  }

  @Test
  public void testBug29167() throws IOException, Exception {

    final String testTable = "testBug29167";

    HashMap<String, String> cfMap = new HashMap<String, String>();
    cfMap.put("cf1", "a");
    cfMap.put("cf2", "b");
    cfMap.put("cf3", "c");

    JsonTable t = DBTests.createOrReplaceTable(testTable, cfMap);
    t.setOption(Table.TableOption.BUFFERWRITE, false);

    // Runs once, for user0 only.
    for (int i = 0 ; i <1; i++) {
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user" + i
                        + "\", \"a\":{\"inta\":11},\"b\":{\"intb\":12},\"c\":{\"intc\":13}}"));
    }

    t.close();

    createIndex(t, "i1", "a.inta,b.intb,c.intc", null);

    t = DBTests.getTable(testTable);
    for (int i = 0 ; i <1; i++) {
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"a\":{\"inta\":21}}"));
    }

    for (int i = 0 ; i <1; i++) {
      // Each insertOrReplace replaces the whole document, so after these two writes user0 holds
      // only "c". Its index entry must be replaced, not added to.
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"c\":{\"intc\":23}}"));
    }

    DBTests.waitForIndexFlush(t.getPath(), 120000);

    /* index table should have 1 rows */
    Iterator<IndexDesc> idxItr = DBTests.admin().getTableIndexes(t.getPath(), true).iterator();
    while(idxItr.hasNext()) {
      IndexDesc indexTableDesc = idxItr.next();
      
      JsonTable i = MapRDBImpl.getIndexTable(indexTableDesc);
      Iterator<Document> dsItr = i.find().iterator();
      int docs = 0;
      while(dsItr.hasNext()) {
        docs++;
        Document document = dsItr.next();
      }
      // One document means one row per index, however many times it was rewritten.
      Assert.assertEquals(1, docs);
    }
  }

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

    tI.beginTrackingWrites();
    String ctx1;

    try {
      // A second begin while tracking is already active must throw IllegalStateException.
      tI.beginTrackingWrites();
      Assert.fail("beginTrackingWrites() should have thrown exception");
    } catch (IllegalStateException ise) {
      // expected
    }
    //Insert one document
    t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\", \"age\":43, \"salary\":43000, \"a\":1}"));
    ctx1 = tI.endTrackingWrites();

    try {
      // Ending when no tracking is active must throw DBException.
      tI.endTrackingWrites();
      Assert.fail("endTrackingWrites() should have thrown exception");
    } catch (DBException e) {
      // expected to fail this time
    }

    // Resumes tracking from ctx1 rather than starting fresh, so the next context includes the
    // earlier insert.
    tI.beginTrackingWrites(ctx1);

    //Insert the remaining documents up to numRows
    int numRows = 5000;
    // Starting at 2 keeps ids from repeating user001. Ids user002 to user005000 are unique, so 1 +
    // 4999 = 5000 index rows are expected.
    for (int i = 2 ; i <= numRows; i++) {
      t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user00" + i + "\", \"age\":43, \"salary\":43000, \"a\":" + i+"}"));
    }

    String ctx2 = tI.endTrackingWrites();
    Path path = t.getPath();
    IndexSyncStateTracker trkr = tI.createIndexSyncStateTracker(CommitContextHelper.DecodeCommitContext(ctx2));
    int totalWaitTime = 0;
    long waitMs = 0;
    // The tracker is built from ctx2, which resumed ctx1, so it covers user001 and all the loop
    // inserts.
    while(totalWaitTime < 60000 /* 60 sec */ &&
            !trkr.haveIndexesSynced()) {
          // Each sleep is capped at 5 s so the 60 s budget is checked at least that often.
          waitMs = trkr.getEstimatedWaitMs() > 5*1000 ? 5*1000:trkr.getEstimatedWaitMs();
          Thread.sleep(waitMs);
          totalWaitTime += waitMs;
    }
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
    Assert.assertEquals(numRows, docs);
  }
}
