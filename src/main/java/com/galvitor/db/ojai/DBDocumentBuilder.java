/*
 * Builds a document from OJAI's streaming builder calls by keeping a stack of open containers. The
 * first addNewMap creates the root; each later new map or array is attached to the container on
 * top and then pushed, and endMap or endArray pops it. Each scalar put or add wraps its value as a
 * KeyValue and hands it to the top container, which put treats as a map and add as a list. Many
 * overloads first turn their input into one typed form (raw bytes into ByteBuffer, unscaled
 * numbers into BigDecimal, epoch counts into OJAI date and time types) and delegate to it.
 */
package com.galvitor.db.ojai;

import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBList;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.db.rowcol.InsertContext;
import com.galvitor.db.rowcol.KeyValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Stack;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Builds a DBDocumentImpl. The document is opened with addNewMap() and closed with endMap(); put
 * methods fill the innermost open map and add methods the innermost open array.
 */
@API.Internal
public class DBDocumentBuilder implements DocumentBuilder {
  /**
   * Innermost open container on top; it is empty before the first addNewMap and again after the
   * root's endMap, and a put or add then makes peek throw EmptyStackException.
   */
  private final Stack<KeyValue> containers = new Stack<KeyValue>();
  /**
   * Set by the first addNewMap only; getDocument returns null before that.
   */
  private DBDocumentImpl root;

  /**
   * The top container must be a map; if an array is open the cast throws ClassCastException.
   */
  private DBDocumentBuilder putKV(String f, KeyValue v) {
    ((DBDocumentImpl) containers.peek()).put(f, v);
    return this;
  }

  /**
   * The top container must be an array; if a map is open the cast throws ClassCastException.
   */
  private DBDocumentBuilder addKV(KeyValue v) {
    ((DBList) containers.peek()).add(v);
    return this;
  }

