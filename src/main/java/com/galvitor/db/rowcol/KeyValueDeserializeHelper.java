/*
 * Rebuilds a KeyValue tree from a rowcol-encoded ByteBuffer. deserializeNextKeyValue reads one
 * entry in a fixed order: a type byte, the key and value sizes, a time descriptor, then an array
 * index or a field order plus the key bytes, and finally the value. deserializeValue recurses
 * through deserializeMap and deserializeArrayValues for containers, and each of those loops until
 * a zero byte ends the container. Every read advances the shared buffer position, so the calls
 * must follow the serialized layout exactly. The SerializationContext carries the base time and
 * the path-pruning and include decisions across the recursion.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.rowcol.InsertContext.OpType;
import com.galvitor.db.util.ByteBufferToStringHashMap;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.ByteBuffer;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.Value.Type;
import org.ojai.exceptions.TypeException;
import org.ojai.util.impl.MutableFieldSegment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValueDeserializeHelper {
  private static final Logger logger = LoggerFactory.getLogger(KeyValueDeserializeHelper.class);

  /**
   * Each thread gets its own field-name cache, so lookups need no locking; it is created on first
   * use by getThreadLocalFieldCache.
   */
  private static final ThreadLocal<ByteBufferToStringHashMap> fieldCacheThreadLocal =
      new ThreadLocal<ByteBufferToStringHashMap>();

  private static final ByteBufferToStringHashMap getThreadLocalFieldCache() {
    ByteBufferToStringHashMap fieldCache = fieldCacheThreadLocal.get();
    if (fieldCache == null) {
      // Create a cache to deserialize the next record
      fieldCache = new ByteBufferToStringHashMap();
      fieldCacheThreadLocal.set(fieldCache);
      logger.debug("Created a new field-cache for thread: " + Thread.currentThread().toString());
    } else {
      logger.trace("fetch a fieldcache threadlocal");
    }
    return fieldCache;
  }

  /**
   * One pair per thread is shared by every nesting level; nested calls overwrite it, but
   * deserializeNextKeyValue fills it only after the whole nested value has been read.
   */
  private static ThreadLocal<KeyValuePair> threadLocalKVPair = new ThreadLocal<KeyValuePair>() {
    @Override
    protected KeyValuePair initialValue() {
      return new KeyValuePair();
    }
  };


  /**
   * Consumes one byte. A zero byte ends the current array or map and yields null; otherwise the
   * low 5 bits pick the value type and the op-type bits are ignored.
   */
  public static Value.Type getType(ByteBuffer input) {
    byte rowColType = input.get();
    if (rowColType == 0) {
      return null; // end of array/map
    }
    Value.Type type = RowcolType.valueType(rowColType & 0x1f);
    return type;
  }

  /**
   * The start flag only matters for ARRAY and MAP, which have separate start and end events.
   */
  private static DocumentReader.EventType getReaderEventFromType(Type type, boolean start) {
    switch (type) {
      case ARRAY:
        return  start ? DocumentReader.EventType.START_ARRAY : DocumentReader.EventType.END_ARRAY;

      case MAP:
        return start ? DocumentReader.EventType.START_MAP : DocumentReader.EventType.END_MAP;

      case NULL:
        return DocumentReader.EventType.NULL;

      case BOOLEAN:
        return DocumentReader.EventType.BOOLEAN;

      case STRING:
        return DocumentReader.EventType.STRING;

      case BYTE:
        return DocumentReader.EventType.BYTE;

      case SHORT:
        return DocumentReader.EventType.SHORT;

      case INT:
        return DocumentReader.EventType.INT;

      case LONG:
        return DocumentReader.EventType.LONG;

      case FLOAT:
        return DocumentReader.EventType.FLOAT;

      case DOUBLE:
        return DocumentReader.EventType.DOUBLE;

      case DECIMAL:
        return DocumentReader.EventType.DECIMAL;

      case DATE:
        return DocumentReader.EventType.DATE;

      case TIME:
        return DocumentReader.EventType.TIME;

      case TIMESTAMP:
        return DocumentReader.EventType.TIMESTAMP;

      case INTERVAL:
        return DocumentReader.EventType.INTERVAL;

      case BINARY:
        return DocumentReader.EventType.BINARY;

      default:
        throw new TypeException("Unknown type " + type);
    }
  }

  /**
   * Map fields are addressed by name; array elements have a null fieldName and are addressed by
   * index.
   */
  private static MutableFieldSegment getMutableFieldSegment(String fieldName, int arrayIndex) {
    if (fieldName != null) {
      return new MutableFieldSegment(fieldName);
    } else {
      return new MutableFieldSegment(arrayIndex);
    }
  }

  /**
   * Decodes only the entry header into the context, without building a KeyValue; for the root the
   * root time descriptor must be read before the first time descriptor.
   */
  public static void deserializeWithoutKeyValue(SerializationContext context, ByteBuffer input) {
    if (context.isRoot()) {
      context.setNewRecord(false);

      RootTimeDescriptor.deserialize(input, context);
      TimeDescriptor.deserialize(null, input, context, true);
    }

    Type type = KeyValueDeserializeHelper.getType(input);
    context.setType(type);
    if (type == null) {
      return; // end of containerType
    }
    int numBitsForValue;
    // Array elements always use 8 value-size bits, while map fields use a width that depends on
    // the type, matching how the sizes were written.
    if (context.isArrayElement()) {
      numBitsForValue = 8;
    } else {
      numBitsForValue = KeyValueSizeDescriptor.valueSizeBitsForType(type);
    }
    context.setNumBitsForValue(numBitsForValue);
    context.setKeyValueSize(input);

    TimeDescriptor.deserialize(null, input, context);
    if (context.isArrayElement()) {
      ArrayIndexDescriptor.deserialize(null, input, context);
    } else {
      // Order of the field within its map
      int[] kvOrder = KeyValueSizeDescriptor.decodeKeyValueSize(0, input);
      context.setOrderInMap(kvOrder[0]);
    }
  }

  /**
   * Returns false on the container's zero terminator. Entries that the context excludes are still
   * fully read, so the buffer moves past them, and the loop then moves on to the next entry.
   * kvPair is filled only when true is returned.
   */
  public static boolean deserializeNextKeyValue(boolean isArrayElement, int assocArrIdx[], 
                                           KeyValue parentKv, SerializationContext context,
                                           ByteBuffer input, KeyValuePair kvPair) {
    KeyValue kv = null;
    String key = null;
    Type type = null;
    int[] keyValueSize;
    byte rowColType;
    ByteBufferToStringHashMap fieldCache = KeyValueDeserializeHelper.getThreadLocalFieldCache();
    do {
      rowColType = input.get();
      if (rowColType == 0) {
        return false; // end of containerType
      }

      type = RowcolType.valueType(rowColType & 0x1f);
      if (type == Type.MAP) {
        kv = new DBDocumentImpl();
      } else if (type == Type.ARRAY) {
        kv = new DBList(OpType.NONE);
      } else {
        kv = context.newKeyValue();
        kv.type_ = type.getCode();
      }

      kv.setIsArrayElement(isArrayElement);
      // The upper 3 bits hold the op type; the mask undoes sign extension, e.g. byte 0xE5 gives
      // (-27 >> 5) & 0x07 = 7.
      rowColType = (byte) ((rowColType >> 5) & 0x07);
      kv.opType   =(byte) (OpType.valueOf(rowColType).ordinal() & 0xff);
      
      int numBitsForValue;
      if (isArrayElement) {
        numBitsForValue = 8;
      } else {
        numBitsForValue = KeyValueSizeDescriptor.valueSizeBitsForType(type);
      }

      // Element 0 is the key size and element 1 is the value size; for BOOLEAN, element 1 holds
      // the value itself.
      keyValueSize = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, input);
      TimeDescriptor.deserialize(kv, input, context);
      int arrIndex = -1;
      
      if (isArrayElement) {
        ArrayIndexDescriptor.deserialize(kv, input, context);
        // Associative elements are numbered from the shared counter, 0, 1, 2 and so on across the
        // whole array; absolute elements keep the index read from the input.
        if (context.getIndexType() ==  ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ASSOCIATIVE) {
          kv.setOrderOfField(assocArrIdx[0]++);
        }
        arrIndex = kv.getOrderOfField();
      } else {
        assert (arrIndex == -1);
        // For map fields, the field order is encoded before the key bytes, and the key is then
        // read as keyValueSize[0] bytes through the cache.
        deserializeOrderOfField(kv, input);
        key = fieldCache.get(input, keyValueSize[0]); // Args -> input-bytebuf and key-size
      }
      
      // The pruning state is told about entering the field before its value is read; containers
      // get the matching end event in deserializeValue.
      if (context.shouldPrunePaths()) {
        context.moveToNextField(getMutableFieldSegment(key, arrIndex), getReaderEventFromType(type, true));
      }
      context.setNewRecord(false);
      deserializeValue(key, kv, input, context, keyValueSize[1]);
    } while (context.shouldIncludeField() == false);
  
    kvPair.setKey(key);
    kvPair.setValue(kv);
    return true;
  }

  private static void deserializeOrderOfField(KeyValue kv, ByteBuffer input) {
    int keyValueSize[] = KeyValueSizeDescriptor.decodeKeyValueSize(0, input);
    kv.setOrderOfField(keyValueSize[0]);
  }

  private static void deserializeValue(String key, KeyValue kv, ByteBuffer input,
      SerializationContext context, int valueSize) {
    Type type = kv.getType();
    switch (type) {
    case ARRAY:
      deserializeArrayValues(kv, context, input);
      break;
    case MAP:
      deserializeMap(kv, context, input);
      break;
    case NULL:
      return;
    case BOOLEAN:
      // Booleans carry no value bytes; the decoded value size is already 0 or 1.
      kv.primValue = valueSize;
      return;
    case STRING:

      String v = Bytes.toString(input, valueSize);
      kv.objValue = v;
      return;

    case BYTE:
      kv.primValue = input.get();
      return;
    case SHORT:
      short s = input.getShort();
      kv.primValue = s;
      return;
    // FLOAT is read as its raw 32-bit pattern and DOUBLE as its raw 64-bit pattern, both stored in
    // primValue.
    case INT:
    case FLOAT:
      kv.primValue = input.getInt();
      return;
    case LONG:
    case DOUBLE:
      kv.primValue = input.getLong();
      return;
      
    case DECIMAL:
      kv.objValue = BigDecimalSizeDescriptor.deSerialize(input);
      return;
    // Date and time values were written with a variable width given by valueSize.
    case DATE:
    case TIME:
    case TIMESTAMP:
    case INTERVAL:
      // varLong encoded
      kv.primValue = deserializeVarLong(valueSize, input);
      return;
    case BINARY:
      // The bytes are copied into a fresh array, so the value does not keep a reference to the
      // input buffer.
      byte[] bytes = new byte[valueSize];
      input.get(bytes);
      ByteBuffer b = ByteBuffer.wrap(bytes);
      kv.objValue = b;
      return;
    default:
      throw new TypeException("Unknown type " + kv.getType());
    }
    // Only ARRAY and MAP reach this point, because every other case returns; the end event
    // therefore follows all of the container's children.
    if (context.shouldPrunePaths()) {
      context.moveToNextField(getMutableFieldSegment(key, kv.isArrayElement()? kv.getOrderOfField() : -1), getReaderEventFromType(type, false));
    }
  }

  /**
   * Widths 1, 2 and 4 are widened as unsigned, e.g. two bytes 0xFFFF give 65535 rather than -1.
   * Width 0 means the value is 0 and no byte is read; any width other than 0, 1, 2, 4 or 8 throws.
   */
  public static long deserializeVarLong(int valueSize, ByteBuffer input) {
    long v;
    switch (valueSize) {
    case 0:
      v = 0;
      break;
    case 1:
      v = input.get() & 0xFF;
      break;
    case 2:
      v = input.getShort() & 0xFFFF;
      break;
    case 4:
      v = input.getInt() & 0xFFFFFFFFL;
      break;
    case 8:
      v = input.getLong();
      break;
    default:
      throw new IllegalArgumentException("Invalid size in serialize " + valueSize);
    }
    return v;
  }

  /**
   * Each child is put into the map under its key name. The base time is saved and restored because
   * the children's time descriptors may change it in the context.
   */
  private static void deserializeMap(KeyValue kv, SerializationContext context, ByteBuffer input) {
    DBDocumentImpl rec = (DBDocumentImpl) kv;
    final KeyValuePair value = threadLocalKVPair.get();
    TimeAndUniq savedBaseTs = context.getBaseTime();
    while (deserializeNextKeyValue(false, null, kv, context, input, value)) {
      rec.map.put(value.getKey(), value.getValue());
    }
    context.setBaseTime(savedBaseTs);
  }
  
  private static void deserializeArrayValues(KeyValue kv, SerializationContext context,
      ByteBuffer input) {
    DBList rec = (DBList) kv;
    final KeyValuePair kvPair = threadLocalKVPair.get();
    TimeAndUniq savedBaseTs = context.getBaseTime();
    // A one-element array acts as a counter that deserializeNextKeyValue can advance across calls.
    int assocArrIdx[] = new int[1];
    assocArrIdx[0] = 0;
    while (deserializeNextKeyValue(true, assocArrIdx, kv, context, input, kvPair)) {
      KeyValue arrElem = kvPair.getValue();
      // An absolute element is padded into place with nulls, e.g. list size 1 and index 3 adds
      // nulls at 1 and 2, then the element lands at 3; the element is then relabelled associative.
      if (arrElem.getArrayIndexType() == ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE) {
        int index = arrElem.getOrderOfField();
        while (rec.list.size() < index) {
          rec.addNullToList();
        }
        context.setHasArrayProjection();
        arrElem.setArrayIndexType(ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ASSOCIATIVE);
      }
      rec.list.add(arrElem);
    }
    context.setBaseTime(savedBaseTs);
  }
}
