/*
 * Streams only row keys from a scanner, turning each scanned row into a Document that holds just
 * its id. The iterator pulls rows lazily through next(), buffering one document ahead so hasNext()
 * can be called repeatedly, and it stops for good at the first row with no key. close() shuts the
 * scanner once; streamTo and documentReaders are unsupported.
 */
package com.galvitor.db.impl;

import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.jni.MapRResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.ojai.Document;
import org.ojai.DocumentListener;
import org.ojai.DocumentReader;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.exceptions.OjaiException;

public class RowKeyDocumentStream implements DocumentStream {
  final MapRResultScanner scanner_;

  public RowKeyDocumentStream(MapRResultScanner scanner) {
    this.scanner_ = scanner;
  }

  protected Document next() {
    try {
      DBDocumentImpl doc = null;
      MapRResult res = scanner_.nextRow();
      ByteBuffer keyBuf = res.getKey();
      // A null key yields a null document, which the iterator treats as the end of the stream.
      if (keyBuf != null) {
        // an empty key buffer is turned into an empty string id
        Value idValue = (keyBuf.hasRemaining() ? IdCodec.decode(keyBuf)
            : DBValueBuilderImpl.KeyValueBuilder.initFrom(""));
        doc = new DBDocumentImpl();
        doc.setId(idValue);
      }
      return doc;
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "findAll.next()");
    }
  }
  
  @Override
  public Iterator<Document> iterator() {
    return new Iterator<Document>() {
      Document next = null;
      boolean done = false;
      
      @Override
      public boolean hasNext() {
        if (done) {
          return false;
        }
        
        if (next == null) {
          next = RowKeyDocumentStream.this.next();
          // Once done is set, the scanner is never read again, however often hasNext is called.
          if (next == null) {
            done = true;
          }
        }
        return next != null;
      }

      @Override
      public Document next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        
        Document temp = next;
        // Clearing the buffered document makes the next hasNext() fetch a new row.
        next = null;
        return temp;
      }
    };
  }

  private volatile boolean closed_;
  @Override
  public void close() throws OjaiException {
    // Repeated close calls do not close the scanner again, and the volatile flag lets other
    // threads see that it is closed.
    if (!closed_) {
      scanner_.close();
      closed_ = true;
    }
  }

  public void streamTo(DocumentListener listener) {
    throw new UnsupportedOperationException();
  }

  public Iterable<DocumentReader> documentReaders() {
    throw new UnsupportedOperationException();
  }
}
