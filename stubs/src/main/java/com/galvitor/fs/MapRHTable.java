// Stand-in for the file-system client's com.galvitor.fs.MapRHTable: an open handle on a table (the
// real client can't be had). Buffered puts are kept in the handle until flushCommits, close, a
// synchronous write or a read through the handle.
package com.galvitor.fs;

import com.galvitor.fs.jni.IndexSyncStateTracker;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.jni.MapRUpdateAndGet;
import com.galvitor.fs.local.Indexes;
import com.galvitor.fs.local.RangeStats;
import com.galvitor.fs.local.RowEngine;
import com.galvitor.fs.local.TableStore;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.TableProperties;
import com.galvitor.fs.util.Fids;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class MapRHTable {
  private static final int MAX_BUFFERED_PUTS = 1024;
  private static final AtomicLong scannerIds = new AtomicLong();

  /** A buffered put. */
  private record Put(byte type, byte[] key, int[] families, byte[][] bufs) {}

  private Configuration conf;
  private Path tablePath;
  private MapRFileSystem fs;
  private TableStore store;
  private long uniq;
  private final Inode inode = new Inode();
  private final List<Put> pending = new ArrayList<>();
  private final List<MapRResultScanner> scanners = new ArrayList<>();

  public void init(Configuration conf, Path tablePath) throws IOException {
    this.conf = conf;
    this.tablePath = tablePath;
    this.fs = (MapRFileSystem) FileSystem.get(URI.create("maprfs:///"), conf);
    this.store = fs.table(tablePath);
    this.uniq = store.getUniq();
  }

  /** An index table of primaryPath; getTablePath() is then the primary table's path. */
  public void init(Configuration conf, Path primaryPath, String indexName, String indexFidStr)
      throws IOException {
    init(conf, primaryPath);
    this.store = fs.indexTable(primaryPath, indexName, indexFidStr);
    this.uniq = store.getUniq();
  }

  /** The table, up to date; stale when it was deleted or replaced since this handle opened it. */
  private TableStore store() throws IOException {
    try {
      store.refresh();
    } catch (PathNotFoundException e) {
      throw new StaleFileException(tablePath.toString());
    }
    if (store.getUniq() != uniq) {
      throw new StaleFileException(tablePath.toString());
    }
    return store;
  }

  public Path getTablePath() {
    return tablePath;
  }

  public Inode getInode() {
    return inode;
  }

  public Configuration getConf() {
    return conf;
  }

  public MapRFileSystem getMapRFS() {
    return fs;
  }

  public void close() throws IOException {
    try {
      flushCommits();
    } finally {
      closeNoFlush();
    }
  }

  public synchronized void closeNoFlush() throws IOException {
    pending.clear();
    for (MapRResultScanner s : scanners) {
      s.close();
    }
    scanners.clear();
  }

  public synchronized void flushCommits() throws IOException {
    if (pending.isEmpty()) {
      return;
    }
    final List<Put> puts = new ArrayList<>(pending);
    pending.clear();
    final TableStore t = store();
    t.write(() -> {
      for (Put p : puts) {
        RowEngine.put(t, p.type(), p.key(), p.families(), p.bufs());
      }
      return null;
    });
  }

  public synchronized void put(MapRPut put) throws IOException {
    byte[][] bufs = new byte[put.numFamilies][];
    for (int i = 0; put.encBuffers != null && i < bufs.length; i++) {
      if (put.encBuffers[i] != null) {
        bufs[i] = new byte[put.encLimits[i] - put.encPositions[i]];
        put.encBuffers[i].get(put.encPositions[i], bufs[i]);
      }
    }
    pending.add(new Put(put.type, put.key, put.families.clone(), bufs));
    if (pending.size() >= MAX_BUFFERED_PUTS) {
      flushCommits();
    }
  }

  public synchronized void syncPut(MapRPut put, boolean unused) throws IOException {
    put(put);
    flushCommits();
  }

  public synchronized void updateRecord(ByteBuffer key, ByteBuffer[] encBufs, int[] famIds,
      byte[] serRowConstraint, boolean bufferWrite, MapRUpdateAndGet muag) throws IOException {
    flushCommits();
    final TableStore t = store();
    t.write(() -> {
      RowEngine.update(t, bytes(key), famIds, bytes(encBufs));
      return null;
    });
  }

  public synchronized void checkAndMutate(ByteBuffer key, ByteBuffer[] encBufs, int[] famIds,
      byte[] serRowConstraint, ByteBuffer serCond, boolean bufferWrite, MapRUpdateAndGet muag)
      throws IOException {
    flushCommits();
    final TableStore t = store();
    muag.conditionSuccess = t.write(() ->
        RowEngine.checkAndMutate(t, bytes(key), famIds, bytes(encBufs), bytes(serCond)));
  }

  public synchronized void checkAndReplaceOrDelete(ByteBuffer key, ByteBuffer[] encBufs,
      int[] famIds, byte[] serRowConstraint, ByteBuffer serCond, boolean bufferWrite,
      boolean isDelete, MapRUpdateAndGet muag) throws IOException {
    flushCommits();
    final TableStore t = store();
    muag.conditionSuccess = t.write(() -> RowEngine.checkAndReplaceOrDelete(t, bytes(key), famIds,
        isDelete ? null : bytes(encBufs), bytes(serCond)));
  }

  private static byte[] bytes(ByteBuffer b) {
    if (b == null) {
      return null;
    }
    byte[] a = new byte[b.remaining()];
    b.duplicate().get(a);
    return a;
  }

  private static byte[][] bytes(ByteBuffer[] bufs) {
    byte[][] a = new byte[bufs.length][];
    for (int i = 0; i < bufs.length; i++) {
      a[i] = bytes(bufs[i]);
    }
    return a;
  }

  public void getJson(MapRGet[] gets) throws IOException {
    getMultiTabletJson(gets);
  }

  public void getMultiTabletJson(MapRGet[] gets) throws IOException {
    flushCommits();
    TableStore t = store();
    for (MapRGet g : gets) {
      g.result.key = ByteBuffer.wrap(g.key);
      g.result.jsonByteBufs = RowEngine.read(t, g.key, t.getRow(g.key), g.filter, g.rowConstraint);
    }
  }

  public void freeArena(long arena) {
  }

  public synchronized void addScanner(MapRResultScanner scanner) {
    scanners.add(scanner);
  }

  /** The next row of a scan after the key after (null: from the start), or null at the end. */
  MapRResult nextRow(MapRScan scan, byte[] after) throws IOException {
    TableStore t = store();
    long chunkBytes = RangeStats.chunkBytes(scan.filter);
    if (chunkBytes >= 0) {
      return RangeStats.nextChunk(t, scan, after, chunkBytes);
    }
    byte[] from = after == null ? scan.startRow : after;
    for (Map.Entry<byte[], Map<Integer, byte[]>> e = t.nextRow(from, after == null); e != null;
         e = t.nextRow(e.getKey(), false)) {
      if (scan.stopRow.length != 0 && Arrays.compareUnsigned(e.getKey(), scan.stopRow) >= 0) {
        break;
      }
      Map<Integer, ByteBuffer> bufs = RowEngine.read(t, e.getKey(), e.getValue(), scan.filter,
          scan.rowConstraint);
      if (bufs != null) {
        MapRResult r = new MapRResult();
        r.key = ByteBuffer.wrap(e.getKey());
        r.jsonByteBufs = bufs;
        return r;
      }
    }
    return null;
  }

  /** The key a scan returns for a row: an index row's key keeps only the components projected. */
  ByteBuffer resultKey(MapRScan scan, byte[] key) throws IOException {
    return ByteBuffer.wrap(Indexes.projectKey(store, key, scan.rowConstraint));
  }

  public MapRTabletScanner getTabletScanner(byte[] rowKey) throws IOException {
    TableStore t = store();
    int i = t.tabletOf(rowKey);
    return tablets(t, i, i, false);
  }

  public MapRTabletScanner getTabletScanner(boolean collectSize, boolean cacheable)
      throws IOException {
    TableStore t = store();
    return tablets(t, 0, t.getNumTablets() - 1, collectSize);
  }

  /** The tablets from the one holding start through the one holding end (empty: the last). */
  public MapRTabletScanner getTabletScanner(byte[] start, byte[] end, boolean collectSize,
      boolean cacheable) throws IOException {
    TableStore t = store();
    int last = end == null || end.length == 0 ? t.getNumTablets() - 1 : t.tabletOf(end);
    return tablets(t, t.tabletOf(start == null ? new byte[0] : start), last, collectSize);
  }

  private MapRTabletScanner tablets(TableStore t, int from, int to, boolean collectSize)
      throws IOException {
    flushCommits();
    List<Dbserver.TabletDesc> l = new ArrayList<>();
    for (int i = from; i <= to; i++) {
      l.add(t.getTablet(i, collectSize));
    }
    return new MapRTabletScanner(l);
  }

  /** Every tablet is served by this host. */
  public String getServerForCid(int cid) {
    return "localhost:5660";
  }

  public Dbserver.TableBasicStats getScanRangeStats(byte[] start, byte[] end) throws IOException {
    flushCommits();
    return RangeStats.getScanRangeStats(store(), start, end);
  }

  public long getAverageRowSize() throws IOException {
    flushCommits();
    return RangeStats.getAverageRowSize(store());
  }

  public int getFamilyId(String name) throws IOException {
    Dbserver.ColumnFamilyAttr f = store().getFamily(name);
    if (f == null) {
      throw new ErrnoException("no column family " + name + " in " + tablePath, 2);
    }
    return f.getSchFamily().getId();
  }

  public String getFamilyName(int id) throws IOException {
    Dbserver.ColumnFamilyAttr f = store().getFamily(id);
    if (f == null) {
      throw new ErrnoException("no column family " + id + " in " + tablePath, 2);
    }
    return f.getSchFamily().getName();
  }

  /** The table's server-side file. */
  public class Inode {
    public TableProperties getTableProperties() throws IOException {
      TableStore t = store();
      return new TableProperties(t.getAttr(), t.getAces(), null, false);
    }

    public long getScanner(MapRScan scan) throws IOException {
      flushCommits();
      store();
      return scannerIds.incrementAndGet();
    }

    public String getFidStr() {
      return Fids.fidToString(store.getFid());
    }

    /** While writes are tracked: the context they extend and the row log's length at the start. */
    private Dbserver.CommitContext tracked;
    private long trackedFrom;

    public void beginCommitContext() throws IOException {
      beginCommitContext(Dbserver.CommitContext.getDefaultInstance());
    }

    public synchronized void beginCommitContext(Dbserver.CommitContext ctx) throws IOException {
      if (tracked != null) {
        throw new IOException("Writes to " + tablePath + " are already tracked");
      }
      flushCommits();
      trackedFrom = store().getLogLength();
      tracked = ctx;
    }

    public synchronized void clearCommitContext() {
      tracked = null;
    }

    /** Ends tracking: the row log's length after the tracked writes; with none, the context extended. */
    public synchronized Dbserver.CommitContext commitAndGetContext() throws IOException {
      if (tracked == null) {
        throw new IOException("Writes to " + tablePath + " are not tracked");
      }
      flushCommits();
      long end = store().getLogLength();
      Dbserver.CommitContext ctx = end == trackedFrom ? tracked : Dbserver.CommitContext.newBuilder()
          .setState(ByteString.copyFrom(Longs.toByteArray(end))).build();
      tracked = null;
      return ctx;
    }

    /** Indexes are synced within each write, so every context is synced. */
    public IndexSyncStateTracker createIndexSyncStateTracker() {
      return new IndexSyncStateTracker(true, 0);
    }

    public IndexSyncStateTracker createIndexSyncStateTracker(Dbserver.CommitContext ctx) {
      return new IndexSyncStateTracker(true, 0);
    }
  }
}
