package com.galvitor.db.rowcol;

import org.ojai.Value;
import org.ojai.exceptions.TypeException;

/**
 * The 5-bit type code of the serialized form: the OJAI type code (NULL 1 to ARRAY 17). Code 0 is
 * left free for the end of a map or array.
 */
public class RowcolType {

  public static byte rowColType(Value.Type type) {
    return type.getCode();
  }

  public static Value.Type valueType(int code) {
    Value.Type type = Value.Type.valueOf(code);
    if (type == null) {
      throw new TypeException("Unknown rowcol type " + code);
    }
    return type;
  }
}
