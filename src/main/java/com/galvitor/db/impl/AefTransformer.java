package com.galvitor.db.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.db.impl.ConditionBlock.BlockType;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.fs.proto.Dbfilters.ArrayElementFilterProto.ArrayModeProto;
import com.galvitor.fs.proto.Dbfilters.ArrayElementFilterProto.OpTypeProto;
import com.galvitor.utils.CommaSeparated;
import com.galvitor.utils.IndentingStringBuilder;
import com.galvitor.utils.ParentheticalStringBuilder;
import com.galvitor.utils.PrependingStringBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;

/*
 * The AefTransformer allows modification of the tree within a ConditionImpl.
 * It represents the components that matter to executing an
 * ArrayElementFilter, which is the only filter type that contains
 * references to individual array elements.
 */
public class AefTransformer {
  public final static String SHOW_TRANSFORM_NAME =
      "ojai.mapr.query.aeftransformer-show";
  private static final String SHOW_TRANSFORM_DEFAULT = "false";
  /**
   * Read once when the class loads; later changes to the property have no effect.
   */
  private final static boolean SHOW_TRANSFORM =
      Boolean.parseBoolean(System.getProperty(SHOW_TRANSFORM_NAME,
          SHOW_TRANSFORM_DEFAULT));

  public static boolean showTransform() {
    return SHOW_TRANSFORM;
  }

  //
  // Format indicates if
  //   INTERMEDIATE - the tree is in the form produced by the constructor --
  //                  simply a one-to-one mapping with the ConditionBlock tree
  //                  in the original ConditionImpl
  //   SERVER - the tree is in a form appropriate for use by the server; any
  //            common array predicates are factored (where possible) so that
  //            only a single ArrayElementFilter is used to iterate each
  //            array at each scoping level
  //   USER - the tree is in a form intended for display to the user
  enum Format {INTERMEDIATE, USER, SERVER};

  private Format format;

  /*
   * the condition node this transformer was built from, if any
   */
  private ConditionNode cNode;
  /*
   * if children is non-null, it identifies children of this node.
   */
  private final ArrayList<AefTransformer> children;
  /*
   * blockType is the type of this node, used to identify the type
   * of the condition node if it is not a leaf, or to identify the operator
   * to apply to the children if this is a virtual parent representing
   * an array with a common arrayName.
   */
  private final ConditionBlock.BlockType blockType;
  /*
   * arrayName is the name of the array being iterated, or null if this
   * node doesn't name an array.
   */
  private String arrayName;
  /*
   * arrayMode is the mode (ARRAY_ITERATE, ARRAY_PASSTHROUGH, or
   * ARRAY_DEFINED_ELEMENTS) for this filter, or null if none has been set.
   */
  private ArrayModeProto arrayMode;
  /*
   * opType indicates the operator to apply to the elements of the array.
   */
  private OpTypeProto opType;

  private boolean innermostDimension = false;

  /*
   * Use this with a single non-null ConditionNode if we have not yet
   * done any transformation.
   */
  public AefTransformer(ConditionNode cNode) {
    this(cNode, null, null);
  }

  /*
   * If cNode is a ConditionBlock, its type and prefix path define this
   * node, and its children are used unless childTransformers is given.
   * Otherwise blockType and childTransformers are used as passed.
   */
  public AefTransformer(ConditionNode cNode, BlockType blockType,
      ArrayList<AefTransformer> childTransformers) {
    // A non-null children list is what makes a node a condition block or array condition, so an
    // empty list is rejected.
    Preconditions.checkArgument((childTransformers == null) ||
        (childTransformers.size() > 0),
        "childTransformers must be null, or a non-empty List<>");
    this.cNode = cNode;
    if (cNode == null || cNode.isLeaf()) {
      this.blockType = blockType;
      children = childTransformers;
      arrayName = null;
      arrayMode = null;
      opType = null;
    } else {
      /*
       * override whatever was sent in:  ConditionBlock was not a leaf, so
       * it represents a parenthesized block
       */
      ConditionBlock block = (ConditionBlock)cNode;
      this.blockType = block.getType();
      opType = this.blockType.toOpTypeProto();
      FieldPath prefixPath = block.getPrefixPath();
      if (prefixPath != null) {
        arrayName = prefixPath.toString();
        arrayMode = ArrayModeProto.ARRAY_ITERATE;
      } else {
        arrayName = null;
        arrayMode = null;
      }
      // Given child transformers take precedence over the block's own children.
      if (childTransformers != null) {
        children = childTransformers;
      } else {
        List<ConditionNode> blockChildren = block.getChildren();
        if (blockChildren == null) {
          children = null;
        } else {
          children = new ArrayList<AefTransformer>(blockChildren.size());
          for (ConditionNode childNode : blockChildren) {
            children.add(new AefTransformer(childNode));
          }
        }
      }
    }
    format = Format.INTERMEDIATE;
  }

  /*
   * Wraps a single child in a virtual array-iterating parent with no
   * array name, using MUST_PASS_ALL_ANY_ELEMENT.
   */
  public AefTransformer(AefTransformer childTransformer) {
    this(null, OpTypeProto.MUST_PASS_ALL_ANY_ELEMENT, childTransformer);
  }

