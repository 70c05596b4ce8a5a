/*
 * Checks that empty field names are rejected with IllegalArgumentException: at top level, as a
 * nested map key, under a list value, inside nested documents, in a loop of inserts, and inside a
 * mutation. Each test creates its own table, stores it in the table field so the After method
 * closes it, and arms the ExpectedException rule just before the offending call. The first
 * matching exception ends the test as a pass. The insert, flush and read steps after it only run
 * if nothing was thrown, and in that case the test fails at the end.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.ExpectedException;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

@Category({ClusterTest.class})
public class TestMapRDBWithClusterEmptyKeys extends BaseTest
{
  private static final String TEST_NAME = "TestMapRDBWithClusterEmptyKeys";

  // Lets a test declare, partway through, that an exception is expected; an exception thrown
  // before expect is called still fails the test.
  @Rule
  public ExpectedException thrown= ExpectedException.none();

  // Holds the current test's table so closeTable releases it even when the test ends by an
  // expected exception.
  private JsonTable table;

  public TestMapRDBWithClusterEmptyKeys()
  {
  }

  @After
  public void closeTable() throws Exception
  {
    if (table != null) {
      table.close();
    }
  }


  @Test
  public void testSimple() throws IOException, InterruptedException
  {
    String tableName = "testSimple-"+TEST_NAME;
    // Assigning to both t and table hands the handle to closeTable.
    JsonTable t = table = DBTests.createOrReplaceTable(tableName);
    Document putRec = new DBDocumentImpl(); 
    // Armed only after the table is set up, so an IllegalArgumentException during setup would
    // still fail the test.
    thrown.expect(IllegalArgumentException.class);
    
    // "a.b" is accepted; the empty name in the second set is the call that must throw.
    putRec.set("a.b", 1).set("", 2);
    t.insertOrReplace("KEY",putRec);
    t.flush();
    
    Document r = t.findById("KEY");
    DocumentStream s = t.find();
    Iterator<Document> iter = s.iterator();
    for (Iterator iterator = t.find().iterator(); iterator.hasNext();) {
      Document document = (Document) iterator.next();
    }
  }
  

  @Test
  public void testNestedMapEmptyKeys() throws IOException, InterruptedException
  {
    String tableName = "testNestedEmptyKeys-"+TEST_NAME;
    JsonTable t = table = DBTests.createOrReplaceTable(tableName);
    Document putRec = new DBDocumentImpl() ; 
    putRec.set("a.b", 1);
    
    thrown.expect(IllegalArgumentException.class);
    
    // Either the empty key inside the nested document or the empty key used to attach it satisfies
    // the rule; whichever throws first ends the test.
    Document put2 =  new DBDocumentImpl().set("", "empty.empty") ;    
    putRec.set("", put2);
    t.insertOrReplace("KEY",putRec);
    t.flush();
    
    Document r = t.findById("KEY");
    DocumentStream s = t.find();
    Iterator<Document> iter = s.iterator();
    for (Iterator iterator = t.find().iterator(); iterator.hasNext();) {
      Document document = (Document) iterator.next();
    }
  }
  
  @Test
  public void testNestedArrayEmptyKeys() throws IOException, InterruptedException
  {
    // Shares its table name with testNestedMapEmptyKeys and relies on createOrReplaceTable to
    // start from a fresh table.
    String tableName = "testNestedEmptyKeys-"+TEST_NAME;
    JsonTable t = table = DBTests.createOrReplaceTable(tableName);
    Document putRec = new DBDocumentImpl() ; 
    putRec.set("a.b", 1);
    
    List<String> l = new ArrayList<String>() ; 
    l.add("empty");
    
    thrown.expect(IllegalArgumentException.class);
    // The list itself is valid; only its empty field name must cause the throw.
    putRec.set("", l);
    
    t.insertOrReplace("KEY",putRec);
    t.flush();
    
    Document r = t.findById("KEY");
    DocumentStream s = t.find();
    Iterator<Document> iter = s.iterator();
    for (Iterator iterator = t.find().iterator(); iterator.hasNext();) {
      Document document = (Document) iterator.next();
    }
  }
  
  @Test
  public void testMultipleEmptyKeys() throws IOException, InterruptedException
  {
    String tableName = "testMultipleEmptyKeys-"+TEST_NAME;
    JsonTable t = table = DBTests.createOrReplaceTable(tableName);
    Document putRec = new DBDocumentImpl() ; 
    
    putRec.set("a", 1);
    
    List<String> l = new ArrayList<String>() ; 
    l.add("array-empty");
    
    Document putList =  new DBDocumentImpl() ;
    // This first expect already covers the rest of the test; the set on the next line throws and
    // ends it, so the code from there on runs only if nothing was thrown.
    thrown.expect(IllegalArgumentException.class);
    putList.set("", l);    
    
    putRec.set("b", putList);
    
    thrown.expect(IllegalArgumentException.class);
    Document putMap =  new DBDocumentImpl().set("", "map-empty") ;
    putRec.set("c", putMap);
    
    t.insertOrReplace("KEY",putRec);
    t.flush();
    
    Document r = t.findById("KEY");
    DocumentStream s = t.find();
    Iterator<Document> iter = s.iterator();
    for (Iterator iterator = t.find().iterator(); iterator.hasNext();) {
      Document document = (Document) iterator.next();
    }
  }
  
  @Test
  public void testLargeDocumentEmptyKeys() throws IOException, InterruptedException
  {
    String tableName = "testLargeDocumentEmptyKeys-"+TEST_NAME;
    JsonTable t = table = DBTests.createOrReplaceTable(tableName);

    for (int i = 0; i < 10; i++) {
      Document d = MapRDBImpl.newDocument().set("_id", "blank-" + i).set("a","A").set("b.c.d.e.f", "alpha");

      // In the first iteration the empty key throws and ends the test, so only one document is
      // attempted; the query for a = "A" projected to b.c runs only if nothing threw.
      thrown.expect(IllegalArgumentException.class);
      Document d2 = MapRDBImpl.newDocument().set("", "<empty>");
      d.set("b.c.e",d2);

      t.insertOrReplace(d);
    }
    t.flush();

    QueryCondition c = MapRDBImpl.newCondition()
        .is("a", QueryCondition.Op.EQUAL, "A")
        .build();
    DocumentStream rs = t.find(c, "b.c");

    try {
      Iterator<Document> iter = rs.iterator();
      while (iter.hasNext()) {
        Document document = (Document) iter.next();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Test
  public void testEmptyKeysWithMutation() throws Exception
  {
    String tableName = "testEmptyKeysWithMutation-"+TEST_NAME;
    JsonTable t = table = DBTests.createOrReplaceTable(tableName);
    Document doc = MapRDBImpl.newDocument().set("a.b", 1).set("a.c", "hello");
    t.insertOrReplace("id1", doc);
    t.flush();

    DocumentMutation m = MapRDBImpl.newMutation();


    // Armed before the chain: setOrReplace on "a.d" and increment on "a.b" are valid, and the
    // empty path in the last call must throw while the mutation is still being built.
    thrown.expect(IllegalArgumentException.class);
    m.setOrReplace("a.d", true).increment("a.b",1).setOrReplace("",25);
    t.update("id1", m);
    t.flush();

    for (Iterator iterator = t.find().iterator(); iterator.hasNext();) {
      Document document = (Document) iterator.next();
    }
  }

}
