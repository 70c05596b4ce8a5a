package com.galvitor.db.rowcol;

import com.galvitor.db.rowcol.InsertContext.OpType;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.ojai.Value.Type;
import org.ojai.exceptions.TypeException;

public class KeyValueSerializeHelper {

  /**
   * Layout: type byte, key/value size, time descriptor, then order-of-field and key name (map
   * field) or array index (array element), then value. The reader relies on this order.
   */
  public static void serialize(String fieldName, KeyValue kv, KeyValue parentKv,
      int indexInParent, SerializationContext context, ByteWriter w) {

    // fieldName and kv are product of this recursive function. fieldName is not set for arrays.
    // If the fieldName has an unusual pattern than what is expected for the field-name
    // throw an exception.
    Validators.validateFieldForRowColSerialization(fieldName, kv, context);

    // Get the initial offset
    int startOffset = w.position();

    byte[] keyNameBytes = null;
    int keySize, numBitsForValue;
    // serialize RowColType.
    byte type = RowcolType.rowColType(kv.getType());
    // opType must fit in 3 bits (0 to 7). A larger value would corrupt the type bits when shifted.
    type |= (kv.opType << 5); // 3 most significant bits in rowcol type for opType
    w.put(type);

    if (kv.isArrayElement()) {
      keySize = 0;
      numBitsForValue = 8;
    } else {
      keyNameBytes = Bytes.toBytes(fieldName);
      keySize = keyNameBytes.length;
      numBitsForValue = KeyValueSizeDescriptor.valueSizeBitsForType(kv.getType());
    }

    int valueSize = KeyValueSizeHelper.getValueSize(kv);
    int keySizeOfSize = KeyValueSizeDescriptor.getKeySizeOfSize(numBitsForValue, keySize);
    int valueSizeOfSize = KeyValueSizeDescriptor.getValueSizeOfSize(numBitsForValue, valueSize);

    // serialize KeyValueSize
    if (kv.getType() == Type.BOOLEAN) {
      // For BOOLEAN type, value is serialized in the value-size bits. For other type, they are
      // serialized in the followin block.
      valueSize = (kv.getBoolean() ? 1 : 0);
    }
    int valueOffset = KeyValueSizeDescriptor.encodeKeyValueSize(numBitsForValue, keySizeOfSize,
        valueSizeOfSize, keySize, valueSize, w);
    // Containers get Integer.MAX_VALUE as a placeholder size, which is patched below.
    assert ((!kv.isContainerType()) || valueSize == Integer.MAX_VALUE);

    // Serialize create/delete/deletetree time
    TimeDescriptor.serialize(kv, w);

    // serialize key
    if (!kv.isArrayElement()) {
      serializeOrderOfField(kv, w);
      w.put(keyNameBytes);
    } else {
      DBList l = (DBList) parentKv;
      if (l.IsAbsoluteIndexType()) {
        // Absolute arrays pass the size of their map and associative arrays pass the size of their
        // list.
        ArrayIndexDescriptor.serialize(ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE,
            indexInParent, l.map.size(), w);
      } else {
        ArrayIndexDescriptor.serialize(ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ASSOCIATIVE,
            indexInParent, l.list.size(), w);
      }
    }

    // Serialize value
    serializeValue(kv, valueSize, context, w);

    if (kv.isContainerType()) {
      // Fill the updated value-size for container type
      valueSize = w.position() - startOffset;
      w.putAtOffset(valueOffset, valueSize);
    }
  }

  private static void serializeOrderOfField(KeyValue kv, ByteWriter w) {
    int keySize = kv.getOrderOfField();
    int keySizeOfSize = KeyValueSizeDescriptor.getKeySizeOfSize(0, keySize);
    KeyValueSizeDescriptor.encodeKeyValueSize(0, keySizeOfSize, 0, keySize, 0, w);
  }


