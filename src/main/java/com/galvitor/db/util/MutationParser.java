/*
 * Builds an OJAI DocumentMutation from a JSON mutation string by walking a streaming
 * DocumentReader one event at a time. parseMutation checks for the top-level map and reads the
 * first field name. If that name does not start with "$", the whole document is applied field by
 * field as set-or-replace or merge (buildMerge); otherwise each top-level key is handled as a
 * subcommand ($set, $put, $delete, $merge, $increment, $decrement, $append). All helpers share the
 * reader, the current event et and the current key. Each helper expects et to hold the event
 * already read for its value, and leaves et at the last event it consumed. The mutation is created
 * once in the constructor, so a second parseMutation call on the same instance adds to the same
 * mutation object.
 */
package com.galvitor.db.util;

import static org.ojai.DocumentReader.EventType.BINARY;
import static org.ojai.DocumentReader.EventType.END_ARRAY;
import static org.ojai.DocumentReader.EventType.END_MAP;
import static org.ojai.DocumentReader.EventType.START_ARRAY;
import static org.ojai.DocumentReader.EventType.START_MAP;
import static org.ojai.DocumentReader.EventType.STRING;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.db.rowcol.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.Json;
import org.ojai.store.DocumentMutation;

public class MutationParser {

  /**
   * Created in the constructor and returned by parseMutation; every helper adds its operations to
   * this one object.
   */
  private DocumentMutation mutation;
  /**
   * Replaced on each parseMutation call; all helpers advance this same reader, so their order of
   * reads matters.
   */
  private DocumentReader reader = null;
  /**
   * Current reader event. Helpers read the value that belongs to it and then update it as they
   * consume further events.
   */
  private DocumentReader.EventType et = null;
  /**
   * Field name of the current event; at top level of the subcommand form this is the operation
   * name such as "$set".
   */
  private String key = null;
  /**
   * Created lazily on the first nested map and reused afterwards.
   */
  private SubDocumentParser cUtils = null;


  public MutationParser() {
    mutation = MapRDBImpl.newMutation();
  }

  /**
   * Hands the reader, positioned at a START_MAP, to the sub-document parser and returns the parsed
   * map; callers continue with reader.next() after it returns.
   */
  private Document parseSubDoc() {
    if (cUtils == null) {
      cUtils = new SubDocumentParser();
    }
    return cUtils.parseSubDocument(reader);
  }

  /**
   * Turns the value at the current event into a KeyValue: scalars are read straight from the
   * reader, maps go through parseSubDoc and arrays recurse through parseArray. It is only called
   * from parseArray, hence the array wording of the exception, which any other event type such as
   * END_MAP reaches.
   */
  private KeyValue getValue() {
    switch (et) {
      case NULL:
        return (KeyValueBuilder.initFromNull());
      case BOOLEAN:
        return (KeyValueBuilder.initFrom(reader.getBoolean()));
      case STRING:
        return (KeyValueBuilder.initFrom(reader.getString()));
      case BYTE:
        return (KeyValueBuilder.initFrom(reader.getByte()));
      case SHORT:
        return (KeyValueBuilder.initFrom(reader.getShort()));
      case INT:
        return (KeyValueBuilder.initFrom(reader.getInt()));
      case LONG:
        return (KeyValueBuilder.initFrom(reader.getLong()));
      case DOUBLE:
        return (KeyValueBuilder.initFrom(reader.getDouble()));
      case FLOAT:
        return (KeyValueBuilder.initFrom(reader.getFloat()));
      case DECIMAL:
        return (KeyValueBuilder.initFrom(reader.getDecimal()));
      case DATE:
        return (KeyValueBuilder.initFrom(reader.getDate()));
      case TIME:
        return (KeyValueBuilder.initFrom(reader.getTime()));
      case TIMESTAMP:
        return (KeyValueBuilder.initFrom(reader.getTimestamp()));
      case BINARY:
        return (KeyValueBuilder.initFrom(reader.getBinary()));
      case INTERVAL:
        return (KeyValueBuilder.initFrom(reader.getInterval()));
      case START_MAP:
        // The cast requires the sub-document parser to return a KeyValue instance; any other
        // Document type throws ClassCastException here.
        return ((KeyValue) parseSubDoc());
      case START_ARRAY:
        return (KeyValueBuilder.initFrom(parseArray()));
      default:
        throw new DecodingException("Invalid type encountered while parsing array.");
    }
  }

