/*
 * Collects field-level changes (set, set-or-replace, append, merge, increment, decrement, delete)
 * into one DBDocumentImpl record. Each public overload turns its argument into a KeyValue and
 * passes it, with an op type, through a private helper to MutationHelper.mutationCommon. Alongside
 * the record it keeps a list of paths to read on the server before applying and a flag saying
 * whether any read is needed. Set, append, merge and increment record the path and raise the flag
 * unconditionally, while set-or-replace and delete do so only when mutationCommon returns true.
 * The record is later serialized per column family, or rebuilt from bytes by fromSerializedValue,
 * and empty() resets all three pieces of state for reuse.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.MapRDBTableImplHelper;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.store.DocumentMutation;
import org.ojai.store.MutationOp;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * MutationImpl is the core implementation of the DocumentMutation.
 * It is initialized with an empty document that gets populated with data as operations
 * are added.  It also keeps track of the fields that need reading if an op
 * is used that needs reading the value on the server before applying the mutation.
 */

@API.Internal
public class MutationImpl implements DocumentMutation {

  /**
   * The body is empty; record, needsReadOnServer and fields get their starting values from their
   * declarations at the end of the class, and Java runs those initializers before this body
   * whatever their position in the source.
   */
  @API.Internal
  public MutationImpl() {
  }

  /**
   * Only the root segment is checked, so "_id" and "_id.x" are both refused while "a._id" passes.
   * Within this class only setCommon and delete call this check.
   */
  private void checkForId(FieldPath fp) {
    if ("_id".equals(fp.getRootSegment().getNameSegment().getName())) {
      throw new UnsupportedOperationException("DocumentMutation can't be used to change _id");
    }
  }

  /**
   * Route for every set overload and for setNull. The boolean returned by mutationCommon is
   * discarded here, and the flag is forced to true, so any set makes the whole mutation need a
   * server read.
   */
  private MutationImpl setCommon(FieldPath path, KeyValue kv) {
    checkForId(path);
    // The path is listed before mutationCommon runs, so if that call throws the path stays in
    // fields. Nothing removes duplicates: setting "a" twice lists "a" twice.
    fields.add(path);
    MutationHelper.mutationCommon(InsertContext.OpType.SET, record, path, kv);
    needsReadOnServer = true;
    return this;
  }

  /**
   * Unlike setCommon, there is no _id check on this route, and the read bookkeeping depends on
   * mutationCommon. The path is recorded and the flag raised only when it returns true; otherwise
   * fields and the flag are left as they were.
   */
  private MutationImpl setOrReplaceCommon(FieldPath path, KeyValue kv) {
    boolean needRead = MutationHelper.mutationCommon(InsertContext.OpType.SET_OR_REPLACE, record, path, kv);
    if (needRead) {
      fields.add(path);
      needsReadOnServer = true;
    }
    return this;
  }

  /**
   * Same unconditional bookkeeping as setCommon, with OpType.APPEND and no _id check. The flag is
   * never lowered here; only empty() resets it to false.
   */
  private DocumentMutation appendCommon(FieldPath path, KeyValue kv) {
    fields.add(path);
    MutationHelper.mutationCommon(InsertContext.OpType.APPEND, record, path, kv);
    needsReadOnServer = true;
    return this;
  }

  /**
   * Same bookkeeping as appendCommon with OpType.MERGE; every merge overload ends here.
   */
  private DocumentMutation mergeCommon(FieldPath path, KeyValue kv) {
    fields.add(path);
    MutationHelper.mutationCommon(InsertContext.OpType.MERGE, record, path, kv);
    needsReadOnServer = true;
    return this;
  }

  /**
   * Every increment and every decrement overload ends here. Decrements arrive already negated, so
   * the record holds only increments for numeric changes.
   */
  private MutationImpl incrementCommon(FieldPath path, KeyValue kv) {
    fields.add(path);
    MutationHelper.mutationCommon(InsertContext.OpType.INCREMENT, record, path, kv);
    needsReadOnServer = true;
    return this;
  }

  /**
   * The record is cleared in place, the flag goes back to false, and fields is replaced by a new
   * list. Every earlier operation and pending read is dropped, so the instance can be filled again
   * from scratch.
   */
  @Override
  public DocumentMutation empty() {
    record.empty();
    needsReadOnServer = false;
    fields = new ArrayList<>();
    return this;
  }

