/*
 * Holds one tablet's row-key range, query condition, server locations, size and row estimates and
 * file id as an immutable value that can be ordered, hashed and tested for row membership. Every
 * constructor chains down to the last one. The shorter ones take the condition's first row-key
 * range and fall back to a shared default file id when none is given. The public size and
 * row-count getters throw, so callers read the estimates through the internal getters.
 */
package com.galvitor.db.impl;

import com.galvitor.db.TabletInfo;
import com.galvitor.fs.FidInfo;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Common;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.util.Arrays;

import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;

/**
 * Default implementation of {@link TabletInfo} interface.
 * 
 */
@API.Internal
public class TabletInfoImpl implements TabletInfo, Comparable<TabletInfoImpl> {
  private final ConditionImpl condition;
  private final String[] locations;
  private final long estimatedSize;
  private final long estimatedNumRows;
  private final ConditionNode.RowkeyRange rowKeyRange;
  private final FidInfo fid;
  /**
   * Shared file id used whenever a constructor gets a null FidMsg, so fid is non-null on that path
   * and toString can call getFidStr.
   */
  private static final FidInfo DEFAULT_FID_INFO = new FidInfo(Common.FidMsg.getDefaultInstance());

  public TabletInfoImpl(final ConditionImpl condition, final String[] locations,
      final long estimatedSize, final long estimatedNumRows) {
    // Takes the condition's first row-key range, so the condition must carry at least one; an
    // empty range list fails here.
    this(condition, condition.getRowkeyRanges().get(0), locations, estimatedSize, estimatedNumRows,
        (Common.FidMsg) null);
  }

  public TabletInfoImpl(final ConditionImpl condition, final String[] locations,
      final long estimatedSize, final long estimatedNumRows, final Common.FidMsg fid) {
    this(condition, condition.getRowkeyRanges().get(0), locations, estimatedSize, estimatedNumRows, fid);
  }

  public TabletInfoImpl(final ConditionImpl condition, final ConditionNode.RowkeyRange rowkeyRange,
      final String[] locations, final long estimatedSize, final long estimatedNumRows, final Common.FidMsg fid) {
    // A null FidMsg maps to the shared default rather than being wrapped, which keeps fid
    // non-null.
    this(condition, rowkeyRange, locations, estimatedSize, estimatedNumRows, 
          fid == null ? DEFAULT_FID_INFO : new FidInfo(fid));
  }

  public TabletInfoImpl(final ConditionImpl condition, final ConditionNode.RowkeyRange rowkeyRange,
      final String[] locations, final long estimatedSize, final long estimatedNumRows, final FidInfo fid) {
    this.condition = condition;
    this.locations = locations;
    this.estimatedSize = estimatedSize;
    this.estimatedNumRows = estimatedNumRows;
    this.rowKeyRange = rowkeyRange;
    this.fid = fid;
  }

  @Override
  public QueryCondition getCondition() {
    return condition;
  }

  @Override
  public String[] getLocations() {
    return locations;
  }

  @Override
  public long getEstimatedSize() {
    throw new UnsupportedOperationException("Getting size for tablet not supported");
  }

  @Override
  public long getEstimatedNumRows() {
    throw new UnsupportedOperationException("Getting number of rows for tablet not supported");
  }

  public byte[] getStartRow() {
    return rowKeyRange.startRow;
  }

  public byte[] getStopRow() {
    return rowKeyRange.stopRow;
  }

  @API.Internal
  public ConditionNode.RowkeyRange getRowKeyRange() {
    return rowKeyRange;
  }

  @API.Internal
  public FidInfo getFid() {
    return fid;
  }

  @API.Internal
  public long getInternalEstimatedSize() {
    return this.estimatedSize;
  }

  @API.Internal
  public long getInternalEstimatedNumRows() {
    return this.estimatedNumRows;
  }

  public boolean containsRow(final byte[] row) {
    // The start row is inclusive and the stop row exclusive, while an empty stop row makes the
    // range open-ended. For range [b, d), "c" is inside and "d" is not; with an empty stop row,
    // "z" is inside.
    if ((Bytes.compareTo(row, rowKeyRange.startRow) >= 0) && 
        ((Bytes.compareTo(row, rowKeyRange.stopRow) < 0) || Bytes.equals(rowKeyRange.stopRow, MapRConstants.EMPTY_BYTE_ARRAY))) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    // Estimates equal to -1 are left out of the text, and the "condition" label prints the row-key
    // range, not the condition itself.
    return "TabletInfoImpl [condition=" + rowKeyRange
        + ", locations=" + Arrays.toString(locations) + ", fid=" + fid.getFidStr()
        + (estimatedSize != -1L ? (", estimatedSize=" + estimatedSize) : "")
        + (estimatedNumRows != -1L ? (", estimatedNumRows=" + estimatedNumRows) : "") + "]";
  }

  @Override
  public int compareTo(TabletInfoImpl o) {
    if (o == null) {
      return 1;
    }
    int result = Bytes.compareTo(rowKeyRange.startRow, o.rowKeyRange.startRow);
    if (result != 0) {
      return result;
    }

    // Reached only when the start rows are equal. For this [m, "") against [m, x), the byte
    // comparison is negative, but the first check sees a non-empty start with an empty stop and
    // returns 1, so the open-ended range sorts last. A range whose start and stop are both empty
    // falls through to the byte result.
    result = Bytes.compareTo(rowKeyRange.stopRow, o.rowKeyRange.stopRow);
    if (result != 0) {
      // if the startRows are not same and one of the stopRow is empty byte array then the other should come first
      if (!(rowKeyRange.startRow.length == 0 || rowKeyRange.stopRow.length != 0)) {
        return 1;
      } else if (!(o.rowKeyRange.startRow.length == 0 || o.rowKeyRange.stopRow.length != 0)) {
        return -1;
      }
      return result;
    }
    return 0;
  }

  /**
   * Hashes only the range and locations, matching equals, so tablets differing only in condition,
   * file id or estimates collide and compare equal.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((rowKeyRange == null) ? 0 : rowKeyRange.hashCode());
    result = prime * result + Arrays.hashCode(locations);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TabletInfoImpl other = (TabletInfoImpl)obj;
    if (rowKeyRange == null) {
      if (other.rowKeyRange != null) {
        return false;
      }
    } else if (!rowKeyRange.equals(other.rowKeyRange)) {
      return false;
    }
    if (!Arrays.equals(locations, other.locations)) {
      return false;
    }
    return true;
  }

}
