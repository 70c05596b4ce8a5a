/*
 * Exposes a secondary index as a read-only document table. Construction loads the index's field
 * layout, either from the server's index metadata or from a supplied IndexDesc, together with the
 * primary table's column families, and every findById, insert, replace, update, delete, increment
 * and check-and-mutate override throws UnsupportedOperationException. Queries enter through find,
 * which validates the condition and re-targets it at index keys, and _doScan, which widens the
 * projection with condition fields not held in the row key before opening a scanner. Conditions
 * are rebuilt against the indexed fields to get row key ranges, which _getTabletInfos intersects
 * with tablet boundaries. Helper lookups map JSON field paths to row-key positions, field path
 * indexes and family-qualified names.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.ConditionNode.OptimizationMode;
import com.galvitor.db.impl.ConditionNode.RowkeyRange;
import com.galvitor.db.impl.MapRDBTableImplHelper.CondAndProjPaths;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.index.IndexFieldDesc.Order;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;
import com.galvitor.fs.proto.Dbserver.SIndexInfo.FieldInfo;
import com.galvitor.fs.proto.Dbserver.SIndexInfo.Version;
import com.galvitor.fs.proto.Dbserver.TabletDesc;
import com.galvitor.fs.util.Fids;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.json.JsonOptions;
import org.ojai.store.DocumentMutation;
import org.ojai.store.OpListener;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryResult;
import org.ojai.store.exceptions.MultiOpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructors set every field; the final ones cannot change afterwards, while
 * decodeIndexValues can be toggled later through setDecodeIndexValues.
 */
@API.Internal
public class MapRDBIndexImpl extends BaseJsonTable {
    /**
     * Shared by every instance and handed out through getLogger.
     */
    private final static Logger logger = LoggerFactory.getLogger(MapRDBIndexImpl.class);

    /**
     * Placed before the numeric family id in fieldPathToCFIdQual, so family 10 becomes "c10".
     */
    private static final String CFNAME_PREFIX = "c" ;

    // immutable after initialization

    protected final Dbserver.SIndexInfo indexInfo ; // index information when created by the client - null otherwise
    protected final List<IndexFieldDesc> indexedFieldList ; // each element contains the fieldpath and order
    protected final Collection<IndexFieldDesc> includedFieldList ; // can be multiple

    // {cfId (column family Id)  -> column family attributes}
    // For index fields data we need to traverse cf + qualifier in reverse to get a JSON field path
    protected final Map<Integer, ColumnFamilyAttr> cfIdAttributesMap;

    // {field path index --> field path} : If same field appears as multiple index fields,
    // this map is to store the first one's fp and fp index
    protected final Map<Integer, FieldPath> fpIdxTofpMap ;

    /**
     * Path of the primary table that owns this index; both constructors list that table's column
     * families from it.
     */
    protected final Path tablePath;

    protected final String siFid ; // index fid string
    protected final String indexName ; // the index name
    /**
     * Chooses which error row-key range _doErrorScan reads, and is written out by asJsonString.
     */
    protected final boolean isHashed ;

    /**
     * True when the index sorts missing and null values first; passed to setPartitionKeys whenever
     * a condition is cloned for this index.
     */
    protected final boolean missingAndNullFirst;

    /**
     * Column family attributes of the primary table, listed at construction; they must be loaded
     * before cfIdAttributesMap and the field path maps are built, and are also handed to
     * initCommon.
     */
    protected List<ColumnFamilyAttr> cfAttrs;
    /**
     * Starts false in both constructors and only changes through setDecodeIndexValues.
     */
    protected boolean decodeIndexValues;
    /**
     * fieldPathToCFIdQual asserts that this is true.
     */
    protected boolean isArrayIndex;
    /**
     * Index format version; _cloneCondition maps v6dot0 to condition version 0 and any other value
     * to 1.
     */
    protected Dbserver.SIndexInfo.Version indexVer;

    /**
     * Builds the index from server metadata: the entry whose fid matches indexFid is found among
     * the primary table's indexes, and its indexed and non-indexed field entries are resolved into
     * JSON field paths. Any IOException along the way, including a fid with no matching index, is
     * passed to ExceptionHandler.handle and the exception it returns is thrown.
     */
    public MapRDBIndexImpl(Configuration conf, Path tablePath, String indexFid, String idxName) throws DBException, TableNotFoundException{
        super(conf, new MapRHTable());
        try {
            // Created first because the loop over non-indexed entries below appends to it.
            includedFieldList = new ArrayList<IndexFieldDesc>();

            this.tablePath = tablePath;
            this.siFid = indexFid;
            this.indexName = idxName;

            // init the underlying HTable
            maprTable.init(conf, tablePath, idxName, indexFid);

            // Must follow maprTable.init, since getIndexInfo reaches the file system through
            // maprTable.
            indexInfo = getIndexInfo(tablePath, indexFid, idxName);
            this.isArrayIndex = indexInfo.getIsArrayIndex();
            this.isHashed = indexInfo.getHashed();
            this.indexVer = indexInfo.getVersion();
            // retrieve the family lists from the primary table
            // this fetches updated information about families
            cfAttrs = ((MapRHTable)maprTable).getMapRFS().listColumnFamily(tablePath, false, true);
            // cfAttrs is assigned on the line before because getPrimaryTableFamilies iterates the
            // cfAttrs field.
            cfIdAttributesMap = getPrimaryTableFamilies(tablePath);

            // initialize the primary non-indexed fields for this index
            for (FieldInfo fi : indexInfo.getNonindexedFieldsList()) {
                // Each non-indexed entry becomes a descriptor with Order.None, built from its
                // family-resolved path and only its first field path index.
                String fieldPath = AdminImplHelper.getFieldPath(cfIdAttributesMap, fi);
                int fieldPathIdx = fi.getFieldPathIdx(0);
                IndexFieldDesc indexFieldDesc;
                indexFieldDesc = new IndexFieldDescImpl(fieldPath, fieldPathIdx, Order.None, false, false, null);
                includedFieldList.add(indexFieldDesc);
            }
            // Both builders read indexInfo, cfIdAttributesMap and cfAttrs, so they must come after
            // the assignments above.
            indexedFieldList = buildIndexedFieldList(cfIdAttributesMap);
            fpIdxTofpMap = buildFpIdxTofpMap();
            missingAndNullFirst = indexInfo.getMissingAndNullOrdering() == Dbserver.SIndexInfo.MissingAndNullOrdering.MissingAndNullFirst;
            closed = false;
            initCommon(cfAttrs);

            decodeIndexValues = false;
            } catch (IOException ioe) {
                throw ExceptionHandler.handle(ioe, "<init>()");
            }
    }

