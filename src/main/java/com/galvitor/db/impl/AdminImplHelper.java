/*
 * Builds and reads table metadata for an admin object through a shared MapRFileSystem handle.
 * _createTable creates the table and then its column families, turning each FamilyDescriptor into
 * a wire attribute with getColumnFamilyAttr. getTableIndexes lists a table's replicating secondary
 * indexes and rebuilds their field paths. To do that, getPrimaryTableFamilies maps family ids to
 * family attributes, and getFieldPath uses that map. Each IOException from the file system is
 * converted with ExceptionHandler.handle, so callers see only the exception that call returns.
 */
package com.galvitor.db.impl;

import com.google.common.collect.ImmutableMap;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.JsonTable;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.OpNotPermittedException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.impl.index.IndexDescImpl;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.util.Fids;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.ojai.FieldPath;

public class AdminImplHelper {

  /**
   * File-system handle used for every table, family and index call in this class.
   */
  private final MapRFileSystem maprfs_;
  /**
   * Owning admin, used only to delete a half-created table when family validation fails.
   */
  private final AdminImpl main_;
  /**
   * Reported as the system name of every index descriptor built by getTableIndexes.
   */
  public final static String SYSTEM_NAME = "maprdb";

  public AdminImplHelper(AdminImpl main, MapRFileSystem maprfs) {
    main_ = main;
    maprfs_ = maprfs;
  }

  /**
   * Only the first qualifier of the field is read. Its family id selects the family attribute, and
   * for any family other than id 1 the qualifier's leading "v" is dropped. The family's JSON path
   * is then prepended unless it is "default". For example, family 2 with path "addr" and qualifier
   * "v.city" gives ".city" and then "addr.city". An id missing from the map is reported as an
   * IOException, not a null.
   */
  static String getFieldPath(Map<Integer, Dbserver.ColumnFamilyAttr> cfIdAttributesMap, Dbserver.SIndexInfo.FieldInfo fi)
          throws IOException {
    int cfId = fi.getFieldPathQualifier(0).getFamily();
    Dbserver.ColumnFamilyAttr cfAttr = cfIdAttributesMap.get(cfId);
    if (cfAttr == null) {
      throw new IOException("Could not find the column family with id " + cfId + " in table schema");
    }
    String jsonFamilyPath = cfAttr.getJsonFamilyPath();
    String remainingJsonPath = fi.getFieldPathQualifier(0).getQualifiers(0).toStringUtf8();
    if (cfId != 1) {
      // columns of families other than the first are prefixed with "v"
      remainingJsonPath = remainingJsonPath.substring("v".length());
    }
    return (jsonFamilyPath.equals("default")) ? remainingJsonPath : jsonFamilyPath + remainingJsonPath;
  }

  /**
   * Keys each family attribute by its schema family id, which is the lookup getFieldPath needs.
   * Guava's ImmutableMap.Builder fails at build() if two families report the same id.
   */
  Map<Integer, Dbserver.ColumnFamilyAttr> getPrimaryTableFamilies(Path primaryTablePath) throws IOException {
    Map<Integer, Dbserver.ColumnFamilyAttr> cfIdAttributesMap;
    ImmutableMap.Builder<Integer, Dbserver.ColumnFamilyAttr> builder = new ImmutableMap.Builder<>();
    List<Dbserver.ColumnFamilyAttr> cfAttrs =  maprfs_.listColumnFamily(primaryTablePath, false, true);
    for (Dbserver.ColumnFamilyAttr columnFamilyAttr : cfAttrs) {
      int cfId = columnFamilyAttr.getSchFamily().getId();
      builder.put(cfId, columnFamilyAttr);
    }
    cfIdAttributesMap = builder.build();
    return cfIdAttributesMap;
  }

