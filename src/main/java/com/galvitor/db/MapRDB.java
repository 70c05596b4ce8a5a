/*
 * Static entry point that forwards every call unchanged to MapRDBImpl. It covers table lookup and
 * lifecycle, admin handles, table and family descriptors, OJAI documents and builders, and the
 * mutation and condition objects used by update and check-and-mutate calls. It holds no state of
 * its own, so each method's result and exceptions are whatever MapRDBImpl produces for the same
 * arguments.
 */
package com.galvitor.db;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.FieldPath;
import org.ojai.annotation.API;
import org.ojai.exceptions.DecodingException;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

@API.Public
public class MapRDB {

  /**
   * The private constructor keeps the class from being instantiated; every member is static.
   */
  private MapRDB() { }

  public static boolean tableExists(String tableName)  throws DBException{
    return MapRDBImpl.tableExists(tableName);
  }

  public static Table createTable(String tableName) throws DBException{
    return MapRDBImpl.createTable(tableName);
  }

  public static boolean deleteTable(String tableName) throws DBException{
    return MapRDBImpl.deleteTable(tableName);
  }

  public static Table getTable(String pathName)  throws DBException{
    return MapRDBImpl.getTable(pathName);
  }
  
  public static Table getTable(Path path) throws DBException{
    return MapRDBImpl.getTable(path);
  }

  /**
   * This is the only getTable overload that takes an explicit Hadoop Configuration; the String and
   * Path forms pass none.
   */
  public static Table getTable(Configuration conf, Path path) throws DBException{
    return MapRDBImpl.getTable(conf, path);
  }

  public static Table getIndexTable(IndexDesc indexDesc) throws DBException{
    return MapRDBImpl.getIndexTable(indexDesc);
  }
  
  /**
   *  Deprecated, use MapRDB.newAdmin()
   */
  @Deprecated
  public static Admin getAdmin(Configuration conf) {
    // Unlike newAdmin, this deprecated form declares no checked DBException.
    return MapRDBImpl.getAdmin(conf);
  }

  /**
   * The two newAdmin overloads differ only in whether a Configuration is supplied, and both may
   * throw DBException.
   */
  public static Admin newAdmin() throws DBException {
    return MapRDBImpl.newAdmin();
  }

  public static Admin newAdmin(Configuration conf) throws DBException{
    return MapRDBImpl.newAdmin(conf);
  }

  /**
   * The descriptor factories declare no checked exceptions, unlike the table lookups above.
   */
  public static TableDescriptor newTableDescriptor() {
    return MapRDBImpl.newTableDescriptor();
  }

  public static TableDescriptor newTableDescriptor(String path) {
    return MapRDBImpl.newTableDescriptor(path);
  }

  public static TableDescriptor newTableDescriptor(Path path) {
    return MapRDBImpl.newTableDescriptor(path);
  }

  public static FamilyDescriptor newFamilyDescriptor() {
    return MapRDBImpl.newFamilyDescriptor();
  }

  public static FamilyDescriptor newDefaultFamilyDescriptor() {
    return MapRDBImpl.newDefaultFamilyDescriptor();
  }

  public static FamilyDescriptor newFamilyDescriptor(String family, String jsonPath) {
    return MapRDBImpl.newFamilyDescriptor(family, jsonPath);
  }

  public static FamilyDescriptor newFamilyDescriptor(String family, FieldPath jsonPath) {
    return MapRDBImpl.newFamilyDescriptor(family, jsonPath);
  }

  public static Document newDocument() {
    return MapRDBImpl.newDocument();
  }

  /**
   * The String, Map and Object overloads declare DecodingException; the no-argument form declares
   * none.
   */
  public static Document newDocument(String jsonString) throws DecodingException {
    return MapRDBImpl.newDocument(jsonString);
  }

  public static Document newDocument(Map<String, Object> map) throws DecodingException {
    return MapRDBImpl.newDocument(map);
  }

  public static Document newDocument(Object pojo) throws DecodingException {
    return MapRDBImpl.newDocument(pojo);
  }

  /**
   * Returns an OJAI builder for assembling a Document field by field, rather than from JSON, a map
   * or a POJO.
   */
  public static DocumentBuilder newDocumentBuilder() {
    return MapRDBImpl.newDocumentBuilder();
  }
  /**
   * This mutation is required to perform either update or updateCheck operation
   * on a {@link Table}.
   *
   * @return DocumentMutation Returns an instance of {@link DocumentMutation}
   */
  public static DocumentMutation newMutation() {
    return MapRDBImpl.newMutation();
  }

  /**
   * This condition is required if user wants to perform update or updateCheck
   * and checkAndMutate() operation on a {@link Table}.
   *
   * @return QueryCondition Returns an instance of {@link QueryCondition}
   */
  public static QueryCondition newCondition() {
    return MapRDBImpl.newCondition();
  }
}
