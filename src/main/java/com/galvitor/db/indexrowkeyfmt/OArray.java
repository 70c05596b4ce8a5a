/*
 * Wraps a list as an array value; the list constructor keeps the caller's list without copying it.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.util.ArrayList;
import java.util.List;

public class OArray {
  public List<Object> array_;

  OArray() {
    array_ = new ArrayList();
  }

  OArray(List<Object> array) {
    array_ = array;
  }

  public boolean equals(OArray other) {
    return array_.equals(other.array_);
  }
}
