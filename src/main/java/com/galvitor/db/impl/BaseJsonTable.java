/*
 * Supplies the shared base for OJAI JSON tables that sit on a MapRHTable: setup, option handling,
 * _id lookups and scans, tablet metadata and lifecycle. initCommon expects closed to be false
 * already (it asserts so); it rejects non-JSON tables, seeds the public and private option maps
 * and builds the column-family maps from the family attributes. Reads go through _findById or
 * find, which delegate to MapRDBTableImplHelper.doGet or the subclass's _doScan; on
 * DBRetryException they rebuild the column-family maps with updateSchema and try again. Tablet
 * listings turn each Dbserver.TabletDesc into a TabletInfo holding an _id range condition, a host
 * and size estimates. close or closeNoFlush releases the underlying table, runs the subclass hook
 * and closes every MetaTable handed out by getMetaTable.
 */
package com.galvitor.db.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;
import com.galvitor.apis.SlfLogger;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.DBRetryException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.OpNotPermittedException;
import com.galvitor.db.exceptions.TableClosedException;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.TableProperties;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryResult;

@API.Internal
public abstract class BaseJsonTable implements JsonTable, SlfLogger {
    /**
     * Configuration keys that initCommon reads to seed the private options. Each one falls back to
     * the default given there when it is unset.
     */
    public static final String GET_DELETES_STR = "maprdb.table.impl.get_deletes";
    public static final String EXCLUDE_EMBEDDEDFAMILY_STR = "maprdb.table.impl.exclude_embeddedfamily";
    public static final String DECOMPRESS_STR = "maprdb.table.impl.decompress";
    public static final String READ_ALL_CFS_STR = "maprdb.table.impl.read_all_cfs";
    public static final String PRESERVE_TS_STR = "maprdb.table.impl.preserve_timestamps";
    /**
     * Bytes per logical block, used in toTabletInfo to turn a block count into a byte estimate.
     */
    protected static final long DEFAULT_BLOCK_SIZE = 8192;

    /**
     * Keys of tablePrivateOptionsMap. initCommon seeds every constant, so getPrivateOption's
     * unboxing finds a value after setup. DECODE_TIMESTAMP has no configuration key and always
     * starts as false.
     */
    public static enum TablePrivateOption {
        PRESERVE_TIMESTAMP,
        GET_DELETES,
        DECODE_TIMESTAMP,
        EXCLUDE_EMBEDDEDFAMILY,
        DECOMPRESS,
        READ_ALL_CFS
    }

    /**
     * Kind of table reported by the subclass's getTableType.
     */
    public static enum TableType {
        TABLE_PRIMARY,
        TABLE_INDEX,
        TABLE_INDEX_HASHED
    }

    static enum BatchingType {
        INSERTORREPLACE,
        INSERT,
        REPLACE,
        DELETE
    }

    /**
     * Underlying table handle used for reads, flushes, tablet scans and file-system access; final,
     * so each instance is bound to one table for its whole life.
     */
    protected final MapRHTable maprTable;
    /**
     * Starts true, so checkClosed rejects every operation until a subclass marks the table open.
     * close and closeNoFlush set it back to true.
     */
    protected boolean closed = true;
    protected TableDescriptorImpl tableDesc;
    /**
     * Public options keyed by name: EXCLUDEID, BUFFERWRITE and KEEPINSERTIONORDER. getOption
     * returns these KeyValue objects directly.
     */
    protected LinkedHashMap<String, KeyValue> tableOptionsMap;
    /**
     * Private boolean options stored as boxed Objects and unboxed in getPrivateOption.
     */
    protected LinkedHashMap<TablePrivateOption, Object> tablePrivateOptionsMap;
    /**
     * Column-family field path to id map as built by the helper. The next four fields are views
     * derived from it and are rebuilt together in initCommon and updateSchema.
     */
    protected BiMap<FieldPath, Integer> unSortedIdPathMap;
    protected BiMap<FieldPath, Integer> idPathMap;
    protected BiMap<FieldPath, Integer> sortedByPathMap;
    protected BiMap<Integer, String> idToCFNameMap;
    protected List<Map.Entry<FieldPath, Integer>> sortedById;
    protected boolean insOrderInTable;
    protected String jsonString;

    /**
     * MetaTables handed out by getMetaTable that are still open, so that closing this table closes
     * them too. Every access holds this object's lock.
     */
    private LinkedList<BaseMetaTable> openMetaTables = Lists.newLinkedList();

    /**
     * Writes to the caller's Configuration: if fs.mapr.threads is unset or 0 it becomes 64. The
     * change is visible to anything else that shares that object.
     */
    public BaseJsonTable(Configuration config, MapRHTable maprTable) {
        this.maprTable = maprTable;

        if (config.getInt("fs.mapr.threads", 0) == 0) {
            // If someone hasn't set this explicity then set this
            config.setInt("fs.mapr.threads", 64);
        }
    }

