/*
 * Deprecated document-table contract that adds table-specific calls to the OJAI DocumentStore and
 * JsonString interfaces. Reads are synchronous findById lookups that return a Document,
 * asynchronous findById calls that report through an OpListener, and find calls that return a
 * DocumentStream. Writes are insert, replace, insertOrReplace, update, delete, increment and the
 * conditional checkAnd calls. Keys arrive as a String or a ByteBuffer throughout, and the bulk
 * forms take a DocumentStream. TableOption switches are set on the instance, so setOption must
 * come before the calls it should govern.
 */
package com.galvitor.db;

import com.galvitor.db.exceptions.DBException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.JsonString;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.OpListener;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.MultiOpException;

/**
 * As a DocumentStore and a JsonString, a Table can be passed wherever either OJAI interface is
 * expected.
 */
@API.Public
@Deprecated
public interface Table extends DocumentStore, JsonString {

  String getName();
  Path getPath();
  TableDescriptor getTableDescriptor();

  /**
   * These toggles are held on the table instance, and getOption reads each one back as an OJAI
   * Value rather than as a boolean.
   */
  enum TableOption {
    /**
     * Excludes the _id field from documents returned by this table.
     */
    EXCLUDEID,
    /**
     * Buffers writes on the client; flush() persists them.
     */
    BUFFERWRITE,
  }

  /**
   * setOption returns the table, so option changes can be chained before use.
   */
  Table setOption(TableOption opt, boolean enabled);
  Value getOption(TableOption opt);
  /**
   * Declares DBException, so errors on writes held back by BUFFERWRITE can surface here rather
   * than at the write call.
   */
  void flush() throws DBException;

  /**
   * The overloads combine a String, ByteBuffer or Value key with optional String or FieldPath
   * paths and an optional QueryCondition; only the String and ByteBuffer keys get the longer
   * forms.
   */
  Document findById(final String id) throws DBException;
  Document findById(final ByteBuffer id) throws DBException;
  Document findById(final Value id) throws DBException;
  Document findById(final String id, final String... fieldPaths) throws DBException;
  Document findById(final String id, final FieldPath... fieldPaths) throws DBException;
  Document findById(final ByteBuffer id, final String... fieldPaths) throws DBException;
  Document findById(final ByteBuffer id, final FieldPath... fieldPaths) throws DBException;
  Document findById(final String id, final QueryCondition condition) throws DBException;
  Document findById(final ByteBuffer id, final QueryCondition condition) throws DBException;
  Document findById(final String id, final QueryCondition condition, final String... fieldPaths) throws DBException;
  Document findById(final String id, final QueryCondition condition, final FieldPath... fieldPaths) throws DBException;
  Document findById(final ByteBuffer id, final QueryCondition condition, final String... fieldPaths) throws DBException;
  Document findById(final ByteBuffer id, final QueryCondition condition, final FieldPath... fieldPaths) throws DBException;

  /**
   * The callback variants return void and declare no checked exception, so results and failures
   * can reach the caller only through the OpListener. None of them accepts a Value key.
   */
  void findById(final OpListener callback, final String id);
  void findById(final OpListener callback, final ByteBuffer id);
  void findById(final OpListener callback, final String id, final String... fieldPaths);
  void findById(final OpListener callback, final String id, final FieldPath... fieldPaths);
  void findById(final OpListener callback, final ByteBuffer id, final String... fieldPaths);
  void findById(final OpListener callback, final ByteBuffer id, final FieldPath... fieldPaths);
  void findById(final OpListener callback, final String id, final QueryCondition condition);
  void findById(final OpListener callback, final ByteBuffer id, final QueryCondition condition);
  void findById(final OpListener callback, final String id, final QueryCondition condition, final String... fieldPaths);
  void findById(final OpListener callback, final String id, final QueryCondition condition, final FieldPath... fieldPaths);
  void findById(final OpListener callback, final ByteBuffer id, final QueryCondition condition, final String... fieldPaths);
  void findById(final OpListener callback, final ByteBuffer id, final QueryCondition condition, final FieldPath... fieldPaths);

  /**
   * Whole-table reads that return a DocumentStream and take optional field paths and an optional
   * QueryCondition.
   */
  DocumentStream find() throws DBException;
  DocumentStream find(final String... fieldPaths) throws DBException;
  DocumentStream find(final FieldPath... fieldPaths) throws DBException;
  DocumentStream find(final QueryCondition condition) throws DBException;
  DocumentStream find(final QueryCondition condition, final String... fieldPaths) throws DBException;
  DocumentStream find(final QueryCondition condition, final FieldPath... fieldPaths) throws DBException;

  /**
   * Single-document forms either take the key as a separate String or ByteBuffer or take no key at
   * all; the keyless forms also come in FieldPath and String encodedFieldPath variants.
   */
  void insertOrReplace(final Document document) throws DBException;
  void insertOrReplace(final String id, final Document document) throws DBException;
  void insertOrReplace(final ByteBuffer id, final Document document) throws DBException;
  void insertOrReplace(final Document document, FieldPath encodedFieldPath) throws DBException;
  void insertOrReplace(final Document document, String encodedFieldPath) throws DBException;

  /**
   * The stream forms handle many documents in one call and declare MultiOpException rather than
   * DBException.
   */
  void insertOrReplace(final DocumentStream documents) throws MultiOpException;
  void insertOrReplace(final DocumentStream documents, FieldPath encodedFieldPath) throws MultiOpException;
  void insertOrReplace(final DocumentStream documents, String encodedFieldPath) throws MultiOpException;