  /*
   * Creates a modifiable (grow-able) list holding a single element --
   * Collections.singletonList would be immutable.
   */
  private static <T> ArrayList<T> makeListOfOne(T t) {
    // Capacity of one; the list is later changed in place.
    ArrayList<T> newList = new ArrayList<T>(1);
    newList.add(t);
    return newList;
  }

  /*
   * Use this to build a parent of a sub-list that is shielded by an array
   * of some type
   */
  public AefTransformer(String arrayName, OpTypeProto opType,
      AefTransformer childTransformer) {
    this(arrayName, opType, makeListOfOne(childTransformer));
  }

  /*
   * Builds an array-iterating parent over the given children.
   */
  public AefTransformer(String arrayName, OpTypeProto opType,
      ArrayList<AefTransformer> childTransformers) {
    // Every array-iterating parent needs an operator.
    Preconditions.checkNotNull(opType, "opType can't be null");
    this.cNode = null;
    this.blockType = ConditionBlock.BlockType.fromOpTypeProto(opType);
    this.children = childTransformers;
    this.arrayName = arrayName;
    arrayMode = ArrayModeProto.ARRAY_ITERATE;
    this.opType = opType;
    format = Format.INTERMEDIATE;
  }
  /**
   * An unnamed iterating node maps to "", so all such virtual parents at one level group under the
   * same key.
   */
  private String getIteratedArray() {
    if (arrayMode == ArrayModeProto.ARRAY_ITERATE) {
      if (arrayName == null) {
        // this is the virtual parent of the top level node
        return "";
      } else {
        return arrayName;
      }
    } else {
      /*
       * includes both child nodes that have no prefix (which are iterated
       * by the array iterator of the parent) as well as nodes that are not
       * array iterated
       */
      return null;
    }
  }
  /*
   * If multiple nodes in this list reference the same array, combine them
   * into a single array filter so that rather than iterating to each
   * element repeatedly, we only iterate once and apply a series of filters.
   */
  private void factorCommonArrayIterators() {
    if (children == null) {
      return;
    }
    // Children are factored first, so grouping here works on already-factored subtrees.
    for (AefTransformer childTransformer : children) {
      childTransformer.factorCommonArrayIterators();
    }
    List<AefTransformer> factoredChildren = new ArrayList<AefTransformer>(children.size());
    //
    // Prefill the hash map so that the number of buckets required is
    // unlikely to change.
    //
    HashMap<String, List<AefTransformer>> aefGroups =
        new HashMap<String, List<AefTransformer>>(children.size());
    for (AefTransformer childTransformer : children) {
      String arrayName = childTransformer.getIteratedArray();
      // elementAnd nodes and children that don't iterate an array are never grouped; they are kept
      // unchanged.
      if ((arrayName == null) || (childTransformer.blockType == BlockType.elementAnd)) {
        factoredChildren.add(childTransformer);
      } else {
        List<AefTransformer> arrayChildren = aefGroups.get(arrayName);
        if (arrayChildren == null) {
          arrayChildren = new ArrayList<AefTransformer>(children.size());
          aefGroups.put(arrayName, arrayChildren);
        }
        arrayChildren.add(childTransformer);
      }
    }
    // Groups are appended after the ungrouped children in HashMap order, so the relative order of
    // groups doesn't follow the original child order.
    if (aefGroups.size() > 0) {
      for (Map.Entry<String, List<AefTransformer>> mapEntry : aefGroups.entrySet()) {
        String arrayName = mapEntry.getKey();
        List<AefTransformer> arrayTransforms = mapEntry.getValue();
        // A lone member of a group is kept as it is rather than wrapped in a new parent.
        if (arrayTransforms.size() == 1) {
          factoredChildren.add(arrayTransforms.get(0));
          continue;
        }
        ArrayList<AefTransformer> factoredChildList = new ArrayList<AefTransformer>(arrayTransforms.size());
        for (AefTransformer arrayChildTransform : arrayTransforms) {
          // Each group member iterates the same array, so its children are lifted under one new
          // parent and the member node itself is dropped. For example (a[] x) and (a[] y) becomes
          // one a[] node with children x and y.
          factoredChildList.addAll(arrayChildTransform.children);
        }
        OpTypeProto useType;
        if (opType != null) {
          // When this node requires every condition to hold on the same element, the new common
          // parent uses MUST_PASS_ALL_ANY_ELEMENT instead; any other operator of this node is
          // reused as is.
          if (opType == OpTypeProto.MUST_PASS_ALL_SAME_ELEMENT) {
            useType = OpTypeProto.MUST_PASS_ALL_ANY_ELEMENT;
          } else {
            useType = opType;
          }
        } else {
          // With no opType, the operator comes from the ConditionBlock; any other node kind has no
          // operator to use.
          if (!(cNode instanceof ConditionBlock)) {
            throw new IllegalStateException();
          }
          ConditionBlock cb = (ConditionBlock) cNode;
          BlockType blockType = cb.getType();
          useType = blockType.toOpTypeProto();
        }
        AefTransformer newCommonParent = new AefTransformer(arrayName, useType,
            factoredChildList);
        // The lifted children may now share arrays among themselves, so the new parent is factored
        // again.
        newCommonParent.factorCommonArrayIterators();
        newCommonParent.format = Format.SERVER;
        factoredChildren.add(newCommonParent);
      }
    }
    assert(factoredChildren.size() <= children.size());
    // The child list is replaced in place, which is why every children list must be mutable.
    children.clear();
    children.addAll(factoredChildren);
    format = Format.SERVER;
  }
  private AefTransformer removeSingleChildFilterLists() {
    if (children == null) {
      return this;
    }
    int nChildren = children.size();
    for (int i = 0; i < nChildren; ++i) {
      AefTransformer child = children.get(i);
      AefTransformer newChild = child.removeSingleChildFilterLists();
      if (newChild != child) {
        children.set(i, newChild);
      }
    }
    // Leaves and array-iterating nodes are kept even with one child, since the array node carries
    // the iteration itself.
    if ((this.blockType == null) || (this.arrayMode == ArrayModeProto.ARRAY_ITERATE)) {
      return this;
    }
    // A logical block with one child is equivalent to that child, so the child replaces it.
    if (this.blockType.isLogicalOperator() && (children.size() == 1)) {
      return children.get(0);
    } else {
      return this;
    }
  }
  /*
   * Creates a transformer with no node, block type or children.
   */
  protected AefTransformer() {
    arrayName = null;
    this.blockType = null;
    this.children = null;
    cNode = null;
  }
  /*
   * If true, this represents the sub-list of a parenthesized expression
   * that doesn't iterate an array.
   */
  public boolean isConditionBlock() {
    return ((children != null) && (arrayMode == null));
  }
  /*
   * True if this node has children and an array mode.
   */
  public boolean isArrayCondition() {
    return ((children != null) && (arrayMode != null));
  }
  public ArrayList<AefTransformer> getChildren() {
    return children;
  }
  public String getBlockType() {
    return blockType.getName();
  }
  /**
   * A node with no children is empty when it has no condition node, or when it has an array mode
   * but nothing to filter.
   */
  protected boolean isEmpty() {
    if (children != null) {
      return false;
    }
    if (cNode == null) {
      return true;
    }
    if (arrayMode != null) {
      return true;
    }
    return false;
  }