    /**
     * Closes only once: the body runs only while closed is false. The underlying table is closed
     * first, then the subclass hook, then every open MetaTable. If maprTable.close throws
     * IOException, closed stays false and a later call tries again.
     */
    @Override
    public synchronized void close() throws DBException {
        try {
            if (!closed) {
                maprTable.close();

                // Do the implementation specific close of table. Some subclasses
                // do some flushing on close
                _doClose();

                // Close all the attached metatables
                for(BaseMetaTable metaTable : openMetaTables) {
                    // Each MetaTable is closed with false, and the list is cleared once the loop
                    // finishes.
                    metaTable.close(false);
                }
                openMetaTables.clear();

                // All done, set table to closed state
                closed = true;
            }
        } catch (IOException ioe) {
            throw ExceptionHandler.handle(ioe, "close()");
        }
    }

    /**
     * Same order and once-only guard as close, but calls closeNoFlush on the underlying table.
     */
    public synchronized void closeNoFlush() throws DBException {
        try {
            if (!closed) {
                maprTable.closeNoFlush();

                // Do the implementation specific close of table. Some subclasses
                // do some flushing on close
                _doClose();

                // Close all the attached metatables
                for(BaseMetaTable metaTable : openMetaTables) {
                    metaTable.close(false);
                }
                openMetaTables.clear();

                // All done, set table to closed state
                closed = true;
            }
        } catch (IOException ioe) {
            throw ExceptionHandler.handle(ioe, "closeNoFlush()");
        }
    }


    /**
     * Subclass-specific close step, run after the underlying table has been closed and before the
     * MetaTables are closed.
     */
    abstract protected void _doClose();

    /**
     * Must run on an open instance with maprTable set. inCfAttrs may be null, in which case the
     * family attributes are read from the file system. Fails with OpNotPermittedException for
     * non-JSON tables.
     */
    protected void initCommon(List<Dbserver.ColumnFamilyAttr> inCfAttrs) throws IOException {
        assert(maprTable != null);
        assert(!closed);

        final Path tablePath = maprTable.getTablePath();
        TableProperties tblprop = maprTable.getInode().getTableProperties();

        // not a JSON table, error !!!
        if (!tblprop.getAttr().getJson()) {
            // The table is closed before throwing. Any error from close is swallowed, so the
            // caller always receives the OpNotPermittedException.
            try {
                close();
            } catch (Exception e) {
            }

            throw new OpNotPermittedException(tablePath + ": OJAI APIs are currently not supported with binary tables!");
        }

        final Configuration config = maprTable.getConf();
        List<Dbserver.ColumnFamilyAttr> cfAttrs = inCfAttrs;
        // A null argument means the caller has no attributes, so they are listed from the file
        // system for the table path.
        if (cfAttrs == null) {
            cfAttrs = maprTable.getMapRFS().listColumnFamily(tablePath, false, true);
        }

        // Init default table options
        tableOptionsMap = new LinkedHashMap<String, KeyValue>();
        tablePrivateOptionsMap = new LinkedHashMap<TablePrivateOption, Object>();

        // EXCLUDEID always starts false. BUFFERWRITE takes the configuration value, defaulting to
        // true.
        tableOptionsMap.put("EXCLUDEID", DBValueBuilderImpl.KeyValueBuilder.initFrom(false));
        tableOptionsMap.put("BUFFERWRITE", DBValueBuilderImpl.KeyValueBuilder.initFrom(config.getBoolean("BUFFERWRITE", true)));

        /* When seti insOrderInTable = true meaning data in hbase is saved
         * with order in which columns under a row are inserted.
         */
        insOrderInTable = tblprop.getAttr().getInsertionOrder();
        // KEEPINSERTIONORDER comes only from the table attribute. setOption has no case for it, so
        // it stays fixed for the life of the table.
        tableOptionsMap.put("KEEPINSERTIONORDER", DBValueBuilderImpl.KeyValueBuilder.initFrom(insOrderInTable));

        // Defaults when unset: preserve timestamps false, get deletes false, exclude embedded
        // family false, decompress true, read all column families true.
        tablePrivateOptionsMap.put(TablePrivateOption.PRESERVE_TIMESTAMP, config.getBoolean(PRESERVE_TS_STR, false));
        tablePrivateOptionsMap.put(TablePrivateOption.GET_DELETES, config.getBoolean(GET_DELETES_STR, false));
        tablePrivateOptionsMap.put(TablePrivateOption.DECODE_TIMESTAMP, false);
        tablePrivateOptionsMap.put(TablePrivateOption.EXCLUDE_EMBEDDEDFAMILY, config.getBoolean(EXCLUDE_EMBEDDEDFAMILY_STR, false));
        tablePrivateOptionsMap.put(TablePrivateOption.DECOMPRESS, config.getBoolean(DECOMPRESS_STR, true));
        tablePrivateOptionsMap.put(TablePrivateOption.READ_ALL_CFS, config.getBoolean(READ_ALL_CFS_STR, true));

        // The helper fills ret with an id-to-name map and a path-to-id map. The sorted views below
        // are all derived from the path-to-id map, so the five fields describe the same family
        // set.
        MapRDBTableImplHelper.ComboMap ret = new MapRDBTableImplHelper.ComboMap();

        MapRDBTableImplHelper.getMaps(cfAttrs, ret);
        idToCFNameMap = ret.idToName;
        unSortedIdPathMap = ret.pathToId;
        sortedById = MapRDBTableImplHelper.sortByValueToList(unSortedIdPathMap);
        idPathMap = MapRDBTableImplHelper.sortByValue(unSortedIdPathMap);
        sortedByPathMap = MapRDBTableImplHelper.sortByPath(unSortedIdPathMap);

        // The descriptor is built only here from the starting attributes; updateSchema does not
        // rebuild it.
        tableDesc = new TableDescriptorImpl(tablePath, cfAttrs, tblprop);

        if (getLogger().isTraceEnabled()) {
            // Trace output is written only when there are at least two entries in the id map.
            if (idPathMap.size()  > 1 ) {
                getLogger().trace("CF Path to Id Map unsorted: '{}'", unSortedIdPathMap);
                getLogger().trace("CF id List: '{}'", sortedById);
                getLogger().trace("CF Path to Id Map sorted by id: '{}'", idPathMap);
                getLogger().trace("CF Path to Id Map sorted by path: '{}'", sortedByPathMap);
                getLogger().trace("CF id to CF name Map: '{}'", idToCFNameMap);
            }
        }
    }

