/*
 * Turns the rows of a result scanner over a primary table or a secondary index into OJAI
 * documents, served through a single-use Iterator, a push-style streamTo, or document readers. The
 * private next() pulls raw rows and decodes them with RowcolCodec, choosing primary or index
 * decoding by table type. When a query condition is present it keeps only projected fields and
 * skips rows left empty. The scanner is closed at most once, either explicitly or when the
 * iterator reaches end of data. The table, index and path fields also feed the explain output of
 * getQueryPlan.
 */
package com.galvitor.db.impl;

import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.ojai.DBDocumentReaderIterable;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializationContext;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.jni.MapRResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.ojai.Document;
import org.ojai.DocumentListener;
import org.ojai.DocumentReader;
import org.ojai.FieldPath;
import org.ojai.exceptions.StreamInUseException;
import org.ojai.store.QueryResult;

public class DBDocumentStream implements QueryResult, OjaiQueryProperties {

  MapRResultScanner scanner_;
  boolean excludeId_;
  BaseJsonTable table_ = null;
  /**
   * Two separate flags: iteratorOpened_ guards documentReaders() and docStreamIteratorOpened_
   * guards iterator(), and neither check looks at the other.
   */
  private volatile boolean iteratorOpened_;
  private volatile boolean closed_;
  private volatile boolean docStreamIteratorOpened_;

  // These are added for keeping query plan for explain API
  private final String priTablePath;
  private final String indexName;
  Set<FieldPath> conditionPaths_;
  String[] projPaths_;
  /**
   * Filled lazily by next() on the first index row and then reused, so getQueryPlan omits it until
   * a row has been read.
   */
  String[] projIndexPaths_;
  FieldPath[] projIndexFieldPaths_;
  /**
   * Created on the first row in next() and passed to every decode call, so later rows reuse it.
   */
  Map<String, FieldPath> fieldPathMap_;

  /**
   * This Constructor is used when doing FindAll on JsonTable
   */
  public DBDocumentStream(MapRResultScanner scanner, boolean excludeId, BaseJsonTable table) {
    // With no condition paths, next() never prunes and returns full rows.
    priTablePath = table.getPath().toString();
    indexName = null;
    scanner_ = scanner;
    excludeId_ = excludeId;
    table_ = table;
    iteratorOpened_ = false;
    conditionPaths_ = null;
    projPaths_ = null;
    projIndexPaths_ = null;
    projIndexFieldPaths_ = null;
    fieldPathMap_ = null;
    closed_ = false;
    docStreamIteratorOpened_ = false;
  }

  public DBDocumentStream(MapRResultScanner scanner, boolean excludeId, BaseJsonTable table, Set<FieldPath> condPaths, String... projPaths) {
    priTablePath = table.getPath().toString();
    indexName = null;
    scanner_ = scanner;
    excludeId_ = excludeId;
    table_ = table;
    iteratorOpened_ = false;
    conditionPaths_ = condPaths;
    projPaths_ = projPaths;
    projIndexPaths_ = null;
    projIndexFieldPaths_ = null;
    fieldPathMap_ = null;
    closed_ = false;
    docStreamIteratorOpened_ = false;
  }

  public DBDocumentStream(MapRResultScanner scanner, boolean excludeId, MapRDBIndexImpl index, Set<FieldPath> condPaths, String ... projPaths) {
    priTablePath = index.getTablePath().toString();
    indexName = index.getIndexName();
    scanner_ = scanner;
    excludeId_ = excludeId;
    // The index object becomes table_, so next() takes the index decoding branch through
    // getTableType().
    table_ = index;
    iteratorOpened_ = false;
    conditionPaths_ = condPaths;
    projPaths_ = projPaths;
    projIndexPaths_ = null;
    projIndexFieldPaths_ = null;
    fieldPathMap_ = null;
    closed_ = false;
    docStreamIteratorOpened_ = false;
  }

