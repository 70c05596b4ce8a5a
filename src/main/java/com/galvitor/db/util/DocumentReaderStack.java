/*
 * Turns nested JDK objects into an OJAI DocumentReader event stream by classifying each value into
 * an EventType and queueing events. A stack of JdkDocumentReader instances tracks the lists and
 * maps being walked. The enqueue methods add events to one queue whose head is the current event;
 * list and map values also push a child ListDocumentReader or MapDocumentReader that refers back
 * to this object. next() drops the head and, while the queue is empty, asks the reader on top of
 * the stack for more, returning null once the stack is empty. Field names come from the queue
 * head, while every value getter delegates to the top of the stack.
 */
package com.galvitor.db.util;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * This is intended to be extended by JDK-type DocumentReader implementations
 * whose events are enqueue'd from JDK Objects. What state does this keep?
 * <ol>
 * <li>A stack of document readers.
 * <li>A queue events (EventType + fieldName) which enables look head.
 * </ol>
 */
class DocumentReaderStack implements DocumentReader {
  /**
   * One queued reader event: its type plus the field name it was reached under, or null when it
   * has none, such as an array element.
   */
  private static class Event {
    public final EventType eventType;
    public final String fieldName;

    public Event(EventType eventType, String fieldName) {
      this.eventType = eventType;
      this.fieldName = fieldName;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("EventType(");
      sb.append(eventType);
      if (fieldName != null) {
        sb.append(", \"");
        sb.append(fieldName);
        sb.append('"');
      }
      sb.append(')');
      return sb.toString();
    }
  }

  /**
   * Events from every nesting level share this FIFO queue; its head is what getCurrentEvent and
   * getFieldName report.
   */
  private final Queue<Event> eventQueue = new LinkedList<>();

  protected EventType enqueue(EventType eventType, String fieldName) {
    eventQueue.add(new Event(eventType, fieldName));
    return eventType;
  }

  protected EventType enqueue(EventType eventType) {
    return enqueue(eventType, null /* fieldName */);
  }

  /**
   * A NULL placeholder becomes the current event, so getCurrentEvent returns NULL before the first
   * next(), and that call discards it.
   */
  public DocumentReaderStack() {
    enqueue(EventType.NULL);
  }

  /**
   * Maps an OJAI Value type to the event queued for it; ARRAY and MAP map to the START events
   * because containers open a nested reader.
   */
  private static final Map<Value.Type, EventType> typeToEventType = new ImmutableMap.Builder<Value.Type, EventType>()
        .put(Value.Type.ARRAY, EventType.START_ARRAY)
        .put(Value.Type.BINARY, EventType.BINARY)
        .put(Value.Type.BOOLEAN, EventType.BOOLEAN)
        .put(Value.Type.BYTE, EventType.BYTE)
        .put(Value.Type.DATE, EventType.DATE)
        .put(Value.Type.DECIMAL, EventType.DECIMAL)
        .put(Value.Type.DOUBLE, EventType.DOUBLE)
        .put(Value.Type.FLOAT, EventType.FLOAT)
        .put(Value.Type.INT, EventType.INT)
        .put(Value.Type.INTERVAL, EventType.INTERVAL)
        .put(Value.Type.LONG, EventType.LONG)
        .put(Value.Type.MAP, EventType.START_MAP)
        .put(Value.Type.NULL, EventType.NULL)
        .put(Value.Type.SHORT, EventType.SHORT)
        .put(Value.Type.STRING, EventType.STRING)
        .put(Value.Type.TIME, EventType.TIME)
        .put(Value.Type.TIMESTAMP, EventType.TIMESTAMP)
        .build();

  /**
   * Looked up by the value's exact class, then by its direct superclass; other List and Map values
   * are then matched by interface in enqueue.
   */
  private static final Map<Class<?>, EventType> classToEventType = new ImmutableMap.Builder<Class<?>, EventType>()
        .put(List.class, EventType.START_ARRAY)
        .put(ByteBuffer.class, EventType.BINARY)
        .put(Boolean.class, EventType.BOOLEAN)
        .put(Byte.class, EventType.BYTE)
        .put(ODate.class, EventType.DATE)
        .put(BigDecimal.class, EventType.DECIMAL)
        .put(Double.class, EventType.DOUBLE)
        .put(Float.class, EventType.FLOAT)
        .put(Integer.class, EventType.INT)
        .put(OInterval.class, EventType.INTERVAL)
        .put(Long.class, EventType.LONG)
        .put(Map.class, EventType.START_MAP)
        .put(Short.class, EventType.SHORT)
        .put(String.class, EventType.STRING)
        .put(OTime.class, EventType.TIME)
        .put(OTimestamp.class, EventType.TIMESTAMP)
        .build();

  protected EventType enqueue(Object value) {
    return enqueue((String) null /* fieldName */, value);
  }