    public MapRFileSystem maprfs() {
        return maprTable.getMapRFS();
    }

    public MapRHTable maprTable() {
        return maprTable;
    }

    /**
     * These accessors return the current map objects. updateSchema swaps in new ones, so a
     * reference kept by a caller can become stale after a retry.
     */
    public BiMap<FieldPath, Integer> idPathMap() {
        return idPathMap;
    }

    List<Map.Entry<FieldPath, Integer>> sortedById() {
        return sortedById;
    }

    public Map<FieldPath, Integer> sortedByPath() {
        return sortedByPathMap;
    }

    public Map<Integer, String> idToCFNameMap() {
        return idToCFNameMap;
    }

    /**
     * Only EXCLUDEID and BUFFERWRITE can be changed; any other option throws
     * IllegalArgumentException. Returns this so that calls can be chained.
     */
    @Override
    public BaseJsonTable setOption(Table.TableOption option, boolean value) {
        switch (option) {
            case EXCLUDEID:
                tableOptionsMap.put("EXCLUDEID", DBValueBuilderImpl.KeyValueBuilder.initFrom(value));
                break;
            case BUFFERWRITE:
                tableOptionsMap.put("BUFFERWRITE", DBValueBuilderImpl.KeyValueBuilder.initFrom(value));
                break;
            default:
                throw new IllegalArgumentException("Unknown table option " + option);
        }
        return this;
    }

    public boolean isStream() {
        return tableDesc.isStream();
    }

    /**
     * These getters read tableOptionsMap, which is null before initCommon, so calling them earlier
     * throws NullPointerException.
     */
    public boolean isExcludeId() {
        return tableOptionsMap.get("EXCLUDEID").getBoolean();
    }

    public boolean isKeepInsertionOrder() {
        return tableOptionsMap.get("KEEPINSERTIONORDER").getBoolean();
    }

    /**
     * Unboxes the stored Boolean through getPrivateOption. The explicit cast is redundant because
     * that method already returns a primitive.
     */
    public boolean getDeletes() {
        return (boolean)getPrivateOption(TablePrivateOption.GET_DELETES);
    }

    public boolean isBufferWrite() {
        return tableOptionsMap.get("BUFFERWRITE").getBoolean();
    }

    public boolean isPreserveTS() {
        return (boolean)getPrivateOption(TablePrivateOption.PRESERVE_TIMESTAMP);
    }

    public boolean shouldDecompress() {
        return (boolean)getPrivateOption(TablePrivateOption.DECOMPRESS);
    }

    public boolean decodeTimestamp() {
        return (boolean)getPrivateOption(TablePrivateOption.DECODE_TIMESTAMP);
    }

    public void setExcludeEmbeddedFamily(boolean v) {
        setPrivateOption(TablePrivateOption.EXCLUDE_EMBEDDEDFAMILY, v);
    }

    public boolean excludeEmbeddedFamily() {
        return (boolean)getPrivateOption(TablePrivateOption.EXCLUDE_EMBEDDEDFAMILY);
    }

    public void setReadAllCfs(boolean v) {
        setPrivateOption(TablePrivateOption.READ_ALL_CFS, v);
    }

    public boolean readAllCfs() {
        return (boolean)getPrivateOption(TablePrivateOption.READ_ALL_CFS);
    }

    @Override
    public Value getOption(Table.TableOption option) {
        switch (option) {
            case EXCLUDEID:
                return tableOptionsMap.get("EXCLUDEID");
            case BUFFERWRITE:
                return tableOptionsMap.get("BUFFERWRITE");
            default:
                throw new IllegalArgumentException("Unknown table option " + option);
        }
    }

