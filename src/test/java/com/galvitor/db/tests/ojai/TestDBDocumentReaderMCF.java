/*
 * Integration tests, tagged ClusterTest, that check the event stream a DocumentReader produces for
 * rows in a table whose cfPath map lists certain document paths. Each test builds that map, calls
 * DBTests.createOrReplaceTable, writes one row with insertOrReplace (two tests follow it with
 * update), flushes, and then opens readers through find(), sometimes with projected paths. It then
 * steps through next(), asserting each event type, field name and, where pinned, value. The
 * asserted order shows where fields under listed paths appear relative to the rest of the row.
 * Where a test accepts either order, it counts down a loop and switches on the map name. Tests
 * share no fields; each builds its own table and document.
 */
package com.galvitor.db.tests.ojai;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.DocumentReader.EventType;
import org.ojai.store.DocumentMutation;
import org.ojai.types.ODate;
import org.ojai.types.OTime;

/**
 * The JUnit category lets runners include or exclude these tests as a group; every test here
 * creates a table through DBTests and reads it back.
 */
@Category(ClusterTest.class)
public class TestDBDocumentReaderMCF extends BaseTest {
  
  /**
   * Walks the full stream of one reader for the row written by testSimple: root map, _id, three
   * top-level maps, the root END_MAP, then null. Values are pinned only for a.d (false) and
   * n.x2.y2 ("aaa"); a.e, k.x2 and n.x1.y1 are checked by type or name alone.
   */
  private void validateSimple(Table tab, DocumentReader r) {
    // inMap() must already be true before the first next() call, that is, before the root
    // START_MAP has been consumed.
    Assert.assertTrue(r.inMap());
    Assert.assertEquals(EventType.START_MAP, r.next());
    // The first event inside the root is always the row key, emitted as a STRING field named _id.
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("_id", r.getFieldName());

    // Counts down three top-level maps; switching on each map's name lets a, k and n arrive in any
    // order, so their contents are fixed but their sequence is not.
    for (int nCFs = 3; nCFs > 0; nCFs--) {
      Assert.assertEquals(EventType.START_MAP, r.next());

      // Right after START_MAP, getFieldName() returns the name of the map just opened.
      switch (r.getFieldName()) {
        case "a":
          // a holds d=false as BOOLEAN, then e=111.222 as DOUBLE, in that order; e's value is not
          // compared.
          Assert.assertEquals(EventType.BOOLEAN, r.next());
          Assert.assertEquals(false, r.getBoolean());
          Assert.assertEquals(EventType.DOUBLE, r.next());
          Assert.assertEquals(EventType.END_MAP, r.next());
          break;
        // k holds one string field x2 ("abcd"); only its type and name are checked.
        case "k":
          Assert.assertEquals(EventType.STRING, r.next());
          Assert.assertEquals("x2", r.getFieldName());
          Assert.assertEquals(EventType.END_MAP, r.next());
          break;
        // n holds two nested maps, x1 with DOUBLE y1 and x2 with STRING y2; each closes with its
        // own END_MAP before the one for n at the end of this case.
        case "n":
          Assert.assertEquals(EventType.START_MAP, r.next());
          Assert.assertEquals("x1", r.getFieldName());
          Assert.assertEquals(EventType.DOUBLE, r.next());
          Assert.assertEquals("y1", r.getFieldName());
          Assert.assertEquals(EventType.END_MAP, r.next());
          
          Assert.assertEquals(EventType.START_MAP, r.next());
          Assert.assertEquals("x2", r.getFieldName());
          Assert.assertEquals(EventType.STRING, r.next());
          Assert.assertEquals("y2", r.getFieldName());
          Assert.assertEquals("aaa", r.getString());
          Assert.assertEquals(EventType.END_MAP, r.next());
          
          Assert.assertEquals(EventType.END_MAP, r.next());
          break;
        default:
          assert(false);
      }
    }
    // After the third map the root closes, and next() returning null marks that no events remain.
    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertNull(r.next());
  }

  /**
   * Writes a document with top-level maps a, k and n, where only k and n are cfPath values, then
   * checks every row of an unprojected find() with validateSimple.
   */
  @Test
  public void testSimple() throws IOException {
    // Keys are the names handed to createOrReplaceTable and values are document paths; here k and
    // n each get an entry while a gets none.
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf2", "k");
    cfPath.put("cf3", "n");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    // Dotted paths in set() build nested maps: "n.x1.y1" yields n → x1 → y1, so this one document
    // has three top-level maps, a, k and n.
    Document d = MapRDBImpl.newDocument().set("a.d", false).set("a.e", 111.222).
        set("k.x2", "abcd").set("n.x1.y1", 1.23).set("n.x2.y2", "aaa");
    tab.insertOrReplace("r1", d);
    // Every test flushes after its writes and before any find() call on the table.
    tab.flush();

    // find() with no paths returns every field; the loop body runs once per row returned.
    for (Iterator<DocumentReader> iter = tab.find().documentReaders().iterator();
        iter.hasNext();) {
      DocumentReader r = iter.next();
      validateSimple(tab, r);
    }
  }

