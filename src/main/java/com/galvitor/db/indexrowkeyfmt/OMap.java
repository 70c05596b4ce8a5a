/*
 * Wraps a string-keyed map as a map value; equals(OMap) compares entries via Map.equals.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.util.HashMap;
import java.util.Map;

public class OMap {
  public Map<String, Object> map_;

  OMap() {
    map_ = new HashMap();
  }

  OMap(Map<String, Object> map) {
    map_ = map;
  }

  public boolean equals(OMap other) {
    return map_.equals(other.map_);
  }
}