  @Override
  public void streamTo(DocumentListener listener) {
    // Holds the first exception; a close failure is kept only if iteration succeeded, so the
    // listener gets exactly one of eos() or failed().
    Exception failure = null;
    try {
      // The for-each calls iterator(), so a stream with an iterator already open ends in failed()
      // with StreamInUseException.
      for (final Document doc : this) {
        if (!listener.documentArrived(doc)) {
          break;
        }
      }
    } catch (Exception e) {
      failure = e;
    } finally {
      try {
        // Runs even when the listener stops early by returning false.
        close();
      } catch (Exception e) {
        if (failure == null) {
          failure = e;
        }
      }
    }

    if (failure == null) {
      listener.eos();
    } else {
      listener.failed(failure);
    }

  }

  @Override
  public synchronized void close() {
    if (!closed_) {
      scanner_.close();
      closed_ = true;
    }
  }

  private Document next() throws IOException {
    // Repeats only when a pruned row has nothing left; every other path returns.
    while (true) {
    MapRResult res = null;
    try {
      res = scanner_.nextRow();

    } catch (IOException e) {
      // ExceptionHandler.handle turns the IOException into the exception thrown here.
      throw ExceptionHandler.handle(e, "findAll.next()");
    }

    ByteBuffer keyBuf = res.getKey();
    // A null key or null family buffers mean the scan is over; returning null makes the iterator
    // finish and close the stream.
    if (keyBuf == null) {
      return null;
    }

    Map<Integer, ByteBuffer> cfbufs = res.getJsonByteBufs();
    if (cfbufs == null) {
      return null;
    }
    if (fieldPathMap_ == null) {
      fieldPathMap_ = new HashMap<String, FieldPath>();
    }

    // Ignore projPaths_ if there is no query condition
    boolean shouldPrunePaths = conditionPaths_ != null && conditionPaths_.size() != 0;

    Document doc = null;
    // Primary rows take the projected path strings directly; index rows need them first translated
    // to index qualifiers.
    if (table_.getTableType() == BaseJsonTable.TableType.TABLE_PRIMARY) {
      doc = RowcolCodec.decode(cfbufs, table_.sortedByPath(), table_.idToCFNameMap(), keyBuf, excludeId_, true, table_.isKeepInsertionOrder(), table_.decodeTimestamp(), false, shouldPrunePaths ? projPaths_ : null, fieldPathMap_);
    } else {
      // Runs once per stream, because projPaths_ and the index do not change and the result is
      // cached in projIndexPaths_.
      if (projIndexPaths_ == null && shouldPrunePaths && projPaths_ != null) {
        // Map each projected path to its index qualifier.
        projIndexPaths_ = Arrays.copyOf(projPaths_, projPaths_.length);
        for (int i = 0; i < projPaths_.length; ++i) {
          MapRDBIndexImpl idxTable = (MapRDBIndexImpl) table_;
          // Array indexes translate through fieldPathToCFIdQual, others through fieldPathToIdQual.
          String idxFp =  idxTable.isArrayIndex()? idxTable.fieldPathToCFIdQual(projPaths_[i])
                                                : idxTable.fieldPathToIdQual(projPaths_[i]);
          // Paths without an index qualifier fall back to the root path.
          projIndexPaths_[i] = (idxFp == null) ? "$" : idxFp;
        }
        projIndexFieldPaths_ = SerializationContext.getFieldPaths(projIndexPaths_);
      }
      doc = RowcolCodec.decodeIndexData(cfbufs, table_.sortedByPath(), table_.idToCFNameMap(), ((MapRDBIndexImpl) table_).getFpIdxTofpMap(), keyBuf, excludeId_, table_.getIndexedFieldList(), table_.isKeepInsertionOrder(), table_.decodeTimestamp(), false, shouldPrunePaths ? projIndexFieldPaths_ : null, ((MapRDBIndexImpl)table_), fieldPathMap_);
    }

    if (shouldPrunePaths) {
      // Need to convert Document to DOM so that it can be pruned
      // Assuming Document is DBDocumentImpl
      ((DBDocumentImpl)doc).getDOMFromCachedBuffer();
      // A row with neither projected fields nor an id is skipped by looping to the next row.
      // Skipped rows do not add stack frames.
      if (doc.size() == 0 && doc.getId() == null) {
        // The document does not have any projected path data
        continue;
      }
    }
    return doc;
    }
  }

