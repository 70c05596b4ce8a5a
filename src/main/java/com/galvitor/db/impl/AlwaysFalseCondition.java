/*
 * A condition tree node that always evaluates to false. It renders as "false" in each text form
 * and sends the server an empty AlwaysFalse filter. It adds no projections, and its row-key ranges
 * cover the full table, so filtering, not range pruning, excludes rows.
 */
package com.galvitor.db.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableMap;
import com.galvitor.fs.proto.Dbfilters;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.annotation.API;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an always false condition
 */
@API.Internal
class AlwaysFalseCondition extends ConditionNode {

  private final static Logger logger = LoggerFactory.getLogger(AlwaysFalseCondition.class);

  /**
   * Shared by every instance; it wraps FULL_TABLE_RANGE as a single range list.
   */
  private final static List<List<RowkeyRange>> llrr = Arrays.asList(FULL_TABLE_RANGE);

  public AlwaysFalseCondition(ConditionImpl topLevelCondition) {
    super(topLevelCondition);
  }

  @Override
  boolean checkAndPrune(OptimizationMode optimizeMode) {
    return false;
  }

  @Override
  void addProjections(Set<FieldPath> proj) {
  }

  @Override
  void visit(ConditionVisitor visitor) {
    visitor.booleanLiteral(false);
  }

  @Override
  StringBuilder expressionBuilder(StringBuilder sb) {
    return treeBuilder(sb, 0);
  }

  @Override
  StringBuilder treeBuilder(StringBuilder sb, int level) {
    return sb.append('(').append("false").append(')');
  }

  @Override
  StringBuilder jsonBuilder(StringBuilder sb) {
    return sb.append("false");
  }

  @Override
  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap, MapRDBIndexImplWrapper index) {
    Dbfilters.AlwaysFalseFilterProto conditionFilter = Dbfilters.AlwaysFalseFilterProto.newBuilder().build();
    Dbfilters.FilterMsg filterMsg = Dbfilters.FilterMsg.newBuilder().setId(HASH_OF_ALWAYSFALSE_FILTER).setSerializedState(conditionFilter.toByteString()).build();
    ImmutableMap.Builder<Integer, Set<FieldPath>> mapBuilder = ImmutableMap.<Integer, Set<FieldPath>>builder();
    return new ConditionDescriptor(filterMsg, mapBuilder.build());
  }

  @Override
  List<List<RowkeyRange>> getRowkeyRanges() {
    return llrr;
  }

  @Override
  public AefTransformer createAefTransformer(MapRDBIndexImplWrapper indexTable) {
    return new AefTransformer(this);
  }

  @Override
  public String toString() {
    return "false";
  }
}
