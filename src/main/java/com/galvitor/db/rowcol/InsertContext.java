package com.galvitor.db.rowcol;

public class InsertContext {

  /**
   * The operation a node of a mutation record carries. The ordinal goes into the top 3 bits of the
   * serialized type byte, so there are at most 8 and NONE, the value of plain documents, is 0.
   */
  public enum OpType {
    NONE,
    SET,
    SET_OR_REPLACE,
    MERGE,
    APPEND,
    INCREMENT,
    DELETE;

    public static OpType valueOf(int ordinal) {
      return values()[ordinal];
    }
  }
}
