package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OTimestamp;

/**
 * Integration tests that write rows to a JSON table and read its secondary indexes directly
 * through MapRDBImpl.getIndexTable.
 */
@Category (IntegrationTest.class)
public class TestIndexTable extends BaseTest {

  // Both fields are static and shared by every test, so rows written by one test stay in the table
  // for the others unless removed.
  private static JsonTable table;
  private static Collection<IndexDesc> tableIndexList;

  @Test
  public void testInitialIndexSyncWithDates() throws Exception {
    removeUnneededRow();

    // The millisecond suffix gives each run a new index name.
    String i1 = "TestIndexTable-testInitialIndexSyncWithDates-" +
        Long.toString(System.currentTimeMillis());
    ODate date0 = ODate.parse("2012-02-02");
    ODate date1 = ODate.parse("2012-02-03");

    // The timestamps are built latest first: ts0 is the latest and ts2 the earliest. The index
    // must therefore reorder them, not keep their insertion order.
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

    // Row keys are key0 through key4, in the same order as doc.
    for (i = 0; i < count; i++) {
      table.insert("key" + Integer.toString(i), doc[i]);
    }
    table.flush();

    // The rows are inserted and flushed before the index is created, so the entries read below can
    // come only from the index's initial sync of existing rows.
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");
    // The test waits for the index to catch up before reading it, so all flushed rows are visible
    // in the index table.
    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

    DocumentStream ds = indexTable.find();
    Iterator<Document> itr = ds.iterator();
    Document d;

    Assert.assertTrue(itr.hasNext());
    d = itr.next();
    // Index entries come back ordered by a.b.c, not by row key. Both dates sort ahead of all three
    // timestamps, even though date1 is a later day than ts2.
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

  @Test
  public void testUpdatesWithNoIndexImpact() throws Exception {
    // The millisecond suffix gives each run a new index name.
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
    // The shift doubles the start, so the loop updates keys key10 through key19, which gives rows
    // = 10.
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
      // None of the paths set by the mutation is among those passed to createIndex, so each index
      // entry is expected to hold a single field.
      Assert.assertEquals(1, d.size());
    }
    Assert.assertEquals(rows, rc);
  }

  @Test
  public void testConditionFilterString() throws Exception {
    Document doc = null;

    // This needs a non-empty tableIndexList, or next() throws. The assertions expect its first
    // index to cover name.last and name.first, with exactly one Harris entry.
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    JsonTable indexTable = MapRDBImpl.getIndexTable(indexTableDesc);

    QueryCondition qc = MapRDBImpl.newCondition().
        is("name.last", QueryCondition.Op.EQUAL, "Harris")
        .build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    // next() with no hasNext() check throws NoSuchElementException when nothing matches, so this
    // line also asserts that a match exists.
    doc = itr.next();
    System.out.println(doc);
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

    // remove(2) takes the int overload, so it removes "Harris" by position. That leaves Sam and
    // Fisher, and neither is expected to match any last name.
    blockList.remove(2);
    qc = MapRDBImpl.newCondition().
        in("name.last", blockList)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // Harris and Sam are expected to belong to the same entry. The Liu and Eugene pair below must
    // match nothing.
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

  // Checks exists, typeOf, sizeOf and matches conditions against a descending-first index, and
  // that deleting or rewriting a base row updates the index.
  @Ignore("https://tracker.example/browse/MAPRDB-2144")
  @Test
  public void testConditionFilterNoBinaryComparator() throws Exception {
    String i1 = "TestIndexTable-testConditionInteger-" +
        Long.toString(System.currentTimeMillis());

    removeUnneededRow();

    // The first indexed field is descending. The row written below has no a.b.c at all, yet
    // notExists must still find it in the index.
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:desc,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("p.q", 35)
        .setOrReplace("a.c.d", 100)
        .setOrReplace("e", 1000);

    table.update("key", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    JsonTable indexTable = MapRDBImpl.getIndexTable(i1Desc);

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
    // Included field a.c.d and indexed field p.q come back with the values set on "key".
    Assert.assertEquals("key", doc.getIdString());
    Assert.assertEquals(100, doc.getInt("a.c.d"));
    Assert.assertEquals(35, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // The same mutation object is reused for key1. The assertions expect the values set here to be
    // the ones stored.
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

    // The row "key" has no a.b.c, so it counts as not INT and comes back ahead of key1.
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

    qc = MapRDBImpl.newCondition().
        sizeOf("a.b.c", QueryCondition.Op.EQUAL, 5)
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // "xyz" has length 3, so only this size matches and 5 matches nothing.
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

    // "xyz" contains no m, so matches finds nothing here and notMatches returns key1.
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

    // Once key1 is deleted, its index entry must disappear, leaving only "key".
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

    // key1 is rewritten with an int a.b.c, so the type conditions below must now give the opposite
    // answers from before.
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

  @Test
  public void testConditionFilterInteger() throws Exception {
    String i1 = "TestIndexTable-testConditionInteger-" +
        Long.toString(System.currentTimeMillis());
    // The rows written here are key (a.b.c 5, p.q 35, a.c.d 100) and key1 (a.b.c 11, p.q 20, a.c.d
    // 12). The expected results below follow from these values.
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("p.q", 35).setOrReplace("a.c.d", 100)
        .setOrReplace("e", 1000);

    table.update("key", mut);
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
    // The projection keeps only a.b.c, plus the id. a.c.d is used in the condition, but reading it
    // from the result must throw NoSuchElementException.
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

    // Only key1 has a.c.d below 15 (12 < 15).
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

    // key1 fails a.b.c < 10 (11), so only key is returned, and p.q is projected away.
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

    // This is the same range as the next condition with its terms in the other order. Both must
    // return only key (5).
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


    // Neither 5 nor 11 lies in [1, 3), so nothing matches.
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

    // Only key passes, with a.b.c 5 < 10 and p.q 35 > 20.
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
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);

    // Neither 5 nor 11 is <= 2 or >= 12.
    qc = MapRDBImpl.newCondition().or()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
        .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL, 2)
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());


    // key1 has p.q exactly 20, so the strict LESS excludes it and nothing matches.
    qc = MapRDBImpl.newCondition().or()
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
        .is("p.q", QueryCondition.Op.LESS, 20)
        .close()
        .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();

    Assert.assertFalse(itr.hasNext());

    // With LESS_OR_EQUAL, key1 (p.q 20) matches and key (35) does not.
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

    // Only key has a.c.d >= 25 (100; key1 has 12).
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
}
