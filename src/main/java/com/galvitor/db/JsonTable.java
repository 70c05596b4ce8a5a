/*
 * Declares the JSON-document form of a Table, and every method carries @Override, so each one
 * restates a member inherited from a supertype rather than adding a new one. The declarations fall
 * into groups: table metadata and options, synchronous and listener-based point reads by id, scans
 * returning a DocumentStream, single-document and stream writes, typed increments, conditional
 * mutations, tablet lookups, and close. No state or call order is defined here; implementations
 * supply both.
 */
package com.galvitor.db;

import com.galvitor.db.exceptions.DBException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.store.DocumentMutation;
import org.ojai.store.OpListener;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.MultiOpException;

/**
 * An interface which represents a {@link com.galvitor.db.Table}
 * that stores JSON documents.
 */
@API.Internal
public interface JsonTable extends Table {


  @Override
  String getName();

  @Override
  Path getPath();

  @Override
  TableDescriptor getTableDescriptor();

  /**
   * Declared to return JsonTable, so a caller holding a JsonTable can chain further option calls
   * without a cast; getOption reads a setting back as an OJAI Value rather than a boolean.
   */
  @Override
  JsonTable setOption(TableOption option, boolean value);

  @Override
  Value getOption(TableOption option);

  @Override
  void flush() throws DBException;

  /**
   * Point reads take the id as a String or a ByteBuffer, and only this single-argument form also
   * accepts an OJAI Value id. The overloads below add a projection of field paths (as strings or
   * FieldPath objects), a QueryCondition, or both.
   */
  @Override
  Document findById(String id) throws DBException;

  @Override
  Document findById(ByteBuffer id) throws DBException;

  @Override
  Document findById(Value id) throws DBException;

  @Override
  Document findById(String id, String... fieldPaths) throws DBException;

  @Override
  Document findById(String id, FieldPath... fieldPaths) throws DBException;

  @Override
  Document findById(ByteBuffer id, String... fieldPaths) throws DBException;

  @Override
  Document findById(ByteBuffer id, FieldPath... fieldPaths) throws DBException;

  @Override
  Document findById(String id, QueryCondition condition) throws DBException;

  @Override
  Document findById(ByteBuffer id, QueryCondition condition) throws DBException;

  /**
   * Condition and projection combine here, and each id type gets both a String and a FieldPath
   * varargs form, which makes four such overloads.
   */
  @Override
  Document findById(String id, QueryCondition condition, String... fieldPaths) throws DBException;

  @Override
  Document findById(String id, QueryCondition condition, FieldPath... fieldPaths) throws DBException;

  @Override
  Document findById(ByteBuffer id, QueryCondition condition, String... fieldPaths) throws DBException;

  @Override
  Document findById(ByteBuffer id, QueryCondition condition, FieldPath... fieldPaths) throws DBException;

  /**
   * The listener variants mirror the synchronous reads, but none takes a Value id. They return
   * nothing and declare no checked exception, so results and failures have to reach the caller
   * through the OpListener.
   */
  @Override
  void findById(OpListener listener, String id);

  @Override
  void findById(OpListener listener, ByteBuffer id);

  @Override
  void findById(OpListener listener, String id, String... fieldPaths);

  @Override
  void findById(OpListener listener, String id, FieldPath... fieldPaths);

  @Override
  void findById(OpListener listener, ByteBuffer id, String... fieldPaths);

  @Override
  void findById(OpListener listener, ByteBuffer id, FieldPath... fieldPaths);

  @Override
  void findById(OpListener listener, String id, QueryCondition condition);

  @Override
  void findById(OpListener listener, ByteBuffer id, QueryCondition condition);

  @Override
  void findById(OpListener listener, String id, QueryCondition condition, String... fieldPaths);

  @Override
  void findById(OpListener listener, String id, QueryCondition condition, FieldPath... fieldPaths);

  @Override
  void findById(OpListener listener, ByteBuffer id, QueryCondition condition, String... fieldPaths);

  @Override
  void findById(OpListener listener, ByteBuffer id, QueryCondition condition, FieldPath... fieldPaths);

  /**
   * Scans return a DocumentStream across six overloads: unrestricted, projected by field paths,
   * filtered by a QueryCondition, or filtered and projected together.
   */
  @Override
  DocumentStream find() throws DBException;

  @Override
  DocumentStream find(String... fieldPaths) throws DBException;

  @Override
  DocumentStream find(FieldPath... fieldPaths) throws DBException;

  @Override
  DocumentStream find(QueryCondition condition) throws DBException;

  @Override
  DocumentStream find(QueryCondition condition, String... fieldPaths) throws DBException;

  @Override
  DocumentStream find(QueryCondition condition, FieldPath... fieldPaths) throws DBException;

  /**
   * Single-document writes either take the id explicitly as a String or ByteBuffer, or read it
   * from the document itself. The document can name its id field as a FieldPath or String, or the
   * one-argument form names none.
   */
  @Override
  void insertOrReplace(Document doc) throws DBException;

  @Override
  void insertOrReplace(String id, Document doc) throws DBException;

  @Override
  void insertOrReplace(ByteBuffer id, Document doc) throws DBException;

  @Override
  void insertOrReplace(Document doc, FieldPath idField) throws DBException;

  @Override
  void insertOrReplace(Document doc, String idField) throws DBException;

  /**
   * Stream forms declare MultiOpException instead of DBException, so a write over many documents
   * reports its failures through that one exception type; the stream forms of delete, insert and
   * replace follow the same pattern.
   */
  @Override
  void insertOrReplace(DocumentStream stream) throws MultiOpException;

