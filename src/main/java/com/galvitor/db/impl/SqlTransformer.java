/*
 * Holds per-query state for generating SQL: an engine and table name, a counter for unique
 * identifiers, and array transformers grouped by flatten layer. Transformers are added to a layer
 * by index and later read back from the highest layer down through flattenLayerIterator.
 */
package com.galvitor.db.impl;

import com.galvitor.utils.JavaAssert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class SqlTransformer {
  public final String engineName;
  public final String tableName;
  private int sequenceNumber;

  public SqlTransformer(String engineName, String tableName) {
    this.engineName = engineName;
    this.tableName = tableName;
    this.sequenceNumber = 0;
  }

  private int nextInt() {
    // Pre-increment makes the first suffix 1, so makeUniqueId("t") returns t1 and then t2.
    return ++sequenceNumber;
  }

  public String makeUniqueId(String prefix) {
    return prefix + nextInt();
  }

  private final ArrayList<List<AefTransformer>> flattenLists = new ArrayList<>(6);

  /**
   * Adds an array transformer to the given flatten layer, creating empty
   * layers up to that index as needed.
   */
  public void addToFlattenLayer(int flattenLayer, AefTransformer arrayTransformer) {
    // Layers are indexed from zero, so adding to layer 2 on an empty list creates layers 0, 1 and
    // 2, leaving the first two empty.
    if (flattenLists.size() <= flattenLayer) {
      flattenLists.ensureCapacity(flattenLayer);
      while (flattenLists.size() <= flattenLayer) {
        flattenLists.add(new LinkedList());
      }
    }
    List<AefTransformer> flattenList = flattenLists.get(flattenLayer);
    flattenList.add(arrayTransformer);
  }

  /**
   * Reverse Iterator returns the flatten layers from highest to lowest
   */
  private static class ReverseIterator implements Iterator<List<AefTransformer>> {
    private final ArrayList<List<AefTransformer>> flattenLists;
    private int nextIndex;

    public ReverseIterator(ArrayList<List<AefTransformer>> flattenLists) {
      this.flattenLists = flattenLists;
      // Iteration starts at the last layer; with no layers nextIndex is -1 and hasNext is false at
      // once.
      nextIndex = flattenLists.size() - 1;
    }

    @Override
    public boolean hasNext() {
      return nextIndex >= 0;
    }

    @Override
    public List<AefTransformer> next() {
      if (nextIndex < 0) {
        throw new NoSuchElementException();
      }
      List<AefTransformer> thisList = flattenLists.get(nextIndex--);
      // With Java assertions enabled each layer is wrapped read-only, so a caller that modifies it
      // gets an exception only under assertions.
      if (!JavaAssert.isEnabled()) {
        return thisList;
      } else {
        return Collections.unmodifiableList(thisList);
      }
    }
  }

  /** Iterates the flatten layers in order, biggest layer first.
   * */
  public Iterator<List<AefTransformer>> flattenLayerIterator() {
    // The iterator reads the live layer list, not a snapshot of it.
    return new ReverseIterator(flattenLists);
  }
}
