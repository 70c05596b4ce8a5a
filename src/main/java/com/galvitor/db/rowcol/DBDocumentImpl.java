/*
 * Holds one database document as a tree of KeyValue nodes and serves both as an OJAI Document and
 * as a Java Map of its top-level fields. A document read from storage can start as per-family
 * serialized buffers (setSerializedJson); read paths go through dom(), which decodes them once,
 * and write paths go through mutate(), which decodes and then drops them so the tree becomes the
 * only copy. Path-based set, get and delete walk FieldPath segments through nested maps and lists
 * with the child and store helpers. serializeToRowCol and deserializeFromRowCol convert to and
 * from the row-col byte form, and restoreOrder puts projected arrays and insertion order back.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.ojai.DBDocumentReader;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentReader;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.beans.BeanCodec;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.JsonOptions;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.ojai.util.DocumentReaders;

/**
 * A map node and the document of the database. As a Map it holds the fields' Java objects
 * (getObject()). _id is a field of the map unless the document was decoded with _id excluded;
 * it is never written into the serialized form, where the row key carries it.
 *
 * A decoded document may keep its serialized buffers (setSerializedJson) and build the fields
 * from them on first use; any change drops the buffers.
 */
public class DBDocumentImpl extends KeyValueWithTS implements Document, Map<String, Object> {

  /**
   * What a later decode needs: the family buffers by family id, the path-to-family map and the
   * decode options. needDOM stays true until the buffers have been decoded once.
   */
  static class CachedBuffer {
    Map<Integer, ByteBuffer> map;
    Map<FieldPath, Integer> jsonPathMap;
    Map<Integer, String> idToCFNameMap;
    boolean insertionOrder;
    boolean decodeTimestamp;
    boolean preserveDeleteFlags;
    String[] paths;
    Map<String, FieldPath> fieldPathMap;
    boolean needDOM = true;
  }

  private static final String ID = DocumentConstants.ID_KEY;

  /**
   * Top-level fields in insertion order; the Map view and iteration follow this order, and _id
   * sits here like any other field unless it was excluded.
   */
  Map<String, KeyValue> map = new LinkedHashMap<String, KeyValue>();
  /**
   * Non-null only while the document came from setSerializedJson and has not been changed since;
   * mutate() sets it to null.
   */
  CachedBuffer cachedBuffer;
  byte rootTimeDescriptor;
  /**
   * Taken from the serialization context at the end of serializeToRowCol; false before any
   * serialization.
   */
  private boolean hasDeletes;
  /**
   * The _id kept aside by setId with excludeId, so getId still finds it while the field map does
   * not show it.
   */
  private KeyValue excludedId;

  public DBDocumentImpl() {
    super(Value.Type.MAP);
  }

  boolean hasDeletes() {
    return hasDeletes;
  }

  /**
   * Read path: decodes pending buffers if needed but keeps them, so getCachedBuffers and
   * getJsonPathMap still return them.
   */
  Map<String, KeyValue> dom() {
    getDOMFromCachedBuffer();
    return map;
  }

  /**
   * Write path: decodes first so no field is lost, then drops the buffers, which would no longer
   * match the changed tree.
   */
  private Map<String, KeyValue> mutate() {
    getDOMFromCachedBuffer();
    cachedBuffer = null;
    return map;
  }

  @Override
  Collection<KeyValue> children() {
    return map.values();
  }

  @Override
  KeyValue attach(boolean arrayElement) {
    // Pending buffers are decoded before the node is attached to a parent.
    getDOMFromCachedBuffer();
    return super.attach(arrayElement);
  }

  /* ---- serialized form ---- */