  /**
   * Clears only the iterator() flag, so iterator() may be called again; the documentReaders() flag
   * is untouched.
   */
  public void makeIteratorNotOpen() {
    this.docStreamIteratorOpened_ = false;
  }

  private void checkDocStreamIteratorOpened() {
    if (docStreamIteratorOpened_) {
      throw new StreamInUseException(
          "An iterator has already been opened on this document stream.");
    }
  }

  /**
   * Synchronized with close() so closed_ is read consistently.
   */
  private synchronized void checkDocStreamClosed() {
    if (closed_) {
      throw new IllegalStateException("DocumentStream already closed.");
    }
  }

  @Override
  public Iterator<Document> iterator() {
    // The in-use check runs first, so a second iterator() on a stream that has already ended
    // reports StreamInUseException, not the closed state.
    checkDocStreamIteratorOpened();
    checkDocStreamClosed();
    docStreamIteratorOpened_ = true;
    return new Iterator<Document>() {
      // next holds a document fetched by hasNext() until next() takes it; done marks the end of
      // data for good.
      Document next = null;
      boolean done = false;

      @Override
      public boolean hasNext() {
        // Checked before the closed check, because the stream closes itself at end of data and
        // later hasNext() calls must return false instead of throwing.
        if (done) {
          return false;
        }
        checkDocStreamClosed();
        // A prefetched document is kept, so calling hasNext() repeatedly does not advance the
        // scanner.
        if (next == null) {
          try {
            next = DBDocumentStream.this.next();
            if (next == null) {
              done = true;
              // Close errors are ignored so end of data still reports false.
              try {
                DBDocumentStream.this.close();
              } catch (Exception e) {}
            }
            return next != null;
          } catch (IOException e) {
            throw ExceptionHandler.handle(e, "findNext()");
          }
        } else
          return true;
      }

      @Override
      public Document next() {
        if (!hasNext()) {
          throw new NoSuchElementException(
              "next() called after hasNext() returned false.");
        }
        Document temp = next;
        // Clearing the slot makes the next hasNext() fetch a new row.
        next = null;
        return temp;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public Iterable<DocumentReader> documentReaders() {
    // Checks only its own flag, not whether the stream is closed.
    checkStateForIteration();
    iteratorOpened_ = true;
    return new DBDocumentReaderIterable(this);
  }

  private void checkStateForIteration() {
    if (iteratorOpened_) {
      throw new StreamInUseException(
          "An iterator has already been opened on this document stream.");
    }
  }

  @Override
  public QueryPath getQueryPath() {
    return QueryPath.DIRECT;
  }

  @Override
  public String getIndexUsed() {
    // Index streams report the index name; primary-table streams report the table name.
    return table_ instanceof MapRDBIndexImpl ? ((MapRDBIndexImpl)table_).getIndexName() : table_.getName();
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    // Adds one entry with the stream class name and a parameters map that holds only the non-null
    // fields; lists are fresh copies, so the plan does not share the stream's arrays.
    HashMap<String, Object> myMap = new HashMap<String, Object>();
    myMap.put("streamName", getClass().getSimpleName());
    HashMap<String, Object> valueMap = new HashMap<String, Object>();
    if (priTablePath != null) {
      valueMap.put("primaryTable", priTablePath);
    }
    if (indexName != null) {
      valueMap.put("indexName", indexName);
    }
    if (conditionPaths_ != null) {
      valueMap.put("queryConditionPath", new ArrayList<FieldPath>(conditionPaths_));
    }
    if (projPaths_ != null) {
      valueMap.put("projectionPath", new ArrayList<String>(Arrays.asList(projPaths_)));
    }
    if (projIndexPaths_ != null) {
      valueMap.put("indexProjectionPath", new ArrayList<String>(Arrays.asList(projIndexPaths_)));
    }
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }

  @Override
  public Document getQueryPlan() {
    List<Map<String, Object>> queryPlan = new ArrayList<Map<String, Object>>();
    getQueryPlan(queryPlan);
    Document res = new DBDocumentImpl();
    // The plan list is wrapped as the single element of the "QueryPlan" array.
    Object[] queryPlans = new Object[1];
    queryPlans[0] = queryPlan;
    res.setArray("QueryPlan", queryPlans);
    return res;
  }
}