  /**
   * update applies a DocumentMutation, such as one from MapRDB.newMutation, to the document with
   * the given key; unlike the other writes, it has no Document-only form.
   */
  void update(final String id, DocumentMutation mutation) throws DBException;
  void update(final ByteBuffer id, DocumentMutation mutation) throws DBException;

  /**
   * delete has the same shapes as the write calls: by key alone, by Document with an optional
   * encodedFieldPath, or by DocumentStream.
   */
  void delete(final String id) throws DBException;
  void delete(final ByteBuffer id) throws DBException;
  void delete(final Document document) throws DBException;
  void delete(final Document document, FieldPath encodedFieldPath) throws DBException;
  void delete(final Document document, String encodedFieldPath) throws DBException;

  void delete(final DocumentStream documents) throws MultiOpException;
  void delete(final DocumentStream documents, FieldPath encodedFieldPath) throws MultiOpException;
  void delete(final DocumentStream documents, String encodedFieldPath) throws MultiOpException;

  /**
   * insert offers the same key, Document, encodedFieldPath and stream shapes as insertOrReplace
   * and replace.
   */
  void insert(final String id, final Document document) throws DBException;
  void insert(final ByteBuffer id, final Document document) throws DBException;
  void insert(final Document document) throws DBException;
  void insert(final Document document, FieldPath encodedFieldPath) throws DBException;
  void insert(final Document document, String encodedFieldPath) throws DBException;

  void insert(final DocumentStream documents) throws MultiOpException;
  void insert(final DocumentStream documents, FieldPath encodedFieldPath) throws MultiOpException;
  void insert(final DocumentStream documents, String encodedFieldPath) throws MultiOpException;

  void replace(final String id, final Document document) throws DBException;
  void replace(final ByteBuffer id, final Document document) throws DBException;
  void replace(final Document document) throws DBException;
  void replace(final Document document, FieldPath encodedFieldPath) throws DBException;
  void replace(final Document document, String encodedFieldPath) throws DBException;

  void replace(final DocumentStream documents) throws MultiOpException;
  void replace(final DocumentStream documents, FieldPath encodedFieldPath) throws MultiOpException;
  void replace(final DocumentStream documents, String encodedFieldPath) throws MultiOpException;

  /**
   * The increment overloads take byte, short, int, long, float, double and BigDecimal deltas, each
   * for a String or ByteBuffer key, and address the field only by a String path.
   */
  void increment(final String id, final String fieldPath, final byte inc) throws DBException;
  void increment(final ByteBuffer id, final String fieldPath, final byte inc) throws DBException;
  void increment(final String id, final String fieldPath, final short inc) throws DBException;
  void increment(final ByteBuffer id, final String fieldPath, final short inc) throws DBException;
  void increment(final String id, final String fieldPath, final int inc) throws DBException;
  void increment(final ByteBuffer id, final String fieldPath, final int inc) throws DBException;
  void increment(final String id, final String fieldPath, final long inc) throws DBException;
  void increment(final ByteBuffer id, final String fieldPath, final long inc) throws DBException;
  void increment(final String id, final String fieldPath, final float inc) throws DBException;
  void increment(final ByteBuffer id, final String fieldPath, final float inc) throws DBException;
  void increment(final String id, final String fieldPath, final double inc) throws DBException;
  void increment(final ByteBuffer id, final String fieldPath, final double inc) throws DBException;
  void increment(final String id, final String fieldPath, final BigDecimal inc) throws DBException;
  void increment(final ByteBuffer id, final String fieldPath, final BigDecimal inc) throws DBException;

  /**
   * The conditional calls take a key and a QueryCondition, such as one built by
   * MapRDB.newCondition, and return a boolean.
   */
  boolean checkAndMutate(final String id, final QueryCondition condition, final DocumentMutation mutation) throws DBException;
  boolean checkAndMutate(final ByteBuffer id, final QueryCondition condition, final DocumentMutation mutation) throws DBException;
  boolean checkAndDelete(final String id, final QueryCondition condition) throws DBException;
  boolean checkAndDelete(final ByteBuffer id, final QueryCondition condition) throws DBException;
  boolean checkAndReplace(final String id, final QueryCondition condition, final Document document) throws DBException;
  boolean checkAndReplace(final ByteBuffer id, final QueryCondition condition, final Document document) throws DBException;

  /**
   * A lookup by a String or ByteBuffer treeId returns one TabletInfo; the plural forms return an
   * array.
   */
  TabletInfo getTabletInfo(String treeId) throws DBException;
  TabletInfo getTabletInfo(ByteBuffer treeId) throws DBException;
  TabletInfo[] getTabletInfos() throws DBException;
  /**
   * Both flags are plain booleans, so swapping cached and bulkLoad at a call site still compiles.
   */
  TabletInfo[] getTabletInfos(boolean cached, boolean bulkLoad) throws DBException;
  /**
   * The forms filtered by a condition are deprecated; the unfiltered ones are not.
   */
  @Deprecated
  TabletInfo[] getTabletInfos(QueryCondition condition) throws DBException;
  @Deprecated
  TabletInfo[] getTabletInfos(QueryCondition condition, boolean cached, boolean bulkLoad) throws DBException;

  /**
   * Returns the MetaTable used for scan planning, which is Closeable and marked as not
   * thread-safe.
   */
  MetaTable getMetaTable() throws DBException;

  /**
   * Narrows close so that it throws DBException only.
   */
  void close() throws DBException;
}