  /**
   * The root header, the time descriptor, the fields in key order and a terminating 0. A field
   * keeps its insertion position as order-of-field; a column family written on its own is left
   * out but keeps its number.
   */
  public void serializeToRowCol(ByteWriter w, SerializationContext ctx) {
    // Both headers come first; the root header is rewritten at the end, once the delete flag is
    // known.
    RootTimeDescriptor.serialize(this, w, ctx);
    TimeDescriptor.serialize(this, w);
    // The TreeMap writes fields sorted by name while the order numbers keep insertion positions:
    // fields b, a, c get orders 0, 1, 2 and are written as a(1), b(0), c(2).
    Map<String, KeyValue> sorted = new TreeMap<String, KeyValue>();
    int order = 0;
    for (Map.Entry<String, KeyValue> e : dom().entrySet()) {
      KeyValue child = e.getValue();
      // _id is skipped before order++, so it uses no order number: with fields _id, b, field b
      // gets order 0.
      if (e.getKey().equals(ID)) {
        continue;
      }
      // A family root written on its own is left out here, but order still advances: with fields
      // a, b, c and b such a root, a gets 0 and c gets 2.
      if (!(child.isRootOfColumnFamily() && ctx.isFamilyRoot(child))) {
        child.setOrderOfField(order);
        sorted.put(e.getKey(), child);
      }
      order++;
    }
    for (Map.Entry<String, KeyValue> e : sorted.entrySet()) {
      KeyValueSerializeHelper.serialize(e.getKey(), e.getValue(), this, e.getValue().getOrderOfField(), ctx, w);
    }
    // The single 0 byte ends the field list.
    w.put((byte) 0);
    // hasDeletes is only known once every field has gone through ctx, so the root header is
    // patched afterwards.
    hasDeletes = ctx.hasDeletes();
    RootTimeDescriptor.rewriteHasDeleteFlag(this, w, ctx);
  }

  /**
   * Reads the fields of one family buffer into this document; buf itself is not moved.
   */
  public void deserializeFromRowCol(ByteBuffer buf, SerializationContext ctx) {
    // duplicate() gives its own position and limit so buf is not moved, and order(buf.order()) is
    // needed because duplicate() resets the byte order to big-endian.
    ByteBuffer in = buf.duplicate().order(buf.order());
    RootTimeDescriptor.deserialize(in, ctx);
    TimeDescriptor.deserialize(this, in, ctx, true);
    // Marks the root headers as read before the field loop starts.
    ctx.setNewRecord(false);
    // One pair is reused for every field, so its key and value go into the map before the next
    // read overwrites it.
    KeyValuePair pair = new KeyValuePair();
    // Ends at the field list's end or as soon as the projection needs no more fields.
    while (!ctx.projectionComplete()
        && KeyValueDeserializeHelper.deserializeNextKeyValue(false, null, this, ctx, in, pair)) {
      // Fields go straight into map, not through mutate(), so cached buffers stay in place while
      // decoding.
      map.put(pair.getKey(), pair.getValue());
    }
    // Projection can leave array elements out, so their indexes are restored; map order stays as
    // decoded because insertionOrder is false.
    if (ctx.shouldPrunePaths()) {
      restoreOrder(this, false);
    }
  }

  /**
   * Puts array elements back at their index, where projection left gaps (each element keeps its
   * index as order-of-field), and with insertionOrder the map fields in their insertion order.
   */
  private static void restoreOrder(KeyValue kv, boolean insertionOrder) {
    if (kv instanceof DBList) {
      List<KeyValue> list = ((DBList) kv).list;
      List<KeyValue> placed = new ArrayList<KeyValue>();
      // Elements go to their order-of-field with null padding: survivors with orders 1 and 3
      // become [null, e1, null, e3]. Nulls already in the list are dropped, and only the recorded
      // orders count.
      for (KeyValue e : list) {
        if (e != null) {
          while (placed.size() < e.getOrderOfField()) {
            placed.add(null);
          }
          placed.add(e);
        }
      }
      list.clear();
      list.addAll(placed);
    } else if (kv instanceof DBDocumentImpl && insertionOrder) {
      Map<String, KeyValue> m = ((DBDocumentImpl) kv).map;
      List<Map.Entry<String, KeyValue>> entries = new ArrayList<Map.Entry<String, KeyValue>>(m.entrySet());
      // Sorting by order-of-field restores insertion order: a(1), b(0) come back as b, a.
      // List.sort is stable, so equal orders keep their current order.
      entries.sort(Comparator.comparingInt(e -> e.getValue().getOrderOfField()));
      m.clear();
      for (Map.Entry<String, KeyValue> e : entries) {
        m.put(e.getKey(), e.getValue());
      }
    }
    // Recurses after reordering into every child of maps and lists alike, so nested arrays and
    // maps are put right too.
    for (KeyValue child : kv.children()) {
      if (child != null) {
        restoreOrder(child, insertionOrder);
      }
    }
  }

