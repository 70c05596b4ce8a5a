/*
 * Turns a query condition on a hashed index into scan ranges, each confined to one tablet. For the
 * token condition, getScanRanges returns one range per tablet. Otherwise it rewrites the condition
 * through the index and sorts its row-key ranges by start key. generateHashedIndexScanRanges then
 * walks those ranges and the index's tablets together in a single forward pass, cutting each range
 * at tablet end keys. getScanRanges rejects a closed table.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.ojai.store.QueryCondition;

public class HashedIndexMetaTableImpl extends BaseMetaTable {

    /**
     * Kept with its concrete type for the tablet listing, condition cloning and toTabletInfo calls
     * made below.
     */
    private MapRDBHashedIndexImpl hashedIndexTable = null;

    public HashedIndexMetaTableImpl(MapRDBHashedIndexImpl hashedIndexTable) {
        super(hashedIndexTable);
        this.hashedIndexTable = hashedIndexTable;
    }

    @Override
    public List<ScanRange> getScanRanges(QueryCondition condition) throws DBException {
        Preconditions.checkNotNull(condition);
        Preconditions.checkState(!closed);

        ImmutableList.Builder<ScanRange> scanRanges = ImmutableList.builder();

        // Identity comparison, so only the shared TOKEN_CONDITION object takes this path; tablets
        // are returned as they are, without splitting.
        if (condition == TOKEN_CONDITION) {
            TabletInfo[] tabletInfos = hashedIndexTable.getTabletInfos(false, true);
            for(TabletInfo ti : tabletInfos) {
              scanRanges.add(ti);
            }
            return scanRanges.build();
        }

        // The row-key ranges are read from the index's rewritten copy, not from the caller's
        // condition.
        ConditionImpl hashedQC = hashedIndexTable._cloneCondition(condition);

        List<ConditionNode.RowkeyRange> ranges = hashedQC.getRowkeyRanges();
        // Keyed by start key so the walk sees ranges in ascending order; two ranges with the same
        // start keep only the later stop.
        TreeMap<ByteBuffer, ByteBuffer> sortedHashedRanges = new TreeMap<ByteBuffer, ByteBuffer>();

        for (ConditionNode.RowkeyRange range : ranges) {
            sortedHashedRanges.put(ByteBufs.wrap(range.getStartRow()), ByteBufs.wrap(range.getStopRow()));
        }

        TabletInfo[] hashedTabletKeyRanges = generateHashedIndexScanRanges(sortedHashedRanges);

        for(TabletInfo ti : hashedTabletKeyRanges) {
          scanRanges.add(ti);
        }

        return scanRanges.build();
    }

    /**
     * Example: tablets [empty, m) and [m, empty) and the range [c, p). The first tablet does not
     * end at or before c, and p is not below m, so [c, m) is emitted and start moves to m. The
     * second tablet has an empty end key, so [m, p) is emitted and the walk moves to the next
     * range.
     */
    private TabletInfo[] generateHashedIndexScanRanges(TreeMap<ByteBuffer, ByteBuffer> sortedKeyRanges) {
        List<TabletInfo> hashedScanRange = Lists.newArrayList();

        try {
            MapRTabletScanner scanner = hashedIndexTable.maprTable().getTabletScanner(false, true);

            // start with first set
            List<Dbserver.TabletDesc> nextTabletSet = scanner.nextSet();
            Iterator<Dbserver.TabletDesc> tabItr = nextTabletSet.iterator();

            boolean nextTab = true;
            Dbserver.TabletDesc tab = null;
            Map.Entry<ByteBuffer, ByteBuffer> entry;
            byte[] start;
            byte[] stop;

            for (Map.Entry<ByteBuffer, ByteBuffer> HashedQIter : sortedKeyRanges.entrySet()) {
                entry = HashedQIter;

                ByteBuffer tmpstart = entry.getKey();
                ByteBuffer tmpstop = entry.getValue();

                // Runs while tablets remain, or while the current tablet was kept after a break
                // (nextTab false), because the next range may start inside it.
                while (tabItr.hasNext() || !nextTab) {
                    if (nextTab) {
                        tab = tabItr.next();
                        nextTab = false;
                    }

                    start = tmpstart.array();
                    stop = tmpstop.array();

                    byte[] tabStartArr = tab.getStartKey().toByteArray();
                    byte[] tabStopArr = tab.getEndKey().toByteArray();
                    ByteBuffer tabStart = ByteBufs.wrap(tabStartArr);
                    ByteBuffer tabStop = ByteBufs.wrap(tabStopArr);

                    boolean leftInRange = false;
                    boolean rightInRange = false;

                    // An empty end key marks an unbounded last tablet, so that tablet is never
                    // skipped here.
                    if (MapRDBIndexImpl.CompareKeys(start, tabStopArr) >= 0 && tabStop.hasRemaining()) {
                        assert (MapRDBIndexImpl.CompareKeys(start, tabStartArr) > 0) || !tabStart.hasRemaining();
                        // tab ends before current hashed range starts, get next tab range
                        nextTab = true;
                        // If nextSet returns null, the exhausted iterator stays in place and the
                        // while loop ends.
                        if (!tabItr.hasNext()) {
                            // get the next tab batch
                            nextTabletSet = scanner.nextSet();
                            if (nextTabletSet != null) {
                                tabItr = nextTabletSet.iterator();
                            }
                        }
                        continue;
                    }

                    leftInRange = true;

                    // The range fits in this tablet when its stop is below the tablet end or the
                    // tablet is unbounded.
                    if (MapRDBIndexImpl.CompareKeys(stop, tabStopArr) < 0 || !tabStop.hasRemaining()) {
                        rightInRange = true;
                    }

                    if (leftInRange && rightInRange) {
                        assert (MapRDBIndexImpl.CompareKeys(start, tabStartArr) >= 0);
                        hashedScanRange.add(hashedIndexTable.toTabletInfo(tab, new ConditionNode.RowkeyRange(start, stop)));
                        // nextTab stays false, so the following range is checked against this same
                        // tablet first.
                        break;
                    } 

                    if (leftInRange) {
                        assert (MapRDBIndexImpl.CompareKeys(start, tabStartArr) >= 0);
                        hashedScanRange.add(hashedIndexTable.toTabletInfo(tab, new ConditionNode.RowkeyRange(start, tabStopArr)));
                        // The part of the range that is left continues from this tablet's end key
                        // in the next tablet.
                        tmpstart = tabStop;
                    }

                    assert (leftInRange == true || leftInRange == rightInRange);

                    assert (MapRDBIndexImpl.CompareKeys(stop, tabStartArr) > 0) && (MapRDBIndexImpl.CompareKeys(stop, tabStopArr) >= 0);

                    // Reached only after a cut at the tablet end, so this tablet is used up.
                    nextTab = true;

                    if (!tabItr.hasNext()) {
                        // get the next tab batch
                        nextTabletSet = scanner.nextSet();
                        if (nextTabletSet != null) {
                            tabItr = nextTabletSet.iterator();
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "generateHashedIndexScanRanges()");
        }

        // Ranges come out in ascending key order, because both the sorted ranges and the tablets
        // are walked forward.
        return hashedScanRange.toArray(new TabletInfo[hashedScanRange.size()]);
    }
}