    public MapRDBIndexImpl(MapRFileSystem fs, IndexDesc indexDesc) throws DBException {
        this(fs.getConf(), indexDesc);
    }

    /**
     * Builds the index from a caller-supplied IndexDesc instead of server metadata, so indexInfo
     * stays null and buildIndexedFieldList, which reads indexInfo, is not called; the indexed and
     * included field lists are taken from the descriptor as given.
     */
    public MapRDBIndexImpl(Configuration conf, IndexDesc indexDesc)
            throws DBException,TableNotFoundException {
        super(conf, new MapRHTable());
        try {
            tablePath = new Path(indexDesc.getPrimaryTablePath());
            siFid = indexDesc.getIndexFid();
            indexName = indexDesc.getIndexName();
            // init the underlying HTable
            maprTable.init(conf, tablePath, indexName, siFid);

            isHashed = indexDesc.isHashed();
            isArrayIndex = indexDesc.isArrayIndex();
            // retrieve the family lists from the primary table
            // this fetches updated information about families
            cfAttrs = ((MapRHTable)maprTable).getMapRFS().listColumnFamily(tablePath, false, true);
            // Same ordering rule as the other constructor: cfAttrs must be set first because
            // getPrimaryTableFamilies iterates it.
            cfIdAttributesMap = getPrimaryTableFamilies(tablePath);

            // initialize the indexed and non-indexed fields for this index
            indexedFieldList = indexDesc.getIndexedFields();
            includedFieldList = indexDesc.getIncludedFields();
            indexInfo = null;
            // Every included and indexed descriptor in indexDesc must be an IndexFieldDescImpl,
            // since this builder casts each one.
            fpIdxTofpMap = buildFpIdxTofpMap(indexDesc);
            missingAndNullFirst = (indexDesc.getMissingAndNullOrdering() ==
                    IndexDesc.MissingAndNullOrdering.MissingAndNullFirst);
            closed = false;
            initCommon(cfAttrs);

            decodeIndexValues = false;
            indexVer = indexDesc.getIndexVersion();
        } catch (IOException ioe) {
            throw ExceptionHandler.handle(ioe, "<init>()");
        }
    }

    public Path getTablePath() {
        return tablePath;
    }

    public Version getVersion() {
        return indexVer;
    }

    /**
     * Keys each family in cfAttrs by its schema family id; ImmutableMap.Builder.build throws
     * IllegalArgumentException if two families share an id.
     */
    private Map<Integer, ColumnFamilyAttr> getPrimaryTableFamilies(Path tablePath) throws IOException{
        ImmutableMap.Builder<Integer,ColumnFamilyAttr> builder = new ImmutableMap.Builder<Integer,ColumnFamilyAttr>();
        for(ColumnFamilyAttr columnFamilyAttr: cfAttrs) {
            int cfId = columnFamilyAttr.getSchFamily().getId();
            builder.put(cfId, columnFamilyAttr);
        }
        return builder.build();
    }

    /**
     * Turns each indexed entry of indexInfo into a descriptor, keeping the server's order, which
     * is the order getIndexRowkeyPos counts as row-key positions. Only the first family, qualifier
     * and field path index of an entry are read.
     */
    private List<IndexFieldDesc> buildIndexedFieldList(Map<Integer, ColumnFamilyAttr> cfIdAttributesMap) throws IOException {
        ImmutableList.Builder<IndexFieldDesc> fieldListBuilder = ImmutableList.builder();
        for (FieldInfo entry : indexInfo.getIndexedFieldsList()) {
            FieldPath fp = null;

            // Entries on the update timestamp keep a null field path and index 0, since they have
            // no family or qualifier to resolve.
            boolean isOnMTime = entry.hasUpdateTimestamp() && entry.getUpdateTimestamp() ;
            int fpIdx = 0;

            if (!isOnMTime) {
                String cfid = String.valueOf(entry.getFieldPathQualifier(0).getFamily());
                String qual = entry.getFieldPathQualifier(0).getQualifiers(0).toStringUtf8();
                // A family id absent from cfIdAttributesMap makes get return null and this line
                // throw NullPointerException.
                fp = MapRDBTableImplHelper.cfQualifierToJsonPath(cfIdAttributesMap.get(Integer.parseInt(cfid)).getSchFamily().getName(), qual, cfAttrs);
                fpIdx = entry.getFieldPathIdx(0);
            }
            // The fourth descriptor argument is true exactly when the entry's mapping type is
            // anything other than NONE.
            if (entry.getMapInfo().getType() != Dbserver.SIndexInfo.MappingType.NONE) {
                fieldListBuilder.add(new IndexFieldDescImpl(fp, fpIdx, entry.getSortOrder(), true, isOnMTime));
            } else {
                fieldListBuilder.add(new IndexFieldDescImpl(fp, fpIdx, entry.getSortOrder(), false, isOnMTime));
            }
        }
        return fieldListBuilder.build();
    }

