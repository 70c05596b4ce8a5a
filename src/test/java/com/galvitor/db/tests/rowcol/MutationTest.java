/*
 * Checks how a mutation built through the factory is encoded, and what it reports about needing a
 * server-side read. Each test chains field operations on a fresh MutationImpl and asks
 * needsReadOnServer. It then serializes with rowcolSerialize and decodes the buffer with
 * RowcolCodec.decode back into a Document whose nodes are KeyValue objects. For every touched path
 * and each parent container on the way, it checks the op type, the value, and the create, update
 * and delete time flags read through TimeDescriptor. The last two tests cover two helpers: how
 * getFieldsNeedRead groups paths by the id of their longest mapped prefix, and how
 * mergeFieldPathList combines two such groupings.
 */
package com.galvitor.db.tests.rowcol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImplHelper;
import com.galvitor.db.rowcol.InsertContext;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.TimeDescriptor;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.FieldPath;

/**
 * Tagged with the SimpleTest category so category filters can select these tests. Every test
 * builds its own mutation and shares no fields with the others, so the tests can run in any order.
 */
@Category({SimpleTest.class})
public class MutationTest extends BaseTest {

    // Plain set on dotted paths. The expected encoding marks each leaf SET with all three time
    // flags valid. The parents a and Address exist only to hold leaves and carry op NONE, with
    // create and update valid but no delete time.
    @Test
    public void SetRecordMutation() throws IOException {
        // newMutation is declared with the interface type. The cast gives access to
        // needsReadOnServer, rowcolSerialize and getFieldsNeedRead, which the tests call on
        // MutationImpl.
        MutationImpl mutation = (MutationImpl) MapRDBImpl.newMutation();
        // Each call returns the same mutation, so the chain adds five operations to one object.
        // Two leaves share parent a and two share parent Address, which is why those parents show
        // up as their own nodes after decoding.
        mutation
                .set("a.b", 10)
                .set("a.d", "Jordan")
                .set("Address.zip", 94086)
                .set("Address.Street", "Washington Avenue")
                .set("Field1", 1000.0d)
        ;
        // Plain set needs a server-side read, unlike the setOrReplace chain on the same paths in
        // the next test. Boolean.valueOf boxes the result, so assertEquals compares two Boolean
        // objects.
        assertEquals(Boolean.valueOf(mutation.needsReadOnServer()), true);

        // Serialization runs only after every operation is added, and the buffer is decoded at
        // once. The assertions therefore check the round trip rather than the raw bytes.
        ByteBuffer b = mutation.rowcolSerialize();
        // The decoded root and every getValue result are cast to KeyValue, so the test relies on
        // the codec returning KeyValue nodes throughout the tree.
        Document rec = RowcolCodec.decode(b, null, true, false, true);
        // Root flags here are create and update valid, delete invalid. Compare
        // DeleteRecordMutation, where a delete-only mutation leaves the root create time invalid.
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid((KeyValue) rec)), false);

        // Parent map a is not an operation target itself, so its op type is NONE. It carries the
        // same flags as the root: create and update valid, no delete time.
        KeyValue kv = (KeyValue) rec.getValue("a");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // a.b was set to the int 10, so it decodes as SET and getInt returns 10. Set leaves carry
        // a valid delete time, unlike their parents.
        kv = (KeyValue) rec.getValue("a.b");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getInt(), 10);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("a.d");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getString(), "Jordan");
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // Address follows the same pattern as a: a NONE container with no valid delete time,
        // holding two SET leaves.
        kv = (KeyValue) rec.getValue("Address");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Address.zip");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getInt(), 94086);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("Address.Street");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getString(), "Washington Avenue");
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // Field1 is a top-level leaf with no parent container. The zero tolerance means the
        // encoding must keep 1000.0 exactly.
        kv = (KeyValue) rec.getValue("Field1");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getDouble(), 1000.0d, 0.0);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);
    }

    // Checks only the read flag. setOrReplace on plain dotted paths, with no array indexes, is
    // expected not to need a server-side read.
    @Test
    public void SetOrReplaceWithoutArrayRecordMutation() throws IOException {
        MutationImpl mutation = (MutationImpl) MapRDBImpl.newMutation();
        mutation
                .setOrReplace("a.b", 10)
                .setOrReplace("a.d", "Jordan")
                .setOrReplace("Address.zip", 94086)
                .setOrReplace("Address.Street", "Washington Avenue")
                .setOrReplace("Field1", 1000.0d)
        ;
        // Same paths and values as SetRecordMutation, yet the flag is false here. The op is what
        // differs, not the paths.
        assertEquals(Boolean.valueOf(mutation.needsReadOnServer()), false);
    }

    // setOrReplace mixed with array-indexed paths. Adding paths such as Array1[50][100] turns the
    // read flag on. After decoding, every array element and intermediate container along each path
    // is checked.
    @Test
    public void SetOrReplaceRecordMutation() throws IOException {
        MutationImpl mutation = (MutationImpl) MapRDBImpl.newMutation();
        // The first five calls match the previous test. The last three add nested array indexes,
        // including A1[1].A2[2].A3[3], where arrays and maps alternate three levels deep.
        mutation
                .setOrReplace("a.b", 10)
                .setOrReplace("a.d", "Jordan")
                .setOrReplace("Address.zip", 94086)
                .setOrReplace("Address.Street", "Washington Avenue")
                .setOrReplace("Field1", 1000.0d)
                .setOrReplace("Array1[50][100]", "Hello")
                .setOrReplace("Array1[5][10]", 1.100d)
                .setOrReplace("A1[1].A2[2].A3[3]", -500)
        ;
        // True here, while the previous test got false for the same first five operations. The
        // array-indexed setOrReplace paths are therefore what require the read.
        assertEquals(Boolean.valueOf(mutation.needsReadOnServer()), true);

        ByteBuffer b = mutation.rowcolSerialize();
        // Every test decodes with the same argument values. Differences in the expected flags
        // between tests come only from the operations applied.
        Document rec = RowcolCodec.decode(b, null, true, false, true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid((KeyValue) rec)), false);

        KeyValue kv = (KeyValue) rec.getValue("a");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // Array1 holds both Array1[5] and Array1[50]. As a container it is NONE, with create and
        // update valid and no delete time, the same as a map parent.
        kv = (KeyValue) rec.getValue("Array1");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // Array1[50] is an intermediate element that contains index 100, so it is also NONE.
        // getValue reaches it through the bracket index in the path string.
        kv = (KeyValue) rec.getValue("Array1[50]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // A leaf written by setOrReplace decodes as SET_OR_REPLACE with all three time flags
        // valid, the same flags a SET leaf gets.
        kv = (KeyValue) rec.getValue("Array1[50][100]");
        assertEquals(kv.getString(), "Hello");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET_OR_REPLACE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("Array1[5]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // Array1[5][10] and Array1[50][100] are sibling subtrees under one array. The double 1.100
        // must round-trip exactly because the tolerance is zero.
        kv = (KeyValue) rec.getValue("Array1[5][10]");
        assertEquals(kv.getDouble(), 1.100d, 0.0);
        assertEquals(kv.getOpType(), InsertContext.OpType.SET_OR_REPLACE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // Each level of A1[1].A2[2].A3[3] is looked up in turn. A1, A1[1], A1[1].A2, A1[1].A2[2]
        // and A1[1].A2[2].A3 are all NONE containers with no delete time.
        kv = (KeyValue) rec.getValue("A1");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2[2]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2[2].A3");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // The deepest leaf keeps the negative int -500 and the SET_OR_REPLACE op.
        kv = (KeyValue) rec.getValue("A1[1].A2[2].A3[3]");
        assertEquals(kv.getInt(), -500);
        assertEquals(kv.getOpType(), InsertContext.OpType.SET_OR_REPLACE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // The dotted-path leaves from the first five calls are checked last. Their op type is
        // SET_OR_REPLACE here instead of SET as in the first test, with identical flags.
        kv = (KeyValue) rec.getValue("a.b");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET_OR_REPLACE);
        assertEquals(kv.getInt(), 10);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("a.d");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET_OR_REPLACE);
        assertEquals(kv.getString(), "Jordan");
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("Address");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Address.zip");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET_OR_REPLACE);
        assertEquals(kv.getInt(), 94086);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("Address.Street");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET_OR_REPLACE);
        assertEquals(kv.getString(), "Washington Avenue");
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("Field1");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET_OR_REPLACE);
        assertEquals(kv.getDouble(), 1000.0d, 0.0);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);
    }

    // Increment encodes the delta, not a computed result. Each leaf is INCREMENT, keeps the
    // numeric type it was given, and, unlike set leaves, has no valid delete time.
    @Test
    public void IncrementRecordMutation() throws IOException {
        MutationImpl mutation = (MutationImpl) MapRDBImpl.newMutation();
        // The deltas cover int, double, long and BigDecimal, including negatives, a very small
        // exponent and more digits than a double can hold. Each must be encoded without
        // conversion.
        mutation
                .increment("a.b", 10)
                .increment("a.d", 500.325423d)
                .increment("Address.zip", 94086)
                .increment("Field1", new BigDecimal("100.1231213434235235234"))
                .increment("Array1[50][100]", -500000000000L)
                .increment("Array1[5][10]", -12.34e-8d)
                .increment("A1[1].A2[2].A3[3]", new BigDecimal("-1.11111111111111111111111111"))
        ;
        // Increment needs a server-side read, as does decrement in the next test.
        assertEquals(Boolean.valueOf(mutation.needsReadOnServer()), true);

        ByteBuffer b = mutation.rowcolSerialize();
        Document rec = RowcolCodec.decode(b, null, true, false, true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid((KeyValue) rec)), false);

        KeyValue kv = (KeyValue) rec.getValue("a");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("a.b");
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        // a.b got the int delta 10, and getInt returns that delta unchanged.
        assertEquals(kv.getInt(), 10);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        // The delete time stays invalid on increment leaves. This is the one flag where they
        // differ from set and setOrReplace leaves.
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("a.d");
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        assertEquals(kv.getDouble(), 500.325423d, 0.0);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Address");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Address.zip");
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        assertEquals(kv.getInt(), 94086);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Field1");
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        // BigDecimal.equals also compares scale, so this passes only if the codec keeps all 19
        // fraction digits and the original scale.
        assertEquals(kv.getDecimal(), new BigDecimal("100.1231213434235235234"));
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1[50]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1[50][100]");
        // getLong returns a long, but this three-argument call resolves to the double overload
        // with zero tolerance. 500000000000 is far below 2^53, so the conversion to double is
        // exact and the comparison stays exact.
        assertEquals(kv.getLong(), -500000000000L, 0.0);
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1[5]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1[5][10]");
        // The tiny negative delta -12.34e-8 must decode bit for bit, given the zero tolerance.
        assertEquals(kv.getDouble(), -12.34e-8d, 0.0);
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2[2]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2[2].A3");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2[2].A3[3]");
        // The negative BigDecimal must come back with the same value and scale, because
        // BigDecimal.equals checks both.
        assertEquals(kv.getDecimal(), new BigDecimal("-1.11111111111111111111111111"));
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);
    }

    // Decrement is encoded as an increment by the negated amount. No separate op type appears, and
    // every leaf decodes as INCREMENT with the sign of its amount flipped.
    @Test
    public void DecrementDocumentMutation() throws IOException {
        MutationImpl mutation = (MutationImpl) MapRDBImpl.newMutation();
        // Same paths and amounts as IncrementRecordMutation, so each expected value below is the
        // earlier one with the opposite sign. For example, decrementing by -500000000000L decodes
        // as +500000000000L.
        mutation
                .decrement("a.b", 10)
                .decrement("a.d", 500.325423d)
                .decrement("Address.zip", 94086)
                .decrement("Field1", new BigDecimal("100.1231213434235235234"))
                .decrement("Array1[50][100]", -500000000000L)
                .decrement("Array1[5][10]", -12.34e-8d)
                .decrement("A1[1].A2[2].A3[3]", new BigDecimal("-1.11111111111111111111111111"))
        ;

        // The read flag is the same as for increment.
        assertEquals(Boolean.valueOf(mutation.needsReadOnServer()), true);

        ByteBuffer b = mutation.rowcolSerialize();
        Document rec = RowcolCodec.decode(b, null, true, false, true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid((KeyValue) rec)), false);

        KeyValue kv = (KeyValue) rec.getValue("a");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("a.b");
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        // Decrement by 10 becomes INCREMENT with -10, and the int type is kept.
        assertEquals(kv.getInt(), -10);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("a.d");
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        assertEquals(kv.getDouble(), -500.325423d, 0.0);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Address");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Address.zip");
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        // Under the same rule, 94086 becomes -94086.
        assertEquals(kv.getInt(), -94086);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Field1");
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        // The BigDecimal is negated with its scale unchanged; BigDecimal.equals would fail on any
        // change of scale.
        assertEquals(kv.getDecimal(), new BigDecimal("-100.1231213434235235234"));
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1[50]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1[50][100]");
        // A negative decrement turns into a positive increment: -500000000000L gives
        // 500000000000L. It is compared exactly through the double overload.
        assertEquals(kv.getLong(), 500000000000L, 0.0);
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1[5]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Array1[5][10]");
        // -12.34e-8 becomes 12.34e-8. Negating a double only flips its sign bit, so the exact
        // comparison holds.
        assertEquals(kv.getDouble(), 12.34e-8d, 0.0);
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2[2]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2[2].A3");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("A1[1].A2[2].A3[3]");
        // Decrementing by the negative decimal yields the positive decimal with the same digits.
        assertEquals(kv.getDecimal(), new BigDecimal("1.11111111111111111111111111"));
        assertEquals(kv.getOpType(), InsertContext.OpType.INCREMENT);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);
    }

    // Delete only. No read is needed, and with no value written, the root and every parent have an
    // invalid create time while keeping a valid update time.
    @Test
    public void DeleteRecordMutation() throws IOException {
        MutationImpl mutation = (MutationImpl) MapRDBImpl.newMutation();
        // Removes the same five leaves that SetRecordMutation wrote, so flag differences between
        // the two tests come from the op alone.
        mutation
                .delete("a.b")
                .delete("a.d")
                .delete("Address.zip")
                .delete("Address.Street")
                .delete("Field1")
        ;
        // Compare ArrayDeleteRecordMutation, where deletes that go through array indexes turn this
        // flag on.
        assertEquals(Boolean.valueOf(mutation.needsReadOnServer()), false);

        ByteBuffer b = mutation.rowcolSerialize();
        Document rec = RowcolCodec.decode(b, null, true, false, true);
        // The root create time is invalid here, unlike in the set, setOrReplace and increment
        // tests. The update time stays valid and the delete time stays invalid at the root, even
        // though every change is a removal.
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid((KeyValue) rec)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid((KeyValue) rec)), false);

        // Parent a is NONE with an invalid create time, matching the root.
        KeyValue kv = (KeyValue) rec.getValue("a");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // Deleted leaves are DELETE with update and delete times valid and no create time.
        kv = (KeyValue) rec.getValue("a.b");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("a.d");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // Address holds only deletes and matches a.
        kv = (KeyValue) rec.getValue("Address");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Address.zip");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("Address.Street");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("Field1");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);
    }

    // Sets and deletes on overlapping paths, in an order that matters. One path is set and then
    // its ancestor deleted; another path is deleted and then a descendant is set.
    @Test
    public void MixedOpRecordMutation() throws IOException {
        MutationImpl mutation = (MutationImpl) MapRDBImpl.newMutation();
        // b.c is set before its parent b is deleted, and a.c is deleted before a.c.f is set under
        // it. a.g is deleted but not looked up below.
        mutation
                .set("a.b", 10)
                .delete("a.c")
                .set("b.c", 5000)
                .delete("b")
                .set("a.c.f", "Hello")
                .delete("Address.Street")
                .delete("Field1")
                .delete("a.g")
        ;
        // True here, while the delete-only test got false; the set operations in the mix are the
        // difference.
        assertEquals(Boolean.valueOf(mutation.needsReadOnServer()), true);

        ByteBuffer b = mutation.rowcolSerialize();
        Document rec = RowcolCodec.decode(b, null, true, false, true);
        // With sets present, the root has a valid create time again, unlike the delete-only test.
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid((KeyValue) rec)), false);

        KeyValue kv = (KeyValue) rec.getValue("a");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // a holds both the SET leaf a.b and the a.c.f subtree. a.b is SET with all three flags
        // valid.
        kv = (KeyValue) rec.getValue("a.b");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // Deleting b after setting b.c leaves b as a DELETE node: create time invalid, update and
        // delete valid, as for the deleted leaves in the delete-only test. b.c itself is not
        // looked up.
        kv = (KeyValue) rec.getValue("b");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // Setting a.c.f after deleting a.c leaves a SET leaf reachable under a.c, with a valid
        // create time.
        kv = (KeyValue) rec.getValue("a.c.f");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // Address contains only a delete, so it keeps the delete-only pattern with an invalid
        // create time, even though the root has a valid one. The flags are tracked per node, not
        // copied from the root.
        kv = (KeyValue) rec.getValue("Address");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Address.Street");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("Field1");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);
    }

    // Set on array elements. Parents and intermediate elements are NONE containers and leaves are
    // SET, the same flag pattern as on dotted paths.
    @Test
    public void ArraySetRecordMutation() throws IOException {
        MutationImpl mutation = (MutationImpl) MapRDBImpl.newMutation();
        // The indexes are sparse and large: b[2000] has no lower index set, and twodim gets two
        // unrelated two-level elements.
        mutation
                .set("a[5]", 10)
                .set("a[10]", "Jordan")
                .set("b[2000]", 10d)
                .set("twodim[20][30]", "TWODIM20_30")
                .set("twodim[200][300]", "TWODIM200_300")
        ;
        // An array-indexed set needs a read.
        assertEquals(Boolean.valueOf(mutation.needsReadOnServer()), true);

        ByteBuffer b = mutation.rowcolSerialize();
        Document rec = RowcolCodec.decode(b, null, true, false, true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid((KeyValue) rec)), false);


        KeyValue kv = (KeyValue) rec.getValue("a");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // a[5] and a[10] are two SET elements of one array a. Each keeps its own value type, int
        // and string.
        kv = (KeyValue) rec.getValue("a[5]");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getInt(), 10);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("a[10]");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getString(), "Jordan");
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // b[2000] is looked up directly; b itself is not checked.
        kv = (KeyValue) rec.getValue("b[2000]");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getDouble(), 10d, 0.0);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // twodim, twodim[20] and twodim[200] are containers on the way to the two leaves, each
        // NONE with no delete time.
        kv = (KeyValue) rec.getValue("twodim");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("twodim[20]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("twodim[200]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // The two leaves of twodim are SET with all three flags valid, each holding its own
        // string.
        kv = (KeyValue) rec.getValue("twodim[20][30]");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getString(), "TWODIM20_30");
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("twodim[200][300]");
        assertEquals(kv.getOpType(), InsertContext.OpType.SET);
        assertEquals(kv.getString(), "TWODIM200_300");
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);
    }

    // Delete on array elements. Unlike delete on dotted paths, this needs a read. The flags match
    // the delete-only pattern, with the create time invalid on every node checked.
    @Test
    public void ArrayDeleteRecordMutation() throws IOException {
        MutationImpl mutation = (MutationImpl) MapRDBImpl.newMutation();
        // The last path, Field1[5].Field2[6].Field3, mixes array and map steps and ends in a map
        // key rather than an index.
        mutation
                .delete("a[5]")
                .delete("a[10]")
                .delete("b[2000]")
                .delete("twodim[20][30]")
                .delete("twodim[200][300]")
                .delete("Field1[5].Field2[6].Field3")
        ;
        // True, while DeleteRecordMutation on dotted paths got false.
        assertEquals(Boolean.valueOf(mutation.needsReadOnServer()), true);

        ByteBuffer b = mutation.rowcolSerialize();
        Document rec = RowcolCodec.decode(b, null, true, false, true);
        // The root create time is invalid, as in the dotted-path delete test.
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid((KeyValue) rec)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid((KeyValue) rec)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid((KeyValue) rec)), false);

        KeyValue kv = (KeyValue) rec.getValue("a");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("a[5]");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("a[10]");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("b[2000]");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("twodim");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("twodim[20]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("twodim[200]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("twodim[20][30]");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        kv = (KeyValue) rec.getValue("twodim[200][300]");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);

        // Each step of Field1[5].Field2[6].Field3, down to Field1[5].Field2[6], decodes as a NONE
        // container with create invalid and update valid.
        kv = (KeyValue) rec.getValue("Field1");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Field1[5]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Field1[5].Field2");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        kv = (KeyValue) rec.getValue("Field1[5].Field2[6]");
        assertEquals(kv.getOpType(), InsertContext.OpType.NONE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), false);

        // The final map key is the DELETE target, with the same flags as the deleted array
        // elements.
        kv = (KeyValue) rec.getValue("Field1[5].Field2[6].Field3");
        assertEquals(kv.getOpType(), InsertContext.OpType.DELETE);
        assertEquals(Boolean.valueOf(TimeDescriptor.isCreateTimeValid(kv)), false);
        assertEquals(Boolean.valueOf(TimeDescriptor.isUpdateTimeValid(kv)), true);
        assertEquals(Boolean.valueOf(TimeDescriptor.isDeleteTimeValid(kv)), true);
    }

    // Checks which paths getFieldsNeedRead reports, and under which id, given a map from
    // field-path prefixes to ids.
    @Test
    public void mutationFieldsNeedReadTest() throws IOException {
        // A LinkedHashMap keeps insertion order. It pairs the empty path with id 100 and three
        // deeper prefixes with ids 200, 300 and 400.
        Map<FieldPath,Integer> pathCFIdMap = new LinkedHashMap<>();
        // The nested prefixes a.b and a.b.c.d show which prefix a path is grouped under: below,
        // a.b.c.d.e lands in 300 and a.b.c in 200.
        pathCFIdMap.put(FieldPath.parseFrom(""), 100);
        pathCFIdMap.put(FieldPath.parseFrom("a.b"), 200);
        pathCFIdMap.put(FieldPath.parseFrom("a.b.c.d"), 300);
        pathCFIdMap.put(FieldPath.parseFrom("x.y"), 400);

        MutationImpl mutation = (MutationImpl)MapRDBImpl.newMutation();
        mutation
                .delete("a")
                .setOrReplace("x.y.z", 100);
        // Delete plus setOrReplace on plain paths needs no read. getFieldsNeedRead then returns
        // null rather than an empty map, so callers must check for null.
        assertEquals(mutation.needsReadOnServer(), false);
        assertEquals(mutation.getFieldsNeedRead(pathCFIdMap), null);

        // Second case: the array index in x.y.z[1] turns the read on.
        mutation = (MutationImpl)MapRDBImpl.newMutation();
        mutation
                .delete("a.b.c")
                .setOrReplace("x.y.z[1]", 100);
        assertEquals(mutation.needsReadOnServer(), true);
        // Only one id comes back; the delete of a.b.c contributes no path.
        Map<Integer, List<String>> map = mutation.getFieldsNeedRead(pathCFIdMap);
        assertEquals(map.entrySet().size(), 1);
        // x.y.z[1] falls under prefix x.y (id 400). It is reported as v.z[1]: the part after the
        // prefix, placed under a leading v segment.
        String got = map.get(400).get(0);
        assertEquals("v.z[1]", got);

        // Third case mixes set, append and increment, each under a different prefix.
        mutation = (MutationImpl)MapRDBImpl.newMutation();
        mutation
                .set("a.b.c", 5000)
                .append("x.y.z", "append")
                .increment("a.b.c.d.e", 5);
        assertEquals(mutation.needsReadOnServer(), true);

        // Three ids come back: 200 for a.b.c, 300 for a.b.c.d.e and 400 for x.y.z.
        map = mutation.getFieldsNeedRead(pathCFIdMap);
        assertEquals(map.entrySet().size(), 3);

        // set a.b.c under prefix a.b is reported as v.c.
        got = map.get(200).get(0);
        assertEquals("v.c", got);
        // Id 300 is present but holds an empty list. The increment of a.b.c.d.e adds its id
        // without adding a path.
        assertTrue(map.get(300).isEmpty());
        // append x.y.z under prefix x.y is reported as v.z.
        got = map.get(400).get(0);
        assertEquals("v.z",got);

    }

    // Merges two id-to-paths maps. The result holds every id from either map, and for ids in both
    // maps, the union of their path lists without repeats.
    @Test
    public void testMergeFieldPathList() throws IOException {
        // LinkedHashMaps fix the input order. The Arrays.asList lists are fixed-size, so a merge
        // that appended to them in place would throw UnsupportedOperationException.
        Map<Integer, List<String>> map1 = new LinkedHashMap<>();
        Map<Integer, List<String>> map2 = new LinkedHashMap<>();
        // Ids 1 and 2 occur in both maps with overlapping paths; 3 is only in map1 and 4 only in
        // map2.
        map1.put(1, Arrays.asList("a.b.c","c.d.e","c.d.f"));
        map1.put(2,Arrays.asList("a[100][200]","a.b[200][300]","v.x[100]"));
        map1.put(3,Arrays.asList("v.a.y[1]","v.p.q","v.f"));
        map2.put(1,Arrays.asList("a.b.c","c.d.e","l.m"));
        map2.put(2,Arrays.asList("a[100][200]","a.b[200][301]","v.x[10]" ));
        map2.put(4,Arrays.asList("v.a.y[1]","v.p.q","v.f"));

        Map<Integer, List<String>> mergedMap = MapRDBTableImplHelper.mergeFieldPathList(map1, map2);
        // The result has four keys: ids 1 through 4.
        assertEquals(4, mergedMap.keySet().size());
        // Id 1: the two shared paths appear once, followed by c.d.f from map1 and l.m from map2.
        assertEquals(Arrays.asList("a.b.c","c.d.e","c.d.f","l.m"),mergedMap.get(1));
        // Id 2: the shared a[100][200] appears once, and paths that differ only in an index are
        // ordered by index value, so a.b[200][300] comes before a.b[200][301] and v.x[10] before
        // v.x[100]. Plain String order would put v.x[100] first and a.b[...] before a[...].
        assertEquals(Arrays.asList("a[100][200]","a.b[200][300]","a.b[200][301]","v.x[10]","v.x[100]"),mergedMap.get(2));
        // An id found in only one map keeps its list unchanged, in input order, so v.f stays after
        // v.p.q.
        assertEquals(Arrays.asList("v.a.y[1]","v.p.q","v.f"),mergedMap.get(3));
        assertEquals(Arrays.asList("v.a.y[1]","v.p.q","v.f"),mergedMap.get(4));
    }
}