  @Override
  public DocumentMutation setNull(String fieldPath) {
    // String overloads in this class parse the path with FieldPath.parseFrom before any state is
    // touched, so an exception from parsing leaves record, fields and the flag unchanged.
    return this.setNull(FieldPath.parseFrom(fieldPath));
  }

  public DocumentMutation setNull(FieldPath fieldPath) {
    // The null value is built with initFromObject(null) and then follows the ordinary set route,
    // including the _id check and the forced server read.
    return this.setCommon(fieldPath, DBValueBuilderImpl.KeyValueBuilder.initFromObject(null));
  }

  public DocumentMutation set(String fieldPath, Value value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, Value value) {
    // The typed set overloads that follow differ only in which initFrom overload builds the
    // KeyValue; all of them finish in setCommon.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, boolean value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, boolean value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, short value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, short value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, byte value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, byte value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, int value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, int value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, long value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, long value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, float value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, float value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, double value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, double value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public MutationImpl set(String fieldPath, String value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  /**
   * This overload returns MutationImpl rather than DocumentMutation. The covariant return compiles
   * because setCommon is declared to return MutationImpl.
   */
  @Override
  public MutationImpl set(FieldPath fieldPath, String value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, BigDecimal value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, BigDecimal value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, OTime value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, OTime value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, OTimestamp value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, OTimestamp value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, ODate value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, ODate value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, List<? extends Object> value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, List<? extends Object> value) {
    // The list is handed to initFrom whole, so converting its elements is left to the builder. An
    // empty list still records the path and raises the flag.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, OInterval value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, OInterval value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, ByteBuffer value) {
    return set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, ByteBuffer value) {
    // The buffer is passed as-is to initFrom; what part of it is read depends on the builder.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setCommon(fieldPath, kv);
  }

  public DocumentMutation set(String fieldPath, Map<String, ? extends Object> value) {
    return this.set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, Map<String, ? extends Object> value) {
    // This overload accepts a Map with any value type, such as Map<String, Integer>, unlike merge,
    // which requires exactly Map<String, Object>.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return this.setCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation set(String fieldPath, Document value) {
    return this.set(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation set(FieldPath fieldPath, Document value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return this.setCommon(fieldPath, kv);
  }

  // Handle setOrReplace Operations
  public DocumentMutation setOrReplace(String fieldPath, Value value) {
    return this.setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, Value value) {
      // The Value goes through initFromObject, whereas set(FieldPath, Value) uses the typed
      // initFrom. Both routes then differ only in their helper: here the server read is
      // conditional and _id is not checked.
      KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFromObject(value);
      return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplaceNull(String fieldPath) {
    return this.setOrReplaceNull(FieldPath.parseFrom(fieldPath));
  }

  public DocumentMutation setOrReplaceNull(FieldPath fieldPath) {
    // Mirror of setNull built with initFromObject(null), but sent through setOrReplaceCommon, so
    // the path is recorded only if mutationCommon asks for a read.
    return this.setOrReplaceCommon(fieldPath, DBValueBuilderImpl.KeyValueBuilder.initFromObject(null));
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, boolean value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, boolean value) {
      // The typed setOrReplace overloads below all build a KeyValue with initFrom and finish in
      // setOrReplaceCommon.
      KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
      return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, short value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, short value) {
      KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
      return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, byte value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, byte value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, int value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, int value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, long value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, long value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, float value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, float value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, double value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, double value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public MutationImpl setOrReplace(String fieldPath, String value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath fieldPath, String value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, BigDecimal value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, BigDecimal value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, OTime value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, OTime value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  /** {@inheritDoc} */
  @Override
  public DocumentMutation setOrReplace(String fieldPath, OTimestamp value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, OTimestamp value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, ODate value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, ODate value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, List<? extends Object> value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, List<? extends Object> value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, OInterval value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, OInterval value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, ByteBuffer value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, ByteBuffer value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  public DocumentMutation setOrReplace(String fieldPath, Map<String, ? extends Object> value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, Map<String, ? extends Object> value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation setOrReplace(String fieldPath, Document value) {
    return setOrReplace(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation setOrReplace(FieldPath fieldPath, Document value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return setOrReplaceCommon(fieldPath, kv);
  }

  // Append Operations
  @Override
  public DocumentMutation append(String fieldPath, List<? extends Object> value) {
    return append(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation append(FieldPath fieldPath, List<? extends Object> value) {
    // All append overloads, including the byte[] forms, finish in appendCommon with OpType.APPEND.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return appendCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation append(String fieldPath, String value) {
    return append(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation append(FieldPath fieldPath, String value) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return appendCommon(fieldPath, kv);
  }

  public DocumentMutation append(String fieldPath, byte[] value, int off, int len) {
    // ByteBuffer.wrap(value, off, len) throws IndexOutOfBoundsException unless 0 <= off and off +
    // len <= value.length. For example, a 10-byte array with off 2 and len 3 gives a buffer with
    // position 2 and limit 5, and that buffer is what initFrom receives.
    return append(FieldPath.parseFrom(fieldPath), ByteBuffer.wrap(value, off, len));
  }

  public DocumentMutation append(FieldPath fieldPath, byte[] value, int off, int len) {
    return append(fieldPath, ByteBuffer.wrap(value, off, len));
  }

  public DocumentMutation append(String fieldPath, byte[] value) {
    // The whole array is wrapped, so position is 0 and limit is value.length. An empty array still
    // records the path and raises the flag.
    return append(FieldPath.parseFrom(fieldPath), ByteBuffer.wrap(value));
  }

  public DocumentMutation append(FieldPath fieldPath, byte[] value) {
    return append(fieldPath, ByteBuffer.wrap(value));
  }

  @Override
  public DocumentMutation append(String fieldPath, ByteBuffer value) {
    return append(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation append(FieldPath fieldPath, ByteBuffer value) {
    // Both byte[] overloads arrive here after wrapping, so this overload alone turns byte data
    // into a KeyValue for append.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return appendCommon(fieldPath, kv);
  }

  // Merge Operations
  @Override
  public DocumentMutation merge(String fieldPath, Document value) {
    return merge(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation merge(FieldPath fieldPath, Document value) {
    // The document is converted with initFrom and merged at fieldPath by mergeCommon. No _id check
    // runs on the merge route.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return mergeCommon(fieldPath, kv);
  }

  public DocumentMutation merge(String fieldPath, Map<String, Object> value) {
    return merge(FieldPath.parseFrom(fieldPath), value);
  }

  public DocumentMutation merge(FieldPath fieldPath, Map<String, Object> value) {
    // The parameter is Map<String, Object>, so a Map<String, Integer> will not compile here even
    // though set accepts it.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(value);
    return mergeCommon(fieldPath, kv);
  }

  // Increment Operations
  public DocumentMutation increment(FieldPath fieldPath, byte inc) {
    // Increment overloads build the KeyValue from the raw amount and pass it unchanged to
    // incrementCommon.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation increment(String fieldPath, byte inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation increment(FieldPath fieldPath, short inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation increment(String fieldPath, short inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  @Override
  public MutationImpl increment(String fieldPath, int inc) {
    // Returns MutationImpl covariantly; incrementCommon returns MutationImpl, so no cast is
    // needed.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation increment(FieldPath fieldPath, int inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(fieldPath, kv);
  }

  public DocumentMutation increment(FieldPath fieldPath, long inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation increment(String fieldPath, long inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  @Override
  public DocumentMutation increment(String fieldPath, float inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation increment(FieldPath fieldPath, float inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation increment(String fieldPath, double inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation increment(FieldPath fieldPath, double inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation increment(String fieldPath, BigDecimal inc) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation increment(FieldPath fieldPath, BigDecimal inc) {
    // A BigDecimal amount is passed as-is; the builder decides how it is stored, and no scale or
    // rounding is applied here.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(inc);
    return incrementCommon(fieldPath, kv);
  }

  // Decrement Operations
  public DocumentMutation decrement(FieldPath fieldPath, byte dec) {
    // Decrement is stored as an increment by the negated amount.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom((byte) -dec);
    // The same negation is used by the String form below; both forms then reach incrementCommon.
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation decrement(String fieldPath, byte dec) {
    // The (byte) cast matters: -dec promotes to int, so without it the int overload of initFrom
    // would be chosen. For example, dec = 5 gives (byte) -5. For dec = -128, the negation yields
    // int 128, which casts back to byte -128, so that decrement adds -128.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom((byte) -dec);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation decrement(FieldPath fieldPath, short dec) {
    // Same promotion as the byte case. The cast keeps the short type, and dec = -32768 negates
    // back to -32768 after the cast.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom((short) -dec);
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation decrement(String fieldPath, short dec) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom((short) -dec);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  @Override
  public DocumentMutation decrement(String fieldPath, int dec) {
    // int negation stays int. The one value with no positive counterpart, Integer.MIN_VALUE,
    // negates to itself, so decrementing by it adds Integer.MIN_VALUE.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(-dec);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation decrement(FieldPath fieldPath, int dec) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(-dec);
    return incrementCommon(fieldPath, kv);
  }

  public DocumentMutation decrement(FieldPath fieldPath, long dec) {
    // long negation behaves like the int case. Long.MIN_VALUE negates to itself, so decrementing
    // by it adds Long.MIN_VALUE.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(-dec);
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation decrement(String fieldPath, long dec) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(-dec);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  @Override
  public DocumentMutation decrement(String fieldPath, float dec) {
    // Float negation only flips the sign bit. For example, 2.5f becomes -2.5f, 0.0f becomes -0.0f,
    // and NaN stays NaN.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(-dec);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation decrement(FieldPath fieldPath, float dec) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(-dec);
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation decrement(String fieldPath, double dec) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(-dec);
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation decrement(FieldPath fieldPath, double dec) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(-dec);
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation decrement(String fieldPath, BigDecimal dec) {
    // negate() runs before anything is recorded, so a null dec throws NullPointerException and
    // leaves the mutation unchanged. Otherwise the scale is kept: 1.50 becomes -1.50.
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(dec.negate());
    return incrementCommon(FieldPath.parseFrom(fieldPath), kv);
  }

  public DocumentMutation decrement(FieldPath fieldPath, BigDecimal dec) {
    KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom(dec.negate());
    return incrementCommon(fieldPath, kv);
  }

  @Override
  public DocumentMutation delete(String fieldPath) {
    return delete(FieldPath.parseFrom(fieldPath));
  }

  public DocumentMutation delete(FieldPath fieldPath) {
    checkForId(fieldPath);
    // Delete has no value, so a NULL-typed KeyValue carries the op. As with setOrReplace, the path
    // is listed and the flag raised only when mutationCommon returns true.
    boolean read = MutationHelper.mutationCommon(InsertContext.OpType.DELETE, record, fieldPath, new KeyValue(Value.Type.NULL));
    if (read) {
      fields.add(fieldPath);
      needsReadOnServer = true;
    }

    return this;
  }

  @API.Internal
  public boolean needsReadOnServer() {
    // True once any recorded op needed a server read, or when fromSerializedValue was given true.
    // Only empty() sets it back to false.
    return needsReadOnServer;
  }

  /**
   * Serializes this mutation with the default family map. Returns serialized ByteBuffer.
   * @return ByteBuffer
   */
  @API.Internal
  public ByteBuffer rowcolSerialize() {
    // The default family map is expected to yield exactly one family. The assert is checked only
    // when assertions are enabled; otherwise an empty result fails at fmInfo[0] with
    // ArrayIndexOutOfBoundsException, and extra families are ignored.
    SerializedFamilyInfo [] fmInfo = rowcolSerialize(Constants.DEFAULT_FAMILY_MAP);
    assert(fmInfo.length == 1);
    return fmInfo[0].getByteBuffer();
  }

  /**
   * Serializes this mutation per column family.
   * @param pathLoc2fid map containing the column family ids for all paths in this mutation
   * @param storeTS whether the row timestamp is stored
   * @return the serialized families
   */
  @API.Internal
  public SerializedFamilyInfo [] rowcolSerialize(Map<FieldPath, Integer> pathLoc2fid, boolean storeTS) {
    // A fresh SerializationContext is used on every call, with the full-record flag off and the
    // row-timestamp flag taken from storeTS. It reads this record, so calling serialize again
    // after more ops reflects the newer state.
    return (new SerializationContext())
              .setFullRecordOp(false)
              .setStoreRowTS(storeTS)
              .setJsonPathMap(pathLoc2fid)
              .setDBDocument(record)
              .serializeFamilies()
              .getSerializedBuffers();
  }

  /**
   * Returns the fields that need reading on the server, grouped per column family
   * and sorted by path, or null if there are none.
   * @param pathLoc2fid map containing the column family ids for all paths in this mutation
   * @return fields to read per column family id
   */
  @API.Internal
  public Map<Integer, List<String>> getFieldsNeedRead(Map<FieldPath, Integer> pathLoc2fid) {
    // Null, not an empty map, is returned when no paths were recorded, so callers must check for
    // null. A mutation rebuilt by fromSerializedValue has an empty fields list, so it returns null
    // here even when its flag is true.
    Map<Integer, List<String>> fields2Read = null;
    if (fields.size() > 0) {
      // Paths become strings in insertion order with duplicates kept, because the helper is given
      // a String array. For example, fields [a, b.c, a] gives ["a", "b.c", "a"].
      String[] strfields = new String[fields.size()];
      for (int i = 0; i < fields.size(); i++) {
        strfields[i] = fields.get(i).asPathString();
      }
      fields2Read = MapRDBTableImplHelper.getMultipleCFQualifiers(pathLoc2fid, false, strfields);
      // The helper can itself return null, in which case that null is returned without sorting.
      if (fields2Read != null) {
        for (Map.Entry<Integer, List<String>> e : fields2Read.entrySet()) {
          // Identical references, including two nulls, compare equal, and null sorts before any
          // non-null string, so [x, null] becomes [null, x]. Non-null strings are re-parsed into
          // FieldPaths on every comparison and ordered by FieldPath.compareTo.
          class StringPathComparator implements Comparator<String> {
            @Override
            public int compare(String str1, String str2) {
              if (str1 == str2) {
                return 0;
              }
              if (str1 == null) {
                return -1;
              }
              if (str2 == null) {
                return (1);
              }
              return FieldPath.parseFrom(str1).compareTo(FieldPath.parseFrom(str2));
            }
          }
          // Each family's list is sorted in place, so the returned lists are the helper's own
          // lists. Collections.sort throws UnsupportedOperationException if one of them cannot be
          // modified.
          Collections.sort(e.getValue(), new StringPathComparator());

        }
      }
    }
    return fields2Read;
  }
  /**
   * Serializes this mutation per column family without storing the row timestamp.
   * @param pathLoc2fid map containing the column family ids for all paths in this mutation
   * @return the serialized families
   */
  @API.Internal
  public SerializedFamilyInfo [] rowcolSerialize(Map<FieldPath, Integer> pathLoc2fid) {
    // Same as the two-argument form with storeTS false, so no row timestamp is stored.
    return rowcolSerialize(pathLoc2fid, false);
  }

  /**
   * Rebuilds a mutation from its serialized form.
   * @param payload the ByteBuffer representing the mutation
   * @param fetchAfterUpdate whether the mutation needs reading on the server before applying
   * @return MutationImpl
   */
  @API.Internal
  public static MutationImpl fromSerializedValue(ByteBuffer payload, boolean fetchAfterUpdate) {
    MutationImpl mutationImpl = new MutationImpl();
    // Only the flag and the record are restored; fields stays empty. The cast throws
    // ClassCastException if decode returns a Document that is not a DBDocumentImpl.
    mutationImpl.needsReadOnServer = fetchAfterUpdate;
    mutationImpl.record = (DBDocumentImpl) RowcolCodec.decode(payload);
    return  mutationImpl;
  }

  /**
   * The main member holding all mutations meta-data.
   * All mutation operations like set(...), increment(...) will manipulate this record instance
   */
  private DBDocumentImpl record = new DBDocumentImpl();

  /**
   * Keeps track that this mutation will need to run readbefore collector on server side for the fields added
   * in this mutation
   */
  private boolean needsReadOnServer = false;

  /**
   * The fields that need to be read before executing this mutation
   */
  private List<FieldPath> fields = new ArrayList<>();

  // Iteration over the operations is not supported.
  public Iterator<MutationOp> iterator() {
    // Any call to iterator() throws UnsupportedOperationException with an empty message, so the
    // recorded operations cannot be walked one by one.
    throw new UnsupportedOperationException("");
  }
}
