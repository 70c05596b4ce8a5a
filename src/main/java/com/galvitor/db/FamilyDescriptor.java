/*
 * Describes one column family of a table through a fluent interface: each setter returns a
 * FamilyDescriptor so calls can be chained, and clone is narrowed to return this interface type.
 */
package com.galvitor.db;

import org.ojai.FieldPath;

public interface FamilyDescriptor extends Cloneable {

  /** Compression algorithms. */
  public enum Compression { None, Inherited, LZ4, LZF, ZLIB }

  boolean         hasName();
  String          getName();
  FamilyDescriptor   setName(String name);
  FieldPath       getJsonFieldPath();
  FamilyDescriptor   setJsonFieldPath(String jsonFieldPath);
  FamilyDescriptor   setJsonFieldPath(FieldPath jsonFieldPath);
  long            getTTL();
  FamilyDescriptor   setTTL(long ttl);
  boolean         isInMemory();
  FamilyDescriptor   setInMemory(boolean enabled);
  Compression     getCompression();
  FamilyDescriptor   setCompression(Compression compression);

  FamilyDescriptor clone();
}
