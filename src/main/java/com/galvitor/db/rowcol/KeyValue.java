/*
 * A single node of an OJAI value tree. It holds an OJAI type code, an op type for mutation
 * records, time bits, placement flags, and a payload split between a primitive long and an object.
 * The typed getters check the type code and then decode primValue. The numeric getters all go
 * through number(), so any numeric kind can be read as any other. DBDocumentImpl and DBList are
 * cast from this node in getMap and getList. The placement flags are set when a node is attached
 * to a parent. equals, hashCode and the JSON text all work from getObject() or the reader built
 * over this node.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.util.ValueDocumentReader;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.json.JsonOptions;
import org.ojai.exceptions.TypeException;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * A node of a document tree; DBDocumentImpl and DBList are the containers. Fixed-width values sit
 * in primValue (float and double as their bit patterns, dates as days since the epoch, times of
 * day, timestamps and intervals as milliseconds), strings, decimals and binaries in objValue.
 */
public class KeyValue implements Value, Cloneable {
  /**
   * Bits of flags. Each is a distinct power of two, so setFlag can set or clear one without
   * touching the others.
   */
  private static final byte ARRAY_ELEMENT = 1;
  // set once the node is placed in a container, so only a top-level document is a root
  private static final byte NOT_ROOT = 2;
  private static final byte ABSOLUTE_INDEX = 4;
  /**
   * CF_ROOT and NON_DEFAULT_CF record column-family membership. They are set through
   * setRootOfColumnFamily and setPartOfNonDefaultColumnFamily.
   */
  private static final byte CF_ROOT = 8;
  private static final byte NON_DEFAULT_CF = 16;

  byte type_;
  /**
   * Ordinal of InsertContext.OpType. The default 0 is NONE, which plain documents carry.
   */
  byte opType;
  /**
   * Bits managed by TimeDescriptor, which MutationHelper sets for create, update and delete.
   */
  byte timeDescriptor;
  private byte flags;
  /**
   * Also holds the array index, through setArrayIndex.
   */
  private int orderOfField;
  private int cfRootId;
  long primValue;
  Object objValue;

  public KeyValue() {
  }

  public KeyValue(Value.Type type) {
    type_ = type.getCode();
  }

  @Override
  public Value.Type getType() {
    return Value.Type.valueOf(type_);
  }

  public InsertContext.OpType getOpType() {
    return InsertContext.OpType.valueOf(opType);
  }

  public long getPrimValue() {
    return primValue;
  }

  ByteBuffer getBinaryInternal() {
    return (ByteBuffer) objValue;
  }

  private void check(Value.Type type) {
    if (type_ != type.getCode()) {
      throw new TypeException("Expected a value of type " + type + ", found " + getType());
    }
  }

  /**
   * Integer kinds come back as a boxed long, so the narrowing getters truncate: a LONG of 300 read
   * with getByte gives 44. A FLOAT keeps its bits in the low 32 bits of primValue.
   */
  private Number number() {
    switch (getType()) {
      case BYTE:
      case SHORT:
      case INT:
      case LONG:
        return primValue;
      case FLOAT:
        return Float.intBitsToFloat((int) primValue);
      case DOUBLE:
        return Double.longBitsToDouble(primValue);
      case DECIMAL:
        return (BigDecimal) objValue;
      default:
        throw new TypeException("Expected a numeric value, found " + getType());
    }
  }

  @Override
  public byte getByte() {
    return number().byteValue();
  }

  @Override
  public short getShort() {
    return number().shortValue();
  }

  @Override
  public int getInt() {
    return number().intValue();
  }

  @Override
  public long getLong() {
    return number().longValue();
  }

  @Override
  public float getFloat() {
    return number().floatValue();
  }

  @Override
  public double getDouble() {
    return number().doubleValue();
  }

  @Override
  public BigDecimal getDecimal() {
    Number n = number();
    // Non-decimal kinds go through toString, so a DOUBLE 0.1 gives the decimal 0.1 rather than the
    // long binary expansion that new BigDecimal(double) would give.
    return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
  }

  @Override
  public boolean getBoolean() {
    check(Value.Type.BOOLEAN);
    // Any nonzero primValue reads as true.
    return primValue != 0;
  }

  @Override
  public String getString() {
    check(Value.Type.STRING);
    return (String) objValue;
  }

  @Override
  public OTimestamp getTimestamp() {
    return new OTimestamp(getTimestampAsLong());
  }

  @Override
  public long getTimestampAsLong() {
    check(Value.Type.TIMESTAMP);
    return primValue;
  }

  @Override
  public ODate getDate() {
    return ODate.fromDaysSinceEpoch(getDateAsInt());
  }

  @Override
  public int getDateAsInt() {
    check(Value.Type.DATE);
    return (int) primValue;
  }

  @Override
  public OTime getTime() {
    return OTime.fromMillisOfDay(getTimeAsInt());
  }

  @Override
  public int getTimeAsInt() {
    check(Value.Type.TIME);
    return (int) primValue;
  }

  @Override
  public OInterval getInterval() {
    return new OInterval(getIntervalAsLong());
  }

  @Override
  public long getIntervalAsLong() {
    check(Value.Type.INTERVAL);
    return primValue;
  }

  @Override
  public ByteBuffer getBinary() {
    check(Value.Type.BINARY);
    // The duplicate has its own position and limit, so a reader moving them leaves the stored
    // buffer as it was. The bytes are still shared.
    return ((ByteBuffer) objValue).duplicate();
  }