  private static void serializeValue(KeyValue kv, int estimatedValueSize,
      SerializationContext context, ByteWriter w) {

    if (kv.opType != OpType.NONE.ordinal()) {
      context.setHasMutation(true);
    }

    Type type = kv.getType();
    switch (type) {
      case ARRAY:
        serializeArrayValue(kv, context, w);
        return;
      case BINARY:
        ByteBuffer b = kv.getBinary();
        // An empty buffer writes no bytes, which matches the size of 0.
        if (b.remaining() <= 0) {
          return;
        }
        // We cannot use b.array() because b could be readonly, which will throw an
        // exception, or b could contain many more bytes than we need in this kv.
        int pos = b.position();
        w.put(b);
        b.position(pos); // reset the position to the beginning to allow array() operation later
        return;

      case NULL:
        // A NULL with a delete time but no create time marks the context as having deletes.
        if (!TimeDescriptor.isCreateTimeValid(kv)) {
          if (TimeDescriptor.isDeleteTimeValid(kv)) {
            context.setHasDeletes(true);
          }
        }
        return;

      case BOOLEAN:
        return; // value is already serialized in the value-size. So return.

      case BYTE:
        byte bt = (byte) kv.getByte();
        w.put(bt);
        return;

      case DECIMAL:
        BigDecimalSizeDescriptor.serialize(kv.getDecimal(), w);
        return;

      case DOUBLE:
      case LONG:
        w.putLong(kv.getPrimValue());
        return;

      case FLOAT:
      case INT:
        // Only the low 32 bits of primValue are written. For FLOAT this is the float's bit
        // pattern.
        w.putInt((int) (kv.getPrimValue() & 0xFFFFFFFFL));
        return;

      case MAP:
        serializeMap(kv, context, w);
        return;

      case SHORT:
        short s = (short) kv.getShort();
        w.putShort(s);
        return;

      case STRING:
        byte[] wt = Bytes.toBytes(kv.getString());
        w.put(wt);
        return;

      case INTERVAL:
      case DATE:
      case TIME:
      case TIMESTAMP:
        serializeVarLong(kv, estimatedValueSize, w);
        return;

      default:
        throw new TypeException("Unknown type " + kv.getType());
    }
  }

  /**
   * Children are written in key order. Their order-of-field keeps the position from rec.map
   * iteration, and skipped column families still take a number, so later fields keep their
   * numbers. The trailing zero is what the reader stops on.
   */
  private static void serializeMap(KeyValue kv, SerializationContext context, ByteWriter w) {
    DBDocumentImpl rec = (DBDocumentImpl) kv;
    Map<String, KeyValue> sortedMap = new TreeMap<String, KeyValue>();
    int i = 0;
    for (Map.Entry<String, KeyValue> e : rec.map.entrySet()) {
      String k = e.getKey();
      KeyValue child = e.getValue();
      if (child.isRootOfColumnFamily()  // Sub-tree is ColumnFamily
          && context.isFamilyRoot(child) // And a flush was performed
          ) {
        // If the data of ColumnFamily is flushed entirely, skip serialization
        i++;
        continue;
      }
      child.setOrderOfField(i);
      sortedMap.put(k, child);
      i++;
    }
    for (Map.Entry<String, KeyValue> e : sortedMap.entrySet()) {
      KeyValue child = e.getValue();
      serialize(e.getKey(), child, rec, child.getOrderOfField(), context, w);
    }
    w.put((byte) 0);
  }

  private static void serializeVarLong(KeyValue kv, int estimatedValueSize, ByteWriter w) {
    long v = kv.getPrimValue();
    // The width must come from KeyValueSizeHelper.varLongSize, because the reader uses the same
    // size to choose how many bytes to read.
    switch (estimatedValueSize) {
      case 0:
        break;
      case 1:
        w.put((byte) (v & 0xFF));
        break;
      case 2:
        w.putShort((short) (v & 0xFFFF));
        break;
      case 4:
        w.putInt((int) v & 0xFFFFFFFF);
        break;
      case 8:
        w.putLong(v);
        break;
      default:
        throw new IllegalArgumentException("Invalid size in serialize " + estimatedValueSize);
    }
  }

  /**
   * Null slots in an associative list are skipped, but the index still advances, so each written
   * index is the element's list position. Absolute arrays write one entry per map key.
   */
  private static void serializeArrayValue(KeyValue kv, SerializationContext context, ByteWriter w) {
    DBList list = (DBList) kv;
    if (list.IsAbsoluteIndexType()) {
      for (int index : list.map.keySet()) {
        serialize(null, list.map.get(index), list, index, context, w);
      }
    } else {
      int index = 0;
      while (index < list.list.size()) {
        if (list.list.get(index) != null) {
          serialize(null, list.list.get(index), list, index, context, w);
        }
        index++;
      }
    }
    w.put((byte) 0);
  }
}
