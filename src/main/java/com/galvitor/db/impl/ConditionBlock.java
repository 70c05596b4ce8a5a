/*
 * Represents one interior node of a condition tree, joining child condition nodes with "and", "or"
 * or "elementAnd". An elementAnd block means every child must match the same array element under a
 * prefix path. Each operation recurses over the children and combines their results: text, tree,
 * JSON and SQL rendering, building a serialized filter-list descriptor, merging row key ranges,
 * pruning, visiting, preparing, and building array-filter transformers. The blocks share state
 * through the top-level condition inherited from ConditionNode, which holds the partition keys, a
 * field path stack and a one-shot top-elementAnd flag. prepare and visit keep their push and pop
 * calls paired around the child recursion.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Dbfilters.ArrayElementFilterProto.OpTypeProto;
import com.galvitor.fs.proto.Dbfilters.FilterListProto;
import com.galvitor.fs.proto.Dbfilters.FilterListProto.OperatorProto;
import com.galvitor.fs.proto.Dbfilters.FilterMsg;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.utils.IndentingStringBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.annotation.API;

@API.Internal
class ConditionBlock extends ConditionNode {
  /**
   * Each block kind carries its filter-list operator and its array-element op type. elementAnd has
   * no filter-list operator, so toOperatorProto throws for it.
   */
  enum BlockType {
    and ("and", OperatorProto.MUST_PASS_ALL, OpTypeProto.MUST_PASS_ALL_ANY_ELEMENT),
    or  ("or", OperatorProto.MUST_PASS_ONE, OpTypeProto.MUST_PASS_ONE),
    elementAnd ("elementAnd", null /* shouldn't be in filter-tree */, OpTypeProto.MUST_PASS_ALL_SAME_ELEMENT);

    private final String name;
    private final OperatorProto operatorProto;
    private final OpTypeProto opTypeProto;
    /* The logical connector shown between children, e.g. " and ".
     * To avoid recreating the string repeatedly, a prebuilt string is maintained.
     */
    private final String logicalConnector;

    /**
     * The connector is built once from the name, so "or" is stored as " or ".
     */
    BlockType(String name, OperatorProto operatorProto, OpTypeProto opTypeProto) {
      this.name = name;
      this.operatorProto = operatorProto;
      this.opTypeProto = opTypeProto;
      this.logicalConnector = " " + name + " ";
    }

    public String getName() {
      return name;
    }
    /**
     * Only the two filter-list operators map back, so this never returns elementAnd.
     */
    static BlockType fromOperatorProto(OperatorProto operatorProto) {
      switch (operatorProto) {
      case MUST_PASS_ONE:
        return or;
      case MUST_PASS_ALL:
        return and;
      default:
        throw new IllegalArgumentException("unrecognized OperatorProto value " + operatorProto);
      }
    }
    /* elementAnd is not an actual logical operator. */
    boolean isLogicalOperator() {
      return this != elementAnd;
    }
    /* elementAnd is displayed as "and" */
    String getAssumedLogicalConnector() {
      if (this == elementAnd) {
        return and.logicalConnector;
      } else {
        return this.logicalConnector;
      }

    }
    /* All the demotions are blocks are explicitly enumerated here
     * so that adding new values will cause "can't demote" errors
     * unless the case statements are updated.
     */
    BlockType demoteArrayType() {
      // Only elementAnd (MUST_PASS_ALL_SAME_ELEMENT) demotes, and it becomes and. Calling this on
      // and (MUST_PASS_ALL_ANY_ELEMENT) or on or throws.
      switch (opTypeProto) {
        case MUST_PASS_ALL_SAME_ELEMENT:
          return and;
        default:
          throw new IllegalArgumentException("Can't demote array filter type " + opTypeProto);
      }
    }

    /**
     * Both "and" kinds round-trip through their op types: SAME_ELEMENT gives elementAnd and
     * ANY_ELEMENT gives and.
     */
    static BlockType fromOpTypeProto(OpTypeProto opTypeProto) {
      switch (opTypeProto) {
        case MUST_PASS_ALL_SAME_ELEMENT:
          return elementAnd;
        case MUST_PASS_ALL_ANY_ELEMENT:
          return and;
        case MUST_PASS_ONE:
          return or;
        default:
          throw new IllegalArgumentException("unrecognized OpTypeProto value" + opTypeProto);
      }
    }

    OperatorProto toOperatorProto() {
      // Only elementAnd reaches this throw, because it is the one constant built with a null
      // operatorProto.
      if (operatorProto == null) {
        throw new IllegalArgumentException("No OperatorProto for " + name);
      }
      return operatorProto;
    }

    OpTypeProto toOpTypeProto() {
      return opTypeProto;
    }
  }

  /**
   * type and children are not final because checkAndPrune can replace them with those of a single
   * nested child block.
   */
  private BlockType type;
  private List<ConditionNode> children;
  /**
   * Only treeBuilder reads this flag: it prints the closing bracket only after close() has been
   * called.
   */
  private boolean closed = false; // whether user called close() on block

  /* Field path is non-null if this block represents
   * an ElementAnd around some nested elements.
   */
  private FieldPath prefixPath;
  
  /**
   * isTopEAND is set by createAefTransformer on the first elementAnd block that claims the
   * top-level flag. nestedElemPath is set by expandElementPath when the prefix has more than one
   * array level. Together they decide whether the index table's column-family qualifier names a
   * transformer.
   */
  private boolean isTopEAND = false;
  private boolean nestedElemPath = false;

  ConditionBlock(BlockType type, ConditionImpl c) {
    this(type, c, null);
  }
  ConditionBlock(BlockType type, ConditionImpl c, FieldPath fieldPath) {
    super(c);
    // A path must be given exactly when the type is elementAnd, so (and, path) and (elementAnd,
    // null) both throw IllegalArgumentException.
    Preconditions.checkArgument((fieldPath != null) == (type == BlockType.elementAnd),
                                "type => %s fieldPath => %s", type, fieldPath);
    this.type = type;
    this.children = Lists.newArrayList();
    this.prefixPath = fieldPath;
  }

  @Override
  protected ConditionBlock clone(ConditionImpl topLevelCondition, Boolean cloneLeafCondition)
  {
    // The shallow super clone copies type, prefix path and flags. The children list is then
    // replaced so the copy does not share it, and each child is cloned against the same new
    // top-level condition.
    ConditionBlock newBlock = (ConditionBlock)super.clone();
    newBlock.setTopLevelCondition(topLevelCondition);

    newBlock.children = Lists.newArrayList();
    for (int i = 0; i < children.size(); i++) {
      newBlock.children.add(children.get(i).clone(topLevelCondition, cloneLeafCondition));
    }

    return newBlock;
  }

  BlockType getType() { return this.type; }

  void add(ConditionNode node) { children.add(node); }

  @Override
  public boolean isEmpty() {
    return children == null || children.size() == 0;
  }

  @Override
  boolean isLeaf() {
    return false;
  }

  /**
   * Returns the live list, so changes made by a caller also change this block.
   */
  List<ConditionNode> getChildren() {
    return children;
  }
  
  @Override
  void addProjections(Set<FieldPath> proj) {
    // Only the children contribute projections to the shared set; the block's own prefix path is
    // not added.
    for (int i = 0; i < children.size(); i++) {
      children.get(i).addProjections(proj);
    }
  }

  @Override
  public String toString() {
    return expressionBuilder(new StringBuilder()).toString();
  }
  @Override
  StringBuilder expressionBuilder(StringBuilder sb) {
    if (type == BlockType.elementAnd) {
      sb.append(type).append('(').append('"').append(prefixPath).append('"')
          .append(',').append(' ');
    } else {
      sb.append('(');
    }
    BlockType displayType = (type == BlockType.elementAnd) ? BlockType.and : type;
    int nChildren = children.size();
    for (int i =0; i< nChildren; i++) {
      children.get(i).expressionBuilder(sb);
      if (i < nChildren -1) {
        sb.append(' ').append(displayType).append(' ');
      }
    }
    sb.append(')');
    return sb;
  }

  @Override
  StringBuilder treeBuilder(StringBuilder sb, int level) {
    // The indent is taken from the incoming level before the increment. Each child line gets
    // 2*level spaces and the child itself renders at level+1. The closing bracket sits two spaces
    // further left.
    int indent = 2 * level;
    level++;
    sb.append(type).append(" [");
    for (ConditionNode node : children) {
      sb.append('\n');
      indent(sb, indent);
      node.treeBuilder(sb, level);
    }
    if (closed) {
      sb.append('\n');
      indent(sb, indent - 2).append(']');
    }
    return sb;
  }

  @Override
  StringBuilder jsonBuilder(StringBuilder sb) {
    // An "and" block renders as {"$and":[A, B]}. An elementAnd with prefix p renders as
    // {"$elementAnd":{"p":[A, B]}}, which needs the extra closing brace.
    boolean elementAnd = type == BlockType.elementAnd;

    sb.append('{').append('"').append('$').append(type).append('"').append(':');
    if (elementAnd) {
      sb.append('{').append('"').append(prefixPath).append('"').append(':');
    }

    sb.append('[');
    for (ConditionNode node : children) {
      node.jsonBuilder(sb).append(',').append(' ');
    }
    // Removes the ", " left after the last child. This is skipped when there are no children, so
    // the "[" is not cut off.
    if (children.size() > 0) {
      sb.delete(sb.length() - 2, sb.length());
    }
    sb.append(']').append('}');
    if (elementAnd) {
      sb.append('}');
    }
    return sb;
  }

  /**
   * Unions the child's family-to-field-paths map into the block's map, creating a sorted set the
   * first time a family id is seen. getDescriptor repeats this same merge inline.
   */
  static void gatherChildFamilyFieldPaths(Map<Integer, Set<FieldPath>> blockFamilyFieldPathsMap, ConditionDescriptor child) {
    Map<Integer, ? extends Set<FieldPath>> childFamilyFieldPathsMap = child.getFamilyFieldPathsMap();
    for (Entry<Integer, ? extends Set<FieldPath>> childFamilyFieldPathsEntry : childFamilyFieldPathsMap.entrySet()) {
      Integer familyId = childFamilyFieldPathsEntry.getKey();
      Set<FieldPath> set = blockFamilyFieldPathsMap.get(familyId);
      if (set == null) {
        blockFamilyFieldPathsMap.put(familyId, set = Sets.newTreeSet());
      }
      set.addAll(childFamilyFieldPathsEntry.getValue());      
    }
  }
  /**
   * The helper must return exactly one family entry for the prefix. A null result or a map of any
   * other size throws IllegalStateException, and otherwise that single entry's key is the family
   * id.
   */
  static int getFamilyIdOfPrefix(BiMap<FieldPath, Integer> pathIdMap, FieldPath prefixPath) {
    Map<Integer, FieldPath> idMap = MapRDBTableImplHelper.getOneCFQualifier(prefixPath, pathIdMap, true);
    if (idMap == null) {
      throw new IllegalStateException("Could not find column family for " + prefixPath);
    }
    if (idMap.size() != 1) {
      throw new IllegalStateException("Unexpected column family lookup for " + prefixPath + " : " + idMap);
    }
    Iterator<Entry<Integer, FieldPath>> mapIter = idMap.entrySet().iterator();
    Entry<Integer, FieldPath> mapEntry = mapIter.next();
    return mapEntry.getKey().intValue();
  }
  @Override
  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap, MapRDBIndexImplWrapper idxWrapper) {
    FilterListProto.Builder builder = FilterListProto.newBuilder();
    // Only an "and" block gets MUST_PASS_ALL; "or" and elementAnd both get MUST_PASS_ONE here.
    builder.setOperator(type == BlockType.and ? OperatorProto.MUST_PASS_ALL : OperatorProto.MUST_PASS_ONE);
    /* The block's fieldPathsMap is the union of the fieldPaths
     * required by each of the child filters.
     */
    Map<Integer, Set<FieldPath>> blockFamilyFieldPathsMap = Maps.newHashMap();
    for (ConditionNode filter : children) {
      ConditionDescriptor child = filter.getDescriptor(pathIdMap, idxWrapper);
      // A child with no descriptor adds neither a filter message nor field paths to the block.
      if (child == null) {
        continue;
      }
      builder.addFilters(child.getFilterMsg());
      Map<Integer, ? extends Set<FieldPath>> childFamilyFieldPathsMap = child.getFamilyFieldPathsMap();
      for (Entry<Integer, ? extends Set<FieldPath>> childFamilyFieldPathsEntry : childFamilyFieldPathsMap.entrySet()) {
        Integer familyId = childFamilyFieldPathsEntry.getKey();
        Set<FieldPath> set = blockFamilyFieldPathsMap.get(familyId);
        if (set == null) {
          blockFamilyFieldPathsMap.put(familyId, set = Sets.newTreeSet());
        }
        set.addAll(childFamilyFieldPathsEntry.getValue());
      }
    }
    // The filter list is serialized into a FilterMsg tagged with HASH_OF_FILTER_LIST, and it
    // travels with the merged field paths.
    FilterMsg filterMsg = FilterMsg.newBuilder()
        .setId(HASH_OF_FILTER_LIST)
        .setSerializedState(builder.build().toByteString()).build();
    return new ConditionDescriptor(filterMsg, blockFamilyFieldPathsMap);
  }

  @Override
  List<List<RowkeyRange>> getRowkeyRanges() {
    // Algorithm for figuring out the rowkey ranges for a tree of
    // "and" and "or" nodes.
    if (children.size() == 0) {
      // A block with no children reports the default list of range lists from getLLRR.
      return getLLRR();
    }
    // Start with the first child node range list
    List<List<RowkeyRange>> nodeRanges = children.get(0).getRowkeyRanges();
    // Folds from the left, so three children give merge(merge(c0, c1), c2).
    for (int i=1; i<children.size(); i++) {
      List<List<RowkeyRange>> nextNodeRanges = children.get(i).getRowkeyRanges();
      nodeRanges = mergeNodeRanges(nodeRanges, nextNodeRanges);
    }
    return nodeRanges;
  }

  ConditionBlock close() {
    this.closed = true;
    return this;
  }

  @Override
  boolean checkAndPrune(OptimizationMode optimizeMode) {
    ConditionNode child = null;

    if (optimizeMode == OptimizationMode.OptimizeNone) {
      return false;
    }

    if (type == BlockType.and) {
      Iterator<ConditionNode> itr = this.children.iterator();
      while (itr.hasNext()) {
        child = itr.next();
        if (child.checkAndPrune(optimizeMode) ||
            child instanceof AlwaysTrueCondition) {
          itr.remove();
        }
      }
    }
    if (this.children.size() == 1 &&
        !this.children.get(0).isLeaf() && type != BlockType.elementAnd) {
      ConditionBlock rootBlock = (ConditionBlock)this.children.get(0);
      this.children = rootBlock.children;
      this.type = rootBlock.type;
      this.prefixPath = rootBlock.prefixPath;
    }

    return this.children.size() == 0;
  }

  // left > right
  private static boolean gt(byte[] left, byte[] right) {
    return Bytes.compareTo(left, right) > 0;
  }

  // left >= right
  private static boolean ge(byte[] left, byte[] right) {
    return Bytes.compareTo(left, right) >= 0;
  }

  // left < right
  private static boolean lt(byte[] left, byte[] right) {
    return Bytes.compareTo(left, right) < 0;
  }

  // left <= right
  private static boolean le(byte[] left, byte[] right) {
    return Bytes.compareTo(left, right) <= 0;
  }

  // Returns the intersection of two rowkey ranges.
  // If two ranges don't overlap, return null.
  private RowkeyRange getIntersection(RowkeyRange a, RowkeyRange b) {
    final byte[] aStartRow = a.getStartRow();
    final byte[] aStopRow = a.getStopRow();
    final byte[] bStartRow = b.getStartRow();
    final byte[] bStopRow = b.getStopRow();

    // Cannot have two zero-length rowkey ranges.
    assert(aStartRow.length > 0 || aStopRow.length > 0);
    assert(bStartRow.length > 0 || bStopRow.length > 0);

    // Both left and right sides are unbounded.
    if (aStopRow.length == 0 && bStopRow.length == 0) {
      // When both ranges have no upper bound, the one with the larger start is returned, so [b,)
      // and [d,) give [d,).
      return le(aStartRow, bStartRow) ? b : a;
    }

    // Left bound are unbounded on the right side
    if (aStopRow.length == 0) {
      return le(bStopRow, aStartRow) ? null :
        new RowkeyRange(Bytes.maxOfStartRows(aStartRow, bStartRow), bStopRow);
    }

    // right bound are unbounded on the right side
    if (bStopRow.length == 0) {
      return le(aStopRow, bStartRow) ? null :
        new RowkeyRange(Bytes.maxOfStartRows(aStartRow, bStartRow), aStopRow);
    }

    // They don't overlap.
    if (le(aStopRow, bStartRow) || le(bStopRow, aStartRow)) {
      return null;
    }

    final byte[] startRow = Bytes.maxOfStartRows(aStartRow, bStartRow);
    final byte[] stopRow = Bytes.minOfStopRows(aStopRow, bStopRow);
    return new RowkeyRange(startRow, stopRow);
  }

  // Takes intersection of rowkey ranges
  private List<RowkeyRange>
  mergeAndRanges(List<RowkeyRange> as, List<RowkeyRange> bs) {
    // FALSE AND x = FALSE for all x
    if (as.size() == 0) return as;
    if (bs.size() == 0) return bs;

    // TRUE AND x = x, for all x
    if (as == FULL_TABLE_RANGE) return bs;
    if (bs == FULL_TABLE_RANGE) return as;

    List<RowkeyRange> merged = new ArrayList<RowkeyRange>();

    // After each intersection the sweep advances whichever range ends first; an unbounded stop
    // counts as ending last, and equal stops advance both. For as=[a,c),[e,g) and bs=[b,f): step
    // one gives [b,c) and i advances, since c<f. Step two gives [e,f) and j advances, since g>f.
    // The loop then ends with [b,c),[e,f).
    for (int i = 0, j = 0; i < as.size() && j < bs.size(); ) {
      RowkeyRange a = as.get(i);
      RowkeyRange b = bs.get(j);
      final byte[] aStopRow = a.getStopRow();
      final byte[] bStopRow = b.getStopRow();

      RowkeyRange range = getIntersection(a, b);
      if (range != null) {
        merged.add(range);
      }

      if (aStopRow.length > 0 &&
          (bStopRow.length == 0 || lt(aStopRow, bStopRow))) {
        i++;
      } else if ((aStopRow.length == 0 && bStopRow.length > 0) ||
          gt(aStopRow, bStopRow)) {
        j++;
      } else {
        i++;
        j++;
      }
    }

    return merged;
  }

  // For "and", take intersection of corresponding rowkey ranges
  private List<List<RowkeyRange>>
  mergeAndRangeLists(List<List<RowkeyRange>> as, List<List<RowkeyRange>> bs) {
    // There is one range list per partition key and at least one in total. Both inputs must hold
    // that many lists.
    final int nPartitionKeys = this.topLevelCondition.getPartitionKeys().size();
    final int rowkeyRangeArraySize =  Math.max(nPartitionKeys, 1);

    List<List<RowkeyRange>> llrr = new ArrayList<List<RowkeyRange>>(rowkeyRangeArraySize);
    for (int i = 0; i < rowkeyRangeArraySize; i++) {
      llrr.add(mergeAndRanges(as.get(i), bs.get(i)));
    }
    return llrr;
  }

  private RowkeyRange
  getUnionOfIntersectingRanges(RowkeyRange a, RowkeyRange b) {
    final byte[] aStartRow = a.getStartRow();
    final byte[] aStopRow = a.getStopRow();
    final byte[] bStartRow = b.getStartRow();
    final byte[] bStopRow = b.getStopRow();

    // The union is the hull of the two ranges: the smaller start and the larger stop.
    final byte[] startRow = Bytes.minOfStartRows(aStartRow, bStartRow);
    final byte[] stopRow = Bytes.maxOfStopRows(aStopRow, bStopRow);

    // Arrays compare by reference here, so a or b is returned only when the min/max helpers handed
    // back that range's own arrays. appendToRangeList then sees "no change" by identity.
    if (aStartRow.equals(startRow) && aStopRow.equals(stopRow)) {
      return a;
    } else if (bStartRow.equals(startRow) && bStopRow.equals(stopRow)) {
      return b;
    }

    return new RowkeyRange(startRow, stopRow);
  }

  // assumes right.getStartRow() >= left.getStartRow()
  private boolean
  areIntersectingRanges(RowkeyRange left, RowkeyRange right) {
    final byte[] leftStop = left.getStopRow();
    final byte[] rightStart = right.getStartRow();

    // left stop row is unbounded && right's start row is bounded
    return leftStop.length == 0 && rightStart.length > 0 ||
        ge(leftStop, rightStart);
  }

  private void
  appendToRangeList(List<RowkeyRange> merged, RowkeyRange nextRange) {
    int size = merged.size();
    final RowkeyRange last = size > 0?merged.get(size - 1):null;

    // Merging only with the last entry works because callers append ranges in start-row order.
    if (last != null && areIntersectingRanges(last, nextRange)) {
      RowkeyRange union = getUnionOfIntersectingRanges(last, nextRange);
      if (union != last) {
        merged.set(size - 1, union);
      }
    } else {
      merged.add(nextRange);
    }
  }

  // Takes union of rowkey ranges
  private List<RowkeyRange>
  mergeOrRanges(List<RowkeyRange> as, List<RowkeyRange> bs) {
    // FALSE || x = x for all x
    if (as.size() == 0) return bs;
    if (bs.size() == 0) return as;

    // TRUE || x = TRUE, for all x
    if (as == FULL_TABLE_RANGE) return as;
    if (bs == FULL_TABLE_RANGE) return bs;

    List<RowkeyRange> merged = new ArrayList<RowkeyRange>();

    // Ranges are appended in order of their start rows, merging overlaps.
    for (int i = 0, j = 0; i < as.size() || j < bs.size();) {
      RowkeyRange a, b;

      if (i < as.size() && j < bs.size()) {
        a = as.get(i);
        b = bs.get(j);

        final byte[] aStartRow = a.getStartRow();
        final byte[] bStartRow = b.getStartRow();

        if (lt(aStartRow, bStartRow)) {
          appendToRangeList(merged, a);
          i++;
        } else {
          appendToRangeList(merged, b);
          j++;
        }
      } else if (i == as.size()) {
        while(j < bs.size()) {
          appendToRangeList(merged, bs.get(j++));
        }
        break;
      } else {
        while(i < as.size()) {
          appendToRangeList(merged, as.get(i++));
        }
        break;
      }
    }

    return merged;
  }

  // For "or", take union of corresponding rowkey ranges
  private List<List<RowkeyRange>>
  mergeOrRangeLists(List<List<RowkeyRange>> as, List<List<RowkeyRange>> bs) {
    final int nPartitionKeys = this.topLevelCondition.getPartitionKeys().size();
    final int rowkeyRangeArraySize =  Math.max(nPartitionKeys, 1);

    List<List<RowkeyRange>> llrr = new ArrayList<List<RowkeyRange>>(rowkeyRangeArraySize);
    for (int i = 0; i < rowkeyRangeArraySize; i++) {
      llrr.add(mergeOrRanges(as.get(i), bs.get(i)));
    }
    return llrr;
  }

  // Merging rowkey ranges of two child nodes
  private List<List<RowkeyRange>>
  mergeNodeRanges(List<List<RowkeyRange>> leftRanges,
      List<List<RowkeyRange>> rightRanges) {
    // A secondary-index query with no row key condition merges range lists per partition key.
    // Every other query collapses both sides to one range built from the first range of the first
    // list of each side. For [b,f) and [d,h), and gives [d,f) and or gives [b,h).
    List<List<RowkeyRange>> llrr = this.getLLRR();

    ConditionImpl cImpl = this.topLevelCondition;
    if (!cImpl.hasRowKeyCondition() && cImpl.isSecondaryIndexQueryCondition()) {
      switch (this.type) {
        case and:
        case elementAnd:
          return mergeAndRangeLists(leftRanges, rightRanges);

        case or:
          return mergeOrRangeLists(leftRanges, rightRanges);

        default:
          // All three block types are handled above, so this default is not reached for any
          // existing constant.
          assert(false) : this.type + " is not handled.";
      }
      return llrr;
    }

    // The result starts as a single full-table entry and is narrowed only below.
    llrr = new ArrayList<List<RowkeyRange>>(1);
    llrr.add(FULL_TABLE_RANGE);

    // Rowkey ranges are [ start , end ). End is _NOT_ included.
    byte[] startRow = MapRConstants.EMPTY_BYTE_ARRAY;
    byte[] stopRow = MapRConstants.EMPTY_BYTE_ARRAY;

    // Each side must hold at least one list with at least one range, or get(0) throws.
    byte[] leftStartRow = leftRanges.get(0).get(0).getStartRow();
    byte[] leftStopRow  = leftRanges.get(0).get(0).getStopRow();
    byte[] rightStartRow = rightRanges.get(0).get(0).getStartRow();
    byte[] rightStopRow  = rightRanges.get(0).get(0).getStopRow();

    switch (this.type) {
      case and:
      case elementAnd:
        startRow = Bytes.maxOfStartRows(leftStartRow, rightStartRow);
        stopRow = Bytes.minOfStopRows(leftStopRow, rightStopRow);
        break;

      case or:
        startRow = Bytes.minOfStartRows(leftStartRow, rightStartRow);
        stopRow = Bytes.maxOfStopRows(leftStopRow, rightStopRow);
        break;

      default:
        throw new IllegalStateException(this.type + " is not handled.");
    }

    // if either start or stop row is not EMPTY, then there is a
    // range to scan on rowkey. Otherwise, we want to scan the whole
    // table.
    if (startRow != MapRConstants.EMPTY_BYTE_ARRAY ||
        stopRow  != MapRConstants.EMPTY_BYTE_ARRAY) {
      llrr.set(0, ImmutableList.of(new RowkeyRange(startRow, stopRow)));
    }
    return llrr;
  }

  @Override
  void visit(ConditionVisitor visitor) {
    // Children are visited before the operator is reported. An elementAnd first reports its prefix
    // field, resolved against the path stack, and pushes the prefix so children resolve under it.
    // The prefix counts as one extra argument, so an elementAnd with two children reports an arity
    // of 3. The pop comes before the operator call.
    int additionalArgs = 0;
    FieldPathStack fpStack = this.topLevelCondition.getFpStack();

    if (type == BlockType.elementAnd) {
      visitor.field(prefixPath, fpStack.getPath(prefixPath), true);
      fpStack.push(prefixPath);
      additionalArgs++;
    }

    for (ConditionNode node : children) {
      node.visit(visitor);
    }
    
    if (type == BlockType.elementAnd) {
      fpStack.pop();
    }

    visitor.operator(type.getName(), children.size() + additionalArgs,  this);
  }

  @Override
  boolean hasRowKeyCondition() {
    // Returns true as soon as any child has a row key condition; with no children the result is
    // false.
    for (ConditionNode node : children) {
      if (node.hasRowKeyCondition()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public AefTransformer createAefTransformer(MapRDBIndexImplWrapper idxWrapper) {
    // The shared flag is consumed by the first elementAnd reached in this pre-order walk. It is
    // cleared before the children are processed, so nested elementAnd blocks cannot also claim it.
    if ((type == BlockType.elementAnd) && this.topLevelCondition.isTopEAND[0]) {
      // mark it as top elementAnd before processing children
      this.topLevelCondition.isTopEAND[0] = false;
      isTopEAND = true;
    }
    
    int nChildren = this.children.size();
    // With no children the list stays null, and it is passed on as-is to the transformer.
    ArrayList<AefTransformer> childTransformers = nChildren == 0
        ? null : new ArrayList<AefTransformer>(children.size());
    for (ConditionNode cNode: this.children) {
      AefTransformer aefTransformer = cNode.createAefTransformer(idxWrapper);
      childTransformers.add(aefTransformer);
    }

    // For normal and/or blocks, the AND/OR operator applies to the child transformers.
    // For ElementAND blocks, these child conditions are members of an element array
    // that start from the field path represented by this block.
    if (type != BlockType.elementAnd) {
      AefTransformer thisTransformer = new AefTransformer(this, this.type, childTransformers);
      return thisTransformer;
    }

    // The index table is passed only when a wrapper exists; otherwise names stay as plain path
    // text.
    AefTransformer lastTransformer = expandElementPath(
        prefixPath.toString(), childTransformers, idxWrapper == null?null:idxWrapper.indexTable);
    return lastTransformer;
  }
  /* The caller is responsible for checking and handling non-array cases.
   */
  private AefTransformer
  expandElementPath(String arrayPath, ArrayList<AefTransformer> childTransformers,
      MapRDBIndexImpl indexTable) {
    // Each call peels off one array level: the name before the first '[', then "[]" and any
    // following '.'. For "a[].b[]" the first call takes "a" and recurses on "b[]". That inner call
    // takes "b" with nothing left and builds the innermost transformer over the children, which
    // "a" then wraps. A path with no '[' makes substring(0, -1) throw.
    int firstOpen = arrayPath.indexOf('[');
    String arrayName = arrayPath.substring(0, firstOpen);
    // Typical arraypaths: "arrayname[]" ; "first.second[].subfield1.subfield2[]"
    // Skip past "[]" and a following '.', if any.
    int toRemove = firstOpen + 2;
    if (arrayPath.length() > toRemove &&
        arrayPath.charAt(toRemove) == '.') {
      toRemove++;
    }
    String remainingArrayPath = arrayPath.substring(toRemove, arrayPath.length());
    
    // The flag is set on this block at the first level that has a remainder. By the time the
    // innermost level of a multi-level path is built it is already true, so the qualifier form is
    // used there only for single-level paths.
    if (!remainingArrayPath.isEmpty()) {
      nestedElemPath = true;
    }
    
    if (remainingArrayPath.isEmpty()) {
      AefTransformer lastTransformer = null;
      if ((indexTable != null) && isTopEAND && !nestedElemPath) {
        lastTransformer = new AefTransformer(indexTable.fieldPathToCFIdQual(arrayName),
            OpTypeProto.MUST_PASS_ALL_SAME_ELEMENT, childTransformers);
      } else {
        lastTransformer = new AefTransformer(arrayName, OpTypeProto.MUST_PASS_ALL_SAME_ELEMENT,
            childTransformers);
      }
      return lastTransformer;
    }
    
    AefTransformer childTransformer =
        expandElementPath(remainingArrayPath,  childTransformers, indexTable);

    AefTransformer lastTransformer = null;
    // An empty name arises from directly nested arrays. For "a[][]" the remainder "[]" yields the
    // name "", and that level keeps the plain empty name.
    if ((indexTable != null) && isTopEAND && !arrayName.isEmpty()) {
      lastTransformer = new AefTransformer(indexTable.fieldPathToCFIdQual(arrayName),
          OpTypeProto.MUST_PASS_ALL_SAME_ELEMENT, childTransformer);
    } else {
      lastTransformer = new AefTransformer(arrayName, OpTypeProto.MUST_PASS_ALL_SAME_ELEMENT,
          childTransformer);
    }
    return lastTransformer;
  }
  @Override
  public boolean equals(Object o) {
    // Children are compared without regard to order, so (A and B) equals (B and A). Each child
    // must find an equal entry still in a hash-set copy of the other's children, and nothing may
    // be left over.
    if (o == this) {
      return true;
    }
    if (!super.equals(o)) {
      return false;
    }
    ConditionBlock other = (ConditionBlock) o;
    if (prefixPath == null) {
      if (other.prefixPath != null) {
        return false;
      }
    } else if (other.prefixPath == null) {
      return false;
    } else if (!prefixPath.equals(other.prefixPath)) {
      return false;
    }
    if (type != other.type) {
      return false;
    }
    if (children == null) {
      if (other.children != null) {
        return false;
      }
    } else if (other.children == null) {
      return false;
    } else if (children.size() != other.children.size()) {
      return false;
    } else {
      HashSet<ConditionNode> otherChildren = new HashSet<>(other.children);
      int nFound = 0;
      for (ConditionNode childNode:children) {
        for (ConditionNode otherChild:otherChildren) {
          if (childNode.equals(otherChild)) {
            // The break right after remove stops the loop from iterating over the set it just
            // changed.
            otherChildren.remove(otherChild);
            nFound++;
            break;
          }
        }
      }
      if (nFound != children.size() || otherChildren.size() > 0) {
        return false;
      }
    }
    return true;
  }
  /* Only interested in retrieving the prefix path for screening pruning mainly */
  public FieldPath getPrefixPath() {
    // Non-null only for elementAnd blocks, as the constructor check ensures and checkAndPrune
    // preserves.
    return this.prefixPath;
  }
  
  /* before executing a plan, need to run a transform over the tree */
  @Override
  void prepare(FieldPathStack fieldPathStack, CorrelationTracker correlationTracker) {
    // The prefix path is pushed so children resolve nested paths beneath it. An elementAnd marks
    // the top-level condition as an array query, and also as multi-level when its path has several
    // array levels. elementAnd and "or" blocks are pushed on the correlation tracker; "and" pushes
    // null. Every push is undone after the children, in reverse order.
    if (this.children == null) {
      return;
    }
    
    if (this.prefixPath != null) {
      fieldPathStack.push(this.prefixPath);
    }
    ConditionNode pushedNode;
    if (this.type == ConditionBlock.BlockType.elementAnd) {
      pushedNode = this;
      topLevelCondition.markArrayQuery();

      String complexPathStr = this.prefixPath.asPathString();
      boolean isMultiLevel = CorrelationTracker.hasMultiLevelArray(complexPathStr);
      if (isMultiLevel) {
        topLevelCondition.markMultiLevelArray();
      }
    } else if (this.type == ConditionBlock.BlockType.or) {
      pushedNode = this;
    } else {
      pushedNode = null;
    }

    correlationTracker.push(pushedNode);
    
    for (final ConditionNode childNode:this.children) {
      childNode.prepare(fieldPathStack, correlationTracker);
    }
    
    correlationTracker.pop(pushedNode);
    
    if (this.prefixPath != null) {
      fieldPathStack.pop();
    }
  }

  @Override
  public void appendSqlArrayCondition(IndentingStringBuilder sb, String tableAlias, String fieldAlias) {
    if (children == null) {
      return;
    }
    sb.append('(');
    /* "or" will just be "or" */
    String logicalOp = this.type.getAssumedLogicalConnector();

    boolean isFirst = true;
    for (final ConditionNode childNode:children) {
      if (isFirst == false) {
        sb.append(logicalOp);
      }
      isFirst = false;
      childNode.appendSqlArrayCondition(sb, tableAlias, fieldAlias);
    }
    sb.append(')');
   }

  @Override
  public void elementAndScreen(ElementAndScreener elementAndScreener) {
    // An elementAnd is pushed before its children are screened and popped afterwards, so the
    // screener sees each nested elementAnd inside its enclosing ones.
    if (children == null || children.isEmpty()) {
      return;
    }
    if (this.type == BlockType.elementAnd) {
      elementAndScreener.pushElementAnd(this);
    }

    for (final ConditionNode condNode:children) {
      condNode.elementAndScreen(elementAndScreener);
    }
    
    if (this.type == BlockType.elementAnd) {
      elementAndScreener.popElementAnd(this);
    }
  }
}