  /**
   * Resets the document and keeps the buffers for decoding on first use; only the id is decoded
   * now, from the row key.
   */
  public void setSerializedJson(Map<Integer, ByteBuffer> buffers, Map<FieldPath, Integer> jsonPathMap,
      Map<Integer, String> idToCFNameMap, ByteBuffer rowKey, boolean excludeId, boolean insertionOrder,
      boolean decodeTimestamp, boolean preserveDeleteFlags, String[] paths, Map<String, FieldPath> fieldPathMap) {
    // Clears the fields and any excluded id left from earlier use of this object.
    empty();
    setId(IdCodec.decode(rowKey), excludeId);
    CachedBuffer c = new CachedBuffer();
    c.map = buffers;
    c.jsonPathMap = jsonPathMap;
    c.idToCFNameMap = idToCFNameMap;
    c.insertionOrder = insertionOrder;
    c.decodeTimestamp = decodeTimestamp;
    c.preserveDeleteFlags = preserveDeleteFlags;
    c.paths = paths;
    c.fieldPathMap = fieldPathMap;
    // Assigned last, because the setId above goes through mutate(), which would set it back to
    // null.
    cachedBuffer = c;
  }

  /**
   * Without insertionOrder, as RowcolCodec.decode has it.
   */
  public void setSerializedJson(Map<Integer, ByteBuffer> buffers, Map<FieldPath, Integer> jsonPathMap,
      Map<Integer, String> idToCFNameMap, ByteBuffer rowKey, boolean excludeId,
      boolean decodeTimestamp, boolean preserveDeleteFlags, String[] paths, Map<String, FieldPath> fieldPathMap) {
    setSerializedJson(buffers, jsonPathMap, idToCFNameMap, rowKey, excludeId, false, decodeTimestamp,
        preserveDeleteFlags, paths, fieldPathMap);
  }

  /**
   * True while the fields are only in the cached buffers.
   */
  public boolean getNeedDOMStruct() {
    return cachedBuffer != null && cachedBuffer.needDOM;
  }

  public void getDOMFromCachedBuffer() {
    CachedBuffer c = cachedBuffer;
    if (c != null && c.needDOM) {
      // needDOM goes false before decoding, so set calls made while decoding, which reach dom()
      // again through mutate(), do not start a second decode.
      c.needDOM = false;
      RowcolCodec.decodeInternal(c.map, c.jsonPathMap, c.idToCFNameMap, c.decodeTimestamp,
          c.preserveDeleteFlags, this, c.paths, c.fieldPathMap);
      // the other families are set at their paths while decoding, which must not drop the buffers
      cachedBuffer = c;
      // With insertionOrder the decoded fields are sorted back by their order-of-field.
      if (c.insertionOrder) {
        restoreOrder(this, true);
      }
    }
  }

  public void setMapOnDemand() {
    getDOMFromCachedBuffer();
  }

  public Map<FieldPath, Integer> getJsonPathMap() {
    // Null once the document has been changed, and for documents never built from buffers.
    return cachedBuffer == null ? null : cachedBuffer.jsonPathMap;
  }

  public Map<Integer, ByteBuffer> getCachedBuffers() {
    return cachedBuffer == null ? null : cachedBuffer.map;
  }

  /* ---- _id ---- */

  /**
   * With excludeId the document keeps the id but does not show it as a field.
   */
  public DBDocumentImpl setId(Value id, boolean excludeId) {
    // Any old _id field goes first, so an id is never both a field and excluded.
    mutate().remove(ID);
    excludedId = null;
    // A null id leaves the document with no id at all.
    if (id != null) {
      KeyValue kv = KeyValueBuilder.initFrom(id);
      if (excludeId) {
        excludedId = kv;
      } else {
        // attach(false) places the node as a map field rather than as an array element.
        map.put(ID, kv.attach(false));
      }
    }
    return this;
  }

