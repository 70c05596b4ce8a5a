// Part of the stand-in for the server (no counterpart in the real client): what the server does with
// a row's encoded family buffers. Writes, reads and projections are served here; condition filters
// are evaluated by FilterEval and mutations applied by Mutations.
package com.galvitor.fs.local;

import com.galvitor.db.impl.Constants;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBList;
import com.galvitor.db.rowcol.RootTimeDescriptor;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializationContext;
import com.galvitor.db.rowcol.TimeDescriptor;
import com.galvitor.fs.ErrnoException;
import com.galvitor.fs.jni.MapRRowConstraint;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RowEngine {

  /**
   * Filter hook: whether the row (null when absent) passes a serialized FilterMsg (null: no
   * filter).
   */
  static boolean matches(TableStore t, byte[] key, Map<Integer, byte[]> row, byte[] filter)
      throws IOException {
    return filter == null || FilterEval.matches(t, key, row, filter);
  }

  /**
   * Mutation hook: the row (null when absent) after applying the mutation buffers of famIds (a
   * null buffer clears its family).
   */
  static Map<Integer, byte[]> mutate(TableStore t, byte[] key, Map<Integer, byte[]> row,
      int[] famIds, byte[][] bufs) throws IOException {
    return Mutations.apply(row, famIds, bufs);
  }

  /**
   * A put, within t.write(): type 17 deletes the row; otherwise each buffer replaces its family's
   * content (null clears it), unless the put carries a mutation.
   */
  public static void put(TableStore t, byte type, byte[] key, int[] famIds, byte[][] bufs)
      throws IOException {
    checkFamilies(t, famIds);
    if (type == 17) {
      t.deleteRow(key);
      return;
    }
    for (byte[] b : bufs) {
      if (b != null && !isFullRecord(b)) {
        t.putRow(key, mutate(t, key, t.getRow(key), famIds, bufs));
        return;
      }
    }
    Map<Integer, byte[]> row = t.getRow(key) == null ? new TreeMap<>() : new TreeMap<>(t.getRow(key));
    for (int i = 0; i < famIds.length; i++) {
      if (bufs[i] == null) {
        row.remove(famIds[i]);
      } else {
        row.put(famIds[i], bufs[i]);
      }
    }
    t.putRow(key, row);
  }

  public static void update(TableStore t, byte[] key, int[] famIds, byte[][] bufs) throws IOException {
    checkFamilies(t, famIds);
    t.putRow(key, mutate(t, key, t.getRow(key), famIds, bufs));
  }

  /** A write to a family the table no longer has: the client must reload its families (EAGAIN). */
  private static void checkFamilies(TableStore t, int[] famIds) throws IOException {
    for (int id : famIds) {
      if (t.getFamily(id) == null) {
        throw new ErrnoException("no column family " + id + ", the families have changed", 11);
      }
    }
  }

  public static boolean checkAndMutate(TableStore t, byte[] key, int[] famIds, byte[][] bufs,
      byte[] cond) throws IOException {
    if (!matches(t, key, t.getRow(key), cond)) {
      return false;
    }
    update(t, key, famIds, bufs);
    return true;
  }

  /** bufs is null for a delete. */
  public static boolean checkAndReplaceOrDelete(TableStore t, byte[] key, int[] famIds,
      byte[][] bufs, byte[] cond) throws IOException {
    if (!matches(t, key, t.getRow(key), cond)) {
      return false;
    }
    put(t, bufs == null ? (byte) 17 : 0, key, famIds, bufs);
    return true;
  }

  /** The row as a read returns it (null when absent or filtered out). */
  public static Map<Integer, ByteBuffer> read(TableStore t, byte[] key, Map<Integer, byte[]> row,
      byte[] filter, MapRRowConstraint rc) throws IOException {
    if (row == null || !matches(t, key, row, filter)) {
      return null;
    }
    Map<Integer, ByteBuffer> out = new TreeMap<>();
    if (rc != null && rc.idOnlyProjection) {
      return out;
    }
    if (rc == null || rc.families == null || rc.numFamilies == 0) {
      for (Map.Entry<Integer, byte[]> e : row.entrySet()) {
        if (t.getFamily(e.getKey()) != null) {
          out.put(e.getKey(), le(e.getValue()));
        }
      }
      return out;
    }
    int c = 0;
    for (int i = 0; i < rc.numFamilies; i++) {
      String[] cols = new String[rc.columnsPerFamily[i]];
      for (int j = 0; j < cols.length; j++) {
        cols[j] = new String(rc.columns[c++], StandardCharsets.UTF_8);
      }
      byte[] buf = row.get(rc.families[i]);
      if (buf == null || t.getFamily(rc.families[i]) == null) {
        continue;
      }
      ByteBuffer b = cols.length == 0 ? le(buf) : project(buf, cols);
      if (b != null) {
        out.put(rc.families[i], b);
      }
    }
    return out;
  }

  /**
   * Only the given family-relative paths of one family buffer, or null when none is present. As
   * the server does, an array the projection left with gaps is sent with absolute indexes, so its
   * elements keep their positions: the rowcol writer takes an array whose (package-private) index
   * map is filled for absolute.
   */
  private static ByteBuffer project(byte[] buf, String[] cols) {
    DBDocumentImpl doc = new DBDocumentImpl();
    RowcolCodec.decodeInternal(Collections.singletonMap(0, le(buf)), Constants.DEFAULT_FAMILY_MAP,
        Constants.DEFAULT_NAME_MAP, false, true, doc, cols, null);
    absoluteIndexes(doc);
    return doc.size() == 0 ? null : RowcolCodec.encode(doc).order(ByteOrder.LITTLE_ENDIAN);
  }

  @SuppressWarnings("unchecked")
  private static void absoluteIndexes(Object o) {
    if (o instanceof DBList) {
      try {
        List<Object> list = (List<Object>) field("list").get(o);
        Map<Integer, Object> map = (Map<Integer, Object>) field("map").get(o);
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i) != null && list.contains(null)) {
            map.put(i, list.get(i));
          }
        }
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    if (o instanceof Map || o instanceof List) {
      for (Object c : o instanceof Map ? ((Map<?, ?>) o).values() : (List<?>) o) {
        absoluteIndexes(c);
      }
    }
  }

  private static Field field(String name) throws NoSuchFieldException {
    Field f = DBList.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** A full record (as opposed to a mutation) has create, update and delete times valid at its root. */
  private static boolean isFullRecord(byte[] buf) {
    ByteBuffer in = le(buf);
    SerializationContext ctx = new SerializationContext().setPreserveDeleteTime(true);
    RootTimeDescriptor.deserialize(in, ctx);
    byte root = TimeDescriptor.deserialize(null, in, ctx, true);
    return TimeDescriptor.isCreateTimeValid(root) && TimeDescriptor.isUpdateTimeValid(root)
        && TimeDescriptor.isDeleteTimeValid(root);
  }

  private static ByteBuffer le(byte[] b) {
    return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
  }
}