  /**
   * Classifies value, queues its event and returns the chosen type. Lookup order: null gives NULL;
   * an OJAI Value goes through typeToEventType; any other object tries its exact class, then its
   * direct superclass, then the List and Map interfaces. For example, an ArrayList matches neither
   * ArrayList nor AbstractList and falls back to START_ARRAY. Unknown types throw
   * IllegalStateException.
   */
  protected EventType enqueue(String fieldName, Object value) {
    // get EventType
    EventType eventType;
    if (value == null) {
      eventType = EventType.NULL;
    } else if (value instanceof Value) {
      final Value.Type type = ((Value) value).getType();
      eventType = typeToEventType.get(type);
      if (eventType == null) {
        throw new IllegalStateException("no EventType found for Type " + type);
      }
    } else {
      final Class<?> clazz = value.getClass();
      eventType = classToEventType.get(clazz);
      // try a super class
      if (eventType == null) {
        final Class<?> superClazz = clazz.getSuperclass();
        eventType = classToEventType.get(superClazz);
      }
      if (eventType == null && value instanceof List) {
        eventType = EventType.START_ARRAY;
      } else if (eventType == null && value instanceof Map) {
        eventType = EventType.START_MAP;
      }
      if (eventType == null) {
        throw new IllegalStateException("no EventType found for class " + clazz.getName());
      }
    }

    //
    // Enqueue the appropriate information to the appropriate queue
    //
    if (eventType == EventType.START_ARRAY) {
      // Containers get a child reader over their contents, pushed together with their START event,
      // so later next() calls draw that container's events from it.
      final JdkDocumentReader jdr = new ListDocumentReader((List<Object>) value, this /* prev */);
      push(jdr, EventType.START_ARRAY, fieldName);
    } else if (eventType == EventType.START_MAP) {
      final JdkDocumentReader jdr = new MapDocumentReader((Map<String, Object>) value, this /* prev */);
      push(jdr, EventType.START_MAP, fieldName);
    } else {
      enqueue(eventType, fieldName);
    }

    return eventType;
  }

  /**
   * Readers for the lists and maps being walked; the top one is the innermost and answers every
   * value getter.
   */
  private final Stack<JdkDocumentReader> stack = new Stack<>();

  /**
   * Public form for callers that push a reader without queueing an event; passing null as
   * eventType skips the queueing.
   */
  public void push(JdkDocumentReader jdkDocReader, EventType eventType) {
    push(jdkDocReader, eventType, null /* fieldName */);
  }

  private void push(JdkDocumentReader jdkDocReader, EventType eventType, String fieldName) {
    stack.push(jdkDocReader);
    // If eventType is null then START_ARRAY or START_MAP hasn't been enqueued.
    if (eventType != null) {
      enqueue(eventType, fieldName);
    }
  }

  /**
   * Must balance an earlier push; popping an empty stack throws EmptyStackException.
   */
  public void pop() {
    stack.pop();
  }

  public EventType getCurrentEvent() {
    final Event event = eventQueue.peek();
    return event == null ? null : event.eventType;
  }

  @Override
  public EventType next() {

    // Discard the current event.
    eventQueue.poll();

    // Try to dequeue an event.
    while (true) {
      final Event event = eventQueue.peek();
      if (event != null) {
        return event.eventType;
      }

      if (stack.isEmpty()) {
        break;
      }

      // The current event queue is exhausted. Start dequeuing events from the
      // parent document reader, if there is one.
      final JdkDocumentReader jdr = stack.peek();
      // The loop ends only if this call queues at least one event or pops the stack; once the
      // stack is empty with nothing queued, null signals the end.
      jdr.next();
    }

    return null /* end EventType */;
  }

  @Override
  public DocumentReader skipChildren() {
    // Delegated to the innermost reader; like every value getter here, it throws
    // EmptyStackException when nothing has been pushed.
    return stack.peek().skipChildren();
  }

  @Override
  public int getArrayIndex() {
    return stack.peek().getArrayIndex();
  }

  @Override
  public ByteBuffer getBinary() {
    return stack.peek().getBinary();
  }

  @Override
  public boolean getBoolean() {
    return stack.peek().getBoolean();
  }

  @Override
  public byte getByte() {
    return stack.peek().getByte();
  }

  @Override
  public ODate getDate() {
    return stack.peek().getDate();
  }

  public int getDateInt() {
    return stack.peek().getDateInt();
  }

  @Override
  public BigDecimal getDecimal() {
    return stack.peek().getDecimal();
  }

  public int getDecimalPrecision() {
    return stack.peek().getDecimalPrecision();
  }

  public int getDecimalScale() {
    return stack.peek().getDecimalScale();
  }

  public ByteBuffer getDecimalValueAsBytes() {
    return stack.peek().getDecimalValueAsBytes();
  }

  public int getDecimalValueAsInt() {
    return stack.peek().getDecimalValueAsInt();
  }

  public long getDecimalValueAsLong() {
    return stack.peek().getDecimalValueAsLong();
  }

  @Override
  public double getDouble() {
    return stack.peek().getDouble();
  }

  @Override
  public String getFieldName() {
    // Unlike the value getters, the field name comes from the queue head, so it stays in step with
    // getCurrentEvent and is null for unnamed events.
    String fieldName = null;
    final Event event = eventQueue.peek();
    if (event != null) {
      fieldName = event.fieldName;
    }
    return fieldName;
  }

  @Override
  public float getFloat() {
    return stack.peek().getFloat();
  }

  @Override
  public int getInt() {
    return stack.peek().getInt();
  }

  @Override
  public OInterval getInterval() {
    return stack.peek().getInterval();
  }

  public int getIntervalDays() {
    return stack.peek().getIntervalDays();
  }

  public long getIntervalMillis() {
    return stack.peek().getIntervalMillis();
  }

  @Override
  public long getLong() {
    return stack.peek().getLong();
  }

  @Override
  public short getShort() {
    return stack.peek().getShort();
  }

  @Override
  public String getString() {
    return stack.peek().getString();
  }

  @Override
  public OTime getTime() {
    return stack.peek().getTime();
  }

  public int getTimeInt() {
    return stack.peek().getTimeInt();
  }

  @Override
  public OTimestamp getTimestamp() {
    return stack.peek().getTimestamp();
  }

  public long getTimestampLong() {
    return stack.peek().getTimestampLong();
  }

  @Override
  public boolean inMap() {
    return stack.peek().inMap();
  }
}