  /**
   * Collects array elements as KeyValue objects until END_ARRAY or the end of the stream, leaving
   * et at that event. Callers later cast these elements to Value.
   */
  private List<Object> parseArray() {
    List<Object> l = new ArrayList<>();

    while (((et = reader.next()) != null) && et != END_ARRAY) {
      KeyValue val = getValue();
      // Empty maps are dropped, so [1, {}, 2] yields a two-element list; later code relies on list
      // maps having at least one entry.
      if (val.getType() == Value.Type.MAP && val.getMap().isEmpty()) {
        continue;
      }
      l.add(val);
    }
    return l;
  }

  /**
   * Each array element must be a string field path, so ["a", "b.c"] deletes both fields; any other
   * element throws. Leaves et at END_ARRAY.
   */
  private void parseDeleteList() {
    while (((et = reader.next()) != null) && et != END_ARRAY) {
      if (et != STRING) {
        throw new DecodingException("Delete mutation only takes fieldNames in string format");
      }
      mutation.delete(reader.getString());
    }
  }

  /**
   * Plain-document form: for each top-level field, scalars and arrays become setOrReplace and
   * nested maps become merge. For example, {"a":1,"b":{"c":2}} gives setOrReplace("a",1) and
   * merge("b",{c:2}). Later keys starting with "$" are treated here as ordinary field paths.
   */
  private void buildMerge() {
    while (et != null) {
      switch (et) {
        case NULL:
          mutation.setOrReplaceNull(key);
          break;
        case BOOLEAN:
          mutation.setOrReplace(key, reader.getBoolean());
          break;
        case STRING:
          mutation.setOrReplace(key, reader.getString());
          break;
        case BYTE:
          mutation.setOrReplace(key, reader.getByte());
          break;
        case SHORT:
          mutation.setOrReplace(key, reader.getShort());
          break;
        case INT:
          mutation.setOrReplace(key, reader.getInt());
          break;
        case LONG:
          mutation.setOrReplace(key, reader.getLong());
          break;
        case DOUBLE:
          mutation.setOrReplace(key, reader.getDouble());
          break;
        case FLOAT:
          mutation.setOrReplace(key, reader.getFloat());
          break;
        case DECIMAL:
          mutation.setOrReplace(key, reader.getDecimal());
          break;
        case DATE:
          mutation.setOrReplace(key, reader.getDate());
          break;
        case TIME:
          mutation.setOrReplace(key, reader.getTime());
          break;
        case TIMESTAMP:
          mutation.setOrReplace(key, reader.getTimestamp());
          break;
        case BINARY:
          mutation.setOrReplace(key, reader.getBinary());
          break;
        case INTERVAL:
          mutation.setOrReplace(key, reader.getInterval());
          break;
        case START_MAP:
          mutation.merge(key, parseSubDoc());
          break;
        case START_ARRAY:
          List<Object> valList;
          valList = parseArray();
          mutation.setOrReplace(key, valList);
          break;
        // The closing END_MAP of the top-level map lands here and is ignored; the loop ends only
        // when reader.next() returns null.
        default:
          break;
      }
      et = reader.next();
      // The key is re-read after every advance so that the next pass targets the new field.
      key = reader.getFieldName();
    }
  }

