/*
 * Exercises the JSON condition parser against a live table. Each table test writes a few
 * documents, flushes, parses a JSON condition string into an OJAI QueryCondition, runs find on the
 * shared table, and checks how many and which documents come back. The table is created once
 * before all tests and closed after them. Every table test deletes its rows as its last steps, so
 * row ids such as k1 or id1 can be reused by later tests. Several tests only parse and expect a
 * DecodingException for malformed elementAnd or between input, without touching the table.
 */
package com.galvitor.db.tests.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.util.ConditionParser;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.exceptions.DecodingException;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;

@Category(ClusterTest.class)
public class TestConditionParser extends BaseTest {
  final static private String tableName = "conditionTab";
  /**
   * Shared by every test in the class: it is set in setup and closed in cleanUp, so no single test
   * may close or replace it.
   */
  static Table table;

  @BeforeClass
  public static void setup() throws Exception {
    // Runs once before any test, and all later inserts and finds go to this table.
    table = DBTests.createOrReplaceTable(tableName);
  }

  @AfterClass
  public static void cleanUp(){
    // Only closes the handle. Rows are removed by each test's own delete calls at its end, so a
    // test that fails an assertion earlier leaves its rows in the table.
    table.close();
  }

  @Test
  public void testElementAndParsing(){
    // elementAnd takes one field path ending in [] whose value is a list of conditions applied to
    // the same array element. The inner fields x and y are relative to that element, as the
    // expected string shows.
    String cond = "{\"$elementAnd\":{\"foo[]\":[{\"$eq\":{\"x\": \"aaa\"}}, {\"$lt\":{\"y\": 5}}]}}";
    // Only parsing is checked here, through the text form of the QueryCondition; the table is not
    // used.
    ConditionParser condParser = new ConditionParser();
    QueryCondition qc = condParser.parseCondition(cond);
    // The expected text shows the two inner conditions joined with and inside a single elementAnd
    // on foo[].
    assertEquals(qc.toString(),  "elementAnd(\"foo[]\", (x = \"aaa\") and (y < 5))");
  }

  @Test(expected = DecodingException.class)
  public void testElementAndParsing_missingBracket(){
    // Same condition as above, but the field is foo without the [] suffix, which the parser is
    // expected to reject.
    String cond = "{\"$elementAnd\":{\"foo\":[{\"$eq\":{\"x\": \"aaa\"}}, {\"$lt\":{\"y\": 5}}]}}";
    ConditionParser condParser = new ConditionParser();
    QueryCondition qc = condParser.parseCondition(cond);
  }

  @Test(expected = DecodingException.class)
  public void testElementAndParsing_missingPrefix(){
    // An elementAnd whose map holds no field at all must also fail to decode.
    String cond = "{\"$elementAnd\":{}}";
    ConditionParser condParser = new ConditionParser();
    QueryCondition qc = condParser.parseCondition(cond);
  }

  @Test(expected = DecodingException.class)
  public void testElementAndParsing_extraPrefix() {
    // Two extra keys beside foo[] make the elementAnd map hold three fields, and the test expects
    // more than one field to be rejected.
    String cond =
        "{\"$elementAnd\":{\"extra1\":[\"Sample\"], \"foo[]\":[{\"$eq\":{\"x\": \"aaa\"}}, {\"$lt\":{\"y\": 5}}], \"extra2\":\"demo[]\"}}";
    ConditionParser condParser = new ConditionParser();
    QueryCondition qc = condParser.parseCondition(cond);
  }

