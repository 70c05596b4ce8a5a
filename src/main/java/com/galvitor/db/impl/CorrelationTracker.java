package com.galvitor.db.impl;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import org.ojai.FieldPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Gather list of things which are in one list context and that requires correlation
 * Whenever a field frames a selectNode, check if there are any SelectNodes or 
 * ComparisionNodes which require correlation with the field and return it if any.
 * 
 */
public class CorrelationTracker {
    
    /**
     * Tracks conditions under open array paths so that conditions on the same array element can be
     * correlated, alongside a stack of the logical nodes being parsed.
     */
    private static final Logger _logger = LoggerFactory.getLogger(CorrelationTracker.class);

    /* 
     * Track Correlated Condition. 
     * A conditon could be part of SelectNode or a ConditionNode.
     * All tracked conditions have a fieldPath prefix that is an array path.
     * The array path could be a nested array Eg
     * "array1[].array2[].nested.condition.value"
     */
    class TrackedCondition {
        String fieldPath; // correlated fieldPath
        Set<String> conditions;
        Set<ClonedCondition> clonedConditions; 
        
        TrackedCondition(String path) {
            this.fieldPath = path;
            this.conditions = new HashSet<>();
            this.clonedConditions = new HashSet<>();
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(conditions);
            sb.append(":");
            sb.append(clonedConditions.toString());
            return sb.toString();
        }
    }

    final HashMap<String, TrackedCondition> trackedConditions;

    public static boolean isOpenArrayPath(String fieldPath) {
        // A "[]" at position 0 does not count. Only a path with a segment name before "[]" is
        // treated as an open array path.
        return fieldPath.indexOf("[]") > 0;
    }

    public static boolean isOpenArrayPath(FieldPath fieldPath) {
        return isOpenArrayPath(fieldPath.toString());
    }
    
    private static final Pattern OPEN_ARRAY = Pattern.compile("\\[\\]");
    
    /*
     * Returns true if path has nested array Eg
     * "array1[].array2[].nested.condition.value" -> true
     * "array1[].nested.condition.value" -> false
     * "array1.nested.condition.value" -> false
     */
    public static boolean hasMultiLevelArray(String fieldPath) {
        // Counts non-overlapping "[]" occurrences, so "a[].b[]" gives 2 and "a[].b" gives 1.
        return OPEN_ARRAY.matcher(fieldPath).results().count() > 1;
    }

    
    public Set<ClonedCondition> getClonedConditions(String fieldPath) {
        TrackedCondition tc = trackedConditions.get(fieldPath);
        if ((tc == null) || (tc.clonedConditions.size() == 0)) {
            // Returns the shared immutable empty set, so callers must never add to it. Unknown
            // paths and paths with only string conditions both land here.
            return Collections.EMPTY_SET;
        }
        // This is a read-only view, not a copy, so it reflects conditions added later for the same
        // path.
        return Collections.unmodifiableSet(tc.clonedConditions);
    }

    public int getTrackedConditionCount(String fieldPath) {
        TrackedCondition tc = trackedConditions.get(fieldPath);
        if (tc == null) {
            return 0;
        }
        return tc.conditions.size();
    }
    
    /*
     * Add a Condition that should be tracked. Helpful for correlated conditions.
     * A condition could be part of SelectNode or a ConditionNode.
     */
    public void addKeyCondition(String fieldPath, String strCondition, ClonedCondition clonedNode) {
        // Only open array paths may be tracked. Anything else throws IllegalArgumentException
        // before the map is touched.
        Preconditions.checkArgument(isOpenArrayPath(fieldPath), "fieldPath is not an array path " + fieldPath);
        TrackedCondition tc = trackedConditions.get(fieldPath);
        if (tc == null) {
            // first condition for this path
            tc = new TrackedCondition(fieldPath);
            trackedConditions.put(fieldPath, tc);
        }
        // Sets drop duplicates, so adding the same condition string twice still counts once in
        // getTrackedConditionCount.
        tc.conditions.add(strCondition);
        // A null cloned node still records the string condition and only skips the cloned set.
        if (clonedNode != null)  {
            tc.clonedConditions.add(clonedNode);
        }
    }

    public CorrelationTracker() {
        this.trackedConditions = new HashMap<>();
        this.logicalStack = new java.util.Stack<ConditionNode>();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{trackedConditions = ");
        sb.append(trackedConditions.toString());
        sb.append(", logicalStack = ");
        sb.append(logicalStack);
        sb.append('}');
        return sb.toString();
    }

    /* 
     * As we parse the query just build a stack of logical conditions.
     * That stack is used as a indicator of under correlation or not.
     */
    private final Stack<ConditionNode> logicalStack;
    
    public void push(ConditionNode conditionNode) {
        logicalStack.push(conditionNode);
    }
    
    public void pop(ConditionNode conditionNode) {
        // Pops must mirror pushes. A different node throws IllegalStateException after it has
        // already been removed, and an empty stack throws EmptyStackException.
        ConditionNode poppedNode = logicalStack.pop();
        if (poppedNode != conditionNode) {
            throw new IllegalStateException();
        }
    }
    
    public boolean underCorrelation() {
        /*
         * under correlation when the innermost logical node on the stack is non-null
         */
        if ((logicalStack.isEmpty()) || (logicalStack.peek() == null)) {
            return false;
        }
        return true;
    }

}
