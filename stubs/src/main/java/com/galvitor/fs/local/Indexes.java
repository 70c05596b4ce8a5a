// Part of the stand-in for the server (no counterpart in the real client): a table's secondary
// indexes. Each index is a table of its own in the primary table's directory, filled from the
// existing rows when it is added and kept up to date on every row write. Its row keys come from the
// project's IndexRowKeyEncoder (one row per value combination the project's
// IndexKeyCompValueCombinationsGenerator yields); family 1 holds the covered (included) fields. An
// index starts as one tablet, hashed or not; a hashed index's keys carry a partition of the primary
// key's hash after the prefix.
package com.galvitor.fs.local;

import com.galvitor.db.impl.FamilyDescriptorImpl;
import com.galvitor.db.impl.MapRDBTableImplHelper;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyComponent;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyDecoder;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.indexrowkeyfmt.Markers;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.util.IndexKeyCompValueCombinationsGenerator;
import com.galvitor.fs.ErrnoException;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Dbserver.SIndexInfo;
import com.galvitor.fs.proto.Dbserver.SIndexInfo.FieldInfo;
import com.galvitor.utils.ByteReader;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * add checks the field specs in define, creates the index table in a subdirectory of the primary
 * table, fills it from every existing row and records the SIndexInfo, all inside the primary
 * table's write. def caches one Def per index directory in a static map and rebuilds it when the
 * SIndexInfo differs or the primary table's family list is no longer the same object. Def.rows
 * turns a primary row into index rows, one per value combination, and update diffs the old and new
 * sets, writing only what changed. The key readers need that Def cached: decoder throws without
 * it, locate gives null and projectKey returns the key unchanged.
 */
public class Indexes {
  /** An index table is the directory DIR + name inside its primary table's directory. */
  private static final String DIR = ".index-";
  /** The partitions of a hashed index added without -numhashpartitions. */
  private static final int DEFAULT_PARTITIONS = 16;
  private static final int MAX_KEY = 32 * 1024;
  private static final long DAY = 86400000L;
  /** "path[:order]" or "$CAST(path@TYPE[(length)])[:order]"; order is 1, -1, asc or desc. */
  private static final Pattern FIELD = Pattern.compile(
      "(?:\\$CAST\\((.+)@(\\w+)(?:\\((\\d+)\\)?)?\\)|([^:]+))(?::(-?1|asc|desc))?",
      Pattern.CASE_INSENSITIVE);
  private static final List<String> TRUE = Arrays.asList("true", "yes", "on", "y", "t", "1");
  private static final List<String> FALSE = Arrays.asList("false", "no", "off", "n", "f", "0");
  /** By index table directory. */
  private static final Map<Path, Def> DEFS = new ConcurrentHashMap<>();

  /**
   * Adds index name to t, built from t's rows: errno 22 when a field is not supported (a fixed
   * array element, or array fields that do not lie along one array path), 17 when the name is
   * taken.
   */
  public static void add(TableStore t, String name, String indexed, String included,
      boolean hashed, int partitions) throws IOException {
    t.write(() -> {
      for (SIndexInfo si : t.getIndexes()) {
        if (si.getIndexName().equals(name)) {
          throw new ErrnoException("index " + name + " exists", 17);
        }
      }
      SIndexInfo.Builder b = define(t, indexed, included).setIndexName(name)
          .setVersion(SIndexInfo.Version.v6dot1).setHashed(hashed)
          .setMissingAndNullOrdering(SIndexInfo.MissingAndNullOrdering.MissingAndNullLast);
      if (hashed) {
        b.setHashingInfo(SIndexInfo.HashingInfo.newBuilder().addHashConfig(SIndexInfo.HashConfig
            .newBuilder().setNumPartitions(partitions > 0 ? partitions : DEFAULT_PARTITIONS)));
      }
      Path dir = t.getDir().resolve(DIR + name);
      TableStore.create(dir, name, Dbserver.TableAttr.newBuilder().setJson(true).build(),
          Dbserver.TableAces.getDefaultInstance(), null);
      Def d = def(t, b.setIndexFid(TableStore.get(dir, name).getFid()).build());
      d.table.write(() -> {
        d.table.createFamily("default", FamilyDescriptorImpl.DEFAULT_COLUMN_FAMILY_ATTR);
        for (Map.Entry<byte[], Map<Integer, byte[]>> e = t.nextRow(new byte[0], true); e != null;
             e = t.nextRow(e.getKey(), false)) {
          for (Map.Entry<byte[], byte[]> r : d.rows(e.getKey(), e.getValue()).entrySet()) {
            d.table.putRow(r.getKey(), Collections.singletonMap(1, r.getValue()));
          }
        }
        return null;
      });
      List<SIndexInfo> l = new ArrayList<>(t.getIndexes());
      l.add(d.si);
      t.setIndexes(l);
      return null;
    });
  }

