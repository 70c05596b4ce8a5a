/*
 * Answers ControlInfo queries from a single time descriptor byte, asking TimeDescriptor whether
 * the create or delete time is valid.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.ControlInfo;

public class ControlInfoImpl implements ControlInfo {

  byte timeDescriptor;

  public ControlInfoImpl(byte timeDescriptor) {
    this.timeDescriptor = timeDescriptor;
  }

  @Override
  public boolean isCreate() {
    return TimeDescriptor.isCreateTimeValid(timeDescriptor);
  }

  @Override
  public boolean isDelete() {
    return TimeDescriptor.isDeleteTimeValid(timeDescriptor);
  }

  @Override
  public boolean isArrayAppend() {
    // Reports true whatever the descriptor holds.
    return true;
  }
}