    /**
     * Maps each field path index to one JSON path, taking non-indexed fields before indexed ones,
     * so an index that appears in both keeps the non-indexed field's path. The seen set skips
     * repeats, which ImmutableMap.Builder would otherwise reject at build time. Example:
     * non-indexed idx 3 to x, indexed idx 3 to y and indexed idx 5 to z give {3: x, 5: z}.
     */
    private Map<Integer, FieldPath> buildFpIdxTofpMap() throws IOException {
        ImmutableMap.Builder<Integer, FieldPath> builder = new ImmutableMap.Builder<Integer, FieldPath>();
        String cfid;
        String qual ;
        String fp = null ;
        Set<Integer> fieldIdxSeen = new HashSet<Integer>();
        //process non-indexed fields
        for (FieldInfo entry : indexInfo.getNonindexedFieldsList()) {
            //to account for the case when the same field path and hence field idx appears twice in the nonIndexedFields.
            if (fieldIdxSeen.contains(entry.getFieldPathIdx(0))) {
                continue;
            }
            fieldIdxSeen.add(entry.getFieldPathIdx(0));
            cfid = String.valueOf(entry.getFieldPathQualifier(0).getFamily());
            qual = entry.getFieldPathQualifier(0).getQualifiers(0).toStringUtf8();
            // convert entry to a FieldPath
            fp = MapRDBTableImplHelper.cfQualifierToJsonPath(cfIdAttributesMap.get(Integer.parseInt(cfid)).getSchFamily().getName(), qual, cfAttrs).toString();
            builder.put(entry.getFieldPathIdx(0), FieldPath.parseFrom(fp));
        }

        //process the indexed fields
        for (FieldInfo entry : indexInfo.getIndexedFieldsList()) {
            // Update-timestamp entries have no field path, so they get no map entry.
            if ((entry.hasUpdateTimestamp() && entry.getUpdateTimestamp()) || fieldIdxSeen.contains(entry.getFieldPathIdx(0))) {
                continue;
            }
            fieldIdxSeen.add(entry.getFieldPathIdx(0));
            cfid = String.valueOf(entry.getFieldPathQualifier(0).getFamily());
            qual = entry.getFieldPathQualifier(0).getQualifiers(0).toStringUtf8();
            // convert entry to a FieldPath
            fp = MapRDBTableImplHelper.cfQualifierToJsonPath(cfIdAttributesMap.get(Integer.parseInt(cfid)).getSchFamily().getName(), qual, cfAttrs).toString();
            builder.put(entry.getFieldPathIdx(0), FieldPath.parseFrom(fp));
        }

        return builder.build();
    }

    /**
     * Same precedence and de-duplication as the metadata-based builder, but the paths are read
     * directly from IndexFieldDescImpl descriptors.
     */
    private Map<Integer, FieldPath> buildFpIdxTofpMap(IndexDesc indexDesc) throws IOException {
        ImmutableMap.Builder<Integer, FieldPath> builder = new ImmutableMap.Builder<Integer, FieldPath>();
        String fp = null ;
        Set<Integer> fieldIdxSeen = new HashSet<Integer>();
        //process non-indexed fields
        for (IndexFieldDesc fieldDesc : indexDesc.getIncludedFields()) {
            IndexFieldDescImpl entry = (IndexFieldDescImpl)fieldDesc;
            //to account for the case when the same field path and hence field idx appears twice in the nonIndexedFields.
            if (fieldIdxSeen.contains(entry.getFieldPathIdx())) {
                continue;
            }
            fieldIdxSeen.add(entry.getFieldPathIdx());
            fp = entry.getFieldPathStr();
            builder.put(entry.getFieldPathIdx(), FieldPath.parseFrom(fp));
        }

        //process the indexed fields
        for (IndexFieldDesc fieldDesc : indexDesc.getIndexedFields()) {
            IndexFieldDescImpl entry = (IndexFieldDescImpl)fieldDesc;
            if (entry.isOnMTime() || fieldIdxSeen.contains(entry.getFieldPathIdx())) {
                continue;
            }
            fieldIdxSeen.add(entry.getFieldPathIdx());
            fp = entry.getFieldPathStr();
            builder.put(entry.getFieldPathIdx(), FieldPath.parseFrom(fp));
        }

        return builder.build();
    }

    /**
     * Lists every index of the primary table and returns the one whose fid, rendered by
     * Fids.fidToString, equals indexFidStr ignoring case; the first match wins.
     */
    private Dbserver.SIndexInfo getIndexInfo(Path priTablePath, String indexFidStr, String indexName) throws IOException {
        Dbserver.TableReplicaListResponse resp = ((MapRHTable)maprTable).getMapRFS().listTableIndexes(priTablePath, false, false, true);
        for (Dbserver.TableReplicaDesc rd : resp.getReplicasList()) {
            Dbserver.SIndexInfo siInfo = rd.getSiInfo();
            String fidStr = Fids.fidToString(siInfo.getIndexFid());
            if (indexFidStr.equalsIgnoreCase(fidStr)) {
                return siInfo;
            }
        }

        // Reached only when no listed index matches; the message names the table, the index name
        // and the fid.
        throw new IOException(String.format("Unable to find index information for table %s, index %s(%s)", priTablePath, indexName, indexFidStr));
    }

    /**
     * Resolves a path against the included fields: an exact match returns the field path index
     * alone, and a path continuing into the field with '.' or '[' returns the index followed by
     * the remainder. Example: for included a.b with index 7, "a.b" gives "7", "a.b.c" gives "7.c"
     * and "a.b[0]" gives "7[0]", while "a.bc" and "a.b." match nothing. Fields are tried in list
     * order, the first hit wins, and null is returned when none matches.
     */
    public String fieldPathToIdQual(String fieldPath) {
        for (IndexFieldDesc component : includedFieldList) {
            IndexFieldDescImpl fieldDesc = (IndexFieldDescImpl)component;
            String fp = fieldDesc.getFieldPathStr();
            int fpIdx = fieldDesc.getFieldPathIdx();

            if (fieldPath.equals(fp)) {
                return String.valueOf(fpIdx);
            }

            if ((fieldPath.length() > fp.length()+1) &&
                    fieldPath.startsWith(fp) &&
                    ((fieldPath.charAt(fp.length()) == '.') ||
                            (fieldPath.charAt(fp.length()) == '[') )) {
                return fpIdx + fieldPath.substring(fp.length());
            }
        }

        return null;
    }

