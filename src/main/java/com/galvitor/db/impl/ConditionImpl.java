/*
 * Builds a query-condition tree through a fluent API and turns it into row-key ranges and a
 * server-side descriptor. Leaf methods add a ConditionLeaf. The and, or and elementAnd methods
 * push a ConditionBlock onto a stack, and close pops it, so each new node attaches to the
 * innermost open block. build checks that every block is closed, prepares the tree, computes
 * row-key ranges (hashed for hashed indexes) and prunes it; after that, any further change throws.
 * Index settings from setPartitionKeys travel with clones, and parseFrom rebuilds a built
 * condition from serialized filter bytes.
 */
package com.galvitor.db.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.util.ConditionParser;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable until build is called. Every builder method returns this so calls can be chained, and
 * each one first checks that the condition is still open for changes.
 */
@API.Internal
public class ConditionImpl implements QueryCondition {
  private static final Logger logger = LoggerFactory.getLogger(ConditionImpl.class);
  /**
   * Text returned by asPrefix and asInfix when there is no tree; EMPTY_DOC is the JSON text for an
   * empty condition.
   */
  private static final String EMPTY = "<EMPTY>";
  private static final String EMPTY_DOC = "{}";

  /**
   * Null until the first leaf or group is added, and that first node becomes the root. After build
   * it can be null again, when the root was always-true or the pruning step removed it.
   */
  private ConditionNode root;
  /**
   * Once true, checkStateForModification rejects every change and a second build call throws.
   */
  private boolean built = false;
  /**
   * Created lazily by addGroup. The top entry is the innermost open block and receives each new
   * child; it must be empty before build.
   */
  private Stack<ConditionBlock> groupsStack;
  /**
   * Set only by build; getRowkeyRanges refuses to return it before then.
   */
  private List<ConditionNode.RowkeyRange> rowkeyRanges;
  private List<IndexFieldDesc> partitionKeys;
  private boolean secondaryIndex;
  private boolean isArrayQuery = false;
  private boolean hasMultiLevelArray = false;
  private int indexVersion;
  private boolean isHashedIndex;
  private int numHashPartitions;
  private boolean missingAndNullFirst;
  private boolean hasRowKeyCondition = false;
  /**
   * True only on conditions produced by cloneForIndexQuery or copied from one by cloneUnbuilt;
   * getDescriptor then insists on an index wrapper.
   */
  private boolean indexCondition = false;
  /**
   * Exposed through getFpStack; build does not use it and prepares the tree with its own local
   * stack.
   */
  private FieldPathStack fpStack = new FieldPathStack();
  public  boolean[] isTopEAND = {true};
  // the index field till which the index is used for the query.
  // Defaults to Integer.MAX_VALUE but can be changed.
  private int useIdxFieldsTill = Integer.MAX_VALUE;

  public FieldPathStack getFpStack() {
    return fpStack;
  }

  /**
   * Not validated. The value is copied into clones made by cloneUnbuilt and cloneForIndexQuery.
   */
  public void setUseIdxFieldTill(int scanFields) {
    useIdxFieldsTill = scanFields;
  }

  public int getUseIdxFieldTill() {
    return useIdxFieldsTill;
  }

  /**
   * Resets to primary-table settings: a single ascending _id key, no secondary index, version 0
   * and no hashing. Both constructors start from this state.
   */
  private void setPartitionKeys() {
    partitionKeys = DEFAULT_PARTITION_KEYS;
    secondaryIndex = false;
    indexVersion = 0;
    isHashedIndex = false;
    numHashPartitions = 0;
    missingAndNullFirst = false;
  }

  public ConditionImpl() {
    setPartitionKeys();
  }

  /**
   * Rebuilds a condition from a serialized filter. The server-form transformer is decoded,
   * translated to client form, turned into a tree and built at once, so the result cannot be
   * changed further.
   */
  private ConditionImpl(String filterHashCode, ByteString serializedState) {
    setPartitionKeys();
    AefTransformer serverTransformer = AefTransformer.fromSerializedState(filterHashCode, serializedState, false, this);
    // Show deserialized (server-side) AEFT:
    if (AefTransformer.showTransform()) {
      // Debug output goes to standard error, and only when AefTransformer.showTransform() is on.
      System.err.println("DESERIALIZED SERVER AEFT:\n" + serverTransformer);
    }
    // translate from server AEFT to client-side AEFT:
    AefTransformer userTransformer = serverTransformer.toClient(this);
    // Show client-side AEFT:
    if (AefTransformer.showTransform()) {
      System.err.println("CLIENT AEFT:\n" + userTransformer);
    }
    // The root is assigned directly rather than through addLeaf, so groupsStack stays null and
    // build finds no unclosed group.
    this.root = userTransformer.toCondition(this);
    this.build();
  }

