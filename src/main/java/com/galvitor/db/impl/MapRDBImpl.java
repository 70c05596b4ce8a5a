/*
 * Static entry points for the database client, covering table lookup and lifecycle, Admin
 * creation, table and family descriptors, documents, mutations and conditions. Methods that take
 * no Configuration use the one shared DEFAULT_CONFIGURATION. Each table-level helper opens its own
 * Admin and closes it before returning. getTable and getIndexTable build table objects directly,
 * without going through Admin.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.Admin;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.JsonTable;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.ojai.DBDocumentBuilder;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.fs.MapRFileSystem;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.DocumentReader;
import org.ojai.FieldPath;
import org.ojai.annotation.API;
import org.ojai.beans.BeanCodec;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.Json;
import org.ojai.store.DocumentMutation;
import org.ojai.util.Documents;

@API.Internal
public class MapRDBImpl {

  /*
   * Shared Configuration used wherever no Configuration is passed in.
   */
  private static final Configuration DEFAULT_CONFIGURATION = new Configuration();
  /**
   * Backs getAdmin. newAdmin, by contrast, constructs a fresh AdminImpl on every call.
   */
  private static final AdminProvider adminProvider = new AdminProvider();

  public static boolean tableExists(String tablePath) throws DBException {
    // try-with-resources closes the short-lived Admin whether the call returns or throws.
    try (Admin admin = newAdmin()) {
      return admin.tableExists(tablePath);
    }
  }

  public static JsonTable createTable(String tablePath) throws DBException{
    try (Admin admin = newAdmin()) {
      // The table is created from a descriptor built only from the path, with no families set
      // here, and the result is cast to JsonTable.
      return (JsonTable) admin.createTable(newTableDescriptor(tablePath));
    }
  }

  public static boolean deleteTable(String tablePath) throws DBException{
    try (Admin admin = newAdmin()) {
      return admin.deleteTable(tablePath);
    }
  }

  public static JsonTable getTable(String pathName) throws DBException {
    // Converts the string to a Path and uses the shared default configuration.
    return getTable(new Path(pathName));
  }

  public static JsonTable getTable(Path path) throws DBException {
    return new MapRDBTableImpl(DEFAULT_CONFIGURATION, path);
  }

  public static JsonTable getTable(Configuration conf, Path path) throws DBException {
    return new MapRDBTableImpl(conf, path);
  }

  public static JsonTable getIndexTable(IndexDesc indexDesc) throws DBException
  {
    // A null descriptor fails at once with NullPointerException. Otherwise isHashed picks the
    // hashed implementation, which adds partition-key handling, or else the plain index
    // implementation.
    Preconditions.checkNotNull(indexDesc);
    if (indexDesc.isHashed()) {
      return new MapRDBHashedIndexImpl(DEFAULT_CONFIGURATION, indexDesc);
    } else {
      return new MapRDBIndexImpl(DEFAULT_CONFIGURATION, indexDesc);
    }
  }

  public static JsonTable getIndexTable(MapRFileSystem fs, IndexDesc indexDesc) throws DBException
  {
    Preconditions.checkNotNull(indexDesc);
    if (indexDesc.isHashed()) {
      return new MapRDBHashedIndexImpl(fs, indexDesc);
    } else {
      return new MapRDBIndexImpl(fs, indexDesc);
    }
  }

  /**
   * Delegates to the shared provider rather than constructing an AdminImpl directly, as newAdmin
   * does.
   */
  public static Admin getAdmin(Configuration conf) {
    return adminProvider.getAdmin(conf);
  }

  public static Admin newAdmin() throws DBException {
    return new AdminImpl(DEFAULT_CONFIGURATION);
  }

  public static Admin newAdmin(Configuration conf) throws DBException {
    return new AdminImpl(conf);
  }

  public static TableDescriptor newTableDescriptor() {
    return new TableDescriptorImpl();
  }

  public static TableDescriptor newTableDescriptor(String tableName) {
    return new TableDescriptorImpl(new Path(tableName));
  }

  public static TableDescriptor newTableDescriptor(Path tablePath) {
    return new TableDescriptorImpl(tablePath);
  }

  public static FamilyDescriptor newFamilyDescriptor() {
    return new FamilyDescriptorImpl();
  }

  public static FamilyDescriptor newDefaultFamilyDescriptor() {
    // A family named "default" rooted at the empty field path.
    return new FamilyDescriptorImpl("default", FieldPath.EMPTY);
  }

  public static FamilyDescriptor newFamilyDescriptor(String familyName, String jsonPath) {
    return new FamilyDescriptorImpl(familyName, jsonPath);
  }

  public static FamilyDescriptor newFamilyDescriptor(String familyName, FieldPath jsonPath) {
    return new FamilyDescriptorImpl(familyName, jsonPath);
  }

  public static Document newDocument() {
    return new DBDocumentImpl();
  }

  public static Document newDocument(String jsonString) throws DecodingException {
    // Parses the JSON text through a reader and replays its events into a DBDocumentBuilder, which
    // supplies the returned document.
    DocumentReader reader = Json.newDocumentReader(jsonString);
    DBDocumentBuilder writer = new DBDocumentBuilder();
    Documents.writeReaderToBuilder(reader, writer);
    return writer.getDocument();
  }

  public static Document newDocument(Map<String, Object> map) throws DecodingException {
    // Builds the value from the map and casts it to Document.
    return (Document) DBValueBuilderImpl.KeyValueBuilder.initFrom(map);
  }

  public static Document newDocument(Object bean) throws DecodingException {
      // The bean is decoded into a fresh DBDocumentBuilder.
      return BeanCodec.decode(newDocumentBuilder(), bean);
  }

  public static DocumentBuilder newDocumentBuilder() {
    return new DBDocumentBuilder();
  }

  public static DocumentMutation newMutation() {
    return new MutationImpl();
  }

  public static ConditionImpl newCondition() {
    return new ConditionImpl();
  }

  /**
   * Prevents instantiation, since every member of the class is static.
   */
  private MapRDBImpl() {
  }
}