  /**
   * Starts from testSimple's document, then removes the whole n subtree by mutation and expects
   * the reader to show only a and k.
   */
  @Test
  public void testDeleteCF() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf2", "k");
    cfPath.put("cf3", "n");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument().set("a.d", false).set("a.e", 111.222).
        set("k.x2", "abcd").set("n.x1.y1", 1.23).set("n.x2.y2", "aaa");
    tab.insertOrReplace("r1", d);
    tab.flush();
    
    // delete("n") removes the map at path n with everything under it, which is the whole subtree
    // given to cf3 in cfPath.
    DocumentMutation m = MapRDBImpl.newMutation().delete("n");
    tab.update("r1", m);
    // Flushed again so the read below sees the update as well as the insert.
    tab.flush();
    
    // Only the first reader is used; per the Iterator contract, next() throws
    // NoSuchElementException if find() yields no rows, which fails the test.
    Iterator<DocumentReader> iter = tab.find().documentReaders().iterator();
    DocumentReader r = iter.next();
    
    Assert.assertTrue(r.inMap());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("_id", r.getFieldName());

    // Two maps remain after the delete; the switch again accepts a and k in either order.
    for (int nCFs = 2; nCFs > 0; nCFs--) {
      Assert.assertEquals(EventType.START_MAP, r.next());

      switch (r.getFieldName()) {
        case "a":
          Assert.assertEquals(EventType.BOOLEAN, r.next());
          Assert.assertEquals(false, r.getBoolean());
          Assert.assertEquals(EventType.DOUBLE, r.next());
          Assert.assertEquals(EventType.END_MAP, r.next());
          break;
        case "k":
          Assert.assertEquals(EventType.STRING, r.next());
          Assert.assertEquals("x2", r.getFieldName());
          Assert.assertEquals(EventType.END_MAP, r.next());
          break;
        default:
          assert(false);
      }
    }
    // No third map follows; the root closes after a and k, and the stream ends.
    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertNull(r.next());
  }

  /**
   * Lists a path three levels deep, a.a1.a2, plus b, and asserts one exact event order with no
   * switch, so any change in where the reader places fields under listed paths breaks this test.
   */
  @Test
  public void testNestedCFStructure() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    // a.a1.a2 sits inside a1 beside a5 and a6, which are under no listed path; top-level c is also
    // under none.
    cfPath.put("cf1", "a.a1.a2");
    cfPath.put("cf2", "b");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    // The row: a.a1.a2 holds strings a3 and a4, a.a1.a5.a7 is the int array [1, 2, 3], a.a1.a6 is
    // true, b holds int b1=256 and double b2=11.22, and c is a top-level string.
    Document d = MapRDBImpl.newDocument().set("a.a1.a2.a3", "xyz").
        set("a.a1.a2.a4", "pqr").
        setArray("a.a1.a5.a7", new int[] { 1, 2, 3 }).set("a.a1.a6", true).
        set("b.b1", 256).set("b.b2", 11.22).set("c", "abracadabra");
    tab.insertOrReplace("r1", d);
    tab.flush();

    Iterator<DocumentReader> iter = tab.find().documentReaders().iterator();
    DocumentReader r = iter.next();
    
    Assert.assertTrue(r.inMap());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("_id", r.getFieldName());

    // Inside a1 the asserted order is a5, a6, then a2: fields outside the listed path come first,
    // and the listed subtree a2 follows, still nested under a and a1.
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("a", r.getFieldName());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("a1", r.getFieldName());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("a5", r.getFieldName());
    // START_ARRAY reports the array's own name, a7; its elements follow as INT events 1, 2 and 3,
    // and END_ARRAY again reports a7.
    Assert.assertEquals(EventType.START_ARRAY, r.next());
    Assert.assertEquals("a7", r.getFieldName());
    
    Assert.assertEquals(EventType.INT, r.next());
    Assert.assertEquals(1, r.getInt());
    Assert.assertEquals(EventType.INT, r.next());
    Assert.assertEquals(2, r.getInt());
    Assert.assertEquals(EventType.INT, r.next());
    Assert.assertEquals(3, r.getInt());
    Assert.assertEquals(EventType.END_ARRAY, r.next());
    Assert.assertEquals("a7", r.getFieldName());
    // This END_MAP closes a5, after which a6 follows as a BOOLEAN field of a1.
    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertEquals(EventType.BOOLEAN, r.next());
    Assert.assertEquals(true, r.getBoolean());
    Assert.assertEquals("a6", r.getFieldName());
    
    // The listed subtree a2 comes last within a1, with a3 and a4 in the order they were set.
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("a2", r.getFieldName());
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("a3", r.getFieldName());
    Assert.assertEquals("xyz", r.getString());
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("a4", r.getFieldName());
    Assert.assertEquals("pqr", r.getString());
    // Three END_MAPs close a2, a1 and a in turn.
    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertEquals(EventType.END_MAP, r.next());

    
    // c, under no listed path, comes after the whole a tree but before b.
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("c", r.getFieldName());
    Assert.assertEquals("abracadabra", r.getString());

    // b is the last top-level map; b1 (INT) and b2 (DOUBLE) are checked by type only, then b
    // closes and the root closes.
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("b", r.getFieldName());
    Assert.assertEquals(EventType.INT, r.next());

    Assert.assertEquals(EventType.DOUBLE, r.next());
    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertEquals(EventType.END_MAP, r.next());
    
    Assert.assertNull(r.next());
  }
  
  /**
   * Checks a reader for testSimple's document projected to a and n. Unlike validateSimple the
   * order is fixed, a before n, and k must be absent, so the root END_MAP follows n directly.
   */
  private void validateReaderWithMissingCF(DocumentReader r) {
    Assert.assertTrue(r.inMap());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("_id", r.getFieldName());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("a", r.getFieldName());

    Assert.assertEquals(EventType.BOOLEAN, r.next());
    Assert.assertEquals(false, r.getBoolean());
    Assert.assertEquals(EventType.DOUBLE, r.next());
    Assert.assertEquals(EventType.END_MAP, r.next());
    
    // n comes straight after a; k, left out of the projection, does not appear between them.
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("n", r.getFieldName());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("x1", r.getFieldName());
    Assert.assertEquals(EventType.DOUBLE, r.next());
    Assert.assertEquals("y1", r.getFieldName());
    Assert.assertEquals(EventType.END_MAP, r.next());
    
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("x2", r.getFieldName());
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("y2", r.getFieldName());
    Assert.assertEquals("aaa", r.getString());
    Assert.assertEquals(EventType.END_MAP, r.next());
    // Closes n, after x1 and x2 have each closed.
    Assert.assertEquals(EventType.END_MAP, r.next());

    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertNull(r.next());
  }
  
  @Test
  public void testMissingCFData() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf2", "k");
    cfPath.put("cf3", "n");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument().set("a.d", false).set("a.e", 111.222).
        set("k.x2", "abcd").set("n.x1.y1", 1.23).set("n.x2.y2", "aaa");
    tab.insertOrReplace("r1", d);
    tab.flush();

    // Get reader with projection
    {
      // Each projected path names a top-level field; k is not listed, so none of its content
      // reaches the stream.
      String[] paths = { "a", "n" };
      for (Iterator<DocumentReader> iter = tab.find(paths).documentReaders().iterator();
          iter.hasNext();) {
        DocumentReader r = iter.next();
        validateReaderWithMissingCF(r);
      }
    }
  }
  
  /**
   * Projects only k and n, both cfPath values, so a, the one field under neither, is left out and
   * nothing besides _id comes from outside those paths.
   */
  @Test
  public void testWithEmptyDefaultCF() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf2", "k");
    cfPath.put("cf3", "n");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument().set("a.d", false).set("a.e", 111.222).
        set("k.x2", "abcd").set("n.x1.y1", 1.23).set("n.x2.y2", "aaa");
    tab.insertOrReplace("r1", d);
    tab.flush();

    // Get reader with projection
    {
      String[] paths = { "k", "n" };
      {
        // A Document iterator over the same projection is created and dropped here; the assertions
        // apply only to the separate find() call below.
        @SuppressWarnings("unused")
        Iterator<Document> tmpIter = tab.find(paths).iterator();
      }
      Iterator<DocumentReader> iter = tab.find(paths).documentReaders().iterator();
      DocumentReader r = iter.next();
      Assert.assertTrue(r.inMap());
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("_id", r.getFieldName());
      // Two maps, k and n, in either order, each with the same contents as in validateSimple.
      for (int nCFs = 2; nCFs > 0; nCFs--) {
        Assert.assertEquals(EventType.START_MAP, r.next());
        switch (r.getFieldName()) {
          case "k":
            Assert.assertEquals(EventType.STRING, r.next());
            Assert.assertEquals("x2", r.getFieldName());
            Assert.assertEquals(EventType.END_MAP, r.next());
            break;
          case "n":
            Assert.assertEquals(EventType.START_MAP, r.next());
            Assert.assertEquals("x1", r.getFieldName());
            Assert.assertEquals(EventType.DOUBLE, r.next());
            Assert.assertEquals("y1", r.getFieldName());
            Assert.assertEquals(EventType.END_MAP, r.next());
            
            Assert.assertEquals(EventType.START_MAP, r.next());
            Assert.assertEquals("x2", r.getFieldName());
            Assert.assertEquals(EventType.STRING, r.next());
            Assert.assertEquals("y2", r.getFieldName());
            Assert.assertEquals("aaa", r.getString());
            Assert.assertEquals(EventType.END_MAP, r.next());
            Assert.assertEquals(EventType.END_MAP, r.next());
            break;
          default:
            assert(false);
        }
      }
      // The root closes right after the second map, and the stream then ends.
      Assert.assertEquals(EventType.END_MAP, r.next());
      Assert.assertNull(r.next());
    }
  }

  /**
   * Inserts a row with nothing under the listed path a.b, adds a.b.k.c by update, and checks that
   * one reader returns both the inserted fields and the field the mutation wrote.
   */
  @Test
  public void testMutatedDocumentReader() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf1", "a.b");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    // X and p.q lie outside the listed path a.b; the insert is not flushed alone, only after the
    // update below.
    Document d = MapRDBImpl.newDocument().set("X","abcd").set("p.q","lala");
    tab.insertOrReplace("r1", d);
    
    DocumentMutation m = MapRDBImpl.newMutation();
    // setOrReplace creates the missing maps a, a.b and a.b.k on the way to c, so after the update
    // the row has a value under a.b.
    m.setOrReplace("a.b.k.c", "tablet");
    tab.update("r1", m);
    tab.flush();

    tab.find().iterator();
    
    Iterator<DocumentReader> docIter = tab.find().documentReaders().iterator();
    DocumentReader r = docIter.next();
    Assert.assertTrue(r.inMap());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("_id", r.getFieldName());
    // The asserted order is X, then map p, then the mutated map a.
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("X", r.getFieldName());
    Assert.assertEquals("abcd", r.getString());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("p", r.getFieldName());
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("q", r.getFieldName());
    Assert.assertEquals("lala", r.getString());
    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("a", r.getFieldName());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("b", r.getFieldName());
    Assert.assertEquals(EventType.START_MAP, r.next());
    Assert.assertEquals("k", r.getFieldName());
    Assert.assertEquals(EventType.STRING, r.next());
    Assert.assertEquals("c", r.getFieldName());
    Assert.assertEquals("tablet", r.getString());
  
    // These three END_MAPs close k, b and a.
    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertEquals(EventType.END_MAP, r.next());
    Assert.assertEquals(EventType.END_MAP, r.next());
  }
  
  /**
   * Lists first_name as a path; projecting first_name must yield only _id and first_name, leaving
   * out last_name.
   */
  @Test
  public void testSimple2() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("first_name", "first_name");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument();
    d.set("first_name","Jane");
    d.set("last_name","Dane");
    tab.insertOrReplace("r1", d);
    tab.flush();

    // Passing a String[] to find() limits which fields are returned; _id is still emitted first
    // although it is not listed.
    Iterator<DocumentReader> iter =
        tab.find(new String[] {"first_name"}).documentReaders().iterator();
    while (iter.hasNext()) {
      DocumentReader r = iter.next();
      Assert.assertTrue(r.inMap());
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("_id", r.getFieldName());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("first_name", r.getFieldName());
      Assert.assertEquals(EventType.END_MAP, r.next());
      Assert.assertNull(r.next());
    }
  }

  /**
   * Three listed scalar paths, of which age is never set. Projecting first_name and zip must give
   * zip before first_name, the reverse of both the insertion order and the projection order.
   */
  @Test
  public void testMultiMCFScalarDataWithDefaultCFEmpty() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("first_name", "first_name");
    cfPath.put("age", "age");
    cfPath.put("zip", "zip");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument();
    d.set("first_name", "Jane");
    d.set("last_name","Dane");
    // zip is stored as an int, so the reader reports an INT event for it.
    d.set("zip",92026);
    tab.insertOrReplace("r1", d);
    tab.flush();
    
    // last_name is set but not projected, so only the two projected fields follow _id.
    Iterator<DocumentReader> iter = tab.find(new String[]{"first_name", "zip"}).
        documentReaders().iterator();    
    while (iter.hasNext()) {
      DocumentReader r = iter.next();
      Assert.assertTrue(r.inMap());
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("_id", r.getFieldName());
      // zip is checked by type and name only, first_name also by its value "Jane".
      Assert.assertEquals(EventType.INT, r.next());
      Assert.assertEquals("zip", r.getFieldName());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("first_name", r.getFieldName());
      Assert.assertEquals("Jane", r.getString());
      Assert.assertEquals(EventType.END_MAP, r.next());
      Assert.assertNull(r.next());
    }
  }

  /**
   * Lists the nested path address.zip. Projecting the parent address must return the whole map, so
   * address.name, which is under no listed path, comes back alongside address.zip.
   */
  @Test
  public void testMultiCFWithMapAndEmptyDefault() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("first_name", "first_name");
    cfPath.put("age", "age");
    cfPath.put("address.zip", "address.zip");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument();
    d.set("first_name", "Jane");
    d.set("last_name","Dane");
    // age is set here but not projected, so it must not appear.
    d.set("age", 22);
    d.set("address.name", "Bond St");
    d.set("address.zip",92026);
    tab.insertOrReplace("r1", d);
    tab.flush();

    Iterator<DocumentReader> iter =
        tab.find(new String[]{"first_name", "address"}).documentReaders().iterator();
    while (iter.hasNext()) {
      DocumentReader r = iter.next();
      Assert.assertTrue(r.inMap());
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("_id", r.getFieldName());

      // address precedes first_name. Inside it, name precedes zip, and both arrive within one
      // START_MAP/END_MAP pair even though only zip is on a listed path.
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals("address", r.getFieldName());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("name", r.getFieldName());
      Assert.assertEquals("Bond St", r.getString());
      Assert.assertEquals(EventType.INT, r.next());
      Assert.assertEquals("zip", r.getFieldName());
      Assert.assertEquals(92026, r.getInt());
      Assert.assertEquals(EventType.END_MAP, r.next());

      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("first_name", r.getFieldName());
      Assert.assertEquals("Jane", r.getString());
      Assert.assertEquals(EventType.END_MAP, r.next());
      Assert.assertNull(r.next());
    }
  }
  
  /**
   * Projects a single array field, phone, which has its own cfPath entry, and checks the array
   * events and how inMap() changes as the reader moves into the array.
   */
  @Test
  public void testMultiCFWithArrayInNonDefaultCFProj() throws Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("first_name", "first_name");
    cfPath.put("phone", "phone");
    cfPath.put("zip", "zip");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument();
    d.set("dept", "Sales");
    d.set("first_name","Greg");
    // phone is a two-element string array; dept, first_name and zip are set but not projected.
    d.setArray("phone", new String[] {"111111","222222"});
    d.set("zip",92025);
    tab.insertOrReplace("r1", d);
    tab.flush();

    //single
    Iterator<DocumentReader> iter =
        tab.find(new String[]{ "phone"}).documentReaders().iterator();
    while (iter.hasNext()) {
      DocumentReader r = iter.next();
      Assert.assertTrue(r.inMap());
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("_id", r.getFieldName());

      // START_ARRAY carries the array's name, and inMap() is still true here because the event
      // belongs to the root map.
      Assert.assertEquals(EventType.START_ARRAY, r.next());
      Assert.assertEquals("phone", r.getFieldName());
      Assert.assertTrue(r.inMap());

      // Once an element is current, inMap() turns false because the reader is now inside the
      // array.
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("111111", r.getString());
      Assert.assertTrue(!r.inMap());

      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("222222", r.getString());
      Assert.assertEquals(EventType.END_ARRAY, r.next());
      Assert.assertEquals("phone", r.getFieldName());
      // After phone the root closes, so only _id and phone are returned.
      Assert.assertEquals(EventType.END_MAP, r.next());
      Assert.assertNull(r.next());
    }
  }

  /**
   * Projects two array elements by index plus one scalar. Only the chosen elements come back, and
   * getArrayIndex keeps their original positions.
   */
  @Test
  public void testEmptyDefaultWithArrayProjInCF() throws Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("first_name", "first_name");
    cfPath.put("phone", "phone");
    cfPath.put("zip", "zip");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument();
    d.set("dept","Sales");
    d.set("first_name","Greg");
    d.setArray("phone", new String[] {"111111","222222", "333333"});
    d.set("zip",92025);
    tab.insertOrReplace("r1", d);
    tab.flush();

    // phone[1] and phone[2] select the second and third elements of the three-element array;
    // phone[0] ("111111") is not requested.
    Iterator<DocumentReader> iter = tab.find(new String[] { "phone[1]", "phone[2]", "zip"}).
        documentReaders().iterator();
    while (iter.hasNext()) {
      DocumentReader r = iter.next();
      Assert.assertTrue(r.inMap());
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("_id", r.getFieldName());

      // zip is emitted before phone, although the projection lists phone first.
      Assert.assertEquals(EventType.INT, r.next());
      Assert.assertEquals("zip", r.getFieldName());

      Assert.assertEquals(EventType.START_ARRAY, r.next());
      Assert.assertEquals("phone", r.getFieldName());
      Assert.assertTrue(r.inMap());

      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("222222", r.getString());
      // getArrayIndex returns the position in the stored array: "222222" reports 1, not 0,
      // although it is the first element the reader emits.
      Assert.assertEquals(1, r.getArrayIndex());

      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("333333", r.getString());
      Assert.assertEquals(2, r.getArrayIndex());

      // While inside the array inMap() is false; it was true at the array's START_ARRAY above.
      Assert.assertTrue(!r.inMap());

      Assert.assertEquals(EventType.END_ARRAY, r.next());
      Assert.assertEquals("phone", r.getFieldName());
      Assert.assertEquals(EventType.END_MAP, r.next());
      Assert.assertNull(r.next());
    }
  }

  
  /**
   * Two arrays with their own cfPath entries: k projected whole and phone by element. Checks their
   * order and the index each element reports.
   */
  @Test
  public void testMultipleArrayOnMultipleCF() throws Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("k", "k");
    cfPath.put("phone", "phone");
    cfPath.put("zip", "zip");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument();
    d.set("dept","Sales");
    d.setArray("k", new int[] { 123, 7777});
    d.setArray("phone", new String[] {"111111","222222", "333333"});
    d.set("zip",92025);
    tab.insertOrReplace("r1", d);
    tab.flush();

    // k is requested whole, and phone only at elements 1 and 2; dept and zip are not requested.
    Iterator<DocumentReader> iter = tab.find(new String[] { "k", "phone[1]", "phone[2]"}).
        documentReaders().iterator();
    while (iter.hasNext()) {
      DocumentReader r = iter.next();
      Assert.assertTrue(r.inMap());
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("_id", r.getFieldName());

      // phone comes before k, the opposite of the projection order.
      Assert.assertEquals(EventType.START_ARRAY, r.next());
      Assert.assertEquals("phone", r.getFieldName());
      
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("222222", r.getString());
      Assert.assertEquals(1, r.getArrayIndex());

      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("333333", r.getString());
      Assert.assertEquals(2, r.getArrayIndex());
      
      Assert.assertEquals(EventType.END_ARRAY, r.next());
      Assert.assertEquals("phone", r.getFieldName());

      // k's name is checked at its END_ARRAY below rather than here. Its elements report indexes 0
      // and 1 because the whole array was projected.
      Assert.assertEquals(EventType.START_ARRAY, r.next());
      Assert.assertEquals(EventType.INT, r.next());
      Assert.assertEquals(123, r.getInt());
      Assert.assertEquals(0, r.getArrayIndex());

      Assert.assertEquals(EventType.INT, r.next());
      Assert.assertEquals(7777, r.getInt());
      Assert.assertEquals(1, r.getArrayIndex());
      
      Assert.assertEquals(EventType.END_ARRAY, r.next());
      Assert.assertEquals("k", r.getFieldName());
      // This END_MAP closes the root map.
      Assert.assertEquals(EventType.END_MAP, r.next());
    }
  }
  
  /**
   * Lists a.b and s1.s2. Projecting a.b alone must return only the a.b map with its two fields,
   * and nothing from x or s1.
   */
  @Test
  public void testBug23524Reop() throws Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("a.b", "a.b");
    cfPath.put("s1.s2", "s1.s2");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument();
    d.set("x.y","elan");
    d.set("x.z",350);
    d.set("a.b.c1",23);
    d.set("a.b.c2", true);
    d.set("s1.s2.s3.s4", 12345);
    d.set("s1.s2.s5", false);

    tab.insertOrReplace("r1", d);
    tab.flush();

    {
      Iterator<DocumentReader> iter2 = tab.find(new String[] { "a.b" }).documentReaders().iterator();
      while (iter2.hasNext()) {
        DocumentReader r = iter2.next();
        // The first next() gives the root START_MAP, whose field name is null because the root has
        // no name.
        Assert.assertEquals(EventType.START_MAP, r.next());
        Assert.assertNull(r.getFieldName());
        // The _id event's value is the row key "r1", the first argument given to insertOrReplace.
        Assert.assertEquals(EventType.STRING, r.next());
        Assert.assertEquals("r1", r.getString());

        Assert.assertEquals(EventType.START_MAP, r.next());
        Assert.assertEquals("a", r.getFieldName());
        Assert.assertEquals(EventType.START_MAP, r.next());
        Assert.assertEquals("b", r.getFieldName());

        // c1 is INT (23) and c2 is BOOLEAN true; c2's name is not asserted.
        Assert.assertEquals(EventType.INT, r.next());
        Assert.assertEquals("c1", r.getFieldName());
        Assert.assertEquals(EventType.BOOLEAN, r.next());
        Assert.assertEquals(true, r.getBoolean());
        // Three END_MAPs close b, a and the root, and the stream then ends.
        Assert.assertEquals(EventType.END_MAP, r.next());
        Assert.assertEquals(EventType.END_MAP, r.next());
        Assert.assertEquals(EventType.END_MAP, r.next());
        Assert.assertNull(r.next());
      }
    }
  }

  
  /**
   * Projects a.b.c.k2, a path below the listed a.b.c. Only k2's subtree must come back, wrapped in
   * its ancestor maps, and each END_MAP must report the right name.
   */
  @Test
  public void testReaderWithMultiLevelMCFAndProjection() throws Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    // a.b.c and a.b.d are sibling listed paths under a.b; s1.s2 is listed too but is outside the
    // projection.
    cfPath.put("a.b.c", "a.b.c");
    cfPath.put("a.b.d", "a.b.d");
    cfPath.put("s1.s2", "s1.s2");

    // The document is built before the table exists; only insertOrReplace needs the table.
    Document d = MapRDBImpl.newDocument();
    d.set("x.y.k1.k2.k3", "elan");
    d.set("x.z", 350);
    d.set("a.b.c.k1.n1",23);
    d.set("a.b.c.k2.n2", true);
    d.set("a.b.d.l1", "sanjose");
    d.set("s1.s2.s3.s4.p1", 12345);
    d.set("s1.s2.s5.s6.p2", false);
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);

    tab.insertOrReplace("r1", d);
    tab.flush();

    {
      Iterator<DocumentReader> iter = tab.find(new String[] { "a.b.c.k2"}).documentReaders().iterator();
      DocumentReader.EventType et = null;
      while (iter.hasNext()) {
        DocumentReader reader = iter.next();
        Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
        Assert.assertNull(reader.getFieldName());
        Assert.assertEquals(DocumentReader.EventType.STRING, reader.next());
        Assert.assertEquals("r1", reader.getString());

        // k1 under a.b.c is excluded; only the requested k2 appears, holding n2 (BOOLEAN true).
        Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
        Assert.assertEquals("a", reader.getFieldName());
        Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
        Assert.assertEquals("b", reader.getFieldName());
        Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
        Assert.assertEquals("c", reader.getFieldName());
        Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
        Assert.assertEquals("k2", reader.getFieldName());
        Assert.assertEquals(DocumentReader.EventType.BOOLEAN, reader.next());
        Assert.assertEquals("n2", reader.getFieldName());
        // After END_MAP, getFieldName() reports the map just closed: k2, c, b, a, and null for the
        // root.
        Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
        Assert.assertEquals("k2", reader.getFieldName());
        Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
        Assert.assertEquals("c", reader.getFieldName());
        Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
        Assert.assertEquals("b", reader.getFieldName());
        Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
        Assert.assertEquals("a", reader.getFieldName());
        Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
        Assert.assertNull(reader.getFieldName());
        Assert.assertNull(reader.next());
      }
    }
  }

  /**
   * Lists two nested paths, a.b and a.b.c, projects four paths at different depths, and asserts
   * one fixed event order, including DATE and TIME values.
   */
  @Test
  public void testBug24189() throws Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("a.b", "a.b");
    // a.b.c lies inside a.b, so one branch of the document has listed paths at two depths.
    cfPath.put("a.b.c", "a.b.c");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);

    Document d = MapRDBImpl.newDocument();
    d.set("x", 222);
    d.set("a.b.c.k","xyz");
    // ODate.parse and OTime.parse build date and time values, which the reader reports as DATE and
    // TIME events.
    d.set("a.b.c.x1.x2.x3.x4.x5",ODate.parse("2012-10-10"));
    d.set("a.b.c.x1.x2.x3.z1.z2.z3.z4", OTime.parse("12:30:01.111"));
    d.set("a.b.c.x1.x2.x3.z1.z2.z3.z5", 1237474);
    d.set("a.b.c.p", true);
    d.set("a.b.d", 1.1);

    tab.insertOrReplace("k1", d);
    tab.flush();

    // The projection picks a.b.c.x1.x2.x3.x4, a.b.c.k, the subtree a.b.c.x1.x2.x3.z1.z2 and a.b.d;
    // a.b.c.p and x are not requested.
    for (Iterator<DocumentReader> iter = tab.find(new String[] { "a.b.c.x1.x2.x3.x4", "a.b.c.k",
        "a.b.c.x1.x2.x3.z1.z2", "a.b.d"}).documentReaders().iterator(); iter.hasNext();) {
      DocumentReader reader = iter.next();
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertNull(reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.STRING, reader.next());
      Assert.assertEquals("k1", reader.getString());

      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("a", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("b", reader.getFieldName());
      
      // d, directly under b, comes before map c even though c's fields were set first.
      Assert.assertEquals(DocumentReader.EventType.DOUBLE, reader.next());
      Assert.assertEquals(1.1, reader.getDouble(),0);
      Assert.assertEquals("d", reader.getFieldName());
      
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("c", reader.getFieldName());

      // k ("xyz") is the first field inside c; its name is not asserted.
      Assert.assertEquals(DocumentReader.EventType.STRING, reader.next());
      Assert.assertEquals("xyz", reader.getString());

      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("x1", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());

      Assert.assertEquals("x2", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("x3", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());

      Assert.assertEquals("x4", reader.getFieldName());
      // x4 holds only x5, a DATE, and the END_MAP that follows reports x4.
      Assert.assertEquals(DocumentReader.EventType.DATE, reader.next());
      Assert.assertEquals("x5", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      
      Assert.assertEquals("x4", reader.getFieldName());
      // z1 follows x4 inside x3. Projecting z1.z2 returns everything under z2, so z3 brings both
      // z4 (TIME) and z5 (INT).
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("z1", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());

      Assert.assertEquals("z2", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("z3", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.TIME, reader.next());

      Assert.assertEquals("z4", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.INT, reader.next());
      Assert.assertEquals("z5", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("z3", reader.getFieldName());

      // From here the END_MAP chain unwinds z2, z1, x3, x2, x1, c, b, a and the root, each
      // reporting the name of the map it closes, null for the root.
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("z2", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());

      Assert.assertEquals("z1", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("x3", reader.getFieldName());

      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("x2", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("x1", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("c", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("b", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("a", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());

      Assert.assertNull(reader.getFieldName());
      Assert.assertNull(reader.next());
    }
  }
  
  /**
   * Projects one deep path from each of three top-level branches: p, which has no cfPath entry,
   * and a and x.y, which do. The maps come out p, a, x.
   */
  @Test
  public void testBug24167() throws Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("a","a");
    cfPath.put("x.y","x.y");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);

    Document d = MapRDBImpl.newDocument();
    // p.k1.k2.k3 lies under no listed path, a.g1.g2.g3 lies under a, and x.y.z1.z2.z3.z4 lies
    // under x.y; they are set in that order.
    d.set("p.k1.k2.k3", 12);
    d.set("a.g1.g2.g3","eureka");
    d.set("x.y.z1.z2.z3.z4",true);
    tab.insertOrReplace("k1", d);
    tab.flush();

    for (Iterator<DocumentReader> iter = tab.find(new String[]{"p.k1.k2.k3", "a.g1.g2", 
        "x.y.z1.z2.z3"}).documentReaders().iterator();
        iter.hasNext();) {
      DocumentReader reader = iter.next();
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertNull(reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.STRING, reader.next());
      Assert.assertEquals("k1", reader.getString());

      // The asserted top-level order p, a, x matches the order in which the fields were set.
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("p", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());

      Assert.assertEquals("k1", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("k2", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.INT, reader.next());

      Assert.assertEquals(12, reader.getInt());
      Assert.assertEquals("k3", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("k2", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("k1", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());

      Assert.assertEquals("p", reader.getFieldName());
      
      // a.g1.g2 was projected, so its one leaf g3 ("eureka") comes back inside the g1 and g2 maps.
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("a", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("g1", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("g2", reader.getFieldName());

      Assert.assertEquals(DocumentReader.EventType.STRING, reader.next());
      Assert.assertEquals("eureka", reader.getString());
      Assert.assertEquals("g3", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("g2", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("g1", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("a", reader.getFieldName());
      
      // x.y.z1.z2.z3 selects z3's map whole, which holds z4 = true.
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("x", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("y", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("z1", reader.getFieldName());

      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("z2", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.START_MAP, reader.next());
      Assert.assertEquals("z3", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.BOOLEAN, reader.next());
      Assert.assertEquals("z4", reader.getFieldName());
      Assert.assertEquals(true, reader.getBoolean());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      
      Assert.assertEquals("z3", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("z2", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());

      Assert.assertEquals("z1", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertEquals("y", reader.getFieldName());
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());

      Assert.assertEquals("x", reader.getFieldName());
      // The final END_MAP closes the root, whose name is null, and next() then returns null.
      Assert.assertEquals(DocumentReader.EventType.END_MAP, reader.next());
      Assert.assertNull(reader.getFieldName());

      Assert.assertNull(reader.next());
    }

  }
  
  /**
   * Two listed paths, a and b, that between them cover every field. An unprojected read must
   * return both maps, in either order, each with its one string.
   */
  @Test
  public void testSimple3() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf1", "a");
    cfPath.put("cf2", "b");
    Table tab = DBTests.createOrReplaceTable("mytab1", cfPath);
    Document d = MapRDBImpl.newDocument();
    // b is set before a; the switch below accepts either order.
    d.set("b.c", "bc");
    d.set("a.b", "ab");
    tab.insertOrReplace("r1", d);
    tab.flush();

    Iterator<DocumentReader> iter = tab.find().documentReaders().iterator();
    while (iter.hasNext()) {
      DocumentReader r = iter.next();
      Assert.assertTrue(r.inMap());
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("_id", r.getFieldName());
      for (int nCFs = 2; nCFs > 0; nCFs--) {
        Assert.assertEquals(EventType.START_MAP, r.next());
        switch (r.getFieldName()) {
          case "a":
            Assert.assertEquals(EventType.STRING, r.next());
            Assert.assertEquals("b", r.getFieldName());
            Assert.assertEquals("ab", r.getString());
            break;
          case "b":
            Assert.assertEquals(EventType.STRING, r.next());
            Assert.assertEquals("c", r.getFieldName());
            Assert.assertEquals("bc", r.getString());
            break;
          default:
            // Assert.assertTrue(false) fails the test for any map name other than a or b.
            Assert.assertTrue(false);
        }
        // Each map closes after its single field, so both switch branches share this END_MAP
        // check.
        Assert.assertEquals(EventType.END_MAP, r.next());
      }
      Assert.assertEquals(EventType.END_MAP, r.next());
      Assert.assertNull(r.next());
    }
  }
  
  /**
   * Listed paths a.b and d.c plus a top-level c under neither; projecting all three must give c
   * first, then maps a and d in either order.
   */
  @Test
  public void testSimple4() throws IOException {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf1", "a.b");
    cfPath.put("cf2", "d.c");
    Table tab = DBTests.createOrReplaceTable("mytab", cfPath);
    Document d = MapRDBImpl.newDocument();
    // Top-level c and the nested d.c share the leaf name c; the switch tells the maps apart by
    // their own names, a and d.
    d.set("c", "c1");
    d.set("d.c", "dc");
    d.set("a.b", "ab");
    tab.insertOrReplace("r1", d);
    tab.flush();

    for (Iterator<DocumentReader> iter = tab.find(new String[] {"c", "a.b", "d.c"}).
        documentReaders().iterator();
        iter.hasNext();) {
      DocumentReader r = iter.next();
      Assert.assertTrue(r.inMap());
      Assert.assertEquals(EventType.START_MAP, r.next());
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("_id", r.getFieldName());
      // The scalar c, under no listed path, precedes both maps; its value "c1" is not checked.
      Assert.assertEquals(EventType.STRING, r.next());
      Assert.assertEquals("c", r.getFieldName());
      for (int nCFs = 2; nCFs > 0; nCFs--) {
        Assert.assertEquals(EventType.START_MAP, r.next());
        switch (r.getFieldName()) {
          case "a":
            Assert.assertEquals(EventType.STRING, r.next());
            Assert.assertEquals("b", r.getFieldName());
            Assert.assertEquals("ab", r.getString());
            break;
          case "d":
            Assert.assertEquals(EventType.STRING, r.next());
            Assert.assertEquals("c", r.getFieldName());
            Assert.assertEquals("dc", r.getString());
            break;
          default:
            Assert.assertTrue(false);
        }
        Assert.assertEquals(EventType.END_MAP, r.next());
      }
      // This END_MAP closes the root after both maps.
      Assert.assertEquals(EventType.END_MAP, r.next());
    }
  }
}