  @Override public Document setId(Value id) { return setId(id, false); }
  @Override public Document setId(String id) { return setId(KeyValueBuilder.initFrom(id)); }
  @Override public Document setId(ByteBuffer id) { return setId(KeyValueBuilder.initFrom(id)); }

  @Override
  public Value getId() {
    // Reads map directly, as setSerializedJson sets the id before any decode; a visible _id field
    // wins over excludedId.
    KeyValue id = map.get(ID);
    return id != null ? id : excludedId;
  }

  @Override
  public String getIdString() {
    Value id = getId();
    return id == null ? null : id.getString();
  }

  @Override
  public ByteBuffer getIdBinary() {
    Value id = getId();
    return id == null ? null : id.getBinary();
  }

  public String getIdAsString() {
    return IdCodec.asString(getId());
  }

  /* ---- paths ---- */

  private static KeyValue child(KeyValue node, FieldSegment seg) {
    // Returns null rather than throwing for a wrong container type or an index out of range, e.g.
    // a[5] on a 3-element array.
    if (seg.isIndexed()) {
      if (node.getType() != Value.Type.ARRAY) {
        return null;
      }
      List<KeyValue> list = ((DBList) node).list;
      int i = seg.getIndexSegment().getIndex();
      return i >= 0 && i < list.size() ? list.get(i) : null;
    }
    // Goes through dom(), so a nested map still in buffer form is decoded before the lookup.
    return node.getType() == Value.Type.MAP ? ((DBDocumentImpl) node).dom().get(seg.getNameSegment().getName()) : null;
  }

  /**
   * Past the end of an array the gap is filled with nulls.
   */
  private static KeyValue store(KeyValue node, FieldSegment seg, KeyValue kv) {
    if (seg.isIndexed()) {
      DBList list = (DBList) node;
      int i = seg.getIndexSegment().getIndex();
      // Pads with nulls up to the index and then replaces it: setting a[4] on 2 elements adds 3
      // nulls and fills element 4.
      while (list.size() <= i) {
        list.add(null);
      }
      list.list.set(i, kv.attach(true));
    } else {
      ((DBDocumentImpl) node).mutate().put(seg.getNameSegment().getName(), kv.attach(false));
    }
    return kv;
  }

  /**
   * Stores kv itself at the path. Missing maps and arrays on the way are created, and a value of
   * the wrong kind there is replaced. Field names may not be empty.
   */
  private Document setKV(FieldPath fp, KeyValue kv) {
    // Both checks run before mutate(), so a rejected path leaves the fields and buffers untouched.
    Validators.checkForArrayNotation(fp);
    Validators.checkForEmptyFieldName(fp);
    mutate();
    KeyValue node = this;
    FieldSegment seg = fp.getRootSegment();
    // Walks every segment but the last, and the next segment decides the kind needed: for a.b[2],
    // a must be a map and b an array.
    for (; !seg.isLastPath(); seg = seg.getChild()) {
      KeyValue next = child(node, seg);
      boolean array = seg.getChild().isIndexed();
      // A missing node or one of the wrong kind is replaced, so setting a.b when a holds a scalar
      // discards that scalar.
      if (next == null || next.getType() != (array ? Value.Type.ARRAY : Value.Type.MAP)) {
        next = store(node, seg, array ? new DBList(InsertContext.OpType.NONE) : new DBDocumentImpl());
      }
      node = next;
    }
    store(node, seg, kv);
    return this;
  }

  /**
   * The node at the path, or null.
   */
  public KeyValue getKeyValue(FieldPath fp) {
    Validators.checkForArrayNotation(fp);
    KeyValue node = this;
    // Stops at the first null, which becomes the result; the full path gives the node itself.
    for (FieldSegment seg = fp.getRootSegment(); seg != null && node != null; seg = seg.getChild()) {
      node = child(node, seg);
    }
    return node;
  }

  public KeyValue getKeyValue(String fp) {
    return getKeyValue(FieldPath.parseFrom(fp));
  }

  private <T> T getAs(FieldPath fp, Function<KeyValue, T> getter) {
    KeyValue kv = getKeyValue(fp);
    return kv == null ? null : getter.apply(kv);
  }

