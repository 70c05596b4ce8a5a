/*
 * Replays a document stored as one serialized buffer per column family as a stream of OJAI events.
 * The constructor builds an MCFTree from the field paths mapped to family ids: each path segment
 * becomes a node, and the family buffer is attached to the node of its last segment. next() and
 * nextEventWithTime() both run nextInternal. After the initial START_MAP it returns the _id, then
 * any deferred nextEvent or queued path maps, and otherwise calls dfsVisit. dfsVisit reads headers
 * through getNextType and moves into child nodes or back to parents as buffers end and maps close,
 * saving and restoring contexts on stackOfContext. Each returned event's payload is cached by
 * cacheCurrentValue, and the typed getters check processedEventType before returning it.
 */
package com.galvitor.db.ojai;

import com.galvitor.db.ControlInfo;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.rowcol.BigDecimalSizeDescriptor;
import com.galvitor.db.rowcol.ControlInfoImpl;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.KeyValueDeserializeHelper;
import com.galvitor.db.rowcol.SerializationContext;
import com.galvitor.db.rowcol.TimeAndUniq;
import com.galvitor.db.rowcol.TimeDescriptor;
import com.galvitor.db.rowcol.TimeDescriptor.TimeStampState;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.db.util.MCFTree;
import com.galvitor.db.util.MCFTree.Node;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Stack;

import org.ojai.DocumentReader.EventType;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.exceptions.DecodingException;
import org.ojai.exceptions.TypeException;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.ojai.util.Types;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@API.Internal
public class DBDocumentReader extends DBDocumentReaderBase {

  /**
   * Family id whose root-header timestamps are copied into baseRootTS; hasRootTS is true only when
   * the first family id equals it.
   */
  public static final int DefaultCFID = 1;

  /**
   * Field path to the id of the family holding that subtree; an entry with an empty path string
   * attaches its buffer at the root path.
   */
  private Map<FieldPath, Integer> jsonPathMap;
  /**
   * Family buffers are read through duplicates made by checkAndRetrieveBuffer, so reading never
   * moves the positions of these buffers.
   */
  private final Map<Integer /*cfId*/, ByteBuffer/*data*/> dataMap;
  /**
   * Advanced once, in runInit, to take the first family id; not used after that.
   */
  private Iterator<Entry<Integer/*cfId*/, ByteBuffer>> dataMapIterator;
  private boolean decodeTimestamp_ = false;
  private boolean preserveDeleteTime_ = false;
  /**
   * True only while an _id is still to be emitted; nextInternal clears it after returning the _id
   * event.
   */
  private boolean emitId;
  private KeyValue idValue;
  /**
   * Encoded from idValue on the first getIdData call and reused after that.
   */
  private ByteBuffer idBuffer;

  /*
  ** Tree built from the json paths of the column families; each node may
  ** hold the serialized buffer of a column family.
  */
  private MCFTree treeMap;
  
  /*
  ** Node of the tree currently being traversed.
  */
  private MCFTree.Node currentNode = null;

  /*
  ** Indicates whether the entire doc has been visited.
  */
  private boolean doneWithAll = false;
  
  /*
  ** Path of the root node
  */
  private String DEFAULT_PATH = "";
  
  /**
   * Set when initializeCurrentNode descends by a non-empty segment; a later dfsVisit pass that
   * reaches its end renames the top map to the current node's name and then clears the flag.
   */
  private boolean replaceTopMapFieldName = false;

  /*
  ** Id of the first column family in the data map.
  */
  private int currentCFId;

  /*
   ** JSON Path Queue.
   */
  private Queue<ContainerContext> pathQueue;

  /*
   ** Serialization context for the bytes buffer
   */
  private SerializationContext context;

  /*
   ** Bytes buffer (a row per CF)
   */
  private ByteBuffer rowBuf = null;

  /**
   * Holds every fixed-size payload, including the raw bits of FLOAT and DOUBLE; currentObjValue
   * holds strings, binary data, the _id object and the lazily built decimal.
   */
  private long currentLongValue = 0;
  private Object currentObjValue = null;

  /**
   * Parts of the current DECIMAL, read when its event is returned; getDecimal builds the
   * BigDecimal from them only when asked.
   */
  private int decimalScale;
  private int decimalPrecision;
  private byte[] decimalUnscaledValue;

  /**
   * Slots 0, 1 and 2 hold create, update and delete time; rootTS and rootTSState follow the latest
   * root header of any family, while baseRootTS is filled only for DefaultCFID.
   */
  private TimeAndUniq[] baseRootTS = null;
  private TimeAndUniq[] rootTS = null;
  private TimeDescriptor.TimeStampState[] rootTSState = null;
  
  /**
   * A null type in currentEvent means nothing is pending and the next call must read; nextEvent
   * holds an event deferred from a restored parent context; processedEventType is the last event
   * returned, which the getters check.
   */
  private EventTypeWithTime currentEvent = null;
  private EventTypeWithTime nextEvent = null;
  private EventType processedEventType = null;

