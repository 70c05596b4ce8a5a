package com.galvitor.db.rowcol;

/**
 * Used when timestamps are decoded, which needs nodes that can hold them.
 */
public class DBValueWithTSBuilder implements DBValueBuilder {
  public static final DBValueWithTSBuilder keyValueWithTSBuilder = new DBValueWithTSBuilder();

  @Override
  public KeyValue newDBValue() {
    return new KeyValueWithTS();
  }
}