  /**
   * Applies one field of a $put map with setOrReplace. Unlike buildMerge, a nested map replaces
   * the target whole instead of merging into it. The trailing END_MAP check allows one field per
   * map, so {"$put":{"a":1,"b":2}} throws when it meets b.
   */
  private void applyPut() {
    switch (et) {
      case NULL:
        mutation.setOrReplaceNull(key);
        break;
      case BOOLEAN:
        mutation.setOrReplace(key, reader.getBoolean());
        break;
      case STRING:
        mutation.setOrReplace(key, reader.getString());
        break;
      case BYTE:
        mutation.setOrReplace(key, reader.getByte());
        break;
      case SHORT:
        mutation.setOrReplace(key, reader.getShort());
        break;
      case INT:
        mutation.setOrReplace(key, reader.getInt());
        break;
      case LONG:
        mutation.setOrReplace(key, reader.getLong());
        break;
      case DOUBLE:
        mutation.setOrReplace(key, reader.getDouble());
        break;
      case FLOAT:
        mutation.setOrReplace(key, reader.getFloat());
        break;
      case DECIMAL:
        mutation.setOrReplace(key, reader.getDecimal());
        break;
      case DATE:
        mutation.setOrReplace(key, reader.getDate());
        break;
      case TIME:
        mutation.setOrReplace(key, reader.getTime());
        break;
      case TIMESTAMP:
        mutation.setOrReplace(key, reader.getTimestamp());
        break;
      case BINARY:
        mutation.setOrReplace(key, reader.getBinary());
        break;
      case INTERVAL:
        mutation.setOrReplace(key, reader.getInterval());
        break;
      case START_MAP:
        mutation.setOrReplace(key, parseSubDoc());
        break;
      case START_ARRAY:
        List<Object> valList;
        valList = parseArray();
        mutation.setOrReplace(key, valList);
        break;
      default:
        break;
    }
    et = reader.next();
    checkContext(END_MAP);
  }

  /**
   * Same shape as applyPut but uses the set family; the END_MAP check likewise allows only one
   * field per map.
   */
  private void applySet() {
    switch (et) {
      case NULL:
        mutation.setNull(key);
        break;
      case BOOLEAN:
        mutation.set(key, reader.getBoolean());
        break;
      case STRING:
        mutation.set(key, reader.getString());
        break;
      case BYTE:
        mutation.set(key, reader.getByte());
        break;
      case SHORT:
        mutation.set(key, reader.getShort());
        break;
      case INT:
        mutation.set(key, reader.getInt());
        break;
      case LONG:
        mutation.set(key, reader.getLong());
        break;
      case DOUBLE:
        mutation.set(key, reader.getDouble());
        break;
      case FLOAT:
        mutation.set(key, reader.getFloat());
        break;
      case DECIMAL:
        mutation.set(key, reader.getDecimal());
        break;
      case DATE:
        mutation.set(key, reader.getDate());
        break;
      case TIME:
        mutation.set(key, reader.getTime());
        break;
      case TIMESTAMP:
        mutation.set(key, reader.getTimestamp());
        break;
      case BINARY:
        mutation.set(key, reader.getBinary());
        break;
      case INTERVAL:
        mutation.set(key, reader.getInterval());
        break;
      case START_MAP:
        mutation.set(key, parseSubDoc());
        break;
      case START_ARRAY:
        List<Object> valList;
        valList = parseArray();
        mutation.set(key, valList);
        break;
      default:
        break;
    }
    et = reader.next();
    checkContext(END_MAP);
  }

  /**
   * Any operation name other than "$set" is applied as a put; this is only reached for $set and
   * $put.
   */
  private void applySetOrPutByOp(String op) {
    if (op.equals("$set")) {
      applySet();
    } else {
      applyPut();
    }
  }

