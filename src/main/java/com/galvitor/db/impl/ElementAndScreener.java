/*
 * Records whether the fields used inside nested element-and condition blocks are all available
 * from an index's included fields. Callers push a block on entering it and pop it on leaving;
 * while at least one block is open, requireField records any path missing from the included
 * fields, and isSafeForIndex is true only if nothing was recorded.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.galvitor.db.index.IndexFieldDesc;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ElementAndScreener {

  private final Map<String, IndexFieldDesc> keyFields;
  private final Map<String, IndexFieldDesc> includedFields;
  /**
   * A non-empty stack means the caller is inside at least one element-and block.
   */
  private final Stack<ConditionBlock> cStack = new Stack();

  private final HashSet<String> illegalFields = new HashSet();


  /**
   * ImmutableMap.Builder.build() throws IllegalArgumentException if two descriptors share a field
   * path string.
   */
  public ElementAndScreener (List<IndexFieldDesc> keyFields,
                             Collection<IndexFieldDesc> includedFields) {

    final ImmutableMap.Builder<String, IndexFieldDesc> keyMapBuilder = ImmutableMap.builder();

    for (IndexFieldDesc ifd : keyFields) {
      keyMapBuilder.put(ifd.getFieldPath().toString(), ifd);
    }

    this.keyFields = keyMapBuilder.build();

    final ImmutableMap.Builder<String, IndexFieldDesc> includedMapBuilder = ImmutableMap.builder();

    for (IndexFieldDesc ifd : includedFields) {
      includedMapBuilder.put(ifd.getFieldPath().toString(), ifd);
    }

    this.includedFields = includedMapBuilder.build();
  }


  public void pushElementAnd (ConditionBlock cBlock) {
    Preconditions.checkNotNull(cBlock);
    cStack.push(cBlock);
  }

  public void popElementAnd (ConditionBlock cBlock) {
    Preconditions.checkNotNull(cBlock);
    ConditionBlock poppedBlock = cStack.pop();
    // The identity check runs only with assertions enabled; popping an empty stack throws
    // EmptyStackException.
    assert poppedBlock == cBlock : "mismatched pop";
  }

  public void requireField (String fieldPathStr) {

    if (cStack.isEmpty()) {
      return; // not interested.
    }

    // Only includedFields is consulted here.
    if (!includedFields.containsKey(fieldPathStr)) {
      illegalFields.add(fieldPathStr);
    }
  }

  /**
   * illegalFields is never cleared, so once any field is recorded this stays false for the
   * object's lifetime.
   */
  public boolean isSafeForIndex () {
    return illegalFields.size() == 0;
  }

}
