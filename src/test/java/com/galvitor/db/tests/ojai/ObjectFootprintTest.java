/*
 * Measures the in-memory size of documents read back from a cluster table and fails if either
 * exceeds a fixed byte budget. Each test builds a document of nine fields per branch from the
 * shared constant fields, stores it under its own row key, flushes, and reads it back. It then
 * sets one field on the read copy and measures the whole object graph with JOL's GraphLayout. One
 * table is shared by both tests; it is opened once before the class runs and closed after.
 */
package com.galvitor.db.tests.ojai;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.openjdk.jol.info.GraphLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class ObjectFootprintTest extends BaseTest {

  private static final Logger _logger = LoggerFactory.getLogger(ObjectFootprintTest.class);

  //Value of intnum=1234567
  private int intnum = 0x12D687;

  //Value of longnum=123456789
  private long longnum = 0x75bcd15l;

  private String stringVal = "aaaaaaaaaa";

  //Value of doublenum=123456.789
  private double doublenum = 123456.789d;

  private byte bnum = 0x77;

  //Array of 10 integers
  private int arrayint[] = {100, 200, 300, 400, 500,
                            600, 700, 800, 900, 1000};

  //Array of 22 bytes
  private byte arraybyte[] = {1, 10, 2, 20, 3, 30, 4, 40, 5, 50, 6,
                              60, 7, 70, 8, 80, 9, 90, 11, 110, 12, 120};

  //Array of 22 shorts
  private short arrayshort[] = {1, 10, 2, 20, 3, 30, 4, 40, 5, 50, 6,
                                60, 7, 70, 8, 80, 9, 90, 11, 110, 12, 120};

  private static Table table = null;

  /**
   * Shared by both tests, which write distinct row keys "1" and "2", so they do not overwrite each
   * other in any order.
   */
  private static String TABLE_NAME = "test-memfootprint-table";

  @BeforeClass
  public static void setupBeforeClass() throws Exception{
      table = DBTests.createOrReplaceTable(TABLE_NAME);
  }

  @AfterClass
  public static void cleanUp() {
      if (table != null) {
        table.close();
      }
  }

  @Test
  public void testFlatDocumentWithManyBranches() throws Exception {

   // 100 sibling branches map.l0 to map.l99, one level below "map", each holding the same nine
   // leaf fields.
   Document d = createFlatDoc(100);

   table.insertOrReplace("1",d);
   // Flushing before findById ensures the read returns the stored row rather than failing to find
   // it.
   table.flush();

   Document doc = table.findById("1");
   doc.set("val", "xyz");
   // The size is taken after the write above, so it covers the document as modified, and includes
   // every object reachable from doc, not just the top-level instance.
   long totalDOMSize = GraphLayout.parseInstance(doc).totalSize();
   _logger.info("testFlatDocumentWithManyBranches:totalDOMSize = {}", totalDOMSize);
   //The currently set limit is 430000
   Assert.assertTrue(totalDOMSize <= 43*10000);

  }

  @Test
  public void testDeepDocument() throws Exception {

    // 10 branches, each a chain of 99 nested maps under "map", so the document is deep rather than
    // wide.
    Document d = createDeepDocument(10, 100);

    table.insertOrReplace("2",d);
    table.flush();

    Document doc = table.findById("2");
    doc.set("val",  "xyz");
    long totalDOMSize = GraphLayout.parseInstance(doc).totalSize();
    _logger.info("testDeepDocument:totalDOMSize = {}", totalDOMSize);
    //The currently set limit is 420000
    Assert.assertTrue(totalDOMSize <= 42*10*1000);

  }

  /**
   * Paths are dotted, so each set creates any missing intermediate maps; for i = 3 the fields land
   * under map.l3, for example map.l3.int.
   */
  private Document createFlatDoc(int level) {
    Document d = MapRDBImpl.newDocument();
    String s = "map";

    for (int i = 0; i < level; i++) {
      // Each index gives a distinct key, so the branches never collide and the map grows by one
      // child per iteration.
      String k = s + ".l" + Integer.toString(i);

      d.set( k + ".int", intnum);
      d.set( k + ".str", stringVal);
      d.set( k + ".long", longnum);
      d.set( k + ".double", doublenum);
      d.set( k + ".byte", bnum);
      d.set( k + ".short", s);
      d.setArray( k + ".array", arrayint);
      d.setArray( k + ".arraybyte", arraybyte);
      d.setArray( k + ".arrayshort", arrayshort);
     }
    return d;
  }

  /**
   * The inner loop runs from 1 to level - 1, adding one nested segment per step, so level = 100
   * gives 99 segments per branch.
   */
  private Document createDeepDocument(int branches, int level) {
    Document d = MapRDBImpl.newDocument();
    String s = "map";

    for (int i = 0; i < branches; i++) {
  
      // Resets the path for every branch so chains do not share segments; for i = 0 the path
      // becomes map.l01.l02 through .l099, and for i = 1 it becomes map.l11.l12 through .l199.
      String k = s;
      for (int j = 1; j < level; j++) {
          k = k + ".l" + Integer.toString(i) + Integer.toString(j);
      }
      d.set( k + ".int", intnum);
      d.set( k + ".str", stringVal);
      d.set( k + ".long", longnum);
      d.set( k + ".double", doublenum);
      d.set( k + ".byte", bnum);
      d.set( k + ".short", s);
      d.setArray( k + ".array", arrayint);
      d.setArray( k + ".arraybyte", arraybyte);
      d.setArray( k + ".arrayshort", arrayshort);
     }
    return d;
  }

}