  @Override public DocumentBuilder put(String f, boolean v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, String v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, byte v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, short v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, int v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, long v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, float v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, double v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, BigDecimal v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  /**
   * new BigDecimal(long) is exact with scale 0, e.g. 5 stays 5.
   */
  @Override public DocumentBuilder putDecimal(String f, long v) { return put(f, new BigDecimal(v)); }
  /**
   * new BigDecimal(double) keeps the exact binary value of the double, so 0.1 is stored as
   * 0.1000000000000000055511151231257827021181583404541015625, not as 0.1.
   */
  @Override public DocumentBuilder putDecimal(String f, double v) { return put(f, new BigDecimal(v)); }

  @Override
  public DocumentBuilder putDecimal(String f, int unscaled, int scale) {
    // The value is unscaled × 10^-scale: 12345 with scale 2 gives 123.45.
    return put(f, BigDecimal.valueOf(unscaled, scale));
  }

  @Override
  public DocumentBuilder putDecimal(String f, long unscaled, int scale) {
    return put(f, BigDecimal.valueOf(unscaled, scale));
  }

  @Override
  public DocumentBuilder putDecimal(String f, byte[] unscaled, int scale) {
    // The bytes are read as a big-endian two's-complement integer: {0x01, 0x00} with scale 1 is
    // 256 × 10^-1 = 25.6.
    return put(f, new BigDecimal(new BigInteger(unscaled), scale));
  }

  @Override public DocumentBuilder put(String f, byte[] v) { return put(f, ByteBuffer.wrap(v)); }

  @Override
  public DocumentBuilder put(String f, byte[] v, int offset, int length) {
    // Copies only the slice: offset 2 and length 3 take bytes 2, 3 and 4, and the stored buffer
    // starts at position 0.
    return put(f, ByteBuffer.wrap(Arrays.copyOfRange(v, offset, offset + length)));
  }

  @Override public DocumentBuilder put(String f, ByteBuffer v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, ODate v) { return putKV(f, KeyValueBuilder.initFrom(v)); }

  @Override
  public DocumentBuilder putDate(String f, int daysSinceEpoch) {
    // Days are counted from the epoch day, so 1 is the day after it.
    return put(f, ODate.fromDaysSinceEpoch(daysSinceEpoch));
  }

  @Override public DocumentBuilder put(String f, OTime v) { return putKV(f, KeyValueBuilder.initFrom(v)); }

  @Override
  public DocumentBuilder putTime(String f, int millisOfDay) {
    // Milliseconds are counted from midnight: 3,600,000 is one o'clock.
    return put(f, OTime.fromMillisOfDay(millisOfDay));
  }

  @Override public DocumentBuilder put(String f, OTimestamp v) { return putKV(f, KeyValueBuilder.initFrom(v)); }

  @Override
  public DocumentBuilder putTimestamp(String f, long timeMillis) {
    return put(f, new OTimestamp(timeMillis));
  }

  @Override public DocumentBuilder put(String f, OInterval v) { return putKV(f, KeyValueBuilder.initFrom(v)); }

  @Override
  public DocumentBuilder putInterval(String f, long durationInMs) {
    return put(f, new OInterval(durationInMs));
  }

  @Override
  public DocumentBuilder putInterval(String f, int months, int days, int milliseconds) {
    // Zeros go in the first and fourth slots of OInterval's constructor, so only months, days and
    // milliseconds carry a value.
    return put(f, new OInterval(0, months, days, 0, milliseconds));
  }

  @Override
  public DocumentBuilder putNewMap(String f) {
    // The map is attached to its parent before it is pushed, so the puts that follow fill it in
    // place and endMap only has to pop.
    DBDocumentImpl map = new DBDocumentImpl();
    putKV(f, map);
    containers.push(map);
    return this;
  }

  @Override
  public DocumentBuilder putNewArray(String f) {
    // Same attach-then-push order as putNewMap; the elements then arrive through the add methods.
    DBList list = new DBList(InsertContext.OpType.NONE);
    putKV(f, list);
    containers.push(list);
    return this;
  }

  @Override public DocumentBuilder putNull(String f) { return putKV(f, KeyValueBuilder.initFromNull()); }
  @Override public DocumentBuilder put(String f, Value v) { return putKV(f, KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder put(String f, Document v) { return putKV(f, KeyValueBuilder.initFrom(v)); }

  @Override
  public DocumentBuilder put(String f, Map<String, Object> v) {
    return putKV(f, KeyValueBuilder.initFrom(v));
  }

  /**
   * The next element added goes at this index; the gap is filled with nulls.
   */
  @Override
  public DocumentBuilder setArrayIndex(int index) {
    // Pads with nulls up to index so the next add lands there: with 2 elements, setArrayIndex(5)
    // adds 3 nulls and the next add becomes element 5. An index at or below the size adds nothing,
    // and the next add just appends.
    DBList list = (DBList) containers.peek();
    while (list.size() < index) {
      list.add(null);
    }
    return this;
  }

  @Override public DocumentBuilder add(boolean v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder add(String v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder add(byte v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder add(short v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder add(int v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder add(long v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder add(float v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder add(double v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder add(BigDecimal v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder addDecimal(long v) { return add(new BigDecimal(v)); }
  @Override public DocumentBuilder addDecimal(double v) { return add(new BigDecimal(v)); }

  @Override
  public DocumentBuilder addDecimal(int unscaled, int scale) {
    return add(BigDecimal.valueOf(unscaled, scale));
  }

  @Override
  public DocumentBuilder addDecimal(long unscaled, int scale) {
    return add(BigDecimal.valueOf(unscaled, scale));
  }

  @Override
  public DocumentBuilder addDecimal(byte[] unscaled, int scale) {
    // Same two's-complement reading as putDecimal: {0x01, 0x00} with scale 1 is 25.6.
    return add(new BigDecimal(new BigInteger(unscaled), scale));
  }

  @Override public DocumentBuilder add(byte[] v) { return add(ByteBuffer.wrap(v)); }

  @Override
  public DocumentBuilder add(byte[] v, int offset, int length) {
    return add(ByteBuffer.wrap(Arrays.copyOfRange(v, offset, offset + length)));
  }

  @Override public DocumentBuilder add(ByteBuffer v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder addNull() { return addKV(KeyValueBuilder.initFromNull()); }
  @Override public DocumentBuilder add(Value v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder add(Document v) { return addKV(KeyValueBuilder.initFrom(v)); }

  @Override
  public DocumentBuilder addNewArray() {
    DBList list = new DBList(InsertContext.OpType.NONE);
    addKV(list);
    containers.push(list);
    return this;
  }

  /**
   * The first call opens the document itself.
   */
  @Override
  public DocumentBuilder addNewMap() {
    DBDocumentImpl map = new DBDocumentImpl();
    // Once the root exists, a new map is an array element, so an array must be open on top.
    if (root == null) {
      root = map;
    } else {
      addKV(map);
    }
    containers.push(map);
    return this;
  }

  @Override public DocumentBuilder add(OTime v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder addTime(int millisOfDay) { return add(OTime.fromMillisOfDay(millisOfDay)); }
  @Override public DocumentBuilder add(ODate v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder addDate(int daysSinceEpoch) { return add(ODate.fromDaysSinceEpoch(daysSinceEpoch)); }
  @Override public DocumentBuilder add(OTimestamp v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder addTimestamp(long timeMillis) { return add(new OTimestamp(timeMillis)); }
  @Override public DocumentBuilder add(OInterval v) { return addKV(KeyValueBuilder.initFrom(v)); }
  @Override public DocumentBuilder addInterval(long durationInMs) { return add(new OInterval(durationInMs)); }

  @Override
  public DocumentBuilder endArray() {
    // Pops whatever is on top without checking its kind, so each end call must match the container
    // it closes.
    containers.pop();
    return this;
  }

  @Override
  public DocumentBuilder endMap() {
    containers.pop();
    return this;
  }

  /**
   * Returns the root as it stands, even while containers are still open.
   */
  @Override public Document getDocument() { return root; }
}