  private KeyValue need(FieldPath fp) {
    KeyValue kv = getKeyValue(fp);
    if (kv == null) {
      // The primitive getters use need(), because a missing field has no null to return; the boxed
      // getters return null instead.
      throw new NoSuchElementException("Field '" + fp + "' not found in the document.");
    }
    return kv;
  }

  /**
   * The distinct values at the path, which goes through every element of the arrays on its way
   * ("a[].b" and "a.b" alike); null when there is none.
   */
  public Set<Value> getUniqueValues(FieldPath fp) {
    Set<Value> values = new LinkedHashSet<Value>();
    collect(this, fp.getRootSegment(), values);
    // An empty set becomes null, so callers test for null rather than for empty.
    return values.isEmpty() ? null : values;
  }

  private static void collect(KeyValue kv, FieldSegment seg, Set<Value> values) {
    if (kv == null) {
      return;
    }
    if (seg == null) {
      values.add(kv);
    } else if (kv.getType() == Value.Type.ARRAY && !(seg.isIndexed() && seg.getIndexSegment().hasIndex())) {
      for (KeyValue e : ((DBList) kv).list) {
        collect(e, seg.isIndexed() ? seg.getChild() : seg, values);
      }
    } else if (seg.isIndexed() && !seg.getIndexSegment().hasIndex()) {
      // [] over a value that is not an array takes it as a one-element array
      collect(kv, seg.getChild(), values);
    } else {
      // An explicit index, or a name on a map, steps down normally; a name on a scalar gives null
      // through child() and ends that branch.
      collect(child(kv, seg), seg.getChild(), values);
    }
  }

  /* ---- Document ---- */

  @Override public boolean isReadOnly() { return false; }
  /**
   * size and the Map methods go through dom(), so they decode pending buffers first.
   */
  @Override public int size() { return dom().size(); }

  @Override
  public <T> T toJavaBean(Class<T> beanClass) throws DecodingException {
    // Goes through asReader(), so an undecoded document can be read straight from its buffers.
    return BeanCodec.encode(asReader(), beanClass);
  }

  @Override
  public DBDocumentImpl empty() {
    // Also forgets an excluded id, so getId returns null afterwards.
    mutate().clear();
    excludedId = null;
    return this;
  }

  /**
   * Each typed set wraps its value once and hands that node to setKV to place at the path.
   */
  @Override public Document set(FieldPath fp, Value v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, String v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, boolean v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, byte v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, short v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, int v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, long v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, float v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, double v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, BigDecimal v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, OTime v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, ODate v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, OTimestamp v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }
  @Override public Document set(FieldPath fp, OInterval v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }

  @Override
  public Document set(FieldPath fp, byte[] v) {
    return setKV(fp, KeyValueBuilder.initFrom(ByteBuffer.wrap(v)));
  }

  @Override
  public Document set(FieldPath fp, byte[] v, int off, int len) {
    // Only len bytes from off are copied: off 1 and len 2 take bytes 1 and 2.
    return setKV(fp, KeyValueBuilder.initFrom(ByteBuffer.wrap(Arrays.copyOfRange(v, off, off + len))));
  }

  @Override public Document set(FieldPath fp, ByteBuffer v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }

  @Override
  public Document set(FieldPath fp, Map<String, ? extends Object> v) {
    return setKV(fp, KeyValueBuilder.initFrom(v));
  }

  @Override public Document set(FieldPath fp, Document v) { return setKV(fp, KeyValueBuilder.initFrom(v)); }

  @Override
  public Document set(FieldPath fp, List<? extends Object> v) {
    return setKV(fp, KeyValueBuilder.initFrom(v));
  }

