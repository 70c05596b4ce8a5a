package com.galvitor.db.impl;

import org.ojai.annotation.API;

/**
 * Wrapper class for Index table and number of fields to be used from the Index
 * filter.
 */
@API.Internal
public class MapRDBIndexImplWrapper {
  public MapRDBIndexImpl indexTable;
  /**
   * Count of index fields the filter may use, stored as given and not checked here.
   */
  public int useIdxFieldsTill;

  public MapRDBIndexImplWrapper(MapRDBIndexImpl table, int idxFields) {
    indexTable = table;
    useIdxFieldsTill = idxFields;
  }
}
