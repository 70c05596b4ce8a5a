/*
 * Turns Java and OJAI values into KeyValue nodes. initFromObject picks an overload by runtime
 * type. Numbers, booleans and the date and time types land in the long primValue through prim.
 * Strings, decimals and buffers are kept by reference through obj. Lists and Java arrays become
 * DBLists whose add feeds each element back through initFromObject, and maps become
 * DBDocumentImpls. Values that already are KeyValues or DBDocumentImpls are returned unchanged
 * rather than copied.
 */
package com.galvitor.db.rowcol;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.exceptions.TypeException;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class DBValueBuilderImpl {

  /**
   * Builds KeyValue nodes from Java values. Callers use it both as a type, for its static
   * methods, and as the value of the field of the same name below.
   */
  public static class KeyValueBuilder implements DBValueBuilder {

    @Override
    public KeyValue newDBValue() {
      // Returns a new node on each call, for the decoder to fill.
      return new KeyValue();
    }

    /**
     * All fixed-width values share one long slot, so only the type tag tells how to read it back;
     * byte -3 is stored as -3L.
     */
    private static KeyValue prim(Value.Type type, long value) {
      KeyValue kv = new KeyValue(type);
      kv.primValue = value;
      return kv;
    }

    private static KeyValue obj(Value.Type type, Object value) {
      KeyValue kv = new KeyValue(type);
      kv.objValue = value;
      return kv;
    }

    public static KeyValue initFromNull() {
      return new KeyValue(Value.Type.NULL);
    }

    public static KeyValue initFrom(boolean value) {
      // true is stored as 1, false as 0.
      return prim(Value.Type.BOOLEAN, value ? 1 : 0);
    }

    public static KeyValue initFrom(byte value) {
      return prim(Value.Type.BYTE, value);
    }

    public static KeyValue initFrom(short value) {
      return prim(Value.Type.SHORT, value);
    }

    public static KeyValue initFrom(int value) {
      return prim(Value.Type.INT, value);
    }

    public static KeyValue initFrom(long value) {
      return prim(Value.Type.LONG, value);
    }

    public static KeyValue initFrom(float value) {
      // Stores the raw IEEE bits, not the numeric value: 1.0f becomes 0x3F800000, and a negative
      // float's bits are sign-extended into the long.
      return prim(Value.Type.FLOAT, Float.floatToIntBits(value));
    }

    public static KeyValue initFrom(double value) {
      return prim(Value.Type.DOUBLE, Double.doubleToLongBits(value));
    }

    public static KeyValue initFrom(String value) {
      return obj(Value.Type.STRING, value);
    }

    public static KeyValue initFrom(BigDecimal value) {
      return obj(Value.Type.DECIMAL, value);
    }

    public static KeyValue initFrom(ODate value) {
      // Dates are kept as a day count, whereas times, timestamps and intervals below are kept in
      // milliseconds.
      return prim(Value.Type.DATE, value.toDaysSinceEpoch());
    }

    public static KeyValue initFrom(OTime value) {
      return prim(Value.Type.TIME, value.toTimeInMillis());
    }

    public static KeyValue initFrom(OTimestamp value) {
      return prim(Value.Type.TIMESTAMP, value.getMillis());
    }

    public static KeyValue initFrom(OInterval value) {
      return prim(Value.Type.INTERVAL, value.getTimeInMillis());
    }

    public static KeyValue initFrom(ByteBuffer value) {
      return obj(Value.Type.BINARY, value);
    }

    public static DBList initFrom(List<? extends Object> list) {
      DBList kv = new DBList(InsertContext.OpType.NONE);
      kv.addAll(list);
      return kv;
    }

    public static DBDocumentImpl initFrom(Map<String, ? extends Object> map) {
      DBDocumentImpl kv = new DBDocumentImpl();
      // A new document is filled from the map; the caller's map is not itself the node returned.
      kv.putAll(map);
      return kv;
    }

    /**
     * A DBDocumentImpl is taken as it is, any other Document is copied.
     */
    public static DBDocumentImpl initFrom(Document doc) {
      // Identity, not a copy: later changes to the returned document show in the argument.
      if (doc instanceof DBDocumentImpl) {
        return (DBDocumentImpl) doc;
      }
      DBDocumentImpl kv = new DBDocumentImpl();
      // Each field value becomes a KeyValue node through initFrom(Value).
      for (Map.Entry<String, Value> e : doc) {
        kv.put(e.getKey(), initFrom(e.getValue()));
      }
      return kv;
    }

    /**
     * A KeyValue is taken as it is, any other Value is converted.
     */
    public static KeyValue initFrom(Value value) {
      if (value instanceof KeyValue) {
        return (KeyValue) value;
      }
      // MAP and ARRAY are read through getMap and getList. Every other type is unwrapped to its
      // Java object and dispatched again: an INT value yields an Integer and ends in
      // initFrom(int).
      switch (value.getType()) {
        case MAP:
          return initFrom(value.getMap());
        case ARRAY:
          return initFrom(value.getList());
        default:
          return initFromObject(value.getObject());
      }
    }

    /**
     * The elements of a Java array, primitive or not.
     */
    static DBList initFromArray(Object array) {
      DBList kv = new DBList(InsertContext.OpType.NONE);
      // Array.get boxes primitive elements, so int[]{1, 2} becomes two INT nodes via add.
      for (int i = 0, n = Array.getLength(array); i < n; i++) {
        kv.add(Array.get(array, i));
      }
      return kv;
    }

    /**
     * null is a NULL value, a byte[] a binary one, other Java arrays become arrays.
     */
    @SuppressWarnings("unchecked")
    public static KeyValue initFromObject(Object o) {
      if (o == null) {
        return initFromNull();
      } else if (o instanceof KeyValue) {
        return (KeyValue) o;
      } else if (o instanceof Document) {
        return initFrom((Document) o);
      } else if (o instanceof Value) {
        return initFrom((Value) o);
      } else if (o instanceof Boolean) {
        return initFrom((boolean) (Boolean) o);
      } else if (o instanceof String) {
        return initFrom((String) o);
      } else if (o instanceof Byte) {
        return initFrom((byte) (Byte) o);
      } else if (o instanceof Short) {
        return initFrom((short) (Short) o);
      } else if (o instanceof Integer) {
        return initFrom((int) (Integer) o);
      } else if (o instanceof Long) {
        return initFrom((long) (Long) o);
      } else if (o instanceof Float) {
        return initFrom((float) (Float) o);
      } else if (o instanceof Double) {
        return initFrom((double) (Double) o);
      } else if (o instanceof BigDecimal) {
        return initFrom((BigDecimal) o);
      } else if (o instanceof ODate) {
        return initFrom((ODate) o);
      } else if (o instanceof OTime) {
        return initFrom((OTime) o);
      } else if (o instanceof OTimestamp) {
        return initFrom((OTimestamp) o);
      } else if (o instanceof OInterval) {
        return initFrom((OInterval) o);
      } else if (o instanceof ByteBuffer) {
        return initFrom((ByteBuffer) o);
      } else if (o instanceof byte[]) {
        return initFrom(ByteBuffer.wrap((byte[]) o));
      } else if (o instanceof Map) {
        // Unchecked: keys are taken to be Strings with no check here.
        return initFrom((Map<String, Object>) o);
      } else if (o instanceof List) {
        return initFrom((List<Object>) o);
      } else if (o.getClass().isArray()) {
        return initFromArray(o);
      }
      // Anything unmatched, such as a Character, throws TypeException.
      throw new TypeException("Unsupported type " + o.getClass().getName());
    }
  }

  /**
   * Shares the nested class's name; in a qualified name such as
   * DBValueBuilderImpl.KeyValueBuilder, Java resolves to this field first, and static calls made
   * through it still reach the nested class's methods.
   */
  public static final KeyValueBuilder KeyValueBuilder = new KeyValueBuilder();
}