  /**
   * Declared before the static block: static fields initialize in textual order, so this list is
   * already set when that block creates its conditions.
   */
  private static final List<IndexFieldDesc> DEFAULT_PARTITION_KEYS = ImmutableList.<IndexFieldDesc>of(
      new IndexFieldDescImpl("_id", 1, IndexFieldDesc.Order.Asc, false, false, null));
  public static final QueryCondition QUERY_COND_TRUE;
  public static final QueryCondition QUERY_COND_FALSE;

  static {
    // Both constants are built from an empty list. notIn with no values adds an always-true node,
    // which build drops, leaving an empty condition; in with no values adds an always-false node.
    ImmutableList<Object> emptyList = ImmutableList.of();
    QUERY_COND_TRUE = MapRDBImpl.newCondition().notIn(DocumentConstants.ID_FIELD, emptyList).build();
    QUERY_COND_FALSE = MapRDBImpl.newCondition().in(DocumentConstants.ID_FIELD, emptyList).build();
  }

  public ConditionImpl setPartitionKeys(int version, List<IndexFieldDesc> partitionKs) {
    return setPartitionKeys(version, partitionKs, false, 0, false);
  }
  /**
   * With a non-null key list, every index setting is replaced and secondaryIndex becomes true.
   * With null, only the hashing fields are reset, and partitionKeys, secondaryIndex and
   * indexVersion keep their earlier values.
   */
  public ConditionImpl setPartitionKeys(int version, List<IndexFieldDesc> partitionKs, boolean isHashed, int numHashPartitions, boolean missingAndNullFirst) {
    if(partitionKs != null) {
      partitionKeys = partitionKs;
      secondaryIndex = true;
      indexVersion = version;
      isHashedIndex = isHashed;
      this.numHashPartitions = numHashPartitions;
      this.missingAndNullFirst = missingAndNullFirst;
    } else {      
      isHashedIndex = false;
      this.numHashPartitions = 0;
      this.missingAndNullFirst = false;
    }
    return this;
  }

  public List<IndexFieldDesc> getPartitionKeys() {
    return this.partitionKeys;
  }

  public boolean isSecondaryIndexQueryCondition() {
    return secondaryIndex;
  }

  public int getIndexVersion() {return this.indexVersion;}

  public boolean isHashedIndexQueryCondition() {
    // The hashed flag counts only together with secondaryIndex, so primary-table conditions always
    // report false.
    return secondaryIndex && isHashedIndex;
  }

  public int getHashedIndexNumPartitions() {
    return numHashPartitions;
  }

  public boolean getMissingAndNullFirst() {
    return missingAndNullFirst;
  }

  @Override
  public boolean isEmpty() {
    // After build, an always-true root has been set to null, so such a condition reports empty
    // here.
    return root == null || root.isEmpty();
  }

  public boolean hasRowKeyCondition() {
    return this.hasRowKeyCondition;
  }

  @Override
  public boolean isBuilt() {
    return built;
  }