  /**
   * stackOfContext saves a parent family's context while a child family buffer is read;
   * containerStack mirrors the open maps and arrays; currentContainer caches the top of
   * containerStack.
   */
  private Stack <MCFContext> stackOfContext;
  private Stack <ContainerContext> containerStack;
  private ContainerContext currentContainer;

  /**
   * Index 0 is the key length, used to read the field name; index 1 is the value length, used for
   * strings, binary data, variable-length longs and the boolean flag.
   */
  private int[] keyValueSize;
  private String fieldName;

  /**
   * Count of open maps, starting at 1 for the root map; it is compared with node levels to decide
   * whether a parent map is still open.
   */
  private int mapLevel;
  
  static final Logger LOG = LoggerFactory.getLogger(DBDocumentReader.class);
  
  /**
   * Same as the full constructor with timestamp decoding and delete-time preservation off.
   */
  public DBDocumentReader(Map<Integer /*cfId*/, ByteBuffer /*data*/> data,
      Map<FieldPath, Integer> pathMap, KeyValue _id, boolean excludeId) {
    this(data, pathMap, _id, excludeId, false, false);
  }
  
  /**
   * The order of steps matters: runInit must read the first family id before initializeCurrentNode
   * follows that family's paths, and initMCFTree must build the tree before the root node can be
   * searched.
   */
  public DBDocumentReader(Map<Integer /*cfId*/, ByteBuffer /*data*/> data,
      Map<FieldPath, Integer> pathMap, KeyValue _id, boolean excludeId,
      boolean decodeTimestamp, boolean preserveDeleteTime) {
    /*
    ** Initialize all the paths and the maps
    */
    jsonPathMap = pathMap;
    dataMap = data;
    dataMapIterator = dataMap.entrySet().iterator();
    idValue = _id;
    // A null _id, or excludeId set, means no _id event is ever produced.
    emitId = !excludeId && _id != null;
    decimalPrecision = 0;
    decimalScale = 0;
    decimalUnscaledValue = null;
    decodeTimestamp_ = decodeTimestamp;
    preserveDeleteTime_ = preserveDeleteTime;

    runInit();
    initMCFTree();
    
    /*
    ** Set the current node to start at the DEFAULT_PATH - i.e. the root node
    */
    currentNode = treeMap.search(0, DEFAULT_PATH);
    
    /*
    ** Initialize and start the traversals
    */
    initializeCurrentNode();
  }

  /**
   * A null buffer passes through as null. ByteBuffer.duplicate gives an independent position over
   * shared content but resets the byte order, so the original order is applied again before the
   * little-endian check, which throws DecodingException on failure.
   */
  private ByteBuffer checkAndRetrieveBuffer(ByteBuffer buff) {
    if (buff == null) {
      return null;
    }
    ByteBuffer b = buff.duplicate().order(buff.order());
    if (b.order() != ByteOrder.LITTLE_ENDIAN) {
      throw new DecodingException("Byte order of serialized buffer must be little endian.");
    }
    return b;
  }
  
  /*
  ** Move the current node down the json paths of the current CF.
  */
  private void initializeCurrentNode() {
    // get the data buffer for the cf
    for (Map.Entry<FieldPath, Integer> jsonPaths : jsonPathMap.entrySet()) {
      // Only paths stored in the first family are followed; paths of other families are reached
      // later by dfsVisit.
      if (currentCFId == jsonPaths.getValue()) {        
        Iterator<FieldSegment> fieldIter = jsonPaths.getKey().iterator();
        String fieldKey;
        
        while (fieldIter.hasNext()) {
          fieldKey = fieldIter.next().getNameSegment().getName();
          // Empty segments leave the node where it is; each non-empty segment moves one child down
          // and sets replaceTopMapFieldName.
          if (!fieldKey.isEmpty()) {
            currentNode = currentNode.findChild(fieldKey);
            replaceTopMapFieldName = true;
          }
          // While the node reached has no buffer, a named MAP context is queued for nextInternal
          // to open. Example: first family at "a.b" with its buffer on node b: segment a queues
          // MAP "a", segment b sets rowBuf and queues nothing.
          rowBuf = currentNode.getBuffer();
          if (rowBuf == null) {
            pathQueue.add(new ContainerContext(Value.Type.MAP, fieldKey));
          }
        }
      }
    }
  }
  
  /*
  ** Initialize the data structures of the reader.
  */
  private void runInit() {
    // get the id of the first column family in the data map
    if (dataMap != null) {
      // Iterator.next throws NoSuchElementException when dataMap is empty.
      currentCFId = dataMapIterator.next().getKey();
    }

    // Level 1 matches the root MAP context pushed below and the START_MAP set as the first event.
    mapLevel = 1;
    context = new SerializationContext();
    context.setNewRecord(true);
    context.setDecodeTimestamp(decodeTimestamp_);
    context.setPreserveDeleteTime(preserveDeleteTime_);
    containerStack = new Stack <ContainerContext>();

    // The first next() returns this START_MAP without touching any buffer.
    currentEvent = new EventTypeWithTime(EventType.START_MAP);
    currentContainer = containerStack.push(new ContainerContext(Value.Type.MAP));

    stackOfContext = new Stack <MCFContext>();
    pathQueue = new LinkedList <ContainerContext>();
    
  }

