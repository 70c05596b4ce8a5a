package com.galvitor.db.impl;

import com.google.common.collect.ImmutableMap;
import com.galvitor.fs.proto.Dbfilters.FilterMsg;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.annotation.API;

/**
 * The server form of a condition: its filter message and, per column family id, the field paths
 * the filter reads.
 */
@API.Internal
public class ConditionDescriptor {
  // An empty condition serializes to no bytes, which parseFrom reads back as an empty condition.
  static final ConditionDescriptor EMPTY_DESC =
      new ConditionDescriptor(FilterMsg.getDefaultInstance(), ImmutableMap.<Integer, Set<FieldPath>>of());

  private final FilterMsg filterMsg;
  private final Map<Integer, ? extends Set<FieldPath>> familyFieldPathsMap;

  public ConditionDescriptor(FilterMsg filterMsg, Map<Integer, ? extends Set<FieldPath>> familyFieldPathsMap) {
    this.filterMsg = filterMsg;
    this.familyFieldPathsMap = familyFieldPathsMap;
  }

  public FilterMsg getFilterMsg() {
    return filterMsg;
  }

  public Map<Integer, ? extends Set<FieldPath>> getFamilyFieldPathsMap() {
    return familyFieldPathsMap;
  }

  /**
   * A new buffer on every call, as callers consume it.
   */
  public ByteBuffer getSerialized() {
    return ByteBuffer.wrap(filterMsg.toByteArray());
  }

  // ConditionImpl.hashCode() hashes its descriptor, so equal filters must hash alike.
  @Override
  public int hashCode() {
    return filterMsg.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ConditionDescriptor && filterMsg.equals(((ConditionDescriptor) obj).filterMsg);
  }
}
