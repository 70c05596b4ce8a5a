/*
 * Checks that MutationParser turns JSON mutation text into a MutationImpl whose serialized rowcol
 * form, decoded again by RowcolCodec, has the expected operation type and time-descriptor flags.
 * Every test follows the same path: parse the string, check needsReadOnServer, serialize with
 * rowcolSerialize, decode with the same decode flags, then inspect the root and individual field
 * paths as KeyValue. In these assertions, replacing operations ($put, $set and bare scalars) set
 * the delete-time flag on their leaf, while in-place operations (merge, increment, append) leave
 * it unset. A mutation made only of deletes is the one case shown that needs no server read and
 * has no valid create time on the root.
 */
package com.galvitor.db.tests.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.InsertContext;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.TimeDescriptor;
import com.galvitor.db.util.MutationParser;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;

@Category(SimpleTest.class)
public class TestMutationParserWithoutCluster extends BaseTest {

  /**
   * Dotted keys inside $put are field paths, so the array index in "a.b[0].boolean" makes "a.b" an
   * intermediate node created only to hold the leaf.
   */
  @Test
  public void testPutMutation() {
    String putMutation = "{"
    + "\"$put\":"
    + "[{\"a.b[0].boolean\":true},"
    + "{\"a.c.d\":\"eureka\"},"
    + "{\"a.x\":1"
    + "}"
    + "]"
    + "}";
    MutationParser mutationParser = new MutationParser();
    MutationImpl jsonMutation = (MutationImpl) mutationParser.parseMutation(putMutation);
    MapRDBImpl.newMutation().setOrReplace("a.b[0].boolean", true)
            .setOrReplace("a.c.d", "eureka")
            .setOrReplace("a.x", 1);
    // Assigning a value under a path still requires a server read, because the new value has to be
    // placed into the existing document.
    assertEquals(true, jsonMutation.needsReadOnServer());
    ByteBuffer buffer = jsonMutation.rowcolSerialize();
    Document rec = RowcolCodec.decode(buffer, null, true, false, true);

    assertEquals(TimeDescriptor.isCreateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isUpdateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isDeleteTimeValid((KeyValue) rec), false);

    // The intermediate node has OpType NONE because no operation targets "a.b" itself, yet it
    // still gets create and update times so that it can be created if it is missing.
    KeyValue kv = (KeyValue)rec.getValue("a.b");
    assertEquals(InsertContext.OpType.NONE, kv.getOpType());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));

    kv = (KeyValue)rec.getValue("a.b[0].boolean");
    assertEquals(InsertContext.OpType.SET_OR_REPLACE, kv.getOpType());
    assertTrue(kv.getBoolean());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    // Unlike the parent, the SET_OR_REPLACE leaf also has a valid delete time, which marks the old
    // value at that path for replacement.
    assertTrue(TimeDescriptor.isDeleteTimeValid(kv));
  }

  /**
   * $merge takes a single object keyed by path, so "a.c" is the node carrying MERGE, and its
   * nested fields "d" and "y" become its contents.
   */
  @Test
  public void testMergeMutation() {
    String mergeMutation = "{"
      + "\"$merge\":"
      + "{\"a.c\":{"
      + "\"d\":11,"
      + "\"y\":\"yo\"}"
      + "}"
      + "}";
    MutationParser mutationParser = new MutationParser();
    MutationImpl jsonMutation = (MutationImpl) mutationParser.parseMutation(mergeMutation);
    assertEquals(true, jsonMutation.needsReadOnServer());
    ByteBuffer buffer = jsonMutation.rowcolSerialize();
    Document rec = RowcolCodec.decode(buffer, null, true, false, true);

    assertEquals(TimeDescriptor.isCreateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isUpdateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isDeleteTimeValid((KeyValue) rec), false);

    KeyValue kv = (KeyValue)rec.getValue("a.c");
    assertEquals(InsertContext.OpType.MERGE, kv.getOpType());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    // A merge keeps whatever is already stored under "a.c", so no delete time is set.
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));
  }

  @Test
  public void testIncrement() {
    // The $increment array mixes two forms: a bare path string, which means an increment by the
    // default step, and an object that gives an explicit amount.
    String incrementMutation = "{"
    + "\"$increment\":"
    + "[\"p.q.r\","
    + "{\"a.c.d\":-5}"
    + "]"
    + "}";

    MutationParser mutationParser = new MutationParser();
    MutationImpl jsonMutation = (MutationImpl) mutationParser.parseMutation(incrementMutation);
    assertTrue(jsonMutation.needsReadOnServer());
    ByteBuffer buffer = jsonMutation.rowcolSerialize();
    Document rec = RowcolCodec.decode(buffer, null, true, false, true);

    assertEquals(TimeDescriptor.isCreateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isUpdateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isDeleteTimeValid((KeyValue) rec), false);

    KeyValue kv = (KeyValue)rec.getValue("a.c.d");
    assertEquals(InsertContext.OpType.INCREMENT, kv.getOpType());
    // The amount is read as a double with zero tolerance, so -5 has to survive encoding exactly.
    assertEquals(-5, kv.getDouble(), 0);
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));

    // The bare path "p.q.r" gives an increment of 1, the default step.
    kv = (KeyValue)rec.getValue("p.q.r");
    assertEquals(InsertContext.OpType.INCREMENT, kv.getOpType());
    assertEquals(1, kv.getDouble(), 0);
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));
  }

  @Test
  public void testAppend() {
    // An object value ("a.b") and a string value ("a.c.e") are both appended, and each path keeps
    // APPEND as its operation type.
    String appendMutation = "{"
    + "\"$append\":"
    + "[{\"a.b\":{\"appd\":1}},"
    + "{\"a.c.e\":\"MapR\"}"
    + "]"
    + "}";

    MutationParser mutationParser = new MutationParser();
    MutationImpl jsonMutation = (MutationImpl) mutationParser.parseMutation(appendMutation);
    assertTrue(jsonMutation.needsReadOnServer());
    ByteBuffer buffer = jsonMutation.rowcolSerialize();
    Document rec = RowcolCodec.decode(buffer, null, true, false, true);

    assertEquals(TimeDescriptor.isCreateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isUpdateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isDeleteTimeValid((KeyValue) rec), false);

    KeyValue kv = (KeyValue)rec.getValue("a.b");
    assertEquals(InsertContext.OpType.APPEND, kv.getOpType());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));

    kv = (KeyValue)rec.getValue("a.c.e");
    assertEquals(InsertContext.OpType.APPEND, kv.getOpType());
    assertEquals("MapR", kv.getString());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));
  }

  @Test
  public void testDelete() {
    // The delete paths are given as a plain array of strings with no values.
    String deleteMutation = "{\"$delete\":[\"a.b\",\"a.x\"]}";

    MutationParser mutationParser = new MutationParser();
    MutationImpl jsonMutation = (MutationImpl) mutationParser.parseMutation(deleteMutation);
    // Deleting fields needs no read of the stored document on the server, which is the only false
    // result among these tests.
    assertEquals(false, jsonMutation.needsReadOnServer());
    ByteBuffer buffer = jsonMutation.rowcolSerialize();
    Document rec = RowcolCodec.decode(buffer, null, true, false, true);

    // With only deletes present, the root carries an update time but no create time, so a mutation
    // made only of deletes does not create a missing row.
    assertEquals(TimeDescriptor.isCreateTimeValid((KeyValue) rec), false);
    assertEquals(TimeDescriptor.isUpdateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isDeleteTimeValid((KeyValue) rec), false);

    KeyValue kv = (KeyValue)rec.getValue("a.b");
    assertEquals(InsertContext.OpType.DELETE, kv.getOpType());
    // Deleted leaves have update and delete times but no create time.
    assertFalse(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertTrue(TimeDescriptor.isDeleteTimeValid(kv));

    kv = (KeyValue)rec.getValue("a.x");
    assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
    assertFalse(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertTrue(TimeDescriptor.isDeleteTimeValid(kv));
  }

  @Test
  public void testMixedWithCommand() {
    // One mutation holds four operators at once, each in its short form: $delete and $decrement
    // take a single path string instead of an array, and the merged value uses the extended
    // $dateDay type.
    String mixedMutation = "{"
                            + "\"$set\":{\"a.x\":\"xyz\"},"
                            + "\"$delete\":\"k.m\","
                            + "\"$decrement\":\"a.b.c\","
                            + "\"$merge\":{\"p.q\":{\"r\":{\"$dateDay\":\"2000-02-02\""
                            + "}}}"
                            + "}";
    MutationParser mutationParser = new MutationParser();
    MutationImpl jsonMutation = (MutationImpl) mutationParser.parseMutation(mixedMutation);
    // The delete alone would need no read, but the set, decrement and merge make the whole
    // mutation require one.
    assertEquals(true, jsonMutation.needsReadOnServer());
    ByteBuffer buffer = jsonMutation.rowcolSerialize();
    Document rec = RowcolCodec.decode(buffer, null, true, false, true);

    // The create time on the root is valid because the non-delete operations may need to create
    // the row, unlike the delete-only case.
    assertTrue(TimeDescriptor.isCreateTimeValid((KeyValue) rec));
    assertTrue(TimeDescriptor.isUpdateTimeValid((KeyValue) rec));
    assertFalse(TimeDescriptor.isDeleteTimeValid((KeyValue) rec));

    KeyValue kv = (KeyValue)rec.getValue("a.x");
    assertEquals(InsertContext.OpType.SET, kv.getOpType());
    assertEquals("xyz", kv.getString());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertTrue(TimeDescriptor.isDeleteTimeValid(kv));

    kv = (KeyValue)rec.getValue("k.m");
    assertEquals(InsertContext.OpType.DELETE, kv.getOpType());
    assertFalse(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertTrue(TimeDescriptor.isDeleteTimeValid(kv));

    // $decrement is stored as INCREMENT with a negative step, so a bare path becomes an int of -1.
    kv = (KeyValue)rec.getValue("a.b.c");
    assertEquals(InsertContext.OpType.INCREMENT, kv.getOpType());
    assertEquals(-1, kv.getInt());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));

    kv = (KeyValue)rec.getValue("p.q");
    assertEquals(InsertContext.OpType.MERGE, kv.getOpType());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));
  }

  @Test
  public void testBug25461DTValidation() throws Exception {
    // A document with no $ operators is parsed as an implicit merge, and each nested object level
    // ("a", then "a.b") becomes its own node.
    String mergeJson = "{\"a\":{\"b\":{\"c\":10}}}";
    MutationImpl mutation = (MutationImpl) new MutationParser().parseMutation(mergeJson);
    assertEquals(true, mutation.needsReadOnServer());
    ByteBuffer buffer = mutation.rowcolSerialize();
    Document mRec = RowcolCodec.decode(buffer, null, true, false, true);
    assertEquals(TimeDescriptor.isCreateTimeValid((KeyValue) mRec), true);
    assertEquals(TimeDescriptor.isUpdateTimeValid((KeyValue) mRec), true);
    assertEquals(TimeDescriptor.isDeleteTimeValid((KeyValue) mRec), false);

    KeyValue kv = (KeyValue) mRec.getValue("a");
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));

    kv = (KeyValue)mRec.getValue("a.b");
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));

    kv = (KeyValue)mRec.getValue("a.b.c");
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
   // The innermost scalar "c" gets the same flags as its parents here, with no delete time,
   // because it sits inside the merged object "a" and does not carry SET_OR_REPLACE.
   assertFalse(TimeDescriptor.isDeleteTimeValid(kv));
  }

  @Test
  public void testMergeJsonMutation() {
    // In an implicit merge, top-level values are split by kind: the object value "a" becomes MERGE
    // and the scalar value "k" becomes SET_OR_REPLACE.
    String mergeJson = "{\"a\":{\"b\":true},\"k\":\"SanJose\"}";
    MutationParser mutationParser = new MutationParser();
    MutationImpl jsonMutation = (MutationImpl) mutationParser.parseMutation(mergeJson);
    assertEquals(true, jsonMutation.needsReadOnServer());
    ByteBuffer buffer = jsonMutation.rowcolSerialize();
    Document rec = RowcolCodec.decode(buffer, null, true, false, true);

    assertEquals(TimeDescriptor.isCreateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isUpdateTimeValid((KeyValue) rec), true);
    assertEquals(TimeDescriptor.isDeleteTimeValid((KeyValue) rec), false);

    KeyValue kv = (KeyValue) rec.getValue("a");
    assertEquals(InsertContext.OpType.MERGE, kv.getOpType());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    assertFalse(TimeDescriptor.isDeleteTimeValid(kv));

    kv = (KeyValue)rec.getValue("k");
    assertEquals(InsertContext.OpType.SET_OR_REPLACE, kv.getOpType());
    assertTrue(TimeDescriptor.isCreateTimeValid(kv));
    assertTrue(TimeDescriptor.isUpdateTimeValid(kv));
    // A top-level scalar replaces any stored value, so its delete time is valid, the same as a
    // $put leaf.
    assertTrue(TimeDescriptor.isDeleteTimeValid(kv));
  }
}