  /*
  ** Initialize the multi-column family traversal tree data structure.
  */
  private void initMCFTree() {

    // For a non-root path such as "a.b" with mapLevel 1, node "a" is inserted at level 2 under "",
    // node "b" at level 3 under "a", and the buffer is attached to "b" at level 1+2=3.
    treeMap = new MCFTree();

    for (Map.Entry<FieldPath, Integer> jsonPaths : jsonPathMap.entrySet()) {
      FieldPath p = jsonPaths.getKey();
      // Root-path entries get their buffer even when it is null, unlike the check below for other
      // paths.
      if (p.asPathString().isEmpty()) {
        ByteBuffer buff = checkAndRetrieveBuffer(dataMap.get(jsonPaths.getValue()));
        treeMap.addBuffer(mapLevel, p.asPathString(), buff);
        continue;
      }
      ByteBuffer cfBuffer = checkAndRetrieveBuffer(dataMap.get(jsonPaths.getValue()));

      /* 
      ** Skip paths whose column family has no data.
      */
      if (cfBuffer == null) {
        continue;
      }
      
      Iterator<FieldSegment> iter = p.iterator();
      String parent = DEFAULT_PATH;
      int i = 0;
      while (iter.hasNext()) {
        String currentKey = iter.next().getNameSegment().getName();
        try {
          // Parents are named only by the previous segment. If an insert throws, i and parent stay
          // the same, so later segments and the buffer attach to the last inserted node.
          treeMap.insertNode(mapLevel + i + 1, currentKey, parent, null);
          i++;
          parent = currentKey;
        } catch (Exception e) {
          System.err.println("Error processing JSON paths : " + e.getMessage());
        }
      }
      treeMap.addBuffer(mapLevel + i, parent, cfBuffer);
    }
  }
 
  /*
  ** Return the first unvisited child of the current node, if any.
  */
  private Node childrenToVisit() {
    // Returns null when the node is more than one level above the open-map depth; for example, a
    // node at level 1 with mapLevel 3 has nothing to visit.
    if (currentNode.getLevel() < (mapLevel - 1)) {
      return null;
    }
    Map<String, Node> children = currentNode.getChildren();
    if (children != null) {
      // Children are tried in the children map's iteration order; visited ones are skipped.
      for (Entry<String, Node> c : children.entrySet()) {
        Node n = c.getValue();
        if (!n.isVisited()) {
          return n;
        }
      }
    }
    return null;
  }

  /*
  ** Switch to the CF buffer of the current node with a fresh serialization context.
  */
  private boolean moveToChildNode(EventTypeWithTime lEvent, boolean pushSerializationContext, boolean getType) {
    // The fresh context has newRecord set so the child's buffer is decoded from its root header.
    // With getType set, the first header is read at once; a null type means the child buffer holds
    // no fields, and a pushed parent context is popped back before false is returned.
    SerializationContext newContext = new SerializationContext();
    newContext.setNewRecord(true);
    newContext.setDecodeTimestamp(decodeTimestamp_);
    newContext.setPreserveDeleteTime(preserveDeleteTime_);
    
    if (pushSerializationContext) {
      // Saves the parent's context together with lEvent so retrievePreviousCFContext can resume
      // the parent buffer later.
      stackOfContext.push(new MCFContext(context, lEvent));
    }
    context = newContext;
    rowBuf = currentNode.getBuffer();
    
    if (getType) {
      getNextType();
      if ((currentEvent.getType() == null)) {
        if (pushSerializationContext) {
          retrievePreviousCFContext(currentEvent);
        }
        return false;
      }
    }
    return true;
  }
  
  /*
  ** Pop up back to the parent node.
  */
  private void moveToParentNode() {
    // Marking the node visited stops childrenToVisit from returning it again; the parent is found
    // by level and name, and dfsVisit treats a null result as the end of the tree.
    currentNode.setVisited();
    currentNode = treeMap.search(currentNode.getLevel() - 1, currentNode.getParent());
  }

  /**
   * Only acts when a START_MAP is pending: the top MAP context is replaced by one named fieldName,
   * so the matching END_MAP reports the node's name; a non-map on top throws
   * IllegalStateException.
   */
  private void fixFieldNameInStack() {
    if (currentEvent.getType() == EventType.START_MAP) {
      // Replace the top of stack with the current field name
      ContainerContext lastContext = containerStack.pop();
      if (!lastContext.isMap()) {
        throw new IllegalStateException("Expected map context");
      }
      containerStack.push(new ContainerContext(Value.Type.MAP, fieldName));
    }
  }
  
  /**
   * Each call after the traversal is finished closes one container, reporting it as END_MAP with
   * its name; once the stack is empty, currentEvent stays null and next() returns null.
   */
  private void emptyContainerStack() {
    if (!containerStack.empty()) {
      ContainerContext c = containerStack.pop();
      currentEvent.setType(EventType.END_MAP);
      fieldName = c.getFieldName();
      mapLevel--;
    }
  }
  
