/*
 * Read-only flags for a control operation: create, delete or array append.
 */
package com.galvitor.db;

import org.ojai.annotation.API;

@API.Public
public interface ControlInfo {
  boolean isCreate();
  boolean isDelete();
  boolean isArrayAppend();
}