    /**
     * Only the first entry of the map from getOneCFQualifier is used; a family named "default"
     * keeps the whole input path after the prefix, and any other family uses the qualifier
     * relative to it.
     */
    public String fieldPathToCFIdQual(String fieldPath) {
        /* convert jsonPath to cfid.qual.
         * for example jsonPath a.b will be converted to "c10.b", assuming cf id is 10. or,
         * a[0][0] will be converted to "c10.a[0][0]" assuming cf id is 10. or,
         * a.b<cf2> will be converted to c5."a.b", assuming cf id is 5 and qualifier "a.b".
         */

        assert(isArrayIndex());

        Map<Integer, FieldPath> cfQual = MapRDBTableImplHelper.getOneCFQualifier(FieldPath.parseFrom(fieldPath), MapRDBTableImplHelper.getCFIdPathMap(cfAttrs), true);
        // iterator().next() throws NoSuchElementException if the path resolves to no family.
        Entry<Integer, FieldPath> onlyEntry = cfQual.entrySet().iterator().next();

        int cfId = onlyEntry.getKey();
        String qual = onlyEntry.getValue().toString();

        String cfName = cfIdAttributesMap.get(cfId).getSchFamily().getName();
        return CFNAME_PREFIX + (String.valueOf(cfId)) +
                ((cfName.equals("default")) ? "." + fieldPath  :
                        "." + qual);
    }

    /**
     * Returns the zero-based position of a path among the first useIdxFieldsTill indexed fields,
     * or -1. Example: indexed fields a, b, c with useIdxFieldsTill 2 give 1 for "b" and -1 for
     * "c", because the third field is past the limit; a limit of 0 or less gives -1 for every
     * named path.
     */
    public int getIndexRowkeyPos(String fieldPath, int useIdxFieldsTill)
    {
        int pos = 0;

        boolean indexOnSystemField = fieldPath.startsWith("$$");
        if (indexOnSystemField) {
            // no need to search if we are going to return -1 anyway
            return -1;
        }

        // A "$n" path returns n directly, without checking it against useIdxFieldsTill or the list
        // size.
        if (fieldPath.startsWith("$")) { // implicit column of the form $0, $1, etc
            return Integer.parseInt(fieldPath.substring(1));
        }

        int indexFieldCnt = 0;
        for (IndexFieldDesc component : indexedFieldList) {
            indexFieldCnt++;
            if (indexFieldCnt > useIdxFieldsTill) {
                break;
            }
            // Update-timestamp components have no path and never match, but they still take a
            // position, so the fields after them keep their row-key offsets.
            String fp = component.isOnMTime() ? null : component.getFieldPath().asPathString();

            if (fieldPath.equals(fp)) {
                return pos;
            }
            pos++;
        }

        return -1;
    }

    /**
     * Uses the same matching as fieldPathToIdQual, but a path that matches no included field
     * raises an IOException instead of returning null.
     */
    public String getNonIndexedComponentPath(String fieldpath) throws IOException {
        // Given the fieldpath of a nonindexed field, get the corresponding fieldPathIndex
        // and return that as string. This string is returned to the broker to download the
        // nonIndexed field.
        // For fieldPath like a.b.c, search corresponding to the matching field path in the nonIndexed field list
        // For fieldPath like a.b[0], search corresponding to a.b field path in nonIndexed field and
        // return this field Index with the array index.

        //search among non indexed fields for this field
        for (IndexFieldDesc component : includedFieldList) {
            IndexFieldDescImpl fieldDesc = (IndexFieldDescImpl)component;
            String fp = fieldDesc.getFieldPathStr();
            int fpIdx = fieldDesc.getFieldPathIdx();

            if (fieldpath.equals(fp)) {
                return String.valueOf(fpIdx);
            }

            if ((fieldpath.length() > fp.length()+1) &&
                    fieldpath.startsWith(fp) &&
                    ((fieldpath.charAt(fp.length()) == '.') ||
                            (fieldpath.charAt(fp.length()) == '[') )) {
                return fpIdx + fieldpath.substring(fp.length());
            }
        }

        throw new IOException(String.format("Unable to find corresponding nonindexed field"));
    }

    /**
     * Finds the sort order of one indexed component. "$$timestamp" matches the first
     * update-timestamp component, and a named path is compared exactly with each other component;
     * with no match an IOException is thrown.
     */
    public Order getIndexComponentOrder(String fieldPath) throws IOException {

        boolean indexOnUpdateTS = "$$timestamp".equals(fieldPath);

        // Any other "$" prefix is read as a list position, so "$1" returns the second component's
        // order; a non-numeric suffix makes parseInt throw NumberFormatException, and a position
        // past the end makes get throw IndexOutOfBoundsException.
        if (!indexOnUpdateTS && fieldPath.startsWith("$")) { // implicit column of the form $0, $1, etc
            return indexedFieldList.get(Integer.parseInt(fieldPath.substring(1))).getSortOrder();
        }

        for (IndexFieldDesc component : indexedFieldList) {
            if (component.isOnMTime()) {
                if (indexOnUpdateTS) {
                    return component.getSortOrder();
                }

                continue;
            }

            String fp = ((IndexFieldDescImpl)component).getFieldPathStr();

            if (fp.equals(fieldPath)) {
                return component.getSortOrder();
            }
        }

        throw new IOException(String.format("Unable to find index component order"));
    }


