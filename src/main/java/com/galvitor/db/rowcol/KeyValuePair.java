/*
 * A mutable Map.Entry that pairs a String key with a KeyValue; the no-argument constructor leaves
 * both null until they are set.
 */
package com.galvitor.db.rowcol;

import java.util.Map;

class KeyValuePair implements Map.Entry<String, KeyValue> {
  private String key;
  private KeyValue kv;

  public KeyValuePair() {
  }

  public KeyValuePair(String k, KeyValue v) {
    key = k;
    kv = v;
  }

  public String getKey() {
    return key;
  }

  public KeyValue getValue() {
    return kv;
  }

  public void setKey(String key) {
    this.key = key;
  }

  /**
   * Returns the KeyValue it replaces, as Map.Entry requires.
   */
  public KeyValue setValue(KeyValue kv) {
    KeyValue old = this.kv;
    this.kv = kv;
    return old;
  }
}
