/*
 * Reads a Java Map inside a DocumentReaderStack. Each next() enqueues one entry's key and value
 * into the stack. After the last entry it enqueues END_MAP and pops itself off the stack.
 */
package com.galvitor.db.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.ojai.DocumentReader;

class MapDocumentReader extends JdkDocumentReader {
  private Iterator<Map.Entry<String, Object>> entries;

  MapDocumentReader(Map<String, Object> map, DocumentReaderStack prev) {
    super(prev, true);
    entries = map.entrySet().iterator();
  }

  @Override
  public EventType next() {
    if (entries.hasNext()) {
      Map.Entry<String, Object> e = entries.next();
      index++;
      current = e.getValue();
      return prev.enqueue(e.getKey(), current);
    }
    // current is cleared so that the getters no longer read the last entry's value.
    current = null;
    prev.enqueue(EventType.END_MAP);
    prev.pop();
    return EventType.END_MAP;
  }

  /**
   * Only at the START_MAP of this map, when no field has been read yet.
   */
  @Override
  public DocumentReader skipChildren() {
    if (index < 0) {
      entries = Collections.emptyIterator();
    }
    return prev;
  }
}