  @Test
  public void testElementAndParsing_betweenOperator() {
    //test 1(values[*].a is between 1 and 3).
    Document d1 = MapRDBImpl.newDocument().set("values[0].a", 2).set("values[0].b", 3).set("values[1].a", 4).set("values[1].b", 6);
    Document d2 = MapRDBImpl.newDocument().set("values[0].a", 2).set("values[0].b", 3).set("values[1].a", 1).set("values[1].b", 6);
    // d2 matches through values[0].a = 2, while d3's a values 4 and 6 both lie outside 1..3.
    Document d3 = MapRDBImpl.newDocument().set("values[0].a", 4).set("values[0].b", 3).set("values[1].a", 6).set("values[1].b", 6);
    table.insertOrReplace("001", d1);
    table.insertOrReplace("002", d2);
    table.insertOrReplace("003", d3);
    // flush pushes the buffered writes before the query, so find sees all three rows.
    table.flush();
    // The between inside elementAnd applies to field a of each values element, so a document
    // matches when some element has a in range.
    String cond = "{\"$elementAnd\":{\"values[]\":[{\"$between\":{\"a\": [1,3] } } ] } }";
    ConditionParser condParser = new ConditionParser();
    QueryCondition qc = condParser.parseCondition(cond);
    Iterator<Document> iter = table.find(qc).iterator();
    int count = 0;
    while(iter.hasNext()){
      Document r = iter.next();
      count++;
    }
    // d1 and d2 match and d3 does not, giving 2.
    assertEquals(2, count);
    // Rows 001 to 003 are removed before the second part, so the later counts see only rows 004 to
    // 007.
    table.delete("001");
    table.delete("002");
    table.delete("003");
    //elementAnd + between in compound where clauses.
    Document d4 = MapRDBImpl.newDocument().set("values[0]", 1).set("values[1]", 2).set("values[2]", 3).set("values[3]", 4)
        .set("a", 4).set("b", 5);
    Document d5 = MapRDBImpl.newDocument().set("values[0]", 6).set("values[1]", 7).set("values[2]", 8).set("values[3]", 9)
        .set("a", 3).set("b", 6);
    Document d6 = MapRDBImpl.newDocument().set("values[0]", 1).set("values[1]", 3).set("values[2]", 5).set("values[3]", 7)
        .set("a", 7).set("b", 8);
    Document d7 = MapRDBImpl.newDocument().set("values[0]", 1).set("values[1]", 3).set("values[2]", 5).set("values[3]", 7)
        .set("a", 5).set("b", 10);
    table.insertOrReplace("004", d4);
    table.insertOrReplace("005", d5);
    table.insertOrReplace("006", d6);
    table.insertOrReplace("007", d7);
    table.flush();
    //test 2(where values[*] between 2 and 3)
    String condition1 = "{\"$and\":[{\"$elementAnd\":{\"values[]\":[{\"$between\":{\"$\":[2,3]}}]}}]}";
    //test 3(where values[*] between 2 and 3, and a between 3 and 6)
    String condition2 = "{\"$and\":[{\"$elementAnd\":{\"values[]\":[{\"$between\":{\"$\":[2,3]}}]}},{\"$between\":{\"a\":[3,6]}}]}";
    //test 4(where values[*] between 2 and 3, and a between 3 and 6, and b > 6)
    String condition3 = "{\"$and\":[{\"$elementAnd\":{\"values[]\":[{\"$between\":{\"$\":[2,3]}}]}},{\"$between\":{\"a\":[3,6]}},{\"$gt\":{\"b\":6}}]}";
    // In these conditions the path $ inside elementAnd refers to the array element itself, since
    // values holds plain numbers here. Each string gets its own parser instance.
    ConditionParser condParser1 = new ConditionParser();
    ConditionParser condParser2 = new ConditionParser();
    ConditionParser condParser3 = new ConditionParser();
    QueryCondition qCondition1 = condParser1.parseCondition(condition1);
    QueryCondition qCondition2 = condParser2.parseCondition(condition2);
    QueryCondition qCondition3 = condParser3.parseCondition(condition3);
    iter = table.find(qCondition1).iterator();
    count = 0;
    while(iter.hasNext()){
      Document r = iter.next();
      count++;
    }
    // values between 2 and 3: d4 (holding 2 and 3), d6 and d7 (holding 3) match, while d5 (6 to 9)
    // does not, giving 3.
    assertEquals(3, count);
    iter = table.find(qCondition2).iterator();
    count = 0;
    while(iter.hasNext()){
      Document r = iter.next();
      count++;
    }
    // Adding a between 3 and 6 drops d6 (a = 7), while d4 (a = 4) and d7 (a = 5) remain, giving 2.
    assertEquals(2, count);
    iter = table.find(qCondition3).iterator();
    count = 0;
    while(iter.hasNext()){
      Document r = iter.next();
      count++;
    }
    // Adding b > 6 drops d4 (b = 5), leaving only d7 (b = 10).
    assertEquals(1, count);
    table.delete("004");
    table.delete("005");
    table.delete("006");
    table.delete("007");
  }