  private boolean processChildNode(Node child) {
    // A copy is needed because getNextType changes currentEvent in place; the copy is restored if
    // the child turns out to be empty.
    EventTypeWithTime savedCurrentEvent = new EventTypeWithTime();
    savedCurrentEvent.setTypeAndCudTime(currentEvent.getType(), currentEvent.getCudTime(), currentEvent.getCudTimeState()); 
    Node savedCurrentNode = currentNode;
    // The parent's map is opened again unless it is still open after an earlier child.
    boolean reopen = mapLevel == currentNode.getLevel();
    currentNode = child;
    if (reopen) {
      mapLevel++;
      containerStack.push(new ContainerContext(Value.Type.MAP, fieldName));
    }
    // A child with a buffer is entered without saving the parent context. On data, its first
    // header has already been read as START_MAP, and the pushed context is renamed to the child.
    if (currentNode.hasBuffer()) {
      boolean childHasData = moveToChildNode(null, false, true);
      if (childHasData) {
        fieldName = currentNode.getFieldName();
        fixFieldNameInStack();
      } else {
        // An empty child undoes the reopened map, restores the node and event, and is marked
        // visited so the caller's loop moves on to the next sibling.
        if (reopen) {
          fieldName = containerStack.pop().getFieldName();
          mapLevel--;
        }
        currentNode = savedCurrentNode;
        currentEvent = savedCurrentEvent;
        child.setVisited();
      }
      return childHasData;
    }
    // A child without a buffer is a plain intermediate map: START_MAP under its name is returned,
    // and its own children are visited later.
    currentEvent.setType(EventType.START_MAP);
    fieldName = currentNode.getFieldName();
    return true;
  }

  /**
   * Returns null when nothing is saved; dfsVisit reads that as being back at the root. rowBuf is
   * taken again from currentNode, and the saved event is copied into lEvent when one is given.
   */
  private MCFContext retrievePreviousCFContext(EventTypeWithTime lEvent) {
    if (stackOfContext.isEmpty()) {
      return null;
    }
    MCFContext m = stackOfContext.pop();
    context = m.context;
    rowBuf = currentNode.getBuffer();
    if (lEvent != null) {
      lEvent.setTypeAndCudTime(m.lastEvent.getType(), m.lastEvent.getCudTime(), m.lastEvent.getCudTimeState());
    }
    return m;
  }

  /**
   * Null and "" count as the same name: fieldNameEquals(null, "") is true, and
   * fieldNameEquals("a", null) is false.
   */
  private static boolean fieldNameEquals(String fn1, String fn2) {
    boolean fn1IsEmpty = (fn1 == null || fn1.equals(""));
    boolean fn2IsEmpty = (fn2 == null || fn2.equals(""));
    if (fn1IsEmpty && fn2IsEmpty) {
      return true;
    }
    if (fn1IsEmpty && !fn2IsEmpty) {
      return false;
    }
    if (!fn1IsEmpty && fn2IsEmpty) {
      return false;
    }
    return fn1.equals(fn2);
  }
  
