/*
 * Describes one field of an index: its path string, sort order, functional flag with function
 * name, the onMTime flag and a position index. One constructor takes an OJAI FieldPath and a proto
 * sort order, converts both and delegates to the string-based constructor, then keeps the given
 * path object; the other takes plain values. Otherwise a FieldPath is parsed lazily from the path
 * string on first request and cached in a transient field. An array flag is derived once from the
 * string, and equals and hashCode use the path string, function name, both flags and the order.
 */
package com.galvitor.db.impl.index;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.utils.JsonUtils;

import java.util.Objects;

import org.ojai.FieldPath;
import org.ojai.json.JsonOptions;

/**
 * Immutable
 */
public class IndexFieldDescImpl implements IndexFieldDesc {
  private final Order sortOrder;
  private final String fieldPathStr;
  private final boolean onMTime;
  private final boolean functional;
  private final String functionName;
  /**
   * Not final and left out of equals and hashCode, so two descriptions at different positions can
   * compare equal.
   */
  private int fieldPathIdx;
  /**
   * True when the path string contains "[]" anywhere: "a[].b" gives true, while "a.b" and a null
   * path give false.
   */
  private final boolean isArray;

  /*
  * `transient` prevents the field from being serialized as a map.
  * The fieldPath field is redundant, since fieldPathStr has the necessary information
  * to initialise the field.
  */
  @JsonIgnore
  private transient FieldPath fieldPath;

  /**
   * The function name is always null on this path; fp is kept after delegation so getFieldPath
   * returns the same object without parsing.
   */
  public IndexFieldDescImpl(FieldPath fp, int fpIdx, Dbserver.SIndexInfo.SIndexOrder orderProto, boolean isFunctional, boolean isOnMTime) {
    this(asPathString(fp), fpIdx, toSortOder(orderProto), isFunctional, isOnMTime, null);
    this.fieldPath = fp;
  }


  public IndexFieldDescImpl(String fieldPathStr, int fpIdx, Order sortOrder, boolean isFunctional, boolean isOnMTime, String indexFunction) {
    this.fieldPathStr = fieldPathStr;
    this.fieldPathIdx = fpIdx;
    this.sortOrder = sortOrder;
    this.functional = isFunctional;
    this.onMTime = isOnMTime;
    this.functionName = indexFunction;
    this.isArray = fieldPathStr != null && fieldPathStr.contains("[]");
  }

  public String getFieldPathStr() {
    return fieldPathStr;
  }

  public int getFieldPathIdx() {
    return fieldPathIdx;
  }

  public boolean getIsArray() {
    return isArray;
  }

  @Override
  public FieldPath getFieldPath() {
    // Parses only on the first call when no path object is held; a null path string leaves the
    // result null on every call.
    if (fieldPath == null && fieldPathStr != null) {
      fieldPath = FieldPath.parseFrom(fieldPathStr);
    }

    return fieldPath;
  }

  @Override
  public Order getSortOrder() {
    return sortOrder;
  }

  @Override
  public boolean isFunctional() {
    return functional;
  }

  @Override
  public boolean isOnMTime() {
    return onMTime;
  }

  @Override
  public String toString() {
    return "{\"fieldPath\":" + JsonUtils.toJsonValue(fieldPathStr) +
            ", \"sortOrder\":" + JsonUtils.toJsonValue(sortOrder.toString()) +
            ", \"isFunctional\":" + functional + "}";
  }

  @Override
  public String getFunctionName() { return functionName; }

  /**
   * Maps ASC and DESC to the interface's orders; any other proto value throws
   * IllegalArgumentException, and a null value fails at the switch with NullPointerException.
   */
  private static Order toSortOder(Dbserver.SIndexInfo.SIndexOrder siSortOrder) {
    switch (siSortOrder) {
      case ASC:
        return Order.Asc;
      case DESC:
        return Order.Desc;
      default:
        throw new IllegalArgumentException("Unsupported sort order: " + siSortOrder);
    }
  }

  private static String asPathString(FieldPath fp) {
    return fp == null ? null : fp.asPathString();
  }

  public String asJsonString() {
    return MapRDBImpl.newDocument(this).asJsonString();
  }

  public String asJsonString(JsonOptions jsonOptions) {
    return MapRDBImpl.newDocument(this).asJsonString(jsonOptions);
  }

  /**
   * Leaves out fieldPathIdx, isArray and the cached FieldPath; isArray follows from fieldPathStr,
   * so it cannot differ between equal objects.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    IndexFieldDescImpl other = (IndexFieldDescImpl) obj;
    if (fieldPathStr == null) {
      if (other.fieldPathStr != null) {
        return false;
      }
    } else if (!fieldPathStr.equals(other.fieldPathStr)) {
      return false;
    }
    if (functionName == null) {
      if (other.functionName != null) {
        return false;
      }
    } else if (!functionName.equals(other.functionName)) {
      return false;
    }
    if (functional != other.functional) {
      return false;
    }
    if (onMTime != other.onMTime) {
      return false;
    }
    if (sortOrder != other.sortOrder) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldPathStr, functionName, functional, onMTime, sortOrder);
  }

  // No-arg constructor
  public IndexFieldDescImpl() {
    // Every reference, including the sort order, is null, both flags are true and the index is 0.
    this(null, 0, null, true, true, null);
  }
}
