/*
 * Turns a document stream into an Iterable of DocumentReaders, converting each document to its
 * reader only as next() reaches it; remove is not supported.
 */
package com.galvitor.db.ojai;

import com.galvitor.db.impl.DBDocumentStream;

import java.util.Iterator;

import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.annotation.API;

/**
 * The documents of a stream, each read through its DocumentReader.
 */
@API.Internal
public class DBDocumentReaderIterable implements Iterable<DocumentReader> {
  private final DBDocumentStream stream;

  public DBDocumentReaderIterable(DBDocumentStream stream) {
    this.stream = stream;
  }

  @Override
  public Iterator<DocumentReader> iterator() {
    // Each iterator() call asks the stream for its own document iterator and wraps it.
    final Iterator<Document> docs = stream.iterator();
    return new Iterator<DocumentReader>() {
      @Override
      public boolean hasNext() {
        return docs.hasNext();
      }

      @Override
      public DocumentReader next() {
        // One conversion per next(), so no reader is built for documents that are never reached.
        return docs.next().asReader();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
}