  /**
   * Has three cases: after the whole tree, it closes the remaining containers; with the buffer
   * exhausted, it visits children or climbs; otherwise it reads one header and handles map
   * boundaries that cross into tree nodes.
   */
  private void dfsVisit() {
    /*
    ** If tree traversals are done, empty the container stack
    */
    if (doneWithAll) {
      emptyContainerStack();
      return;
    }
    Node child = null;
    
    /*
    ** If the current buffer is exhausted, visit the remaining children or
    ** move back up to the parent.
    */
    if (rowBuf.hasRemaining() == false) {
      boolean childHasData = false;
      // Tries children in turn until one has data; processChildNode marks empty ones visited so
      // the loop cannot return them twice.
      while (!childHasData && (child = childrenToVisit()) != null) {      
        childHasData = processChildNode(child);
      }

      if (child == null) {
        /*
        ** No child left to traverse
        */
        moveToParentNode();
        if (currentNode != null) {
          // A parent with a buffer resumes the context saved when its child was entered. A parent
          // without one leaves rowBuf exhausted, so the recursive call climbs again.
          if (currentNode.hasBuffer()) {
            retrievePreviousCFContext(null);
          }
        } else {
          doneWithAll = true;
        }
        dfsVisit();
      }
      return;
    }
    /*
    ** Read the next field from the current buffer.
    */
    getNextType();
    if (currentEvent.getType() == EventType.START_MAP) {
      // Maps inside arrays are returned as they are; only map fields can match child nodes.
      if (!inMap()) {
        return;
      }
      /*
      ** If the fieldName is equal, "a.b.c", the actual buffer is in the level "c"
      ** node.
      */
      Node childNode = currentNode.findChild(getFieldName());
      if (childNode != null) {
        currentNode = childNode;
        if (currentNode.hasBuffer()) {
          moveToChildNode(null, true, false);
          fieldName = childNode.getFieldName();
        }
        return;
      } 
    } else if (currentEvent.getType() == EventType.END_MAP) {
      // After a map closes, the unvisited children of the current node are opened before anything
      // else; the loop goes on only while a child's buffer proves empty.
      boolean nextNodeIsEmpty = true;
      while (nextNodeIsEmpty) {        
        /*
        ** Find the next level node that needs to be traversed.  Make the
        ** next node current
        */
        Node nextNode = childrenToVisit();
        if (nextNode != null) {
          currentNode = nextNode;
          containerStack.push(new ContainerContext(Value.Type.MAP, fieldName));
          // A child node's content is map fields, so the next header must not be decoded as an
          // array element.
          context.setIsArrayElement(false);
          /*
          ** If the child node has a buffer, switch to its CF.  Otherwise push a
          ** dummy MCFContext and send back a START_MAP.
          */
          if (currentNode.hasBuffer()) {
            boolean childHasData = moveToChildNode(currentEvent, true, true);
            if (childHasData) {
              // reset field name
              fieldName = currentNode.getFieldName();
              fixFieldNameInStack();
              return;
            }
          } else {
            currentNode.setVisited();
            stackOfContext.push(new MCFContext(context, currentEvent));
            // The closed map was opened again above, its level kept; as in processChildNode, the
            // level of a map without a buffer is raised by its child's buffer.
            currentEvent.setType(EventType.START_MAP);
            fieldName = currentNode.getFieldName();
            break;
          }
        } else {
          /*
          ** Leaving the current map level.
          */
          mapLevel--;
          
          // The node is deeper than the open maps and its whole subtree is done, so the walk
          // climbs; the top container is popped only when it is the parent's own map context,
          // checked by stack depth and name.
          if (currentNode.getLevel() > mapLevel) {
            // Also check that this subtree has been visited.
            if (currentNode.isSubtreeVisited()) {
              moveToParentNode();
              if ((currentNode.getLevel() == (containerStack.size() - 1)) && 
                  fieldNameEquals(currentNode.getFieldName(), containerStack.peek().getFieldName())) {
                containerStack.pop();
              }
              Node c = null;
              boolean childHasData = false;
              while (!childHasData && (c = childrenToVisit()) != null) {
                childHasData = processChildNode(c);
              }
              // With no sibling left and a parent buffer, the saved context resumes. Below the
              // root, its saved event is deferred into nextEvent, which nextInternal returns on
              // the call after this END_MAP, and the map count drops once more.
              if ((c == null) && currentNode.hasBuffer()) {
                MCFContext m = retrievePreviousCFContext(null);
                /*
                ** If m is null, then it means this is the top most root, 
                ** don't set the next to be END_MAP
                */
                if (m != null && !currentNode.isRoot()) {
                  nextEvent = m.lastEvent;
                  mapLevel--;
                }
              }
            }
          }
          break;
        }
      } // end of while loop
    }
    // Only a pending START_MAP is renamed, because fixFieldNameInStack ignores other events.
    if (replaceTopMapFieldName == true) {
      fieldName = currentNode.getFieldName();
      fixFieldNameInStack();
      replaceTopMapFieldName = false;
    }
  }

