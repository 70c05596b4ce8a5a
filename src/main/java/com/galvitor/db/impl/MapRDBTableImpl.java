/*
 * Implements a document table on top of a native table handle (maprTable): reads, scans,
 * single-row writes, conditional writes and batched stream writes all encode the row key with
 * IdCodec and then call that handle. Single-document writes run on the caller's thread and go
 * through a private underscore method that checks the table is open, normalises the key buffer and
 * encodes the document or mutation into one buffer per column family. Asynchronous findById calls
 * and stream writes share one 8-thread executor owned by the instance; stream writes are cut into
 * batches of 8 that run in parallel and are awaited before the next batch starts. Conditional
 * writes return the server's verdict through a MapRUpdateAndGet holder, and tablet lookups filter
 * the table's tablets against the first row-key range of a condition.
 */
package com.galvitor.db.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.fs.ErrnoException;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.jni.IndexSyncStateTracker;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.jni.MapRUpdateAndGet;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.json.JSONException;
import org.json.JSONStringer;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.json.JsonOptions;
import org.ojai.store.DocumentMutation;
import org.ojai.store.OpListener;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryResult;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.ojai.store.exceptions.FailedOp;
import org.ojai.store.exceptions.IllegalMutationException;
import org.ojai.store.exceptions.MultiOpException;
import org.ojai.store.exceptions.StoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@API.Internal
public class MapRDBTableImpl extends BaseJsonTable {
  private static Logger logger = LoggerFactory.getLogger(MapRDBTableImpl.class);

