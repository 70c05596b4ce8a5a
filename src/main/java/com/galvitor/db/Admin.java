/*
 * Declares the administrative operations on tables that live at Hadoop file-system paths: listing,
 * creating, altering, checking, describing and deleting tables, and deleting or altering single
 * column families. Most operations come in pairs, one taking a String and one taking an
 * org.apache.hadoop.fs.Path, so callers can use either form. Failures are reported as DBException
 * or as the more specific exceptions each method declares.
 */
package com.galvitor.db;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.FamilyNotFoundException;
import com.galvitor.db.exceptions.OpNotPermittedException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.index.IndexDesc;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * Because it extends AutoCloseable, an Admin can be used in try-with-resources; close further down
 * narrows the thrown type to DBException.
 */
public interface Admin extends AutoCloseable{
  List<Path> listTables() throws DBException;
  List<Path> listTables(String path) throws DBException;
  List<Path> listTables(org.apache.hadoop.fs.Path path) throws DBException;
  Table createTable(String path) throws TableExistsException,DBException;
  Table createTable(org.apache.hadoop.fs.Path path) throws TableExistsException,DBException;
  Table createTable(TableDescriptor tableDescriptor) throws TableExistsException,DBException;
  /**
   * The key-array overloads mirror each other and differ only in whether the keys arrive as
   * Strings or as ByteBuffers.
   */
  Table createTable(TableDescriptor tableDescriptor,String[] keys) throws TableExistsException,DBException;
  Table createTable(TableDescriptor tableDescriptor,ByteBuffer[] keys) throws TableExistsException,DBException;

  /**
   * Altering a table or family also declares OpNotPermittedException besides the not-found errors,
   * while deleteFamily reports its outcome as a boolean.
   */
  void alterTable(TableDescriptor tableDescriptor) throws TableNotFoundException,OpNotPermittedException,DBException;
  boolean deleteFamily(String pathName,String familyName) throws TableNotFoundException,FamilyNotFoundException,DBException;
  boolean deleteFamily(org.apache.hadoop.fs.Path path,String familyName) throws TableNotFoundException,FamilyNotFoundException,DBException;
  void alterFamily(String path,String familyName,FamilyDescriptor familyDescriptor) throws TableNotFoundException,FamilyNotFoundException,OpNotPermittedException,DBException;
  void alterFamily(org.apache.hadoop.fs.Path path,String familyName,FamilyDescriptor familyDescriptor) throws TableNotFoundException,FamilyNotFoundException,OpNotPermittedException,DBException;

  boolean tableExists(String path) throws DBException;
  boolean tableExists(org.apache.hadoop.fs.Path path) throws DBException;

  TableDescriptor getTableDescriptor(String path)  throws DBException;
  TableDescriptor getTableDescriptor(org.apache.hadoop.fs.Path path) throws DBException;
  Collection<IndexDesc> getTableIndexes(String path) throws DBException;
  Collection<IndexDesc> getTableIndexes(org.apache.hadoop.fs.Path path) throws DBException;

  boolean deleteTable(String path) throws DBException;
  boolean deleteTable(org.apache.hadoop.fs.Path path) throws DBException;

  void close() throws DBException;

}