  private void getNextType() {
    // Refreshed before decoding so inMap and the index updates below refer to the enclosing
    // container, not one pushed for this header.
    updateCurrentContainer();
    boolean isRoot = context.isRoot();

    /*
    ** Deserialize the next key/value header from the buffer into the context.
    */
    KeyValueDeserializeHelper.deserializeWithoutKeyValue(context, rowBuf);
    if (isRoot) {
      TimeAndUniq[] ctxBaseCudTime = context.getBaseCudTime();
      TimeDescriptor.TimeStampState[] ctxBaseCudTimeState = context.getBaseCudTimeState();
      // rootTS is allocated at the first root header and updated in place afterwards. baseRootTS
      // is built only once, and only when the first family is DefaultCFID; a NOT_SET or NOT_VALID
      // state leaves its slot null.
      if (rootTS == null) {
        rootTS = new TimeAndUniq [3];
        rootTSState = new TimeDescriptor.TimeStampState [3];
        for (int i = 0; i < 3; i++) {
          rootTS[i] = new TimeAndUniq(ctxBaseCudTime[i]);
          rootTSState[i] = ctxBaseCudTimeState[i];
        }
        if (currentCFId == DefaultCFID) {
          baseRootTS = new TimeAndUniq[3];
          
          // create time
          TimeStampState createTimeState = ctxBaseCudTimeState[0];
          switch (createTimeState) {
            case NOT_SET:
            case NOT_VALID:
              baseRootTS[0] = null;
              break;
            case VALID_WITH_REFTIME:
            case VALID_WITH_EXTERNAL_TIME:
              baseRootTS[0] = new TimeAndUniq(
                  ctxBaseCudTime[0]);
              break;
          }
          // update time
          TimeStampState updateTimeState = ctxBaseCudTimeState[1];
          switch (updateTimeState) {
            case NOT_SET:
            case NOT_VALID:
              baseRootTS[1] = null;
              break;
            case VALID_WITH_REFTIME:
            case VALID_WITH_EXTERNAL_TIME:
              baseRootTS[1] = new TimeAndUniq(
                  ctxBaseCudTime[1]);
              break;
          }
          // delete time
          TimeStampState deleteTimeState = ctxBaseCudTimeState[2];
          switch (deleteTimeState) {
            case NOT_SET:
            case NOT_VALID:
              baseRootTS[2] = null;
              break;
            case VALID_WITH_REFTIME:
            case VALID_WITH_EXTERNAL_TIME:
              baseRootTS[2] = new TimeAndUniq(ctxBaseCudTime[2]);
              break;
          }
        }
      } else {
        for (int i = 0; i < 3; i++) {
          rootTS[i].setTime(ctxBaseCudTime[i]);
          rootTSState[i] = ctxBaseCudTimeState[i];
        }
      }
    }
    
    Value.Type t = context.getType();
    /*
    ** Handle the type == null:
    **   (1) We are at closure of a container.  If the stack is not empty and this
    **       is not the root, the container is popped off the stack instead.
    **   (2) Otherwise, return the null event.
    */
    if (t == null) {
      // A null type closes the innermost container. Right after the root header of a family
      // below the root it instead means that buffer is empty, and a null event is returned.
      if (!containerStack.isEmpty()) {
        if (!isRoot || currentNode.isRoot()) {
          ContainerContext lastContainer = containerStack.pop();
          // On a closure of a map, return END_MAP.
          if (lastContainer.isMap()) {
            currentEvent.setTypeAndCudTime(EventType.END_MAP, null, null);
            fieldName = lastContainer.getFieldName();
          } else {
            // The last known container was an array.
            currentEvent.setTypeAndCudTime(EventType.END_ARRAY, null, null);
          }
        } else {
          currentEvent.setType(null);
        }
      } else {
        currentEvent.setType(null);
      }
      // Resetting the array flag from the new top container makes the next header decode as a map
      // field or as an array element, as appropriate.
      if (!containerStack.isEmpty()) {
        context.setIsArrayElement(!containerStack.peek().isMap());
      }
      updateCurrentContainer();
      return;
    }

    // The cud times move into the event and are then cleared from the context, so they do not
    // carry over to the next header.
    keyValueSize = context.getKeyValueSize();
    currentEvent.setTypeAndCudTime(Types.getEventTypeForType(t), context.getCudTime(), context.getCudTimeState());
    context.clearCudTimeAndStates();

    if (inMap()) {
      // Reading the key advances rowBuf to the value bytes that cacheCurrentValue consumes.
      fieldName = Bytes.toString(rowBuf, keyValueSize[0]);
    } else if (context.isAbsoluteIndex()) {
        // An absolute index sets the position and its time directly; otherwise the array's index
        // is advanced from the previous element.
        currentContainer.setIndex(context.getArrayIndex());
        currentContainer.setIndexTimeUniq(context.getArrayIndexTime());
    } else {
        currentContainer.incrementIndex();
        currentContainer.clearIndexTimeUniq();
    }
    
    // Containers are pushed after the key is read, so a map is named by its own field; mapLevel
    // counts maps only, not arrays.
    if (t == Value.Type.MAP) {
      context.setIsArrayElement(false);
      mapLevel++;
      containerStack.push(new ContainerContext(Value.Type.MAP, fieldName));
    } else if (t == Value.Type.ARRAY) {
      context.setIsArrayElement(true);
      containerStack.push(new ContainerContext(Value.Type.ARRAY));
    }
  }

  /**
   * Reads the size descriptor byte, the unscaled size, the precision, the scale and the unscaled
   * bytes in sequence, so this order must match the serialized layout.
   */
  private void cacheBigDecimalComponents() {
    byte sizeDesc = rowBuf.get();
    int unscaledValueSize = BigDecimalSizeDescriptor.getBigDecimalUnscaledValueSize(
        sizeDesc, rowBuf);
    decimalPrecision = BigDecimalSizeDescriptor.getBigDecimalPrecision(sizeDesc,
        rowBuf);
    decimalScale = BigDecimalSizeDescriptor.getBigDecimalScale(sizeDesc, rowBuf);
    decimalUnscaledValue = BigDecimalSizeDescriptor.getBigDecimalUnscaledValue(
        unscaledValueSize, rowBuf);
  }

