/*
 * Read-only description of one index field: its path, sort order, and whether it is functional or
 * based on modification time.
 */
package com.galvitor.db.index;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.galvitor.db.impl.index.IndexFieldDescImpl;

import org.ojai.FieldPath;
import org.ojai.JsonString;

/**
 * Jackson deserializes this interface as IndexFieldDescImpl.
 */
@JsonDeserialize(as = IndexFieldDescImpl.class)
public interface IndexFieldDesc extends JsonString {
  FieldPath getFieldPath();
  Order getSortOrder();
  boolean isFunctional();
  String getFunctionName();
  boolean isOnMTime();

  enum Order {
    None, Asc, Desc
  }
}
