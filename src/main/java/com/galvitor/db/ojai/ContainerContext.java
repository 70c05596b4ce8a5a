/*
 * Adds to OJAI's container context a slot for the TimeAndUniq of the current array index and a
 * test for whether the container is a map.
 */
package com.galvitor.db.ojai;

import com.galvitor.db.rowcol.TimeAndUniq;

import org.ojai.Value;

/**
 * OJAI's container context plus the time of the current array index.
 */
class ContainerContext extends org.ojai.util.impl.ContainerContext {
  /**
   * Null until setIndexTimeUniq and again after clearIndexTimeUniq.
   */
  private TimeAndUniq indexTime;

  ContainerContext(Value.Type type) {
    super(type);
  }

  ContainerContext(Value.Type type, String fieldName) {
    super(type, fieldName);
  }

  boolean isMap() {
    return getType() == Value.Type.MAP;
  }

  void setIndexTimeUniq(TimeAndUniq indexTime) {
    this.indexTime = indexTime;
  }

  void clearIndexTimeUniq() {
    indexTime = null;
  }

  TimeAndUniq getIndexTime() {
    return indexTime;
  }
}
