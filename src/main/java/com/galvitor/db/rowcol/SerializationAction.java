/*
 * Three serialization actions: none, delete a family, or set.
 */
package com.galvitor.db.rowcol;

public enum SerializationAction {
  NO_ACTION,
  DELETE_FAMILY,
  SET,
};