    /**
     * The switch lists all six enum constants, so for the current enum the default branch is never
     * taken and every value is stored.
     */
    public BaseJsonTable setPrivateOption(TablePrivateOption option, boolean value) {
        switch (option) {
            case PRESERVE_TIMESTAMP:    
            case GET_DELETES:
            case DECODE_TIMESTAMP:
            case EXCLUDE_EMBEDDEDFAMILY:
            case DECOMPRESS:
            case READ_ALL_CFS:
                tablePrivateOptionsMap.put(option, value);
                break;
            default:
                throw new IllegalArgumentException("Unknown table option " + option);
        }
        return this;
    }

    /**
     * Unboxes the stored Boolean. If the key has no entry, the unboxing throws
     * NullPointerException.
     */
    public boolean getPrivateOption(TablePrivateOption option) {
        switch (option) {
            case PRESERVE_TIMESTAMP:    
            case GET_DELETES:
            case DECODE_TIMESTAMP:
            case EXCLUDE_EMBEDDEDFAMILY:
            case DECOMPRESS:
            case READ_ALL_CFS:
                return ((Boolean)tablePrivateOptionsMap.get(option)).booleanValue();
            default:
                throw new IllegalArgumentException("Unknown table option " + option);
        }
    }

    /**
     * Last component of the descriptor's path, e.g. a path ending in /apps/users gives users.
     */
    @Override
    public String getName() {
        return getPath().getName();
    }

    @Override
    public Path getPath() {
        return tableDesc.getPath();
    }

    @Override
    public TableDescriptor getTableDescriptor() {
        return tableDesc;
    }