  /*
   * Stands in for a subtree that contributes no condition; it always
   * returns the shared EMPTY_DESC.
   */
  private static class EmptyTransformer extends AefTransformer {
    @Override
    public ConditionDescriptor getDescriptor(
        final BiMap<FieldPath, Integer> pathIdMap,
        String iteratedArray,
        final MapRDBIndexImplWrapper idxWrapper,
        final int topEANDCf) {
      return ConditionDescriptor.EMPTY_DESC;
    }
  }
  private static final AefTransformer EMPTY_TRANSFORMER = new EmptyTransformer();

  /**
   * Empty subtrees are replaced by the shared EMPTY_TRANSFORMER rather than removed.
   */
  private AefTransformer removeEmptyTransformers() {
    if (children != null) {
      int nChildren = children.size();
      int writeChild = 0;
      for (int readChild = 0; readChild < nChildren; ++readChild) {
        AefTransformer thisChild = children.get(readChild);
        AefTransformer newChild = thisChild.removeEmptyTransformers();
        if (newChild != null) {
          if ((writeChild != readChild) || (newChild != thisChild)) {
            children.set(writeChild, newChild);
          }
          ++writeChild;
        }
      }
      if (writeChild < nChildren) {
        // Removing from the end avoids shifting the remaining elements.
        for (int i = nChildren - 1; i >= writeChild; --i) {
          children.remove(i);
        }
      }
    }
    /*
     * Return the shared empty transformer if we don't have any children
     * and are empty.
     */
    if (((children != null) && (children.size() != 0)) || !isEmpty()) {
      return this;
    }
    // EMPTY_TRANSFORMER is itself empty, so processing it again returns it again.
    return EMPTY_TRANSFORMER;
  }

  /*
   * Marks array-iterating nodes whose children don't iterate a further
   * array level (or that name a nested array) as innermost dimensions,
   * for the server side AEF (Array Element Filter) implementation.
   */
  private void markInnermostDimensions() {
    // Children are marked first, then this iterating node is flagged as innermost if any child
    // doesn't iterate, or if a child iterates a named array. Unnamed iterating children don't set
    // the flag.
    if (children == null || children.isEmpty()) {
      return;
    }
    for (AefTransformer childTransformer : children) {
      childTransformer.markInnermostDimensions();
      if (arrayMode == ArrayModeProto.ARRAY_ITERATE) {
        if (childTransformer.arrayMode != ArrayModeProto.ARRAY_ITERATE) {
          innermostDimension = true;
        } else {
          String childArrayName = childTransformer.arrayName;
          if ((childArrayName != null) && !childArrayName.isEmpty()) {
            if ((arrayName != null) && !arrayName.isEmpty()) {
              innermostDimension = true;
            } else {
              innermostDimension = true;
            }
          }
        }
      } else {
        // A node that doesn't iterate must not name an array.
        assert(arrayName == null) :
          "arrayMode " + arrayMode + " arrayName " + arrayName;
      }
    }
    return;
  }

