/*
 * Callback interface that a ConditionNode tree drives through its visit method. Operators are
 * reported with their arity and node, field references with their parent path and a parent-null
 * flag, and each literal value through the method for its type.
 */
package com.galvitor.db.impl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public interface ConditionVisitor {

    /**
     * Two forms exist: one takes a QueryCondition.Op constant, the other an operator given as
     * text; both receive the operand count and the node.
     */
    void operator(QueryCondition.Op op, int arity, ConditionNode node);

    void operator(String op, int arity, ConditionNode node);

    void field(FieldPath fieldPath, FieldPath parent, boolean isParentNull);
    
    // Literals
    void arrayLiteral(List<Object> values);
    void binaryLiteral(ByteBuffer byteBuffer);
    void booleanLiteral(boolean b);
    void byteLiteral(byte b);
    void dateLiteral(ODate oDate);
    void decimalLiteral(BigDecimal decimal);
    void doubleLiteral(double d);
    void floatLiteral(float v);
    void intLiteral(int i);
    void intervalLiteral(OInterval oInterval);
    void longLiteral(long l);
    void mapLiteral(Map<String, Object> map);
    void nullLiteral();
    void shortLiteral(short i);
    void stringLiteral(String s);
    void timeLiteral(OTime oTime);
    void timestampLiteral(OTimestamp oTimestamp);
}
