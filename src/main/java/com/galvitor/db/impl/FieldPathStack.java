/*
 * Builds dotted field paths incrementally while nested fields are visited. One StringBuilder holds
 * the joined path. A parallel stack records the builder's length before each push, so pop
 * truncates back to exactly the previous path. Pushes and pops must be paired in nesting order.
 * pop on an empty stack throws.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;

import java.util.Stack;

import org.ojai.FieldPath;

public class FieldPathStack {

    private final StringBuilder sb;
    private final Stack<Integer> stackTop;
    private static final char SEPARATOR = '.';

    public FieldPathStack() {
        this.sb = new StringBuilder();
        this.stackTop = new Stack<>();
    }

    public void pop() {
        if (stackTop.empty()) {
            throw new IllegalStateException("path stack is empty");
        }
        int lastTop = stackTop.pop();
        sb.setLength(lastTop);
    }

    public void push(String fieldPath) {
        Preconditions.checkNotNull(fieldPath, "fieldPath cannot be null");
        int currentLength = sb.length();
        stackTop.push(currentLength);
        // There is no leading separator on the first segment: pushing "a" then "b" gives "a.b",
        // with the stack holding lengths 0 and 1.
        if (currentLength > 0) {
            sb.append(SEPARATOR);
        }
        sb.append(fieldPath);
    }

    public void push(FieldPath fieldPath) {
        Preconditions.checkNotNull(fieldPath, "fieldPath cannot be null");
        push(fieldPath.toString());
    }

    /**
     * "$" asks for the current path itself rather than a child field.
     */
    private final String NOT_MAP_FIELD = "$";
    private final String EMPTY_STRING  = "";

    /**
     * With "a.b" pushed, "c" gives "a.b.c" and "$" gives "a.b". With nothing pushed, "c" gives "c"
     * and "$" gives the empty string.
     */
    public String getPath(String fieldPath) {
        boolean notMapField = fieldPath.equals(NOT_MAP_FIELD);
        if (stackTop.empty()) {
            return notMapField ? EMPTY_STRING : fieldPath;
        }
        return sb.toString() + (notMapField ? EMPTY_STRING : SEPARATOR + fieldPath);
    }

    public FieldPath getPath(FieldPath fieldPath) {
        return FieldPath.parseFrom(getPath(fieldPath.toString()));
    }
}