  @Test
  public void testIdOnlyCondition() {
    Document d = MapRDBImpl.newDocument().set("a.b", 350).set("s", "Example Street");
    table.insertOrReplace("k1", d);
    
    // d is reused: k1 is written before zip is set, so only k2 carries zip, and the loop below can
    // check that field to confirm it got k2.
    d.set("zip", "00000");
    table.insertOrReplace("k2", d);
    table.flush();

    // The condition tests only the _id field.
    String idOnlyCondition = "{\"$eq\":{\"_id\":\"k2\"}}";
    ConditionParser cParser = new ConditionParser();
    QueryCondition condition = cParser.parseCondition(idOnlyCondition);
    Iterator<Document> iter = table.find(condition).iterator();
    int count = 0;
    while(iter.hasNext()) {
      count++;
      Document doc = iter.next();
      // zip exists only on k2, so this assertion also shows k1 was not returned.
      assertEquals("00000", doc.getString("zip"));
    }
    assertEquals(1,count);
    table.delete("k1");
    table.delete("k2");
  }

  @Test
  public void testSimpleConditionString() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b[0].boolean", false).set("a.b[1].decimal", 123.456)
        .set("a.c.d", 5.0).set("a.c.e", "Hello").set("m", "MapR wins");
    table.insertOrReplace("k1", doc);

    // One document object is modified and stored under four keys, giving a.c.d values 5, 11, 8 and
    // 14 with all other fields equal.
    doc.set("a.c.d", 11.0);
    table.insertOrReplace("k2", doc);

    doc.set("a.c.d", 8.0);
    table.insertOrReplace("k3", doc);

    doc.set("a.c.d", 14.0);
    table.insertOrReplace("k4", doc);

    table.flush();