  @Override public Document setArray(FieldPath fp, boolean[] v) { return setKV(fp, KeyValueBuilder.initFromArray(v)); }
  @Override public Document setArray(FieldPath fp, byte[] v) { return setKV(fp, KeyValueBuilder.initFromArray(v)); }
  @Override public Document setArray(FieldPath fp, short[] v) { return setKV(fp, KeyValueBuilder.initFromArray(v)); }
  @Override public Document setArray(FieldPath fp, int[] v) { return setKV(fp, KeyValueBuilder.initFromArray(v)); }
  @Override public Document setArray(FieldPath fp, long[] v) { return setKV(fp, KeyValueBuilder.initFromArray(v)); }
  @Override public Document setArray(FieldPath fp, float[] v) { return setKV(fp, KeyValueBuilder.initFromArray(v)); }
  @Override public Document setArray(FieldPath fp, double[] v) { return setKV(fp, KeyValueBuilder.initFromArray(v)); }
  @Override public Document setArray(FieldPath fp, String[] v) { return setKV(fp, KeyValueBuilder.initFromArray(v)); }
  @Override public Document setArray(FieldPath fp, Object... v) { return setKV(fp, KeyValueBuilder.initFromArray(v)); }
  /**
   * Stores an explicit null node, so the field stays present with a null value, unlike delete.
   */
  @Override public Document setNull(FieldPath fp) { return setKV(fp, KeyValueBuilder.initFromNull()); }

  @Override
  public Document delete(FieldPath fp) {
    Validators.checkForArrayNotation(fp);
    // mutate() runs even when the path is missing, so the buffers are dropped either way.
    mutate();
    KeyValue node = this;
    FieldSegment seg = fp.getRootSegment();
    // Walks to the parent of the last segment; a missing part on the way ends the walk and nothing
    // is removed.
    for (; node != null && !seg.isLastPath(); seg = seg.getChild()) {
      node = child(node, seg);
    }
    if (node != null && child(node, seg) != null) {
      // Removing by index shifts later elements down: deleting a[1] from [x, y, z] leaves [x, z].
      if (seg.isIndexed()) {
        ((DBList) node).list.remove(seg.getIndexSegment().getIndex());
      } else {
        ((DBDocumentImpl) node).mutate().remove(seg.getNameSegment().getName());
      }
    }
    return this;
  }

  /**
   * Returns the node itself, or null when the path is missing.
   */
  @Override public Value getValue(FieldPath fp) { return getKeyValue(fp); }
  @Override public String getString(FieldPath fp) { return getAs(fp, KeyValue::getString); }
  @Override public boolean getBoolean(FieldPath fp) { return need(fp).getBoolean(); }
  @Override public Boolean getBooleanObj(FieldPath fp) { return getAs(fp, KeyValue::getBoolean); }
  @Override public byte getByte(FieldPath fp) { return need(fp).getByte(); }
  @Override public Byte getByteObj(FieldPath fp) { return getAs(fp, KeyValue::getByte); }
  @Override public short getShort(FieldPath fp) { return need(fp).getShort(); }
  @Override public Short getShortObj(FieldPath fp) { return getAs(fp, KeyValue::getShort); }
  @Override public int getInt(FieldPath fp) { return need(fp).getInt(); }
  @Override public Integer getIntObj(FieldPath fp) { return getAs(fp, KeyValue::getInt); }
  @Override public long getLong(FieldPath fp) { return need(fp).getLong(); }
  @Override public Long getLongObj(FieldPath fp) { return getAs(fp, KeyValue::getLong); }
  @Override public float getFloat(FieldPath fp) { return need(fp).getFloat(); }
  @Override public Float getFloatObj(FieldPath fp) { return getAs(fp, KeyValue::getFloat); }
  @Override public double getDouble(FieldPath fp) { return need(fp).getDouble(); }
  @Override public Double getDoubleObj(FieldPath fp) { return getAs(fp, KeyValue::getDouble); }
  @Override public BigDecimal getDecimal(FieldPath fp) { return getAs(fp, KeyValue::getDecimal); }
  @Override public OTime getTime(FieldPath fp) { return getAs(fp, KeyValue::getTime); }
  @Override public ODate getDate(FieldPath fp) { return getAs(fp, KeyValue::getDate); }
  @Override public OTimestamp getTimestamp(FieldPath fp) { return getAs(fp, KeyValue::getTimestamp); }
  @Override public ByteBuffer getBinary(FieldPath fp) { return getAs(fp, KeyValue::getBinary); }
  @Override public OInterval getInterval(FieldPath fp) { return getAs(fp, KeyValue::getInterval); }
  @Override public Map<String, Object> getMap(FieldPath fp) { return getAs(fp, KeyValue::getMap); }
  @Override public List<Object> getList(FieldPath fp) { return getAs(fp, KeyValue::getList); }
  @Override public DocumentReader asReader(FieldPath fp) { return getAs(fp, KeyValue::asReader); }
  /**
   * Built from asReader(), so it also works on a document that is still undecoded.
   */
  @Override public Map<String, Object> asMap() { return DocumentReaders.encode(asReader()); }

