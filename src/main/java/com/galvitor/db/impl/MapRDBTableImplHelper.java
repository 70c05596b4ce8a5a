/*
 * Static helpers that translate between JSON field paths and the column-family/qualifier
 * addressing of a document table, and that build the native request structures sent to it. Lists
 * of ColumnFamilyAttr are turned into path-to-id maps, and getOneCFQualifier and
 * getMultipleCFQualifiers use those maps to split projection paths into per-family column lists.
 * toRowConstraint packs those lists into a MapRRowConstraint, and toMapRScan wraps that constraint
 * with a row range and a serialized filter. Writes pass from getEncBufsAndFamilyIds through
 * toMapRPut to insertOrReplace. The other helpers merge and serialize per-family qualifier lists
 * and fetch the file system through one shared static Configuration.
 */
package com.galvitor.db.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.protobuf.ByteString;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.rowcol.SerializationAction;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods; its one piece of mutable state is the shared Hadoop Configuration
 * used by the no-argument getMapRFileSystem.
 */
@API.Internal
public class MapRDBTableImplHelper {
  private static Logger logger = LoggerFactory.getLogger(MapRDBTableImplHelper.class);
 
  /**
   * Builds the schema used for every family created through getColumnFamilyAttr: not in memory,
   * exactly one version kept (min 0, max 1), LZ4 compression, and the caller's TTL.
   */
  public static Dbserver.SchemaFamily getDefaultSchemaFamily(String cfName, Integer ttl) {
    com.galvitor.fs.proto.Dbserver.SchemaFamily.Builder builder = com.galvitor.fs.proto.Dbserver.SchemaFamily.newBuilder()
                            .setName(cfName)
                            .setInMemory(false)
                            .setMinVersions(0)
                            .setMaxVersions(1)
                            .setTtl(ttl)
                            .setCompression(Common.FileCompressionType.FCT_LZ4);
    return builder.build();
  }

  /**
   * The family named "default" is built without a JSON family path, because it is rooted at the
   * top of the document; every other family records cfPath so that paths can later be mapped to
   * it.
   */
  public static Dbserver.ColumnFamilyAttr getColumnFamilyAttr(String cfName, String cfPath, Integer ttl) {
    if (cfName.equals("default")) {
    return com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr.newBuilder().setSchFamily(getDefaultSchemaFamily(cfName, ttl)).build();
    }
    return com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr.newBuilder().setSchFamily(getDefaultSchemaFamily(cfName, ttl)).setJsonFamilyPath(cfPath).build();
  }