  /**
   * Opens the table at tablePath and fails with TableNotFoundException when the path does not
   * exist. The handle must be initialised before exists() can be asked through its file system,
   * and closed is cleared only after that check, so a missing table never reaches initCommon. Any
   * IOException, including one from init, is converted by ExceptionHandler with "<init>()" as the
   * operation name.
   */
  public MapRDBTableImpl(Configuration config, Path tablePath) throws DBException,
      TableNotFoundException {
    super(config, new MapRHTable());
    try {
      maprTable.init(config, tablePath);
      if (!maprTable.getMapRFS().exists(tablePath)) {
        throw new TableNotFoundException(tablePath);
      }
      this.closed = false;
      initCommon(null);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "<init>()");
    }
  }

  /**
   * Shared by the asynchronous reads and the batch writers; with 8 threads, a batch of 8 documents
   * can have every element running at once. It is created per table instance and shut down only by
   * _doClose.
   */
  ExecutorService executor = Executors.newFixedThreadPool(8);

  /**
   * Carries one asynchronous point read onto a pool thread; the listener is always called from
   * that thread, never from the thread that called findById.
   */
  class AsyncReader implements Runnable {
    OpListener cbListener;
    ByteBuffer encodedId;
    QueryCondition c;
    String []paths;

    AsyncReader(OpListener list, ByteBuffer inId, QueryCondition inCond,
        String... inPaths) {

      this.cbListener = list;
      this.encodedId = inId;
      this.c = inCond;
      this.paths = inPaths;
    }

    /**
     * Runs the synchronous _findById and reports its result to onSuccess. Any Exception, including
     * one thrown by onSuccess itself, is passed to onFailure instead, so the listener hears about
     * every failure that is an Exception and nothing is rethrown to the executor.
     */
    @Override
    public void run() {
      try {
        cbListener.onSuccess(_findById(encodedId, c, paths));
      } catch (Exception e) {
        cbListener.onFailure(e);
      }
    }
  }

  /**
   * All asynchronous findById overloads below follow one pattern: encode the id with IdCodec, turn
   * FieldPath projections into strings, and hand off to the private _findById, which returns as
   * soon as the read is queued. A null condition or null path array means no filter or no
   * projection.
   */
  @Override
  public void findById(OpListener listener, String id) {
    _findById(listener, IdCodec.encode(id), (QueryCondition)null,
        (String[])null);
  }

  @Override
  public void findById(OpListener listener, ByteBuffer id) {
    _findById(listener, IdCodec.encode(id), (QueryCondition)null,
        (String[])null);
  }
  public void findById(OpListener listener, Value id) {
    _findById(listener, IdCodec.encode(id), (QueryCondition)null,
        (String[])null);
  }
  @Override
  public void findById(OpListener listener, String id, FieldPath... fields) {
    findById(listener, id, getStringPaths(fields));
  }

  @Override
  public void findById(OpListener listener, String id, String... paths) {
    _findById(listener, IdCodec.encode(id), null, paths);
  }
  @Override
  public void findById(OpListener listener, ByteBuffer id, FieldPath... fields) {
    findById(listener, id, getStringPaths(fields));
  }

  @Override
  public void findById(OpListener listener, ByteBuffer id, String... paths) {
    _findById(listener, IdCodec.encode(id), null, paths);
  }
  public void findById(OpListener listener, Value id, String... paths) {
    _findById(listener, IdCodec.encode(id), null, paths);
  }
  public void findById(OpListener listener, Value id, FieldPath... fields) {
    findById(listener, id, getStringPaths(fields));
  }


  @Override
  public void findById(OpListener listener, String id, QueryCondition c) {
    _findById(listener, IdCodec.encode(id), c);
  }

  @Override
  public void findById(OpListener listener, ByteBuffer id, QueryCondition c) {
    _findById(listener, IdCodec.encode(id), c);
  }
  public void findById(OpListener listener, Value id, QueryCondition c) {
    _findById(listener, IdCodec.encode(id), c);
  }
  @Override
  public void findById(OpListener listener, String id, QueryCondition c, FieldPath... fields) {
    findById(listener, id, c, getStringPaths(fields));
  }

  @Override
  public void findById(OpListener listener, String id, QueryCondition c, String... paths) {
    _findById(listener, IdCodec.encode(id), c, paths);
  }

  @Override
  public void findById(OpListener listener, ByteBuffer id, QueryCondition c, FieldPath... fields) {
    findById(listener, id, c, getStringPaths(fields));
  }

  @Override
  public void findById(OpListener listener, ByteBuffer id, QueryCondition c, String... paths) {
    _findById(listener, IdCodec.encode(id), c, paths);
  }
  public void findById(OpListener listener, Value id, QueryCondition c, FieldPath... fields) {
    findById(listener, id, c, getStringPaths(fields));
  }

  public void findById(OpListener listener, Value id, QueryCondition c, String... paths) {
    _findById(listener, IdCodec.encode(id), c, paths);
  }

  /**
   * Queues the read and returns at once; the result or the error reaches the listener later
   * through AsyncReader.run.
   */
  private void _findById(OpListener listener, ByteBuffer id, QueryCondition c, String... paths) {
    executor.execute( new AsyncReader(listener, id, c, paths));
  }

  /**
   * Runs a filtered and projected scan as a lazy document stream. The condition's own field paths
   * are merged with the projection so the server returns every field the filter needs, even when
   * it was not requested.
   */
  @Override
  protected QueryResult _doScan(QueryCondition c, String... paths) throws DBException {
    final MapRDBTableImplHelper.CondAndProjPaths bothpaths = new MapRDBTableImplHelper.CondAndProjPaths();
    MapRDBTableImplHelper.setPaths(c, paths, bothpaths);

    // The scan is built from allPaths rather than paths so that fields read only by the condition
    // are still fetched.
    MapRScan maprscan = MapRDBTableImplHelper.toMapRScan(this, c, bothpaths.allPaths);

    try {
      // The native scanner id comes from the table inode; registering the scanner with the table
      // ties it to the table's lifetime.
      long id = maprTable.getInode().getScanner(maprscan);
      MapRResultScanner scanner = new MapRResultScanner(maprscan, maprTable, id);
      maprTable.addScanner(scanner);
      // With a projection, the stream also receives the condition-only paths so it knows which
      // fetched fields go beyond the request; without one, every field is returned as read.
      if (paths != null) {
        return new DBDocumentStream(scanner, isExcludeId(), this, bothpaths.condPaths, paths);
      } else {
        return new DBDocumentStream(scanner, isExcludeId(), this);
      }
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "scan()");
    }
  }

  /**
   * Takes the key from the document's own _id. The document is converted to its DB representation
   * only to read that id; the original document is what gets written.
   */
  @Override
  public void insertOrReplace(Document r) throws DBException {
    Preconditions.checkNotNull(r, "Document being inserted cannot be null");
    Document mdbRec = RowcolCodec.getDBDocument(r);
    final Value id = mdbRec.getId();
    Preconditions.checkArgument(id != null, "Document needs to have '_id' in the map as a key.");
    insertOrReplace(id, r);
  }

  @Override
  public void insertOrReplace(String id, Document r) throws DBException {
    _insertOrReplace(IdCodec.encode(id), r);
  }

  @Override
  public void insertOrReplace(ByteBuffer id, Document r) throws DBException {
    _insertOrReplace(IdCodec.encode(id), r);
  }

  public void insertOrReplace(Value id, Document r) throws DBException {
    _insertOrReplace(IdCodec.encode(id), r);
  }

  /**
   * Rejects a write whose explicit key disagrees with the document's own _id, comparing both in
   * encoded form. A document without _id passes, so the explicit key alone decides the row. The
   * detailed message is built only for string ids, because only those can be shown through
   * decodeString and getString.
   */
  private void checkDuplicateIds(ByteBuffer id, Document r) {
    Value recIdVal = r.getId();
    ByteBuffer encodedRecId = null;
    if (recIdVal != null) {
      encodedRecId = IdCodec.encode(recIdVal);
      if (!encodedRecId.equals(id)) {
        String errorMsg = null;
        if (recIdVal.getType() == Value.Type.STRING) {
          errorMsg = "Document needs to have '_id' value same as passed id of " +
              IdCodec.decodeString(id) +
              " while Document has " + recIdVal.getString();
        } else {
          errorMsg = "Document needs to have '_id' value same as the passed in id ";
        }
        throw new IllegalArgumentException (errorMsg);
      }
    }
  }

  /**
   * Writes the whole document as one put, replacing any existing row without a condition. The key
   * is normalised before the duplicate-id check, so that check compares against the buffer that is
   * actually sent.
   */
  private void _insertOrReplace(ByteBuffer inId, Document doc) throws DBException {
    Preconditions.checkNotNull(doc, "Document being inserted cannot be null");
    checkClosed();
    final ByteBuffer id = ByteBufs.ensurePreferred (inId);
    checkDuplicateIds(id, doc);
    // Produces one SerializedFamilyInfo per column family, honouring the table's
    // preserve-timestamp setting; the assert holds the count to the number of families.
    SerializedFamilyInfo [] info = RowcolCodec.encode(doc, idPathMap, false, isPreserveTS());
    assert(info.length == this.sortedById().size());
    EncodedBufFamIdInfo ebf = MapRDBTableImplHelper.getEncBufsAndFamilyIds(info);
    // Op code 0 marks an ordinary put, unlike the delete in _delete, which sends 17 on the same
    // path.
    MapRPut mput = MapRDBTableImplHelper.toMapRPut(id, ebf.familyIds, ebf.encBuffers, (byte)0);

    try {
      // With buffered writes the put may still be queued on the client when this returns;
      // otherwise syncPut waits for the server.
      if (this.isBufferWrite()) {
        maprTable.put(mput);
      } else {
        maprTable.syncPut(mput, true);
      }
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "insertOrReplace()");
    }
  }

  /**
   * Derives a row key from an arbitrary field instead of _id, for the fieldAsKey overloads and
   * batch elements. Null document, null field name or a missing field each raise
   * IllegalArgumentException before any write. Whatever type the value has, it is encoded through
   * IdCodec, just like an explicit id.
   */
  private ByteBuffer getKeyFieldsValue(Document r, String fieldAsKey) throws DBException {
    if (r == null) {
      throw new IllegalArgumentException("Document cannot be null");
    }
    if (fieldAsKey == null) {
      throw new IllegalArgumentException("Requested key cannot be null.");
    }
    Value value = r.getValue(fieldAsKey);
    if (value == null) {
      throw new IllegalArgumentException("Requested key's value cannot be null in the record.");
    }
    return IdCodec.encode(value);
  }

  @Override
  public void insertOrReplace(Document r, FieldPath fieldAsKey) throws DBException {
    insertOrReplace(r, fieldAsKey.asPathString());
  }

  @Override
  public void insertOrReplace(Document r, String fieldAsKey) throws DBException {
    ByteBuffer id = getKeyFieldsValue(r, fieldAsKey);
    _insertOrReplace(id, r);
  }

  /**
   * Tests set this to make the batch element at that index fail with a simulated DBException. Zero
   * turns the simulation off, so index 0 itself can never be picked.
   */
  @VisibleForTesting
  public int testMulitOpExIdx = 0;

  /**
   * Shared by every element of one batch: it gathers failures and counts completed elements so
   * that processBatch can wait on this object as a monitor.
   */
  private class AsyncBatchInfo {
    List<FailedOp> failedDocuments;
    /**
     * Both counters are volatile, but numCompl is only changed under the monitor, and processBatch
     * reads it while holding the same lock.
     */
    volatile int numObj;
    volatile int numCompl;
    BatchingType type;
    String fieldAsKey;

    AsyncBatchInfo(int num, BatchingType opType, String fieldforKey) {
      numObj = num;
      numCompl = 0;
      type = opType;
      failedDocuments = null;
      fieldAsKey = fieldforKey;
    }

    /**
     * Synchronized because elements finish on different pool threads. The list stays null until
     * the first failure, so a batch with no failures hands processBatch null rather than an empty
     * list.
     */
    public synchronized void addToFailList(Document rec, Exception e) {
      if (failedDocuments == null) {
        failedDocuments = new ArrayList<FailedOp>();
      }
      failedDocuments.add(new FailedOp(rec, e));
    }

    /**
     * Notifies when the last element finishes. One notify is enough because only processBatch
     * waits on this object. Example: numObj 8, and the eighth call raises numCompl to 8 and wakes
     * the waiter.
     */
    public synchronized void incrementCompl() {
      numCompl++;
      if (numCompl == numObj) {
        this.notify();
      }
    }
  }

  /**
   * Runs one document of a batch through the matching single-document operation on a pool thread
   * and reports the outcome to the shared AsyncBatchInfo.
   */
  class AsyncBatchElement implements Runnable {
    Document rec;
    int recIdx;
    AsyncBatchInfo info;

    AsyncBatchElement(Document inRec, AsyncBatchInfo abi, int myIdx) {
      rec = inRec;
      info = abi;
      recIdx = myIdx;
    }

    /**
     * Whatever happens, incrementCompl is reached, because exceptions and OutOfMemoryError are
     * both caught first. Without that, processBatch would wait forever.
     */
    @Override
    public void run() {
      try {
        if (testMulitOpExIdx != 0 && recIdx == testMulitOpExIdx)
          throw new DBException("Simulated insert error for " + recIdx);
        ByteBuffer useKey = null;
        // A null fieldAsKey means each document supplies its own key through _id via the public
        // single-document methods; otherwise the key is read from the named field and the
        // underscore methods are called directly.
        if (info.fieldAsKey != null) {
          useKey = getKeyFieldsValue(rec, info.fieldAsKey);
        }
        switch (info.type) {
          case INSERTORREPLACE:
            if (useKey == null) {
              insertOrReplace(rec);
            } else {
              _insertOrReplace(useKey, rec);
            }
            break;
          case INSERT:
            if (useKey == null) {
              insert(rec);
            } else {
              _insert(useKey, rec);
            }
            break;
          case REPLACE:
            if (useKey == null) {
              replace(rec);
            } else {
              _replace(useKey, rec);
            }
            break;
          case DELETE:
            if (useKey == null) {
              delete(rec);
            } else {
              _delete(useKey);
            }
            break;
          default:
            throw new IllegalArgumentException("Unsupported batching type " + info.type);
        }
      } catch (Exception e) {
        // A failure is recorded and not rethrown, so the other elements of the batch keep running
        // and every failure is reported together.
        info.addToFailList(rec, e);
      } catch (OutOfMemoryError oom) {
        // OutOfMemoryError is wrapped as a DBException so that it can be carried in a FailedOp
        // like any other failure.
        info.addToFailList(rec, new DBException("Out of memory", oom));
      }
      info.incrementCompl();
    }
  }

  /**
   * Submits every document in the batch to the executor and blocks until all have finished. It
   * returns null when nothing failed and otherwise the failed documents, in completion order
   * rather than batch order. The list the caller passed in is cleared before returning.
   */
  private List<FailedOp> processBatch(List<Document> batch, BatchingType type, String fieldAsKey) {
    AsyncBatchInfo abi = new AsyncBatchInfo(batch.size(), type, fieldAsKey);
    for (int i = 0; i < batch.size(); i++) {
      // Each element gets its batch index, which is used only for the test failure simulation.
      executor.execute(new AsyncBatchElement(batch.get(i), abi, i));
    }

    boolean interrupted = false;
    // Waiting in a loop under the monitor copes with spurious wakeups and with an element
    // finishing before the caller starts to wait, since incrementCompl needs the same lock.
    synchronized(abi) {
      // An interrupt does not end the wait early: elements still running would otherwise touch abi
      // and the shared list after this method returned.
      while (abi.numCompl < abi.numObj) {
        try {
          abi.wait();
        } catch (InterruptedException e) {
          // The interrupt is restored once every element has finished.
          interrupted = true;
        }
      }
    }
    // The interrupt status swallowed during the wait is restored so that the caller can still see
    // it.
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    // Clearing lets the stream writers reuse the same list for the next batch of 8.
    batch.clear();
    return abi.failedDocuments;
  }

  /**
   * The stream overloads of insertOrReplace, insert, replace and delete share one batching loop
   * and differ only in the BatchingType they pass to processBatch.
   */
  @Override
  public void insertOrReplace(DocumentStream rs) throws MultiOpException {
    String fak = null;
    insertOrReplace(rs, fak);
  }

  @Override
  public void insertOrReplace(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException {
    insertOrReplace(rs, fieldAsKey.asPathString());
  }

  /**
   * Reads the stream in batches of 8 documents and writes each batch in parallel. Example with 20
   * documents: two full batches run inside the loop and the last 4 after it. If the second batch
   * has a failure, the loop stops, the last 4 are never read, the first batch stays written, and
   * MultiOpException lists only the failures of the second batch.
   */
  @Override
  public void insertOrReplace(DocumentStream rs, String fieldAsKey) throws MultiOpException {
    Iterator<? extends Document> itrs = rs.iterator();
    List<FailedOp> failedDocuments = null;
    List<Document> batchedDocumentList = new ArrayList<Document>();
    boolean hitWriteError = false;
    while (itrs.hasNext()) {
      Document readDocument = itrs.next();
      // A null document stops everything at once, even with documents still waiting in the unsent
      // batch, and is reported as a single failed op with a null document.
      if (readDocument == null) {
        failedDocuments = new ArrayList<FailedOp>();
        failedDocuments.add(new FailedOp(readDocument, new IllegalArgumentException()));
        if (rs instanceof DBDocumentStream) {
          ((DBDocumentStream)rs).makeIteratorNotOpen();
        }
        throw new MultiOpException(failedDocuments);
      } else {
        batchedDocumentList.add(readDocument);
      }
      // The check runs after every added document, so a batch is sent exactly when it reaches 8.
      if (batchedDocumentList.size() == 8) {
        failedDocuments = processBatch(batchedDocumentList, BatchingType.INSERTORREPLACE, fieldAsKey);
      }
      // failedDocuments is null or empty both before the first batch and after a clean one, so
      // this test trips only on real failures.
      if (failedDocuments != null && failedDocuments.size() != 0) {
        hitWriteError = true;
        break;
      }
    }
    // Sends the remainder, fewer than 8 documents, only when no earlier batch failed.
    if (! hitWriteError) {
      if (batchedDocumentList.size() != 0) {
        failedDocuments = processBatch(batchedDocumentList, BatchingType.INSERTORREPLACE, fieldAsKey);
      }
    }
    // Before throwing, a DBDocumentStream source is marked as no longer open.
    if (failedDocuments != null && failedDocuments.size() != 0) {
      if (rs instanceof DBDocumentStream) {
        ((DBDocumentStream)rs).makeIteratorNotOpen();
      }
      throw new MultiOpException(failedDocuments);
    }
  }

  @Override
  public void update(String id, DocumentMutation m) throws DBException {
    _update(IdCodec.encode(id), m);
  }
  @Override
  public void update(ByteBuffer id, DocumentMutation m) throws DBException {
    _update(IdCodec.encode(id), m);
  }
  public void update(Value id, DocumentMutation m) throws DBException {
    _update(IdCodec.encode(id), m);
  }
  /**
   * Applies a mutation to one row. Mutations that need current field values go to the server as a
   * read-modify-write naming the fields to read; all others become a plain per-family
   * insertOrReplace through the helper. The cast means only MutationImpl mutations are accepted.
   */
  private void _update(ByteBuffer inId, DocumentMutation m) throws DBException {
    checkClosed();
    final ByteBuffer id = ByteBufs.ensurePreferred(inId);
    MutationImpl rmi = (MutationImpl)m;
    SerializedFamilyInfo [] info = rmi.rowcolSerialize(idPathMap);
    boolean isRMW = rmi.needsReadOnServer();

    if (isRMW) {
      MapRUpdateAndGet muag = new MapRUpdateAndGet();
      assert(info.length == idPathMap.size());
      EncodedBufFamIdInfo ebf = MapRDBTableImplHelper.getEncBufsAndFamilyIds(info);
      // For each family id, the field paths the server has to read before it can apply the
      // mutation; they are serialised into the row constraint passed with the update.
      Map<Integer, List<String>> fieldsMap = rmi.getFieldsNeedRead(idPathMap);
      byte[] serRowConstraint = MapRDBTableImplHelper.fieldPathsToSerRowConstraint(fieldsMap);
      assert(serRowConstraint != null);
      try {
        // The MapRUpdateAndGet holder is passed along, but no result is read from it here; only
        // errors matter, and they go through handleMutationException.
        maprTable.updateRecord (id, ebf.encBuffers, ebf.familyIds, serRowConstraint, isBufferWrite(), muag);
      } catch (IOException e) {
        throw handleMutationException(e, "update()");
      }
    } else {
      MapRDBTableImplHelper.insertOrReplace(this, id, info);
    }
  }

  /**
   * Turns an error from a server-side mutation into a StoreException. Errno 22 becomes
   * IllegalMutationException; every other error gets the generic handling under the given
   * operation name.
   */
  private StoreException handleMutationException(IOException e, String operation) {
    // errno 22 (EINVAL) means the server could not apply the mutation
    if ((Object) e instanceof ErrnoException && ((ErrnoException) (Object) e).getErrno() == 22) {
      return new IllegalMutationException("Invalid mutation: one or more mutation operation could not be applied.", e);
    } else {
      return ExceptionHandler.handle(e, operation);
    }
  }

  @Override
  public void delete(String id) throws DBException {
    _delete(IdCodec.encode(id));
  }
  @Override
  public void delete(ByteBuffer id) throws DBException {
    _delete(IdCodec.encode(id));
  }
  public void delete(Value id) throws DBException {
    _delete(IdCodec.encode(id));
  }

  /**
   * Deletes the row named by the document's _id; as with insertOrReplace, the conversion is used
   * only to read that id.
   */
  @Override
  public void delete(Document r) throws DBException {
    Preconditions.checkArgument(r != null, "Document being deleted cannot be null");
    Document mdbRec = RowcolCodec.getDBDocument(r);
    final Value id = mdbRec.getId();
    Preconditions.checkArgument(id != null, "Document needs to have '_id' in the map as a key.");
    delete(id);
  }

  @Override
  public void delete(Document r, FieldPath fieldAsKey) throws DBException {
    delete(r, fieldAsKey.asPathString());
  }

  /**
   * Deletes the row whose key is the value of the named field, so only that field needs to be
   * present in the document.
   */
  @Override
  public void delete(Document r, String fieldAsKey) throws DBException {
    _delete(getKeyFieldsValue(r, fieldAsKey));
  }

  /**
   * Deletes a whole row by sending a put with no buffers, listing every column family so that all
   * of them are removed.
   */
  private void _delete(ByteBuffer inId) throws DBException {
    checkClosed();
    // One slot per family, filled in the same sorted order that the write path uses.
    int [] famIds = new int [this.sortedById().size()];
    int i = 0;
    for (Map.Entry<FieldPath, Integer> entry : this.sortedById()) {
      // The constructor map will always have the fields sorted, the values can
      // then be retrieved in sequence and it'll correspond to the sorted field paths
      // as well
      famIds[i] = entry.getValue();
      i++;
    }
    // The key is normalised only after the family ids are collected, and the write then follows
    // the same buffered or synchronous rule as _insertOrReplace.
    final ByteBuffer id = ByteBufs.ensurePreferred(inId);
    // op 17 marks the put as a row delete
    MapRPut mput = MapRDBTableImplHelper.toMapRPut(id, famIds, null, (byte)17);
    try {
      if (this.isBufferWrite()) {
        maprTable.put(mput);
      } else {
        maprTable.syncPut(mput, true);
      }
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "delete()");
    }
  }

  @Override
  public void delete(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException {
    delete(rs, fieldAsKey.asPathString());
  }

  @Override
  public void delete(DocumentStream rs) throws MultiOpException {
    String fak = null;
    delete(rs, fak);
  }

  /**
   * Same batching as the other stream writers, but each element deletes instead of writing.
   */
  @Override
  public void delete(DocumentStream rs, String fieldAsKey) throws MultiOpException {
    Iterator<? extends Document> itrs = rs.iterator();
    // Starting from an empty list rather than null makes no difference: the failure test treats
    // null and empty alike, and processBatch replaces the value anyway.
    List<FailedOp> failedDocuments = new ArrayList<FailedOp>();
    List<Document> batchedDocumentList = new ArrayList<Document>();
    boolean hitDeleteError = false;
    while (itrs.hasNext()) {
      Document readDocument = itrs.next();
      if (readDocument == null) {
        failedDocuments = new ArrayList<FailedOp>();
        failedDocuments.add(new FailedOp(readDocument, new IllegalArgumentException()));
        if (rs instanceof DBDocumentStream) {
          ((DBDocumentStream)rs).makeIteratorNotOpen();
        }
        throw new MultiOpException(failedDocuments);
      } else {
        batchedDocumentList.add(readDocument);
      }
      if (batchedDocumentList.size() == 8) {
        failedDocuments = processBatch(batchedDocumentList, BatchingType.DELETE, fieldAsKey);
      }
      if (failedDocuments != null && failedDocuments.size() != 0) {
        hitDeleteError = true;
        break;
      }
    }
    if (!hitDeleteError) {
      if (batchedDocumentList.size() != 0) {
        failedDocuments = processBatch(batchedDocumentList, BatchingType.DELETE, fieldAsKey);
      }
    }
    if (failedDocuments != null && failedDocuments.size() != 0) {
      if (rs instanceof DBDocumentStream) {
        ((DBDocumentStream)rs).makeIteratorNotOpen();
      }
      throw new MultiOpException(failedDocuments);
    }
  }

  /**
   * Each increment overload builds a one-operation MutationImpl and sends it through _update, so
   * it follows the same read-modify-write or plain-put choice as any other mutation.
   */
  @Override
  public void increment(String id, String field, long inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  @Override
  public void increment(ByteBuffer id, String field, long inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  public void increment(Value id, String field, long inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  @Override
  public void increment(String id, String field, float inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  @Override
  public void increment(ByteBuffer id, String field, float inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  public void increment(Value id, String field, float inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  @Override
  public void increment(String id, String field, double inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  @Override
  public void increment(ByteBuffer id, String field, double inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  public void increment(Value id, String field, double inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  @Override
  public void increment(String id, String field, BigDecimal inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  @Override
  public void increment(ByteBuffer id, String field, BigDecimal inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  public void increment(Value id, String field, BigDecimal inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  @Override
  public void increment(String id, String field, byte inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  @Override
  public void increment(ByteBuffer id, String field, byte inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  public void increment(Value id, String field, byte inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  @Override
  public void increment(String id, String field, short inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  @Override
  public void increment(ByteBuffer id, String field, short inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  public void increment(Value id, String field, short inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  @Override
  public void increment(String id, String field, int inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  @Override
  public void increment(ByteBuffer id, String field, int inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }
  public void increment(Value id, String field, int inc) throws DBException {
    _update(IdCodec.encode(id), new MutationImpl().increment(field, inc));
  }

  /**
   * Each id form is encoded with IdCodec and passed to _insert, which refuses to overwrite an
   * existing row.
   */
  @Override
  public void insert(String id, Document r) throws DBException {
    _insert(IdCodec.encode(id), r);
  }

  @Override
  public void insert(ByteBuffer id, Document r) throws DBException {
    _insert(IdCodec.encode(id), r);
  }
  public void insert(Value id, Document r) throws DBException {
    _insert(IdCodec.encode(id), r);
  }
  /**
   * Inserts using the document's _id as the key. Documents that are not DBDocumentImpl are copied
   * into a DB representation only to read that id.
   */
  @Override
  public void insert(Document r) throws DBException {
    Document mdbRec;
    // If it is not a DBDocument.. use a DBDocument representation...
    if (r instanceof DBDocumentImpl) {
      mdbRec = r;
    } else {
      mdbRec = (Document) DBValueBuilderImpl.KeyValueBuilder.initFrom(r);
    }
    final Value id = mdbRec.getId();
    if (id == null) {
      throw new IllegalArgumentException("Document needs to have '_id' in the map as a key.");
    }
    insert(id, r);
  }

  /**
   * Insert is a conditional replace with the condition that the row does not exist, so the
   * existence check and the write happen as one server call. A false result means the row was
   * already there. Bytes.toStringBinary renders the key in readable form for the message.
   */
  private void _insert(ByteBuffer inId, Document r)
      throws DBException {
    checkClosed();
    final ByteBuffer id = ByteBufs.ensurePreferred (inId);
    if (!this._checkAndReplace(id, Constants.ROW_NOT_EXISTS_CONDITION, r)) {
      throw new DocumentExistsException("A row with key \"" + Bytes.toStringBinary(id) + "\" already exist in the table");
    }
  }

  @Override
  public void insert(Document r, FieldPath fieldAsKey) throws DBException {
    insert(r, fieldAsKey.asPathString());
  }

  @Override
  public void insert(Document r, String fieldAsKey) throws DBException {
    _insert(getKeyFieldsValue(r, fieldAsKey), r);
  }

  @Override
  public void insert(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException {
    insert(rs, fieldAsKey.asPathString());
  }

  @Override
  public void insert(DocumentStream rs) throws MultiOpException {
    insert(rs, (String)null);
  }

  /**
   * Same batching as insertOrReplace, except that any element whose row already exists fails with
   * DocumentExistsException and is reported in the MultiOpException.
   */
  @Override
  public void insert(DocumentStream rs, String fieldAsKey) throws MultiOpException {
    Iterator<? extends Document> itrs = rs.iterator();
    List<FailedOp> failedDocuments = null;
    List<Document> batchedDocumentList = new ArrayList<Document>();
    boolean hitError = false;
    while (itrs.hasNext()) {
      Document readDocument = itrs.next();
      if (readDocument == null) {
        failedDocuments = new ArrayList<FailedOp>();
        failedDocuments.add(new FailedOp(readDocument, new IllegalArgumentException()));
        if (rs instanceof DBDocumentStream) {
          ((DBDocumentStream)rs).makeIteratorNotOpen();
        }
        throw new MultiOpException(failedDocuments);
      } else {
        batchedDocumentList.add(readDocument);
      }
      if (batchedDocumentList.size() == 8) {
        failedDocuments = processBatch(batchedDocumentList, BatchingType.INSERT, fieldAsKey);
      }
      if (failedDocuments != null && failedDocuments.size() != 0) {
        hitError = true;
        break;
      }
    }
    if (! hitError) {
      if (batchedDocumentList.size() != 0) {
        failedDocuments = processBatch(batchedDocumentList, BatchingType.INSERT, fieldAsKey);
      }
    }
    if (failedDocuments != null && failedDocuments.size() != 0) {
      if (rs instanceof DBDocumentStream) {
        ((DBDocumentStream)rs).makeIteratorNotOpen();
      }
      throw new MultiOpException(failedDocuments);
    }
  }

  /**
   * Each id form is encoded with IdCodec and passed to _replace, which refuses to create a row
   * that is missing.
   */
  @Override
  public void replace(String id, Document r) throws DBException {
    _replace(IdCodec.encode(id), r);
  }
  @Override
  public void replace(ByteBuffer id, Document r) throws DBException {
    _replace(IdCodec.encode(id), r);
  }
  public void replace(Value id, Document r) throws DBException {
    _replace(IdCodec.encode(id), r);
  }
  @Override
  public void replace(Document r) throws DBException {
    Document mdbRec;
    // If it is not a DBDocument.. use a DBDocument representation...
    if (r instanceof Document) {
      mdbRec = r;
    } else {
      mdbRec = (Document) DBValueBuilderImpl.KeyValueBuilder.initFrom(r);
    }
    final Value id = mdbRec.getId();
    if (id == null) {
      throw new IllegalArgumentException("Document needs to have '_id' in the map as a key.");
    }
    replace(id, r);
  }

  /**
   * The mirror of _insert: the condition requires the row to exist, and a false result becomes
   * DocumentNotFoundException.
   */
  private void _replace(ByteBuffer inId, Document r)
      throws DBException {
    checkClosed();
    final ByteBuffer id = ByteBufs.ensurePreferred (inId);
    if (!this._checkAndReplace(id, Constants.ROW_EXISTS_CONDITION, r)) {
      throw new DocumentNotFoundException("A row with key \"" + Bytes.toStringBinary(id) + "\" does not exist in the table");
    }
  }

  @Override
  public void replace(Document r, FieldPath fieldAsKey) throws DBException {
    replace(r, fieldAsKey.asPathString());
  }

  @Override
  public void replace(Document r, String fieldAsKey) throws DBException {
    ByteBuffer id = getKeyFieldsValue(r, fieldAsKey);
    _replace(id, r);
  }

  @Override
  public void replace(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException {
    replace(rs, fieldAsKey.asPathString());
  }

  @Override
  public void replace(DocumentStream rs) throws MultiOpException {
    String fak = null;
    replace(rs, fak);
  }

  /**
   * Same batching as insert, but elements fail with DocumentNotFoundException when their row is
   * missing.
   */
  @Override
  public void replace(DocumentStream rs, String fieldAsKey) throws MultiOpException {
    Iterator<? extends Document> itrs = rs.iterator();
    List<FailedOp> failedDocuments = null;
    List<Document> batchedDocumentList = new ArrayList<Document>();
    boolean hitError = false;
    while (itrs.hasNext()) {
      Document readDocument = itrs.next();
      if (readDocument == null) {
        failedDocuments = new ArrayList<FailedOp>();
        failedDocuments.add(new FailedOp(readDocument, new IllegalArgumentException()));
        if (rs instanceof DBDocumentStream) {
          ((DBDocumentStream)rs).makeIteratorNotOpen();
        }
        throw new MultiOpException(failedDocuments);
      } else {
        batchedDocumentList.add(readDocument);
      }
      if (batchedDocumentList.size() == 8) {
        failedDocuments = processBatch(batchedDocumentList, BatchingType.REPLACE, fieldAsKey);
      }
      if (failedDocuments != null && failedDocuments.size() != 0) {
        hitError = true;
        break;
      }
    }
    if (! hitError) {
      if (batchedDocumentList.size() != 0) {
        failedDocuments = processBatch(batchedDocumentList, BatchingType.REPLACE, fieldAsKey);
      }
    }
    if (failedDocuments != null && failedDocuments.size() != 0) {
      if (rs instanceof DBDocumentStream) {
        ((DBDocumentStream)rs).makeIteratorNotOpen();
      }
      throw new MultiOpException(failedDocuments);
    }
  }

  @Override
  public boolean checkAndMutate(String id, QueryCondition condition, DocumentMutation m) throws DBException {
    return _checkAndMutate(IdCodec.encode(id), condition, m);
  }
  @Override
  public boolean checkAndMutate(ByteBuffer id, QueryCondition condition, DocumentMutation m)
      throws DBException {
    return _checkAndMutate(IdCodec.encode(id), condition, m);
  }
  public boolean checkAndMutate(Value id, QueryCondition condition, DocumentMutation m)
      throws DBException {
    return _checkAndMutate(IdCodec.encode(id), condition, m);
  }

  /**
   * Applies a mutation only when the condition holds on the row, in one server call, and returns
   * the server's verdict. A null mutation and a null or empty condition are rejected before the
   * closed check.
   */
  private boolean _checkAndMutate(ByteBuffer inId, QueryCondition condition,
                                  DocumentMutation m) throws DBException {
    if (m == null) {
      throw new NullPointerException("DocumentMutation cannot be null");
    }
    if (condition == null || condition.isEmpty()) {
      throw new IllegalArgumentException("QueryCondition cannot be null or empty");
    }
    checkClosed();

    // The condition is serialised against the table's family map so the server can evaluate it per
    // family.
    ConditionDescriptor condDesc = ((ConditionImpl)condition).getDescriptor(idPathMap, null);
    final ByteBuffer serCond = ByteBufs.ensurePreferred (condDesc.getSerialized());
    MutationImpl rmi = (MutationImpl)m;
    SerializedFamilyInfo [] info = rmi.rowcolSerialize(idPathMap);
    assert(info.length == idPathMap.size());
    MapRUpdateAndGet muag = new MapRUpdateAndGet();
    EncodedBufFamIdInfo ebf = MapRDBTableImplHelper.getEncBufsAndFamilyIds(info);
    // The server must read both the fields the mutation depends on and the fields the condition
    // tests, so the two per-family path maps are merged into one row constraint.
    byte[] serRowConstraint = MapRDBTableImplHelper.fieldPathsToSerRowConstraint(
        MapRDBTableImplHelper.mergeFieldPathList(
            rmi.getFieldsNeedRead(idPathMap),
            MapRDBTableImplHelper.condFieldPathMapToCondFieldPathStrMap(
                condDesc.getFamilyFieldPathsMap())));
    final ByteBuffer id = ByteBufs.ensurePreferred (inId);
    try {
      maprTable.checkAndMutate(id, ebf.encBuffers, ebf.familyIds, serRowConstraint,
          serCond, isBufferWrite(), muag);
    } catch (IOException e) {
      throw handleMutationException(e, "checkAndMutate()");
    }
    // conditionSuccess is set on the holder by the native call; false means the condition failed
    // and nothing was changed.
    return muag.conditionSuccess;
  }

  @Override
  public boolean checkAndDelete(String id, QueryCondition condition) throws DBException {
    return _checkAndDelete(IdCodec.encode(id), condition);
  }

  public boolean checkAndDelete(Value id, QueryCondition condition) throws DBException {
    return _checkAndDelete(IdCodec.encode(id), condition);
  }

  @Override
  public boolean checkAndDelete(ByteBuffer id, QueryCondition condition) throws DBException {
    return _checkAndDelete(IdCodec.encode(id), condition);
  }

  /**
   * Deletes the row only when the condition holds. It uses the same native call as checkAndReplace
   * with null buffers and the delete flag set, and only the condition's fields are read.
   */
  private boolean _checkAndDelete(ByteBuffer inId, QueryCondition condition)
      throws DBException {
    if (condition == null || condition.isEmpty()) {
      throw new IllegalArgumentException("QueryCondition cannot be null or empty");
    }
    checkClosed();
    final ByteBuffer id = ByteBufs.ensurePreferred (inId);
    ConditionDescriptor condDesc = ((ConditionImpl)condition).getDescriptor(idPathMap, null);
    final ByteBuffer serCond = ByteBufs.ensurePreferred (condDesc.getSerialized());
    // Family ids are taken in idPathMap entry order rather than through sortedById as in _delete.
    int [] famIds = new int [idPathMap().size()];
    int i = 0;
    for (Map.Entry<FieldPath, Integer> entry : idPathMap().entrySet()) {
      famIds[i++] = entry.getValue();
    }
    MapRUpdateAndGet muag = new MapRUpdateAndGet();
    byte[] serRowConstraint = MapRDBTableImplHelper.fieldPathsToSerRowConstraint(
        MapRDBTableImplHelper.condFieldPathMapToCondFieldPathStrMap(
            condDesc.getFamilyFieldPathsMap()));
    try {
      maprTable.checkAndReplaceOrDelete(id, null, famIds, serRowConstraint, serCond, isBufferWrite(), true, muag);
    } catch (IOException ex) {
      throw ExceptionHandler.handle(ex, "checkAndDelete");
    }
    return muag.conditionSuccess;
  }

  @Override
  public boolean checkAndReplace(String id, QueryCondition condition, Document r)
      throws DBException {
    return _checkAndReplace(IdCodec.encode(id), condition, r);
  }

  public boolean checkAndReplace(Value id, QueryCondition condition, Document r)
      throws DBException {
    return _checkAndReplace(IdCodec.encode(id), condition, r);
  }

  @Override
  public boolean checkAndReplace(ByteBuffer id, QueryCondition condition, Document r)
      throws DBException {
    return _checkAndReplace(IdCodec.encode(id), condition, r);
  }

  /**
   * Shared by checkAndReplace, insert and replace. Unlike _insertOrReplace, it does not check the
   * document's _id against the key. The constraint holds only the condition's fields, because a
   * replace does not depend on the row's current contents.
   */
  private boolean _checkAndReplace(ByteBuffer inId, QueryCondition condition, Document r)
      throws DBException {
    checkClosed();
    Preconditions.checkNotNull(r, "Document being inserted cannot be null");
    Preconditions.checkArgument(condition != null && ! condition.isEmpty(), "QueryCondition cannot be null or empty");
    final ByteBuffer id = ByteBufs.ensurePreferred (inId);
    ConditionDescriptor condDesc = ((ConditionImpl)condition).getDescriptor(idPathMap, null);
    final ByteBuffer serCond = ByteBufs.ensurePreferred (condDesc.getSerialized());
    // This overload takes no preserve-timestamp flag, unlike the encode call in _insertOrReplace.
    SerializedFamilyInfo [] info = RowcolCodec.encode(r, idPathMap);
    assert(info.length == idPathMap.size());
    EncodedBufFamIdInfo ebf = MapRDBTableImplHelper.getEncBufsAndFamilyIds(info);
    MapRUpdateAndGet muag = new MapRUpdateAndGet();
    byte[] serRowConstraint = MapRDBTableImplHelper.fieldPathsToSerRowConstraint(
        MapRDBTableImplHelper.condFieldPathMapToCondFieldPathStrMap(
            condDesc.getFamilyFieldPathsMap()));

    try {
      // The delete flag false tells the native call to write ebf's buffers when the condition
      // passes.
      maprTable.checkAndReplaceOrDelete(id, ebf.encBuffers, ebf.familyIds, serRowConstraint, serCond, isBufferWrite(), false, muag);
    } catch (IOException ex) {
      throw ExceptionHandler.handle(ex, "checkAndReplace");
    }
    return muag.conditionSuccess;
  }

  /**
   * Stops the shared executor; shutdownNow interrupts running tasks, so async reads or batch
   * elements still in flight may end with errors.
   */
  @Override
  public synchronized void _doClose() throws DBException {
    if (!closed) {
      executor.shutdownNow();
    }
  }

  @Override
  public List<ConditionNode.RowkeyRange> getRowkeyRanges(QueryCondition condition) {
    ConditionImpl cond = (ConditionImpl)condition;
    return cond.getRowkeyRanges();
  }

  /**
   * Convenience form: no space usage and no prefetch of the tablet map.
   */
  protected TabletInfo[] _getTabletInfos(QueryCondition condition) throws IOException {
    return _getTabletInfos(condition, false, false);
  }

  /**
   * Returns the tablets that overlap the first row-key range of the condition, and all tablets
   * when there is no condition or the range is unbounded on both sides. Other ranges in the list
   * are not looked at. Tablets are streamed from a tablet scanner in sets.
   */
  @Override
  protected TabletInfo[] _getTabletInfos(QueryCondition condition, boolean needSpaceUsage, boolean prefetchTabletMap)
    throws IOException {
    if (condition == null) {
      return getTabletInfos(needSpaceUsage, prefetchTabletMap);
    }
    ConditionImpl cond = (ConditionImpl)condition;
    List<ConditionNode.RowkeyRange> rowkeys = cond.getRowkeyRanges();
    boolean noKeyRange = false;
    byte[] startRow = null;
    byte[] endRow   = null;
    // A condition with no key ranges, for example one that filters only on non-key fields, cannot
    // narrow the set of tablets.
    if (rowkeys == null) {
      noKeyRange = true;
    } else {
      startRow = rowkeys.get(0).getStartRow();
      endRow   = rowkeys.get(0).getStopRow();
      //order of checks important.. if (startRow == null && endRow == null) || (zero, zero)
      if ((startRow == null && endRow == null) ||
          (startRow.length == 0 && endRow.length == 0)) {
        noKeyRange = true;
      }
    }
    if (noKeyRange) {
      // no KeyRange, just return all TabletInfos
      return getTabletInfos(needSpaceUsage, prefetchTabletMap);
    }

    List<TabletInfo> tabletInfos = Lists.newArrayList();
    MapRTabletScanner scanner = maprTable.getTabletScanner(needSpaceUsage, prefetchTabletMap);
    List<Dbserver.TabletDesc> nextTabletSet;
    boolean doneScanningTablets = false;
    int leftRangeComp;
    int rightRangeComp;
    while((nextTabletSet= scanner.nextSet())!= null){
      for (Dbserver.TabletDesc tablet : nextTabletSet) {
        byte[] srow =  tablet.getStartKey().toByteArray();
        byte[] erow =  tablet.getEndKey().toByteArray();
        if (srow == null || erow == null) {
          //TODO: when does this happen ?
          //TODO: log an error
          throw new DBException("Missing start and/or endkey in tablet");
        }
        // Validate range of each returned tablet against startRow/endRow
        // that's in the condition. For unbound ranges startRow or endRow
        // will be 0 or null. srow and erow may also be 0 or null in which case
        // the range can be considered to have a comparison of 0 per above semantics
        leftRangeComp = (startRow == null || startRow.length == 0 || erow.length == 0) ? -1 : Bytes.compareTo(startRow, erow);
        // leftRangeComp below 0 means the range starts before the tablet ends; rightRangeComp
        // above 0 means the range ends after the tablet starts. An empty bound on either side
        // counts as open. Example with range [b, d): tablet [a, c) gives left compare(b,c) < 0 and
        // right compare(d,a) > 0, so it is kept; tablet [e, f) gives right compare(d,e) < 0, so
        // the scan stops.
        rightRangeComp = (endRow == null || endRow.length == 0 || srow.length == 0) ? 1 : Bytes.compareTo(endRow, srow);
        // Stopping at the first tablet that starts past the range end means later tablets are
        // never fetched from the scanner.
        if (leftRangeComp < 0 && rightRangeComp < 0){
          // done examining all interesting tablets.
          doneScanningTablets = true;
          break;
        } else if (startRow == endRow) {
          // if more than one tablet has rowkeys = to given rowkey
          // we will return only first one found.
          if (leftRangeComp < 0 && rightRangeComp >= 0) {
            tabletInfos.add(toTabletInfo(tablet, rowkeys.get(0), needSpaceUsage));
          }
          // ignore this tablet
        } else {
          // For a normal range both tests must be strict: a tablet that starts exactly at endRow
          // gives rightRangeComp 0 and is left out.
          if (leftRangeComp < 0 && rightRangeComp > 0) {
            tabletInfos.add(toTabletInfo(tablet, rowkeys.get(0), needSpaceUsage));
          } //else ignore this tablet, go to read the next tablet..
        }
      }
      // Breaks out of the loop over tablet sets as well, leaving any sets not yet fetched unread.
      if (doneScanningTablets) {
        break;
      }
    }
    return tabletInfos.toArray(new TabletInfo[tabletInfos.size()]);
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  public boolean isReadOnly() {
    return false;
  }

  @Override
  public TableType getTableType() {
    return TableType.TABLE_PRIMARY;
  }

  /**
   * Starts a commit context on the table inode so later writes are tracked; endTrackingWrites
   * closes it and returns it as a string. A failure is reported as IllegalStateException with only
   * the message kept.
   */
  @Override
  public void beginTrackingWrites() throws IllegalStateException {
    try {
      this.maprTable.getInode().beginCommitContext();
    } catch (IOException ex) {
      throw new IllegalStateException(ex.getMessage());
    }
  }

  /**
   * Resumes tracking from a string produced earlier. A string that CommitContextHelper cannot
   * decode becomes IllegalArgumentException before the inode is touched, and an inode failure
   * becomes IllegalStateException.
   */
  @Override
  public void beginTrackingWrites(String previousContext) throws IllegalArgumentException, IllegalStateException {
    Dbserver.CommitContext ctx = null;
    try {
      ctx = CommitContextHelper.DecodeCommitContext(previousContext);
    } catch (DBException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }
    try {
      this.maprTable.getInode().beginCommitContext(ctx);
    } catch (IOException ex) {
      throw new IllegalStateException(ex.getMessage());
    }
  }

  /**
   * Drops the current commit context; every exception is rewrapped as DBException carrying only
   * its message.
   */
  @Override
  public void clearTrackedWrites() throws DBException {
    try {
      this.maprTable.getInode().clearCommitContext();
    } catch (Exception ex) {
      throw new DBException(ex.getMessage());
    }
  }

  /**
   * Commits the tracked context and encodes it as a string, the form the string overload of
   * beginTrackingWrites decodes.
   */
  @Override
  public String endTrackingWrites() throws DBException {
    try {
      Dbserver.CommitContext ctx = this.maprTable.getInode().commitAndGetContext();
      return CommitContextHelper.EncodeCommitContext(ctx);
    } catch (Exception ex) {
      throw new DBException(ex.getMessage());
    }
  }

  /**
   * Both overloads delegate to the inode, one with no context and one with an explicit commit
   * context, and wrap any exception in a DBException that carries only its message.
   */
  public IndexSyncStateTracker createIndexSyncStateTracker() throws DBException {
    try {
      return this.maprTable.getInode().createIndexSyncStateTracker();
    } catch (Exception ex) {
      throw new DBException(ex.getMessage());
    }
  }

  public IndexSyncStateTracker createIndexSyncStateTracker(Dbserver.CommitContext ctx) throws DBException {
    try {
      return this.maprTable.getInode().createIndexSyncStateTracker(ctx);
    } catch (Exception ex) {
      throw new DBException(ex.getMessage());
    }
  }

  @Override
  public boolean isIndex() {
    return false;
  }

  /**
   * Builds a JSON object holding only the table path and caches it. If building throws
   * JSONException, the cache stays null and the next call tries again, so this method may return
   * null.
   */
  @Override
  public String asJsonString() {
    if (jsonString == null) {
      try {
        JSONStringer writer = new JSONStringer().object().key("tablePath")
            .value(this.maprTable.getTablePath()).endObject();
        jsonString = writer.toString();
      } catch (JSONException e) {
      }
    }
    return jsonString;
  }

  /**
   * The options are ignored; the output is always the same single-field object.
   */
  public String asJsonString(JsonOptions options) {
    return asJsonString();
  }

  /**
   * Builds the copy from an unbuilt clone, so the original condition is left as it was.
   */
  @Override
  protected ConditionImpl _cloneCondition(QueryCondition c) {
    return ((ConditionImpl)c).cloneUnbuilt().build();
  }

  /**
   * Same as _cloneCondition, but the copy is built in full optimization mode.
   */
  @Override
  protected ConditionImpl _cloneConditionOptimized(QueryCondition c) {
    return ((ConditionImpl)c).cloneUnbuilt().build(ConditionNode.OptimizationMode.OptimizeFull);
  }
}
