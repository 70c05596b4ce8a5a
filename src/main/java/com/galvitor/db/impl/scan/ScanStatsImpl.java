/*
 * Immutable holder for scan estimates (tablet count, partition count, estimated row count and
 * estimated size in bytes), exposed through getters and rendered as JSON by turning the object
 * into a document through MapRDBImpl.newDocument.
 */
package com.galvitor.db.impl.scan;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.scan.ScanStats;

import org.ojai.JsonString;
import org.ojai.json.JsonOptions;

public class ScanStatsImpl implements ScanStats, JsonString {
  private final long estimatedSize;
  private final int tabletCount;
  private final int partitionCount;
  private final long estimatedNumRows;

  /**
   * The argument order (tablets, partitions, numRows, size) differs from the field order, so
   * callers must pass row count before size.
   */
  public ScanStatsImpl(int tablets, int partitions, long numRows, long size) {
    tabletCount = tablets;
    partitionCount = partitions;
    estimatedSize = size;
    estimatedNumRows = numRows;
  }

  public long getEstimatedSize() {
    return estimatedSize;
  }

  public long getEstimatedNumRows() {
      return estimatedNumRows;
  }

  public int getPartitionCount() {
    return partitionCount;
  }

  public int getTabletCount() {
    return tabletCount;
  }

  @Override
  public String asJsonString() {
    // Both asJsonString overloads build a new document from this object on each call and serialize
    // it, so the JSON is never cached.
    return MapRDBImpl.newDocument(this).asJsonString();
  }

  @Override
  public String asJsonString(JsonOptions options) {
    return MapRDBImpl.newDocument(this).asJsonString(options);
  }

  @Override
  public String toString() {
    // toString returns the same JSON text as asJsonString with default options.
    return asJsonString();
  }
}
