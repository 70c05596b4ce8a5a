/*
 * Walks a JDK List for a DocumentReaderStack. Each next() hands the stack one element, and after
 * the last element it enqueues END_ARRAY and pops itself.
 */
package com.galvitor.db.util;

import java.util.List;

import org.ojai.DocumentReader;

class ListDocumentReader extends JdkDocumentReader {
  private final List<Object> list;

  ListDocumentReader(List<Object> list, DocumentReaderStack prev) {
    super(prev, false);
    this.list = list;
  }

  @Override
  public EventType next() {
    if (++index < list.size()) {
      current = list.get(index);
      return prev.enqueue(current);
    }
    current = null;
    prev.enqueue(EventType.END_ARRAY);
    prev.pop();
    return EventType.END_ARRAY;
  }

  /**
   * Only at the START_ARRAY of this list, when no element has been read yet.
   */
  @Override
  public DocumentReader skipChildren() {
    if (index < 0) {
      // The next call then runs past the end: with 3 elements, index goes to 2, then to 3, and
      // next() returns END_ARRAY.
      index = list.size() - 1;
    }
    return prev;
  }
}
