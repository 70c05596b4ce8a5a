/*
 * Checks that MutationParser turns JSON mutation text into a DocumentMutation whose effect on a
 * stored row matches expectations. Most tests follow one path: write a row with insertOrReplace
 * and flush, parse a mutation string, apply it with update and flush, then read the row back with
 * findById and assert on field paths. One static table is shared by every test and created once
 * before them and closed once after them, so rows persist between tests. Tests that reuse a key
 * such as "k1" rewrite that row first rather than relying on another test's result. The strings
 * cover the operators $put, $set, $delete, $increment, $decrement, $append and $merge, objects
 * with no operator, and value tags such as $numberLong, $dateDay, $date and $time.
 */
package com.galvitor.db.tests.utils;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.util.MutationParser;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.exceptions.DecodingException;
import org.ojai.store.DocumentMutation;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * The JUnit category lets a runner that filters by category include or exclude the whole class as
 * a ClusterTest.
 */
@Category(ClusterTest.class)
public class TestMutationParser extends BaseTest {
  /**
   * Assigned in setUp and closed in cleanUp; tests never clear it, so a row written by one test is
   * still there for any later test that reads the same key.
   */
  private static Table tab;


  private static final String TABLE_NAME = "testtable-testmutationparser";

  @BeforeClass
  public static void setUp() throws Exception {
    tab = DBTests.createOrReplaceTable(TABLE_NAME);
  }


  @Test
  public void testPutSubcommand() throws Exception {
    insertDocument("k1", getSampleDocument());
    // A list under an operator holds single-field maps, each naming one path and its new value;
    // a.x is a new field that no assertion checks.
    String putSubcommand = "{\"$put\":[{\"a.b[0].boolean\":true},{\"a.c.d\":11},{\"a.x\":1}]}";
    applyMutation("k1", putSubcommand);
    Document returnedDoc = tab.findById("k1");
    Assert.assertTrue(returnedDoc.getBoolean("a.b[0].boolean") );
    // The plain JSON integer 11 is read back with getDouble and compared with a delta of 0.0, so
    // the value must be exactly 11.0.
    Assert.assertEquals(11.0, returnedDoc.getDouble("a.c.d"),0.0);
  }

  @AfterClass
  public static void cleanUp() {
    tab.close();
  }


  // All private methods

  private Document getSampleDocument() {
    // Array-index paths build a.b as an array of two maps, a.c is a map with d = 10.0 and e =
    // "Hello", and m is a top-level string; many tests mutate this shape.
    Document doc = MapRDBImpl.newDocument()
            .set("a.b[0].boolean", false)
            .set("a.b[1].decimal", 123.456)
            .set("a.c.d", 10.0)
            .set("a.c.e", "Hello")
            .set("m","MapR wins");
    return doc;
  }

  private void insertDocument(String id, Document doc) {
    // insertOrReplace overwrites whatever an earlier test left under the same id, which gives each
    // caller a known starting row.
    tab.insertOrReplace(id, doc);
    // Each write in this class is followed by flush before the next update or read of the row.
    tab.flush();
  }


  private void applyMutation(String id, String mutationString)  {
      // A new parser is built for each mutation string, so no parser state carries from one call
      // to the next.
      MutationParser mParser = new MutationParser();
      DocumentMutation m = mParser.parseMutation(mutationString);
      tab.update(id, m);
      tab.flush();
  }



  @Test
  public void testSetSubcommand() throws Exception {
    insertDocument("k1", getSampleDocument());
    // Same input and assertions as the $put test, so both operators must give the same result for
    // single-field paths.
    String setSubcommand = "{\"$set\":[{\"a.b[0].boolean\":true},{\"a.c.d\":11},{\"a.x\":1}]}";
    applyMutation("k1", setSubcommand);
    Document returnedDoc = tab.findById("k1");
    Assert.assertTrue(returnedDoc.getBoolean("a.b[0].boolean") );
    Assert.assertEquals(11.0, returnedDoc.getDouble("a.c.d"),0.0);
  }