  /**
   * A document still in its serialized form is read from its buffers, family by family.
   */
  @Override
  public DocumentReader asReader() {
    CachedBuffer c = cachedBuffer;
    // Reads straight from the buffers only when nothing has decoded them yet, no projection paths
    // were given, insertion order need not be restored and at least one buffer exists; otherwise
    // the decoded tree is read.
    if (c == null || !c.needDOM || c.paths != null || c.insertionOrder || c.map.isEmpty()) {
      return super.asReader();
    }
    // !map.containsKey(ID) tells the reader that _id is excluded, in which case getId has supplied
    // the excluded id.
    return new DBDocumentReader(c.map, c.jsonPathMap, (KeyValue) getId(), !map.containsKey(ID),
        c.decodeTimestamp, c.preserveDeleteFlags);
  }

  @Override
  public Iterator<Map.Entry<String, Value>> iterator() {
    // Read-only: remove on this iterator throws UnsupportedOperationException; changes go through
    // set, put or delete.
    return Collections.<String, Value>unmodifiableMap(dom()).entrySet().iterator();
  }

  @Override public String asJsonString() { return asJsonString(JsonOptions.DEFAULT); }
  /**
   * toString gives the JSON text with default options.
   */
  @Override public String toString() { return asJsonString(); }

  /* ---- the same by field path string ---- */

  @Override public Document set(String fp, Value v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, String v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, boolean v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, byte v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, short v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, int v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, long v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, float v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, double v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, BigDecimal v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, OTime v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, ODate v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, OTimestamp v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, OInterval v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, byte[] v) { return set(FieldPath.parseFrom(fp), v); }

  @Override
  public Document set(String fp, byte[] v, int off, int len) {
    return set(FieldPath.parseFrom(fp), v, off, len);
  }