  /**
   * Accepts either a single one-field map or an array of one-field maps. For example,
   * {"$set":[{"a":1},{"b":2}]} sets a and then b; any other value shape throws.
   */
  private void addSetMutations() {
    // The operation name is saved because key is overwritten with inner field names below.
    String setOp = key;
    if (et == START_MAP) {
      et = reader.next();
      key = reader.getFieldName();
      applySetOrPutByOp(setOp);
    } else if (et == START_ARRAY) {
      et = reader.next();
      while (et != END_ARRAY) {
        checkContext(START_MAP);
        et = reader.next();
        // An empty element {} is skipped without applying anything.
        if (et != END_MAP) {
          key = reader.getFieldName();
          applySetOrPutByOp(setOp);
        }
        et = reader.next();
      }
    } else {
      throw new DecodingException("Invalid syntax for operation " + setOp);
    }
  }

  /**
   * Either an array of field paths or a single string path, for example "$delete":"a.b".
   */
  private void parseAndApplyDeleteMutation() {
    if (et == START_ARRAY) {
      parseDeleteList();
    } else {
      String fpath = reader.getString();
      mutation.delete(fpath);
    }
  }

  /**
   * The value must be a map whose one entry names the target path and holds a map, so
   * {"$merge":{"a":{"x":1}}} merges {x:1} into a. The first next() steps from the outer START_MAP
   * to that entry, and the END_MAP check allows only one path per $merge.
   */
  private void addMergeMutation() {
    et = reader.next();
    if (et != START_MAP) {
      throw new DecodingException("$merge cannot take scalar value");
    } else {
      String mergePath = reader.getFieldName();
      Document d = parseSubDoc();
      mutation.merge(mergePath, d);
    }
    et = reader.next();
    checkContext(END_MAP);
  }

  /**
   * Reads the field name and numeric value at the current event; only byte, short, int, long,
   * double, float and decimal are accepted, and anything else throws.
   */
  private void setIncrement() {
    switch (et) {
      case BYTE:
        mutation.increment(reader.getFieldName(), reader.getByte());
        break;
      case SHORT:
        mutation.increment(reader.getFieldName(), reader.getShort());
        break;
      case INT:
        mutation.increment(reader.getFieldName(), reader.getInt());
        break;
      case LONG:
        mutation.increment(reader.getFieldName(), reader.getLong());
        break;
      case DOUBLE:
        mutation.increment(reader.getFieldName(), reader.getDouble());
        break;
      case FLOAT:
        mutation.increment(reader.getFieldName(), reader.getFloat());
        break;
      case DECIMAL:
        mutation.increment(reader.getFieldName(), reader.getDecimal());
        break;
      default:
        throw new DecodingException("Illegal data type for increment : " + et);
    }
  }

  private void setDecrement() {
    switch (et) {
      case BYTE:
        mutation.decrement(reader.getFieldName(), reader.getByte());
        break;
      case SHORT:
        mutation.decrement(reader.getFieldName(), reader.getShort());
        break;
      case INT:
        mutation.decrement(reader.getFieldName(), reader.getInt());
        break;
      case LONG:
        mutation.decrement(reader.getFieldName(), reader.getLong());
        break;
      case DOUBLE:
        mutation.decrement(reader.getFieldName(), reader.getDouble());
        break;
      case FLOAT:
        mutation.decrement(reader.getFieldName(), reader.getFloat());
        break;
      case DECIMAL:
        mutation.decrement(reader.getFieldName(), reader.getDecimal());
        break;
      default:
        throw new DecodingException("Illegal data type for increment : " + et);
    }
  }

  /**
   * Same numeric dispatch as setIncrement, but for a value already collected by parseArray, with
   * the field name passed in explicitly.
   */
  private void setIncrementFromValue(String fkey, KeyValue val) {
    switch (val.getType()) {
      case BYTE:
        mutation.increment(fkey, val.getByte());
        break;
      case SHORT:
        mutation.increment(fkey, val.getShort());
        break;
      case INT:
        mutation.increment(fkey, val.getInt());
        break;
      case LONG:
        mutation.increment(fkey, val.getLong());
        break;
      case FLOAT:
        mutation.increment(fkey, val.getFloat());
        break;
      case DOUBLE:
        mutation.increment(fkey, val.getDouble());
        break;
      case DECIMAL:
        mutation.increment(fkey, val.getDecimal());
        break;
      default:
        throw new DecodingException("Illegal data type for increment : " + et);
    }
  }