    String simpleConditionWithComparisonOperator = "{\"$gt\":{\"a.c.d\":10}}";
    ConditionParser condition = new ConditionParser();
    QueryCondition c = condition.parseCondition(simpleConditionWithComparisonOperator);
    Iterator<Document> iter = table.find(c).iterator();
    int count = 0;
    while (iter.hasNext()) {
      count++;
      Document rd = iter.next();
      assertTrue(rd.getDouble("a.c.d") > 10);
    }
    // Only k2 (11) and k4 (14) exceed 10.
    assertEquals(2, count);
    table.delete("k1");
    table.delete("k2");
    table.delete("k3");
    table.delete("k4");
  }

  @Test
  public void testSimpleNotExistsCondition() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b[0].boolean", false).set("a.b[1].decimal", 123.456)
        .set("a.c.d", 5.0).set("m", "MapR wins");
    table.insertOrReplace("k1", doc);
    
    // k1 is inserted before a.c.e is set, so it is the only row without that field; k2, k3 and k4
    // all have it.
    doc.set("a.c.e", "SanJose");
    table.insertOrReplace("k2", doc);
    
    doc.set("a.c.e", "Milpitas");
    table.insertOrReplace("k3", doc);
    // k3 and k4 are written from the same document state and differ only by key.
    table.insertOrReplace("k4", doc);
    table.flush();

    String simpleNotExistsCondition = "{\"$notexists\":\"a.c.e\"}";
    ConditionParser condition = new ConditionParser();
    QueryCondition c = condition.parseCondition(simpleNotExistsCondition);
    Iterator<Document> iter = table.find(c).iterator();
    int count = 0;
    while (iter.hasNext()) {
      count++;
      Document d = iter.next();
      assertEquals("k1", d.getId().getString());
    }
    assertEquals(1, count);
    table.delete("k1");
    table.delete("k2");
    table.delete("k3");
    table.delete("k4");
  }

  @Test
  public void testInCondition() throws Exception {
    // a.c.d holds date values, and each insert below changes only that date.
    Document doc = MapRDBImpl.newDocument().set("a.boolean", false).set("a.c.d", ODate.parse("2010-01-11")).set("m", "MapR wins");
    table.insertOrReplace("k1", doc);

    doc.set("a.c.d", ODate.parse("2011-05-21"));
    table.insertOrReplace("k2", doc);

    doc.set("a.c.d", ODate.parse("2005-06-21"));
    table.insertOrReplace("k3", doc);

    table.flush();

    // $dateDay turns each string into a date so it can be compared with the stored dates. Only the
    // first list entry equals a stored date, the one written for k2.
    String inCondition = "{\"$in\":{\"a.c.d\":[{\"$dateDay\":\"2011-05-21\"},{\"$dateDay\":\"2013-02-22\"}]}}";
    ConditionParser condition = new ConditionParser();
    QueryCondition cond = condition.parseCondition(inCondition);
    Iterator<Document> iter = table.find(cond).iterator();
    int count = 0;
    while (iter.hasNext()) {
      count++;
      Document r = iter.next();
      assertEquals("k2", r.getId().getString());
    }
    assertEquals(1, count);
    table.delete("k1");
    table.delete("k2");
    table.delete("k3");
  }

  @Test
  public void testTypeOfCondition() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b[0].boolean", false).set("a.b[1].decimal", 123.456)
        .set("a.c.d", 5).set("m", "MapR wins");
    table.insertOrReplace("k1", doc);

    // a.c.d is an int for k1 and a string for k2 and k3.
    doc.set("a.c.d", "SanJose");
    table.insertOrReplace("k2", doc);

    doc.set("a.c.d", "Milpitas");
    table.insertOrReplace("k3", doc);
    table.flush();

    // typeof matches on the stored value's type name, here INT, so only k1 is returned.
    String simpleTypeOfCondition = "{\"$typeof\":{\"a.c.d\":\"INT\"}}";
    ConditionParser condition = new ConditionParser();
    QueryCondition c = condition.parseCondition(simpleTypeOfCondition);
    Iterator<Document> iter = table.find(c).iterator();
    int count = 0;
    while (iter.hasNext()) {
      count++;
      Document r = iter.next();
      assertEquals("k1", r.getId().getString());
    }
    assertEquals(1, count);
    table.delete("k1");
    table.delete("k2");
    table.delete("k3");
  }

  @Test
  public void testInConditionWithAnd() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b[0].boolean", false).set("a.b[1].decimal", 123.456)
        .set("a.c.d", 5).set("a.c.e", "aaa").set("m", "MapR wins");
    table.insertOrReplace("k1", doc);
    // k1 and k3 are inserted while a.c.e is aaa, and k2 after it changes to xyz.
    table.insertOrReplace("k3", doc);
    doc.set("a.c.e","xyz");
    table.insertOrReplace("k2", doc);
    table.flush();

    // All three rows have a.c.d = 5, which is in [5,10], so the notin on a.c.e decides: aaa is
    // excluded, leaving k2.
    String inConditionWithMapAndArray =
        "{\"$and\":[{\"$in\":{\"a.c.d\":[5,10]}},{\"$notin\":{\"a.c.e\":[\"aaa\",\"bbb\"]}}]}";
    ConditionParser condition = new ConditionParser();
    QueryCondition cond = condition.parseCondition(inConditionWithMapAndArray);
    Iterator<Document> iter = table.find(cond).iterator();
    int count = 0;
    while (iter.hasNext()) {
      count++;
      Document r = iter.next();
      assertEquals("k2", r.getId().getString());
    }
    assertEquals(1, count);
    table.delete("k1");
    table.delete("k2");
    table.delete("k3");
  }

  @Test
  public void testCompositeConditionWithAnd() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b[0].boolean", false).set("a.b[1].decimal", 123.456)
        .set("a.c.d", 5.0).set("m", "MapR wins");
    table.insertOrReplace("k1", doc);

    doc.set("a.c.d", 10.0);
    doc.set("a.c.e","xyz");
    table.insertOrReplace("k2", doc);

    // k3 keeps the a.c.e set for k2, since the same document is modified in place before each
    // insert.
    doc.set("a.c.d", 8.0);
    table.insertOrReplace("k3", doc);
    table.flush();

    // k1 fails exists (no a.c.e), k2 fails lt because 10 is not below 10, and k3 (8) passes both.
    String compositeConditionWithAnd = "{\"$and\":[{\"$lt\":{\"a.c.d\":10}},{\"$exists\":\"a.c.e\"}]}";
    ConditionParser condition = new ConditionParser();
    QueryCondition c = condition.parseCondition(compositeConditionWithAnd);
    Iterator<Document> iter = table.find(c).iterator();
    int count = 0;
    while (iter.hasNext()) {
      count++;
      Document r = iter.next();
      assertEquals("k3", r.getId().getString());
    }
    assertEquals(1, count);
    table.delete("k1");
    table.delete("k2");
    table.delete("k3");
  }

  @Test
  public void testCompositeRecursiveCondition() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b", 5.1).set("a.c.e", "mapR").set("m", "MapR wins")
        .set("a.k", 25.1);
    table.insertOrReplace("k1", doc);

    // Only a.k differs between the two rows: 25.1 for k1 and 10.11 for k2.
    doc.set("a.k", 10.11);
    table.insertOrReplace("k2", doc);
    table.flush();

    // exists on a.c.e holds for both rows. The nested and requires a.b >= 5 (5.1 in both rows) and
    // a.k < 20, which only k2 meets.
    String compositeRecursiveCondition =
        "{\"$and\":[{\"$exists\":\"a.c.e\"},{\"$and\":[{\"$ge\":{\"a.b\":5}},{\"$lt\":{\"a.k\":20}}]}]}";
    ConditionParser condition = new ConditionParser();
    QueryCondition c = condition.parseCondition(compositeRecursiveCondition);
    Iterator<Document> iter = table.find(c).iterator();
    int count = 0;
    while (iter.hasNext()) {
      count++;
      Document r = iter.next();
      assertEquals("k2", r.getId().getString());
    }
    assertEquals(1, count);
    table.delete("k1");
    table.delete("k2");
  }

  @Test
  public void testOrConditionWithTags() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b", 5.1).set("a.c.d", "mapR").set("m", "MapR wins")
        .set("a.k", 25.1);
    table.insertOrReplace("k1", doc);

    doc.set("a.c.d", 101);
    table.insertOrReplace("k2", doc);

    doc.set("a.c.d", 100);
    table.insertOrReplace("k3", doc);

    doc.set("a.c.d", 99);
    table.insertOrReplace("k4", doc);
    table.flush();

    // $numberLong marks 100 as a long. k2 (101) passes gt and k1 passes typeof STRING, while k3
    // (100) and k4 (99) fail both, so 2 rows match.
    String orConditionWithTags =
        "{\"$or\":[{\"$gt\":{\"a.c.d\":{\"$numberLong\":100}}},{\"$typeof\":{\"a.c.d\":\"STRING\"}}]}";
    ConditionParser condition = new ConditionParser();
    QueryCondition cond = condition.parseCondition(orConditionWithTags);
    Iterator<Document> iter = table.find(cond).iterator();
    int count = 0;
    while (iter.hasNext()) {
      count++;
      Document r = iter.next();
    }
    assertEquals(2, count);
    table.delete("k1");
    table.delete("k2");
    table.delete("k3");
    table.delete("k4");
  }

  @Test
  public void testCompositeConditionWithAndOnly() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.c.d", 22).set("m", "MapR wins").set("p.q", ODate.parse("2016-04-05"));
    table.insertOrReplace("id1", doc);
    
    doc.set("a.b", "xyz");
    table.insertOrReplace("id2", doc);
    
    table.flush();

    // id2 gets a.b, so the notexists branch keeps only id1. p.q is a date and a.c.d is 22, above
    // 20, in both rows.
    String compositeConditionWithAndOnly = "{\"$and\":[{\"$and\":[{\"$notexists\":\"a.b\"},{\"$typeof\":{\"p.q\":\"DATE\"}}]},{\"$gt\":{\"a.c.d\":{\"$numberLong\":20}}}]}";
    ConditionParser c = new ConditionParser();
    QueryCondition qCond = c.parseCondition(compositeConditionWithAndOnly);
    Iterator<Document> iter = table.find(qCond).iterator();
    int count = 0;
    while (iter.hasNext()) {
      count++;
      assertEquals("id1", iter.next().getId().getString());
    }
    assertEquals(1, count);
    table.delete("id1");
    table.delete("id2");
  }

  @Test
  public void testConditionWithBetweenOp() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b[0].boolean", false).set("a.c.d", ODate.parse("2015-01-16")).set("a.c.e", "Hello").set("m", "MapR");
    table.insertOrReplace("id1", doc);
    
    doc.set("a.c.d", ODate.parse("2015-01-14"));
    table.insertOrReplace("id2", doc);
    
    doc.set("a.c.d", ODate.parse("2015-06-14"));
    table.insertOrReplace("id3", doc);
    
    doc.set("a.c.d", ODate.parse("2015-02-26"));
    table.insertOrReplace("id4", doc);
    
    table.flush();

    // The two day bounds sit after id2's date and before id3's, so only id1 and id4 fall inside.
    String conditionWithBetweenOp = "{\"$between\":{\"a.c.d\":[{\"$dateDay\":\"2015-01-15\"},{\"$dateDay\":\"2015-05-15\"}]}}";
    ConditionParser c = new ConditionParser();
    QueryCondition cond = c.parseCondition(conditionWithBetweenOp);
    Iterator<Document> iter = table.find(cond).iterator();
    int count = 0;
    
    // The checks below expect id1 to be returned before id4, and nothing after.
    Assert.assertTrue(iter.hasNext());
    Document r = iter.next();
    count++;
    Assert.assertEquals("id1", r.getString("_id"));
    
    Assert.assertTrue(iter.hasNext());
    r = iter.next();
    count++;
    Assert.assertEquals("id4", r.getString("_id"));
    
    Assert.assertFalse(iter.hasNext());
    
    Assert.assertEquals(2, count);
    
    table.delete("id1");
    table.delete("id2");
    table.delete("id3");
    table.delete("id4");
  }

  @Test(expected=DecodingException.class)
  public void testBetweenOperatorOnArray() {
    // A between on a path ending in [] is expected to fail at parse time; no query is run.
    String betweenConditionWithList = "{\"$between\":{\"values[]\":[7,14]}}";
    ConditionParser c = new ConditionParser();
    c.parseCondition(betweenConditionWithList);
    //Note here we do not really test the between operator.
  }

  @Test
  public void testEqWithList() throws Exception {
    Document d = MapRDBImpl.newDocument().set("a.b", 111.222).set("a.x", true);
    table.insertOrReplace("id1", d);
    
    // Setting indexed elements on a.b of the document id1 was written from makes id2's a.b the
    // list [12345, "xyz"], while id1 keeps the number stored at its insert.
    Document d2 = d.set("a.b[0]", 12345).set("a.b[1]", "xyz");
    table.insertOrReplace("id2", d2);
    table.flush();
    // $numberLong tags 12345 as a long so the list equals the stored one, which getLong reads back
    // below. eq compares the whole list, so id1, whose a.b is a number, does not match.
    String eqConditionWithList = "{\"$eq\":{\"a.b\":[{\"$numberLong\":12345},\"xyz\"]}}";
      ConditionParser c = new ConditionParser();
      QueryCondition cond = c.parseCondition(eqConditionWithList);
      Iterator<Document> iter = table.find(cond).iterator();

      Assert.assertTrue(iter.hasNext());
      Document r = iter.next();
      Assert.assertEquals("id2", r.getString("_id"));
      Assert.assertEquals(12345, r.getLong("a.b[0]"));
      Assert.assertEquals("xyz", r.getString("a.b[1]"));

      Assert.assertFalse(iter.hasNext());
      table.delete("id1");
      table.delete("id2");
  }

  @Test
  public void testEqWithMap() throws Exception{
    Map m = new HashMap<String, String>();
    m.put("k", "kite");
    m.put("m", "map");
    Document doc = MapRDBImpl.newDocument().set("a", m).set("b.c.d", ODate.parse("2013-03-22"));
    table.insertOrReplace("id1", doc);

    // For id2, a.m is changed, so a no longer equals the map in the condition. eq matches the
    // whole map, so only id1 is returned.
    Document d2 = doc.set("a.m", "not map").setArray("x.y", new int[]{4, 44});
    table.insertOrReplace("id2", d2);
    table.flush();

    String eqWithMap = "{\"$eq\":{\"a\":{\"k\":\"kite\",\"m\":\"map\"}}}";
    ConditionParser c = new ConditionParser();
    QueryCondition cond = c.parseCondition(eqWithMap);
    Iterator<Document> iter = table.find(cond).iterator();

    Assert.assertTrue(iter.hasNext());
    Document r = iter.next();
    Assert.assertEquals("id1", r.getString("_id"));

    Assert.assertFalse(iter.hasNext());
    table.delete("id1");
    table.delete("id2");
  }

  @Test
  public void testFindSizeofLong() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a", 22).set("k", "abracadabra").set("b.c", "mapr");
    Document doc2 = MapRDBImpl.newDocument().set("k", "xyz").set("b.c", "abracadabra");
    
    table.insertOrReplace("id11", doc);
    table.insertOrReplace("id2", doc2);
    table.flush();

    // sizeof applies the nested comparison to the size of b.c: 4 characters in id11 against 11 in
    // id2, so gt 4 selects id2.
    String sizeofWithLong = "{\"$sizeof\":{\"b.c\":{\"$gt\":{\"$numberLong\":4}}}}";
    ConditionParser c = new ConditionParser();
    QueryCondition cond = c.parseCondition(sizeofWithLong);
    Iterator<Document> iter = table.find(cond).iterator();
    int count = 0;
    Document r = null;
    while (iter.hasNext()) {
      r = iter.next();
      count++;
    }
    assertEquals(1, count);
    assertEquals("id2", r.getId().getString());
    assertEquals("xyz", r.getString("k"));
    assertEquals("abracadabra", r.getString("b.c"));
    table.delete("id11");
    table.delete("id2");
  }

  @Test
  public void testFindSizeOfDouble() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a", 22).set("k", "abracadabra").set("b.c", "mapr");
    Document doc2 = MapRDBImpl.newDocument().set("k", "xyz").set("b.c", "abracadabra");
    
    table.insertOrReplace("id11", doc);
    table.insertOrReplace("id2", doc2);
    table.flush();

    // Here sizeof eq 4 selects id11, whose b.c has 4 characters.
    String sizeofCmd = "{\"$sizeof\":{\"b.c\":{\"$eq\":4}}}";
    ConditionParser c = new ConditionParser();
    QueryCondition cond = c.parseCondition(sizeofCmd);
    Iterator<Document> iter = table.find(cond).iterator();
    int count = 0;
    Document r = null;
    while (iter.hasNext()) {
      r = iter.next();
      count++;
    }
    assertEquals(1, count);
    assertEquals("id11", r.getId().getString());
    assertEquals(22, r.getDouble("a"), 0);
    assertEquals("mapr", r.getString("b.c"));
    table.delete("id11");
    table.delete("id2");
  }

  @Test
  public void testPrefixNotationWithGreaterThan() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a", 23).set("b", "xyz");
    table.insertOrReplace("id1", doc);

    doc.set("a", 33);
    table.insertOrReplace("id2", doc);
    table.flush();

    // a is 23 in id1, which fails gt 25, and 33 in id2, which passes.
    String isPrefix = "{\"$gt\":{\"a\":25}}";
    ConditionParser c = new ConditionParser();
    QueryCondition cond = c.parseCondition(isPrefix);

    Iterator<Document> iter = table.find(cond).iterator();

    Assert.assertTrue(iter.hasNext());
    Document r = iter.next();
    assertEquals("id2", r.getId().getString());
    assertEquals(33, r.getDouble("a"), 0);

    Assert.assertFalse(iter.hasNext());
    table.delete("id1");
    table.delete("id2");
  }

  @Test
  public void testNeOpWithString() throws Exception{
    Document doc = MapRDBImpl.newDocument().set("a", "mapr").set("b", 100);
    table.insertOrReplace("id1", doc);
    
    doc.set("a", "sanjose").set("b", 200);
    table.insertOrReplace("id2", doc);
    table.flush();

    // ne excludes id1, the only row whose a equals the literal.
    String cmd = "{\"$ne\":{\"a\":\"mapr\"}}";
    QueryCondition c = new ConditionParser().parseCondition(cmd);
    Iterator<Document> it = table.find(c).iterator();

    Assert.assertTrue(it.hasNext());
    Document r = it.next();
    Assert.assertEquals("id2", r.getId().getString());
    assertEquals("sanjose", r.getString("a"));

    Assert.assertFalse(it.hasNext());
    table.delete("id1");
    table.delete("id2");
  }

  @Test
  public void testConditionWithArray() throws Exception{
    // l2 is nested as the last element of l1, so a becomes a four-element array whose last entry
    // is itself an array.
    List<Object> l1 = new ArrayList<>();
    List<Object> l2 = new ArrayList<>();
    l2.add(4);
    l2.add(5);
    l2.add(6);

    l1.add(1);
    l1.add(true);
    l1.add("mapr");
    l1.add(l2);

    Document doc = MapRDBImpl.newDocument().set("a", l1).set("b.c", "SanJose");
    table.insertOrReplace("id1", doc);
    table.flush();

    // eq compares the whole array, including the nested [4,5,6]; a[3][2] below reads the last
    // nested value.
    String cmd = "{\"$eq\":{\"a\":[1,true,\"mapr\",[4,5,6]]}}";
    ConditionParser conditionParser = new ConditionParser();
    QueryCondition c = conditionParser.parseCondition(cmd);
    Iterator<Document> iter = table.find(c).iterator();

    Assert.assertTrue(iter.hasNext());
    Document returnedDoc = iter.next();

    Assert.assertTrue(returnedDoc.getBoolean("a[1]"));
    Assert.assertEquals(6, returnedDoc.getDouble("a[3][2]"), 0);
    Assert.assertFalse(iter.hasNext());
    table.delete("id1");
  }

  @Test
  public void testConditionParserWithMapWithinArray() throws Exception {
    // b is an array of a string, a map with c and d, and a boolean, built through indexed paths.
    Document doc = MapRDBImpl.newDocument().set("a", 25).set("b[0]", "b0").set("b[1].c", "b1c").set("b[1].d", "b1d")
        .set("b[2]", false);
    table.insertOrReplace("id1", doc);

    table.flush();

    // The condition spells out the same array, with the map given inline as its second element.
    String cmd = "{\"$eq\":{\"b\":[\"b0\",{\"c\":\"b1c\",\"d\":\"b1d\"},false]}}";
    ConditionParser cp = new ConditionParser();
    QueryCondition c = cp.parseCondition(cmd);
    Iterator<Document> iter = table.find(c).iterator();

    Assert.assertTrue(iter.hasNext());
    Document returnedDoc = iter.next();

    Assert.assertEquals("b1c", returnedDoc.getString("b[1].c"));
    Assert.assertFalse(returnedDoc.getBoolean("b[2]"));
    Assert.assertFalse(iter.hasNext());
    table.delete("id1");
  }
}
