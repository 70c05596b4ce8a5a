package com.galvitor.db.rowcol;

/**
 * Makes the scalar nodes the decoder fills in.
 */
public interface DBValueBuilder {
  KeyValue newDBValue();
}
