/*
 * Computes how many value bytes the serializer writes for each KeyValue type, before the key and
 * value sizes are encoded.
 */
package com.galvitor.db.rowcol;

import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import org.ojai.exceptions.TypeException;

public class KeyValueSizeHelper {

  /**
   * Containers return Integer.MAX_VALUE as a placeholder, strings return their encoded byte length
   * rather than their character count, and NULL and BOOLEAN return 0.
   */
  static int getValueSize(KeyValue kv) {

    switch (kv.getType()) {
      case MAP:
      case ARRAY:
        // Its size is filled in after serializing the entire data.
        return Integer.MAX_VALUE;

      case BINARY:
        return kv.getBinaryInternal().remaining();

      case NULL:
      case BOOLEAN:
        return 0; // 0 because encoding of Boolean uses valueSize bits (0 or 1).

      case BYTE:
        return 1; // 1 bytes

      case DATE:
        return varLongSize(kv);

      case DECIMAL:
        return BigDecimalSizeDescriptor.getSerializedSize(kv.getDecimal());

      case DOUBLE:
        return 8;

      case FLOAT:
        return 4;

      case INT:
        return 4;

      case INTERVAL:
        return varLongSize(kv);

      case LONG:
        return 8;

      case SHORT:
        return 2;

      case STRING:
        return Bytes.toBytes(kv.getString()).length;

      case TIME:
        return varLongSize(kv);

      case TIMESTAMP:
        return varLongSize(kv);
      default:
        throw new TypeException("Unknown type " + kv.getType());
    }
  }

  /**
   * Picks the smallest of 1, 2, 4 or 8 bytes that holds the value as unsigned, e.g. 300 gives 2
   * and 0 gives 1; any negative value takes 8.
   */
  private static int varLongSize(KeyValue kv) {
    long v = kv.getPrimValue();
    if (v < 0) {
      return 8;
    } else if (v <= 0xFF) {
      return 1;
    } else if (v <= 0xFFFF) {
      return 2;
    } else if (v <= 0xFFFFFFFFL) {
      return 4;
    } else {
      return 8;
    }
  }
}
