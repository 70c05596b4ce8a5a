/*
 * Shared base for metadata views of a BaseJsonTable that answer scan-range and scan-size
 * questions. TOKEN_CONDITION stands for "no condition": methods pass it along, and getCondition
 * turns it into null before it reaches the table. Ranges are split into chunk-sized segments only
 * while there are few enough of them. Closing unregisters the view from its table once.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.MetaTable;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.scan.ScanStatsImpl;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;
import com.galvitor.fs.FidInfo;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.ojai.store.QueryCondition;

public abstract class BaseMetaTable implements MetaTable {

  /**
   * Read once at class load from a system property, default 500. A non-integer value makes
   * Integer.parseInt fail while the class initializes.
   */
  private static final int SCANRANGE_COUNT_THRESHOLD =
    Integer.parseInt(System.getProperty("com.galvitor.db.metatable.scanrange-count-threshold", "500"));

  /**
   * Compared by reference only, as a marker that no caller condition was given.
   */
  protected final static QueryCondition TOKEN_CONDITION = MapRDBImpl.newCondition();

  protected final BaseJsonTable baseJsonTable;
  protected boolean closed;

  public BaseMetaTable(BaseJsonTable baseJsonTable) {
    this.baseJsonTable = Preconditions.checkNotNull(baseJsonTable);
    this.closed = false;
  }

  @Override
  public void close() throws IOException {
    close(true);
  }

  /**
   * Idempotent: only the first call unregisters from the base table. The flag is set even when
   * removeFromBaseTable is false.
   */
  protected void close(boolean removeFromBaseTable) throws IOException {
    if (!closed) {
      if (removeFromBaseTable) {
        baseJsonTable.removeMetaTable(this);
      }
      closed = true;
    }
  }

  @Override
  public List<ScanRange> getScanRanges() throws DBException {
    return getScanRanges(TOKEN_CONDITION);
  }

  @Override
  public List<ScanRange> getScanRanges(int chunkSizeMBs) throws DBException {
    return getScanRanges(TOKEN_CONDITION, chunkSizeMBs);
  }

  /**
   * With 500 or more ranges under the default threshold, the coarse ranges are returned unsplit.
   * Otherwise each range, which must be a TabletInfoImpl, is fed to a segment scanner that cuts it
   * by chunkSizeMBs.
   */
  @Override
  public List<ScanRange> getScanRanges(QueryCondition condition, int chunkSizeMBs) throws DBException {
    List<ScanRange> outerRanges = getScanRanges(condition);
    if (outerRanges.size() < SCANRANGE_COUNT_THRESHOLD) {
      TabletSegmentScanner segmentScanner = new TabletSegmentScanner(baseJsonTable, chunkSizeMBs);
      for (ScanRange scanRange : outerRanges) {
        segmentScanner.addTabletInfo((TabletInfoImpl) scanRange);
      }
      outerRanges = segmentScanner.getScanRanges();
    }

    return outerRanges;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galvitor.db.MetaTable#getScanStats()
   */
  @Override
  public ScanStats getScanStats() throws DBException {
    return getScanStats(TOKEN_CONDITION);
  }

  @Override
  public ScanStats getScanStats(QueryCondition condition) throws DBException {
    Preconditions.checkNotNull(condition);
    Preconditions.checkState(!closed);
    long totalSize = 0;
    long totalNumRows = 0;
    int tabletCount = 0;
    int partitionCount = 0;
    List<ConditionNode.RowkeyRange> rowkeys = null;

    // Row-key ranges are computed only for a real condition. No condition, or a single range,
    // takes the cheaper server-side stats path.
    if (condition != TOKEN_CONDITION) {
      rowkeys = baseJsonTable.getRowkeyRanges(getCondition(condition));
    }
    if (rowkeys == null || rowkeys.size() == 1) {
      try {
        Dbserver.TableBasicStats scrStats =
          baseJsonTable.getScanRangeStats(getCondition(condition));
        totalSize = scrStats.getSize();
        totalNumRows = scrStats.getNumRows();
        tabletCount = (int) scrStats.getNumTablets();
        partitionCount = (int) tabletCount;
      } catch (IOException e) {
        throw new DBException(e);
      }
    } else {
      TabletInfo[] ranges =
        baseJsonTable.getTabletInfos(getCondition(condition), true, true);
      // Partitions count every tablet info returned, but size, rows and tablets are summed once
      // per fid. For example, three infos with two sharing a fid give partitionCount 3 and
      // tabletCount 2.
      partitionCount = ranges.length;
      HashSet<FidInfo> fidSet = new HashSet<>();
      for (TabletInfo scanRange : ranges) {
        TabletInfoImpl tabletInfoImpl = (TabletInfoImpl) scanRange;
        if (!fidSet.contains(tabletInfoImpl.getFid())) {
          fidSet.add(tabletInfoImpl.getFid());
          ++tabletCount;
          totalSize += tabletInfoImpl.getInternalEstimatedSize();
          totalNumRows += tabletInfoImpl.getInternalEstimatedNumRows();
        }
      }
    }
    return new ScanStatsImpl(tabletCount, partitionCount, totalNumRows, totalSize);

  }

  @Override
  public long getAverageRowSize() throws DBException {
    try {
      return baseJsonTable.getAverageRowSize();
    } catch (IOException e) {
      throw new DBException(e);
    }
  }

  /**
   * Maps the sentinel to null, so the table sees "no condition" rather than the marker object.
   */
  protected QueryCondition getCondition(QueryCondition condition) {
    return (condition == TOKEN_CONDITION) ? null : condition;
  }

  @Override
  public int hashCode() {
    return 1;
  }

  @Override
  public boolean equals(Object obj) {
    return (this == obj);
  }
}
