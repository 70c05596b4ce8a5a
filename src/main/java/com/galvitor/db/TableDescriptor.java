/*
 * Fluent description of a table: its path, its bulk-load, auto-split and split-size settings, and
 * its families. Setters return the descriptor for chaining, and clone is narrowed to this type.
 */
package com.galvitor.db;

import java.util.List;

import org.apache.hadoop.fs.Path;

public interface TableDescriptor extends Cloneable {

  Path getPath();
  TableDescriptor setPath(String path);
  TableDescriptor setPath(Path path);
  boolean isBulkLoad();
  TableDescriptor setBulkLoad(boolean enabled);
  boolean isAutoSplit();
  TableDescriptor setAutoSplit(boolean val);
  long getSplitSize();
  TableDescriptor setSplitSize(long bytes);
  FamilyDescriptor getFamily(String familyName);
  List<FamilyDescriptor> getFamilies();
  int getNumFamilies();
  TableDescriptor setFamilies(List<FamilyDescriptor> families);
  TableDescriptor addFamily(FamilyDescriptor familyDescriptor);

  TableDescriptor clone();

  @Deprecated
  TableDescriptor setInsertionOrder(boolean enabled);
}
