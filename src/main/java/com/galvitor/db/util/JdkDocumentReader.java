package com.galvitor.db.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * A reader over a JDK container inside a DocumentReaderStack. Each next() either enqueues the
 * event of its next element into the stack or, at the end, the closing event and pops itself.
 * The getters read the element of the last event, a JDK object or a Value.
 */
abstract class JdkDocumentReader implements DocumentReader {
  protected final DocumentReaderStack prev;
  private final boolean map;
  protected Object current;
  // -1 before the first element
  protected int index = -1;
  // where this container sits, reported at its start event: in a map or at parentIndex of an array
  private final boolean parentInMap;
  private final int parentIndex;

  /**
   * A nested reader is made while the stack's queue is empty and the reader it is nested in is
   * still on top of the stack; the top-level container counts as in a map.
   */
  JdkDocumentReader(DocumentReaderStack prev, boolean map) {
    this.prev = prev;
    this.map = map;
    parentInMap = prev.getCurrentEvent() != null || prev.inMap();
    parentIndex = parentInMap ? -1 : prev.getArrayIndex();
  }

  private Object value() {
    return current instanceof Value ? ((Value) current).getObject() : current;
  }

  @Override public EventType getCurrentEvent() { return prev.getCurrentEvent(); }
  @Override public String getFieldName() { return prev.getFieldName(); }
  @Override public boolean inMap() { return index < 0 ? parentInMap : map; }

  @Override
  public int getArrayIndex() {
    if (!inMap()) {
      return index < 0 ? parentIndex : index;
    }
    throw new IllegalStateException("Not traversing an array!");
  }

  @Override public byte getByte() { return ((Number) value()).byteValue(); }
  @Override public short getShort() { return ((Number) value()).shortValue(); }
  @Override public int getInt() { return ((Number) value()).intValue(); }
  @Override public long getLong() { return ((Number) value()).longValue(); }
  @Override public float getFloat() { return ((Number) value()).floatValue(); }
  @Override public double getDouble() { return ((Number) value()).doubleValue(); }
  @Override public BigDecimal getDecimal() { return (BigDecimal) value(); }
  @Override public int getDecimalPrecision() { return getDecimal().precision(); }
  @Override public int getDecimalScale() { return getDecimal().scale(); }
  @Override public int getDecimalValueAsInt() { return getDecimal().intValueExact(); }
  @Override public long getDecimalValueAsLong() { return getDecimal().longValueExact(); }
  @Override public ByteBuffer getDecimalValueAsBytes() { return ByteBufs.decimalValueToBytes(getDecimal()); }
  @Override public boolean getBoolean() { return (Boolean) value(); }
  @Override public String getString() { return (String) value(); }
  @Override public long getTimestampLong() { return getTimestamp().getMillis(); }
  @Override public OTimestamp getTimestamp() { return (OTimestamp) value(); }
  @Override public int getDateInt() { return getDate().toDaysSinceEpoch(); }
  @Override public ODate getDate() { return (ODate) value(); }
  @Override public int getTimeInt() { return getTime().toTimeInMillis(); }
  @Override public OTime getTime() { return (OTime) value(); }
  @Override public OInterval getInterval() { return (OInterval) value(); }
  @Override public int getIntervalDays() { return getInterval().getDays(); }
  @Override public long getIntervalMillis() { return getInterval().getTimeInMillis(); }
  @Override public ByteBuffer getBinary() { return (ByteBuffer) value(); }
}
