package com.galvitor.db.impl;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/*
 * Utility to hold a cloned ConditionNode.
 * All ConditionNodes in the set are clones with the same string value,
 * so a condition can be kept at several destinations at once.
 */
public class ClonedCondition {

  // Either constructor or add() ensures all conditionNodes have equal
  // string values.
  private final String conditionString;
  /**
   * Never empty, because the constructor adds the first node.
   */
  private final Set<ConditionNode> conditionSet = new HashSet<ConditionNode>();

  public ClonedCondition(ConditionNode conditionNode) {
    Preconditions.checkNotNull(conditionNode, "conditionNode cannot be null");
    // The string is captured once, and every later node is compared against this value.
    conditionString = conditionNode.toString();
    conditionSet.add(conditionNode);
  }

  /**
   * Check if the checkNode has the same string value as a clone.
   * Note that the addIfContainsEqual() api will also add
   * the checkNode if it is equal.
   * @param checkNode
   * @return true if the string values are equal, otherwise false
   */
  public boolean containsEqual(ConditionNode checkNode) {
    // Compares rendered strings, not node identity. A null checkNode throws NullPointerException.
    return conditionString.equals(checkNode.toString());
  }

  /**
   * If the newNode's string value is equal to what is cloned
   * add the object to the clone set.
   * @param newNode
   * @return true if there is clone match, otherwise false
   */
  public boolean addIfContainsEqual(ConditionNode newNode) {
    if (containsEqual(newNode)) {
      conditionSet.add(newNode);
      return true;
    }
    return false;
  }

  /**
   * Check if the conditionNode is actually in the clone set.
   * @param conditionNode
   * @return true if the node is in the clone set, otherwise false
   */
  public boolean contains(ConditionNode conditionNode) {
    // Membership goes by ConditionNode equality, not by string.
    return conditionSet.contains(conditionNode);
  }

  public boolean isEquivalent(ConditionNode conditionNode) {
    // get the string version of the conditionNode
    String conditionString = conditionNode.toString();
    // all nodes in the set share one string value, so the first one is enough
    Iterator<ConditionNode> iterator = conditionSet.iterator();
    // The set is never empty, so this compares against an existing clone's current string.
    if (iterator.hasNext()) {
      ConditionNode setNode = iterator.next();
      String setString = setNode.toString();
      if (conditionString.equals(setString)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Add the conditionNode to the set of cloned values
   *
   * @param conditionNode
   */
  public void add(ConditionNode conditionNode) {
    // Sanity check the string value
    Preconditions.checkArgument(containsEqual(conditionNode));
    // A node already in the set is not added twice.
    conditionSet.add(conditionNode);
  }

  @Override
  public String toString() {
    return conditionSet.toString();
  }

  @Override
  public boolean equals(Object o) {
    if ((o == null) || (o instanceof ClonedCondition == false)) {
      return false;
    }
    if (o == this) {
      return true;
    }
    ClonedCondition other = (ClonedCondition) o;
    // Two instances are equal only if both the string and the exact node set match.
    if (conditionString.equals(other.conditionString) == false) {
      return false;
    }
    return conditionSet.equals(other.conditionSet);
  }
}