  /**
   * Consumes the value bytes so that rowBuf sits at the next header. BOOLEAN reads nothing,
   * because its value is the nonzero value length. Container and end events fall to the default
   * case and read nothing.
   */
  private void cacheCurrentValue(EventType eventType) {

    processedEventType = eventType;
    switch (eventType) {
    case BOOLEAN:
      if (keyValueSize[1] != 0)
        currentLongValue = 1;
      else
        currentLongValue = 0;
      break;
    case STRING:
      currentObjValue = Bytes.toString(rowBuf, keyValueSize[1]);
      break;
    case BYTE:
      currentLongValue = rowBuf.get();
      break;
    case SHORT:
      currentLongValue = rowBuf.getShort();
      break;
    case FLOAT:
    case INT:
      currentLongValue = rowBuf.getInt();
      break;
    case DOUBLE:
    case LONG:
      currentLongValue = rowBuf.getLong();
      break;
    case DECIMAL:
      cacheBigDecimalComponents();
      // Cleared so getDecimal builds a fresh BigDecimal for each DECIMAL event, rather than
      // returning the previous one.
      currentObjValue = null;
      break;
    case DATE:
    case TIME:
    case TIMESTAMP:
    case INTERVAL:
      currentLongValue = KeyValueDeserializeHelper.deserializeVarLong(keyValueSize[1], rowBuf);
      break;
    case BINARY: {
        // Copied into a new array, so the returned buffer does not share storage with the family
        // buffer.
        byte[] bytes = new byte[keyValueSize[1]];
        rowBuf.get(bytes);
        ByteBuffer b = ByteBuffer.wrap(bytes);
        currentObjValue = b;
      }
      break;
    default:
      break;
    }
  }

  @API.Internal
  public EventType nextEventWithTime(EventTypeWithTime etwt) {
    // Same as next(), but also copies the event's cud time and state into etwt.
    return nextInternal(etwt);
  }
  
  /* ***************************************************************************************************************
   ********************************** DB Document Reader Iterators ****************************************************
   ***************************************************************************************************************/
  
  /**
   * If the current event for this reader is null (either because this is the
   * beginning of row or because we processed all of the bytes belonging to the
   * last stream), go through the byte stream and cue processing appropriate
   * operations.
   */
  @Override
  public EventType next() {
    return nextInternal(null);
  }

  private EventType nextInternal(EventTypeWithTime etwt) {
    EventType et;

    // A non-null type is an event prepared earlier, such as the initial START_MAP or a child's
    // START_MAP; the order checked below is _id, then nextEvent, then queued path maps, then the
    // buffers.
    if (currentEvent.getType() == null) {
      if (emitId) {
        fieldName = "_id";
        et = Types.getEventTypeForType(idValue.getType());
        processedEventType = et;
        currentObjValue = idValue.getObject();
        emitId = false;
        return et;
      }

      if (nextEvent != null) {
        if (nextEvent.getType() == EventType.END_MAP) {
          // The map count is compared with the stack depth; when the stack is deeper, the popped
          // context's name goes with the deferred END_MAP.
          if (containerStack.size() > mapLevel) {
            ContainerContext ctxt = containerStack.pop();
            fieldName = ctxt.getFieldName();
          }
        }
        currentEvent = nextEvent;
        nextEvent = null;
      } else if (!pathQueue.isEmpty()) {
        // Queued path maps are opened one per call and counted in mapLevel like any other map.
        containerStack.push(pathQueue.remove());
        mapLevel++;
        currentEvent.setType(EventType.START_MAP);
        fieldName = containerStack.peek().getFieldName();
      } else {
        dfsVisit();
      }
    }
    
    et = currentEvent.getType();
    if (etwt != null) {
      etwt.setTypeAndCudTime(et, currentEvent.getCudTime(), currentEvent.getCudTimeState());
    }
    // invalidate current event
    currentEvent.setType(null);
    currentEvent.clearCudTimeAndStates();
    // A null event marks the end of the document, so there is nothing to cache. The _id event
    // returns earlier and is never cached here.
    if (et != null) {
      cacheCurrentValue(et);
    }
    
    return et;
  }
  
  private void updateCurrentContainer() {
    // get the map context or array
    currentContainer = containerStack.isEmpty() ? null : containerStack.peek();
  }

  private void checkEventType(EventType eventType) throws TypeException {
    // Compares with the last returned event; for example, getInt after a LONG event throws
    // TypeException.
    if (processedEventType != eventType) {
      throw new TypeException("Event type mismatch");
    }
  }

  @Override
  public String getFieldName() {
    // Inside an array there is no field name, so this throws.
    if (inMap()) {
      return fieldName;
    } else {
      throw new IllegalStateException("Not traversing a map!");
    }
  }

  @Override
  public byte getByte() {
    checkEventType(EventType.BYTE);
    return (byte) currentLongValue;
  }

  @Override
  public short getShort() {
    checkEventType(EventType.SHORT);
    return (short) currentLongValue;
  }

  @Override
  public long getLong() {
    checkEventType(EventType.LONG);
    return currentLongValue;
  }

  @Override
  public int getInt() {
    checkEventType(EventType.INT);
    return (int) currentLongValue;
  }

  @Override
  public float getFloat() {
    checkEventType(EventType.FLOAT);
    // The low 32 bits are the float's raw bits as read by getInt; for example, 0x3F800000 gives
    // 1.0f.
    return Float.intBitsToFloat((int) (currentLongValue & 0xFFFFFFFFL));
  }

  @Override
  public double getDouble() {
    checkEventType(EventType.DOUBLE);
    return Double.longBitsToDouble(currentLongValue);
  }

