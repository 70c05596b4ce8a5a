package com.galvitor.db.util;

import org.ojai.DocumentReader;
import org.ojai.Value;

/**
 * A DocumentReader over a Value, container or scalar. A container is read through its Map or
 * List of Java objects, where nested containers are Values again.
 */
public class ValueDocumentReader extends DocumentReaderStack {

  public ValueDocumentReader(Value value) {
    EventType event = enqueue(value);
    if (event != EventType.START_MAP && event != EventType.START_ARRAY) {
      push(new JdkDocumentReader(this, true) {
        {
          current = value;
        }

        @Override
        public EventType next() {
          prev.pop();
          return null;
        }

        @Override
        public DocumentReader skipChildren() {
          return prev;
        }
      }, null);
    }
  }
}