  /*
   * Converts the tree into the form used by the server: common array
   * iterators are factored, single-child logical blocks are removed,
   * empty transformers are dropped and innermost dimensions are marked.
   */
  @VisibleForTesting
  public AefTransformer toServer() {
    // Factoring runs first because it can leave logical blocks with a single child, which the next
    // step removes. Innermost dimensions are marked last, once the shape is final. The returned
    // root may be a different node than this one.
    factorCommonArrayIterators();
    AefTransformer newTransformer = removeSingleChildFilterLists();
    newTransformer = newTransformer.removeEmptyTransformers();
    newTransformer.markInnermostDimensions();
    return newTransformer;
  }

  public ConditionDescriptor getDescriptor(
      final BiMap<FieldPath, Integer> pathIdMap,
      String iteratedArray,
      final MapRDBIndexImplWrapper idxWrapper,
      final int topEANDCf) {
    Map<Integer, Set<FieldPath>> blockFamilyFieldPathsMap = Maps.newHashMap();

    if (cNode != null) {
      if (blockType == null) {
        assert( cNode.isLeaf() );
        return cNode.getDescriptor(pathIdMap, idxWrapper);
      } else if (blockType.isLogicalOperator() && (iteratedArray == null)) {
        /*
         * A logical block outside of any iterated array becomes a
         * FilterListProto.
         */
        Dbfilters.FilterListProto.Builder builder =
            Dbfilters.FilterListProto.newBuilder()
                .setOperator(blockType.toOperatorProto());
        // process all child nodes
        for (AefTransformer childTransformer : children) {
          ConditionDescriptor child =
              childTransformer.getDescriptor(pathIdMap, iteratedArray,
                  idxWrapper, topEANDCf);
          // Children that yield no descriptor are skipped.
          if (child == null) continue;
          builder.addFilters(child.getFilterMsg());
          ConditionBlock.gatherChildFamilyFieldPaths(blockFamilyFieldPathsMap, child);
        }
        // This id must match the case in fromSerializedState that decodes a FilterListProto.
        Dbfilters.FilterMsg filterMsg = Dbfilters.FilterMsg.newBuilder()
            .setId(ConditionNode.HASH_OF_FILTER_LIST)
            .setSerializedState(builder.build().toByteString())
            .build();
        ConditionDescriptor cd = new ConditionDescriptor(filterMsg,
            blockFamilyFieldPathsMap);
        return cd;
      }
    }
    // Only nodes with children reach this point.
    assert((children != null) && (children.size() > 0));
    ArrayModeProto newArrayMode;
    if (arrayMode != null) {
      newArrayMode = arrayMode;
    } else {
      newArrayMode = ArrayModeProto.ARRAY_PASSTHROUGH;
      arrayMode = newArrayMode;
    }
    Dbfilters.ArrayElementFilterProto.Builder builder =
        Dbfilters.ArrayElementFilterProto.newBuilder().setOp(opType)
            .setArrayMode(newArrayMode);
    String newIteratedArray;
    // A null or empty arrayName means this node iterates the array handed down by its parent.
    if ((arrayName != null) && (arrayName.length() > 0)) {
      newIteratedArray = arrayName;
    } else {
      newIteratedArray = iteratedArray;
    }
    if (innermostDimension) {
      builder.setIsInnermostDimension(true);
    }
    Map.Entry<Integer, FieldPath> cfCol = null;
    // A topEANDCf of -1 means no column family has been chosen yet. The family is taken from the
    // first entry for the iterated array, and every descendant gets that same family id.
    if (topEANDCf == -1) {
      Map<Integer, FieldPath> idMap = MapRDBTableImplHelper
          .getOneCFQualifier(FieldPath.parseFrom(newIteratedArray),
              pathIdMap, true);
      cfCol = idMap.entrySet().iterator().next();
      builder.setFamilyId(cfCol.getKey());
      // At the top array filter the path comes from the family lookup; nested filters use the
      // iterated array name as it stands.
      if ((arrayName != null) && (arrayName.length() > 0)) {
        builder.setArrayFieldPath(cfCol.getValue().toString());
      }
    } else {
      builder.setFamilyId(topEANDCf);
      if ((arrayName != null) && (arrayName.length() > 0)) {
        builder.setArrayFieldPath(newIteratedArray);
      }
    }
    // process all child nodes
    for (AefTransformer childTransformer : children) {
      ConditionDescriptor child;
      if (topEANDCf == -1) {
        child = childTransformer.getDescriptor(pathIdMap,
            newIteratedArray, idxWrapper, cfCol.getKey());
      } else {
        child = childTransformer.getDescriptor(pathIdMap,
            newIteratedArray, idxWrapper, topEANDCf);
      }
      if (child == null) continue;
      builder.addChildFilters(child.getFilterMsg());
      ConditionBlock.gatherChildFamilyFieldPaths(blockFamilyFieldPathsMap, child);
    }
    // This id must match the case in fromSerializedState that decodes an ArrayElementFilterProto.
    Dbfilters.FilterMsg filterMsg = Dbfilters.FilterMsg.newBuilder()
        .setId(ConditionNode.HASH_OF_MULTIVALUE_CONDITION_FILTER)
        .setSerializedState(builder.build().toByteString()).build();
    ConditionDescriptor cd =
        new ConditionDescriptor(filterMsg, blockFamilyFieldPathsMap);
    return cd;
  }