  @Test
  public void testOneSetSubcommandWithArray() throws Exception {
    insertDocument("k1", getSampleDocument());
    // The operator's value here is one map rather than a list, and a.b gets a whole new array of
    // tagged values: $numberLong gives a long and $dateDay gives a date.
    String oneSetMutationWithArray = "{\"$set\":{\"a.b\":[{\"$numberLong\":22456},{\"$dateDay\":\"1995-12-25\"}]}}";
    applyMutation("k1",oneSetMutationWithArray );
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(22456L, returnedDoc.getInt("a.b[0]"));
    Assert.assertEquals(ODate.parse("1995-12-25"), returnedDoc.getDate("a.b[1]"));
    // a.c.e is a sibling outside a.b, so its unchanged value shows that only a.b was replaced.
    Assert.assertEquals("Hello", returnedDoc.getString("a.c.e"));
  }

  @Test
  public void testOnePutSubcommand() throws Exception {
    insertDocument("k1", getSampleDocument());
    // The new value for a.c.d is a map, so the double 10.0 there becomes a map whose key k holds a
    // $time value.
    String onePutMutation = "{\"$put\":{\"a.c.d\":{\"k\":{\"$time\":\"11:17:22\"}}}}";
    applyMutation("k1", onePutMutation);
    Document returnedDoc = tab.findById("k1");
    // a.b[0].boolean still being false shows that the put did not touch paths outside a.c.d.
    Assert.assertFalse(returnedDoc.getBoolean("a.b[0].boolean") );
    Assert.assertEquals(OTime.parse("11:17:22"), returnedDoc.getTime("a.c.d.k"));
    Assert.assertEquals("Hello", returnedDoc.getString("a.c.e"));
  }

  @Test
  public void testDeleteSubcommand() throws Exception {
    insertDocument("k1", getSampleDocument());
      // $delete takes a list of path strings; removing a.b[1] leaves the first element a.b[0] in
      // place.
      String deleteSubCommand = "{\"$delete\":[\"a.c.d\",\"a.b[1]\"]}";
    applyMutation("k1", deleteSubCommand);
    Document returnedDoc = tab.findById("k1");
    // getValue returns null for a path that no longer exists.
    Assert.assertNull( returnedDoc.getValue("a.c.d") );
    Assert.assertNull( returnedDoc.getValue("a.b[1]") );
    Assert.assertFalse(returnedDoc.getBoolean("a.b[0].boolean"));

  }
  