  /**
   * Steps run in a fixed order: existence check, table creation, then one createColumnFamily call
   * per family. Families are created after the table because each call names the table path.
   * Returns an opened table only when openTable is set, otherwise null.
   */
  JsonTable _createTable(TableDescriptor tableDesc, byte[][] splitPoints, boolean openTable)
      throws DBException {
    try {
      if (maprfs_.exists(tableDesc.getPath())) {
        throw new TableExistsException(tableDesc.getPath());
      }
      if (splitPoints != null) {
        // Sorts the caller's array in place, so the caller sees its split points reordered.
        Arrays.sort(splitPoints, Bytes.BYTES_COMPARATOR);
      }
      TableDescriptorImpl descImpl = (TableDescriptorImpl) tableDesc;
      maprfs_.createTable(tableDesc.getPath(), null, descImpl.getTableAttr().build(), descImpl.getTableAces().build(),
              splitPoints, false, -1);

      // A descriptor with no families still gets one family named "default" with the default
      // attributes.
      if (tableDesc.getFamilies().isEmpty()) {
        maprfs_.createColumnFamily(tableDesc.getPath(), "default", FamilyDescriptorImpl.DEFAULT_COLUMN_FAMILY_ATTR,
                null);
      } else {
        int numFam = tableDesc.getNumFamilies();
        boolean isStream = ((TableDescriptorImpl)tableDesc).isStream();
        for (FamilyDescriptor family : tableDesc.getFamilies()) {
          // TTL is allowed on a multi-family table only for streams. The table already exists at
          // this point, so it is deleted before the exception is thrown. Families created earlier
          // in the loop go with it.
          if (!isStream && (numFam > 1) && 0 != family.getTTL()) {
            this.main_.deleteTable(tableDesc.getPath());
            throw new OpNotPermittedException("TLL cannot be set with multiple column families.");
          }
          maprfs_.createColumnFamily(tableDesc.getPath(), family.getName(),
                  getColumnFamilyAttr(false, family.getName(), family), null);
        }
      }
      return (openTable) ? new MapRDBTableImpl(maprfs_.getConf(), tableDesc.getPath()) : null;
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "createTable()");
    }
  }

  /**
   * Builds the attribute sent to the server for one family. The schema id is always cleared. The
   * name is cleared when it is unchanged or when no name is given. forAlter=true also leaves out
   * the JSON family path.
   */
  Dbserver.ColumnFamilyAttr getColumnFamilyAttr(boolean forAlter, String familyName, FamilyDescriptor familyDesc) {
    FamilyDescriptorImpl familyDescImpl = (FamilyDescriptorImpl) familyDesc;
    Dbserver.SchemaFamily.Builder schemaFamily = familyDescImpl.getSchemaFamily();
    schemaFamily.clearId();

    if (familyName == null || familyDesc.getName().equals(familyName)) {
      /*
       * The name is unchanged, so it need not be sent
       */
      schemaFamily.clearName();
    }
    Dbserver.ColumnFamilyAttr.Builder builder1 = Dbserver.ColumnFamilyAttr.newBuilder();
    FieldPath jsonFamilyPath = familyDescImpl.getJsonFieldPath();
    // The json family path is only set on create, never on alter.
    if (!forAlter && jsonFamilyPath != null && !jsonFamilyPath.equals(FieldPath.EMPTY)) {
      builder1.setJsonFamilyPath(jsonFamilyPath.asPathString());
    }

    return builder1.setSchFamily(schemaFamily).build();
  }

  /**
   * Builds one IndexDesc per replica in the REPLICATING state; replicas in any other state are
   * skipped. The family map is loaded first because every indexed and included field path is
   * resolved through it. refreshNow is passed straight to listTableIndexes.
   */
  public Collection<IndexDesc> getTableIndexes(Path tablePath, boolean refreshNow) {
    try {
      Map<Integer, Dbserver.ColumnFamilyAttr> cfIdAttributesMap = getPrimaryTableFamilies(tablePath);
      LinkedList<IndexDesc> indexList = new LinkedList<>();
      Dbserver.TableReplicaListResponse resp = maprfs_.listTableIndexes(tablePath, false, false, refreshNow);
      for (Dbserver.TableReplicaDesc rd : resp.getReplicasList()) {
        // just return replicating indexes
        if (rd.getRstate() == Dbserver.TableReplicaState.REPLICA_STATE_REPLICATING) {
          Dbserver.SIndexInfo siInfo = rd.getSiInfo();
          boolean isHashed = siInfo.getHashed();
          // Only the first hash config is read for the partition count; unhashed indexes report 0.
          int numHashPartitions = isHashed ? siInfo.getHashingInfo().getHashConfig(0).getNumPartitions() : 0;
          final IndexDescImpl.Builder indexDescBuilder =
            new IndexDescImpl.Builder()
              .setSystemName(AdminImplHelper.SYSTEM_NAME)
              .setPrimaryTablePath(tablePath)
              .setIndexFid(Fids.fidToString(siInfo.getIndexFid()))
              .setIndexName(siInfo.getIndexName())
              .setIndexName(siInfo.getIndexName())
              .setSIndexInfo(siInfo)
              .setHashed(isHashed, numHashPartitions)
              .setFullIndex(siInfo.getIsFullIndex())
              .setArrayIndex(siInfo.getIsArrayIndex())
              .setIndexVersion(siInfo.getVersion());
          //
          // add indexed fields
          //
          for (Dbserver.SIndexInfo.FieldInfo fi : siInfo.getIndexedFieldsList()) {
            String fieldPath = null;
            boolean isUpdateTimestamp = false;
            int fieldPathIdx= 0;
            // An update-timestamp field has no column, so it gets the fixed path "$$timestamp" and
            // index 0 instead of going through getFieldPath.
            if (fi.hasUpdateTimestamp() && fi.getUpdateTimestamp()) {
              isUpdateTimestamp = true;
              fieldPath = "$$timestamp";
            } else {
              fieldPath = getFieldPath(cfIdAttributesMap, fi);
              fieldPathIdx = fi.getFieldPathIdx(0);
            }
            // Any order other than ASC is reported as Desc.
            IndexFieldDesc.Order order = (fi.getSortOrder() == Dbserver.SIndexInfo.SIndexOrder.ASC) ?
                                        IndexFieldDesc.Order.Asc : IndexFieldDesc.Order.Desc;
            IndexFieldDesc indexFieldDesc;
            // A mapped field gets a text description "TYPE AS CAST", and a STRING cast also shows
            // the stored length minus one. For example, a cast string length of 11 appears as
            // "(10)".
            if (fi.getMapInfo().getType() != Dbserver.SIndexInfo.MappingType.NONE) {
              if (fi.getMapInfo().getCastType() == Dbserver.SIndexInfo.CastType.STRING) {
                indexFieldDesc = new IndexFieldDescImpl(fieldPath, fieldPathIdx, order, true, isUpdateTimestamp,
                        new String(fi.getMapInfo().getType() + " AS " + fi.getMapInfo().getCastType() + "(" +
                                (fi.getMapInfo().getCastStringLength()-1) + ")"));
              } else {
                indexFieldDesc = new IndexFieldDescImpl(fieldPath, fieldPathIdx, order, true, isUpdateTimestamp,
                                new String(fi.getMapInfo().getType() + " AS " + fi.getMapInfo().getCastType()));
              }
            } else {
              indexFieldDesc = new IndexFieldDescImpl(fieldPath, fieldPathIdx, order, false, isUpdateTimestamp, null);
            }
            indexDescBuilder.addIndexedField(indexFieldDesc);
          }
          //
          // add non-indexed fields (included fields)
          //
          for (Dbserver.SIndexInfo.FieldInfo fi : siInfo.getNonindexedFieldsList()) {
            String fieldPath = getFieldPath(cfIdAttributesMap, fi);
            int fieldPathIdx = fi.getFieldPathIdx(0);
            IndexFieldDesc indexFieldDesc = new IndexFieldDescImpl(fieldPath, fieldPathIdx, IndexFieldDesc.Order.None, false, false, null);
            indexDescBuilder.addIncludedFields(indexFieldDesc);
          }
          indexList.add(indexDescBuilder.build());
        }
      }
      return indexList;
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "getTableIndexes()");
    }
  }
}
