/*
 * Carries the per-operation state used to turn a document tree into per-column-family byte buffers
 * and to rebuild a tree from such buffers. Callers first configure it through chained setters: the
 * document, the path-to-family-id map, timestamp decoding and projected paths. serializeFamilies()
 * builds one FamilyInfo per map entry by locating each family's root node in the tree, then picks
 * an action for each family and writes SET families through a ByteWriter; getSerializedBuffers()
 * exposes the results. decode() goes the other way, filling a document from buffers keyed by
 * family id and optionally pruning fields through a per-family projector chosen by
 * setProjectedPaths().
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.MapRDBTableImplHelper;
import com.galvitor.db.ojai.DBFieldProjector;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.ojai.DocumentReader;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.util.impl.MutableFieldSegment;

public class SerializationContext extends BaseSerializationContext {

  /**
   * DATA_DEFAULT is chosen for the empty path, which is the default family; every other path gives
   * DATA_OTHER.
   */
  enum FamilyType {
    DATA_DEFAULT,
    DATA_OTHER
  }


  // Used to compare FamilyInfo objects by their id
  private static final Comparator<FamilyInfo> FamilyIdFamilyInfoComparator =
      new Comparator<FamilyInfo>() {
        @Override public int compare(FamilyInfo o1, FamilyInfo o2) {
          return o1.familyId - o2.familyId;
        }
      };

  /**
   * Per-family record: rootKV is the family's top node in the tree or null, parentKV is the last
   * node reached while walking the path, opType is the op type met along the path, and writer
   * collects the serialized bytes.
   */
  class FamilyInfo implements SerializedFamilyInfo {
    private KeyValue rootKV;
    private int familyId;
    private final FamilyType familyType;
    private ByteWriter writer;
    private FieldPath jsonPath;
    private ByteBuffer cachedBuffer;
    private InsertContext.OpType opType;
    private SerializationAction action;
    private KeyValue parentKV;

    public FamilyInfo(int familyId, FieldPath jsonPath) {
      this(familyId, jsonPath, null);
    }

    /**
     * The initial action depends only on the cache: SET when a buffer is given, NO_ACTION
     * otherwise; serializeFamilies() overwrites it for tree-based families.
     */
    public FamilyInfo(int familyId, FieldPath jsonPath, ByteBuffer cachedBuffer) {
      this.familyId = familyId;
      this.jsonPath = jsonPath;
      if (jsonPath.equals(FieldPath.EMPTY)) {
        familyType = FamilyType.DATA_DEFAULT;
      } else {
        familyType = FamilyType.DATA_OTHER;
      }
      this.cachedBuffer = cachedBuffer;
      if (this.cachedBuffer == null) {
        action = SerializationAction.NO_ACTION;
      } else {
        action = SerializationAction.SET;
      }
    }

    @Override public int getFamilyId() {
      return familyId;
    }

    @Override public SerializationAction getAction() {
      return action;
    }

    /*
     * A non-null cachedBuffer holds the already serialized contents of an
     * unchanged column-family. Otherwise the data is taken from the
     * serialized format in the writer field, if there is one.
     */
    @Override public ByteBuffer getByteBuffer() {
      if (cachedBuffer != null) {
        return cachedBuffer;
      }
      if (writer == null) {
        return null;
      }
      return writer.getByteBuffer();
    }

    public FamilyType getFamilyType() {
      return this.familyType;
    }
  }

  /**
   * Nonzero means an array projection is present; setHasArrayProjection() stores 1.
   */
  byte flags;
  DBDocumentImpl rec;
  /**
   * Maps a family's path to its id; the empty path stands for the default family.
   */
  Map<FieldPath, Integer> jsonPathMap;
  private KeyValue currentKV;
  private FamilyInfo currentFamilyInfo;
  /**
   * Filled by setupFamilyList() in the map's iteration order and not sorted; it stays null until
   * then, and isFamilyRoot() answers false while it is null.
   */
  private FamilyInfo[] familyInfoList;
  /**
   * Remembers where isFamilyRoot() last matched, so the next search starts from a new offset
   * instead of the front.
   */
  private int lastSearchIndex = -1;

  private boolean fullRecordOp = false;
  private boolean hasMutation = false;
  private boolean storeRowTS = false;
  private boolean decodeTimestamp = false;
  private boolean preserveDeleteTime = false;
  private boolean checkFieldName = true;

  TimeAndUniq baseTime;
  TimeAndUniq[] baseCudTimes;
  TimeAndUniq[] cudTimes;
  TimeDescriptor.TimeStampState[] baseCudTimeStates;
  TimeDescriptor.TimeStampState[] cudTimeStates;
  TimeAndUniq arrayIndexTime;
  byte[] arrayIndexUniqTime;
  private boolean hasDeletes = false;
  private ArrayIndexDescriptor.ArrayIndexType indexType;
  private int arrayIndex;

  private DBValueBuilder builder = null;
  private DBFieldProjector curProjector = null;
  private Map<Integer, DBFieldProjector> projectors = null;
  private FieldPath currentPath = null;
  private boolean shouldPrunePaths = false;


  public SerializationContext() {
  }

  public SerializationContext setDBDocument(DBDocumentImpl dbDoc) {
    this.rec = dbDoc;
    return this;
  }

  public SerializationContext setJsonPathMap(Map<FieldPath, Integer> jsonPathMap) {
    this.jsonPathMap = jsonPathMap;
    return this;
  }

  public SerializationContext setHasDeletes(boolean v) {
    this.hasDeletes = v;
    return this;
  }

  public boolean hasDeletes() {
    return hasDeletes;
  }

  public SerializationContext setPreserveDeleteTime(boolean v) {
    preserveDeleteTime = v;
    return this;
  }

  public boolean preserveDeleteTime() {
    return preserveDeleteTime;
  }

  public SerializationContext setDecodeTimestamp(boolean v) {
    // Each call reallocates the four arrays and resets the states to NOT_SET, whether v is true or
    // false, so any earlier timestamps are dropped.
    decodeTimestamp = v;
    // These arrays hold three entries each and exist only after this call.
    // clearCudTimeAndStates() relies on them being allocated.
    baseCudTimes = new TimeAndUniq[3];
    for (int i = 0; i < 3; i++) {
      baseCudTimes[i] = new TimeAndUniq();
    }
    cudTimes = new TimeAndUniq[3];
    for (int i = 0; i < 3; i++) {
      cudTimes[i] = new TimeAndUniq();
    }
    baseCudTimeStates = new TimeDescriptor.TimeStampState[3];
    for (int i = 0; i < 3; i++) {
      baseCudTimeStates[i] = TimeDescriptor.TimeStampState.NOT_SET;
    }
    cudTimeStates = new TimeDescriptor.TimeStampState[3];
    for (int i = 0; i < 3; i++) {
      cudTimeStates[i] = TimeDescriptor.TimeStampState.NOT_SET;
    }
    return this;
  }

  public boolean getDecodeTimestamp() {
    return decodeTimestamp;
  }

  public boolean isAbsoluteIndex() {
    return indexType == ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE;
  }

  public SerializationContext setIndexType(ArrayIndexDescriptor.ArrayIndexType type) {
    indexType = type;
    return this;
  }

  public ArrayIndexDescriptor.ArrayIndexType getIndexType() {
    return indexType;
  }

  public SerializationContext setArrayIndex(int i) {
    arrayIndex = i;
    return this;
  }

  public int getArrayIndex() {
    return arrayIndex;
  }

  public TimeAndUniq getArrayIndexTime() {
    return arrayIndexTime;
  }

  /*
   * The empty path in jsonPathMap is associated with the root of the DBDocumentImpl
   * tree, i.e. the default column-family.
   *
   * For any other path in jsonPathMap, the corresponding KeyValue node is searched
   * for in the document tree, and if present is the 'root' of that column-family.
   */
  SerializationContext setupFamilyList() {
    // These asserts only run with assertions enabled; otherwise an empty map yields an empty list
    // and a null rec fails later.
    assert jsonPathMap.size() > 0;
    assert rec != null;

    this.familyInfoList = new FamilyInfo[jsonPathMap.size()];

    int i = 0;
    for (Map.Entry<FieldPath, Integer> kv : jsonPathMap.entrySet()) {
      this.familyInfoList[i++] = setupFamilyInfo(kv.getKey(), kv.getValue().intValue());
    }
    return this;
  }

  /**
   * Walks the path one name at a time through nested maps. For "a.b": "a" is looked up in rec; if
   * it is missing, kv stays null and parentKV stays rec; if "a" is a map, parentKV becomes "a" and
   * "b" is looked up inside it, and being the last segment it becomes kv.
   */
  private FamilyInfo setupFamilyInfo(FieldPath path, int id) {
    KeyValue kv = null;
    KeyValue lastParentKV = rec;
    InsertContext.OpType opType = InsertContext.OpType.NONE;
    if (!path.equals(FieldPath.EMPTY)) {
      Iterator<FieldSegment> iter = path.iterator();

      FieldSegment field;
      DBDocumentImpl curRec = rec;
      // The loop ends through a break: at the last segment, at a missing key or at a non-map node.
      while ((field = iter.next()) != null) {
        String key = field.getNameSegment().getName();
        KeyValue tmpkv = curRec.map.get(key);
        if (tmpkv == null) {
          break;
        }
        // The assert expects at most one node on the path to carry an op type other than NONE.
        if (tmpkv.opType != InsertContext.OpType.NONE.ordinal()) {
          assert opType == InsertContext.OpType.NONE;
          opType = InsertContext.OpType.valueOf(tmpkv.opType);
        }
        if (field.isLastPath()) {
          kv = tmpkv;
          break;
        }
        lastParentKV = tmpkv;
        // A later segment cannot live under a non-map value, so the family has no root; parentKV
        // is left at that non-map node, which serializeFamilies() turns into DELETE_FAMILY.
        if (tmpkv.getType() != Value.Type.MAP) {
          kv = null;
          break;
        }
        curRec = (DBDocumentImpl) tmpkv;
      }
    } else {
      kv = rec;
    }
    FamilyInfo info = new FamilyInfo(id, path);
    info.rootKV = kv;
    info.parentKV = lastParentKV;
    info.opType = opType;
    // Only families whose root exists get a writer and have that node flagged as a family root
    // with the id.
    if (kv != null) {
      info.writer = new ByteWriter();
      kv.setRootOfColumnFamily(true);
      kv.setCFRootId(id);
    }
    return info;
  }

  /**
   * Builds results from cached buffers alone without touching the tree. Example: entries {id 3
   * with a cached buffer, id 1 without} give [id 1 NO_ACTION with a null buffer, id 3 SET
   * returning its cached buffer], sorted by id.
   */
  public SerializedFamilyInfo[] getSerializedBuffers(Map<FieldPath, Integer> jsonPathMap,
      Map<Integer, ByteBuffer> cachedBufferMap) {
    assert jsonPathMap.size() > 0;
    assert cachedBufferMap.size() > 0;

    int i = 0;
    FamilyInfo[] famInfos = new FamilyInfo[jsonPathMap.size()];
    for (Map.Entry<FieldPath, Integer> kv : jsonPathMap.entrySet()) {
      int familyId = kv.getValue().intValue();
      FieldPath jsonPath = kv.getKey();
      ByteBuffer cachedBuffer = cachedBufferMap.get(familyId);

      FamilyInfo familyInfo = new FamilyInfo(familyId, jsonPath, cachedBuffer);
      famInfos[i++] = familyInfo;
    }
    // Sort the FamilyInfo objects by their id
    Arrays.sort(famInfos, FamilyIdFamilyInfoComparator);
    return famInfos;
  }

  /**
   * Requires rec and jsonPathMap to be set. A full-record operation marks all three time flags
   * valid on rec before any family is written.
   */
  public SerializationContext serializeFamilies() {
    final DBDocumentImpl r = rec;
    setupFamilyList();

    if (isFullRecordOp()) {
      TimeDescriptor.setCreateTimeValid(r);
      TimeDescriptor.setUpdateTimeValid(r);
      TimeDescriptor.setDeleteTimeValid(r);
    }

    for (int i = 0; i < familyInfoList.length; i++) {
      FamilyInfo info = currentFamilyInfo = familyInfoList[i];
      // No root in the tree: a full-record op or a non-map parent deletes the family; otherwise
      // NONE and MERGE leave it alone and any other op deletes it. For example, if "a" was
      // replaced by a SET with a map lacking "b", family "a.b" gets DELETE_FAMILY.
      if (info.rootKV == null) {
        if (isFullRecordOp()) {
          info.action = SerializationAction.DELETE_FAMILY;
        } else if (info.parentKV.getType() != Value.Type.MAP) {
          info.action = SerializationAction.DELETE_FAMILY;
        } else {
          if (info.opType == InsertContext.OpType.NONE) {
            info.action = SerializationAction.NO_ACTION;
          } else if (info.opType != InsertContext.OpType.MERGE) {
            info.action = SerializationAction.DELETE_FAMILY;
          } else {
            info.action = SerializationAction.NO_ACTION;
          }
        }
      } else {
        info.action = SerializationAction.SET;
        /*
         * The default column-family is serialized directly from the 'rec' object.
         * Any other column-family is serialized from a dummy root document that
         * holds a copy of the family's root node in field "v". The time validity
         * of the dummy root follows the full-record state or the family's opType.
         */
        if (info.getFamilyType() == FamilyType.DATA_DEFAULT) {
          rec.serializeToRowCol(info.writer, this);
        } else {
          final DBDocumentImpl dummyRoot = new DBDocumentImpl();
          if (isFullRecordOp()) {
            TimeDescriptor.setCreateTimeValid(dummyRoot);
            TimeDescriptor.setUpdateTimeValid(dummyRoot);
            TimeDescriptor.setDeleteTimeValid(dummyRoot);
          } else {
            // The asserts state which time flags the root node must already carry for each op
            // type; the dummy root gets matching flags.
            switch (info.opType) {
              case NONE:
                if (TimeDescriptor.isCreateTimeValid(info.rootKV)) {
                  TimeDescriptor.setCreateTimeValid(dummyRoot);
                }
                if (TimeDescriptor.isUpdateTimeValid(info.rootKV)) {
                  TimeDescriptor.setUpdateTimeValid(dummyRoot);
                }
                if (TimeDescriptor.isDeleteTimeValid(info.rootKV)) {
                  TimeDescriptor.setDeleteTimeValid(dummyRoot);
                }
                break;
              case SET:
              case SET_OR_REPLACE:
                assert TimeDescriptor.isCreateTimeValid(info.rootKV);
                assert TimeDescriptor.isUpdateTimeValid(info.rootKV);
                TimeDescriptor.setCreateTimeValid(dummyRoot);
                TimeDescriptor.setUpdateTimeValid(dummyRoot);
                TimeDescriptor.setDeleteTimeValid(dummyRoot);
                break;
              case MERGE:
              case APPEND:
              case INCREMENT:
                assert !TimeDescriptor.isDeleteTimeValid(info.rootKV);
                assert TimeDescriptor.isCreateTimeValid(info.rootKV);
                assert TimeDescriptor.isUpdateTimeValid(info.rootKV);
                TimeDescriptor.setCreateTimeValid(dummyRoot);
                TimeDescriptor.setUpdateTimeValid(dummyRoot);
                break;
              case DELETE:
                assert TimeDescriptor.isDeleteTimeValid(info.rootKV);
                assert !TimeDescriptor.isCreateTimeValid(info.rootKV);
                assert TimeDescriptor.isUpdateTimeValid(info.rootKV);
                TimeDescriptor.setUpdateTimeValid(dummyRoot);
                TimeDescriptor.setDeleteTimeValid(dummyRoot);
                break;
              default:
                break;
            }
          }
          // The copy keeps the root's time descriptor and op type but loses the family-root flag,
          // and isFamilyRoot() also answers false for currentKV, so the copy under "v" is not
          // treated as another family's root.
          currentKV = info.rootKV.shallowCopy();
          currentKV.timeDescriptor = info.rootKV.timeDescriptor;
          currentKV.opType = info.rootKV.opType;
          currentKV.setRootOfColumnFamily(false);
          dummyRoot.map.put("v", currentKV);
          // Reset so the check below reflects only this family; the default family keeps whatever
          // hasMutation value it had before.
          hasMutation = false;
          dummyRoot.serializeToRowCol(info.writer, this);
        }
        /*
         * Check to see if we can change the SerializationAction to NO_ACTION. This can only happen
         * if the opType is NONE and we don't have a mutation.
         */
        if (!isFullRecordOp() && !hasMutation() && info.opType == InsertContext.OpType.NONE) {
          info.action = SerializationAction.NO_ACTION;
          // With the writer gone, getByteBuffer() returns null for this family.
          info.writer = null;
        }
      }
    }
    return this;
  }

  /*
   * Only meaningful after serializeFamilies() has been called
   */
  public SerializedFamilyInfo[] getSerializedBuffers() {
    return familyInfoList;
  }

  /**
   * Compares by identity (==) against each family's root. Every entry is visited once, since index
   * takes each value from 0 to length-1; with lastSearchIndex at -1 and three families, indexes 0,
   * 1 and 2 are tried in that order.
   */
  boolean isFamilyRoot(KeyValue kv) {

    if (familyInfoList == null || currentKV == kv) {
      return false;
    }

    for (int i = 1; i <= familyInfoList.length; i++) {
      int index = (i + lastSearchIndex) % familyInfoList.length;
      if (familyInfoList[index].rootKV == kv) {
        lastSearchIndex = i;
        return true;
      }
    }
    return false;
  }

  public SerializationContext setHasArrayProjection() {
    this.flags = 1;
    return this;
  }

  public boolean hasArrayProjection() {
    return this.flags != 0;
  }

  public SerializationContext setFullRecordOp(boolean v) {
    fullRecordOp = v;
    return this;
  }

  public boolean isFullRecordOp() {
    return fullRecordOp;
  }

  public SerializationContext setHasMutation(boolean v) {
    hasMutation = v;
    return this;
  }

  public boolean hasMutation() {
    return hasMutation;
  }

  /**
   * True when the prefix is no family path, or is this family's own path. With families "a" and
   * "a.b", walking "a.b" gives false for "a", which another family owns, and true for "a.b".
   */
  private boolean pathIsOwner(String pathSoFar, FieldPath cfPath,
      Map<FieldPath, Integer> jsonPathMap) {
    FieldPath curPath = FieldPath.parseFrom(pathSoFar);

    Integer idx = jsonPathMap.get(curPath);
    if (idx == null || cfPath.equals(curPath)) {
      return true;
    }
    return false;
  }

  DBDocumentImpl decode(Map<Integer, ByteBuffer> map, Map<FieldPath, Integer> jsonPathMap,
      Map<Integer, String> idToCFNameMap, Map<String, FieldPath> fieldPathMap, DBDocumentImpl rec) {
    if (decodeTimestamp) {
      // newKeyValue() uses this builder, so nodes made during decoding carry timestamps only when
      // decodeTimestamp is set.
      this.builder = DBValueWithTSBuilder.keyValueWithTSBuilder;
    } else {
      this.builder = DBValueBuilderImpl.KeyValueBuilder;
    }
    Iterator<Map.Entry<FieldPath, Integer>> iter = jsonPathMap.entrySet().iterator();
    for (int i = 0; i < jsonPathMap.size(); i++) {
      Map.Entry<FieldPath, Integer> e = iter.next();
      FieldPath path = e.getKey();
      int cfId = e.getValue();
      ByteBuffer buf = map.get(cfId);
      curProjector = getFieldProjector(cfId);
      // While pruning, a family with no projector has no requested field and is skipped; without
      // pruning every family is read. curProjector also drives shouldIncludeField() and
      // moveToNextField() for this family.
      if (!shouldPrunePaths() || curProjector != null) {
        /*
         * The first column-family is deserialized directly into the 'rec'
         * object provided by the caller.
         */
        if (i == 0) {
          // Only the first entry in the map's iteration order goes directly into rec, so that
          // order decides which family fills the top of the document.
          if (buf != null) {
            rec.deserializeFromRowCol(buf, this);
          }
        } else {
          /*
           * Any other column family is deserialized into a temporary DBDocumentImpl
           * object whose single field DUMMY_FIELDPATH_V holds the root of the family.
           * That root is then set into 'rec' at the family's path.
           */
          if (buf != null) {
            DBDocumentImpl r = new DBDocumentImpl();
            r.deserializeFromRowCol(buf, this);
            KeyValue kv = r.getKeyValue(Constants.DUMMY_FIELDPATH_V);
            if (kv != null) {
              // Mark every node of this column family with the family's id
              kv.setRecursiveNonDefaultColumnFamily(true, cfId);
              rec.set(path, kv);
              /*
               * Walk the family's path from the top of 'rec' and mark each node
               * on it that is not owned by another column family as part of
               * this column family.
               */
              Iterator<FieldSegment> fpiter = path.iterator();
              // Prefixes are rebuilt as dotted strings, e.g. "a" then "a.b", and parsed again in
              // pathIsOwner().
              String pathSoFar = null;
              while (fpiter.hasNext()) {
                FieldSegment field = fpiter.next();
                String lastId1EscapedKey = field.getNameSegment().getName();
                String thisKey = lastId1EscapedKey;
                if (pathSoFar == null) {
                  pathSoFar = thisKey;
                } else {
                  pathSoFar = pathSoFar + "." + thisKey;
                }
                boolean ret = pathIsOwner(pathSoFar, path, jsonPathMap);
                if (ret) {
                  KeyValue rkv = rec.getKeyValue(pathSoFar);
                  rkv.setPartOfNonDefaultColumnFamily(true);
                  rkv.setCFRootId(cfId);
                }
              }
            }
          }
        }
      }
    }
    return rec;
  }

  public SerializationContext setStoreRowTS(boolean v) {
    this.storeRowTS = v;
    return this;
  }

  public boolean storeRowTS() {
    return storeRowTS;
  }

  public SerializationContext setBaseTime(long time, int uniq) {
    baseTime = new TimeAndUniq(time, uniq);
    return this;
  }

  public SerializationContext setBaseTime(TimeAndUniq t) {
    baseTime = t;
    return this;
  }

  public TimeAndUniq getBaseTime() {
    return baseTime;
  }

  public TimeAndUniq[] getBaseCudTime() {
    return baseCudTimes;
  }

  public TimeDescriptor.TimeStampState[] getBaseCudTimeState() {
    return baseCudTimeStates;
  }

  public TimeAndUniq[] getCudTime() {
    return cudTimes;
  }

  public TimeDescriptor.TimeStampState[] getCudTimeState() {
    return cudTimeStates;
  }

  /**
   * Requires setDecodeTimestamp first; otherwise the arrays are null.
   */
  public SerializationContext clearCudTimeAndStates() {
    // Resets each of the three slots to time 0, uniq 0 and NOT_SET.
    for (int i = 0; i < 3; i++) {
      cudTimes[i].setTime(0L);
      cudTimes[i].setUniq(0);
      cudTimeStates[i] = TimeDescriptor.TimeStampState.NOT_SET;
    }
    return this;
  }

  public KeyValue newKeyValue() {
    return this.builder.newDBValue();
  }

  public boolean shouldPrunePaths() {
    return shouldPrunePaths;
  }

  /**
   * Returns null for null or empty input; otherwise it drops duplicates, sorts the strings and
   * parses each, so ["b","a","b"] becomes the paths a and b.
   */
  public static FieldPath[] getFieldPaths(String[] ps) {
    if (ps == null || ps.length == 0) {
      return null;
    }

    Set<String> set = new HashSet<String>();
    for (int i = 0; i < ps.length; i++) {
      set.add(ps[i]);
    }

    String[] p = new String[set.size()];
    set.toArray(p);
    Arrays.sort(p);

    FieldPath[] fieldPaths = new FieldPath[p.length];
    for (int i = 0; i < p.length; i++) {
      fieldPaths[i] = FieldPath.parseFrom(p[i]);
    }
    return fieldPaths;
  }

  /**
   * Null when pruning is off or when the family has no requested field.
   */
  public DBFieldProjector getFieldProjector(int cfId) {
    return this.shouldPrunePaths() ? this.projectors.get(cfId) : null;
  }

  /*
   * fieldPaths is expected to be sorted and contain no duplicates
   */
  public SerializationContext setProjectedPaths(FieldPath[] fieldPaths,
      Map<FieldPath, Integer> cfJsonPathMap) {

    // An empty list turns projection off. Otherwise the paths are split per family, and each
    // family with paths gets its own projector, reset before use and keyed by family id.
    if (fieldPaths == null || fieldPaths.length == 0) {
      curProjector = null;
      projectors = null;
      shouldPrunePaths = false;
    } else {
      projectors = new TreeMap<Integer, DBFieldProjector>();
      Map<Integer, List<FieldPath>> perCFQuals =
          MapRDBTableImplHelper.getMultipleCFQualifiers(cfJsonPathMap, true, fieldPaths);
      for (Map.Entry<Integer, List<FieldPath>> cfQuals : perCFQuals.entrySet()) {
        List<FieldPath> fpList = cfQuals.getValue();
        DBFieldProjector cfProj =
            new DBFieldProjector(fpList.toArray(new FieldPath[fpList.size()])).reset();
        projectors.put(cfQuals.getKey(), cfProj);
      }
      shouldPrunePaths = true;
    }
    return this;
  }

  /*
   * ps may contain duplicates. Make sure to eliminate them
   * here prior to sorting.
   */
  public SerializationContext setProjectedPaths(String[] ps, Map<FieldPath, Integer> cfJsonPathMap) {
    // On empty input the old projectors remain, but with shouldPrunePaths false
    // getFieldProjector() ignores them.
    if (ps == null || ps.length == 0) {
      curProjector = null;
      shouldPrunePaths = false;
      return this;
    }

    shouldPrunePaths = true;

    Set<String> set = new HashSet<String>();
    for (int i = 0; i < ps.length; i++) {
      set.add(ps[i]);
    }
    String[] p = new String[set.size()];
    set.toArray(p);
    Arrays.sort(p);

    FieldPath[] paths = new FieldPath[p.length];
    for (int i = 0; i < p.length; i++) {
      paths[i] = FieldPath.parseFrom(p[i]);
    }
    return setProjectedPaths(paths, cfJsonPathMap);
  }

  /**
   * Only valid while a projector is active; curProjector is null when no projection is set.
   */
  public void moveToNextField(MutableFieldSegment fieldSegment, DocumentReader.EventType event) {
    this.curProjector.moveTo(fieldSegment, event);
  }


  public boolean shouldIncludeField() {
    // Without a projector every field is kept.
    if (curProjector == null) {
      return true;
    }
    assert shouldPrunePaths();
    return this.curProjector.shouldEmitEvent();
  }

  public boolean projectionComplete() {
    // Without a projector the read is never complete, so the whole family is read.
    if (curProjector == null) {
      return false;
    }
    return this.curProjector.isDone();
  }

  public SerializationContext setCurrentPath(FieldPath p) {
    this.currentPath = p;
    return this;
  }

  public FieldPath currentPath() {
    return this.currentPath;
  }

  public boolean isCheckFieldName() {
    return this.checkFieldName;
  }

  public SerializationContext setCheckFieldName(boolean checkFieldName) {
    this.checkFieldName = checkFieldName;
    return this;
  }

  FamilyInfo currentFamilyInfo() {
    return currentFamilyInfo;
  }
}
