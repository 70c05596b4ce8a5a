/*
 * Fetches documents by row key from a table in one batched call and decodes each returned binary
 * result into a Document. The constructor works out, once, the row constraint, serialized filter
 * and table decode settings that every get shares. doGet(ids, nIds) builds one get request per key
 * and sends them all through either a single-tablet or a multi-tablet call, chosen by a system
 * property. It then decodes the hits and drops keys with no row; the single-id and array overloads
 * both delegate to it, and native result arenas are freed in a finally block whether or not the
 * call fails.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRRowConstraint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiGet {

  private static final Logger logger = LoggerFactory.getLogger(MapRDBTableImpl.class);
  private static final String USE_SINGLETABLET_GET_NAME = "ojai.mapr.multiget.use-singletablet-get";
  /**
   * The flag is on whenever the property is set at all, whatever its value, and it is read once
   * when the class loads.
   */
  private static final boolean USE_SINGLETABLET_GET = System.getProperty(USE_SINGLETABLET_GET_NAME) != null;

  private final boolean excludeId;
  private final MapRRowConstraint rowConstraint;
  private final boolean shouldPrunePaths;
  private final byte[] serFilt;
  private final MapRHTable hTable;
  private final Map<FieldPath, Integer> sortedByPath;
  private final Map<Integer, String> idToCFNameMap;
  private final boolean isKeepInsertionOrder;
  private final boolean decodeTimestamp;
  private final String[] prunePaths;

  public MultiGet(BaseJsonTable table,
                  QueryCondition cond,
                  boolean excludeId,
                  String... paths) {
    this.excludeId = excludeId;

    MapRDBTableImplHelper.CondAndProjPaths bothpaths = new MapRDBTableImplHelper.CondAndProjPaths();
    MapRDBTableImplHelper.setPaths(cond, paths, bothpaths);
    rowConstraint = MapRDBTableImplHelper.toRowConstraint(table, bothpaths.allPaths);

    // Prune paths only if it is requested for select fields and not when its for
    // 'find by id' case where 'paths' is empty hence the below condition
    shouldPrunePaths = bothpaths.condPaths != null && bothpaths.condPaths.size() != 0;
    // With no condition, or an empty one, there is no server-side filter, so serFilt stays null
    // and each get passes null to setFilter.
    if (cond == null || cond.isEmpty()) {
      serFilt = null;
    } else {
      // The condition is cloned, optimized and encoded against the table's field-id map into a
      // serialized descriptor.
      ByteBuffer serCond =
          ((ConditionImpl) cond).cloneOptimized().getDescriptor(table.idPathMap(), null)
              .getSerialized();
      // The array is sized by the buffer's capacity and filled starting from the buffer's current
      // position.
      serFilt = new byte[serCond.capacity()];
      serCond.get(serFilt);
    }

    hTable = table.maprTable();
    sortedByPath = table.sortedByPath();
    idToCFNameMap = table.idToCFNameMap();
    isKeepInsertionOrder = table.isKeepInsertionOrder();
    decodeTimestamp = table.decodeTimestamp();
    // Projection paths go to the decoder only when pruning is on; otherwise the decoder gets null.
    prunePaths = (shouldPrunePaths) ? paths : null;
  }

  /**
   * Wraps one id in an array and returns the first document found, or null when the key has no row
   * or its pruned document is empty.
   */
  public Document doGet(ByteBuffer id) throws DBException {
    ByteBuffer[] ids = new ByteBuffer[1];
    ids[0] = id;
    List<Document> docList = doGet(ids);
    if (docList.size() > 0) {
      return docList.get(0);
    } else {
      return null;
    }

  }

  public List<Document> doGet(ByteBuffer[] ids) throws DBException {
    return doGet(ids, ids.length);
  }

  /**
   * Only the first nIds entries of ids are used, so a larger array can be passed; a negative count
   * fails the precondition, and zero returns an empty list without touching the table.
   */
  public List<Document> doGet(ByteBuffer[] ids, int nIds) throws DBException {
    Preconditions.checkArgument(nIds >= 0);
    
    List<Document> docList = new ArrayList<>(nIds);
    MapRGet[] mrgets;

    if (nIds == 0) {
        return docList;
    }

    mrgets = new MapRGet[nIds];
    for (int i = 0; i < nIds; i++) {
      MapRGet mrget = new MapRGet();
      mrgets[i] = mrget;
      mrget.result = new MapRResult();
      mrget.rowConstraint = rowConstraint;
      mrget.setFilter(serFilt);
      // tell the server to return a binary blob w/o decoding it:
      mrget.setEncodedResult(true);
      if (USE_SINGLETABLET_GET) {
          // listIndex records the request's input slot so results can be put back in input order
          // after the sort below.
          mrget.listIndex = i;
      }
      ByteBuffer id = ids[i];
      // The key is copied from the remaining bytes and the position restored, so the caller's
      // buffer is left where it was; a buffer at position 2 with limit 10 gives an 8-byte key and
      // stays at position 2.
      mrget.key = new byte[id.remaining()];
      int currentPosition = id.position();
      id.get(mrget.key);
      id.position(currentPosition);
    }

    if (USE_SINGLETABLET_GET) {
        // Sorting uses MapRGet's own ordering, which is why listIndex is needed to recover the
        // caller's order.
        Arrays.sort(mrgets);
    }

    try {
      if (USE_SINGLETABLET_GET) {
          hTable.getJson(mrgets);
      } else {
          hTable.getMultiTabletJson(mrgets);
      }

      for (MapRGet mrget : mrgets) {
        Map<Integer, ByteBuffer> cfbufs = mrget.getResult().getJsonByteBufs();
        // A null buffer map means no row came back for this key, so it produces no entry.
        if (cfbufs == null) {
          continue;
        }
        ByteBuffer keyBuf = ByteBuffer.wrap(mrget.key);
        Document record = RowcolCodec.decode(cfbufs,
                                             sortedByPath,
                                             idToCFNameMap,
                                             keyBuf,
                                             excludeId,
                                             true,
                                             isKeepInsertionOrder,
                                             decodeTimestamp,
                                             false,
                                             prunePaths,
                                             null);
        // If paths were pushed to decode, an empty record shouldn't be added
        if (shouldPrunePaths) {
          ((DBDocumentImpl) record).getDOMFromCachedBuffer();
          // Parsing the cached buffer first lets size() reflect the pruned fields; a row with none
          // of the projected fields is dropped.
          if (record.size() == 0) {
            continue;
          }
        }
        if (USE_SINGLETABLET_GET) {
            // Grow the list upfront, so that set() doesn't throw any exceptions
            while (docList.size() <= mrget.listIndex) {
                // Null padding fills slots for keys that were missing or dropped; if only inputs 0
                // and 3 match, the list becomes [d0, null, null, d3] whichever of them is handled
                // first.
                docList.add(null);
            }
            docList.set(mrget.listIndex, record);
        } else {
            // Outside the single-tablet path, results are appended in the order of mrgets, which
            // were not sorted.
            docList.add(record);
        }
      }
      List<Document> outList = new ArrayList<>(docList.size());

      // Skip any 'null' entries left by setting the listIndex
      // to make the output a contiguous list.
      for (int i = 0; i < docList.size(); i++) {
          if (docList.get(i) != null) {
              outList.add(docList.get(i));
          }
      }
      // The difference counts only null padding slots, and those exist only in the single-tablet
      // path.
      if (outList.size() < docList.size()) {
        logger.debug( (docList.size() - outList.size()) + " documents not found");
      }
      return outList;
    } catch (IOException e) {
      // The IOException from the native call is converted by the shared handler and tagged with
      // this method's name.
      throw ExceptionHandler.handle(e, "MultiGet.doGet()");
    } finally {
      for (MapRGet mrget : mrgets) {
        // Arenas are freed even when the call fails; requests whose arena is zero are skipped.
        if (mrget.getArena() != 0) {
          hTable.freeArena(mrget.getArena());
        }
      }
    }
  }
}