  /** The index fields as SIndexInfo describes them; field path indexes count distinct paths. */
  private static SIndexInfo.Builder define(TableStore t, String indexed, String included)
      throws IOException {
    Map<FieldPath, Integer> pathToId = new HashMap<>();
    for (Dbserver.ColumnFamilyAttr f : t.getFamilies()) {
      pathToId.put(FieldPath.parseFrom(f.getJsonFamilyPath()), f.getSchFamily().getId());
    }
    SIndexInfo.Builder b = SIndexInfo.newBuilder();
    Map<String, Integer> idx = new HashMap<>();
    List<String> arrays = new ArrayList<>();
    String[] specs = (indexed + (included == null ? "" : "," + included)).split(",");
    for (int i = 0; i < specs.length; i++) {
      String spec = specs[i];
      boolean isIncluded = i >= indexed.split(",").length;
      Matcher m = FIELD.matcher(spec.trim());
      if (!m.matches() || isIncluded && (m.group(1) != null || m.group(5) != null
          || spec.trim().equals("$$timestamp"))) {
        throw new ErrnoException("unsupported index field " + spec, 22);
      }
      FieldInfo.Builder f = FieldInfo.newBuilder().setSortOrder(m.group(5) != null
          && (m.group(5).equals("-1") || m.group(5).equalsIgnoreCase("desc"))
          ? SIndexInfo.SIndexOrder.DESC : SIndexInfo.SIndexOrder.ASC);
      String path = m.group(1) != null ? m.group(1).trim() : m.group(4).trim();
      if (m.group(1) != null) {
        SIndexInfo.MapInfo.Builder mi = SIndexInfo.MapInfo.newBuilder()
            .setType(SIndexInfo.MappingType.CAST);
        try {
          mi.setCastType(SIndexInfo.CastType.valueOf(m.group(2).toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
          throw new ErrnoException("unsupported cast " + spec, 22);
        }
        if (m.group(3) != null) {
          mi.setCastStringLength(Integer.parseInt(m.group(3)) + 1);
        }
        f.setMapInfo(mi);
      }
      if (path.equals("$$timestamp")) {
        b.addIndexedFields(f.setUpdateTimestamp(true).addFieldPathIdx(0));
        continue;
      }
      FieldPath fp;
      try {
        fp = FieldPath.parseFrom(path);
      } catch (RuntimeException e) {
        throw new ErrnoException("unsupported index field " + spec, 22);
      }
      for (FieldSegment s = fp.getRootSegment(); s != null; s = s.getChild()) {
        if (s.isIndexed() && s.getIndexSegment().hasIndex()) {
          throw new ErrnoException("an index field can't name an array element: " + spec, 22);
        }
      }
      path = fp.asPathString();
      if (!isIncluded && path.contains("[]")) {
        arrays.add(path.substring(0, path.lastIndexOf("[]") + 2));
      }
      Map.Entry<Integer, FieldPath> q = MapRDBTableImplHelper.getOneCFQualifier(fp, pathToId, true)
          .entrySet().iterator().next();
      String qual = q.getValue() == null ? "" : q.getValue().asPathString();
      f.addFieldPathQualifier(Dbserver.Qualifier.newBuilder().setFamily(q.getKey())
          .addQualifiers(ByteString.copyFromUtf8(qual)));
      f.addFieldPathIdx(idx.computeIfAbsent(path, p -> idx.size() + 1));
      if (isIncluded) {
        b.addNonindexedFields(f);
      } else {
        b.addIndexedFields(f);
      }
    }
    arrays.sort((x, y) -> x.length() - y.length());
    for (int i = 1; i < arrays.size(); i++) {
      if (!arrays.get(i).startsWith(arrays.get(i - 1))) {
        throw new ErrnoException("the array fields " + arrays + " are not along one path", 22);
      }
    }
    return b.setIsArrayIndex(!arrays.isEmpty());
  }

  /** Every index of t, replicating and with nothing pending, as the server lists them. */
  public static Dbserver.TableReplicaListResponse list(TableStore t) {
    Dbserver.TableReplicaListResponse.Builder b = Dbserver.TableReplicaListResponse.newBuilder();
    for (SIndexInfo si : t.getIndexes()) {
      b.addReplicas(Dbserver.TableReplicaDesc.newBuilder().setSiInfo(si)
          .setRstate(Dbserver.TableReplicaState.REPLICA_STATE_REPLICATING));
      b.addReplicaStatus(Dbserver.TableReplicaStatus.newBuilder().setBytesPending(0)
          .setBucketsPending(0).setPutsPending(0));
    }
    return b.build();
  }

  /** The table of index si of t. */
  public static TableStore open(TableStore t, SIndexInfo si) throws IOException {
    return def(t, si).table;
  }

  private static Def def(TableStore t, SIndexInfo si) throws IOException {
    Path dir = t.getDir().resolve(DIR + si.getIndexName());
    Def d = DEFS.get(dir);
    if (d == null || d.families != t.getFamilies() || !d.si.equals(si)) {
      d = new Def(si, t.getFamilies(), TableStore.get(dir, si.getIndexName()));
      DEFS.put(dir, d);
    }
    return d;
  }

  /**
   * Within t.write(): brings every index of t up to date with a row write (a row is null when
   * absent). A $$timestamp index holds the time of the last write, so its old rows are looked up
   * by primary key.
   */
  static void update(TableStore t, byte[] key, Map<Integer, byte[]> old, Map<Integer, byte[]> now)
      throws IOException {
    for (SIndexInfo si : t.getIndexes()) {
      Def d = def(t, si);
      NavigableMap<byte[], byte[]> was = d.rows(key, old), is = d.rows(key, now);
      if (d.timed) {
        was.clear();
        for (Map.Entry<byte[], Map<Integer, byte[]>> e = d.table.nextRow(new byte[0], true);
             e != null; e = d.table.nextRow(e.getKey(), false)) {
          if (Arrays.equals(primaryKey(d.table, e.getKey()), key)) {
            was.put(e.getKey(), e.getValue().get(1));
          }
        }
      }
      List<byte[]> gone = new ArrayList<>();
      for (Map.Entry<byte[], byte[]> e : was.entrySet()) {
        if (Arrays.equals(e.getValue(), is.get(e.getKey()))) {
          is.remove(e.getKey());
        } else if (!is.containsKey(e.getKey())) {
          gone.add(e.getKey());
        }
      }
      if (!gone.isEmpty() || !is.isEmpty()) {
        d.table.write(() -> {
          for (byte[] k : gone) {
            d.table.deleteRow(k);
          }
          for (Map.Entry<byte[], byte[]> e : is.entrySet()) {
            d.table.putRow(e.getKey(), Collections.singletonMap(1, e.getValue()));
          }
          return null;
        });
      }
    }
  }

  // ---- reading index row keys, for the index-row filter

  /** The primary table's row key in an index row key of idx. */
  static byte[] primaryKey(TableStore idx, byte[] key) throws IOException {
    return decoder(idx, key).getPrimaryTableRowKey();
  }

  /** Component pos of an index row key of idx; null when missing (or in an error row). */
  static KeyValue component(TableStore idx, byte[] key, int pos) throws IOException {
    return value(locate(idx, key, pos));
  }

  /**
   * An index row key as a scan with rc returns it: the components rc doesn't project are missing
   * (the client decodes every component of the key it gets).
   */
  public static byte[] projectKey(TableStore idx, byte[] key, MapRRowConstraint rc)
      throws IOException {
    Def d = DEFS.get(idx.getDir());
    if (d == null || rc == null || rc.readAllComponents || error(d, key)) {
      return key;
    }
    IndexRowKeyDecoder dec = decoder(idx, key);
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
    enc.init(d.version, d.desc, d.missingAndNullFirst);
    for (int i = 0; i < rc.numComponentsOrdinalProjected; i++) {
      KeyValue v = value(dec.getComponent(rc.componentsOrdinalProjected[i]));
      if (v != null) {
        enc.setComponent(rc.componentsOrdinalProjected[i], v);
      }
    }
    byte[] pk = dec.getPrimaryTableRowKey();
    return d.encode(enc.setPrimaryKey(pk), pk);
  }

  private static KeyValue value(IndexRowKeyComponent c) throws IOException {
    Object o;
    switch (c == null ? IndexRowKeyComponent.MISSING : c.getType()) {
      case IndexRowKeyComponent.STRING:
        o = c.getString();
        break;
      case IndexRowKeyComponent.BOOLEAN:
        o = c.getBoolean();
        break;
      case IndexRowKeyComponent.BYTE_ARRAY:
        o = ByteBuffer.wrap(c.getByteArray());
        break;
      case IndexRowKeyComponent.NUMERIC:
        byte t = c.getOrigType();
        o = t == IndexRowKeyComponent.BYTE ? (Object) c.getByte()
            : t == IndexRowKeyComponent.SHORT ? (Object) c.getShort()
            : t == IndexRowKeyComponent.INT ? (Object) c.getInt()
            : t == IndexRowKeyComponent.LONG ? (Object) c.getLong()
            : t == IndexRowKeyComponent.FLOAT ? (Object) c.getFloat() : (Object) c.getDouble();
        break;
      case IndexRowKeyComponent.TIME:
        o = c.getTime();
        break;
      case IndexRowKeyComponent.TIMESTAMP:
        o = c.getTimestamp();
        break;
      case IndexRowKeyComponent.DATE:
        o = c.getDate();
        break;
      case IndexRowKeyComponent._NULL:
        o = null;
        break;
      case IndexRowKeyComponent.ARRAY:
        o = c.getArray().array_;
        break;
      case IndexRowKeyComponent.MAP:
        o = c.getMap().map_;
        break;
      default:
        return null;
    }
    return KeyValueBuilder.initFromObject(o);
  }

  /**
   * The order of component pos's encoding (with its separator) and an encoded component, unsigned
   * byte by byte; null when the two hold different kinds of values (or in an error row).
   */
  static Integer compare(TableStore idx, byte[] key, int pos, byte[] comparand) throws IOException {
    IndexRowKeyComponent c = locate(idx, key, pos);
    if (c == null || comparand.length == 0 || kind(key[c.getOffset()]) != kind(comparand[0])) {
      return null;
    }
    return IndexRowKeyEncoder.memcmp(
        Arrays.copyOfRange(key, c.getOffset(), c.getNextComponentOffset()), comparand);
  }

  /** The kind of value a component marker starts (Markers): its ascending marker, 0 for numbers. */
  private static int kind(byte m) {
    int lo = Markers.ROWKEY_COMPONENT_MARKER_MISSING_FIRST;
    int hi = Markers.ROWKEY_COMPONENT_MARKER_ARRAY;
    int k = m >= lo && m <= hi ? m : ~m >= lo && ~m <= hi ? ~m : 0;
    return k == Markers.ROWKEY_COMPONENT_MARKER_BOOLEAN_TRUE
        ? Markers.ROWKEY_COMPONENT_MARKER_BOOLEAN_FALSE : k;
  }

  private static IndexRowKeyComponent locate(TableStore idx, byte[] key, int pos)
      throws IOException {
    Def d = DEFS.get(idx.getDir());
    return d == null || error(d, key) ? null : decoder(idx, key).getComponent(pos);
  }

  private static boolean error(Def d, byte[] key) {
    return key[d.si.getHashed() ? 3 : 1] == Markers.ROWKEY_COMPONENT_MARKER_ERROR;
  }

  private static IndexRowKeyDecoder decoder(TableStore idx, byte[] key) throws IOException {
    Def d = DEFS.get(idx.getDir());
    if (d == null) {
      throw new IOException(idx.getDir() + " is not an index table");
    }
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder(d.si.getHashed(), d.missingAndNullFirst);
    dec.init(d.version, d.desc);
    if (dec.setRowKey(ByteReader.wrap(key)) < 0) {
      throw new IOException("Bad index row key " + Arrays.toString(key));
    }
    return dec;
  }

  // ---- building index rows

  /** An index as its rows are built: the definition, the primary table's families, the table. */
  private static final class Def {
    final SIndexInfo si;
    final List<Dbserver.ColumnFamilyAttr> families;
    final TableStore table;
    final Map<FieldPath, Integer> pathToId = new HashMap<>();
    final Map<Integer, String> idToName = new HashMap<>();
    final int version;
    final boolean[] desc;
    final boolean missingAndNullFirst;
    final boolean timed;
    /** Position of each indexed field in the generator's combinations; -1 for $$timestamp. */
    final int[] slot;
    final IndexKeyCompValueCombinationsGenerator gen;
    /** The covered fields and the index-row columns that hold them. */
    final FieldPath[] included;
    final FieldPath[] columns;

    Def(SIndexInfo si, List<Dbserver.ColumnFamilyAttr> families, TableStore table) {
      this.si = si;
      this.families = families;
      this.table = table;
      for (Dbserver.ColumnFamilyAttr f : families) {
        pathToId.put(FieldPath.parseFrom(f.getJsonFamilyPath()), f.getSchFamily().getId());
        idToName.put(f.getSchFamily().getId(), f.getSchFamily().getName());
      }
      version = si.getVersion() == SIndexInfo.Version.v6dot0 ? 0 : 1;
      missingAndNullFirst =
          si.getMissingAndNullOrdering() == SIndexInfo.MissingAndNullOrdering.MissingAndNullFirst;
      int n = si.getIndexedFieldsCount();
      desc = new boolean[n];
      slot = new int[n];
      List<String> paths = new ArrayList<>();
      for (int i = 0; i < n; i++) {
        FieldInfo f = si.getIndexedFields(i);
        desc[i] = f.getSortOrder() == SIndexInfo.SIndexOrder.DESC;
        slot[i] = f.getUpdateTimestamp() ? -1 : paths.size();
        if (!f.getUpdateTimestamp()) {
          paths.add(path(f).asPathString());
        }
      }
      timed = paths.size() < n;
      gen = new IndexKeyCompValueCombinationsGenerator(paths, Collections.<String>emptyList());
      included = new FieldPath[si.getNonindexedFieldsCount()];
      columns = new FieldPath[included.length];
      for (int i = 0; i < included.length; i++) {
        FieldInfo f = si.getNonindexedFields(i);
        Dbserver.Qualifier q = f.getFieldPathQualifier(0);
        included[i] = path(f);
        columns[i] = FieldPath.parseFrom(si.getIsArrayIndex()
            ? "c" + q.getFamily() + "." + q.getQualifiers(0).toStringUtf8()
            : String.valueOf(f.getFieldPathIdx(0)));
      }
    }

    private FieldPath path(FieldInfo f) {
      Dbserver.Qualifier q = f.getFieldPathQualifier(0);
      return MapRDBTableImplHelper.cfQualifierToJsonPath(idToName.get(q.getFamily()),
          q.getQualifiers(0).toStringUtf8(), families);
    }

    /** The index rows (key to family 1) of a primary row (null: none). */
    synchronized NavigableMap<byte[], byte[]> rows(byte[] key, Map<Integer, byte[]> row) {
      NavigableMap<byte[], byte[]> out = new TreeMap<>(Arrays::compareUnsigned);
      if (row == null) {
        return out;
      }
      Map<Integer, ByteBuffer> bufs = new HashMap<>();
      for (Map.Entry<Integer, byte[]> e : row.entrySet()) {
        if (idToName.containsKey(e.getKey())) {
          bufs.put(e.getKey(), ByteBuffer.wrap(e.getValue()).order(ByteOrder.LITTLE_ENDIAN));
        }
      }
      DBDocumentImpl doc = RowcolCodec.decode(bufs, pathToId, idToName, ByteBuffer.wrap(key), false,
          false, false, false, null, null);
      DBDocumentImpl covered = new DBDocumentImpl();
      for (int i = 0; i < included.length; i++) {
        Value v = doc.getValue(included[i]);
        if (v != null) {
          covered.set(columns[i], v);
        }
      }
      ByteBuffer c = RowcolCodec.encode(covered);
      byte[] value = new byte[c.remaining()];
      c.duplicate().get(value);
      KeyValue now = KeyValueBuilder.initFrom(new OTimestamp(System.currentTimeMillis()));
      for (Object[] combination : gen.getIndexKeyComponentValueCombinations(doc)) {
        out.put(key(combination, key, now), value);
      }
      return out;
    }

    private byte[] key(Object[] combination, byte[] pk, KeyValue now) {
      IndexRowKeyEncoder enc = new IndexRowKeyEncoder();
      enc.init(version, desc, missingAndNullFirst);
      for (int i = 0; i < desc.length; i++) {
        FieldInfo f = si.getIndexedFields(i);
        Object v = slot[i] < 0 ? now : combination[slot[i]];
        if (v instanceof Value && f.getMapInfo().getType() == SIndexInfo.MappingType.CAST) {
          v = cast((Value) v, f.getMapInfo());
          if (v == null) {
            return hashed(error(pk, com.galvitor.db.indexrowkeyfmt.Error.CAST_FAILED, i), pk);
          }
        }
        if (v instanceof Value) {
          enc.setComponent(i, sorted((Value) v));
        } else {
          enc.setComponent(i);
        }
      }
      return encode(enc.setPrimaryKey(pk), pk);
    }

    private byte[] encode(IndexRowKeyEncoder enc, byte[] pk) {
      for (int n = enc.getEstimatedEncodingSize() + 16; n <= 2 * MAX_KEY; n *= 2) {
        byte[] out = new byte[n];
        int len;
        try {
          len = enc.getRowKey(out);
        } catch (BufferOverflowException e) {
          len = 0;
        }
        if (len > 0) {
          return hashed(Arrays.copyOf(out, len), pk);
        }
      }
      return hashed(error(pk, com.galvitor.db.indexrowkeyfmt.Error.ENCODING_IS_TOO_LONG, -1), pk);
    }

    /** A hashed index's key gets its partition after the prefix; error rows go to the last one. */
    private byte[] hashed(byte[] k, byte[] pk) {
      if (!si.getHashed()) {
        return k;
      }
      int p = k[1] == Markers.ROWKEY_COMPONENT_MARKER_ERROR ? 0xFFFF
          : Math.floorMod(Arrays.hashCode(pk),
              si.getHashingInfo().getHashConfig(0).getNumPartitions());
      byte[] h = new byte[k.length + 2];
      h[0] = k[0];
      h[1] = (byte) (p >> 8);
      h[2] = (byte) p;
      System.arraycopy(k, 1, h, 3, k.length - 1);
      return h;
    }
  }

  /** An error row's key (as IndexRowKeyEncoder lays it out): error id, field, primary key. */
  private static byte[] error(byte[] pk, byte id, int field) {
    ByteBuffer b = ByteBuffer.allocate(pk.length + 5).put((byte) 15)
        .put(Markers.ROWKEY_COMPONENT_MARKER_ERROR).put(id);
    if (field >= 0) {
      b.put((byte) field);
    }
    return Arrays.copyOf(b.put(pk).put(Markers.ROWKEY_COMPONENT_SEPARATOR).array(), b.position());
  }

  /** Maps and arrays with their maps' keys in order, as the client encodes index comparands. */
  private static Value sorted(Value v) {
    return v.getType() == Value.Type.MAP || v.getType() == Value.Type.ARRAY
        ? KeyValueBuilder.initFromObject(plain(v)) : v;
  }

  @SuppressWarnings("unchecked")
  private static Object plain(Object o) {
    if (o instanceof Document) {
      return plain(((Document) o).asMap());
    } else if (o instanceof Map) {
      Map<String, Object> m = new TreeMap<>();
      ((Map<String, Object>) o).forEach((k, x) -> m.put(k, plain(x)));
      return m;
    } else if (o instanceof List) {
      List<Object> l = new ArrayList<>();
      for (Object x : (List<Object>) o) {
        l.add(plain(x));
      }
      return l;
    }
    return o instanceof Value ? ((Value) o).getObject() : o;
  }

  /** v cast as a $CAST field says; null when it can't be. */
  private static Value cast(Value v, SIndexInfo.MapInfo m) {
    Value.Type t = v.getType();
    int code = t.getCode();
    boolean number = code >= Value.TYPE_CODE_BYTE && code <= Value.TYPE_CODE_DECIMAL;
    boolean integral = code >= Value.TYPE_CODE_BYTE && code <= Value.TYPE_CODE_LONG;
    boolean time = integral || t == Value.Type.TIMESTAMP || t == Value.Type.DATE;
    String s = t == Value.Type.STRING ? v.getString() : t == Value.Type.BINARY
        ? new String(bytes(v.getBinary()), StandardCharsets.UTF_8) : null;
    if (t == Value.Type.NULL) {
      return v;
    }
    try {
      long ms = integral ? ((Number) v.getObject()).longValue()
          : t == Value.Type.TIMESTAMP ? v.getTimestamp().getMillis()
          : t == Value.Type.DATE ? v.getDate().toDaysSinceEpoch() * DAY : 0;
      Object r;
      switch (m.getCastType()) {
        case STRING:
          String str = s != null ? s : t == Value.Type.FLOAT
              ? String.format(Locale.ROOT, "%f", (double) v.getFloat())
              : t == Value.Type.TIMESTAMP ? v.getTimestamp().toUTCString()
              : t == Value.Type.MAP || t == Value.Type.ARRAY ? null : String.valueOf(v.getObject());
          int len = m.getCastStringLength() - 1;
          r = str != null && len >= 0 && str.length() > len ? str.substring(0, len) : str;
          break;
        case BOOLEAN:
          String l = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
          r = t == Value.Type.BOOLEAN ? (Object) v.getBoolean()
              : number ? (Object) (((Number) v.getObject()).doubleValue() != 0)
              : TRUE.contains(l) ? Boolean.TRUE : FALSE.contains(l) ? Boolean.FALSE : null;
          break;
        case TIMESTAMP:
          r = s != null ? OTimestamp.parse(s) : time ? new OTimestamp(ms) : null;
          break;
        case DATE:
          r = s != null ? ODate.parse(s)
              : time ? ODate.fromDaysSinceEpoch((int) Math.floorDiv(ms, DAY)) : null;
          break;
        case TIME:
          r = s != null ? OTime.parse(s) : t == Value.Type.TIME ? v.getTime()
              : time ? OTime.fromMillisOfDay((int) Math.floorMod(ms, DAY)) : null;
          break;
        default:
          Number n = number ? (Number) v.getObject() : t == Value.Type.BOOLEAN
              ? (Number) (v.getBoolean() ? 1L : 0L) : s == null ? null
              : s.trim().matches("[+-]?\\d+") ? (Number) Long.valueOf(s.trim()) : Double.valueOf(s);
          SIndexInfo.CastType c = m.getCastType();
          r = n == null ? null : c == SIndexInfo.CastType.INT ? (Object) n.intValue()
              : c == SIndexInfo.CastType.LONG ? (Object) n.longValue()
              : c == SIndexInfo.CastType.FLOAT ? (Object) n.floatValue() : (Object) n.doubleValue();
      }
      return r == null ? null : KeyValueBuilder.initFromObject(r);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static byte[] bytes(ByteBuffer b) {
    byte[] r = new byte[b.remaining()];
    b.duplicate().get(r);
    return r;
  }
}
