/*
 * Runs against a cluster: all tests but the last share one table, created before the class and
 * deleted after it. The tests check how the server evaluates conditions in find and findById and
 * applies mutations in update and checkAndMutate. Each test writes rows under its own id prefix,
 * and where a condition could match other tests' rows, an _id pattern such as "arr.*" keeps them
 * out. The ids helper keeps rows in the order find returns them, so the expected lists also check
 * that order.
 */
package com.galvitor.db.tests.tableops;

import static com.galvitor.db.impl.MapRDBImpl.newCondition;
import static com.galvitor.db.impl.MapRDBImpl.newDocument;
import static com.galvitor.db.impl.MapRDBImpl.newMutation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.exceptions.DBRetryException;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.OpListener;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;
import org.ojai.store.exceptions.IllegalMutationException;

/**
 * Conditions and mutations as the server evaluates and applies them, through the table API.
 */
@Category(ClusterTest.class)
public class TestConditionsAndMutationsWithCluster extends BaseTest {
  private static final String TABLE_NAME = "testtable-TestConditionsAndMutationsWithCluster";
  private static JsonTable table;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    table = DBTests.createOrReplaceTable(TABLE_NAME);
  }

  @AfterClass
  public static void cleanupAfterClass() throws Exception {
    table.close();
    DBTests.deleteTables(TABLE_NAME);
  }

  /**
   * Returns the _id of each found row in find's order; paths limits the fields each document
   * carries.
   */
  private static List<String> ids(QueryCondition c, String... paths) {
    List<String> ids = new ArrayList<>();
    for (Document d : table.find(c, paths)) {
      ids.add(d.getIdString());
    }
    return ids;
  }

  @Test
  public void testArrayConditions() {
    // arr1 holds elements (b 1, c x) and (b 2, c y); arr2 holds one element (b 1, c y); arr3 has e
    // as a map; arr4 has no e.
    table.insertOrReplace("arr1", newDocument().set("e[0].b", 1).set("e[0].c", "x")
        .set("e[1].b", 2).set("e[1].c", "y"));
    table.insertOrReplace("arr2", newDocument().set("e[0].b", 1).set("e[0].c", "y"));
    table.insertOrReplace("arr3", newDocument().set("e.b", 1).set("e.c", "x"));
    table.insertOrReplace("arr4", newDocument().set("z", 1));
    // Pushes any buffered inserts before the finds read the table.
    table.flush();

    // Only arr1 has an element with b 2. In the and() below, arr1 matches through b 1 in element 0
    // and c "y" in element 1. Under elementAnd it fails, since no single element of arr1 has both.
    assertEquals(Arrays.asList("arr1"), ids(newCondition().is("e[].b", Op.EQUAL, 2).build()));
    // each leaf is met by some element, not necessarily the same one
    assertEquals(Arrays.asList("arr1", "arr2"), ids(newCondition().and()
        .is("e[].b", Op.EQUAL, 1).is("e[].c", Op.EQUAL, "y").close().build()));
    // one element meets both
    assertEquals(Arrays.asList("arr2"), ids(newCondition().elementAnd("e[]")
        .is("b", Op.EQUAL, 1).is("c", Op.EQUAL, "y").close().build()));
    // a map counts as a one-element array, a missing array as one missing element
    assertEquals(Arrays.asList("arr1", "arr3"), ids(newCondition().or()
        .is("e[].b", Op.EQUAL, 2).is("e[].c", Op.EQUAL, "x").close().build()));
    // arr1 passes because element 1 has c "y", while arr3, whose one map element has c "x", fails.
    // arr4 has no e, and its missing element counts as not equal to "x".
    assertEquals(Arrays.asList("arr1", "arr2", "arr4"), ids(newCondition().and()
        .matches("_id", "arr.*").is("e[].c", Op.NOT_EQUAL, "x").close().build()));
  }

  @Test
  public void testFindWithConditionAndPaths() {
    // n takes an int, long, float, BigDecimal and string across num1 to num5. t is set only on
    // num1 to num3.
    table.insertOrReplace("num1", newDocument().set("n", 1).set("s", "a").set("t", 1));
    table.insertOrReplace("num2", newDocument().set("n", 2L).set("s", "b").set("t", 1));
    table.insertOrReplace("num3", newDocument().set("n", 2.5f).set("s", "c").set("t", 1));
    table.insertOrReplace("num4", newDocument().set("n", new BigDecimal("3")).set("s", "d"));
    table.insertOrReplace("num5", newDocument().set("n", "9").set("s", "e"));
    table.flush();

    // numbers compare by value whatever their type; a string is not greater than a number
    List<Document> docs = new ArrayList<>();
    // n > 1.5 picks num2 (2), num3 (2.5) and num4 (3) but not num1 (1) or num5 (the string "9").
    // Projecting "s" leaves only _id and s in each result.
    table.find(newCondition().is("n", Op.GREATER, 1.5).build(), "s").forEach(docs::add);
    assertEquals(3, docs.size());
    // Whole-document equality shows the projection kept _id and s and nothing else.
    assertEquals(newDocument().setId("num2").set("s", "b"), docs.get(0));
    // Results come in key order, so the third is num4. Its n was projected away, which makes
    // getValue null.
    assertEquals("d", docs.get(2).getString("s"));
    assertNull(docs.get(2).getValue("n"));
    assertEquals(Arrays.asList("num5"),
        ids(newCondition().typeOf("n", Value.Type.STRING).build(), "_id"));
    // NOT_EQUAL holds on a missing field
    assertEquals(Arrays.asList("num4", "num5"), ids(newCondition().and()
        .is("t", Op.NOT_EQUAL, 1).matches("_id", "num.*").close().build()));
  }

  @Test
  public void testIncrementEveryNumericType() {
    // Each numeric type starts at 1, or at 1.5 for the floating and decimal types.
    table.insertOrReplace("inc", newDocument().set("b", (byte) 1).set("s", (short) 1).set("i", 1)
        .set("l", 1L).set("f", 1.5f).set("d", 1.5).set("m", new BigDecimal("1.5")));
    // Same-type increments give 1 + 2 = 3 and 1.5 + 2.0 = 3.5. The decimal gives 1.5 + 2.25 =
    // 3.75. Decrementing the missing x by 3 creates it as -3.
    table.update("inc", newMutation().increment("b", (byte) 2).increment("s", (short) 2)
        .increment("i", 2).increment("l", 2L).increment("f", 2.0f).increment("d", 2.0)
        .increment("m", new BigDecimal("2.25")).decrement("x", 3));
    // an int added to a byte widens it
    table.update("inc", newMutation().increment("b", 10));

    Document d = table.findById("inc");
    // b was a byte 3 after the first update; adding the int 10 gives 13, now stored as INT.
    assertEquals(Value.Type.INT, d.getValue("b").getType());
    assertEquals(13, d.getInt("b"));
    assertEquals(Value.Type.SHORT, d.getValue("s").getType());
    assertEquals(3, d.getShort("s"));
    assertEquals(3, d.getInt("i"));
    assertEquals(3L, d.getLong("l"));
    // A zero delta is usable here because 3.5 is exact in both float and double.
    assertEquals(3.5f, d.getFloat("f"), 0);
    assertEquals(3.5, d.getDouble("d"), 0);
    // BigDecimal.equals also compares scale, so the sum must carry scale 2, as 3.75 does.
    assertEquals(new BigDecimal("3.75"), d.getDecimal("m"));
    assertEquals(-3, d.getInt("x"));
  }

  @Test
  public void testIllegalMutations() {
    // The types that clash below are an int at n, a string at s, a map at m and an array at a.
    Document doc = newDocument().set("n", 1).set("s", "str").set("m.k", true).set("a[0]", 1);
    table.insertOrReplace("bad", doc);
    // Each mutation conflicts with the stored type. They set a string over an int, increment a
    // string, append to an int, append a string to an array, merge into a string and set a field
    // under a string.
    List<DocumentMutation> bad = Arrays.asList(newMutation().set("n", "str"),
        newMutation().increment("s", 1), newMutation().append("n", "x"),
        newMutation().append("a", "x"), newMutation().merge("s", newDocument().set("k", 1)),
        newMutation().set("s.x", 1));
    // fail throws an AssertionError, which the catch does not take. So a mutation that applies
    // fails the test, named in the message.
    for (DocumentMutation m : bad) {
      try {
        table.update("bad", m);
        fail(m + " applied");
      } catch (IllegalMutationException e) {
        // expected
      }
    }
    try {
      // The condition holds, yet the mutation still fails on the string s and throws.
      table.checkAndMutate("bad", newCondition().exists("n").build(),
          newMutation().increment("s", 1));
      fail();
    } catch (IllegalMutationException e) {
      // expected
    }
    // The row matches the inserted document exactly, so no failed mutation changed it.
    assertEquals(newDocument().setId("bad").set("n", 1).set("s", "str").set("m.k", true)
        .set("a[0]", 1), table.findById("bad"));

    // setOrReplace replaces what is in the way, delete ignores what is missing
    table.update("bad", newMutation().setOrReplace("s.x", 1).delete("q.r")
        .append("a", Arrays.asList(2)).merge("m", newDocument().set("j", 1)));
    // s is replaced by the map {x: 1}, the delete of the missing q.r is a no-op, a gains 2 after
    // 1, and m gains j beside k.
    assertEquals(newDocument().setId("bad").set("n", 1).set("s.x", 1).set("m.k", true)
        .set("m.j", 1).set("a[0]", 1).set("a[1]", 2), table.findById("bad"));
  }

  @Test
  public void testFindByIdAsync() throws Exception {
    table.insertOrReplace("async", newDocument().set("v", 7));
    CompletableFuture<Document> found = new CompletableFuture<>();
    CompletableFuture<Document> filtered = new CompletableFuture<>();
    // EQUAL 7 holds, so the listener gets the document. LESS 7 fails, and onSuccess then receives
    // null, as the assertion below expects.
    table.findById(listener(found), "async", newCondition().is("v", Op.EQUAL, 7).build());
    table.findById(listener(filtered), "async", newCondition().is("v", Op.LESS, 7).build());
    // get with a timeout makes the test fail with a TimeoutException if a listener is never
    // called.
    assertEquals(7, found.get(10, TimeUnit.SECONDS).getInt("v"));
    assertNull(filtered.get(10, TimeUnit.SECONDS));
  }

  /**
   * Turns the callback into a future; onFailure makes get throw an ExecutionException that wraps
   * the cause.
   */
  private static OpListener listener(CompletableFuture<Document> f) {
    return new OpListener() {
      @Override
      public void onSuccess(Document d) {
        f.complete(d);
      }

      @Override
      public void onFailure(Exception e) {
        f.completeExceptionally(e);
      }
    };
  }

  @Test
  public void testCheckAndReplaceFailureNamesTheOperation() throws Exception {
    // A separate table keeps the family deletion away from the shared table.
    String name = TABLE_NAME + "-cf";
    // Try-with-resources closes t and admin before the catch and finally run. The finally deletes
    // the table whether or not the expected exception came.
    try (JsonTable t = DBTests.createOrReplaceTable(name, ImmutableMap.of("cf1", "p"));
         Admin admin = MapRDB.newAdmin()) {
      // this handle still knows cf1, which the server no longer has
      admin.deleteFamily(DBTests.getTablePath(name), "cf1");
      // The handle writes with a family the server has dropped, which must end in a
      // DBRetryException; reaching fail() means nothing was thrown.
      t.checkAndReplace("r", newCondition().notExists("v").build(), newDocument().set("v", 1));
      fail();
    } catch (DBRetryException e) {
      assertEquals("checkAndReplace must be retried.", e.getMessage());
    } finally {
      DBTests.deleteTables(name);
    }
  }
}
