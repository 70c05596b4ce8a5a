/*
 * Lists scan ranges for a table. It asks the wrapped BaseJsonTable for tablet information under
 * the condition returned by getCondition, then returns each tablet as a ScanRange in an immutable
 * list.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.scan.ScanRange;

import java.util.List;

import org.ojai.store.QueryCondition;

public class MetaTableImpl extends BaseMetaTable {

  MetaTableImpl(BaseJsonTable baseJsonTable) {
    super(baseJsonTable);
  }

  @Override
  public List<ScanRange> getScanRanges(QueryCondition condition) throws DBException {
    Preconditions.checkNotNull(condition);
    // Fails with IllegalStateException once this meta table has been closed.
    Preconditions.checkState(!closed);

    TabletInfo[] ti = baseJsonTable.getTabletInfos(getCondition(condition), false, true);
    ImmutableList.Builder<ScanRange> listBuilder = ImmutableList.<ScanRange>builder();
    for (TabletInfo tabletInfo : ti) {
      listBuilder.add(tabletInfo);
    }

    return listBuilder.build();
  }
}