  public void prettyPrint(StringBuilder sb, int depth) {
    // Two spaces per depth, so depth 3 starts with six spaces and then "[3".
    int nSpaces = depth * 2;
    for (int i = 0; i < nSpaces; ++i) {
      sb.append(' ');
    }
    sb.append('[');
    sb.append(depth);
    CommaSeparated cs = new CommaSeparated(sb, "] AEFT(", ")\n");
    if (arrayMode != null) {
      cs.append("arrayMode = " + arrayMode);
    }
    if (innermostDimension) {
      cs.append("innermostDimension");
    }
    if (arrayName != null) {
      cs.append("arrayName = " + arrayName);
    }
    if (blockType != null) {
      cs.append("blockType = " + blockType);
    }
    // Block nodes aren't printed because their children are printed below them.
    if ((cNode != null) && !(cNode instanceof ConditionBlock)) {
      cs.append("cNode = " + cNode.toString());
    }
    if (format != null) {
      cs.append("format = " + format);
    }
    if (opType != null) {
      cs.append("opType = " + opType);
    }
    cs.build();
    if (children != null) {
      for (AefTransformer childTransformer : children) {
        childTransformer.prettyPrint(sb, depth + 1);
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    prettyPrint(sb, 0);
    return sb.toString();
  }

  public static AefTransformer fromSerializedState(final String filterHashCode,
      final ByteString serializedState,
      final boolean inArray,
      ConditionImpl topLevelCondition) {
      ConditionNode node;
      switch(filterHashCode) {
        case ConditionNode.HASH_OF_ID_FILTER:
        case "rk_filter":
        case ConditionNode.HASH_OF_CONDITION_FILTER:
        case ConditionNode.HASH_OF_INDEX_FILTER:
          node = new ConditionLeaf(filterHashCode,
              serializedState, topLevelCondition);
          break;
        case ConditionNode.HASH_OF_FILTER_LIST:
          try {
            Dbfilters.FilterListProto proto =
                Dbfilters.FilterListProto.parseFrom(serializedState);
            Iterable<Dbfilters.FilterMsg> filterMsgList = proto.getFiltersList();
            ConditionBlock newBlock =
                new ConditionBlock(BlockType.fromOperatorProto(proto.getOperator()),
                    topLevelCondition );
            ArrayList<AefTransformer> childTransformers =
                new ArrayList<AefTransformer>(proto.getFiltersCount());
            for (Dbfilters.FilterMsg filter : filterMsgList) {
              final String nodeId = filter.getId();
              final ByteString nodeState = filter.getSerializedState();
              AefTransformer childTransformer =
                  AefTransformer.fromSerializedState(nodeId, nodeState,
                  inArray, topLevelCondition);
              childTransformers.add(childTransformer);
            }
            // The block gets no children of its own; the child transformers passed below carry the
            // subtree.
            newBlock.close();
            AefTransformer newTransformer =
                new AefTransformer(newBlock, newBlock.getType(),
                    childTransformers);
            return newTransformer;
          } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException(e);
          }
        case ConditionNode.HASH_OF_MULTIVALUE_CONDITION_FILTER:
          try {
            Dbfilters.ArrayElementFilterProto proto =
                Dbfilters.ArrayElementFilterProto.parseFrom(serializedState);
            Iterable<Dbfilters.FilterMsg> filterMsgList =
                proto.getChildFiltersList();
            int childCount = proto.getChildFiltersCount();
            ArrayList<AefTransformer> childNodes =
                new ArrayList<AefTransformer>(childCount);
            for (Dbfilters.FilterMsg filter : filterMsgList) {
              final String nodeId = filter.getId();
              final ByteString nodeState = filter.getSerializedState();
              AefTransformer childTransformer =
                  AefTransformer.fromSerializedState(nodeId, nodeState,
                  inArray, topLevelCondition);
              childNodes.add(childTransformer);
            }
            String arrayName;
            // A missing path gives an unnamed array parent.
            if (proto.hasArrayFieldPath()) {
              arrayName = proto.getArrayFieldPath();
            } else {
              arrayName = null;
            }
            AefTransformer newTransformer =
                new AefTransformer(arrayName, proto.getOp(), childNodes);
            // The constructor always sets ARRAY_ITERATE, so a serialized mode such as
            // ARRAY_PASSTHROUGH overrides it here.
            if (proto.hasArrayMode()) {
              newTransformer.arrayMode = proto.getArrayMode();
            }
            return newTransformer;
          } catch (IOException e) {
            throw new IllegalStateException("Failed to decode message", e);
          }
        case ConditionNode.HASH_OF_ALWAYSTRUE_FILTER:
          node = new AlwaysTrueCondition(topLevelCondition);
          break;
        case ConditionNode.HASH_OF_ALWAYSFALSE_FILTER:
          node = new AlwaysFalseCondition(topLevelCondition);
          break;
        default:
          // Any id not listed above is rejected.
          throw new IllegalArgumentException("Unknown filter in the " +
              "serialized message: " + filterHashCode);
      }
      return new AefTransformer(node);
  }

  public boolean isLeaf() {
    return ((cNode != null) && (cNode.isLeaf()));
  }
  /*
   * Applies the array name to each leaf below this node, collecting the
   * resulting transformers in processedChildren.  Non-leaf children have
   * their own array references distributed first; virtual array parents
   * without a name are flattened into processedChildren, adding an extra
   * "[]" dimension when they iterate.
   */
  private void distributeArrayReference(final String arrayName,
      final ArrayList<AefTransformer> processedChildren,
      ConditionImpl topLevelCondition) {
    if (children == null) {
      return;
    }
    int nChildren = children.size();
    int nProcessed = 0;
    for (int readChild = 0; readChild < nChildren; ++readChild) {
      AefTransformer childTransformer = children.get(readChild);
      if (childTransformer.isLeaf()) {
        processedChildren.add(processLeaf(childTransformer, arrayName,
            topLevelCondition));
        ++nProcessed;
      } else {
        AefTransformer newTransformer =
            childTransformer.distributeArrayReferences(topLevelCondition);
        if (newTransformer != childTransformer) {
          if (newTransformer.isLeaf()) {
            processedChildren.add(processLeaf(newTransformer, arrayName,
                topLevelCondition));
            ++nProcessed;
            continue;
          } else {
            children.set(readChild, newTransformer);
          }
        }
        if ((newTransformer.arrayName == null) &&
            (newTransformer.arrayMode == ArrayModeProto.ARRAY_ITERATE) &&
            (newTransformer.opType ==
                OpTypeProto.MUST_PASS_ALL_ANY_ELEMENT)) {
          // An unnamed ANY_ELEMENT iterating child stands for one more array dimension. Its leaves
          // are flattened into processedChildren with "[]" appended, so "a[]" becomes "a[][]".
          newTransformer.distributeArrayReference(arrayName + "[]",
              processedChildren, topLevelCondition);
          ++nProcessed;
        } else if ((newTransformer.arrayName == null) &&
            (newTransformer.arrayMode == null) &&
            (newTransformer.opType == OpTypeProto.MUST_PASS_ALL_ANY_ELEMENT)) {
          // An unnamed non-iterating ANY_ELEMENT child is flattened into processedChildren with
          // the same array name.
          newTransformer.distributeArrayReference(arrayName, processedChildren,
              topLevelCondition);
          ++nProcessed;
        } else {
          ++nProcessed;
          processedChildren.add(newTransformer);
        }
      }
    }
    // Every child must have been handled by exactly one branch above.
    if (nProcessed != nChildren) {
      throw new IllegalStateException();
    }
  }

  /*
   * Apply an array name to the leaf, and then create a derived condition
   * for that array.
   */
  AefTransformer processLeaf(AefTransformer leaf,
      final String arrayName, ConditionImpl topLevelCondition) {
    ConditionLeaf childLeaf = (ConditionLeaf)leaf.cNode;
    String fieldName = childLeaf.getField().toString();
    String childField = arrayName;
    // The field "$" stands for the element itself: with arrayName "a[]", field "$" gives "a[]" and
    // field "b" gives "a[].b".
    if (!fieldName.equals("$")) {
      childField = childField + "." + fieldName;
    }
    ConditionLeaf newLeaf = new ConditionLeaf(FieldPath.parseFrom(childField),
        childLeaf.getOp(), childLeaf.getValue(),
        childLeaf.getComparatorMode(), childLeaf, topLevelCondition);
    return new AefTransformer(newLeaf);
  }

  /*
   * If this node iterates a named array, distribute the array name down
   * to the conditions below it; otherwise recurse into the children.
   */
  private AefTransformer distributeArrayReferences(ConditionImpl topLevelCondition) {
    if (children == null) {
      return this;
    }
    int nChildren = children.size();
    // Nodes requiring the same element keep their structure and only their children are processed.
    if ((opType != OpTypeProto.MUST_PASS_ALL_SAME_ELEMENT) &&
        (arrayName != null) &&
        (arrayMode == ArrayModeProto.ARRAY_ITERATE)) {
      ArrayList<AefTransformer> processedChildren =
          new ArrayList<AefTransformer>(nChildren);
      this.distributeArrayReference(arrayName + "[]", processedChildren,
          topLevelCondition);
      // A single resulting condition replaces this node; otherwise a new block of the same type
      // holds them.
      if (processedChildren.size() == 1) {
        return processedChildren.get(0);
      } else {
        BlockType newBlockType;
        if (blockType != null) {
          newBlockType = blockType;
        } else {
          assert(opType != null);
          newBlockType = BlockType.fromOpTypeProto(opType);
        }
        ConditionBlock newBlock =
            new ConditionBlock(newBlockType, topLevelCondition);
        for (AefTransformer childTransformer : processedChildren) {
          newBlock.add(childTransformer.cNode);
        }
        AefTransformer newTransformer =
            new AefTransformer(newBlock, newBlock.getType(),
                processedChildren);
        return newTransformer;
      }
    } else {
      for (int readChild = 0; readChild < nChildren; ++readChild) {
        AefTransformer childTransformer = children.get(readChild);
        AefTransformer newTransformer =
            childTransformer.distributeArrayReferences(topLevelCondition);
        children.set(readChild, newTransformer);
      }
      return this;
    }
  }

  /*
   * Iterate through children of the same type, merging their sub-lists
   * so an A and B and (C and D) becomes A and B and C and D.
   */
  private void mergeLogicalOperators(QueryCondition topLevelCondition) {
    if (children == null) {
      return;
    }
    // Children are merged first, so nested levels of the same type collapse fully.
    for (AefTransformer childTransformer : children) {
      childTransformer.mergeLogicalOperators(topLevelCondition);
    }
    if (blockType != null) {
      if (blockType.isLogicalOperator()) {
        ArrayList<AefTransformer> newChildren = null;
        ArrayList<AefTransformer> hasMergeable = null;
        int nChildren = children.size();
        // Children are split into those of another type, which are kept first, and those of this
        // type, whose children are appended after. For example [A, (B and C), D] becomes [A, D, B,
        // C].
        for (AefTransformer childTransformer : children) {
          if (childTransformer.blockType != blockType) {
            if (newChildren == null) {
              newChildren = new ArrayList<AefTransformer>(nChildren);
            }
            newChildren.add(childTransformer);
          } else {
            if (hasMergeable == null) {
              hasMergeable = new ArrayList<AefTransformer>(nChildren);
            }
            hasMergeable.add(childTransformer);
          }
        }
        // If nothing matches this block type, the list is left untouched.
        if (hasMergeable == null) {
          return;
        }
        children.clear();
        if (newChildren != null) {
          children.addAll(newChildren);
        } // newChildren may be null
        //
        // Append the child lists of all children that use this node's
        // block type.
        //
        for (AefTransformer mergeableChild : hasMergeable) {
          children.addAll(mergeableChild.children);
        }
      }
    }
  }
  /*
   * Converts a server-form tree back into the client form.
   */
  public AefTransformer toClient(ConditionImpl topLevelCondition) {
    // Array references are distributed before element blocks collapse and logical operators merge.
    AefTransformer newTransform = distributeArrayReferences(topLevelCondition);
    newTransform.collapseElementBlocks();
    newTransform.mergeLogicalOperators(topLevelCondition);
    return newTransform;
  }

  /*
   * Collapses chains of single-child elementAnd blocks without an array
   * name into the parent, appending a "[]" dimension to the array name for
   * each collapsed level.
   */
  private void collapseElementBlocks() {
    if (children == null) {
      return;
    }
    // Each call appends at least one "[]" to arrayName, plus one for each collapsed single-child
    // unnamed elementAnd level. For example "a" with one such level becomes "a[][]".
    if (blockType == BlockType.elementAnd) {
      assert(arrayName != null);
      StringBuilder multiDimensionalArray =
          new StringBuilder(arrayName).append("[]");
      AefTransformer childTransform;
      while (children.size() == 1) {
        childTransform = children.get(0);
        if ((childTransform.blockType == BlockType.elementAnd) &&
            (childTransform.arrayName == null)) {
          multiDimensionalArray.append("[]");
          children.clear();
          children.addAll(childTransform.children);
        } else {
          break;
        }
      }
      arrayName = multiDimensionalArray.toString();
    }
    for (AefTransformer childTransformer : children) {
      childTransformer.collapseElementBlocks();
    }
    return;
  }

  /*
   * Rebuilds the condition tree from this transform, for example after
   * mergeLogicalOperators has regrouped children.
   */
  public ConditionNode toCondition(ConditionImpl topLevelCondition) {
    // Leaves are returned as they are; any other node is rebuilt and stored in cNode, replacing
    // the previous node.
    if ((cNode != null) && (cNode.isLeaf())) {
      return cNode;
    }
    FieldPath arrayPath;
    if (arrayName == null) {
      arrayPath = null;
    } else {
      arrayPath = FieldPath.parseFrom(arrayName);
    }
    ConditionBlock cb = new ConditionBlock(blockType,
        topLevelCondition, arrayPath);
    if (children != null) {
      for (AefTransformer childTransformer : children) {
        ConditionNode childCondition =
            childTransformer.toCondition(topLevelCondition);
        cb.add(childCondition);
      }
    }
    cNode = cb;
    return cb;
  }

  /*
   * For the SQL view, return the unique name related to our flattened
   * array, creating one if needed.
   */
  private String flattenAlias;
  /**
   * The alias is created once per node, so every reference in one query uses the same name.
   */
  private String getFlattenAlias(SqlTransformer sqlTransformer) {
    if (flattenAlias == null) {
      flattenAlias = sqlTransformer.makeUniqueId("f");
    }
    return flattenAlias;
  }

  /*
   * The closest array-iterating ancestor, whose flatten alias is the
   * source of this node's flatten.
   */
  private AefTransformer priorFlatten;
  /*
   * Walk down the children, adding each array-iterating node to the
   * flatten layer for its depth and incrementing the layer below it.
   */
  private void findFlattenTiers(SqlTransformer sqlTransformer,
      AefTransformer priorFlatten, int flattenLayer) {
    // The flatten layer counts array-iterating ancestors, so the top iterating node is layer 0.
    // priorFlatten is the nearest iterating ancestor, null at the top.
    if (arrayMode == ArrayModeProto.ARRAY_ITERATE) {
      this.priorFlatten = priorFlatten;
      priorFlatten = this;
      sqlTransformer.addToFlattenLayer(flattenLayer, this);
      ++flattenLayer;
    }
    if ((children == null) || (children.isEmpty())) {
      return;
    }
    for (AefTransformer childTransformer : children) {
      childTransformer.findFlattenTiers(sqlTransformer, priorFlatten, flattenLayer);
    }
  }

  /*
   * Appends a subquery selecting the _id values that pass this transform,
   * using one nested flatten subquery per array layer.
   */
  public void appendSqlInSubquery(IndentingStringBuilder sb,
      SqlTransformer sqlTransformer) {
    // At least one array-iterating node is required.
    findFlattenTiers(sqlTransformer, null, 0);
    Iterator<List<AefTransformer>> flattenListIter =
        sqlTransformer.flattenLayerIterator();
    if (!flattenListIter.hasNext()) {
      throw new IllegalStateException();
    }
    sb.pushIndent().nextLine();
    sb.append(SELECT_ID);
    String sourceTableAlias = sqlTransformer.makeUniqueId("t");
    try {
      // Checked exceptions from building the SQL are wrapped in RuntimeException.
      appendSubQuery(sb, sqlTransformer, flattenListIter,
          sourceTableAlias, blockType.getAssumedLogicalConnector());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void appendSqlConditions(IndentingStringBuilder sb,
      SqlTransformer sqlTransformer, String myTableAlias)
          throws Exception {
    if ((children == null) || (children.isEmpty())) {
      return;
    }
    String opString = blockType.getAssumedLogicalConnector();
    String flattenAlias = getFlattenAlias(sqlTransformer);
    boolean needOp = false;
    try (ParentheticalStringBuilder psb =
        new ParentheticalStringBuilder(sb)) {
      for (AefTransformer childTransformer : children) {
        if (childTransformer.cNode == null) {
          continue;
        }
        if (needOp) {
          psb.append(opString);
        }
        int psbLength = psb.length();
        childTransformer.cNode.appendSqlArrayCondition(
            psb, myTableAlias, flattenAlias);
        // The operator goes only between children that actually wrote text.
        needOp = (psb.length() > psbLength);
      }
    }
  }
  private final static String SELECT_ID = "select _id";
  private final static String FROM_PAREN = "from (";

  /*
   * Appends the subquery for the next flatten layer taken from
   * flattenListIter, recursing for the deeper layers.
   */
  private static void appendSubQuery(IndentingStringBuilder sb,
      SqlTransformer sqlTransformer,
      Iterator<List<AefTransformer>> flattenListIter,
      String myTableAlias, String opString) throws Exception {
    // Each call takes one flatten layer and nests the next layer inside its from clause. The last
    // layer reads from the table itself.
    List<AefTransformer> flattenList = flattenListIter.next();
    boolean hasNext = flattenListIter.hasNext();

    sb.pushIndent().nextLine();
    sb.append(FROM_PAREN);
    sb.pushIndent().nextLine();
    sb.append(SELECT_ID);
    String sourceTableAlias = hasNext ?
        sqlTransformer.makeUniqueId("t") : null;
    String layerOpString = null;
    for (AefTransformer transformer : flattenList) {
      sb.append(", flatten(");
      // When a deeper layer exists, the flatten source is qualified by that subquery's alias and
      // the prior flatten's alias.
      if (hasNext) {
        sb.append(sourceTableAlias);
        sb.append('.');
        sb.append(transformer.priorFlatten.getFlattenAlias(sqlTransformer));
      } else {
        sb.append(myTableAlias);
      }

      // Each dotted component is back-quoted, so "a.b" becomes `a`.`b`.
      String components[] = transformer.arrayName.split("\\.");
      for (String c : components) {
        sb.append('.');
        sb.append('`');
        sb.append(c);
        sb.append('`');
      }
      sb.append(") ");
      sb.append(transformer.getFlattenAlias(sqlTransformer));
      // The connector of the last node in this layer joins the conditions of the next deeper
      // layer.
      layerOpString = transformer.blockType.getAssumedLogicalConnector();
    }
    if (hasNext) {
      appendSubQuery(sb, sqlTransformer, flattenListIter,
          sourceTableAlias, layerOpString);
    } else {
      sb.pushIndent().nextLine();
      sb.append("from ");
      sb.append(sqlTransformer.engineName);
      sb.append(".`");
      sb.append(sqlTransformer.tableName);
      sb.append('`');
      sb.append(" " + myTableAlias);
      // Pop out of list and previous paren lines
      sb.popIndent().popIndent().nextLine();
    }
    // Close the subquery paren with an AS clause
    // and move on to the where region
    sb.append(") as ");
    sb.append(myTableAlias);
    sb.nextLine();
    PrependingStringBuilder psb = new PrependingStringBuilder(sb, "where ");
    boolean needOp = false;
    for (AefTransformer transformer : flattenList) {
      if (needOp) {
        psb.append(opString);
      }
      int psbLength = psb.length();
      transformer.appendSqlConditions(psb, sqlTransformer, myTableAlias);
      needOp = (psb.length() > psbLength);
    }
    // Pop out of the where line
    sb.popIndent().popIndent().nextLine();
  }
}