  @Override public Document set(String fp, ByteBuffer v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, Map<String, ? extends Object> v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, Document v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document set(String fp, List<? extends Object> v) { return set(FieldPath.parseFrom(fp), v); }
  @Override public Document setArray(String fp, boolean[] v) { return setArray(FieldPath.parseFrom(fp), v); }
  @Override public Document setArray(String fp, byte[] v) { return setArray(FieldPath.parseFrom(fp), v); }
  @Override public Document setArray(String fp, short[] v) { return setArray(FieldPath.parseFrom(fp), v); }
  @Override public Document setArray(String fp, int[] v) { return setArray(FieldPath.parseFrom(fp), v); }
  @Override public Document setArray(String fp, long[] v) { return setArray(FieldPath.parseFrom(fp), v); }
  @Override public Document setArray(String fp, float[] v) { return setArray(FieldPath.parseFrom(fp), v); }
  @Override public Document setArray(String fp, double[] v) { return setArray(FieldPath.parseFrom(fp), v); }
  @Override public Document setArray(String fp, String[] v) { return setArray(FieldPath.parseFrom(fp), v); }
  @Override public Document setArray(String fp, Object... v) { return setArray(FieldPath.parseFrom(fp), v); }
  @Override public Document setNull(String fp) { return setNull(FieldPath.parseFrom(fp)); }
  @Override public Document delete(String fp) { return delete(FieldPath.parseFrom(fp)); }
  @Override public Value getValue(String fp) { return getValue(FieldPath.parseFrom(fp)); }
  @Override public String getString(String fp) { return getString(FieldPath.parseFrom(fp)); }
  @Override public boolean getBoolean(String fp) { return getBoolean(FieldPath.parseFrom(fp)); }
  @Override public Boolean getBooleanObj(String fp) { return getBooleanObj(FieldPath.parseFrom(fp)); }
  @Override public byte getByte(String fp) { return getByte(FieldPath.parseFrom(fp)); }
  @Override public Byte getByteObj(String fp) { return getByteObj(FieldPath.parseFrom(fp)); }
  @Override public short getShort(String fp) { return getShort(FieldPath.parseFrom(fp)); }
  @Override public Short getShortObj(String fp) { return getShortObj(FieldPath.parseFrom(fp)); }
  @Override public int getInt(String fp) { return getInt(FieldPath.parseFrom(fp)); }
  @Override public Integer getIntObj(String fp) { return getIntObj(FieldPath.parseFrom(fp)); }
  @Override public long getLong(String fp) { return getLong(FieldPath.parseFrom(fp)); }
  @Override public Long getLongObj(String fp) { return getLongObj(FieldPath.parseFrom(fp)); }
  @Override public float getFloat(String fp) { return getFloat(FieldPath.parseFrom(fp)); }
  @Override public Float getFloatObj(String fp) { return getFloatObj(FieldPath.parseFrom(fp)); }
  @Override public double getDouble(String fp) { return getDouble(FieldPath.parseFrom(fp)); }
  @Override public Double getDoubleObj(String fp) { return getDoubleObj(FieldPath.parseFrom(fp)); }
  @Override public BigDecimal getDecimal(String fp) { return getDecimal(FieldPath.parseFrom(fp)); }
  @Override public OTime getTime(String fp) { return getTime(FieldPath.parseFrom(fp)); }
  @Override public ODate getDate(String fp) { return getDate(FieldPath.parseFrom(fp)); }
  @Override public OTimestamp getTimestamp(String fp) { return getTimestamp(FieldPath.parseFrom(fp)); }
  @Override public ByteBuffer getBinary(String fp) { return getBinary(FieldPath.parseFrom(fp)); }
  @Override public OInterval getInterval(String fp) { return getInterval(FieldPath.parseFrom(fp)); }
  @Override public Map<String, Object> getMap(String fp) { return getMap(FieldPath.parseFrom(fp)); }
  @Override public List<Object> getList(String fp) { return getList(FieldPath.parseFrom(fp)); }
  @Override public DocumentReader asReader(String fp) { return asReader(FieldPath.parseFrom(fp)); }

  /* ---- Map ---- */

  private Map<String, Object> view() {
    // A live Guava view that turns each KeyValue into its Java object on every access, without
    // copying the fields.
    return Maps.transformValues(dom(), KeyValue::getObject);
  }

  @Override public boolean isEmpty() { return dom().isEmpty(); }
  @Override public boolean containsKey(Object key) { return dom().containsKey(key); }
  /**
   * containsValue compares Java objects, so it converts and scans every field.
   */
  @Override public boolean containsValue(Object value) { return view().containsValue(value); }
  @Override public Object get(Object key) { return view().get(key); }

  @Override
  public Object put(String key, Object value) {
    // The value is wrapped with initFromObject; the old field's Java object is returned, or null
    // if there was none.
    KeyValue old = mutate().put(key, KeyValueBuilder.initFromObject(value).attach(false));
    return old == null ? null : old.getObject();
  }

  @Override
  public Object remove(Object key) {
    KeyValue old = mutate().remove(key);
    return old == null ? null : old.getObject();
  }

  @Override
  public void putAll(Map<? extends String, ? extends Object> m) {
    // Each entry goes through put, so each one is wrapped and attached in turn.
    for (Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
      put(e.getKey(), e.getValue());
    }
  }

  @Override
  public void clear() {
    // Same as empty(), so an excluded id is forgotten too.
    empty();
  }

  @Override public Set<String> keySet() { return view().keySet(); }
  @Override public Collection<Object> values() { return view().values(); }
  @Override public Set<Map.Entry<String, Object>> entrySet() { return view().entrySet(); }

  /**
   * Equal to a Map, or another Document, with equal fields.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // A Document that is not a Map is compared through its asMap(); a Map is compared directly
    // with the Java-object view.
    if (o instanceof Document && !(o instanceof Map)) {
      o = ((Document) o).asMap();
    }
    // Follows Map.equals on the Java objects, so the order of the fields does not matter.
    return o instanceof Map && view().equals(o);
  }

  /**
   * Hashes the same view as equals, so equal documents hash alike as the Map contract needs.
   */
  @Override public int hashCode() { return view().hashCode(); }
}
