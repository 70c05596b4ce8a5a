/*
 * Rebuilds a nested map from a DocumentReader's event stream into a new Document. parseSubDocument
 * opens a root map on a fresh builder, and parseDocumentAsValue then copies each named field. It
 * recurses for nested maps and hands arrays to addNewArray, which places each element through
 * addArrayValue. All three walkers write into the one builder field, so the nesting on the builder
 * follows the recursion depth.
 */
package com.galvitor.db.util;

import com.galvitor.db.impl.MapRDBImpl;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.DocumentReader;
import org.ojai.DocumentReader.EventType;
import org.ojai.exceptions.DecodingException;

public class SubDocumentParser {
  
  /**
   * Builder shared by the recursive walkers; it is replaced on every parseSubDocument call.
   */
  private DocumentBuilder w;
  
  public SubDocumentParser() {
  }
  
  /**
   * Writes one array element for event et at the index already set; a nested map or array is
   * opened here and then filled by the matching walker, which also closes it.
   */
  private void addArrayValue(DocumentReader reader, EventType et) {
    switch (et) {
      case NULL:
        w.addNull();
        break;
      case BOOLEAN:
        w.add(reader.getBoolean());
        break;
      case STRING:
        w.add(reader.getString());
        break;
      case BYTE:
        w.add(reader.getByte());
        break;
      case SHORT:
        w.add(reader.getShort());
        break;
      case INT:
        w.add(reader.getInt());
        break;
      case LONG:
        w.add(reader.getLong());
        break;
      case FLOAT:
        w.add(reader.getFloat());
        break;
      case DOUBLE:
        w.add(reader.getDouble());
        break;
      case DECIMAL:
        w.add(reader.getDecimal());
        break;
      case DATE:
        w.add(reader.getDate());
        break;
      case TIME:
        w.add(reader.getTime());
        break;
      case TIMESTAMP:
        w.add(reader.getTimestamp());
        break;
      case BINARY:
        w.add(reader.getBinary());
        break;
      case INTERVAL:
        w.add(reader.getInterval());
        break;
      case START_MAP:
        w.addNewMap();
        parseDocumentAsValue(reader);
        break;
      case END_MAP:
        w.endMap();
        break;
      case START_ARRAY:
        w.addNewArray();
        addNewArray(reader);
        break;
      case END_ARRAY:
        w.endArray();
        break;
      default:
        throw new DecodingException("Error parsing JSON Mutation : " + et);
    }
  }
  
  /**
   * Consumes events up to and including the array's END_ARRAY, closing the array on the builder;
   * if the reader returns null first, the loop ends without closing it.
   */
  private void addNewArray(DocumentReader reader) {
    EventType et;
    while((et = reader.next()) != null) {
      if (et == EventType.END_ARRAY) {
        w.endArray();
        return;
      }
      // Copies the reader's position so each element lands at the same index in the built array.
      w.setArrayIndex(reader.getArrayIndex());
      addArrayValue(reader, et);
    }
  }
  
  /**
   * Handles exactly one map level: each event is stored under the reader's current field name, and
   * the call returns once END_MAP closes the map.
   */
  private void parseDocumentAsValue(DocumentReader reader) {
    EventType et;
    while((et = reader.next()) != null) {
      switch (et) {
      case NULL:
        w.putNull(reader.getFieldName());
        continue;
      case BOOLEAN:
        w.put(reader.getFieldName(), reader.getBoolean());
        continue;
      case STRING:
        w.put(reader.getFieldName(), reader.getString());
        continue;
      case BYTE:
        w.put(reader.getFieldName(), reader.getByte());
        continue;
      case SHORT:
        w.put(reader.getFieldName(), reader.getShort());
        continue;
      case INT:
        w.put(reader.getFieldName(), reader.getInt());
        continue;
      case LONG:
        w.put(reader.getFieldName(), reader.getLong());
        continue;
      case FLOAT:
        w.put(reader.getFieldName(), reader.getFloat());
        continue;
      case DOUBLE:
        w.put(reader.getFieldName(), reader.getDouble());
        continue;
      case DECIMAL:
        w.put(reader.getFieldName(), reader.getDecimal());
        continue;
      case DATE:
        w.put(reader.getFieldName(), reader.getDate());
        continue;
      case TIME:
        w.put(reader.getFieldName(), reader.getTime());
        continue;
      case TIMESTAMP:
        w.put(reader.getFieldName(), reader.getTimestamp());
        continue;
      case BINARY:
        w.put(reader.getFieldName(), reader.getBinary());
        continue;
      case INTERVAL:
        w.put(reader.getFieldName(), reader.getInterval());
        continue;
      case START_MAP:
        w.putNewMap(reader.getFieldName());
        parseDocumentAsValue(reader);
        continue;
      case END_MAP:
        w.endMap();
        return;
      case START_ARRAY:
        w.putNewArray(reader.getFieldName());
        addNewArray(reader);
        continue;
      case END_ARRAY:
        w.endArray();
        continue;
      default:
        throw new DecodingException("Error parsing JSON Mutatuion : " + et);
      }
    }
  }
  
  public Document parseSubDocument(DocumentReader reader) {
    w = MapRDBImpl.newDocumentBuilder();
    // The root map is opened here rather than from the reader's events, so the reader must already
    // be past the sub-document's opening START_MAP; its matching END_MAP then ends the walk.
    w.addNewMap();
    parseDocumentAsValue(reader);
    return w.getDocument();
  }
}