    /**
     * Pushes buffered writes through the underlying table. An IOException is converted into a
     * DBException by ExceptionHandler.
     */
    @Override
    public void flush() throws DBException {
        try {
            maprTable.flushCommits();
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "flush()");
        }
    }

    /**
     * Called at the start of _findById, find, segmentKeyScan and getMetaTable. Because closed
     * starts true, it also fails before the table has been opened.
     */
    protected void checkClosed() throws DBException {
        if (closed) { throw new TableClosedException("Cannot perform the op on a closed table " + getPath()); }
    }

    /**
     * The three query entry points throw UnsupportedOperationException in this class, naming the
     * runtime class in the message.
     */
    public QueryResult find(Query query) throws DBException {
        throw new UnsupportedOperationException("OJAI Queries are not supported by " + this.getClass().getSimpleName());
    }

    public DocumentStream findQuery(Query query) throws DBException {
        throw new UnsupportedOperationException("OJAI Queries are not supported by " + this.getClass().getSimpleName());
    }

    public DocumentStream findQuery(String queryJSON) throws DBException {
        throw new UnsupportedOperationException("OJAI Queries are not supported by " + this.getClass().getSimpleName());
    }

    /*
     * FindById - for simple _id lookup, with _id given as ByteBuffer, String, or Value
     */
    @Override
    public Document findById(String _id) throws DBException {
        // Every String, ByteBuffer and Value overload encodes the id with IdCodec.encode and
        // delegates to _findById. A null condition and null paths mean the whole document with no
        // filter.
        return _findById(IdCodec.encode(_id), null, (String[])null);
    }

    @Override
    public Document findById(ByteBuffer _id) throws DBException {
        return _findById(IdCodec.encode(_id), null, (String[])null);
    }

    @Override
    public Document findById(Value _id) throws DBException {
        return _findById(IdCodec.encode(_id), null, (String[])null);
    }

    /**
     * FieldPath overloads convert the paths to strings with getStringPaths and re-enter the
     * matching String... overload, which then encodes the id.
     */
    @Override
    public Document findById(String _id, FieldPath... fieldPaths) throws DBException {
        return findById(_id, getStringPaths(fieldPaths));
    }

    @Override
    public Document findById(String _id, String... fieldPaths) throws DBException {
        return _findById(IdCodec.encode(_id), null, fieldPaths);
    }

    @Override
    public Document findById(ByteBuffer _id, FieldPath... fieldPaths) throws DBException {
        return findById(_id, getStringPaths(fieldPaths));
    }

    @Override
    public Document findById(ByteBuffer _id, String... fieldPaths) throws DBException {
        return _findById(IdCodec.encode(_id), null, fieldPaths);
    }

    public Document findById(Value _id, FieldPath... fieldPaths) throws DBException {
        return findById(_id, getStringPaths(fieldPaths));
    }

    public Document findById(Value _id, String... fieldPaths) throws DBException {
        return _findById(IdCodec.encode(_id), null, fieldPaths);
    }

    @Override
    public Document findById(String _id, QueryCondition condition) throws DBException {
        return _findById(IdCodec.encode(_id), condition);
    }

    @Override
    public Document findById(ByteBuffer _id, QueryCondition condition) throws DBException {
        return _findById(IdCodec.encode(_id), condition);
    }

    public Document findById(Value _id, QueryCondition condition) throws DBException {
        return _findById(IdCodec.encode(_id), condition);
    }

    @Override
    public Document findById(String _id, QueryCondition condition, FieldPath... fieldPaths) throws DBException {
        return findById(_id, condition, getStringPaths(fieldPaths));
    }

    @Override
    public Document findById(String _id, QueryCondition condition, String... fieldPaths) throws DBException {
        return _findById(IdCodec.encode(_id), condition, fieldPaths);
    }

    @Override
    public Document findById(ByteBuffer _id, QueryCondition condition, FieldPath... fieldPaths) throws DBException {
        return findById(_id, condition, getStringPaths(fieldPaths));
    }

    @Override
    public Document findById(ByteBuffer _id, QueryCondition condition, String... fieldPaths) throws DBException {
        return _findById(IdCodec.encode(_id), condition, fieldPaths);
    }

    public Document findById(Value _id, QueryCondition condition, String... fieldPaths) throws DBException {
        return _findById(IdCodec.encode(_id), condition, fieldPaths);
    }

    public Document findById(Value _id, QueryCondition condition, FieldPath... fieldPaths) throws DBException {
        return findById(_id, condition, getStringPaths(fieldPaths));
    }

    // Helper for the above findById method call
    Document _findById(ByteBuffer _id, QueryCondition condition, String... fieldPaths) throws DBException {
        // Rejects the call on a closed table before any lookup is attempted.
        checkClosed();

        Document d = null;
        // Repeats for as long as doGet throws DBRetryException, refreshing the column-family maps
        // before each new try. Any other exception leaves the loop and reaches the caller.
        while(true) {
            try {
                // isExcludeId is read again on every try, so the current EXCLUDEID setting decides
                // whether _id is returned.
                d = MapRDBTableImplHelper.doGet((BaseJsonTable)this, _id, condition, isExcludeId(), fieldPaths);
                break;
            } catch (DBRetryException re) {
                updateSchema();
            }
        }
        return d;
    }

    /**
     * A null array gives null, which means every field. Otherwise each path becomes its path
     * string in the same order, e.g. two FieldPaths for a.b and c give the array a.b, c. An empty
     * array gives an empty array.
     */
    protected String[] getStringPaths(FieldPath... fieldPaths) {
        if (fieldPaths == null) return null;

        String[] stringpaths = new String[fieldPaths.length];
        for (int i=0; i < fieldPaths.length; i++) {
            stringpaths[i] = fieldPaths[i].asPathString();
        }
        return stringpaths;
    }

    @Override
    public DocumentStream find() throws DBException {
        return find((QueryCondition)null, (String[])null);
    }

    @Override
    public DocumentStream find(String... fieldPaths) throws DBException {
        return find((QueryCondition)null, fieldPaths);
    }

    @Override
    public DocumentStream find(FieldPath... fieldPaths) throws DBException {
        return find((QueryCondition)null, getStringPaths(fieldPaths));
    }

    @Override
    public DocumentStream find(QueryCondition condition) throws DBException {
        return find(condition, (String[])null);
    }

    @Override
    public DocumentStream find(QueryCondition condition, FieldPath... fieldPaths) throws DBException {
        return find(condition, getStringPaths(fieldPaths));
    }

    /**
     * All other find overloads end here, with null standing for no condition or for all fields.
     */
    @Override
    public DocumentStream find(QueryCondition condition, String... fieldPaths) throws DBException {
        checkClosed();

        DocumentStream d = null;
        // Same retry loop as _findById: after each DBRetryException the column-family maps are
        // reloaded and _doScan is called again.
        while(true) {
            try {
                d = _doScan(condition, fieldPaths);
                break;
            } catch (DBRetryException re) {
                updateSchema();
            }
        }
        return d;
    }

    /**
     * Subclass hooks: _doScan performs the scan for find, and the two clone methods produce a
     * ConditionImpl from a QueryCondition.
     */
    protected abstract QueryResult _doScan(QueryCondition condition, String... fieldPaths);
    protected abstract ConditionImpl _cloneCondition(QueryCondition condition);
    protected abstract ConditionImpl _cloneConditionOptimized(QueryCondition condition);

    // Reloads the column family maps, used when a read has to be retried
    private void updateSchema() throws DBException {
        // Rebuilds the same five column-family fields as initCommon from a fresh family listing.
        // The listing is requested with two arguments, where initCommon uses three. The table
        // descriptor is left as it was.
        List<Dbserver.ColumnFamilyAttr> cfAttrs = null;
        try {
            // A failed listing is wrapped into a DBException, and that leaves the caller's retry
            // loop.
            cfAttrs = maprTable.getMapRFS().listColumnFamily(maprTable.getTablePath(), false);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "updateSchema()");
        }

        MapRDBTableImplHelper.ComboMap ret = new MapRDBTableImplHelper.ComboMap();

        MapRDBTableImplHelper.getMaps(cfAttrs, ret);
        idToCFNameMap = ret.idToName;
        unSortedIdPathMap = ret.pathToId;
        sortedById = MapRDBTableImplHelper.sortByValueToList(unSortedIdPathMap);
        idPathMap = MapRDBTableImplHelper.sortByValue(unSortedIdPathMap);
        sortedByPathMap = MapRDBTableImplHelper.sortByPath(unSortedIdPathMap);
    }

    /**
     * The String and ByteBuffer variants wrap the id into a KeyValue and reuse the Value variant.
     */
    @Override
    public TabletInfo getTabletInfo(String _id) throws DBException {
        return getTabletInfo(DBValueBuilderImpl.KeyValueBuilder.initFrom(_id));
    }

    @Override
    public TabletInfo getTabletInfo(ByteBuffer _id) throws DBException {
        return getTabletInfo(DBValueBuilderImpl.KeyValueBuilder.initFrom(_id));
    }

    public TabletInfo getTabletInfo(Value _id) throws DBException {
        try {
            // Opens a tablet scanner positioned at the encoded _id. The first tablet it returns is
            // the one reported.
            MapRTabletScanner scanner = maprTable.getTabletScanner(Bytes.getBytes(IdCodec.encode(_id)));

            Dbserver.TabletDesc tablet = scanner.next();

            // No tablet from the scanner gives null rather than an exception.
            if (tablet == null) {
                return null;
            }

            // Size collection is requested here, so an extra stat call may be made when the tablet
            // carries no space usage.
            return toTabletInfo(tablet, true);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "getTabletInfo()");
        }
    }

    @Override
    public TabletInfo[] getTabletInfos() throws DBException {
        return getTabletInfos(false, false);
    }

    /**
     * Drains the scanner one set at a time until nextSet returns null, keeping the scanner's
     * tablet order.
     */
    @Override
    public TabletInfo[] getTabletInfos(boolean collectSize, boolean cacheable) throws DBException {
        List<TabletInfo> tabletInfos = Lists.newArrayList();
        try {
            MapRTabletScanner scanner = maprTable.getTabletScanner(collectSize, cacheable);

            List<Dbserver.TabletDesc> nextTabletSet = null;
            while((nextTabletSet = scanner.nextSet()) != null) {
                for(Dbserver.TabletDesc tablet : nextTabletSet) {
                    tabletInfos.add(toTabletInfo(tablet, collectSize));
                }
            }
            return tabletInfos.toArray(new TabletInfo[tabletInfos.size()]);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "getTabletInfos()");
        }
    }

    @Override
    public TabletInfo[] getTabletInfos(QueryCondition condition) throws DBException {
        return getTabletInfos(condition, false, false);
    }

    @Override
    public TabletInfo[] getTabletInfos(QueryCondition condition, boolean collectSize, boolean cacheable) throws DBException {
        try {
            return _getTabletInfos(condition, collectSize, cacheable);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "getTabletInfos()");
        }
    }

    /**
     * Adds tablets in order and stops after the first tablet whose end key is empty or greater
     * than endKey. The tablet that crosses endKey is still included. E.g. tablets ending at c, f
     * and an empty key with endKey d: c <= d continues, f > d is added and then the loop stops,
     * giving two tablets.
     */
    @Deprecated
    public TabletInfo[] getTabletInfos(byte[] startKey, byte[] endKey, boolean collectSize) throws DBException {
        List<TabletInfo> tabletInfos = Lists.newArrayList();
        try {
            MapRTabletScanner scanner = maprTable.getTabletScanner(startKey, endKey, collectSize, false);

            List<Dbserver.TabletDesc> nextTabletSet = null;
            outer_loop:
            while ((nextTabletSet = scanner.nextSet()) != null) {
                for (Dbserver.TabletDesc tablet : nextTabletSet) {
                    tabletInfos.add(toTabletInfo(tablet, collectSize));
                    // An empty end key marks a tablet that runs to the end of the table, so the
                    // loop always stops there.
                    if (tablet.getEndKey() != null && tablet.getEndKey().size() != 0
                            && Bytes.compareTo(tablet.getEndKey().toByteArray(), endKey) <= 0) {
                        continue;
                    }
                    break outer_loop;
                }
            }
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "getTabletInfos() failed");
        }
        return tabletInfos.toArray(new TabletInfo[tabletInfos.size()]);
    }

    protected abstract TabletInfo[] _getTabletInfos(@API.Nullable QueryCondition condition, boolean collectSize,
        boolean cacheable) throws IOException;

    public abstract List<ConditionNode.RowkeyRange> getRowkeyRanges(QueryCondition condition);

    public long getAverageRowSize() throws IOException {
        return maprTable.getAverageRowSize();
    }

    /**
     * Returns scan statistics for the key range a condition covers. A null condition, or a null
     * list of ranges, means the whole table from the empty start row to the empty end row.
     */
    public Dbserver.TableBasicStats getScanRangeStats(@API.Nullable QueryCondition condition) throws IOException {
        byte[] startRow = MapRConstants.EMPTY_START_ROW;
        byte[] endRow = MapRConstants.EMPTY_END_ROW;
        List<ConditionNode.RowkeyRange> rowkeys = null;

        if (condition != null) {
            rowkeys = getRowkeyRanges(condition);
        }
        Dbserver.TableBasicStats scrStats = null;

        // A condition that yields zero ranges or more than one range is rejected with an
        // IOException, because only one start and stop pair can be sent.
        if (rowkeys != null && rowkeys.size() != 1) {
            throw new IOException("Condition " + (condition == null ? "EMPTY" : condition.toString()) + " does not result in a single rowkey range");
        }

        // With exactly one range, its start and stop rows replace the full-table bounds.
        if (rowkeys != null && rowkeys.size() > 0) {
            ConditionNode.RowkeyRange rr = rowkeys.get(0);
            startRow = rr.getStartRow();
            endRow = rr.getStopRow();
        }

        scrStats = maprTable.getScanRangeStats(startRow, endRow);
        return scrStats;
    }

    protected TabletInfo toTabletInfo(Dbserver.TabletDesc tablet, boolean collectSize) throws IOException {
        return toTabletInfo(tablet, null, collectSize);
    }

    /**
     * Builds a TabletInfo from the server location, the size estimates and the key range clipped
     * to rr. The two-argument variant passes null for rr, so no clipping happens there.
     */
    protected TabletInfo toTabletInfo(Dbserver.TabletDesc tablet, ConditionNode.RowkeyRange rr, boolean collectSize) throws IOException {
        int cid = tablet.getFid().getCid();
        String host = maprTable.getServerForCid(cid);
        // The server string must split on ':' into exactly two parts, e.g. hostA:5660 gives hostA
        // and 5660, and only hostA is kept as the location. Any other shape throws IOException.
        String [] tokens  = host.split(":");
        if (tokens == null || tokens.length != 2) {
            throw new IOException("Bad host information for cid=" + cid + ", host=" + host);
        }

        // -1 is kept for both estimates when no space usage is available.
        long estimatedSize = -1;
        long estimatedNumRows = -1;
        // Space usage that came with the tablet is used whether or not collectSize is set. Only
        // when it is absent does collectSize trigger a separate getTabletStat call.
        if (tablet.hasSpaceUsage()) {
            // sets information from SpaceUsage() object if populated while fetching tabletScanner
            estimatedNumRows = tablet.getSpaceUsage().getNumRows();
            // Size is logical blocks times 8192, e.g. 10 blocks give 81920 bytes, an estimate
            // rather than an exact byte count.
            estimatedSize = tablet.getSpaceUsage().getNumLogicalBlocks()*DEFAULT_BLOCK_SIZE;
        } else if (collectSize) {
            // make a seperate getTabletStat call if spaceUsage not populated
            Dbserver.TabletStatResponse tsr = maprTable.getMapRFS().getTabletStat(tableDesc.getPath(), tablet.getFid());
            // A null response, or one without usage, leaves both estimates at -1.
            if (tsr != null && tsr.hasUsage()) {
                Dbserver.SpaceUsage su = tsr.getUsage();
                estimatedNumRows = su.getNumRows();
                estimatedSize = su.getNumLogicalBlocks()*DEFAULT_BLOCK_SIZE;
            }
        }

        byte[] startKey = tablet.getStartKey().toByteArray();
        byte[] stopKey = tablet.getEndKey().toByteArray();
        // Intersects the tablet range with rr by taking the later start row and the earlier stop
        // row.
        if (rr != null) {
            startKey = Bytes.maxOfStartRows(startKey, rr.getStartRow());
            stopKey = Bytes.minOfStopRows(stopKey, rr.getStopRow());
        }
        ConditionImpl c = getRangeCondition(startKey, stopKey);
        return new TabletInfoImpl(c, new String[] {tokens[0]}, estimatedSize, estimatedNumRows, tablet.getFid());
    }

    /**
     * Builds _id >= startKey AND _id < stopKey on c, treating a null or empty key as unbounded on
     * that side. With only one bound set, a single predicate is added without and and close. With
     * neither, nothing is added before build.
     */
    protected ConditionImpl getRangeConditionCommon(ConditionImpl c, byte [] startKey, byte [] stopKey) {
        boolean hasStartKey = !isNullValue(startKey);
        boolean hasStopKey = !isNullValue(stopKey);
        // and() and close() bracket the two predicates only when both are present, so the pair
        // forms one conjunction.
        if (hasStartKey && hasStopKey) {
            c.and();
        }
        if (hasStartKey) {
            c.is(Constants.ROWKEY_FIELD_PATH, QueryCondition.Op.GREATER_OR_EQUAL, ByteBufs.wrap(startKey));
        }
        if (hasStopKey) {
            c.is(Constants.ROWKEY_FIELD_PATH, QueryCondition.Op.LESS, ByteBufs.wrap(stopKey));
        }
        if (hasStartKey && hasStopKey) {
            c.close();
        }
        return c.build();
    }

    protected ConditionImpl getRangeCondition(byte [] startKey, byte [] stopKey) {
        ConditionImpl c = new ConditionImpl();
        return getRangeConditionCommon(c, startKey, stopKey);
    }

    /**
     * Null and zero-length keys are treated alike, as an open end of the range.
     */
    private boolean isNullValue(byte[] startKey) {
        return startKey == null || startKey.length == 0;
    }

    /**
     * Overloads without keys scan the whole table from the empty start row to the empty end row.
     * -1 means no chunk size is set on the sampling filter.
     */
    @API.Internal
    public DocumentStream segmentKeyScan() throws DBException {
        return segmentKeyScan(MapRConstants.EMPTY_START_ROW, MapRConstants.EMPTY_END_ROW, -1);
    }

    @API.Internal
    public DocumentStream segmentKeyScan(int chunkSizeMBs) throws  DBException {
      return segmentKeyScan(MapRConstants.EMPTY_START_ROW, MapRConstants.EMPTY_END_ROW, chunkSizeMBs);
    }

    @API.Internal
    public DocumentStream segmentKeyScan(byte[]startKey, byte[]endKey) throws DBException {
        return segmentKeyScan(startKey, endKey, -1);
    }

    /**
     * Scans row keys between startKey and stopKey through a key-sampling filter and returns them
     * as a stream. Fails with TableClosedException when the table is closed.
     */
    @API.Internal
    public DocumentStream segmentKeyScan(byte[] startKey, byte[] stopKey, int chunkSizeMBs) throws DBException {
        checkClosed();

        MapRScan maprscan = new MapRScan();
        // batch, caching and the field list are left at zero or null, so only the scan settings
        // from the helper's row constraint and the filter apply.
        maprscan.batch = 0;
        maprscan.caching = 0;
        maprscan.startRow = startKey;
        maprscan.stopRow = stopKey;

        maprscan.filter = null;

        maprscan.rowConstraint = MapRDBTableImplHelper.toRowConstraint(this, (String[]) null);

        Dbfilters.KeySamplingFilterProto ksFilter;
        // The chunk size is written into the filter state only when the caller gave one; -1 leaves
        // it unset in the message.
        if (chunkSizeMBs == -1) {
            ksFilter = Dbfilters.KeySamplingFilterProto.newBuilder()
              .build();
        } else {
            ksFilter = Dbfilters.KeySamplingFilterProto.newBuilder()
              .setChunkSizeMBs(chunkSizeMBs)
              .build();
        }

        // The sampling state is serialized into a FilterMsg tagged with the key-sampling filter
        // id, and those bytes become the scan filter.
        Dbfilters.FilterMsg filterMsg = Dbfilters.FilterMsg.newBuilder()
            .setId(ConditionNode.HASH_OF_KEYSAMPLING_FILTER)
            .setSerializedState(ksFilter.toByteString())
            .build();

        byte [] serFilt = Bytes.getBytes(filterMsg.toByteString().asReadOnlyByteBuffer());
        maprscan.setFilter(serFilt);

        try {
            // The scanner is created through the table's inode, wrapped in a MapRResultScanner and
            // registered with the table before the row-key stream is built. An IOException is
            // turned into a DBException.
            final long id = maprTable.getInode().getScanner(maprscan);
            MapRResultScanner scanner = new MapRResultScanner(maprscan, maprTable, id);
            maprTable.addScanner(scanner);
            return new RowKeyDocumentStream(scanner);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "segmentKeyScan()");
        }
    }

    abstract public TableType getTableType();

    abstract public boolean isIndex();

    /**
     * These index and write-tracking methods throw UnsupportedOperationException in this class,
     * naming the runtime class in the message.
     */
    public Dbserver.SIndexInfo getIndexInfo() {
        throw new UnsupportedOperationException("Index info is not available for " + this.getClass().getSimpleName());
    }

    public List<IndexFieldDesc> getIndexedFieldList() {
        throw new UnsupportedOperationException("Index field list is not available for " + this.getClass().getSimpleName());
    }

    public void beginTrackingWrites() throws DBException {
        throw new UnsupportedOperationException("beginTrackingWrites() " + this.getClass().getSimpleName());
    }

    public void beginTrackingWrites(String trackingContext) throws DBException {
        throw new UnsupportedOperationException("beginTrackingWrites() " + this.getClass().getSimpleName());
    }

    public void clearTrackedWrites() throws DBException {
        throw new UnsupportedOperationException("clearTrackedWrites() " + this.getClass().getSimpleName());
    }

    public String endTrackingWrites() throws DBException {
        throw new UnsupportedOperationException("endTrackingWrites() " + this.getClass().getSimpleName());
    }

    /**
     * Each call creates a new MetaTable and records it, so close and closeNoFlush will close it.
     * It is synchronized with those methods and with removeMetaTable, so the list is always
     * accessed under this object's lock.
     */
    @Override
    public synchronized MetaTable getMetaTable() throws DBException {
        checkClosed();

        BaseMetaTable meta = new MetaTableImpl(this);
        openMetaTables.add(meta);
        return meta;
    }

    /**
     * Removes the first entry equal to metatable. A MetaTable not in the list leaves it unchanged.
     */
    synchronized void removeMetaTable(BaseMetaTable metatable) {
        openMetaTables.remove(metatable);
    }

    public String getFidStr() {
        return maprTable.getInode().getFidStr();
    }

    /**
     * Delegates to asJsonString, so printing or concatenating the table yields that string.
     */
    @Override
    public String toString() {
        return asJsonString();
    }
}