  private void setDecrementFromValue(String fkey, KeyValue val) {
    switch (val.getType()) {
      case BYTE:
        mutation.decrement(fkey, val.getByte());
        break;
      case SHORT:
        mutation.decrement(fkey, val.getShort());
        break;
      case INT:
        mutation.decrement(fkey, val.getInt());
        break;
      case LONG:
        mutation.decrement(fkey, val.getLong());
        break;
      case FLOAT:
        mutation.decrement(fkey, val.getFloat());
        break;
      case DOUBLE:
        mutation.decrement(fkey, val.getDouble());
        break;
      case DECIMAL:
        mutation.decrement(fkey, val.getDecimal());
        break;
      default:
        throw new DecodingException("Illegal data type for increment : " + et);
    }
  }

  /**
   * Accepts three forms. An array of names or one-entry maps works like this: ["a",{"b":5}]
   * increments a by 1 and b by 5. A single map {"b":5} and a bare string "a" are the other two
   * forms. Array elements of any other type are ignored.
   */
  private void parseAndApplyIncrementMutation() {
    if (et == START_ARRAY) {
      List<Object> valueList = parseArray();
      for (Object e : valueList) {
        KeyValue v = KeyValueBuilder.initFromObject(e);
        if (v.getType() == Value.Type.STRING) {
          mutation.increment(v.getString(), 1);
        } else if (v.getType() == Value.Type.MAP) {
          // The cast works because parseArray stores KeyValue elements. The map is never empty,
          // since parseArray drops empty maps, so next() finds an entry; only that first entry is
          // used.
          Map<String, Object> m = ((Value) e).getMap();
          Entry<String, Object> mEntry = m.entrySet().iterator().next();
          KeyValue kv = KeyValueBuilder.initFromObject(mEntry.getValue());
          setIncrementFromValue(mEntry.getKey(), kv);
        }
      }
    } else if (et == START_MAP) {
      et = reader.next();
      // An empty map {} increments nothing; otherwise the END_MAP check allows only one field.
      if (et != END_MAP) {
        setIncrement();
      }
      et = reader.next();
      checkContext(END_MAP);
    } else {
      mutation.increment(reader.getString(), 1);
    }
  }

  /**
   * Mirrors parseAndApplyIncrementMutation with decrement, using the same three input forms.
   */
  private void parseAndApplyDecrementMutation() {
    if (et == START_ARRAY) {
      List<Object> valueList = parseArray();
      for (Object e : valueList) {
        KeyValue v = KeyValueBuilder.initFromObject(e);
        if (v.getType() == Value.Type.STRING) {
          mutation.decrement(v.getString(), 1);
        } else if (v.getType() == Value.Type.MAP) {
          Map<String, Object> m = ((Value) e).getMap();
          Entry<String, Object> mEntry = m.entrySet().iterator().next();
          KeyValue kv = KeyValueBuilder.initFromObject(mEntry.getValue());
          setDecrementFromValue(mEntry.getKey(), kv);
        }
      }
    } else if (et == START_MAP) {
      et = reader.next();
      if (et != END_MAP) {
        setDecrement();
      }
      et = reader.next();
      checkContext(END_MAP);
    } else {
      mutation.decrement(reader.getString(), 1);
    }
  }

