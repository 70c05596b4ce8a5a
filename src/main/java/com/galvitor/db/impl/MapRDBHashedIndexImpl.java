/*
 * Represents a hashed secondary index as a table. It reads the hash partition count from the index
 * descriptor, turns server tablet descriptors into TabletInfo objects clipped to a requested row
 * key range, and rewrites query conditions so they carry this index's partition keys. Both
 * constructors call postConstruct after the superclass constructor, so numPartitions and the meta
 * table list are set before any other method of this class runs. Meta tables handed out by
 * getMetaTable stay in openHashIndexMetaTables until closeMetaTable is called with the same
 * instance.
 */
package com.galvitor.db.impl;

import com.galvitor.db.MetaTable;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;

@API.Internal

public class MapRDBHashedIndexImpl extends MapRDBIndexImpl
{
  /**
   * Meta tables returned by getMetaTable that have not yet been passed to closeMetaTable.
   */
  private List<MetaTable> openHashIndexMetaTables = null;
  /**
   * Hash partition count from the index descriptor; it stays 0 until postConstruct runs, and it is
   * passed to setPartitionKeys whenever a condition is cloned.
   */
  private int numPartitions = 0;

  public MapRDBHashedIndexImpl(Configuration config, IndexDesc indexDesc) throws DBException, TableNotFoundException {
    super(config, indexDesc);
    postConstruct(indexDesc);
  }

  public MapRDBHashedIndexImpl(MapRFileSystem fs, IndexDesc indexDesc) throws DBException, TableNotFoundException {
    super(fs, indexDesc);
    postConstruct(indexDesc);
  }

  private final void postConstruct(IndexDesc indexDesc) {
    numPartitions = indexDesc.getNumHashPartitions();
    this.openHashIndexMetaTables = new LinkedList<MetaTable>();
  }

  @Override
  public TableType getTableType() {
    return TableType.TABLE_INDEX_HASHED;
  }

  @Override
  public MetaTable getMetaTable() throws DBException {
    // Each call creates a new instance and records it, so the list grows by one per call until
    // that instance is handed back to closeMetaTable.
    HashedIndexMetaTableImpl hmt = new HashedIndexMetaTableImpl(this);
    openHashIndexMetaTables.add(hmt);
    return hmt;
  }

  public void closeMetaTable(HashedIndexMetaTableImpl hmt) {
    openHashIndexMetaTables.remove(hmt);
  }

  @Override
  public TabletInfo[] getTabletInfos(QueryCondition cond) {
    // Condition-based tablet lookup is not offered here, so every call throws
    // UnsupportedOperationException whatever the condition is.
    throw new UnsupportedOperationException("Requested operation is not supported on Hashed Index Table");
  }

  @Override
  protected ConditionImpl getRangeCondition(byte[] startRow, byte[] stopRow) {
    ConditionImpl c = new ConditionImpl();
    return getRangeConditionCommon(c, startRow, stopRow);
  }

  @Override
  protected TabletInfo toTabletInfo(Dbserver.TabletDesc tabletDesc, ConditionNode.RowkeyRange rr) throws IOException {
    int cid = tabletDesc.getFid().getCid();
    String nodeAndPort = maprTable.getServerForCid(cid);
    // The server string must split on ':' into exactly host and port. For example "node1:5660"
    // gives ["node1","5660"], and only the host is kept for the TabletInfo. A value with no colon,
    // or with a second colon, fails with IOException.
    String[] parts = nodeAndPort.split(":");
    if (parts == null || parts.length != 2) {
      throw new IOException("Bad host information for cid="+cid+", host="+nodeAndPort);
    }

    // -1 marks both the size and the row count as unknown when the descriptor carries no space
    // usage.
    long dataSize = -1;
    long numRows  = -1;
    if (tabletDesc.hasSpaceUsage()) {
      numRows = tabletDesc.getSpaceUsage().getNumRows();
      // Logical blocks are counted as 8192 bytes each, so 10 blocks report 81920 bytes. The long
      // literal makes the product a long.
      dataSize = tabletDesc.getSpaceUsage().getNumLogicalBlocks() * 8192L;
    }

    byte[] startRow;
    byte[] stopRow;
    // With a requested range, the tablet's key range is narrowed to the overlap: the later of the
    // two start rows and the earlier of the two stop rows. Without one, the full tablet range is
    // used.
    if (rr != null) {
      startRow = Bytes.maxOfStartRows(tabletDesc.getStartKey().toByteArray(), rr.getStartRow());
      stopRow = Bytes.minOfStopRows(tabletDesc.getEndKey().toByteArray(), rr.getStopRow());
    } else {
      startRow = tabletDesc.getStartKey().toByteArray();
      stopRow  = tabletDesc.getEndKey().toByteArray();
    }

    ConditionImpl c = getRangeCondition(startRow, stopRow);

    return new TabletInfoImpl(c, new ConditionNode.RowkeyRange(startRow, stopRow),
        new String[]{parts[0]}, dataSize, numRows, tabletDesc.getFid());
  }

  int getNumPartitions() {
    return numPartitions;
  }

  // Clones the condition with the hash partition keys of this index set.
  @Override
  protected ConditionImpl _cloneCondition(QueryCondition condition) {
    // v6dot0 indexes use partition key version 0, and every other version uses 1.
    int version = (getVersion() == Dbserver.SIndexInfo.Version.v6dot0) ? 0 : 1;
    return ((ConditionImpl)condition).cloneUnbuilt().setPartitionKeys(version, indexedFieldList, true, numPartitions,
        missingAndNullFirst).build();
  }

  /**
   * Sets the same partition keys as _cloneCondition, but builds the condition in OptimizeRowKey
   * mode.
   */
  @Override
  protected ConditionImpl _cloneConditionOptimized(QueryCondition condition) {
    int version = (getVersion() == Dbserver.SIndexInfo.Version.v6dot0) ? 0 : 1;
    return
        ((ConditionImpl)condition).cloneUnbuilt().setPartitionKeys(version, indexedFieldList, true, numPartitions,
            missingAndNullFirst).
        build(ConditionNode.OptimizationMode.OptimizeRowKey);
  }


}
