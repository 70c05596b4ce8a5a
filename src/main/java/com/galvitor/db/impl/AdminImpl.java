/*
 * Administers JSON tables on a MapR file system: listing, creating, altering and deleting tables,
 * managing their column families, and reading descriptors and indexes. Most calls go straight to
 * the MapRFileSystem in maprfs_ and turn IOException into DBException subclasses, either through
 * ExceptionHandler or through explicit errno checks. Table creation and index lookups are
 * delegated to AdminImplHelper, which is built with this admin and the same file system. Whether a
 * path counts as a table here is decided by the JSON flag in its TableProperties, which filters
 * listing, existence checks and deletion. close() shuts the file system only when this object
 * created it.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.galvitor.db.Admin;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.JsonTable;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.FamilyExistsException;
import com.galvitor.db.exceptions.FamilyNotFoundException;
import com.galvitor.db.exceptions.OpNotPermittedException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.fs.ErrnoException;
import com.galvitor.fs.MapRFileStatus;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.TableProperties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.annotation.API;

@API.Internal
public class AdminImpl implements Admin {
    /**
     * Shared static configuration, used only by createTableForCopy to build a short-lived admin of
     * its own.
     */
    private static final Configuration DEFAULT_CONFIGURATION = new Configuration();
    private final MapRFileSystem maprfs_;
    private final AdminImplHelper helper_;
    /**
     * True only when this instance created the file system from a Configuration; a file system
     * handed in by the caller is never closed here.
     */
    private boolean shoulCloseFS_ = false;

    public AdminImpl(Configuration conf) throws DBException {
        this(newMapRFS(conf));
        // Set after the delegating constructor returns, because the other constructor leaves it
        // false for caller-supplied file systems.
        shoulCloseFS_ = true;
    }

    public AdminImpl(MapRFileSystem maprfs) throws DBException {
        this.maprfs_ = maprfs;
        this.helper_ = new AdminImplHelper(this, maprfs);
    }

    private static MapRFileSystem newMapRFS(Configuration conf) throws DBException {
        try {
            MapRFileSystem maprfs = new MapRFileSystem();
            // Binds the new file system to the root maprfs URI; any failure, including a URI
            // syntax error, surfaces as a DBException wrapping the cause.
            maprfs.initialize(new URI("maprfs:///"), conf);
            return maprfs;
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    @Override
    public synchronized void close() throws DBException {
        try {
            // Resetting the flag after the first close makes later calls no-ops, and synchronized
            // keeps two concurrent closes from both reaching maprfs_.close().
            if (shoulCloseFS_) {
                maprfs_.close();
                shoulCloseFS_ = false;
            }
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "close()");
        }
    }

    @Override
    public List<Path> listTables() throws DBException {
        // A null path makes _listTables fall back to the file system's working directory.
        return listTables((Path)null);
    }

    @Override
    public List<Path> listTables(String folderOrPattern) throws DBException {
        return listTables(folderOrPattern == null ? null : new Path(folderOrPattern));
    }

    @Override
    public List<Path> listTables(Path folderOrPattern) throws DBException {
        try {
            return _listTables(folderOrPattern);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "listTables()");
        }
    }

    /**
     * Resolves the argument in three ways. A null path becomes the working directory. An existing
     * directory is listed one level deep, and an existing non-directory is examined on its own. A
     * path that does not exist raises FileNotFoundException and is then treated as a glob pattern.
     * Each resulting entry is then filtered to JSON tables.
     */
    private List<Path> _listTables(Path folderOrPattern) throws IOException {
        FileStatus[] statuses;
        try {
            if (folderOrPattern == null)
                folderOrPattern = maprfs_.getWorkingDirectory();
            MapRFileStatus patternStat = maprfs_.getMapRFileStatus(folderOrPattern);
            if (patternStat.isDirectory()) {
                statuses = maprfs_.listMapRStatus(folderOrPattern, false, false);
            } else {
                statuses = new MapRFileStatus[] { patternStat };
            }
        } catch (FileNotFoundException e) {
            // globStatus may return null when nothing matches, which the null check below turns
            // into an empty list.
            statuses = maprfs_.globStatus(folderOrPattern);
        }

        List<Path> tables = Lists.newLinkedList();
        if (statuses != null) {
            for (FileStatus fileStatus : statuses) {
                if(((MapRFileStatus)fileStatus).isTable()) {
                    // Every table entry costs one extra getTableProperties call, so listing a
                    // large directory does one property read per table.
                    TableProperties prop = maprfs_.getTableProperties(fileStatus.getPath());
                    if(prop.getAttr().getJson()) {
                        tables.add(new Path(fileStatus.getPath().toUri().getPath()));
                    }
                }
            }
        }
        return tables;
    }

    @Override
    public JsonTable createTable(String tablePath) throws TableExistsException, DBException {
        // The public creation overloads pass no split keys and true for opening, so the helper
        // both creates and opens the table.
        return helper_._createTable(new TableDescriptorImpl(new Path(tablePath)), null, true);
    }

    @Override
    public JsonTable createTable(Path tablePath) throws DBException {
        return helper_._createTable(new TableDescriptorImpl(tablePath), null, true);
    }

    @Override
    public JsonTable createTable(TableDescriptor tableDesc) throws TableExistsException, DBException {
        return helper_._createTable(tableDesc, null, true);
    }

    /**
     * Each split point must have a type IdCodec supports, otherwise Preconditions throws
     * IllegalArgumentException naming the type before anything is created. Points are encoded to
     * bytes in the given order. A null or empty array passes null, so the table is created without
     * split keys.
     */
    public JsonTable createTable(TableDescriptor tableDesc, Value[] splitPoints) throws TableExistsException,
            DBException {
        byte[][] encodedSplitKeys = null;
        if (splitPoints != null && splitPoints.length > 0) {
            encodedSplitKeys = new byte[splitPoints.length][];
            for (int i = 0; i < splitPoints.length; i++) {
                Preconditions.checkArgument(IdCodec.isSupportedType(splitPoints[i].getType()),
                        splitPoints[i].getType() + " is not a supported type for split points.");
                encodedSplitKeys[i] = IdCodec.encodeAsBytes(splitPoints[i]);
            }
        }
        return helper_._createTable(tableDesc, encodedSplitKeys, true);
    }

    /**
     * String split points skip the type check because their type is fixed; the encoding and the
     * null-for-empty rule match the Value overload.
     */
    @Override
    public JsonTable createTable(TableDescriptor tableDesc, String[] splitPoints) throws TableExistsException,
            DBException {
        byte[][] encodedSplitKeys = null;
        if (splitPoints != null && splitPoints.length > 0) {
            encodedSplitKeys = new byte[splitPoints.length][];
            for (int i = 0; i < splitPoints.length; i++) {
                encodedSplitKeys[i] = IdCodec.encodeAsBytes(splitPoints[i]);
            }
        }
        return helper_._createTable(tableDesc, encodedSplitKeys, true);
    }

    @Override
    public JsonTable createTable(TableDescriptor tableDesc, ByteBuffer[] splitPoints) throws TableExistsException,
            DBException {
        byte[][] encodedSplitKeys = null;
        if (splitPoints != null && splitPoints.length > 0) {
            encodedSplitKeys = new byte[splitPoints.length][];
            for (int i = 0; i < splitPoints.length; i++) {
                encodedSplitKeys[i] = IdCodec.encodeAsBytes(splitPoints[i]);
            }
        }
        return helper_._createTable(tableDesc, encodedSplitKeys, true);
    }

    /**
     * Lets internal callers create a table without opening it; createTableForCopy uses the
     * descriptor form with false.
     */
    @API.Internal
    public JsonTable createTable(String tablePath, boolean openTable) throws TableExistsException, DBException {
        return helper_._createTable(new TableDescriptorImpl(new Path(tablePath)), null, openTable);
    }

    @API.Internal
    public JsonTable createTable(TableDescriptor tableDesc, boolean openTable) throws TableExistsException, DBException {
        return helper_._createTable(tableDesc, null, openTable);
    }

    /**
     * Only the table's attributes and access controls can change here. Bulk load may go from on to
     * off but not back: old false with new true is rejected, while old true with new false passes.
     * Any change to the family set is refused; families have their own methods. The current
     * descriptor is read first, so a missing table surfaces as TableNotFoundException.
     */
    @Override
    public void alterTable(TableDescriptor desc) throws TableNotFoundException, DBException {
        try {
            TableDescriptor oldDesc = getTableDescriptor(desc.getPath());
            if (!oldDesc.isBulkLoad() && desc.isBulkLoad()) {
                throw new OpNotPermittedException("Bulk load mode can only be turned off.");
            }
            if (!desc.getFamilies().equals(oldDesc.getFamilies())) {
                throw new OpNotPermittedException("alterTable() " +
                        "can not be used to modify families of the table.");
            }

            // desc must be a TableDescriptorImpl, since its attribute and ACE builders are what
            // get sent to the file system.
            TableDescriptorImpl descImpl = (TableDescriptorImpl)desc;
            maprfs_.modifyTableAttr(desc.getPath(),
                    descImpl.getTableAttr().clearJson().build(),
                    descImpl.getTableAces().build());

        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "alterTable()");
        }
    }

    public void addFamily(Path tablePath, FamilyDescriptor familyDesc) throws TableNotFoundException,
            FamilyExistsException, DBException {
        try {
            // Any non-zero TTL on an added family is refused before the file system is contacted.
            if (familyDesc.getTTL() != 0) {
                throw new OpNotPermittedException("TLL cannot be set with multiple column families.");
            }
            maprfs_.createColumnFamily(tablePath, familyDesc.getName(),
                    helper_.getColumnFamilyAttr(false, null, familyDesc), null);
        } catch (IOException e) {
            // errno 17 (EEXIST) becomes FamilyExistsException; every other I/O error goes through
            // ExceptionHandler.
            if (e instanceof ErrnoException && (((ErrnoException)e).getErrno() == 17 /* EEXIST */)) {
                throw new FamilyExistsException(tablePath, familyDesc, e);
            }
            throw ExceptionHandler.handle(e, "addFamily()");
        }
    }

    @Override
    public boolean deleteFamily(String tablePath, String familyName) throws TableNotFoundException,
            FamilyNotFoundException, DBException {
        return deleteFamily(new Path(tablePath), familyName);
    }

    @Override
    public boolean deleteFamily(Path tablePath, String familyName) throws TableNotFoundException,
            FamilyNotFoundException, DBException {
        // The exact, case-sensitive name default is refused before any file system call.
        if (familyName.equals("default")) {
            throw new OpNotPermittedException("default family cannot be deleted.");
        }
        try {
            maprfs_.deleteColumnFamily(tablePath, familyName);
            return true;
        } catch (IOException e) {
            // errno 2 (ENOENT) is reported as a false return rather than an exception; other
            // errors are rethrown through ExceptionHandler.
            if (e instanceof ErrnoException && (((ErrnoException)e).getErrno() == 2 /* ENOENT */)) {
                return false;
            }
            throw ExceptionHandler.handle(e, "deleteFamily()");
        }
    }

    @Override
    public void alterFamily(String tablePath, String familyName, FamilyDescriptor familyDesc)
            throws TableNotFoundException, FamilyNotFoundException, OpNotPermittedException, DBException {
        alterFamily(new Path(tablePath), familyName, familyDesc);
    }

    @Override
    public void alterFamily(Path tablePath, String familyName, FamilyDescriptor familyDesc)
            throws TableNotFoundException, FamilyNotFoundException, DBException {
        // Renaming default is refused only when the new descriptor carries a different name. For
        // example, familyName default with desc name cf1 is rejected, while a desc named default
        // or with no name continues.
        if (familyName.equals("default") && familyDesc.hasName()
                && !familyDesc.getName().equals("default")) {
            throw new OpNotPermittedException("default family name cannot be altered.");
        }

        // The family must already exist and keep its JSON field path; both are checked against the
        // stored descriptor before any modification is sent.
        TableDescriptor tableDesc = getTableDescriptor(tablePath); // might throw TableNotFoundException
        FamilyDescriptor oldFamilyDesc = tableDesc.getFamily(familyName);
        if (oldFamilyDesc == null) {
            throw new FamilyNotFoundException(tablePath, familyName);
        }
        if (!oldFamilyDesc.getJsonFieldPath().equals(familyDesc.getJsonFieldPath())) {
            throw new OpNotPermittedException("A family's Json path can not be altered.");
        }

        try {
            maprfs_.modifyColumnFamily(tablePath, familyName, helper_.getColumnFamilyAttr(true, familyName, familyDesc));
        } catch (IOException e) {
            if (e instanceof ErrnoException) {
                // ENOENT and EEXIST map to the family-specific exceptions; any other errno, and
                // non-errno errors, fall through the switch to ExceptionHandler.
                switch (((ErrnoException)e).getErrno()) {
                    case 2: // ENOENT
                        throw new FamilyNotFoundException(tablePath, familyName, e);
                    case 17: // EEXIST
                        throw new FamilyExistsException(tablePath, familyDesc, e);
                }
            }
            throw ExceptionHandler.handle(e, "alterFamily()");
        }
    }

    @Override
    public boolean tableExists(String tablePath) throws DBException {
        return tableExists(new Path(tablePath));
    }

    /**
     * Returns true only when the path exists and its properties mark it as JSON, so a non-JSON
     * table also yields false. A missing path yields false, and other I/O errors are rethrown.
     */
    @Override
    public boolean tableExists(Path tablePath) throws DBException {
        try {
            TableProperties tableProp = maprfs_.getTableProperties(tablePath);
            return tableProp.getAttr().getJson();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "tableExists()");
        }
    }

    @Override
    public TableDescriptor getTableDescriptor(String tablePath) throws DBException {
        return getTableDescriptor(new Path(tablePath));
    }

    @Override
    public TableDescriptor getTableDescriptor(Path tablePath) throws DBException {
        try {
            TableProperties props = maprfs_.getTableProperties(tablePath);
            List<Dbserver.ColumnFamilyAttr> cfAttrs = maprfs_.listColumnFamily(tablePath, false);
            return new TableDescriptorImpl(tablePath, cfAttrs, props);
        } catch (IOException e) {
            // Any IOException, not only a missing path, is reported as TableNotFoundException.
            throw new TableNotFoundException(tablePath, e);
        }
    }

    @Override
    public boolean deleteTable(String tablePath) throws DBException {
        return deleteTable(new Path(tablePath));
    }

    @Override
    public boolean deleteTable(Path tablePath) throws DBException {
        // Checking through tableExists means a missing path or a non-JSON table returns false
        // without attempting deletion; otherwise the file system's own delete result is returned.
        if (!tableExists(tablePath)) {
            return false;
        }

        try {
            return maprfs_.delete(tablePath);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "deleteTable()");
        }
    }

    /**
     * Creates an empty replica whose layout follows a source table. A private admin is opened from
     * the default configuration and closed by try-with-resources, which also closes its file
     * system. The replica must not exist and the source must exist as a JSON table. The descriptor
     * starts with the default family and the given bulk-load flag, and has its secondary-index
     * marker reset.
     */
    @Deprecated
    public static void createTableForCopy(String replicaPath, String srcPath, List<String> cfList, boolean isBulkload)
            throws DBException {
        try (AdminImpl admin = new AdminImpl(DEFAULT_CONFIGURATION)) {
            if (admin.tableExists(replicaPath)) {
                throw new TableExistsException(replicaPath);
            }
            if (!admin.tableExists(srcPath)) {
                throw new TableNotFoundException(srcPath);
            }

                TableDescriptor desc = MapRDBImpl.newTableDescriptor(replicaPath)
                        .addFamily(MapRDBImpl.newDefaultFamilyDescriptor()).setBulkLoad(isBulkload);
            TableDescriptorImpl descImpl = (TableDescriptorImpl)desc;
                descImpl.resetHasSecondaryIndex();

            MapRDBTableImpl srcTable = (MapRDBTableImpl)MapRDBImpl.getTable(srcPath);
            try {
            // Family attributes are read from the source table's file system and mapped to field
            // path and family id; a source with none is rejected.
            List<Dbserver.ColumnFamilyAttr> cfAttrs = srcTable.maprTable().getMapRFS().listColumnFamily(srcTable.maprTable().getTablePath(), false);
            Map<FieldPath, Integer> srcIdPathMap = MapRDBTableImplHelper.getCFIdPathMap(cfAttrs);
            if (srcIdPathMap.size() == 0) {
                throw new DBException("Source table has no column families.");
            }
            for (Map.Entry<FieldPath, Integer> entry : srcIdPathMap.entrySet()) {
                String cfName = srcTable.maprTable().getFamilyName(entry.getValue());
                if (!cfName.equals("default")) {
                    // An empty cfList copies every non-default family, otherwise only the listed
                    // ones. For example, with source families default, a and b, cfList [b] yields
                    // default and b, while an empty list yields default, a and b.
                    if (cfList.size() == 0 || cfList.contains(cfName)) {
                        desc.addFamily(MapRDBImpl.newFamilyDescriptor(cfName, entry.getKey().asPathString()));
                    }
                }
            }
            } finally {
                // The source table is closed in finally, so it is released even when reading its
                // families fails.
                srcTable.close();
            }

            // Creates the replica without opening it, since only its existence is needed.
            admin.createTable(desc, false);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "createTableForCopy()");
        }
    }

    @Override
    public Collection<IndexDesc> getTableIndexes(String tablePath) throws DBException {
        return getTableIndexes(new Path(tablePath));
    }

    @Override
    public Collection<IndexDesc> getTableIndexes(Path tablePath) throws DBException {
        // The public path-based lookups always pass refreshNow as false; only this three-argument
        // form lets a caller choose.
        return getTableIndexes(tablePath, false);
    }

    public Collection<IndexDesc> getTableIndexes(Path tablePath, boolean refreshNow) throws DBException {
        return helper_.getTableIndexes(tablePath, refreshNow);
    }
}
