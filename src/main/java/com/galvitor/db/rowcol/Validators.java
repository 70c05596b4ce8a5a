/*
 * Static checks that throw on input the store cannot handle: decimal and interval values, "[]"
 * segments without an index, empty field names, and, during row/column serialization, field names
 * starting with "$" unless the context turns name checking off.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.exceptions.IllegalFieldnameException;

import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;

public class Validators {

  public static void validateSupportedDBTypes(KeyValue value) {
    Value.Type t = value.getType();
    if ((t == Value.Type.DECIMAL) || (t == Value.Type.INTERVAL)) {
      throw new UnsupportedOperationException("BigDecimal and Interval type not supported");
    }
  }

  public static void checkForArrayNotation(FieldPath fp) {
    FieldSegment curSegment = fp.getRootSegment();
    while (curSegment != null) {
      // Such a segment is "[]" written without an index number.
      if (curSegment.isIndexed() && !curSegment.getIndexSegment().hasIndex()) {
        throw new IllegalArgumentException(
            "[] cannot be used to get/set/delete a value in a Document");
      }
      curSegment = curSegment.getChild();
    }
  }

  /**
   * Rejects a path with an empty field name, such as "".
   */
  public static void checkForEmptyFieldName(FieldPath fp) {
    for (FieldSegment seg = fp.getRootSegment(); seg != null; seg = seg.getChild()) {
      if (seg.isNamed() && seg.getNameSegment().getName().isEmpty()) {
        throw new IllegalArgumentException("Empty field name in path '" + fp + "'");
      }
    }
  }

  static void validateFieldForRowColSerialization(String fieldName, KeyValue kv,
      SerializationContext context) {
    // Name checking is on by default and is skipped only after setCheckFieldName(false).
    if (!context.isCheckFieldName()) {
      return;
    }

    // A null name passes this check.
    if ((fieldName != null) && fieldName.startsWith("$")) {
      throw new IllegalFieldnameException(fieldName,
          "Field name starting with '$' are reserved for system defined field.");
    }
  }
}
