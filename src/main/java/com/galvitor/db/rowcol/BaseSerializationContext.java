package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

import org.ojai.Value;

/**
 * Header state of the field last read by the header-only decoder
 * (KeyValueDeserializeHelper.deserializeWithoutKeyValue).
 */
public class BaseSerializationContext {
  private boolean newRecord = false;
  private Value.Type type;
  private boolean isArrayElement = false;
  private int numBitsForValue;
  private int[] keyValueSize;
  private int orderInMap;
  private byte timeDescriptor;

  /**
   * True until the root headers of the record have been read.
   */
  public boolean isRoot() {
    return newRecord;
  }

  public void setNewRecord(boolean newRecord) {
    this.newRecord = newRecord;
  }

  /**
   * Null at the end of a map or array.
   */
  public Value.Type getType() {
    return type;
  }

  public void setType(Value.Type type) {
    this.type = type;
  }

  public boolean isArrayElement() {
    return isArrayElement;
  }

  public void setIsArrayElement(boolean isArrayElement) {
    this.isArrayElement = isArrayElement;
  }

  public void setNumBitsForValue(int numBitsForValue) {
    this.numBitsForValue = numBitsForValue;
  }

  /**
   * Reads the size descriptor: {key size, value size}.
   */
  public void setKeyValueSize(ByteBuffer in) {
    keyValueSize = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, in);
  }

  public int[] getKeyValueSize() {
    return keyValueSize;
  }

  public void setOrderInMap(int orderInMap) {
    this.orderInMap = orderInMap;
  }

  public byte getTimeDescriptor() {
    return timeDescriptor;
  }

  public void setTimeDescriptor(byte timeDescriptor) {
    this.timeDescriptor = timeDescriptor;
  }
}