  @Override
  public Map<String, Object> getMap() {
    check(Value.Type.MAP);
    // Returns this node itself, so changes made through the Map land in the tree.
    return (DBDocumentImpl) this;
  }

  @Override
  public List<Object> getList() {
    check(Value.Type.ARRAY);
    return (DBList) this;
  }

  /**
   * Containers return themselves, as the Map or List they are.
   */
  @Override
  public Object getObject() {
    switch (getType()) {
      case NULL:
        return null;
      case BOOLEAN:
        return getBoolean();
      case BYTE:
        return getByte();
      case SHORT:
        return getShort();
      case INT:
        return getInt();
      case LONG:
        return getLong();
      case FLOAT:
        return getFloat();
      case DOUBLE:
        return getDouble();
      case DATE:
        return getDate();
      case TIME:
        return getTime();
      case TIMESTAMP:
        return getTimestamp();
      case INTERVAL:
        return getInterval();
      case BINARY:
        return getBinary();
      case STRING:
      case DECIMAL:
        // These two are returned without check, since the type is already known here.
        return objValue;
      default:
        // MAP and ARRAY land here, as does any code not listed above.
        return this;
    }
  }

  @Override
  public DocumentReader asReader() {
    return new ValueDocumentReader(this);
  }

  @Override
  public String asJsonString() {
    return asJsonString(JsonOptions.WITH_TAGS);
  }

  @Override
  public String asJsonString(JsonOptions options) {
    return Json.toJsonString(asReader(), options);
  }

  @Override
  public String toString() {
    return asJsonString();
  }

  public String toStringWithTimestamp() {
    return toString();
  }

  /**
   * Equal to a Value of the same type and content, and to the Java object getObject() returns.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof Value) {
      Value v = (Value) o;
      // Against another Value the types must match, so INT 1 and LONG 1 differ. Against a plain
      // object only getObject() counts, so INT 1 equals Integer 1 but not Long 1L.
      return getType() == v.getType() && Objects.equals(getObject(), v.getObject());
    }
    return Objects.equals(getObject(), o);
  }

  @Override
  public int hashCode() {
    // Built from getObject() like equals, so equal nodes hash alike.
    return Objects.hashCode(getObject());
  }

  boolean isArrayElement() {
    return (flags & ARRAY_ELEMENT) != 0;
  }

  void setIsArrayElement(boolean arrayElement) {
    setFlag(ARRAY_ELEMENT, arrayElement);
    // Placement in any container, map or array, also marks the node as not a root.
    setFlag(NOT_ROOT, true);
  }

  public boolean isRoot() {
    // Both conditions are needed: a non-map node is never a root, even when it has never been
    // placed.
    return (flags & NOT_ROOT) == 0 && type_ == Value.TYPE_CODE_MAP;
  }

  boolean isContainerType() {
    return type_ == Value.TYPE_CODE_MAP || type_ == Value.TYPE_CODE_ARRAY;
  }

  /**
   * Position in the parent: the insertion order of a map field, the index of an array element.
   */
  public int getOrderOfField() {
    return orderOfField;
  }

  public void setOrderOfField(int orderOfField) {
    this.orderOfField = orderOfField;
  }

  ArrayIndexDescriptor.ArrayIndexType getArrayIndexType() {
    return (flags & ABSOLUTE_INDEX) != 0 ? ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE
        : ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ASSOCIATIVE;
  }

  void setArrayIndexType(ArrayIndexDescriptor.ArrayIndexType type) {
    setFlag(ABSOLUTE_INDEX, type == ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE);
  }

  void setArrayIndex(ArrayIndexDescriptor.ArrayIndexType type, int index) {
    setArrayIndexType(type);
    // The index shares orderOfField with the field order of map entries.
    orderOfField = index;
  }

  boolean isRootOfColumnFamily() {
    return (flags & CF_ROOT) != 0;
  }

  void setRootOfColumnFamily(boolean root) {
    setFlag(CF_ROOT, root);
  }

  void setCFRootId(int id) {
    cfRootId = id;
  }

  void setPartOfNonDefaultColumnFamily(boolean part) {
    setFlag(NON_DEFAULT_CF, part);
  }

  /**
   * Walks children(), which is empty for this base class, so the recursion stops at leaves. Null
   * children are skipped.
   */
  void setRecursiveNonDefaultColumnFamily(boolean part, int cfId) {
    setPartOfNonDefaultColumnFamily(part);
    cfRootId = cfId;
    for (KeyValue child : children()) {
      if (child != null) {
        child.setRecursiveNonDefaultColumnFamily(part, cfId);
      }
    }
  }

  private void setFlag(byte flag, boolean on) {
    // Sets or clears one bit. For example, flags 6 with ABSOLUTE_INDEX (4) cleared becomes 2.
    flags = (byte) (on ? flags | flag : flags & ~flag);
  }

  Collection<KeyValue> children() {
    return Collections.emptyList();
  }

  /**
   * Marks the node as placed in a map or an array.
   */
  KeyValue attach(boolean arrayElement) {
    setIsArrayElement(arrayElement);
    return this;
  }

  /**
   * Containers share their children with the copy.
   */
  public KeyValue shallowCopy() {
    // Object.clone copies the fields only, so objValue (a buffer, string or decimal) is shared
    // with the copy.
    return clone();
  }

  @Override
  public KeyValue clone() {
    try {
      return (KeyValue) super.clone();
    } catch (CloneNotSupportedException e) {
      // Not reached in practice, since the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }
}