  @Override
  void insertOrReplace(DocumentStream stream, FieldPath idField) throws MultiOpException;

  @Override
  void insertOrReplace(DocumentStream stream, String idField) throws MultiOpException;

  /**
   * Applies a DocumentMutation to one document addressed by id; unlike the other writes, update
   * has no Document-based or stream form.
   */
  @Override
  void update(String id, DocumentMutation mutation) throws DBException;

  @Override
  void update(ByteBuffer id, DocumentMutation mutation) throws DBException;

  /**
   * Deletes go by id, by a document whose id is read from it (optionally from a named field), or
   * through every document of a stream.
   */
  @Override
  void delete(String id) throws DBException;

  @Override
  void delete(ByteBuffer id) throws DBException;

  @Override
  void delete(Document doc) throws DBException;

  @Override
  void delete(Document doc, FieldPath idField) throws DBException;

  @Override
  void delete(Document doc, String idField) throws DBException;

  @Override
  void delete(DocumentStream stream) throws MultiOpException;

  @Override
  void delete(DocumentStream stream, FieldPath idField) throws MultiOpException;

  @Override
  void delete(DocumentStream stream, String idField) throws MultiOpException;

  /**
   * insert and replace below take the same argument shapes as insertOrReplace above: explicit id,
   * document alone, document with a named id field, and streams.
   */
  @Override
  void insert(String id, Document doc) throws DBException;

  @Override
  void insert(ByteBuffer id, Document doc) throws DBException;

  @Override
  void insert(Document doc) throws DBException;

  @Override
  void insert(Document doc, FieldPath idField) throws DBException;

  @Override
  void insert(Document doc, String idField) throws DBException;

  @Override
  void insert(DocumentStream stream) throws MultiOpException;

  @Override
  void insert(DocumentStream stream, FieldPath idField) throws MultiOpException;

  @Override
  void insert(DocumentStream stream, String idField) throws MultiOpException;

  @Override
  void replace(String id, Document doc) throws DBException;

  @Override
  void replace(ByteBuffer id, Document doc) throws DBException;

  @Override
  void replace(Document doc) throws DBException;

  @Override
  void replace(Document doc, FieldPath idField) throws DBException;

  @Override
  void replace(Document doc, String idField) throws DBException;

  @Override
  void replace(DocumentStream stream) throws MultiOpException;

  @Override
  void replace(DocumentStream stream, FieldPath idField) throws MultiOpException;

  @Override
  void replace(DocumentStream stream, String idField) throws MultiOpException;

  /**
   * Fourteen increment overloads cover seven delta types (byte, short, int, long, float, double,
   * BigDecimal), each with a String or ByteBuffer id; the target field is always given as a String
   * path, never a FieldPath.
   */
  @Override
  void increment(String id, String field, byte inc) throws DBException;

  @Override
  void increment(ByteBuffer id, String field, byte inc) throws DBException;

  @Override
  void increment(String id, String field, short inc) throws DBException;

  @Override
  void increment(ByteBuffer id, String field, short inc) throws DBException;

  @Override
  void increment(String id, String field, int inc) throws DBException;

  @Override
  void increment(ByteBuffer id, String field, int inc) throws DBException;

  @Override
  void increment(String id, String field, long inc) throws DBException;

  @Override
  void increment(ByteBuffer id, String field, long inc) throws DBException;

  @Override
  void increment(String id, String field, float inc) throws DBException;

  @Override
  void increment(ByteBuffer id, String field, float inc) throws DBException;

  @Override
  void increment(String id, String field, double inc) throws DBException;

  @Override
  void increment(ByteBuffer id, String field, double inc) throws DBException;

  @Override
  void increment(String id, String field, BigDecimal inc) throws DBException;

  @Override
  void increment(ByteBuffer id, String field, BigDecimal inc) throws DBException;

  /**
   * The conditional operations pair a QueryCondition with a change to one id and return a boolean,
   * whereas the unconditional update, delete and replace return void.
   */
  @Override
  boolean checkAndMutate(String id, QueryCondition condition, DocumentMutation mutation) throws DBException;

  @Override
  boolean checkAndMutate(ByteBuffer id, QueryCondition condition, DocumentMutation mutation) throws DBException;

  @Override
  boolean checkAndDelete(String id, QueryCondition condition) throws DBException;

  @Override
  boolean checkAndDelete(ByteBuffer id, QueryCondition condition) throws DBException;

  @Override
  boolean checkAndReplace(String id, QueryCondition condition, Document doc) throws DBException;

  @Override
  boolean checkAndReplace(ByteBuffer id, QueryCondition condition, Document doc) throws DBException;

  /**
   * Tablet information can be looked up for the tablet holding one id, or returned as an array for
   * the table, optionally restricted by a QueryCondition; the two boolean flags are passed through
   * unnamed at this level.
   */
  @Override
  TabletInfo getTabletInfo(String id) throws DBException;

  @Override
  TabletInfo getTabletInfo(ByteBuffer id) throws DBException;

  @Override
  TabletInfo[] getTabletInfos() throws DBException;

  @Override
  TabletInfo[] getTabletInfos(boolean flag1, boolean flag2) throws DBException;

  @Override
  TabletInfo[] getTabletInfos(QueryCondition condition) throws DBException;

  @Override
  TabletInfo[] getTabletInfos(QueryCondition condition, boolean flag1, boolean flag2) throws DBException;

  @Override
  MetaTable getMetaTable() throws DBException;

  @Override
  void close() throws DBException;
}