  /**
   * Tree dump used in error messages. The closing bracket is added only once the condition is
   * built, so the text of an unbuilt condition ends open.
   */
  public String asPrefix() {
    if(root == null) {
      return EMPTY;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("[\n");
    root.treeBuilder(sb);
    if(built) {
      sb.append("\n]");
    }

    return sb.toString();
  }

  public String asJsonString() {
    if(root == null || root.isEmpty()) {
      return EMPTY_DOC;
    }
    StringBuilder sb = new StringBuilder();
    root.jsonBuilder(sb);
    return sb.toString();
  }

  // The set of logical fields required to evaluate the condition
  public Set<FieldPath> getProjections() {
    Set<FieldPath>proj = new HashSet<FieldPath>();
    if (!isEmpty()) {
      root.addProjections(proj);
    }
    // The row-key path and the _id path are removed even if the tree uses them, so neither ever
    // appears in the returned set.
    proj.remove(Constants.ROWKEY_FIELD_PATH);
    proj.remove(DocumentConstants.ID_FIELD);
    return proj;
  }
  public String asInfix() {
    return isEmpty() ? EMPTY : root.expressionBuilder(new StringBuilder()).toString();
  }

  @Override
  public String toString() {
    return asInfix();
  }

  @Override
  public int hashCode() {
    // Hashes the descriptor for the default family map, so it inherits getDescriptor's
    // preconditions. An unbuilt condition throws IllegalStateException, and an index condition
    // throws because no wrapper is passed.
    return getDescriptor(Constants.DEFAULT_FAMILY_MAP, null).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ConditionImpl other = (ConditionImpl) obj;
    // Only the trees are compared; index settings and build state are ignored. Two conditions
    // whose roots are both null or empty are equal.
    if (root != null && !root.isEmpty())
      return root.equals(other.root);
    else if (other.root != null && !other.root.isEmpty())
      // this.root is null, but not other.root
      return false;
    else
      return true;
  }

  @Override
  public ConditionImpl and() {
    // Opens an AND block that stays the target for new nodes until a matching close().
    return addGroup(new ConditionBlock(ConditionBlock.BlockType.and, this));
  }

  @Override
  public ConditionImpl or() {
    return addGroup(new ConditionBlock(ConditionBlock.BlockType.or, this));
  }

  /**
   * Checks the rules for an elementAnd path. No indexed segment may have an index of 0 or more,
   * the path must not be empty, and its last segment must be indexed. For example, "a[2][]" fails
   * on the index 2, and "a.b" fails because its last segment is not indexed.
   */
  private static void checkElementAndPath(FieldPath fieldPath) {
    FieldSegment lastSegment = null;
    for (FieldSegment fieldSegment : fieldPath) {
      lastSegment = fieldSegment;
      if(fieldSegment.isIndexed()) {
        FieldSegment.IndexSegment indexSegment = fieldSegment.getIndexSegment();
        if (indexSegment.getIndex() >= 0) {
          throw new IllegalArgumentException("elementAnd field paths cannot reference fixed array elements: " + fieldPath);
        }
      }
    }
    if (lastSegment == null) {
      throw new IllegalArgumentException("elementAnd field path cannot be empty");
    }
    if (!lastSegment.isIndexed()) {
      throw new IllegalArgumentException("the final part of an elementAnd field path must be an array reference: " + fieldPath);
    }
  }

  /**
   * @param fieldPath the field-path for the array to use.
   */
  @Override
  public ConditionImpl elementAnd(String fieldPath) {
    return elementAnd(FieldPath.parseFrom(fieldPath));
  }

  @Override
  public ConditionImpl elementAnd(FieldPath fieldPath) {
    // The path is checked before addGroup so that a rejected path never leaves a half-open block
    // on the stack.
    checkElementAndPath(fieldPath);
    return addGroup(new ConditionBlock(ConditionBlock.BlockType.elementAnd, this, fieldPath));
  }

  @Override
  public ConditionImpl close() {
    if(groupsStack == null || groupsStack.isEmpty()) {
      throw new IllegalStateException("Not in a condition block.");
    }

    // Pops the innermost open block and closes it, making its parent the target again.
    groupsStack.pop().close();
    return this;
  }

  @Override
  public ConditionImpl build() {
    return build(ConditionNode.OptimizationMode.OptimizeNone);
  }

  /**
   * Clones this condition and builds the clone with full optimization.
   * @return The cloned, built, & optimized QueryCondition.
   */
  public ConditionImpl cloneOptimized() {
    // The copy is built with full optimization; this condition's own tree is left unbuilt and is
    // not changed.
    return cloneUnbuilt().build(ConditionNode.OptimizationMode.OptimizeFull);
  }


  /**
   * Clones the given condition. The condition cloned is not built.
   * @return The cloned condition copied from current condition.
   */
  public ConditionImpl cloneUnbuilt(Boolean cloneLeafCondition) {
    // Copies only the index settings, indexCondition, useIdxFieldsTill and the tree. Partition
    // keys are copied only for a secondary index, and the key list is shared rather than
    // duplicated.
    ConditionImpl cloned = new ConditionImpl();
    if(isSecondaryIndexQueryCondition())
      cloned.setPartitionKeys(indexVersion, getPartitionKeys(), isHashedIndexQueryCondition(), getHashedIndexNumPartitions(), getMissingAndNullFirst());

    cloned.indexCondition = this.indexCondition;

    cloned.useIdxFieldsTill = this.useIdxFieldsTill;

    // Creates the tracker on this condition if it has none, so that the original and the clone
    // share one tracker object.
    if (correlationTracker == null) {
      correlationTracker = new CorrelationTracker();
    }

    if(root != null) {
      cloned.root = root.clone(cloned, cloneLeafCondition);
      // The tracker is shared only when there is a tree. For an empty condition, the clone gets
      // its own tracker when it is built.
      cloned.correlationTracker = correlationTracker;
    }

    return cloned;
  }

  public ConditionImpl cloneUnbuilt() {
    return cloneUnbuilt(false);
  }

  /**
   * Grafts a copy of another built, non-empty condition's tree, either as the root or into the
   * open block. Passing this condition itself, null, an unbuilt condition or an empty one throws
   * IllegalArgumentException.
   */
  public ConditionImpl condition(QueryCondition c, Boolean cloneLeafCondition) {
    if(c == null) {
      throw new IllegalArgumentException("A null condition can not be added.");
    }
    if(c == this) {
      throw new IllegalArgumentException("A condition can not be added to itself");
    }
    if(!c.isBuilt()) {
      throw new IllegalArgumentException("The specified condition is not built\n" + c);
    }
    if(c.isEmpty()) {
      throw new IllegalArgumentException("Can not add an empty condition");
    }

    // The arguments are checked before this condition's own state, so bad arguments are reported
    // first.
    checkStateForModification();

    // The cast fails with ClassCastException for a QueryCondition of any other class.
    ConditionImpl ci = (ConditionImpl) c;
    if(root == null) {
      root = ci.getRoot().clone(this, cloneLeafCondition);
      // Asserts that an empty condition has no tracker yet, so adopting the tracker below loses
      // nothing.
      assert correlationTracker == null;
    } else {
      groupsStack.peek().add(ci.getRoot().clone(this, cloneLeafCondition));
    }
    // Adopts the tracker of the added condition when this condition has none, so the grafted
    // subtree keeps the same tracker.
    if (correlationTracker == null)
      correlationTracker = ci.correlationTracker;

    return this;
  }

  @Override
  public ConditionImpl condition(QueryCondition c) {
    // The public form also clones leaf conditions.
    return condition(c, true);
  }

  @Override
  public ConditionImpl exists(String path) {
    return exists(FieldPath.parseFrom(path));
  }

  @Override
  public ConditionImpl exists(FieldPath path) {
    // Existence is written as NOT_EQUAL against a null value; notExists uses EQUAL against null.
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.NOT_EQUAL, null, this));
  }

  @Override
  public ConditionImpl notExists(String path) {
    return notExists(FieldPath.parseFrom(path));
  }

  @Override
  public ConditionImpl in(String path, List<? extends Object> listOfValue) {
    return in(FieldPath.parseFrom(path), listOfValue);
  }

  @Override
  public ConditionImpl in(FieldPath path, List<? extends Object> listOfValue) {
    // No value can match an empty list, so the whole test becomes an always-false node. A null
    // list throws NullPointerException here.
    if(listOfValue.isEmpty()) {
      return addAlwaysCondition(new AlwaysFalseCondition(this));
    }

    // Expands to an OR of EQUAL leaves. For example, in("a", [1, 2]) becomes (a == 1 OR a == 2).
    ConditionBlock inBlock = new ConditionBlock(ConditionBlock.BlockType.or, this);
    for(Object value : listOfValue) {
      inBlock.add(
        new ConditionLeaf(
          path,
          Dbfilters.CompareOpProto.EQUAL,
          DBValueBuilderImpl.KeyValueBuilder.initFromObject(value),  this
          )
        );
    }

    // addGroup pushes the block and attaches it; the trailing close() pops it again, so the stack
    // ends as it started and the caller's open block stays the target.
    return addGroup(inBlock.close()).close();
  }

  @Override
  public ConditionImpl notIn(String path, List<? extends Object> listOfValue) {
    return notIn(FieldPath.parseFrom(path), listOfValue);
  }

  @Override
  public ConditionImpl notIn(FieldPath path, List<? extends Object> listOfValue) {
    // Every value trivially avoids an empty list, so the test becomes an always-true node.
    if(listOfValue.isEmpty()) {
      return addAlwaysCondition(new AlwaysTrueCondition(this));
    }

    // Expands to an AND of NOT_EQUAL leaves. For example, notIn("a", [1, 2]) becomes (a != 1 AND a
    // != 2).
    ConditionBlock notInBlock = new ConditionBlock(ConditionBlock.BlockType.and, this);
    for(Object value : listOfValue) {
      notInBlock.add(
          new ConditionLeaf(
              path,
              Dbfilters.CompareOpProto.NOT_EQUAL,
              DBValueBuilderImpl.KeyValueBuilder.initFromObject(value),
              this
          )
      );
    }

    return addGroup(notInBlock.close()).close();
  }

  @Override
  public ConditionImpl notExists(FieldPath path) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.EQUAL, null, this));
  }

  @Override
  public ConditionImpl typeOf(String path, Value.Type type) {
    return typeOf(FieldPath.parseFrom(path), type);
  }

  @Override
  public ConditionImpl typeOf(FieldPath path, Value.Type type) {
    // Compares the field's type code, stored as an int, in CMP_TYPE mode rather than comparing the
    // field's value.
    return addLeaf(
        new ConditionLeaf(
            path,
            Dbfilters.CompareOpProto.EQUAL,
            DBValueBuilderImpl.KeyValueBuilder.initFrom((int) type.getCode()),
            Dbfilters.ComparatorModeProto.CMP_TYPE,
            this
            ));
  }

  @Override
  public ConditionImpl notTypeOf(String path, Value.Type type) {
    return notTypeOf(FieldPath.parseFrom(path), type);
  }

  @Override
  public ConditionImpl notTypeOf(FieldPath path, Value.Type type) {
    return addLeaf(
        new ConditionLeaf(
            path,
            Dbfilters.CompareOpProto.NOT_EQUAL,
            DBValueBuilderImpl.KeyValueBuilder.initFrom((int) type.getCode()),
            Dbfilters.ComparatorModeProto.CMP_TYPE,
            this
        ));
  }

  @Override
  public ConditionImpl matches(String path, String regex) {
    return matches(FieldPath.parseFrom(path), regex);
  }

  @Override
  public ConditionImpl matches(FieldPath path, String regex) {
    // Regex tests use EQUAL in CMP_PATTERN mode for a match and NOT_EQUAL for a mismatch.
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.EQUAL,  DBValueBuilderImpl.KeyValueBuilder.initFrom(regex), Dbfilters.ComparatorModeProto.CMP_PATTERN, this));
  }

  @Override
  public ConditionImpl notMatches(String path, String regex) {
    return notMatches(FieldPath.parseFrom(path), regex);
  }

  @Override
  public ConditionImpl notMatches(FieldPath path, String regex) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.NOT_EQUAL,  DBValueBuilderImpl.KeyValueBuilder.initFrom(regex), Dbfilters.ComparatorModeProto.CMP_PATTERN, this));
  }


  public QueryCondition like(String path, String likeExpression) {
    return like(path, likeExpression, null);
  }

  public QueryCondition like(FieldPath path, String likeExpression) {
    return like(path, likeExpression, null);
  }

  public QueryCondition like(String path, String likeExpression, Character escapeChar) {
    // LIKE is turned into a regular expression by LikeToRegexConvertor and then handled as
    // matches. The two-argument forms pass a null escape character.
    return matches(path, new LikeToRegexConvertor(likeExpression, escapeChar).parse().getRegexString());
  }

  public QueryCondition like(FieldPath path, String likeExpression, Character escapeChar) {
    return matches(path, new LikeToRegexConvertor(likeExpression, escapeChar).parse().getRegexString());
  }

  public QueryCondition notLike(String path, String likeExpression) {
    return notLike(path, likeExpression, null);
  }

  public QueryCondition notLike(FieldPath path, String likeExpression) {
    return notLike(path, likeExpression, null);
  }

  public QueryCondition notLike(String path, String likeExpression, Character escapeChar) {
    return notMatches(path, new LikeToRegexConvertor(likeExpression, escapeChar).parse().getRegexString());
  }

  public QueryCondition notLike(FieldPath path, String likeExpression, Character escapeChar) {
    return notMatches(path, new LikeToRegexConvertor(likeExpression, escapeChar).parse().getRegexString());
  }

  /*
   * Scalar APIs implementations
   */

  public QueryCondition is(String path, Op op, boolean value) {
    // The path is checked before parsing. The FieldPath overload checks again because it can be
    // called directly.
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, boolean value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, String value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, String value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, byte value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, byte value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, short value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, short value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, int value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, int value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, long value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, long value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, float value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, float value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, double value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, double value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, BigDecimal value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, BigDecimal value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    // Both arguments are checked, and then the call always fails, so BigDecimal values are never
    // added to a tree.
    throw new UnsupportedOperationException("BigDecimal type not supported");
  }

  @Override
  public ConditionImpl is(String path, Op op, ODate value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, ODate value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, OTime value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, OTime value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, OTimestamp value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, OTimestamp value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, OInterval value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, OInterval value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    // As with BigDecimal, interval comparisons always throw after the null checks.
    throw new UnsupportedOperationException("Interval type not supported");
  }

  @Override
  public ConditionImpl is(String path, Op op, ByteBuffer value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, ByteBuffer value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  public QueryCondition sizeOf(String path, Op op, long size) {
    return sizeOf(FieldPath.parseFrom(path), op, size);
  }

  public QueryCondition sizeOf(FieldPath path, Op op, long size) {
    // The size is narrowed to int, so values above Integer.MAX_VALUE wrap. For example,
    // 4294967301L becomes 5. The comparison runs in CMP_SIZE mode.
    return addLeaf(
        new ConditionLeaf(
            path,
            op,
            DBValueBuilderImpl.KeyValueBuilder.initFrom((int)size),
            Dbfilters.ComparatorModeProto.CMP_SIZE,
            this
        ));
  }

  /*
   * Composite APIs implementations
   */

  @Override
  public ConditionImpl equals(String path,
      Map<String, ? extends Object> value) {
    return equals(FieldPath.parseFrom(path), value);
  }

  @Override
  public ConditionImpl equals(FieldPath path,
      Map<String, ? extends Object> value) {
    // The whole map is one value in a single EQUAL leaf, not one leaf per entry.
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.EQUAL, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl equals(String path, List<? extends Object> value) {
    return equals(FieldPath.parseFrom(path), value);
  }

  @Override
  public ConditionImpl equals(FieldPath path, List<? extends Object> value) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.EQUAL, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl notEquals(String path, Map<String, ? extends Object> value) {
    return notEquals(FieldPath.parseFrom(path), value);
  }

  @Override
  public ConditionImpl notEquals(FieldPath path, Map<String, ? extends Object> value) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.NOT_EQUAL, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl notEquals(String path, List<? extends Object> value) {
    return notEquals(FieldPath.parseFrom(path), value);  }

  @Override
  public ConditionImpl notEquals(FieldPath path, List<? extends Object> value) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.NOT_EQUAL, DBValueBuilderImpl.KeyValueBuilder.initFrom(value), this));
  }


  @API.Internal
  public ConditionDescriptor getDescriptor() {
    return getDescriptor(Constants.DEFAULT_FAMILY_MAP, null);
  }

  @API.Internal
  public ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap, MapRDBIndexImplWrapper idxWrapper) {
    // An index condition cannot be serialized without the index wrapper.
    if (indexCondition) {
      Preconditions.checkNotNull(idxWrapper, "index conditions must have an indexTable");
    }
    checkIfBuilt();
    if(isEmpty()) {
      return ConditionDescriptor.EMPTY_DESC;
    }
    // Generate descriptor for the condition.
    ConditionNode cNode = getRoot();
    // The wrapper is passed to the transformer only for index conditions. The result is converted
    // to server form and then serialized against the given path-id map.
    AefTransformer interAef = cNode.createAefTransformer(indexCondition ? idxWrapper : null);
    AefTransformer serverAef = interAef.toServer();
    // Show serialized version of abstract evaluation tree:
    if (AefTransformer.showTransform()) {
      // Debug output goes to standard error when transform display is on.
      System.err.println("ConditionDescriptor.getDescriptor(" + toString() + ") =>\n" + serverAef.toString());
    }
    ConditionDescriptor cd = serverAef.getDescriptor(pathIdMap, null, idxWrapper, -1);
    return cd;
  }

  @API.Internal
  public List<ConditionNode.RowkeyRange> getRowkeyRanges() {
    checkIfBuilt();
    return rowkeyRanges;
  }

  @API.Internal
  public static QueryCondition parseFrom(ByteBuffer buf) {
    try {
      // An empty buffer yields a built, empty condition, which build gives the full-table range.
      // Otherwise the remaining bytes are copied and parsed as a FilterMsg.
      if (buf.remaining() > 0) {
        Dbfilters.FilterMsg msg = Dbfilters.FilterMsg.parseFrom(ByteString.copyFrom(buf));
        return new ConditionImpl(msg.getId(), msg.getSerializedState());
      } else {
        return new ConditionImpl().build();
      }
    } catch (InvalidProtocolBufferException e) {
      // Protobuf parse failures are rethrown as IllegalArgumentException, with the cause kept.
      throw new IllegalArgumentException("Unable to parse the provided data.", e);
    }
  }

  @API.Internal
  public void visit(ConditionVisitor visitor) {
    if(root != null) {
      root.visit(visitor);
    }
  }

  @VisibleForTesting
  public ConditionNode getRoot() {
    return root;
  }

  /**
   * The first node becomes the root; any later node goes into the innermost open block. The state
   * check guarantees that such a block exists.
   */
  private ConditionImpl addLeaf(ConditionLeaf leaf) {
    checkStateForModification();

    if(root == null) {
      root = leaf;
    } else {
      groupsStack.peek().add(leaf);
    }

    return this;
  }

  /**
   * Same placement rules as addLeaf, for always-true and always-false nodes.
   */
  private ConditionImpl addAlwaysCondition(ConditionNode fc) {
    checkStateForModification();

    if(root == null) {
      root = fc;
    } else {
      groupsStack.peek().add(fc);
    }

    return this;
  }

  /**
   * Attaches the block like any other node and then pushes it, so the following nodes go inside it
   * until close() pops it.
   */
  private ConditionImpl addGroup(ConditionBlock newGroup) {
    checkStateForModification();

    if(groupsStack == null) {
      groupsStack = new Stack<ConditionBlock>();
    }

    if(root == null) {
      root = newGroup;
    } else {
      groupsStack.peek().add(newGroup);
    }

    groupsStack.push(newGroup);
    return this;
  }

  // Created when the condition is cloned or built.
  private CorrelationTracker correlationTracker;
  public CorrelationTracker getCorrelationTracker() {
    // The assertion is checked only when the JVM runs with assertions enabled; otherwise an
    // unbuilt condition returns whatever tracker it has, possibly null.
    assert built;
    return correlationTracker;
  }

  ConditionImpl build(ConditionNode.OptimizationMode optimizeMode) {
    if(built) {
      throw new IllegalStateException("The condition is already built.");
    }
    // Any block still open is an error, and the message includes the open-ended prefix dump.
    if(groupsStack != null && !groupsStack.isEmpty()) {
      throw new IllegalStateException("At least one condition group is not closed." + this.asPrefix());
    }

    // An always-true root constrains nothing, so it is dropped and the condition becomes empty,
    // which takes the full-table branch below.
    if(root instanceof AlwaysTrueCondition) {
      root = null;
    }

    if(root != null && !root.isEmpty()) {
      // A fresh path stack is used for each build, independent of the fpStack field.
      FieldPathStack fieldPathStack = new FieldPathStack();
      // The correlation tracker is created here when the condition is
      // built without being cloned.
      if (correlationTracker == null) {
        correlationTracker = new CorrelationTracker();
      }
      // prepare runs before the row-key checks and range calculation that follow.
      root.prepare(fieldPathStack, correlationTracker);
      this.hasRowKeyCondition = root.hasRowKeyCondition();
      this.rowkeyRanges = root.calculateConditionRowkeyRange(root.getRowkeyRanges());
      // For a hashed index without a row key condition, compute the hashed
      // ranges for each range.
      if(!hasRowKeyCondition() && isHashedIndex && rowkeyRanges != ConditionNode.FULL_TABLE_RANGE) {
        this.rowkeyRanges = IndexRowKeyEncoder.getHashedRowKeyRanges(this.rowkeyRanges, numHashPartitions);
      }
      // An empty range list is replaced by the shared EMPTY_TABLE_RANGE constant, so callers can
      // recognize a condition that matches no rows.
      if(rowkeyRanges.isEmpty()) {
        rowkeyRanges = ConditionNode.EMPTY_TABLE_RANGE;
      }
      // When pruning reports the whole tree removable, the root is cleared but the computed ranges
      // are kept.
      if(root.checkAndPrune(optimizeMode)) {
        root = null;
      }
    } else {
      this.rowkeyRanges = ConditionNode.FULL_TABLE_RANGE;
    }

    // Set on every path, including an empty condition, so getDescriptor and getRowkeyRanges work
    // afterwards.
    built = true;

    // At trace level, each range is logged with its start and stop rows in printable binary form.
    if (logger.isTraceEnabled()) {
      logger.trace("Condition ranges for condition '{}':", this);
      for (int i = 0; i < rowkeyRanges.size(); i++) {
        ConditionNode.RowkeyRange rr = rowkeyRanges.get(i);
        logger.trace("start = '{}', stop = '{}'", Bytes.toStringBinary(rr.getStartRow()), Bytes.toStringBinary(rr.getStopRow()));
      }
    }

    return this;
  }

  private void checkIfBuilt() {
    if(!built) {
      throw new IllegalStateException("The condition is not built yet.\n" + this.asPrefix());
    }
  }

  /**
   * Enforces the building rules. Nothing may change after build. Once a root exists, new nodes
   * need an open block: calling is(...) twice without a prior and() throws
   * IllegalArgumentException on the second call.
   */
  private void checkStateForModification() {
    if(built) {
      throw new IllegalStateException("The condition is already built.");
    }

    if(root != null && (groupsStack == null || groupsStack.isEmpty())) {
      throw new IllegalArgumentException("A condition can only be added as root or a child of another logical connecter.");
    }
  }

  public boolean isArrayQuery() {
    return this.isArrayQuery;
  }

  public void markArrayQuery() {
    this.isArrayQuery = true;
  }

  public void markMultiLevelArray() {
    this.hasMultiLevelArray = true;
  }

  public boolean hasMultiLevelArray() {
    return this.hasMultiLevelArray;
  }
  
  /**
   * Adds a constant node. As the root, a true value makes the built condition empty, while a false
   * value stays in the tree.
   */
  public ConditionImpl always(boolean v) {
    ConditionNode condNode = v ? new AlwaysTrueCondition(this) : new AlwaysFalseCondition(this);
    addAlwaysCondition(condNode);
    return this;
  }

  /**
   * An empty condition never needs the table; otherwise the screener walks the tree against the
   * indexed and included fields.
   */
  public boolean requiresTable(List<IndexFieldDesc> indexedFields, Collection<IndexFieldDesc> includedFields) {
    if (root != null && !root.isEmpty()) {
      ElementAndScreener elementAndScreener = new ElementAndScreener(indexedFields, includedFields);
      root.elementAndScreen(elementAndScreener);
      // The table is required when the condition is not safe to evaluate on the index alone.
      return !elementAndScreener.isSafeForIndex();
    }
    return false;
  }

	/**
	* Clones a Query Condition for index queries by re-parsing its JSON form
	* and marking the result as an index condition.
	*/ 	
  public QueryCondition cloneForIndexQuery() {
    // The copy comes from re-parsing the JSON text, so it has a new tree and default partition
    // keys. Only useIdxFieldsTill is carried over and indexCondition is set. The cast expects the
    // parser to return a ConditionImpl.
    String jsonCondition = asJsonString();
    QueryCondition queryCond = new ConditionParser().parseCondition(jsonCondition);
    ConditionImpl queryCondImpl = (ConditionImpl) queryCond;
    queryCondImpl.indexCondition = true;
    queryCondImpl.setUseIdxFieldTill(this.useIdxFieldsTill);
    return queryCond;
  }

}