  /**
   * Each element must be a map with exactly one {path: value} entry. A map value is wrapped in a
   * one-element list, an array is appended as its list and a string as a string; any other type is
   * read as binary. For example, [{"a":[1,2]},{"s":"x"}] appends [1,2] to a and "x" to s.
   */
  private void processAppendFromList(List<Object> valueList) {
    for (Object e : valueList) {
      Map<String, Object> m = ((Value) e).getMap();
      if (m.size() != 1) {
        throw new DecodingException("Invalid map for append");
      }
      Map.Entry<String, Object> entry = m.entrySet().iterator().next();
      String mapKey = entry.getKey();
      Object objValue = entry.getValue();
      KeyValue kv = KeyValueBuilder.initFromObject(objValue);
      if (kv.getType() == Value.Type.MAP) {
        List<Value> l = new ArrayList<>();
        l.add(kv);
        mutation.append(mapKey, l);
      } else if (kv.getType() == Value.Type.ARRAY) {
        mutation.append(mapKey, kv.getList());
      } else if (kv.getType() == Value.Type.STRING) {
        mutation.append(mapKey, kv.getString());
      } else {
        mutation.append(mapKey, kv.getBinary());
      }
    }
  }

  /**
   * Position guard used after single-field values; the error reports the expected and actual
   * event.
   */
  private void checkContext(DocumentReader.EventType t) {
    if (et != t) {
      throw new DecodingException(("Error in context, expected " + t + " , actual " + et));
    }
  }

  /**
   * The map form takes one field holding an array, a string or binary; the array form goes through
   * processAppendFromList.
   */
  private void parseAndApplyAppendMutation() {
    if (et == START_MAP) {
      et = reader.next();
      if (et == START_ARRAY) {
        List<Object> appendList = parseArray();
        String akey = reader.getFieldName();
        mutation.append(akey, appendList);
      } else if (et == STRING) {
        mutation.append(reader.getFieldName(), reader.getString());
      } else if (et == BINARY) {
        mutation.append(reader.getFieldName(), reader.getBinary());
      } else if (et == END_MAP) {
        // An empty map returns before the END_MAP check because et already is that END_MAP.
        return;
      } else {
        throw new DecodingException("Invalid value type " + et.toString() + " given for $append");
      }
      et = reader.next();
      checkContext(END_MAP);
    } else if (et == START_ARRAY) {
      List<Object> valueList = parseArray();
      processAppendFromList(valueList);
    } else {
      throw new DecodingException("Invalid format for mutation operation " + key);
    }
  }

  /**
   * Handles each top-level "$" key in turn. For example, {"$set":{"a":1},"$delete":"b"} sets a and
   * then deletes b. An unknown operation name throws. The loop stops when the next event is null
   * or is an END_MAP while key is null.
   */
  private void buildMutationWithSubcommands() {
    while (et != null) {
      switch (key) { // We've already parsed the first key.
        case "$set":
          addSetMutations();
          break;
        case "$put":
          addSetMutations();
          break;
        case "$delete":
          parseAndApplyDeleteMutation();
          break;
        case "$merge":
          addMergeMutation();
          break;
        case "$increment":
          parseAndApplyIncrementMutation();
          break;
        case "$decrement":
          parseAndApplyDecrementMutation();
          break;
        case "$append":
          parseAndApplyAppendMutation();
          break;
        default:
          throw new DecodingException(("Unknown mutation subcommand : " + key));
      }
      et = reader.next();
      // The key is refreshed only while the reader is inside a map; otherwise the previous key is
      // kept.
      if (reader.inMap()) {
        key = reader.getFieldName();
      }
      if ((et == END_MAP) && (key == null)) {
        break;
      }
    }
  }

  /**
   * An empty object {} yields END_MAP with a null key, so the mutation comes back with nothing
   * added. The choice between the plain and "$" forms rests on the first key alone.
   */
  public DocumentMutation parseMutation(String jsonMutation) {

    reader = Json.newDocumentReader(jsonMutation);
    /* Consume the first event, which must start the top-level map */
    et = reader.next();
    checkContext(START_MAP);
    et = reader.next();
    key = reader.getFieldName();
    if (key != null) {
      if (!key.startsWith("$")) {
        buildMerge();
      } else {
        buildMutationWithSubcommands();
      }
    }
    return mutation;
  }
}
