/*
 * Read-only description of a secondary index: its indexed and included fields, flags such as
 * hashed, unique, external and disabled, where the primary table and the index live, and how
 * missing and null values are ordered.
 */
package com.galvitor.db.index;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.galvitor.db.impl.index.IndexDescImpl;
import com.galvitor.fs.proto.Dbserver;

import java.util.Collection;
import java.util.List;

import org.ojai.JsonString;

/**
 * Jackson deserializes any JSON bound to this interface into an IndexDescImpl instance.
 */
@JsonDeserialize(as = IndexDescImpl.class)
public interface IndexDesc extends JsonString {
  List<IndexFieldDesc> getIndexedFields();
  Collection<IndexFieldDesc> getIncludedFields();
  boolean isHashed();
  boolean isUnique();
  boolean isExternal();
  boolean isDisabled();
  String getPrimaryTablePath();
  String getIndexFid();
  String getIndexName();
  String getSystem();
  String getCluster();
  String getConnectionString();
  int getNumHashPartitions();
  Dbserver.SIndexInfo getIndexInfo();
  Dbserver.SIndexInfo.Version getIndexVersion();
  boolean isFullIndex();
  boolean isArrayIndex();
  MissingAndNullOrdering getMissingAndNullOrdering();

  /**
   * Whether documents whose indexed field is missing or null sort before or after all other
   * values.
   */
  enum MissingAndNullOrdering {
      MissingAndNullFirst,
      MissingAndNullLast
  }
}