  @Test
  public void testIncrementInMap() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b", "MapR")
            .set("a.c.d", 10);
    tab.insertOrReplace("k1", doc);             
    tab.flush();
    // The stored int 10 plus the tagged long -5 gives 5.
    String incrementInMap = "{\"$increment\":{\"a.c.d\":{\"$numberLong\":-5}}}";
    applyMutation("k1", incrementInMap);
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(5L, returnedDoc.getInt("a.c.d"));

  }

  @Test
  public void testSimplePut() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b", "MapR")
            .set("a.c.d", 10);
    tab.insertOrReplace("k1", doc);             
    tab.flush();
    // The put replaces the int 10 with a long tagged by $numberLong, which getLong then reads as
    // 1234.
    String putSimpleCommand = "{\"$put\":{\"a.c.d\":{\"$numberLong\":1234}}}";
    applyMutation("k1", putSimpleCommand);

    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(1234L, returnedDoc.getLong("a.c.d"));
  }

  @Test
  public void testPutWithMap() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b", "MapR")
            .set("a.c.d", 10);
    tab.insertOrReplace("k1", doc);             
    tab.flush();
    // A put on "a" replaces the whole map, so a.b is gone afterward; compare the merge test, which
    // keeps sibling keys.
    String putWithMap = "{\"$put\":{\"a\":{\"c\":{\"$dateDay\":\"1997-11-24\"}}}}";
    applyMutation("k1", putWithMap);
    Document returnedDoc = tab.findById("k1");
    Assert.assertNull(returnedDoc.getString("a.b"));
    Assert.assertEquals(ODate.parse("1997-11-24"), returnedDoc.getDate("a.c"));
  }

    
  @Test
  public void testMixedCommand() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b[0]", "sjc")
            .set("a.c", 11.22)
            .set("m","MapR");                 
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // $delete also accepts a single path string instead of a list.
    String singleDelete = "{\"$delete\":\"m\"}";
    applyMutation("k1", singleDelete);
    Document returnedDoc = tab.findById("k1");
    Assert.assertNull(returnedDoc.getString("m"));
  }


  @Test
  public void testMergeSubcommand() throws Exception {
    insertDocument("k1", getSampleDocument());
    // $merge into map a.c adds y = "yo" and sets d to 11; only the new key y is asserted.
    String mergeSubCommand = "{\"$merge\":{\"a.c\":{\"d\":11,\"y\":\"yo\"}}}";
    applyMutation("k1", mergeSubCommand);
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals("yo", returnedDoc.getString("a.c.y"));

  }

  @Test
  public void testMergeSubcommandOnScalar() throws Exception {
    insertDocument("k1", getSampleDocument());
    // Merging a scalar into a path is expected to fail with DecodingException.
    String mergeSubCommand = "{\"$merge\":{\"a.c\":5}}";
    // The catch wraps both parsing and update in applyMutation, so the exception may come from
    // either step.
    try {
      applyMutation("k1", mergeSubCommand);
    } catch (DecodingException e) {
      return;
    }
    // Reached only when no exception was thrown, which makes the test fail.
    Assert.assertTrue(false);
  }


  @Test
  public void testIncrementSubcommand() throws Exception {
    Document doc = MapRDBImpl.newDocument()
            .set("a.b[0].boolean", false)
            .set("a.b[1].decimal", 123.456)
            .set("a.c.d", 5)
            .set("a.c.e", "Hello")
            .set("m","MapR wins");
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // A bare path string increments by 1, so the absent p.q.r becomes 1; a map gives its own
    // amount, so 5 + (-5) = 0.
    String incrementSubCommand = "{\"$increment\":[\"p.q.r\",{\"a.c.d\":-5}]}";
    MutationParser mParser = new MutationParser();
    DocumentMutation m = mParser.parseMutation(incrementSubCommand);
    tab.update("k1", m);
    tab.flush();
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(1L, returnedDoc.getInt("p.q.r"));
    Assert.assertEquals(0L, returnedDoc.getInt("a.c.d"));

  }

  @Test
  public void testDecrementSubcommand() throws Exception {
    Document doc = MapRDBImpl.newDocument()
            .set("a.b[0].boolean", false)
            .set("a.b[1].decimal", 123.456)
            .set("a.c.d", 5)
            .set("a.c.e", "Hello")
            .set("m","MapR wins");
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // Decrement negates the amounts: the bare absent p.q.r becomes -1, and a.c.d becomes 5 - (-5)
    // = 10.
    String decrementSubCommand = "{\"$decrement\":[\"p.q.r\",{\"a.c.d\":-5}]}";
    MutationParser mParser = new MutationParser();
    DocumentMutation m = mParser.parseMutation(decrementSubCommand);
    tab.update("k1", m);
    tab.flush();
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(-1L, returnedDoc.getInt("p.q.r"));
    Assert.assertEquals(10L, returnedDoc.getInt("a.c.d"));

  }

  @Test
  public void testAppendSubcommand() throws Exception {
    Document doc = MapRDBImpl.newDocument()
            .set("a.b[0].boolean", false)
            .set("a.b[1].decimal", 123.456)
            .set("a.c.d", 5)
            .set("a.c.e", "Hello")
            .set("m","MapR wins");
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // Appending a map to the two-element array a.b puts it at index 2; appending a string to a
    // string concatenates, so "Hello" gains the suffix.
    String appendSubCommand = "{\"$append\":[{\"a.b\":{\"appd\":1}},{\"a.c.e\":\" MapR\"}]}";
    MutationParser mParser = new MutationParser();
    DocumentMutation m = mParser.parseMutation(appendSubCommand);
    tab.update("k1", m);
    tab.flush();
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(1L, returnedDoc.getInt("a.b[2].appd"));
    Assert.assertEquals("Hello MapR", returnedDoc.getString("a.c.e"));
  }

  @Test
  public void testSimplePutWithDateTag() throws Exception {
    Document doc = MapRDBImpl.newDocument()
            .set("a.b[0].boolean", false)
            .set("a.b[1].decimal", 123.456)
            .set("a.c.d", 5)
            .set("a.c.e", "Hello")
            .set("m","MapR wins");
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // $dateDay gives a date-only value appended at a.b[2], while $date with a time part gives a
    // timestamp, read back as OTimestamp.
    String putMutationWithTags =  "{\"$put\":[{\"a.b[2]\":{\"$dateDay\":\"2010-10-10\"}},{\"a.c.d\":{\"$date\":\"2013-10-02T16:10:10\"}}]}" ;
    MutationParser mParser = new MutationParser();
    DocumentMutation m = mParser.parseMutation(putMutationWithTags);
    tab.update("k1", m);
    tab.flush();
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(ODate.parse("2010-10-10"), returnedDoc.getDate("a.b[2]"));
    Assert.assertEquals(OTimestamp.parse("2013-10-02T16:10:10"), returnedDoc.getTimestamp("a.c.d"));

  }

  @Test
  public void testMultipleSubcommand() throws Exception {
    Document doc = MapRDBImpl.newDocument()
            .set("a.b[0].boolean", false)
            .set("a.b[1].decimal", 123.456)
            .set("a.c.d", 5)
            .set("a.c.e", "Hello")
            .set("m","MapR wins");
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // One object may hold several operators, and all of them are applied by a single update.
    String multipleDecoratedSubCommand = "{\"$put\":[{\"a.b[0].boolean\":true},{\"a.c.d\":11}],\"$delete\":[\"m\"]}";
    MutationParser mParser = new MutationParser();
    DocumentMutation m = mParser.parseMutation(multipleDecoratedSubCommand);
    tab.update("k1", m);
    tab.flush();
    Document returnedDoc = tab.findById("k1");
    Assert.assertTrue(returnedDoc.getBoolean("a.b[0].boolean") );
    Assert.assertEquals(11L, returnedDoc.getInt("a.c.d"));
    Assert.assertNull(returnedDoc.getString("m"));
  }

  @Test
  public void testMergeWithTags() throws Exception {
    Document doc = MapRDBImpl.newDocument()
            .set("a.b[0].boolean", false)
            .set("a.b[1].decimal", 123.456)
            .set("a.c.d", 5.5)
            .set("a.c.e", "Hello")
            .set("m","MapR wins");
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // The tag inside the merged map makes d a long 11, replacing the double 5.5, and getShort
    // reads it back as 11.
    String mergeWithTags = "{\"$merge\":{\"a.c\":{\"d\":{\"$numberLong\":11},\"y\":\"yo\"}}}";
    MutationParser mParser = new MutationParser();
    DocumentMutation m = mParser.parseMutation(mergeWithTags);
    tab.update("k1", m);
    tab.flush();
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(11L, returnedDoc.getShort("a.c.d"));

  }
  
  @Test
  public void testMultipleMutationWithTags() throws Exception{
    Document doc = MapRDBImpl.newDocument()
            .set("a.b[0].boolean", false)
            .set("a.b[1].decimal", 123.456)
            .set("a.c.d", 5.5)
            .set("a.c.e", "Hello")
            .set("m","MapR wins");
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // The put changes the type of a.b[0].boolean from boolean to a long. The bare-path increments
    // add 1 each: absent p.q.r becomes 1 and 123.456 becomes 124.456.
    String multipleMutationWithTags = "{\"$put\":[{\"a.b[0].boolean\":{\"$numberLong\":123}},{\"a.c.d\":{\"$time\":\"05:10:15.123\"}}],\"$increment\":[\"p.q.r\",\"a.b[1].decimal\"]}";
    MutationParser mParser = new MutationParser();
    DocumentMutation m = mParser.parseMutation(multipleMutationWithTags);
    tab.update("k1", m);
    tab.flush();
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(123L, returnedDoc.getShort("a.b[0].boolean"));
    Assert.assertEquals(OTime.parse("05:10:15.123"), returnedDoc.getTime("a.c.d"));
    Assert.assertEquals(1L, returnedDoc.getShort("p.q.r"));
    Assert.assertEquals(124.456, returnedDoc.getDouble("a.b[1].decimal"),0.0 );
  }

  @Test
  public void testNoSubCommand() throws Exception{
    Document doc = MapRDBImpl.newDocument()
             .set("a", 11.11)
             .set("b.c", "MapR");
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // An object with no operator key is still parsed as a mutation, and its field values are
    // written to the row, so a changes from 11.11 to 123.
    String noSubCommand = "{\"a\":123,\"x\":\"San Jose\"}";
    MutationParser mparser = new MutationParser();
    DocumentMutation m = mparser.parseMutation(noSubCommand);
    tab.update("k1", m);
    tab.flush();
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(123L, returnedDoc.getInt("a"));
  }

  @Test
  public void testNoSubCommand3() throws Exception{
    Document doc = MapRDBImpl.newDocument()
             .set("a", 11.11)
             .set("b.c", "MapR");
    tab.insertOrReplace("k1", doc);
    tab.flush();
    // Without an operator, the nested map under b is combined with the stored b, so b.c stays
    // "MapR" while y, z and x1 are added. The array under a is written whole.
    String noSubCommand3 = "{\"a\":[123, 33],\"b\":{\"y\":\"San Jose\",\"z\":true,\"x1\":{\"aa\":{\"p\":\"bb\"}}}}";
    MutationParser mparser = new MutationParser();
    DocumentMutation m = mparser.parseMutation(noSubCommand3);
    tab.update("k1", m);
    tab.flush();
    Document returnedDoc = tab.findById("k1");
    Assert.assertEquals(33L, returnedDoc.getInt("a[1]"));
    Assert.assertEquals("bb", returnedDoc.getString("b.x1.aa.p"));
    // This assertion is what separates the no-operator form from $put on a map, which dropped the
    // sibling a.b in testPutWithMap.
    Assert.assertEquals("MapR", returnedDoc.getString("b.c"));
    Assert.assertTrue(returnedDoc.getBoolean("b.z") );
  }


  @Test
  public void testOneDecrementOpWithMap() throws Exception {
    Document doc = MapRDBImpl.newDocument()
            .set("a[0]", 10)
            .set("b", 2);
    tab.insertOrReplace("1", doc);
    tab.flush();
    // The map form of $decrement subtracts the given amount: 10 - 3 = 7 at array element a[0].
    String mutation = "{\"$decrement\":{\"a[0]\":3}}";
    MutationParser mparser = new MutationParser();
    DocumentMutation m = mparser.parseMutation(mutation);
    tab.update("1", m);
    tab.flush();
    Document r = tab.findById("1");
    Assert.assertEquals(7.0, r.getDouble("a[0]"),0.0);
  }

  @Test
  public void testEmptyMutation() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("c", "xyz");
    tab.insertOrReplace("k5", doc);
    tab.flush();
    // An empty object parses to a mutation that leaves the row unchanged.
    String emptyMutation = "{}";
    MutationParser mp = new MutationParser();
    DocumentMutation m = mp.parseMutation(emptyMutation);
    tab.update("k5", m);
    tab.flush();
    Document r = tab.findById("k5");
    Assert.assertEquals("xyz", r.getString("c"));
  }


  @Test
  public void testEmptySetMutation() throws Exception{
    // The parser accepts a put list of empty maps, which changes neither a nor b.
    String cmd = "{\"$put\":[{},{}]}";
    MutationParser mp = new MutationParser();
    DocumentMutation m = mp.parseMutation(cmd);
    Document doc = MapRDBImpl.newDocument().set("a", 1).set("b", true);
    tab.insertOrReplace("k1", doc);
    tab.flush();
    tab.update("k1", m);
    tab.flush();
    Document res = tab.findById("k1");
    Assert.assertEquals(1.0, res.getDouble("a"), 0.0);
    Assert.assertTrue(res.getBoolean("b"));
    // Empty list elements are skipped while the middle element still applies, replacing the int a
    // with a map that holds k.
    cmd = "{\"$put\":[{},{\"a\":{\"k\":\"mapr\"}},{}]}";
    MutationParser mp2 = new MutationParser();
    DocumentMutation m2 = mp2.parseMutation(cmd);
    tab.update("k1", m2);
    tab.flush();
    res = tab.findById("k1");
    Assert.assertEquals("mapr", res.getString("a.k"));


  }

  @Test
  public void testEmptyIncrement() throws Exception{
    String cmd = "{\"$increment\":[{},{}]}";
    MutationParser mp = new MutationParser();
    DocumentMutation m = mp.parseMutation(cmd);
    // The row does not exist yet, and the null read afterward shows that an increment made only of
    // empty maps creates no row.
    tab.update("emptyIncrement",m);
    tab.flush();
    Assert.assertNull(tab.findById("emptyIncrement"));
    Document doc = MapRDBImpl.newDocument().set("a.b", 5);
    tab.insertOrReplace("emptyIncrement", doc);
    tab.flush();
    // The bare path adds 1 to 5 and the empty map adds nothing, giving 6.
    cmd = "{\"$increment\":[\"a.b\",{}]}";
    MutationParser mp2 = new MutationParser();
    DocumentMutation m2 = mp2.parseMutation(cmd);
    tab.update("emptyIncrement", m2);
    tab.flush();
    Document res = tab.findById("emptyIncrement");
    Assert.assertEquals(6.0, res.getDouble("a.b"), 0.0);

  }
  @Test
    public void testEmptyAppend(){
      String cmd = "{\"$append\":[{}]}";
      MutationParser mp = new MutationParser();
      DocumentMutation m = mp.parseMutation(cmd);
      // As with increment, an append made only of empty maps on a missing row leaves findById
      // returning null.
      tab.update("emptyAppend",m);
      tab.flush();
      Assert.assertNull(tab.findById("emptyAppend"));
      Document doc = MapRDBImpl.newDocument().set("a", "ab").set("c[1]", true);
      tab.insertOrReplace("emptyAppend", doc);
      tab.flush();
      // Empty maps are skipped. The string "initio" is appended to "ab", and the one-element array
      // [false] is appended to c after its existing element c[1], landing at c[2].
      cmd = "{\"$append\":[{},{\"a\":\"initio\"},{},{\"c\":[false]}]}";
      MutationParser mp2 = new MutationParser();
      DocumentMutation m2 = mp2.parseMutation(cmd);
      tab.update("emptyAppend", m2);
      tab.flush();
      Document res = tab.findById("emptyAppend");
      Assert.assertEquals("abinitio", res.getString("a"));
      Assert.assertTrue(res.getBoolean("c[1]"));
      Assert.assertFalse(res.getBoolean("c[2]"));
    }

  @Test
  public void testEmptyDecrement()throws Exception{
    String cmd = "{\"$decrement\":[{},{}]}";
    MutationParser mp = new MutationParser();
    DocumentMutation m = mp.parseMutation(cmd);
    tab.update("emptyDecrement",m);
    tab.flush();
    Assert.assertNull(tab.findById("emptyDecrement"));
    Document doc = MapRDBImpl.newDocument().set("a.b", 5);
    tab.insertOrReplace("emptyDecrement", doc);
    tab.flush();
    // The bare path subtracts 1 from 5, giving 4; the empty map has no effect.
    cmd = "{\"$decrement\":[\"a.b\",{}]}";
    MutationParser mp2 = new MutationParser();
    DocumentMutation m2 = mp2.parseMutation(cmd);
    tab.update("emptyDecrement", m2);
    tab.flush();
    Document res = tab.findById("emptyDecrement");
    Assert.assertEquals(4.0, res.getDouble("a.b"), 0.0);
  }


  @Test
  public void testSetWithMap() throws Exception {
    // No insert of k11 comes first in this class, and the assertion expects the row to be readable
    // after the update, with a new array of maps under a.key14.
    String cmd = "{\"$set\":{\"a\":{\"key14\":[{\"key0\":true}]}}}";
    MutationParser mp = new MutationParser();
    DocumentMutation m = mp.parseMutation(cmd);
    tab.update("k11", m);
    tab.flush();
    Document returnedDoc = tab.findById("k11");
    Assert.assertTrue(returnedDoc.getBoolean("a.key14[0].key0") );
  }

  @Test
  public void testSetWithMapContainingArrays() throws Exception {
    // k5 is also written by testEmptyMutation, but this test sets a whole map under a and reads
    // only paths beneath it.
    String cmd = "{\"$set\":{\"a\":{\"key14\":[{\"key0\":true},{\"key1\":false}]}}}";
    MutationParser mp = new MutationParser();
    DocumentMutation m = mp.parseMutation(cmd);
    tab.update("k5", m);
    tab.flush();
    Document returnedDoc = tab.findById("k5");
    Assert.assertTrue(returnedDoc.getBoolean("a.key14[0].key0") );
    Assert.assertFalse(returnedDoc.getBoolean("a.key14[1].key1") );
  }

  @Test
  public void testSetWithMultiMap() throws Exception {
    // Arrays may nest inside arrays: a.d[2] is itself an array, so a.d[2][0] is true and
    // a.d[2][1].k is "mapr".
    String cmd = "{\"$set\":{\"a\":{\"b\":{\"c\":[{\"$numberLong\":1111111},\"xyz\"]},\"d\":[true,false,[true,{\"k\":\"mapr\"}]]}}}";
    MutationParser mp = new MutationParser();
    DocumentMutation m = mp.parseMutation(cmd);
    tab.update("k6", m);
    tab.flush();
    Document returnedDoc = tab.findById("k6");
    Assert.assertEquals("mapr", returnedDoc.getString("a.d[2][1].k"));
    Assert.assertTrue(returnedDoc.getBoolean("a.d[2][0]"));
  }
}
