// Part of the stand-in for the server (no counterpart in the real client): one table kept in a
// local directory, so that a table written by one process is read by the next. The directory holds
// ".table" (attributes, families, split keys) and "rows", a log of row images (the last image of a
// key wins); ".lock" serializes writers across processes.
package com.galvitor.fs.local;

import com.galvitor.fs.ErrnoException;
import com.galvitor.fs.PathNotFoundException;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class TableStore {
  private static final String META = ".table";
  private static final String ROWS = "rows";
  private static final Map<Path, TableStore> OPEN = new ConcurrentHashMap<>();

  public interface Op<T> {
    T run() throws IOException;
  }

  private final Path dir;
  private String name;
  private Object metaStamp;
  private long logOffset;
  private DataOutputStream log;
  private ByteArrayOutputStream logBytes;

  private long uniq;
  private int cinum;
  private Dbserver.TableAttr attr;
  private Dbserver.TableAces aces;
  private int nextFamilyId;
  private List<Dbserver.ColumnFamilyAttr> families = new ArrayList<>();
  private byte[][] splits = new byte[0][];
  /** The secondary indexes kept for this table (see Indexes). */
  private List<Dbserver.SIndexInfo> indexes = Collections.emptyList();
  /** Row key to family id to encoded buffer; row maps are replaced, never changed. */
  private final NavigableMap<byte[], Map<Integer, byte[]>> rows = new TreeMap<>(Arrays::compareUnsigned);

  private TableStore(Path dir) {
    this.dir = dir;
  }

  public static boolean isTable(Path dir) {
    return Files.isRegularFile(dir.resolve(META));
  }

  /** The table in dir, brought up to date; name is the table path the errors report. */
  public static TableStore get(Path dir, String name) throws IOException {
    TableStore t = OPEN.computeIfAbsent(dir.toAbsolutePath().normalize(), TableStore::new);
    synchronized (t) {
      t.name = name;
      t.refresh();
    }
    return t;
  }

  public static void create(Path dir, String name, Dbserver.TableAttr attr, Dbserver.TableAces aces,
      byte[][] splits) throws IOException {
    if (Files.exists(dir)) {
      throw new ErrnoException(name + " exists", 17);
    }
    Files.createDirectories(dir);
    TableStore t = OPEN.computeIfAbsent(dir.toAbsolutePath().normalize(), TableStore::new);
    synchronized (t) {
      t.name = name;
      t.uniq = ThreadLocalRandom.current().nextLong();
      t.cinum = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
      t.attr = attr;
      t.aces = aces;
      t.nextFamilyId = 2;
      t.families = new ArrayList<>();
      t.splits = splits == null ? new byte[0][] : splits.clone();
      t.indexes = Collections.emptyList();
      t.rows.clear();
      t.logOffset = 0;
      t.saveMeta();
    }
  }

  /** Reloads what other handles or processes changed; a missing table is PathNotFound. */
  public synchronized void refresh() throws IOException {
    Path meta = dir.resolve(META);
    try {
      BasicFileAttributes a = Files.readAttributes(meta, BasicFileAttributes.class);
      String stamp = a.fileKey() + "/" + a.lastModifiedTime() + "/" + a.size();
      if (!stamp.equals(metaStamp)) {
        readMeta(Files.readAllBytes(meta));
        metaStamp = stamp;
      }
    } catch (NoSuchFileException e) {
      metaStamp = null;
      throw new PathNotFoundException(name);
    }
    readLog();
  }

  /** Runs op with this table locked across processes and up to date; its row writes are logged. */
  public synchronized <T> T write(Op<T> op) throws IOException {
    refresh();
    try (FileChannel lock = FileChannel.open(dir.resolve(".lock"), StandardOpenOption.CREATE,
        StandardOpenOption.WRITE); FileLock l = lock.lock()) {
      refresh();
      logBytes = new ByteArrayOutputStream();
      log = new DataOutputStream(logBytes);
      T r = op.run();
      if (logBytes.size() > 0) {
        try (FileChannel ch = FileChannel.open(dir.resolve(ROWS), StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
          ch.write(ByteBuffer.wrap(logBytes.toByteArray()));
        }
        logOffset += logBytes.size();
      }
      return r;
    } finally {
      log = null;
    }
  }

  public Path getDir() {
    return dir;
  }

  public long getUniq() {
    return uniq;
  }

  /** The length of the row log read so far: it grows with every row write. */
  public synchronized long getLogLength() {
    return logOffset;
  }

  public Dbserver.TableAttr getAttr() {
    return attr;
  }

  public Dbserver.TableAces getAces() {
    return aces;
  }

  public Common.FidMsg getFid() {
    return fid(0);
  }

  private Common.FidMsg fid(int uniq) {
    return Common.FidMsg.newBuilder().setCid(1).setCinum(cinum).setUniq(uniq).build();
  }

  public synchronized Map<Integer, byte[]> getRow(byte[] key) {
    return rows.get(key);
  }

  /** The first row at or after (inclusive) or after from (an empty key is the start). */
  public synchronized Map.Entry<byte[], Map<Integer, byte[]>> nextRow(byte[] from, boolean inclusive) {
    return from.length == 0 && inclusive ? rows.firstEntry()
        : inclusive ? rows.ceilingEntry(from) : rows.higherEntry(from);
  }

  public synchronized long getNumRows() {
    return rows.size();
  }

  /** Within write(): stores a row image; an empty row is deleted. */
  public void putRow(byte[] key, Map<Integer, byte[]> fams) throws IOException {
    if (fams.isEmpty()) {
      deleteRow(key);
      return;
    }
    Map<Integer, byte[]> old = rows.put(key, Collections.unmodifiableMap(fams));
    log.writeInt(key.length);
    log.write(key);
    log.writeInt(fams.size());
    for (Map.Entry<Integer, byte[]> e : fams.entrySet()) {
      log.writeInt(e.getKey());
      log.writeInt(e.getValue().length);
      log.write(e.getValue());
    }
    Indexes.update(this, key, old, fams);
  }

  public void deleteRow(byte[] key) throws IOException {
    Map<Integer, byte[]> old = rows.remove(key);
    if (old != null) {
      log.writeInt(key.length);
      log.write(key);
      log.writeInt(-1);
      Indexes.update(this, key, old, null);
    }
  }

  private void readLog() throws IOException {
    Path p = dir.resolve(ROWS);
    long size = Files.exists(p) ? Files.size(p) : 0;
    if (size == logOffset) {
      return;
    }
    if (size < logOffset) {
      rows.clear();
      logOffset = 0;
    }
    ByteBuffer b = ByteBuffer.allocate((int) (size - logOffset));
    try (FileChannel ch = FileChannel.open(p, StandardOpenOption.READ)) {
      while (b.hasRemaining() && ch.read(b, logOffset + b.position()) > 0) {
      }
    }
    b.flip();
    int done = 0;
    try {
      while (b.hasRemaining()) {
        byte[] key = new byte[b.getInt()];
        b.get(key);
        int n = b.getInt();
        if (n < 0) {
          rows.remove(key);
        } else {
          Map<Integer, byte[]> fams = new TreeMap<>();
          for (int i = 0; i < n; i++) {
            int id = b.getInt();
            byte[] v = new byte[b.getInt()];
            b.get(v);
            fams.put(id, v);
          }
          rows.put(key, Collections.unmodifiableMap(fams));
        }
        done = b.position();
      }
    } catch (java.nio.BufferUnderflowException e) {
      // a record still being written by another process; read it next time
    }
    logOffset += done;
  }

  private void readMeta(byte[] bytes) throws IOException {
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
    long u = in.readLong();
    if (u != uniq) {
      rows.clear();
      logOffset = 0;
    }
    uniq = u;
    cinum = in.readInt();
    attr = Dbserver.TableAttr.parseFrom(readBytes(in));
    aces = Dbserver.TableAces.parseFrom(readBytes(in));
    nextFamilyId = in.readInt();
    families = new ArrayList<>();
    for (int i = in.readInt(); i > 0; i--) {
      families.add(Dbserver.ColumnFamilyAttr.parseFrom(readBytes(in)));
    }
    splits = new byte[in.readInt()][];
    for (int i = 0; i < splits.length; i++) {
      splits[i] = readBytes(in);
    }
    List<Dbserver.SIndexInfo> l = new ArrayList<>();
    for (int i = in.available() > 0 ? in.readInt() : 0; i > 0; i--) {
      l.add(Dbserver.SIndexInfo.parseFrom(readBytes(in)));
    }
    indexes = Collections.unmodifiableList(l);
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }

  private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
    out.writeInt(b.length);
    out.write(b);
  }

  /** Rewrites .table atomically. */
  private void saveMeta() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeLong(uniq);
    out.writeInt(cinum);
    writeBytes(out, attr.toByteArray());
    writeBytes(out, aces.toByteArray());
    out.writeInt(nextFamilyId);
    out.writeInt(families.size());
    for (Dbserver.ColumnFamilyAttr f : families) {
      writeBytes(out, f.toByteArray());
    }
    out.writeInt(splits.length);
    for (byte[] s : splits) {
      writeBytes(out, s);
    }
    out.writeInt(indexes.size());
    for (Dbserver.SIndexInfo i : indexes) {
      writeBytes(out, i.toByteArray());
    }
    Path tmp = Files.createTempFile(dir, META, ".tmp");
    Files.write(tmp, bytes.toByteArray());
    Files.move(tmp, dir.resolve(META), StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);
    BasicFileAttributes a = Files.readAttributes(dir.resolve(META), BasicFileAttributes.class);
    metaStamp = a.fileKey() + "/" + a.lastModifiedTime() + "/" + a.size();
  }

  // ---- table attributes, indexes and column families (called within write())

  public synchronized List<Dbserver.SIndexInfo> getIndexes() {
    return indexes;
  }

  public void setIndexes(List<Dbserver.SIndexInfo> l) throws IOException {
    indexes = Collections.unmodifiableList(l);
    saveMeta();
  }

  public void modifyAttr(Dbserver.TableAttr a, Dbserver.TableAces newAces) throws IOException {
    attr = attr.toBuilder().mergeFrom(a).build();
    aces = newAces;
    saveMeta();
  }

  public synchronized List<Dbserver.ColumnFamilyAttr> getFamilies() {
    return families;
  }

  public synchronized Dbserver.ColumnFamilyAttr getFamily(String family) {
    for (Dbserver.ColumnFamilyAttr f : families) {
      if (f.getSchFamily().getName().equals(family)) {
        return f;
      }
    }
    return null;
  }

  public synchronized Dbserver.ColumnFamilyAttr getFamily(int id) {
    for (Dbserver.ColumnFamilyAttr f : families) {
      if (f.getSchFamily().getId() == id) {
        return f;
      }
    }
    return null;
  }

  /** "default" gets id 1, the others 2, 3, ... in order of creation. */
  public void createFamily(String family, Dbserver.ColumnFamilyAttr a) throws IOException {
    if (getFamily(family) != null) {
      throw new ErrnoException("column family " + family + " exists", 17);
    }
    int id = family.equals("default") ? 1 : nextFamilyId++;
    setFamilies(null, a.toBuilder().setSchFamily(a.getSchFamily().toBuilder().setId(id).setName(family))
        .build());
  }

  /** Merges the fields set in a; a name in a renames the family. */
  public void modifyFamily(String family, Dbserver.ColumnFamilyAttr a) throws IOException {
    Dbserver.ColumnFamilyAttr old = family(family);
    String newName = a.getSchFamily().hasName() ? a.getSchFamily().getName() : family;
    if (!newName.equals(family) && getFamily(newName) != null) {
      throw new ErrnoException("column family " + newName + " exists", 17);
    }
    setFamilies(old, old.toBuilder().setSchFamily(old.getSchFamily().toBuilder()
        .mergeFrom(a.getSchFamily()).setId(old.getSchFamily().getId())).build());
  }

  public void deleteFamily(String family) throws IOException {
    setFamilies(family(family), null);
  }

  private Dbserver.ColumnFamilyAttr family(String family) throws ErrnoException {
    Dbserver.ColumnFamilyAttr f = getFamily(family);
    if (f == null) {
      throw new ErrnoException("no column family " + family + " in " + name, 2);
    }
    return f;
  }

  private void setFamilies(Dbserver.ColumnFamilyAttr remove, Dbserver.ColumnFamilyAttr add)
      throws IOException {
    List<Dbserver.ColumnFamilyAttr> l = new ArrayList<>(families);
    l.remove(remove);
    if (add != null) {
      l.add(add);
    }
    l.sort(Comparator.comparingInt(f -> f.getSchFamily().getId()));
    families = Collections.unmodifiableList(l);
    saveMeta();
  }

  // ---- tablets: the key ranges cut by the split keys; tablet i has fid uniq i + 1

  public synchronized int getNumTablets() {
    return splits.length + 1;
  }

  /** The tablet holding key. */
  public synchronized int tabletOf(byte[] key) {
    int i = 0;
    while (i < splits.length && Arrays.compareUnsigned(splits[i], key) <= 0) {
      i++;
    }
    return i;
  }

  /** Tablet index of a fid of this table, or -1. */
  public synchronized int tabletOf(Common.FidMsg fid) {
    int i = fid.getUniq() - 1;
    return fid.getCinum() == cinum && i >= 0 && i <= splits.length ? i : -1;
  }

  public synchronized Dbserver.TabletDesc getTablet(int i, boolean collectSize) {
    byte[] start = i == 0 ? new byte[0] : splits[i - 1];
    byte[] end = i == splits.length ? new byte[0] : splits[i];
    Dbserver.TabletDesc.Builder b = Dbserver.TabletDesc.newBuilder().setFid(fid(i + 1))
        .setStartKey(ByteString.copyFrom(start)).setEndKey(ByteString.copyFrom(end));
    if (collectSize) {
      b.setSpaceUsage(getUsage(start, end));
    }
    return b.build();
  }

  /** Row count and stored size of the rows in [start, end). */
  public synchronized Dbserver.SpaceUsage getUsage(byte[] start, byte[] end) {
    Map<byte[], Map<Integer, byte[]>> range = end.length == 0 ? rows.tailMap(start, true)
        : rows.subMap(start, true, end, false);
    long bytes = 0;
    for (Map.Entry<byte[], Map<Integer, byte[]>> e : range.entrySet()) {
      bytes += e.getKey().length;
      for (byte[] v : e.getValue().values()) {
        bytes += v.length;
      }
    }
    return Dbserver.SpaceUsage.newBuilder().setNumRows(range.size())
        .setNumLogicalBlocks((bytes + 8191) / 8192).build();
  }
}