  /**
   * Looks up the id of the family named "default" on the native table; an IOException is turned
   * into the DBException that ExceptionHandler.handle returns.
   */
  public static int getDefaultFamilyId(MapRHTable maprTable) throws DBException {
    try {
      return maprTable.getFamilyId("default");
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "getDefaultFamilyId()");
    }
  }
  /*
   * Convert from a path and FieldCondition ("column family" + "qualifier")
   * to a FieldPath (which can be used to search thru cdc's generated
   * from the BaseJsonTable)
   */
  public static FieldPath cfQualifierToJsonPath(
        String cf,
        String qual,
        List<Dbserver.ColumnFamilyAttr> cfAttrs) throws NullPointerException, IllegalArgumentException {
    // Resolves the family's JSON root from its attribute list (empty path for "default", null for
    // a name not in the list), then appends the qualifier's part below "v".
    FieldPath cfPath = getCFJsonPathFromCFAttr(cf, cfAttrs);
    return cfQualifierToJsonPathInternal(cfPath, qual);
  }

  public static FieldPath cfQualifierToJsonPathByColumnFamily(
          String cf,
          String qual,
          List<Dbserver.ColumnFamily> cfs) throws NullPointerException, IllegalArgumentException {
    // Same as cfQualifierToJsonPath, but the family root comes from ColumnFamily descriptors
    // instead of ColumnFamilyAttr entries.
    FieldPath cfPath = getCFJsonPathFromCF(cf, cfs);
    return cfQualifierToJsonPathInternal(cfPath, qual);
  }

  /**
   * Returns FieldPath.EMPTY for "default", the parsed JSON path of the first attribute whose
   * schema name matches, or null when no family matches.
   */
  public static FieldPath getCFJsonPathFromCFAttr(String cf, List<Dbserver.ColumnFamilyAttr> cfAttrs) throws NullPointerException, IllegalArgumentException {
    if(cf == null) {
      throw new IllegalArgumentException("ColumnFamily should be non-null");
    }
    if(cf.equals("default")) {
      return FieldPath.EMPTY;
    }

    for(Dbserver.ColumnFamilyAttr colFam : cfAttrs) {
      if(colFam.getSchFamily().getName().equals(cf)) {
        return FieldPath.parseFrom(colFam.getJsonFamilyPath());
      }
    }
    return null;
  }

  /**
   * Mirrors getCFJsonPathFromCFAttr over ColumnFamily descriptors, reading the name and JSON path
   * straight from each descriptor.
   */
  public static FieldPath getCFJsonPathFromCF(String cf, List<Dbserver.ColumnFamily> cfs) throws NullPointerException, IllegalArgumentException {
    if(cf == null) {
      throw new IllegalArgumentException("ColumnFamily should be non-null");
    }
    if(cf.equals("default")) {
      return FieldPath.EMPTY;
    }

    for(Dbserver.ColumnFamily colFam : cfs) {
      if(colFam.getName().equals(cf)) {
        return FieldPath.parseFrom(colFam.getJsonPath());
      }
    }
    return null;
  }

  public static FieldPath cfQualifierToJsonPathInternal(FieldPath cfPath, String qual) throws NullPointerException, IllegalArgumentException {
    /**
     * These are the cases to handle:
     * cfPath = FieldPath.EMPTY, qual = <name>
     * cfPath = <name> qual = null
     * cfPath = <name> qual = v
     * cfPath = <name> qual = v.foo.bar  (or + more)
     */
    if (cfPath.compareTo(FieldPath.EMPTY) == 0) {
      // In the default family a qualifier is itself the document path, so it is parsed as is; a
      // null qualifier means the whole document.
      return qual != null ? FieldPath.parseFrom(qual) : FieldPath.EMPTY;
    }
    FieldPath jsonPath = cfPath;

    if (null != qual) {
      // Non-default family values are stored under "v", so only the part after "v" is grafted onto
      // the family root: cfPath "a.b" with qualifier "v.x.y" gives "a.b.x.y".
      FieldPath qualPath = FieldPath.parseFrom(qual);
      FieldSegment childSeg = qualPath.segmentAfterAncestor(FieldPath.parseFrom("v"));
      // A qualifier of just "v" leaves nothing after the ancestor, which means the whole family,
      // so the family root itself is returned.
      if (childSeg.equals(FieldPath.EMPTY.getRootSegment())) {
        return jsonPath;
      }
      return jsonPath.cloneWithNewChild(childSeg);
    }
    return jsonPath;
  }
  /*
   * Convert from a FieldPath (which can be used to search thru cdc's
   * generated from the BaseJsonTable) to a path and FieldCondition
   * ("column family" + "qualifier")
   */
  public static String jsonPathToCfQualifier(String jsonPath, List<com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr> cfAttrs) {
    String cfQual = null;
    // TreeMaps give a fixed iteration order by path and by id; the path map must include the empty
    // path of the default family, or getOneCFQualifier throws.
    Map<FieldPath, Integer> pathIdMap = new TreeMap<>();
    Map<Integer,String> cfIdMap = new TreeMap<>();
    for(Dbserver.ColumnFamilyAttr cf : cfAttrs) {
      pathIdMap.put(FieldPath.parseFrom(cf.getJsonFamilyPath()), cf.getSchFamily().getId());
      cfIdMap.put(cf.getSchFamily().getId(), cf.getSchFamily().getName());
    }
    // excludeEmbeddedCfs is true, so the result holds exactly one entry: the family that owns the
    // path and the column inside it.
    Map<Integer,FieldPath> cfMapping = getOneCFQualifier(FieldPath.parseFrom(jsonPath), pathIdMap, true);
    /*
     * Now convert id to name and produce the string
     */
    Iterator iterator = cfMapping.entrySet().iterator();
    // Example: with family "addr" rooted at "a.addr", "a.addr.zip" becomes "addr:v.zip"; a path
    // under no family, such as "a.b", becomes the default family's name followed by ":a.b".
    if (iterator.hasNext()) {
      Map.Entry<Integer,FieldPath> e = ((Map.Entry) iterator.next());
      String cfName = cfIdMap.get(e.getKey());
      FieldPath qual = e.getValue();
      // A null or empty column means the whole family is addressed, so only the family name is
      // returned, with no ":" suffix.
      if(qual==null || qual.equals(FieldPath.EMPTY)) {
        cfQual = cfName;
      } else {
        cfQual = cfName + ":" + e.getValue().asPathString();
      }
    }
    return cfQual;
  }
  
  /*
   * Walks through the list of column families and returns a FieldPath 
   * representing the qualifier value for a given FieldPath.
   */
  public static Map<Integer, FieldPath> getOneCFQualifier(FieldPath field, Map<FieldPath, Integer> pathIdMap, boolean excludeEmbeddedCfs) {
    // The default family, keyed by the empty path, is the fallback owner for any field that no
    // other family root encloses; without it no owner can be chosen, hence the exception.
    Integer familyId = pathIdMap.get(FieldPath.EMPTY);

    if (familyId == null) {
      throw new IllegalStateException("Unable to find family id for the default column family.");
    }

    FieldPath lastParent = null;
    // segmentAfterAncestor returns non-null only for family roots that enclose the field, and all
    // such roots lie on one chain; keeping the one that is not above the current pick selects the
    // deepest root whatever the map's order.
    for(Map.Entry<FieldPath, Integer> kv : pathIdMap.entrySet())  {

      FieldPath familyPath = kv.getKey();

      if (familyPath.equals(FieldPath.EMPTY)) {
        continue;
      }

      FieldSegment childFP = field.segmentAfterAncestor(familyPath);

      if (childFP != null) {
        if (lastParent == null || lastParent.isAtOrAbove(familyPath)) {
          lastParent = familyPath;
          familyId = kv.getValue();
        }
      }
    }
    TreeMap<Integer,FieldPath> cfColMap = new TreeMap<Integer, FieldPath>();

    FieldPath col = field;
    // No family root encloses the field, so the default family owns it and the column is the full
    // path; an empty field maps to null, meaning the whole default family.
    if (lastParent == null) {
      if (!col.equals(FieldPath.EMPTY)) {
        cfColMap.put(familyId, col);
      } else {
        cfColMap.put(familyId, null);
      }
    } else {
      // colSeg is the remainder of the field below the chosen root, which is re-rooted under "v",
      // where non-default families keep their values: root "a.b" with field "a.b.c.d" gives column
      // "v.c.d".
      FieldSegment colSeg = field.segmentAfterAncestor(lastParent);

      Integer defFamId = pathIdMap.get(FieldPath.EMPTY);
      if (colSeg.isNamed() && colSeg.getNameSegment().getName().equals(FieldPath.EMPTY.asPathString())) {
        /**
         * An empty string as a child means we are projecting 'the whole CF'.
         * The semantics of this is different if:
         * (1) we project 'the whole CF' of the default CF
         * (2) we project 'the whole CF' of some non-default CF
         * In (2) we "clone" it into "v" and project that "v".
         * In (1) we don't even need to specify "v" - if so, it violates
         * the semantics of projecting the whole CF.
         */
        col = familyId == defFamId ? null : FieldPath.parseFrom("v");
      } else if (colSeg.isIndexed()) {
        // An indexed remainder (one starting with an array index) is joined to "v" as text, so
        // "[2].x" below the root becomes "v[2].x" rather than a named child.
        col = FieldPath.parseFrom("v" + colSeg.asPathString(false));
      } else {
        col = FieldPath.parseFrom("v").cloneWithNewChild(colSeg);
      }
      /*
       * col may only be null for the default family
       */
      assert (familyId == defFamId || col != null);
      cfColMap.put(familyId, col);
    }

    /**
     * Also add all cfs 'below' the projected field, since it will reset the record
     * to that point, leaving only those CFs in the final result
     */
    if (!excludeEmbeddedCfs) {
      for(Map.Entry<FieldPath, Integer> kv : pathIdMap.entrySet())  {
        FieldPath cfPath = kv.getKey();
        Integer cfId = kv.getValue();
        if(cfPath.isAtOrBelow(field) && cfId != familyId) {
          cfColMap.put(kv.getValue(), null);
        }
      }
    }
    return cfColMap;
  }

  /**
   * Merges the per-family columns of several paths. In each list, an empty list means "read the
   * whole family", so once a family's list is empty further columns for it are ignored. A null
   * array yields null.
   */
  public static Map<Integer, List<String>> getMultipleCFQualifiers(Map<FieldPath, Integer> pathCFIdMap, boolean excludeEmbeddedFamilies, String...paths) {
    if (paths == null) {
      return null;
    }
    Map<Integer, List<String>> finalCFColMap = new TreeMap<>();
    for(String fp : paths) {
      Map<Integer, FieldPath> cfColMap = getOneCFQualifier(FieldPath.parseFrom(fp), pathCFIdMap, excludeEmbeddedFamilies);

      for(Map.Entry<Integer, FieldPath> cfEntry : cfColMap.entrySet()) {
        Integer famId = cfEntry.getKey();
        FieldPath col = cfEntry.getValue();
        // The first time a family appears it gets a fresh list; a later sighting whose list is
        // already empty is skipped, because the whole family is already selected.
        List<String> colList = finalCFColMap.get(famId);
        if(colList == null) {
          colList = new ArrayList<>();
          finalCFColMap.put(famId, colList);
        } else {
          if(colList.isEmpty()) {
            continue;
          }
        }
        // A null column means the whole family, which is shown by clearing the list: paths "a.x"
        // and "a" in the same family leave an empty list.
        if(col != null) {
          colList.add(col.asPathString());
        } else {
          colList.clear();
        }
      }
    }
    return finalCFColMap;
  }

  /**
   * Converts the paths to strings, reuses the string overload, then parses each resulting column
   * back into a FieldPath, keeping family-id order from the TreeMap.
   */
  public static Map<Integer, List<FieldPath>> getMultipleCFQualifiers(Map<FieldPath, Integer> pathCFIdMap, boolean excludeEmbeddedFamilies, FieldPath...paths) {
    String[] pathStrings = new String[paths.length];
    for(int f = 0; f < paths.length; ++f) {
      pathStrings[f] = paths[f].asPathString();
    }

    Map<Integer, List<String>> finalCFColMap = getMultipleCFQualifiers(pathCFIdMap, excludeEmbeddedFamilies, pathStrings);
    Map<Integer, List<FieldPath>> finalCFFieldPathMap = new TreeMap<>();

    for(Map.Entry<Integer, List<String>> cfEntry : finalCFColMap.entrySet()) {
      List<String> qList = cfEntry.getValue();
      List<FieldPath> fpList = new ArrayList<>();
      for(String qual : qList) {
        fpList.add(FieldPath.parseFrom(qual));
      }
      finalCFFieldPathMap.put(cfEntry.getKey(), fpList);
    }

    return finalCFFieldPathMap;
  }

  /**
   * Builds the native row constraint for a read: a single version over the whole timestamp range,
   * then per-family column lists from the projection paths. For an index table, fields held in the
   * index rowkey are served from rowkey components instead of columns.
   */
  public static com.galvitor.fs.jni.MapRRowConstraint toRowConstraint(BaseJsonTable table, String... paths) throws DBException {
    MapRRowConstraint rc = new MapRRowConstraint();
    Map<FieldPath, Integer> pathCFidMap = table.idPathMap();

    rc.maxVersions = 1;
    rc.minStamp = -9223372036854775807L;
    rc.maxStamp = Long.MAX_VALUE;
    rc.readAllCfs = table.readAllCfs();

    /*
     * For an index table without projection, read all rowkey components
     */
    if (paths == null && (table.getTableType() == BaseJsonTable.TableType.TABLE_INDEX || table.getTableType() == BaseJsonTable.TableType.TABLE_INDEX_HASHED)) {
      rc.readAllComponents = true;
    }
    if(table.getDeletes()) {
      rc.getDeletes = true;
    }

    if(paths != null) {
      // Projecting only "_id" needs no columns, so the constraint is flagged id-only and no family
      // arrays are built.
      if (paths.length == 1 && paths[0].equals("_id")) {
        rc.idOnlyProjection = true;
      } else {
        Map<Integer, List<String>> pathsPerFam;
        if (table instanceof MapRDBIndexImpl) {
          MapRDBIndexImpl idxTbl = (MapRDBIndexImpl)table;
          String[] newPaths = null;
          Set<Integer> componentsOrdinal = new HashSet<>();
          newPaths = Arrays.copyOf(paths, paths.length);
          for (int i = 0; i < paths.length; i++) {
            // Index on array fields are not covered
            int pos = paths[i].contains("[]")? -1 : idxTbl.getIndexRowkeyPos(paths[i], Integer.MAX_VALUE);
            if (pos != -1) {
              componentsOrdinal.add(pos);
              // "$" marks a path already covered by a rowkey component, so the column pass below
              // skips it.
              newPaths[i] = "$";
            }
          }

          // Only a partial cover of the indexed fields lists the wanted ordinals; the order
          // follows HashSet iteration. When every indexed field is covered, all components are
          // read instead.
          if (componentsOrdinal.size() != 0 &&
              (idxTbl.getIndexedFieldList().size() != componentsOrdinal.size())) {
            rc.componentsOrdinalProjected = new int[componentsOrdinal.size()];
            rc.numComponentsOrdinalProjected = componentsOrdinal.size();
            List<Integer> ordinalList = new ArrayList<>(componentsOrdinal);
            for (int i = 0; i < ordinalList.size(); i++) {
              rc.componentsOrdinalProjected[i] = ordinalList.get(i);
            }
          } else if (componentsOrdinal.size() != 0) {
            rc.readAllComponents = true;
          }

          // Index tables keep their non-rowkey columns in family 1, so every remaining path is
          // converted to a qualifier there; array indexes use the CF/id form, others the id form.
          pathsPerFam = new TreeMap<>();
          pathsPerFam.put(1, new ArrayList<String>());
          String[] pathList = newPaths;
          for (int i = 0; i < pathList.length; i++) {
            if (!pathList[i].equals("$")) {
              String tmpIdQual = idxTbl.isArrayIndex() ? idxTbl.fieldPathToCFIdQual(pathList[i]) : idxTbl.fieldPathToIdQual(pathList[i]);
              if (tmpIdQual != null) {
                pathsPerFam.get(1).add(tmpIdQual);
              }
            }
          }

          // If every projected path came from rowkey components, no columns remain, so the read is
          // id-only and returns before the family arrays are filled.
          if (pathsPerFam.get(1).isEmpty()) {
            rc.idOnlyProjection = true;
            return rc;
          }
        } else {
          pathsPerFam = getMultipleCFQualifiers(pathCFidMap, table.excludeEmbeddedFamily(), paths);
        }
        logger.trace(" proj map : '{}'", pathsPerFam);
        rc.numFamilies = pathsPerFam.size();
        // For index tables the column count is the number of converted qualifiers; otherwise it is
        // the number of requested paths.
        rc.numColumns = (table instanceof MapRDBIndexImpl ? pathsPerFam.get(1).size() : paths.length);
        rc.families = new int[rc.numFamilies];
        rc.columnsPerFamily = new int[rc.numFamilies];
        rc.columns = new byte[rc.numColumns][];
        int famIter = 0;
        int rccount = 0;
        // Families are written in pathsPerFam order (ascending id, since both producers return
        // TreeMaps). columns is one flat array, sliced per family by columnsPerFamily:
        // {1:[x,y],4:[z]} gives families [1,4], columnsPerFamily [2,1], columns [x,y,z].
        for(Map.Entry<Integer,List<String>> entry : pathsPerFam.entrySet()) {
          Integer cfId = entry.getKey();
          java.util.List<String> cfPath = entry.getValue();
          rc.families[famIter] = cfId;
          rc.columnsPerFamily[famIter] = cfPath.size();

          ++famIter;
          for(int j=0; j < cfPath.size(); j++) {
            rc.columns[rccount] = Bytes.toBytes(cfPath.get(j));
            ++rccount;
          }
        }
        rc.idOnlyProjection = false;
      }
    }
    return rc;
  }
  
  public static Document doGet(BaseJsonTable table, ByteBuffer id, boolean excludeId) throws DBException {
    // Reads the whole document: no condition and no projection.
    return doGet(table, id, null, excludeId, (String[])null);
  }

  /**
   * Projected read without a condition.
   */
  public static Document doGet(BaseJsonTable table, ByteBuffer id, boolean excludeId, String... paths) throws DBException {
    return doGet(table, id, null, excludeId, paths);
  }

  /**
   * Conditional read of the whole document.
   */
  public static Document doGet(BaseJsonTable table, ByteBuffer id, QueryCondition c, boolean excludeId) throws DBException {
    return doGet(table, id, c, excludeId, (String[])null);
  }

  /*
   * Preps projpath and condpaths for multiget query.
   * Removes the condpaths that are covered by projpath and modifies condpaths accordingly.
   *
   * For each path in condPaths, ensure it is not already included in projPaths
   * If condPath is included by projPaths, we will drop it (we will bring back in projPaths)
   * if condPath is not included in projPaths, we have to keep it, since it will constrain the
   * actual projPaths
   */

  private static boolean containsSuper( List<String> projPaths, String aCondPath ) {

    // Checks for an exact string match only, so a condition path "a.b" is kept even when "a" is
    // projected.
    if ( projPaths.contains( aCondPath )) {
      return true;
    }

    return false;
  }

  /**
   * Result holder for setPaths; both fields stay null until setPaths assigns them.
   */
  static class CondAndProjPaths {
    String[] allPaths = null;  ///< Combined projection paths and additional needed condition paths.
    Set<FieldPath> condPaths = null;
    public CondAndProjPaths() {
    }
  }

  /**
   * Combines projection and condition paths for a read. The result lists the condition paths that
   * are not also projected, followed by all projection paths. Example: projection [a,b] with
   * condition paths {b,c} gives allPaths [c,a,b] and condPaths {c}.
   */
  public static CondAndProjPaths setPaths( QueryCondition c, String[] projPaths, CondAndProjPaths ret ) {

    // The condition's projection set is edited in place by it.remove below, so the matches removed
    // are gone from that set object.
    Set<FieldPath> condPaths = (c != null) ? ((ConditionImpl) c).getProjections() : null;

    if  (condPaths != null && condPaths.size() != 0) {
      if (projPaths != null && projPaths.length != 0) {
        List<String> addList = new ArrayList<String>();
        int numAdded = 0;

        List<String> paths = Arrays.asList(projPaths);

        Iterator<FieldPath> it = condPaths.iterator();

        while (it.hasNext()) {
          String cp = it.next().asPathString();
          if (containsSuper(paths, cp)) {
            it.remove(); // already present in the projection paths
            continue;
          } else {
            addList.add(cp);
            ++numAdded;
          }
        }

        assert (addList.size() == numAdded);
        String[] addArray = (String[])addList.toArray(new String[addList.size()]);
        ret.allPaths = new String[addArray.length + projPaths.length];
        System.arraycopy(addArray, 0, ret.allPaths, 0, numAdded);
        System.arraycopy(projPaths, 0, ret.allPaths, numAdded, projPaths.length);
        ret.condPaths = condPaths;
      } else {
        // A read with no projection returns the whole document, which includes the condition
        // fields, so no condition paths are added and ret.condPaths stays unset.
        ret.allPaths = projPaths;
      }
    } else {
      ret.allPaths = projPaths;
    }
    return ret;
  }

  public static Document doGet(BaseJsonTable table, ByteBuffer id, QueryCondition c, boolean excludeId, String... projPaths) throws DBException {
    // Each call builds a fresh MultiGet, which takes the table, condition, id exclusion and
    // projection.
    MultiGet multiGet = new MultiGet(table, c, excludeId, projPaths);
    return multiGet.doGet(id);
  }


  /**
   * Returns the entries ordered by ascending family id; the entries are the map's own entry
   * objects placed in a new linked list.
   */
  public static List<Map.Entry<FieldPath, Integer>> sortByValueToList(Map<FieldPath, Integer> map)  {
    List<Map.Entry<FieldPath, Integer>> list = new LinkedList<Map.Entry<FieldPath, Integer>>( map.entrySet() );

    Collections.sort(list, new Comparator<Map.Entry<FieldPath, Integer> >()
    {
      public int compare( Map.Entry<FieldPath, Integer>  o1, Map.Entry<FieldPath, Integer>  o2)
      {
        return o1.getValue().compareTo(o2.getValue());
      }
    });
    return list;
  }

  public static BiMap<FieldPath, Integer> sortByPath(Map<FieldPath, Integer> map) {
    // The TreeMap sorts by FieldPath order, and ImmutableBiMap keeps insertion order, so the
    // returned map iterates by path; a repeated id makes the Guava builder throw.
    Map<FieldPath, Integer> result = new TreeMap<FieldPath, Integer>(map);

    ImmutableBiMap.Builder<FieldPath, Integer> mapBuilder = ImmutableBiMap.builder();

    for (Map.Entry<FieldPath, Integer> entry : result.entrySet()) {
      mapBuilder.put(entry.getKey(), entry.getValue());
    }

    return mapBuilder.build();
  }

  /*
   * NOTE: This function is actually sorting by value
   */
  public static BiMap<FieldPath, Integer> sortByValue(BiMap<FieldPath, Integer> map) {
    // Orders entries by ascending id and rebuilds an ImmutableBiMap in that order, so iteration
    // runs by id.
    List<Map.Entry<FieldPath, Integer>> list = new LinkedList<Map.Entry<FieldPath, Integer>>( map.entrySet() );

    Collections.sort(list, new Comparator<Map.Entry<FieldPath, Integer> >()
    {
      public int compare(Map.Entry<FieldPath, Integer>  o1, Map.Entry<FieldPath, Integer>  o2)
      {
        return o1.getValue().compareTo(o2.getValue());
      }
    });

    ImmutableBiMap.Builder<FieldPath, Integer> mapBuilder = ImmutableBiMap.builder();
    for (Map.Entry<FieldPath, Integer> entry : list) {
      mapBuilder.put(entry.getKey(), entry.getValue());
    }

    return mapBuilder.build();
  }

  /**
   * Packs one row write for native code with exactly one cell per family. famIds must be strictly
   * ascending (checked by assertion) and bbuf must line up with it index for index. The id buffer
   * is consumed: its position moves to its limit.
   */
  public static MapRPut toMapRPut(ByteBuffer id, int[] famIds, ByteBuffer[] bbuf, byte type) {
    MapRPut mrput = new MapRPut();
    int bufLen = 0;
    mrput.numFamilies = famIds.length;
    /* Assuming each family has 1 qualifier */
    mrput.numCells = mrput.numFamilies;
    mrput.type = type;
    mrput.rowTimeStamp = 0;
    mrput.key = new byte[id.remaining()];
    id.get(mrput.key);

    mrput.families = new int[mrput.numFamilies];
    mrput.keyvals = null;
    mrput.cellsPerFamily = new int[mrput.numFamilies];
    mrput.encBuffers = new ByteBuffer[mrput.numFamilies];
    mrput.encPositions = new int[mrput.numFamilies];
    mrput.encLimits = new int[mrput.numFamilies];
    int i = 0;
    int prevCfId = 0;
    for (int entry : famIds) {
      mrput.families[i] = entry;
      if(i != 0) {
        assert (mrput.families[i] > prevCfId);
        prevCfId = mrput.families[i];
      } else {
        prevCfId = mrput.families[i];
      }
      /* We will always have exactly 1 qualifier per family
       * so, keep it to 1 */
      mrput.cellsPerFamily[i] = 1;
      /* a null buffer means the family has no encoded value */
      if (bbuf != null && bbuf[i] != null) {
        mrput.encBuffers[i] = bbuf[i];
        mrput.encPositions[i] = bbuf[i].position();
        mrput.encLimits[i] = bbuf[i].limit();
        assert(bbuf[i].limit() != 0);
        bufLen += (mrput.encLimits[i] - mrput.encPositions[i]);
        mrput.encBuffers[i].rewind();
      } else {
        // A null buffer, as produced for DELETE_FAMILY, is sent as a zero-length window with no
        // buffer.
        mrput.encBuffers[i] = null;
        mrput.encPositions[i] = mrput.encLimits[i] = 0;
      }
      ++i;
    }
    /* rowTotalBytes = sizeof(rowkey) + sizeof(timestamp) + (sum of sizeof(cf) + sizeof(val)) */
    int sizeOfRowKey = mrput.key.length;
    int sizeOfTimeStamp = 8;
    // Example: a 4-byte key with encoded values of 10 and 6 bytes gives 4 + 8 + 16 = 28 total
    // bytes.
    mrput.rowTotalBytes = sizeOfRowKey + sizeOfTimeStamp + bufLen;
    mrput.setIsEncoded(true);

    return mrput;
  }

  /**
   * Pair of maps filled by getMaps: family JSON path to id, and id to family name.
   */
  static class ComboMap {
    BiMap<FieldPath, Integer> pathToId;
    BiMap<Integer, String> idToName;
  }
  /**
   * HashBiMap.put throws when an id or path is already bound to another key, so duplicate family
   * ids or paths in cfAttrs raise IllegalArgumentException.
   */
  public static void getMaps(List<com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr> cfAttrs, ComboMap cm) throws TableNotFoundException {
    BiMap<FieldPath, Integer> map = HashBiMap.create();
    BiMap<Integer, String> map1 = HashBiMap.create();
    for (Dbserver.ColumnFamilyAttr cfAttr : cfAttrs) {
      if (logger.isTraceEnabled()) {
        logger.trace("CF#{}, name: '{}', path: '{}'",
            cfAttr.getSchFamily().getId(),
            cfAttr.getSchFamily().getName(),
            cfAttr.getJsonFamilyPath());
      }
      map.put(FieldPath.parseFrom(cfAttr.getJsonFamilyPath()), cfAttr.getSchFamily().getId());
      map1.put(cfAttr.getSchFamily().getId(), cfAttr.getSchFamily().getName());
    }
    cm.idToName = map1;
    cm.pathToId = map;
  }

  /**
   * Builds an immutable path-to-id map in cfAttrs order; the Guava builder throws on a duplicate
   * path or id.
   */
  public static BiMap<FieldPath, Integer> getCFIdPathMap(List<com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr> cfAttrs) throws TableNotFoundException {
    ImmutableBiMap.Builder<FieldPath, Integer> mapBuilder = ImmutableBiMap.builder();
    for (Dbserver.ColumnFamilyAttr cfAttr : cfAttrs) {
      if (logger.isTraceEnabled()) {
        logger.trace("CF#{}, name: '{}', path: '{}'",
            cfAttr.getSchFamily().getId(),
            cfAttr.getSchFamily().getName(),
            cfAttr.getJsonFamilyPath());
      }
      mapBuilder.put(FieldPath.parseFrom(cfAttr.getJsonFamilyPath()), cfAttr.getSchFamily().getId());
    }
    return mapBuilder.build();
  }

  public static EncodedBufFamIdInfo getEncBufsAndFamilyIds(SerializedFamilyInfo[] info) {
    /* prepare the encoded buffers and family ids of all families with an action.
     * If for a particular CF we are to delete the CF, we will set the bytebuffer
     * at position i of the array to null.
     */
    int i;
    int idx = 0;
    int numFams = 0;
    // The first pass counts the families that take part in the write, so that both arrays can be
    // sized exactly.
    for (i = 0; i < info.length; ++i) {
      if (info[i].getAction() != SerializationAction.NO_ACTION) {
        ++numFams;
      }
    }

    ByteBuffer[] encVals = new ByteBuffer[numFams];
    int[] famIds = new int[numFams];

    // In the second pass famIds and encVals are filled together in info order, advancing idx only
    // for active entries; since toMapRPut asserts ascending ids, info must already be in family-id
    // order.
    for (i = 0; i < info.length; ++i) {
      if (info[i].getAction() != SerializationAction.NO_ACTION) {
        famIds[idx] = info[i].getFamilyId();
      }
      switch (info[i].getAction()) {
        case NO_ACTION:
          break;
        case SET:
          encVals[idx++] = info[i].getByteBuffer();
          break;
        case DELETE_FAMILY:
          encVals[idx++] = null;
          break;
        default:
          assert(false);
          break;
      }
    }
    return new EncodedBufFamIdInfo(encVals, famIds);
  }

  /**
   * Turns the serialized families into a put; with BUFFERWRITE on, the put goes through the
   * table's buffered put, otherwise through a synchronous put. An IOException is turned into a
   * DBException.
   */
  public static void insertOrReplace(BaseJsonTable table, ByteBuffer id, SerializedFamilyInfo[] info) throws DBException {
    EncodedBufFamIdInfo ebf = getEncBufsAndFamilyIds(info);
    MapRPut mput = MapRDBTableImplHelper.toMapRPut(id, ebf.familyIds, ebf.encBuffers, (byte) 0);

    try {
      if(table.getOption(Table.TableOption.BUFFERWRITE).getBoolean()) {
        table.maprTable().put(mput);
      } else {
        table.maprTable().syncPut(mput, true);
      }
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "insertOrReplace()");
    }
  }

  public static MapRScan toMapRScan(BaseJsonTable table, QueryCondition c, String... paths) throws DBException {
    // Default scan: the condition is pushed down as a filter, and the table is treated as a
    // primary table, not an index.
    return toMapRScan(table, c, true, false, paths);
  }


  /**
   * Builds a full-table scan, then narrows it: the projection gives the row constraint, a
   * condition with a single rowkey range sets start and stop rows, and a non-empty condition
   * becomes a serialized server-side filter when pushFilter is set.
   */
  public static MapRScan toMapRScan(BaseJsonTable table, QueryCondition c, boolean pushFilter, boolean isIndex, String... paths) throws DBException {
    MapRScan maprscan = new MapRScan();
    maprscan.batch = 0;
    maprscan.caching = 0;
    maprscan.startRow = MapRConstants.EMPTY_START_ROW;
    maprscan.stopRow = MapRConstants.EMPTY_END_ROW;
    maprscan.filter = null;
    maprscan.shouldDecompress = table.shouldDecompress();

    maprscan.rowConstraint = toRowConstraint(table, paths);

    byte[] serFilt = null;
    ConditionImpl cImpl = null;
    if (c != null) {
      // The condition is cloned and optimized by the table so its rowkey ranges and descriptor can
      // be taken without touching the caller's condition.
      cImpl = table._cloneConditionOptimized(c);
      List<ConditionNode.RowkeyRange> rowKeyRangeList = cImpl.getRowkeyRanges();
      if (rowKeyRangeList.size() == 1) {
        ConditionNode.RowkeyRange keyRange = rowKeyRangeList.get(0);
        maprscan.startRow = keyRange.getStartRow();
        maprscan.stopRow = keyRange.getStopRow();
      } else { //Range count other than 1
        // A condition that limits the rowkey but yields zero or several ranges cannot become one
        // scan, so it throws; a condition without a rowkey term falls back to a full scan filtered
        // server side.
        if (((ConditionImpl)c).hasRowKeyCondition()) {
          //Multiple scans ranges are not supported, throw an exception
          throw new IllegalStateException(String.format("Multiple scan ranges (%d) are not supported but specified by QueryCondition: %s for table: %s", rowKeyRangeList.size(), c, table.asJsonString()));
        } // else a full table scan will be executed
      }

      /*
       * dont send filter unnecessarily when there are no conditions
       */
      if (pushFilter && !cImpl.isEmpty())  {
        if (isIndex) {
          // For an index, the wrapper limits the descriptor to the indexed fields up to
          // getUseIdxFieldTill, so that the filter matches the index rowkey layout.
          MapRDBIndexImplWrapper idxWrapper = new MapRDBIndexImplWrapper((MapRDBIndexImpl) table, cImpl.getUseIdxFieldTill());
          serFilt = Bytes.getBytes(cImpl.getDescriptor(table.idPathMap(), idxWrapper).getSerialized());
        } else {
          serFilt = Bytes.getBytes(cImpl.getDescriptor(table.idPathMap(), null).getSerialized());
        }
      }


      if (logger.isTraceEnabled() && !isIndex) {
        logger.trace("QueryCondition: '{}', startRow: '{}', stopRow: '{}'", cImpl, Bytes.toStringBinary(maprscan.startRow), Bytes.toStringBinary(maprscan.stopRow));
      }
    }

    /*
     * For index scans without a stopRow, stop at the start of the
     * error rowkey range so that error rowkeys are not scanned.
     */

    if (isIndex) {
      // Only an unbounded stop row is replaced; an explicit range from the condition is kept as
      // given.
      if (Arrays.equals(maprscan.stopRow, MapRConstants.EMPTY_END_ROW)) {
        ConditionNode.RowkeyRange rkr = IndexRowKeyEncoder.getErrRowKeyRange((table.getTableType() == BaseJsonTable.TableType.TABLE_INDEX_HASHED));
        maprscan.stopRow = rkr.getStartRow();
      }
    }

    if (logger.isTraceEnabled() && isIndex)  {
      logger.trace("Scan on Index: '{}', Primary Table is: '{}', Index Scan QueryCondition: '{}', Index Scan startRow: '{}', Index Scan stopRow: '{}'", ((MapRDBIndexImpl) table).getIndexName(), ((MapRDBIndexImpl) table).getTablePath(), cImpl, Bytes.toStringBinary(maprscan.startRow), Bytes.toStringBinary(maprscan.stopRow));
    }
    /* explicitly set filter (even if null) */
    maprscan.setFilter(serFilt);

    return maprscan;
  }

  /**
   * Shared default Hadoop Configuration used by the no-argument getMapRFileSystem.
   */
  private static Configuration config = new Configuration();

  public static MapRFileSystem getMapRFileSystem() {
    return getMapRFileSystem(config);
  }

  public static MapRFileSystem getMapRFileSystem(Configuration config) {
    try {
      // FileSystem.get returns Hadoop's cached instance for the maprfs scheme and configuration;
      // the cast needs that scheme to map to MapRFileSystem. Failures are rethrown as DBException.
      return (MapRFileSystem) FileSystem.get(new URI("maprfs:///"), config);
    } catch (URISyntaxException | IOException e) {
      throw new DBException("Could not get filesystem", e);
    }
  }

  /**
   * Pulls the distinct family names from a comma-separated spec, in first-seen order, dropping any
   * ":qualifier" part: "a,b:x,a" gives [a,b]. Entries are not trimmed, and a null spec gives an
   * empty list.
   */
  public static List<String> getColumnFamiliesList(String columnSpec) {
    List<String> cfList = new ArrayList<String>();
    if(columnSpec != null) {
       String[] cols = columnSpec.split(",");
       /*
        * In case colspec is name1, name2:name21, name3:name31, just pick
        * the column families from all of it, removing dups, preserving
        * order
        */
       String column = null;
       for(String col : cols) {
          if(col.contains(":")) {
             String[] names = col.split(":");
             column = names[0];
          } else {
             column = col;
          }
          if(!cfList.contains(column)) {
             cfList.add(column);
          }
       }
    }
    return cfList;
  }

  /**
   * Keeps the input's family order through LinkedHashMap and turns each path into its toString
   * form; a null map returns null.
   */
  public static Map<Integer, List<String>> condFieldPathMapToCondFieldPathStrMap(Map<Integer,? extends Set<FieldPath>> inMap) {
    if(inMap == null) {
      return null;
    }
    Map<Integer, List<String>> condFieldMap = new LinkedHashMap<>();
    for (Map.Entry<Integer, ? extends Set<FieldPath>> e : inMap.entrySet()) {
      Integer famId = e.getKey();
      Set<FieldPath> fps = e.getValue();
      List<String> fpsStringList = new ArrayList<>();
      for(FieldPath fp : fps) {
        fpsStringList.add(fp.toString());
      }
      condFieldMap.put(famId, fpsStringList);
    }
    return condFieldMap;
  }

  /**
   * Merges two per-family maps as a sorted merge by family id, so both must iterate in ascending
   * id order. Ids found in both maps get their lists merged; any other list is placed into the
   * result as is, with no copy. If either map is null, the other is returned.
   */
  public static Map<Integer, List<String>> mergeFieldPathList(Map<Integer, List<String>> map1,
                                                              Map<Integer, List<String>> map2) {
    if(map1 == null) {
      return map2;
    }
    if(map2 == null) {
      return map1;
    }
    Map<Integer, List<String>> result = new LinkedHashMap<>();
    Iterator<Map.Entry<Integer, List<String>>> i1 = map1.entrySet().iterator();
    Iterator<Map.Entry<Integer, List<String>>> i2 = map2.entrySet().iterator();
    Map.Entry<Integer, List<String>> e1 = i1.hasNext() ? i1.next() : null;
    Map.Entry<Integer, List<String>> e2 = i2.hasNext() ? i2.next() : null;
    // Example: {1:[a],3:[c]} and {2:[b],3:[d]} give {1:[a],2:[b],3:merge([c],[d])}.
    while ( e1 != null || e2 != null)
    {

      if ( e1 != null && e2 != null) {
        int cmp = e1.getKey().compareTo(e2.getKey());
        if(cmp == 0) {
          result.put(e1.getKey(), mergeSortedFieldsPaths(e1.getValue(), e2.getValue()));
          e1 = i1.hasNext() ? i1.next() : null;
          e2 = i2.hasNext() ? i2.next() : null;
        } else if ( cmp < 0 ) {
          result.put(e1.getKey(), e1.getValue());
          e1 = i1.hasNext() ? i1.next() : null;
        } else {
          result.put(e2.getKey(), e2.getValue());
          e2 = i2.hasNext() ? i2.next() : null;
        }
      } else if ( e1 != null ) {
        result.put(e1.getKey(), e1.getValue());
        while ( i1.hasNext() ) {
          e1 = i1.next();
          result.put(e1.getKey(), e1.getValue());
        }
        e1 = null;
      } else {  //e2 != null;
        result.put(e2.getKey(), e2.getValue());
        while ( i2.hasNext() ) {
          e2 = i2.next();
          result.put(e2.getKey(), e2.getValue());
        }
        e2 = null;
      }
    }

    return result;
  }

  /**
   * Merges two lists sorted by FieldPath order, keeping one copy of a path found in both: [a,c]
   * and [b,c] give [a,b,c]. An empty list adds nothing to the other side.
   */
  private static List<String> mergeSortedFieldsPaths(List<String> l1, List<String> l2) {
    if(l1 == null) {
      return l2;
    }
    if (l2 == null) {
      return l1;
    }
    List<String> result = new ArrayList<>();
    Iterator<String> i1 = l1.iterator();
    Iterator<String> i2 = l2.iterator();
    String s1 = null, s2 = null;
    // s1 and s2 hold the one element taken from each iterator but not yet written out; the loop
    // runs until both iterators and both held elements are used up.
    while ( i1.hasNext() || s1 != null || i2.hasNext() || s2 != null)
    {
      if(!i2.hasNext() && s2 == null) {
        if(s1 != null) {
          result.add(s1);
          s1 = null;
        }
        while (i1.hasNext()) {
          result.add(i1.next());
        }
      } else if ( !i1.hasNext() && s1 == null) {
        if(s2 != null) {
          result.add(s2);
          s2 = null;
        }
        while(i2.hasNext()) {
          result.add(i2.next());
        }
      } else {
        if(s1 == null) {
          s1 = i1.next();
        }
        if (s2 == null) {
          s2 = i2.next();
        }

        // Paths are compared as parsed FieldPaths, not as strings, so the merge follows the same
        // order the inputs were sorted in.
        FieldPath f1 = FieldPath.parseFrom(s1);
        FieldPath f2 = FieldPath.parseFrom(s2);

        int cmp = f1.compareTo(f2);
        if (cmp < 0) {
          result.add(s1);
          s1 = null;
        } else if ( cmp == 0 ) {
          result.add(s1);
          s1 = s2 = null;
        } else {
          result.add(s2);
          s2 = null;
        }
      }
    }
    return result;
  }

  /**
   * Serializes a per-family column map into a protobuf RowConstraint with one Qualifier per family
   * in map order and each column stored as UTF-8 bytes; a null map gives null.
   */
  public static byte[] fieldPathsToSerRowConstraint(Map<Integer, List<String>> fieldsMap) {
    if (fieldsMap == null) {
      return null;
    }
    Dbserver.RowConstraint.Builder c = Dbserver.RowConstraint.newBuilder();
    for (Map.Entry<Integer, List<String>> e : fieldsMap.entrySet()) {
      Dbserver.Qualifier.Builder b = Dbserver.Qualifier.newBuilder();
      b.setFamily(e.getKey());
      for (String qualStr : e.getValue()) {
        b.addQualifiers(ByteString.copyFromUtf8(qualStr));
      }
      c.addQualifiers(b.build());
    }
    return c.build().toByteArray();
  }
}
