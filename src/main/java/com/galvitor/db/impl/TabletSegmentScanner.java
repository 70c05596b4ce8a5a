/*
 * Splits a table's key space into scan ranges of roughly a given chunk size by examining each
 * registered tablet in parallel. Callers first add tablet infos, then getScanRanges submits one
 * task per tablet to a lazily built, process-wide daemon thread pool and joins the results in
 * tablet order. Each task reads segment keys from the table between the tablet's start and stop
 * rows, cuts a range at each returned key and finishes with a range up to the tablet's stop row.
 */
package com.galvitor.db.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ojai.Document;
import org.ojai.DocumentStream;

public class TabletSegmentScanner {
  public static final String CORE_POOL_SIZE_PROP = "com.galvitor.db.tabletsegmentscanner.core-pool-size";
  /**
   * Read once when the class initialises; a non-integer property value makes class initialisation
   * fail with NumberFormatException.
   */
  private static final int CORE_POOL_SIZE =
      Integer.parseInt(System.getProperty(CORE_POOL_SIZE_PROP, "32"));
  public static final String MAX_POOL_SIZE_PROP = "com.galvitor.db.tabletsegmentscanner.max-pool-size";
  private static final int MAX_POOL_SIZE =
      Integer.parseInt(System.getProperty(MAX_POOL_SIZE_PROP, "32"));
  private static final int KEEP_ALIVE_TIME_SEC = 60;

  /**
   * Volatile so the double-checked locking in getExecutorService publishes a fully built pool; the
   * one pool is shared by every instance.
   */
  private static volatile ExecutorService defaultExecutorService;

  private static ExecutorService getExecutorService() {
    if (defaultExecutorService == null) {
      synchronized (TabletSegmentScanner.class) {
        if (defaultExecutorService == null) {
          // With an unbounded queue, the pool queues extra tasks instead of starting threads
          // beyond the core size.
          defaultExecutorService = new ThreadPoolExecutor(
              CORE_POOL_SIZE,
              MAX_POOL_SIZE,
              KEEP_ALIVE_TIME_SEC,
              TimeUnit.SECONDS,
              new LinkedBlockingQueue<Runnable>(),
              new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                  Thread thread = new Thread(runnable);
                  String threadName = "MaprTabletSegmentScanner-" + thread.getName();
                  thread.setName(threadName);
                  // Daemon threads keep the pool from holding the JVM open at exit.
                  thread.setDaemon(true);
                  return thread;
                }
              });
        }
      }
    }
    return defaultExecutorService;
  }

  private final ExecutorService executorService;

  private final BaseJsonTable baseTable;

  /**
   * A plain ArrayList, so tablets should be added from one thread before getScanRanges runs.
   */
  private final List<TabletInfoImpl> tabletInfos = Lists.newArrayList();

  private final int chunkSizeMBs;

  public TabletSegmentScanner(BaseJsonTable table, int approximateChunkSize) {
    this(table, approximateChunkSize, getExecutorService());
  }

  private TabletSegmentScanner(
      BaseJsonTable table,
      int approximateChunkSize,
      ExecutorService executor) {
    this.baseTable = table;
    this.executorService = executor;
    this.chunkSizeMBs = approximateChunkSize;
  }

  public void addTabletInfo(TabletInfoImpl tabletInfo) {
    this.tabletInfos.add(tabletInfo);
  }

  public List<ScanRange> getScanRanges() throws DBException {
    List<ScanRange> scanRanges = Lists.newArrayList();
    List<Future<List<ScanRange>>> responses = Lists.newArrayList();
    // One task per tablet; with no tablets added the result is an empty list.
    for (final TabletInfoImpl tabletInfo : this.tabletInfos) {
      responses.add(executorService.submit(new Callable<List<ScanRange>>() {
        @Override
        public List<ScanRange> call() throws Exception {
          return TabletSegmentScanner.this.findScanRanges(tabletInfo);
        }
      }));
    }
    // Futures are awaited in submission order, so ranges come out grouped by tablet in the order
    // the tablets were added; the first failure or interruption is converted by ExceptionHandler
    // and thrown.
    for (Future<List<ScanRange>> future : responses) {
      try {
        scanRanges.addAll(future.get());
      } catch (InterruptedException | ExecutionException e) {
        throw ExceptionHandler.handle(e, "TabletSegmentScanner.getScanRanges()");
      }
    }

    return scanRanges;
  }

  private List<ScanRange> findScanRanges(TabletInfoImpl tabletInfo) {
    ImmutableList.Builder<ScanRange> builder = new ImmutableList.Builder<>();
    final byte[] startRow = tabletInfo.getStartRow();
    final byte[] stopRow = tabletInfo.getStopRow();

    // try-with-resources closes the segment stream even when building a range throws.
    try (DocumentStream stream = this.baseTable.segmentKeyScan(startRow, stopRow, this.chunkSizeMBs)) {
      byte[] currentStartRow = startRow;
      for (Document document : stream) {
        // Each document id, encoded as a row key, ends the current subrange and starts the next
        // one; for tablet [s, e) and keys k1, k2 this yields [s, k1), [k1, k2), [k2, e), and an
        // empty stream yields the single range [s, e). The assertion, when enabled, requires
        // strictly increasing keys.
        byte[] currentStopRow = IdCodec.encodeAsBytes(document.getId());
        assert Bytes.compareTo(currentStopRow, currentStartRow) > 0;
        builder.add(subScanRange(tabletInfo, currentStartRow, currentStopRow));
        currentStartRow = currentStopRow;
      }
      // add a scan range from the last key in the stream to the stopRow
      builder.add(subScanRange(tabletInfo, currentStartRow, stopRow));
    }
    return builder.build();
  }

  /**
   * Wraps the range condition's first row-key range in a TabletInfoImpl that keeps the parent
   * tablet's locations and fid.
   */
  private ScanRange subScanRange(TabletInfoImpl tabletInfo, byte[] startKey, byte[] stopKey) {
    final ConditionImpl subRangeCondition =
        baseTable.getRangeCondition(startKey, stopKey);
    return new TabletInfoImpl(
        subRangeCondition,
        subRangeCondition.getRowkeyRanges().get(0),
        tabletInfo.getLocations(),
        -1,
        -1,
        tabletInfo.getFid());
  }
}
