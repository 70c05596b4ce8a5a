/*
 * Internal, non-thread-safe handle for planning scans. It returns lists of ScanRange for a table,
 * optionally under a non-null QueryCondition and a desired split count, and it reports ScanStats
 * and the average row size. It is closed through Closeable.
 */
package com.galvitor.db;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;

import java.io.Closeable;
import java.util.List;

import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;

@API.NotThreadSafe
@API.Internal
public interface MetaTable extends Closeable {

    List<ScanRange> getScanRanges() throws DBException;

    List<ScanRange> getScanRanges(int desiredNumSplits) throws DBException;

    List<ScanRange> getScanRanges(@API.NonNullable QueryCondition cond) throws DBException;

    List<ScanRange> getScanRanges(@API.NonNullable QueryCondition cond, int desiredNumSplits) throws DBException;

    ScanStats getScanStats() throws DBException;

    ScanStats getScanStats(@API.NonNullable QueryCondition cond) throws DBException;

    long getAverageRowSize() throws DBException;
}