    // Document Operations

    @Override
    public Document findById(String id, FieldPath... fieldPaths) throws DBException {
        // Point lookups by id are rejected in every form, with or without a condition or
        // projection.
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(String id, String... fieldPathsAsStrings) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(ByteBuffer id, FieldPath... fieldPaths) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(ByteBuffer id, String... fieldPathsAsStrings) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(Value id, FieldPath... fieldPaths) {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(Value id, String... fieldpaths) {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(String id, QueryCondition condition) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(ByteBuffer id, QueryCondition condition)
            throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(Value id, QueryCondition condition) {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(String id, QueryCondition condition,
                             FieldPath... fieldPaths) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(String id, QueryCondition condition,
                             String... fieldPathsAsStrings) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(ByteBuffer id, QueryCondition condition,
                             FieldPath... fieldPaths) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(ByteBuffer id, QueryCondition condition,
                             String... fieldPathsAsStrings) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(Value id, QueryCondition condition, String... fieldpaths) {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(Value id, QueryCondition condition, FieldPath... fieldPaths) {
        throw tableOperationNotSupported();
    }

    // Asynchronous Document Operations

    @Override
    public void findById(OpListener listener, String id) {
        // Listener-based lookups throw at once, so the listener is never called.
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(OpListener listener, ByteBuffer id) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(OpListener listener, String id, FieldPath... fieldPaths) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(OpListener listener, String id, String... fieldPathsAsStrings) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(OpListener listener, ByteBuffer id,
                         FieldPath... fieldPaths) {
        throw tableOperationNotSupported();

    }

    @Override
    public void findById(OpListener listener, ByteBuffer id,
                         String... fieldPathsAsStrings) {
        throw tableOperationNotSupported();

    }

    @Override
    public void findById(OpListener listener, String id, QueryCondition condition) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(OpListener listener, ByteBuffer id, QueryCondition condition) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(OpListener listener, String id, QueryCondition condition,
                         FieldPath... fieldPaths) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(OpListener listener, String id, QueryCondition condition,
                         String... fieldPathsAsStrings) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(OpListener listener, ByteBuffer id,
                         QueryCondition condition, FieldPath... fieldPaths) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(OpListener listener, ByteBuffer id,
                         QueryCondition condition, String... fieldPathsAsStrings) {
        throw tableOperationNotSupported();
    }

    /**
     * Checks and rewrites the condition before the inherited find runs it. A null condition is
     * passed through as null; a condition that is not a ConditionImpl, or whose requiresTable
     * reports that it needs the primary table for these indexed and included fields, is rejected
     * with IllegalArgumentException from Preconditions. Otherwise the result of cloneForIndexQuery
     * is what super.find receives.
     */
    @Override
    public DocumentStream find(QueryCondition condition,
                               String... fieldPathsAsStrings) throws DBException {
        QueryCondition indexCond;

        if (condition == null) {
            indexCond = null;
        } else {
            Preconditions.checkArgument(condition instanceof ConditionImpl, "Unsupported QueryCondition class " + condition.getClass().getName());
            ConditionImpl cImpl = (ConditionImpl)condition;
            Preconditions.checkArgument(!cImpl.requiresTable(this.indexedFieldList,
                    this.includedFieldList), "elementAnd() queries cannot be issued directly against index keys");

            indexCond = ((ConditionImpl)cImpl).cloneForIndexQuery();
        }

        return super.find(indexCond, fieldPathsAsStrings);
    }

    /**
     * Opens a scanner over the index. When a projection is given, each condition path that is not
     * already projected and is not among the first useIdxFieldTill row-key fields is appended, so
     * the scan also returns the values the condition needs. Example: projection [p] with condition
     * paths a, which is row-key field 0 within the limit, and z, which is not indexed, sends [p,
     * z] to the scan. A null projection stays null.
     */
    protected QueryResult _doScan(QueryCondition condition,
                                  String... fieldPathsAsStrings)
            throws DBException {
        CondAndProjPaths bothpaths = new CondAndProjPaths() ;
        // bothpaths.condPaths gets filled with the fields in the condition.
        MapRDBTableImplHelper.setPaths(condition, fieldPathsAsStrings, bothpaths);
        List<String> pathList = null;

        // add condition paths that are not part of the index rowkey to the mapr-paths
        // so that these will also be fetched in the same scan-request and re-returned to us.
        if (fieldPathsAsStrings != null) {
            pathList = new ArrayList<String>(Arrays.asList(fieldPathsAsStrings));
            if (bothpaths.condPaths != null) {
                for (FieldPath fp: bothpaths.condPaths) {
                    // Whenever condition paths exist, the condition must be a ConditionImpl here,
                    // or the cast throws ClassCastException.
                    int useIdxFieldsTill = ((ConditionImpl)condition).getUseIdxFieldTill();
                    if (!pathList.contains(fp.toString()) &&
                            (getIndexRowkeyPos(fp.toString(), useIdxFieldsTill) == -1)) {
                        pathList.add(fp.toString());
                    }
                }
            }
        }

        // pathList only exists when a projection was given, which is why the same null test guards
        // the conversion.
        String[] pathArray = (fieldPathsAsStrings == null) ? null :
                pathList.toArray(new String[pathList.size()]);

        // Build the MapR scan from the condition and the projected paths.
        MapRScan maprscan = MapRDBTableImplHelper.toMapRScan(this, condition, true, true, pathArray);

        try {
            // The scanner id obtained from the inode is wrapped and then registered with the table
            // through addScanner.
            long id = maprTable.getInode().getScanner(maprscan);

            MapRResultScanner scanner = new MapRResultScanner(maprscan, (MapRHTable)maprTable, id);
            ((MapRHTable)maprTable).addScanner(scanner);

            // The stream receives the caller's original projection plus the condition paths, not
            // the widened array sent to the scan.
            if (fieldPathsAsStrings != null) {
                return new DBDocumentStream(scanner, isExcludeId(), this, bothpaths.condPaths, fieldPathsAsStrings);
            } else {
                return new DBDocumentStream(scanner, isExcludeId(), this);
            }

        } catch (IOException ioe) {
            throw ExceptionHandler.handle(ioe, "index scan()");
        }
    }

    /**
     * Scans only the error rows of the index: the scan is built without a condition or projection,
     * and its start and stop rows are then replaced by the error row-key range that
     * IndexRowKeyEncoder gives for a hashed or unhashed index.
     */
    public DocumentStream _doErrorScan() throws DBException {
        MapRScan maprscan = MapRDBTableImplHelper.toMapRScan(this, null, false, true, (String [])null) ;

        RowkeyRange rkr = IndexRowKeyEncoder.getErrRowKeyRange(isHashed);

        // Assigned after toMapRScan so that these bounds are the ones the scan uses.
        maprscan.startRow = rkr.getStartRow();
        maprscan.stopRow = rkr.getStopRow();

        try {
            long id = maprTable.getInode().getScanner(maprscan);

            MapRResultScanner scanner = new MapRResultScanner(maprscan, (MapRHTable)maprTable, id) ;
            ((MapRHTable)maprTable).addScanner(scanner);
            return new DBDocumentStream(scanner, isExcludeId(), this);
        } catch (IOException ioe) {
            throw ExceptionHandler.handle(ioe, "index error scan()");
        }
    }

    /**
     * Rebuilds the condition with partition keys taken from this index's indexed fields, its
     * condition version and its missing/null ordering; getRowkeyRanges and _getTabletInfos read
     * row key ranges from the result. Version v6dot0 gives 0, and any other value, including null,
     * gives 1.
     */
    protected ConditionImpl _cloneCondition(QueryCondition condition) {
        int version =  (getVersion() == Version.v6dot0) ? 0 : 1;
        ConditionImpl condImpl = ((ConditionImpl)condition).cloneUnbuilt().setPartitionKeys(version, this.indexedFieldList, false, 0, missingAndNullFirst).build() ;
        return condImpl;
    }

    /**
     * Same as _cloneCondition except that the build runs with OptimizationMode.OptimizeFull.
     */
    protected ConditionImpl _cloneConditionOptimized(QueryCondition condition) {
        int version =  (getVersion() == Version.v6dot0) ? 0 : 1;
        ConditionImpl condImpl = ((ConditionImpl)condition).cloneUnbuilt().setPartitionKeys(version, this.indexedFieldList, false, 0, missingAndNullFirst).build(
                OptimizationMode.OptimizeFull) ;
        return condImpl;
    }

    /**
     * Every write path, including insert, replace, update, delete, increment and the
     * check-and-mutate forms, throws the same UnsupportedOperationException, consistent with
     * isReadOnly returning true.
     */
    @Override
    public void insertOrReplace(Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(String id, Document document)
            throws DBException {
        throw tableOperationNotSupported();

    }

    @Override
    public void insertOrReplace(ByteBuffer id, Document document)
            throws DBException {
        throw tableOperationNotSupported();

    }

    public void insertOrReplace(Value id, Document document) throws DBException {
        throw tableOperationNotSupported();

    }

    @Override
    public void insertOrReplace(Document document, FieldPath path)
            throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(Document document, String fieldpath)
            throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(DocumentStream documentStream) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(DocumentStream documentStream, FieldPath fieldPathAsKey)
            throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(DocumentStream documentStream, String fieldPathAsKey)
            throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void update(String id, DocumentMutation mutation) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void update(ByteBuffer id, DocumentMutation mutation) throws DBException {
        throw tableOperationNotSupported();
    }

    public void update(Value id, DocumentMutation mutation) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(String id) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(ByteBuffer id) throws DBException {
        throw tableOperationNotSupported();
    }

    public void delete(Value id) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(Document condition, FieldPath fieldPathAsKey)
            throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(Document condition, String fieldPathAsKey)
            throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(DocumentStream documentStream,
                       FieldPath fieldPathAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(DocumentStream documentStream) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(DocumentStream documentStream,
                       String fieldPathAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    /**
     * Increments are rejected for every key type and every amount type.
     */
    @Override
    public void increment(String rowkey, String fieldPath, long amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(ByteBuffer rowkey, String fieldPath, long amount) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(Value rowkey, String fieldPath, long amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(String rowkey, String fieldPath, float amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(ByteBuffer rowkey, String fieldPath, float amount) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(Value rowkey, String fieldPath, float amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(String rowkey, String fieldPath, double amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(ByteBuffer rowkey, String fieldPath, double amount) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(Value rowkey, String fieldPath, double amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(String rowkey, String fieldPath, BigDecimal amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(ByteBuffer rowkey, String fieldPath, BigDecimal amount) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(Value rowkey, String fieldPath, BigDecimal amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(String rowkey, String fieldPath, byte amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(ByteBuffer rowkey, String fieldPath, byte amount) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(Value rowkey, String fieldPath, byte amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(String rowkey, String fieldPath, short amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(ByteBuffer rowkey, String fieldPath, short amount) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(Value rowkey, String fieldPath, short amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(String rowkey, String fieldPath, int amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(ByteBuffer rowkey, String fieldPath, int amount) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(Value rowkey, String fieldPath, int amount) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(String id, Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(ByteBuffer id, Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    public void insert(Value id, Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(Document document, FieldPath path) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(Document document, String fieldpath) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(DocumentStream documentStream, FieldPath fieldPathAsKey)
            throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(DocumentStream documentStream) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(DocumentStream documentStream, String fieldPathAsKey)
            throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(String id, Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(ByteBuffer id, Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    public void replace(Value id, Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(Document document, FieldPath path) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(Document document, String fieldpath) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(DocumentStream documentStream, FieldPath fieldPathAsKey)
            throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(DocumentStream documentStream) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(DocumentStream documentStream, String fieldPathAsKey)
            throws MultiOpException {
        throw tableOperationNotSupported();
    }

    /**
     * Conditional mutations throw before the condition is looked at.
     */
    @Override
    public boolean checkAndMutate(String rowkey, QueryCondition condition,
                                  DocumentMutation mutation) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndMutate(ByteBuffer rowkey, QueryCondition condition,
                                  DocumentMutation mutation) throws DBException {
        throw tableOperationNotSupported();
    }

    public boolean checkAndMutate(Value rowkey, QueryCondition condition,
                                  DocumentMutation mutation) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndDelete(String rowkey, QueryCondition condition)
            throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndDelete(ByteBuffer rowkey, QueryCondition condition)
            throws DBException {
        throw tableOperationNotSupported();
    }

    public boolean checkAndDelete(Value rowkey, QueryCondition condition)
            throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndReplace(String rowkey, QueryCondition condition,
                                   Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndReplace(ByteBuffer rowkey, QueryCondition condition,
                                   Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    public boolean checkAndReplace(Value rowkey, QueryCondition condition,
                                   Document document) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public synchronized void _doClose() throws DBException {
    }

    public List<RowkeyRange> getRowkeyRanges(QueryCondition condition) {
        ConditionImpl condImpl = _cloneCondition(condition);
        return condImpl.getRowkeyRanges();
    }

    protected TabletInfo[] _getTabletInfos(QueryCondition condition) throws IOException{
        // Same as the three-argument form, without server or size information.
        return _getTabletInfos(condition, false, false);
    }

    /**
     * Lists the tablets that overlap the condition's row key ranges, each narrowed to its overlap.
     * A null condition, or ranges that cover the whole table, return the inherited full list. A
     * tablet that overlaps several ranges is listed once for each of them.
     */
    protected TabletInfo[] _getTabletInfos(QueryCondition condition, boolean servers, boolean sizes) throws IOException {

        if (condition == null) {
            return getTabletInfos(servers,sizes) ;
        }

        ConditionImpl condImpl = _cloneCondition(condition);
        List<RowkeyRange> rowkeys = condImpl.getRowkeyRanges();
        // If the rowkey ranges cover the entire table, return the entire table's tablet info.
        if (RowkeyRange.isCoversEntireRange(rowkeys)) {
            return getTabletInfos(servers,sizes);
        }

        List<TabletInfo> tabletInfos = Lists.newArrayList();
        for (int i = 0; i < rowkeys.size(); i++) {
            RowkeyRange rr = rowkeys.get(i);

            byte[] startRow = rr.getStartRow();
            byte[] endRow = rr.getStopRow();
            boolean doneScanningTablets = false ;

            // The tablet scanner is bounded by this range's start and stop rows and asks for
            // server and size data only as requested.
            MapRTabletScanner scanner = ((MapRHTable)maprTable).
                    getTabletScanner(startRow, endRow, servers, sizes);

            List<TabletDesc> nextTabletSet;
            // nextSet hands back tablets in batches until it returns null; the break inside only
            // leaves the current batch, which is why the flag is checked after it.
            while ((nextTabletSet = scanner.nextSet()) != null) {
                for (TabletDesc tablet : nextTabletSet) {

                    byte[] srow = tablet.getStartKey().toByteArray();
                    byte[] erow = tablet.getEndKey().toByteArray();

                    if (srow == null || erow == null) {
                        throw new DBException("Missing start and/or endkey in tablet");
                    }

                    // compare startRow/endRow (the predicate range) with the
                    // tablet start and end rows.
                    // Tablet: (srow, erow]
                    // predicate-range: [startRow, endRow]
                    // Note that non-leading key predicates can result in intermediate empty ranges,
                    // in which both startRow, endRow are empty.
                    //
                    int leftRangeComp = (startRow == null || startRow.length == 0) ? -1 : (erow.length == 0) ? -1 : Bytes.compareTo(startRow, erow) ;
                    // An empty range start, or a last tablet with an empty end key, counts as the
                    // range starting before the tablet ends; an empty range end, or a first tablet
                    // with an empty start key, counts as the range ending after the tablet starts.
                    // Example: tablet (m, t] with range [c, p] gives c<t and p>m, so the tablet is
                    // kept; tablet (t, z] gives p<t, which ends the walk.
                    int rightRangeComp = (endRow == null || endRow.length == 0) ? 1 : (srow.length == 0) ? 1 : Bytes.compareTo(endRow, srow) ;

                    // The range ends before this tablet starts, so the walk for this range stops
                    // here.
                    if (leftRangeComp < 0 && rightRangeComp < 0) {
                        doneScanningTablets = true;
                        break; // tablet outside of rowkey range. Done scanning tablets
                    }

                    // if the non-leading predicate range is empty, retrieve the tablets that cover the
                    // startRow.
                    if (startRow == endRow) {
                        // When start and stop are the same array, a tablet is kept if the range
                        // starts before its end and does not end before its start, so a tablet
                        // whose start key equals that row is still listed.
                        if (leftRangeComp < 0 && rightRangeComp >= 0) {
                            tabletInfos.add(toTabletInfo(tablet, rr));
                        }
                        continue ;
                    }

                    // A range end equal to the tablet's start key gives 0 and the tablet is
                    // skipped, as is any tablet whose end is at or before the range start.
                    if (leftRangeComp < 0 && rightRangeComp > 0) {
                        tabletInfos.add(toTabletInfo(tablet, rr));
                    }
                }
                if (doneScanningTablets) {
                    break ;
                }
            }
        }

        return tabletInfos.toArray(new TabletInfo[tabletInfos.size()]);
    }

    // Takes a tabletDesc and the rowkeyRange (of the predicate range) and extracts out the
    // tabletInfo. It computes the row range to be the intersection of the start/end
    protected TabletInfo toTabletInfo(TabletDesc tablet, RowkeyRange rr) throws IOException {
        // The server for the tablet fid's cid must come back as exactly two colon-separated
        // tokens, otherwise an IOException is thrown; only the first token goes into the
        // TabletInfo.
        int cid = (int)tablet.getFid().getCid();
        String host = ((MapRHTable)maprTable).getServerForCid(cid);
        String[] tokens = host.split(":");
        if (tokens == null || tokens.length != 2) {
            throw new IOException("Bad host information for cid="+cid+", host="+host);
        }

        long estimatedSize = 0;
        long estimatedNumRows = 0 ;
        if (tablet.hasSpaceUsage()) {
            estimatedNumRows = tablet.getSpaceUsage().getNumRows();
            // Size is estimated as logical blocks times 8192 bytes, so 10 blocks give 81920; both
            // estimates stay 0 when the tablet has no space usage.
            estimatedSize = tablet.getSpaceUsage().getNumLogicalBlocks() * 8192L;
        }

        // get the intersection of predicate scan and the tablet row ranges
        byte[] start = null, end = null;
        // maxOfStartRows and minOfStopRows narrow the tablet's keys to the overlap with the
        // predicate range; with no range the tablet's own keys are used unchanged.
        if (rr != null) {
            start = Bytes.maxOfStartRows(tablet.getStartKey().toByteArray(), rr.getStartRow());
            end = Bytes.minOfStopRows(tablet.getEndKey().toByteArray(), rr.getStopRow());
        } else {
            start = tablet.getStartKey().toByteArray();
            end = tablet.getEndKey().toByteArray();
        }

        // The narrowed keys also produce the range condition stored in the TabletInfo.
        ConditionImpl c = getRangeCondition(start, end);

        return new TabletInfoImpl(c, new RowkeyRange(start, end), new String[]{tokens[0]}, estimatedSize, estimatedNumRows, tablet.getFid());
    }

    /**
     * Returned rather than thrown, so callers write throw tableOperationNotSupported(), which also
     * compiles in methods with a return type.
     */
    private UnsupportedOperationException tableOperationNotSupported() {
        return new UnsupportedOperationException(
                "Requested operation is not supported on Index Table");
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Always true, since every mutation method of this class throws.
     */
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public TableType getTableType() {
        return TableType.TABLE_INDEX;
    }

    /**
     * An id that is not a key of cfIdAttributesMap makes get return null and this line throw
     * NullPointerException.
     */
    public String getCfPath(int cfId) {
        return cfIdAttributesMap.get(cfId).getJsonFamilyPath();
    }

    public boolean isArrayIndex() {
        return isArrayIndex;
    }
    public boolean decodeIndexValues() {
        return decodeIndexValues;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public MapRDBIndexImpl setDecodeIndexValues(boolean decodeIdxVals) {
        this.decodeIndexValues = decodeIdxVals;
        return this;
    }

    public List<IndexFieldDesc> getIndexedFieldList() {
        return this.indexedFieldList;
    }

    /**
     * The map is immutable, because both constructors build it with ImmutableMap.Builder.
     */
    public Map<Integer, FieldPath> getFpIdxTofpMap() {
        return this.fpIdxTofpMap;
    }

    @Override
    public boolean isIndex() {
        return true;
    }

    public boolean isHashed() {
        return isHashed;
    }

    public String getIndexName() {
        return this.indexName;
    }

    public boolean getMissingAndNullFirst() { return missingAndNullFirst; }

    /**
     * Builds the JSON description once and caches it in jsonString, so later calls return the
     * cached text. Each field descriptor is written through its toString. If a JSONException is
     * thrown, jsonString stays null, null is returned, and the next call builds it again.
     */
    @Override
    public String asJsonString() {
        if (jsonString == null) {
            // encode as JSON.  The tablepath and indexFid fields have the obvious meaning.  indexedFieldList
            // is an array of field names that the index is built on (in order), and includedFieldList is an
            // array of fields included in the index.  isHashed indicates whether the index is hashed, and
            // missingAndNullFirst indicates whether the index has MissingAndNullFirst or MissingAndNullLast
            // ordering.
            try {
                JSONArray jsaIndex = new JSONArray() ;
                for (IndexFieldDesc field : indexedFieldList) {
                    jsaIndex.put(field.toString()) ;
                }
                JSONArray jsaInclude = new JSONArray() ;
                for (IndexFieldDesc field : includedFieldList) {
                    jsaInclude.put(field.toString()) ;
                }

                JSONStringer writer = new JSONStringer().object()
                        .key("tablePath").value(tablePath)
                        .key("indexName").value(indexName)
                        .key("indexFID").value(siFid)
                        .key("isHashed").value(isHashed)
                        .key("missingAndNullFirst").value(missingAndNullFirst)
                        .key("indexedFieldList").value(jsaIndex)
                        .key("includedFieldList").value(jsaInclude)
                        .endObject();

                jsonString = writer.toString();
            } catch (JSONException e) {
            }
        }

        return jsonString;
    }

    public String asJsonString(JsonOptions options) {
        // options are ignored
        return this.asJsonString();
    }

    /**
     * Compares the whole backing arrays, regardless of buffer position and limit; array() throws
     * for buffers without an accessible array, such as direct or read-only ones.
     */
    public static int CompareKeys(ByteBuffer aKey, ByteBuffer bKey) {
        return CompareKeys(aKey.array(), bKey.array());
    }

    /**
     * Delegates to Bytes.compareTo, the same lexicographic byte comparison _getTabletInfos uses
     * for its range checks.
     */
    public static int CompareKeys(byte[] aKey, byte[] bKey) {
        return Bytes.compareTo(aKey, bKey);
    }
}
