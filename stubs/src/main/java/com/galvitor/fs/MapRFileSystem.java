// Stand-in for the file-system client's com.galvitor.fs.MapRFileSystem (the real client can't be
// had): a Hadoop FileSystem for the scheme maprfs that keeps everything under one local directory,
// named by the system property galvitor.fs.root, else the environment variable GALVITOR_FS_ROOT,
// else ${java.io.tmpdir}/galvitor-fs. maprfs:///a/b is <root>/a/b; a table is a directory holding
// the files of TableStore. Plain files and directories are served by Hadoop's local file system.
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.local.Indexes;
import com.galvitor.fs.local.TableStore;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.CFPermissions;
import com.galvitor.fs.tables.TableBasicAttrs;
import com.galvitor.fs.tables.TableProperties;
import com.galvitor.fs.util.Fids;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;

public class MapRFileSystem extends FileSystem {
  public static final String ROOT_PROPERTY = "galvitor.fs.root";
  public static final String ROOT_ENV = "GALVITOR_FS_ROOT";
  private static final URI URI_ROOT = URI.create("maprfs:///");

  private java.nio.file.Path root;
  private final RawLocalFileSystem local = new RawLocalFileSystem();
  private Path workingDir = new Path("/");

  @Override
  public String getScheme() {
    return "maprfs";
  }