  @Override
  public BigDecimal getDecimal() {
    checkEventType(EventType.DECIMAL);
    if (currentObjValue == null) {
      // A MathContext precision of 0 means unlimited precision. For example, unscaled 12345 with
      // scale 2 gives 123.45.
      currentObjValue = new BigDecimal(new BigInteger(decimalUnscaledValue),
          decimalScale, new MathContext(decimalPrecision));
    }

    return (BigDecimal) currentObjValue;
  }

  public int getDecimalPrecision() {
    checkEventType(EventType.DECIMAL);
    return decimalPrecision;
  }

  public int getDecimalScale() {
    checkEventType(EventType.DECIMAL);
    return decimalScale;
  }

  public int getDecimalValueAsInt() {
    BigDecimal decimal = getDecimal();
    if (decimal == null) {
      return 0;
    } else {
      // intValueExact throws ArithmeticException for a fractional part or a value out of int
      // range; for example, 12.5 throws.
      return decimal.intValueExact();
    }
  }

  public long getDecimalValueAsLong() {
    BigDecimal decimal = getDecimal();
    if (decimal == null) {
      return 0;
    } else {
      return decimal.longValueExact();
    }
  }

  public ByteBuffer getDecimalValueAsBytes() {
    BigDecimal decimal = getDecimal();
    return ByteBufs.decimalValueToBytes(decimal);
  }

  @Override
  public boolean getBoolean() {
    checkEventType(EventType.BOOLEAN);
    return (currentLongValue != 0) ? true : false;
  }

  @Override
  public String getString() {
    checkEventType(EventType.STRING);
    return (String) currentObjValue;
  }

  public long getTimestampLong() {
    checkEventType(EventType.TIMESTAMP);
    return currentLongValue;
  }

  @Override
  public OTimestamp getTimestamp() {
    checkEventType(EventType.TIMESTAMP);
    return new OTimestamp(currentLongValue);
  }

  public int getDateInt() {
    checkEventType(EventType.DATE);
    return (int) currentLongValue;
  }

  @Override
  public ODate getDate() {
    checkEventType(EventType.DATE);
    return ODate.fromDaysSinceEpoch((int) currentLongValue);
  }

  public int getTimeInt() {
    checkEventType(EventType.TIME);
    // Keeps only the milliseconds within a day; for example, 90000000 gives 3600000.
    return (int) (currentLongValue % 86400000L); // # milliseconds since midnight
  }

  @Override
  public OTime getTime() {
    checkEventType(EventType.TIME);
    return OTime.fromMillisOfDay((int) currentLongValue);
  }

  @Override
  public OInterval getInterval() {
    checkEventType(EventType.INTERVAL);
    return new OInterval(currentLongValue);
  }

  public int getIntervalDays() {
    checkEventType(EventType.INTERVAL);
    // Integer division truncates; for example, 172800001 milliseconds gives 2 days.
    return (int) (currentLongValue / 86400000L); // # whole days
  }

  public long getIntervalMillis() {
    checkEventType(EventType.INTERVAL);
    return currentLongValue;
  }

  @Override
  public ByteBuffer getBinary() {
    checkEventType(EventType.BINARY);
    return (ByteBuffer) currentObjValue;
  }

  @Override
  public ControlInfo getControlInfo() {
    // End events carry no time descriptor; for other events the descriptor comes from the
    // context's current state.
    if (processedEventType == EventType.END_MAP || processedEventType == EventType.END_ARRAY) {
      throw new UnsupportedOperationException("Can not return timeDescriptor for eventType END_MAP or END_ARRAY");
    }
    return new ControlInfoImpl(context.getTimeDescriptor());
  }

  @Override
  public Value getId() {
    return idValue;
  }

  @Override
  public boolean inMap() {
    // An empty container stack counts as a map, so field names stay readable at the top level.
    return currentContainer == null || currentContainer.isMap();
  }

  @Override
  public int getArrayIndex() {
    return currentContainer.getIndex();
  }

  public TimeAndUniq getArrayIndexTime() {
    return currentContainer.getIndexTime();
  }

  public boolean hasRootTS() {
    // Depends only on the first family read, because currentCFId is never updated.
    return (currentCFId == DefaultCFID);
  }
  
  public TimeAndUniq[] getRootTS() {
    // Null until a root header of DefaultCFID has been read; its slots are null where the state
    // was NOT_SET or NOT_VALID.
    return baseRootTS;
  }

  public TimeAndUniq[] getCFRootTS() {
    return rootTS;
  }

  @Override
  public Map<Integer /* CFId */, ByteBuffer /* data */> getDataMap() {
    // A read-only view; the buffers themselves are not copied.
    return Collections.unmodifiableMap(dataMap);
  }

  @Override
  public ByteBuffer getIdData() {
    if (idBuffer == null) {
      idBuffer = IdCodec.encode(idValue);
    }
    // Each caller gets a duplicate, so moving its position leaves the cached encoding intact.
    return idBuffer.duplicate();
  }

  @Override
  public EventType getCurrentEvent() {
    // Returns the last event returned by next(), not the pending one.
    return (this.processedEventType);
  }
}
