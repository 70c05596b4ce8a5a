/*
 * Runs cluster tests of single-document reads, writes and conditional operations against one
 * shared JSON table. The class setup creates that table, seeds it with one record and turns
 * buffered writes off. Tests that turn buffered writes on flush before reading and turn them off
 * again. The two tests that recreate the table restore the seed record and unbuffered mode,
 * because later tests rely on both. Two tests build their own tables, one of which is skipped, and
 * class cleanup closes and deletes the shared table.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.tests.utils.Datasets;
import com.galvitor.fs.tables.TableBasicAttrs;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ClusterTest.class})
public class TestTableOps extends BaseTest {

  private static final Logger _logger = LoggerFactory.getLogger(TestTableOps.class);

  // Resolves to "testtable-TestTableOps". The two recreating tests reuse this name, so cleanup
  // deletes whatever table ends up under it.
  private static final String TABLE_NAME =  "testtable-" + TestTableOps.class.getSimpleName();
  
  // Shared handle used by most tests. testTabletCount reassigns it, and testInNullFilter reopens
  // it through startupBeforeClass.
  private static Table table;

  // Turning BUFFERWRITE off lets tests that never flush, such as testSimpleGet and the Unicode
  // test, read their inserts straight back. The seed under SIMPLE_KEYS[0] is what testSimpleGet
  // and the closing checks of the recreating tests look up.
  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    table = DBTests.createOrReplaceTable(TABLE_NAME);
    table.setOption(Table.TableOption.BUFFERWRITE, false);
    table.insertOrReplace(Datasets.SIMPLE_KEYS[0], Datasets.SIMPLE_RECORDS[0]);
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    // The null check skips cleanup when setup failed before the table was assigned.
    if (table != null) {
      table.close();
      DBTests.deleteTables(TABLE_NAME);
    }
  }

  // Setup seeds only SIMPLE_KEYS[0], so its lookup returns a document and the SIMPLE_KEYS[1]
  // lookup returns null.
  @Test
  public void testSimpleGet() throws IOException {
    Document d = MapRDBImpl.newDocument(
      "{ \"m\" : { \"a\" : 10, \"b\" : 20 } }"
    );
    table.insertOrReplace("KEY", d);
    d = table.findById("KEY", new String[] {"m.c"});
    Assert.assertNotNull(table.findById(Datasets.SIMPLE_KEYS[0]));
    Assert.assertNull(table.findById(Datasets.SIMPLE_KEYS[1]));
  }

  // Writes a document whose one extra field name is a backtick-quoted surrogate pair, a single
  // supplementary code point. It then checks that the string form of the document survives the
  // write and read unchanged.
  @Test
  public void setWithUnicodeChar_Bug20501() throws Exception {
    FieldPath fp = FieldPath.parseFrom("`\uD83C\uDFDA`");
    Document doc = MapRDBImpl.newDocument();
    doc.set(DocumentConstants.ID_FIELD, "r1");
    doc.set(fp, 1);
    table.insertOrReplace(doc);
    Assert.assertEquals(doc.toString(), table.findById("r1").toString());
  }

  // Uses its own table so the index it creates does not touch the shared one. The cast reaches the
  // file system handle, which reads the basic attributes twice: once for a fresh JSON table with
  // no index, and again after createIndex, when only hasSecondaryIndex is expected to change to
  // true.
  @Test
  public void testTableBasicAttrs() throws Exception {
    String myTableName = "testTableBasicAttrs-table";
    Table myTable = DBTests.createOrReplaceTable(myTableName);
    BaseJsonTable jsonTable = (BaseJsonTable) myTable;
    TableBasicAttrs basicattrs =
      jsonTable.maprTable().getMapRFS().getTableBasicAttrs(jsonTable.maprTable().getTablePath());
    Assert.assertEquals(true , basicattrs.getIsJson());
    Assert.assertEquals(false, basicattrs.getIsMarlinTable());
    Assert.assertEquals(false, basicattrs.hasSecondaryIndex());

    /* create an index and check again */
    DBTests.createIndex(myTableName, "i1",
        new String [] {"name.last"}, new String [] {"age"});
    Thread.sleep(10);

    basicattrs =
        jsonTable.maprTable().getMapRFS().getTableBasicAttrs(jsonTable.maprTable().getTablePath());
    Assert.assertEquals(true , basicattrs.getIsJson());
    Assert.assertEquals(false, basicattrs.getIsMarlinTable());
    Assert.assertEquals(true, basicattrs.hasSecondaryIndex());
    myTable.close();
    DBTests.deleteTables(myTableName);
  }

  // Worked example: the record starts as a.b.c=10, a.b.d=true, and setOrReplace makes c 15.
  // Merging {b:{c:20}} into a then overwrites c with 20 and keeps d, giving _id k6, a.b.d=true,
  // a.b.c=20. BUFFERWRITE is turned off again before the assert, so later tests get unbuffered
  // writes even if the assert fails.
  @Test
  public void testRMWUpdateAfterSetOrReplace() throws Exception {

    table.setOption(Table.TableOption.BUFFERWRITE, true);
    // create doc
    Document doc = MapRDBImpl.newDocument()
            .set("a.b.c", 10)
            .set("a.b.d", true);
    table.insertOrReplace("k6", doc);
    // Pushes the buffered insert out before the mutations are issued on the same key.
    table.flush();

    // setOrReplace
    DocumentMutation m = MapRDBImpl.newMutation()
            .setOrReplace("a.b.c", 15);
    table.update("k6", m);

    // update map
    Document md = MapRDBImpl.newDocument()
            .set("b.c", 20);

    DocumentMutation m2 = MapRDBImpl.newMutation()
            .merge("a", md);
    table.update("k6", m2);
    // Without this flush the read below could run before the buffered mutations are written.
    table.flush();

    // verify doc
    Document result = table.findById("k6");
    table.setOption(Table.TableOption.BUFFERWRITE, false);

    Document expected = MapRDBImpl.newDocument()
            .set(DocumentConstants.ID_FIELD, "k6")
            .set("a.b.d", true)
            .set("a.b.c", 20);

    Assert.assertTrue(expected.equals(result));
  }

  // Same steps as the read-modify-write test, but the merge goes through checkAndMutate. Its
  // condition a.b.d == true holds because setOrReplace changed only a.b.c, so the merge applies
  // and c ends at 20.
  @Test
  public void testCheckAndMutateAfterSetOrReplace() throws Exception {
    table.setOption(Table.TableOption.BUFFERWRITE, true);
    // create doc
    Document doc = MapRDBImpl.newDocument()
            .set("a.b.c", 10)
            .set("a.b.d", true);
    table.insertOrReplace("k6", doc);
    table.flush();

    // setOrReplace
    DocumentMutation m = MapRDBImpl.newMutation()
            .setOrReplace("a.b.c", 15);
    table.update("k6", m);

    // check and mutate
    QueryCondition condition = MapRDBImpl.newCondition()
            .is("a.b.d", QueryCondition.Op.EQUAL, true)
            .build();

    Document md = MapRDBImpl.newDocument()
            .set("b.c", 20);

    DocumentMutation m2 = MapRDBImpl.newMutation()
            .merge("a", md);
    table.checkAndMutate("k6", condition, m2);
    table.flush();

    // verify doc
    Document result = table.findById("k6");
    table.setOption(Table.TableOption.BUFFERWRITE, false);

    Document expected = MapRDBImpl.newDocument()
            .set(DocumentConstants.ID_FIELD, "k6")
            .set("a.b.d", true)
            .set("a.b.c", 20);

    Assert.assertTrue(expected.equals(result));
  }

  // Here checkAndReplace swaps in a whole new document whose c is 20. md carries no _id, yet the
  // expected result has _id k6, so the row key supplies it.
  @Test
  public void testCheckAndReplaceAfterSetOrReplace() throws Exception {
    table.setOption(Table.TableOption.BUFFERWRITE, true);
    // create doc
    Document doc = MapRDBImpl.newDocument()
            .set("a.b.c", 10)
            .set("a.b.d", true);
    table.insertOrReplace("k6", doc);
    table.flush();

    // setOrReplace
    DocumentMutation m = MapRDBImpl.newMutation()
            .setOrReplace("a.b.c", 15);
    table.update("k6", m);

    // check and replace
    QueryCondition condition = MapRDBImpl.newCondition()
            .is("a.b.d", QueryCondition.Op.EQUAL, true)
            .build();

    Document md = MapRDBImpl.newDocument()
            .set("a.b.d", true)
            .set("a.b.c", 20);

    table.checkAndReplace("k6", condition, md);
    table.flush();

    // verify doc
    Document result = table.findById("k6");
    table.setOption(Table.TableOption.BUFFERWRITE, false);

    Document expected = MapRDBImpl.newDocument()
            .set(DocumentConstants.ID_FIELD, "k6")
            .set("a.b.d", true)
            .set("a.b.c", 20);

    Assert.assertTrue(expected.equals(result));
  }

  // Checks that IN with an empty list matches nothing and that OR and AND treat it as a false
  // branch, both in find and in the three conditional writes. target1 stays empty throughout.
  @Test
  public void testInNullFilter() throws Exception {
    int ndocuments = 5;
    boolean result;
    QueryCondition condition;
    List target1, target2, target3;
    long nresults = 0;
    // Recreating the shared table as startupBeforeClass does drops any rows from other tests and
    // keeps its seed record and unbuffered writes for the tests that run later; as the seed has no
    // field1, the counts below see only the five documents inserted here.
    table.close();
    startupBeforeClass();

    // Gives field1 = i % 2, so document0, 2 and 4 hold 0 and document1 and 3 hold 1.
    for (int i=0; i<ndocuments; i++) {
      Document rec = MapRDBImpl.newDocument().set("field1", i%2);
      table.insertOrReplace("document" + i, rec);
    }
    table.flush();

    target1 = new ArrayList();

    condition = MapRDBImpl.newCondition()
            .in("field1", target1)
      .build();
    System.out.println("condition : " + condition.toString());

    DocumentStream results = table.find(condition);
    for (Document document : results) {
      document.getIdString();
      System.out.println( document.toString() );
      nresults++;
    }
    results.close();

    // An empty IN matches none of the five documents.
    Assert.assertEquals(nresults, 0);

    target2 = new ArrayList();
    target2.add(0);

    condition = MapRDBImpl.newCondition()
      .or()
        .in("field1", target1)
        .in("field1", target2)
      .close()
      .build();
    System.out.println("condition : " + condition.toString());

    nresults = 0;
    results = table.find(condition);
    for (Document document : results) {
      document.getIdString();
      System.out.println( document.toString() );
      nresults++;
    }
    results.close();

    // OR with [0] matches document0, 2 and 4.
    Assert.assertEquals(nresults, 3);

    target2 = new ArrayList();
    target2.add(1);

    condition = MapRDBImpl.newCondition()
            .and()
              .in("field1", target1)
              .in("field1", target2)
              .close()
            .build();
    System.out.println("condition : " + condition.toString());
    nresults = 0;
    results = table.find(condition);

    for (Document document : results) {
      document.getIdString();
      System.out.println( document.toString() );
      nresults++;
    }
    results.close();

    // AND with an empty branch is false for every row.
    Assert.assertEquals(nresults, 0);

    condition = MapRDBImpl.newCondition()
            .in("field1", target1)
            .build();

    // The delete is refused under the empty IN. The OR form below then deletes document0, leaving
    // document1 to 4.
    result = table.checkAndDelete("document0", condition);
    Assert.assertEquals(result, false);

    target2 = new ArrayList();
    target2.add(0);

    condition = MapRDBImpl.newCondition()
      .or()
        .in("field1", target1)
        .in("field1", target2)
      .close()
      .build();

    result = table.checkAndDelete("document0", condition);
    Assert.assertEquals(result, true);

    Document newDoc = MapRDBImpl.newDocument().set("field1", 100);

    condition = MapRDBImpl.newCondition()
            .in("field1", target1)
            .build();

    // document1 holds 1, so only the OR form with [1] replaces it with field1 = 100.
    result = table.checkAndReplace("document1", condition, newDoc);
    Assert.assertEquals(result, false);

    target2 = new ArrayList();
    target2.add(1);

    condition = MapRDBImpl.newCondition()
      .or()
        .in("field1", target1)
        .in("field1", target2)
      .close()
      .build();

    result = table.checkAndReplace("document1", condition, newDoc);
    Assert.assertEquals(result, true);

    condition = MapRDBImpl.newCondition()
            .in("field1", target1)
            .build();

    DocumentMutation mut = MapRDBImpl.newMutation()
            .decrement("field1", 99);

    // The empty IN refuses the decrement. The OR form with [100] then matches, and decrementing by
    // 99 brings field1 back to 1.
    result = table.checkAndMutate("document1", condition, mut);
    Assert.assertEquals(result, false);

    target2 = new ArrayList();
    target2.add(100);

    condition = MapRDBImpl.newCondition()
      .or()
        .in("field1", target1)
        .in("field1", target2)
      .close()
      .build();
    result = table.checkAndMutate("document1", condition, mut);
    Assert.assertEquals(result, true);

    target2 = new ArrayList();
    target2.add(1);
    target3 = new ArrayList();
    target3.add(0);
    target3.add(1);

    // The AND branch is false, so only IN [0, 1] counts. That matches document1 and 3 (value 1)
    // and document2 and 4 (value 0), four rows, since document0 was deleted.
    condition = MapRDBImpl.newCondition()
      .or()
        .and()
          .in("field1", target1)
          .in("field1", target2)
          .close()
        .in("field1", target3)
        .close()
      .build();
    System.out.println("condition : " + condition.toString());

    nresults = 0;
    results = table.find(condition);

    for (Document document : results) {
      document.getIdString();
      System.out.println( document.toString() );
      nresults++;
    }
    results.close();

    Assert.assertEquals(nresults, 4);
    // Tests that run later still find the seed record.
    Assert.assertNotNull(table.findById(Datasets.SIMPLE_KEYS[0]));
  }

  // Disabled test of a table built from a map of 63 entries, cf1 to cf63. It writes 100 documents,
  // each with 64 binary fields cf0 to cf63 of 75000 zero bytes, about 4.8 MB per document, then
  // checks that every field reads back.
  @Ignore("TODO Enable after fixing MAPRDB-2074")
  @Test
  public void TestTableLotsOfCFs() throws Exception {
    String tablePath = "testTableLotsOfCFs";
    Map<String,String> cfMap = new HashMap<>();
    for (int c = 1; c < 64; ++c ) {
      cfMap.put("cf"+c, "cf"+c);
    }
    DBTests.createOrReplaceTable(tablePath, cfMap);
    Table t = DBTests.getTable(tablePath);
    for (int i = 0; i < 100; ++i) {
      Document d = MapRDBImpl.newDocument().set("_id", ""+i);
      for (int c = 0; c < 64; ++c) {
        d.set("cf"+c, new byte[75000]);
      }
      t.insertOrReplace(d);
    }
    t.flush();
    for (int i = 0; i < 100; ++i) {
      Document d = t.findById(""+i);
      Assert.assertNotNull(d);
      for (int c = 0; c < 64; ++c) {
        Assert.assertNotNull(d.getBinary("cf"+c));
      }
    }
  }

  // The 300 split keys user0 to user299 divide the key range into 301 tablets, which the count
  // read through a second handle must show.
  @Test
  public void testTabletCount() throws Exception {
    int nTablets = 300;
    String[] splitKeys = new String[nTablets];
    for (int i = 0; i < nTablets; ++i) {
      splitKeys[i] = "user" + i;
    }
    // Recreating the shared table with split keys replaces whatever earlier tests left in it;
    // table is reassigned so the class cleanup still closes and deletes it, and gets back the seed
    // record and unbuffered writes of startupBeforeClass for the tests that run later.
    table.close();
    table = DBTests.createOrReplaceTable(TABLE_NAME, splitKeys);
    Assert.assertNotNull(table);
    table.setOption(Table.TableOption.BUFFERWRITE, false);
    table.insertOrReplace(Datasets.SIMPLE_KEYS[0], Datasets.SIMPLE_RECORDS[0]);
    Table outTable = DBTests.getTable(TABLE_NAME);
    TabletInfo[] tablets = outTable.getTabletInfos();
    // Only the second handle is closed here; the shared one stays open for class cleanup.
    outTable.close();
    Assert.assertEquals(nTablets + 1, tablets.length);
    Assert.assertNotNull(table.findById(Datasets.SIMPLE_KEYS[0]));
  }

}