  @Override
  public URI getUri() {
    return URI_ROOT;
  }

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);
    setConf(conf);
    local.initialize(URI.create("file:///"), conf);
    String r = System.getProperty(ROOT_PROPERTY, System.getenv(ROOT_ENV));
    root = Paths.get(r != null ? r : System.getProperty("java.io.tmpdir") + "/galvitor-fs")
        .toAbsolutePath();
    Files.createDirectories(root);
  }

  private java.nio.file.Path toLocal(Path p) {
    return root.resolve(makeQualified(p).toUri().getPath().substring(1));
  }

  private Path local(Path p) {
    return new Path(toLocal(p).toUri());
  }

  TableStore table(Path p) throws IOException {
    return TableStore.get(toLocal(p), p.toString());
  }

  // ---- Hadoop file system

  @Override
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    return local.open(local(f), bufferSize);
  }

  @Override
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
      short replication, long blockSize, Progressable progress) throws IOException {
    return local.create(local(f), permission, overwrite, bufferSize, replication, blockSize, progress);
  }

  @Override
  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
    return local.append(local(f), bufferSize, progress);
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    return local.rename(local(src), local(dst));
  }

  /** A table is deleted with its data, recursive or not. */
  @Override
  public boolean delete(Path f, boolean recursive) throws IOException {
    return local.delete(local(f), recursive || TableStore.isTable(toLocal(f)));
  }

  @Override
  public FileStatus[] listStatus(Path f) throws IOException {
    return listMapRStatus(f, false, false);
  }

  @Override
  public void setWorkingDirectory(Path dir) {
    workingDir = makeQualified(dir);
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public boolean mkdirs(Path f, FsPermission permission) throws IOException {
    return local.mkdirs(local(f), permission);
  }

  @Override
  public FileStatus getFileStatus(Path f) throws IOException {
    return getMapRFileStatus(f);
  }

  @Override
  public MapRFileStatus[] globStatus(Path pattern) throws IOException {
    FileStatus[] found = super.globStatus(pattern);
    if (found == null) {
      return null;
    }
    MapRFileStatus[] out = new MapRFileStatus[found.length];
    for (int i = 0; i < found.length; i++) {
      out[i] = getMapRFileStatus(found[i].getPath());
    }
    return out;
  }

  public MapRFileStatus getMapRFileStatus(Path f) throws IOException {
    return new MapRFileStatus(local.getFileStatus(local(f)), makeQualified(f),
        TableStore.isTable(toLocal(f)));
  }

  /** The entries of a directory; a table is listed as one entry. */
  public MapRFileStatus[] listMapRStatus(Path f, boolean unused1, boolean unused2)
      throws IOException {
    if (TableStore.isTable(toLocal(f))) {
      return new MapRFileStatus[] {getMapRFileStatus(f)};
    }
    FileStatus[] children = local.listStatus(local(f));
    MapRFileStatus[] out = new MapRFileStatus[children.length];
    for (int i = 0; i < children.length; i++) {
      out[i] = getMapRFileStatus(new Path(makeQualified(f), children[i].getPath().getName()));
    }
    return out;
  }

  public static MapRUserInfo CurrentUserInfo() throws IOException {
    return new MapRUserInfo(UserGroupInformation.getCurrentUser().getShortUserName());
  }

  // ---- tables

  /** Creates a table with no column families; the other arguments are not used. */
  public void createTable(Path p, Object unused, Dbserver.TableAttr attr, Dbserver.TableAces aces,
      byte[][] splitKeys, boolean unusedFlag, int unusedInt) throws IOException {
    TableStore.create(toLocal(p), p.toString(), attr, aces, splitKeys);
  }

  /** A missing path or one that is not a table is PathNotFound. */
  public TableProperties getTableProperties(Path p) throws IOException {
    TableStore t = table(p);
    return new TableProperties(t.getAttr(), t.getAces(), null, false);
  }

  public TableBasicAttrs getTableBasicAttrs(Path p) throws IOException {
    TableStore t = table(p);
    return new TableBasicAttrs(t.getAttr().getJson(), t.getAttr().getIsMarlinTable(),
        !t.getIndexes().isEmpty());
  }

  /** Merges the attributes that are set; the access entries are replaced. */
  public void modifyTableAttr(Path p, Dbserver.TableAttr attr, Dbserver.TableAces aces)
      throws IOException {
    TableStore t = table(p);
    t.write(() -> {
      t.modifyAttr(attr, aces);
      return null;
    });
  }

  /** Errno 17 when the family exists; permissions are not served. */
  public void createColumnFamily(Path p, String name, Dbserver.ColumnFamilyAttr attr,
      CFPermissions unused) throws IOException {
    TableStore t = table(p);
    t.write(() -> {
      t.createFamily(name, attr);
      return null;
    });
  }

  /** Errno 2 when the family is missing, 17 when a new name is taken. */
  public void modifyColumnFamily(Path p, String name, Dbserver.ColumnFamilyAttr attr)
      throws IOException {
    TableStore t = table(p);
    t.write(() -> {
      t.modifyFamily(name, attr);
      return null;
    });
  }

  /** Errno 2 when the family is missing. */
  public void deleteColumnFamily(Path p, String name) throws IOException {
    TableStore t = table(p);
    t.write(() -> {
      t.deleteFamily(name);
      return null;
    });
  }

  /** The families in id order. */
  public List<Dbserver.ColumnFamilyAttr> listColumnFamily(Path p, boolean unused)
      throws IOException {
    return table(p).getFamilies();
  }

  public List<Dbserver.ColumnFamilyAttr> listColumnFamily(Path p, boolean unused1, boolean unused2)
      throws IOException {
    return table(p).getFamilies();
  }

  /**
   * The stand-in's form of "maprcli table index add": errno 22 for fields it can't index, 17 when
   * the name is taken.
   */
  public void addTableIndex(Path p, String name, String indexedFields, String includedFields,
      boolean hashed, int numPartitions) throws IOException {
    Indexes.add(table(p), name, indexedFields, includedFields, hashed, numPartitions);
  }

  /** The index of p named name, if its fid string is fid (in any case). */
  TableStore indexTable(Path p, String name, String fid) throws IOException {
    TableStore t = table(p);
    for (Dbserver.SIndexInfo si : t.getIndexes()) {
      if (si.getIndexName().equals(name)
          && Fids.fidToString(si.getIndexFid()).equalsIgnoreCase(fid)) {
        return Indexes.open(t, si);
      }
    }
    throw new PathNotFoundException(p + ", index " + name);
  }

  /** Errno 22 for a binary table. */
  public Dbserver.TableReplicaListResponse listTableIndexes(Path p, boolean unused1,
      boolean unused2, boolean unused3) throws IOException {
    TableStore t = table(p);
    if (!t.getAttr().getJson()) {
      throw new ErrnoException(p + " is not a JSON table", 22);
    }
    return Indexes.list(t);
  }

  /** The tablet may be one of an index of the table; errno 2 when fid is no tablet of either. */
  public Dbserver.TabletStatResponse getTabletStat(Path p, Common.FidMsg fid) throws IOException {
    TableStore t = table(p);
    for (Dbserver.SIndexInfo si : t.getIndexes()) {
      if (si.getIndexFid().getCinum() == fid.getCinum()) {
        t = Indexes.open(t, si);
        t.refresh();
      }
    }
    int i = t.tabletOf(fid);
    if (i < 0) {
      throw new ErrnoException("no tablet " + fid + " in " + p, 2);
    }
    return Dbserver.TabletStatResponse.newBuilder()
        .setUsage(t.getTablet(i, true).getSpaceUsage()).build();
  }

  public long getNumRows(Path p) throws IOException {
    return table(p).getNumRows();
  }

  /** Errno 2 when p has no index of that fid. */
  public long getNumRows(Path p, String indexFid) throws IOException {
    TableStore t = table(p);
    for (Dbserver.SIndexInfo si : t.getIndexes()) {
      if (Fids.fidToString(si.getIndexFid()).equalsIgnoreCase(indexFid)) {
        TableStore i = Indexes.open(t, si);
        i.refresh();
        return i.getNumRows();
      }
    }
    throw new ErrnoException("no index " + indexFid + " in " + p, 2);
  }

  public void setFamilyPermissions(Path p, String family, CFPermissions perms) throws IOException {
    throw new IOException("The stand-in does not serve access permissions");
  }
}
