package com.galvitor.db.rowcol;

import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyComponent;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyDecoder;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.utils.ByteReader;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that turn OJAI documents into per-family serialized buffers and back, including
 * rebuilding documents from index rows.
 */
public class RowcolCodec {

  static Logger logger = LoggerFactory.getLogger(RowcolCodec.class);

  /**
   * Returns the same instance when it is already a DBDocumentImpl. Otherwise it converts through
   * KeyValueBuilder.initFrom, and the cast requires that result to be a DBDocumentImpl.
   */
  public static DBDocumentImpl getDBDocument(Document document){
    if (document instanceof DBDocumentImpl) {
      return ((DBDocumentImpl) document);
    }
    return ((DBDocumentImpl) DBValueBuilderImpl.KeyValueBuilder.initFrom(document));
  }

  /**
   * Examines the passed-in map with the contents of the cachedBuffer map of the specified document
   * and returns the cachedBuffer map with its ids remapped to the ids of the passed-in map.
   * Returns null if the document has no cachedBuffer or the ids cannot be remapped.
   */
  private static Map<Integer, ByteBuffer> getUpdatedCachedBufferMap(Map<FieldPath, Integer>
                                                                  newJsonPathMap,
                                                                    DBDocumentImpl origRec) {
    if(origRec.cachedBuffer == null) return null;
    Map<FieldPath, Integer> origJsonPathMap = origRec.cachedBuffer.jsonPathMap;
    Map<Integer, ByteBuffer> origCachedBufferMap = origRec.cachedBuffer.map;
    //Don't have to do anything if the passed-in map is null
    if(newJsonPathMap == null) return origCachedBufferMap;

    //Fix up cachedBufferMap if json path map has been updated in a compatible way
    Map<Integer, Integer> fidMap = new HashMap<>();
    // Set when any path of the cached encoding is missing from the new map or has a different id.
    // Paths that appear only in the new map are not examined, so they never count as a change.
    boolean jsonPathMapChanged = false;
    for (Map.Entry<FieldPath, Integer> kv : origJsonPathMap.entrySet()) {
      Integer oldInt = kv.getValue();
      Integer newInt = newJsonPathMap.get(kv.getKey());
      //this means that the path has changed in a way not legal for data compatibility
      if(newInt == null) {
        // No mapping is recorded for this id. If the cached buffers hold that id, the second loop
        // returns null.
        jsonPathMapChanged = true;
        continue;
      }
      if (oldInt.compareTo(newInt) != 0) {
        jsonPathMapChanged = true;
      }
      fidMap.put(oldInt, newInt);
    }
    // Nothing was renumbered, so the original map instance is returned and its keys stay valid.
    if(!jsonPathMapChanged) return origCachedBufferMap;

    //Regenerate the cachedBuffer map based on the old cachedBuffer map, updating the keys
    Map<Integer, ByteBuffer> newCachedBufferMap = new LinkedHashMap<>();
    for (Map.Entry<Integer, ByteBuffer> kv : origCachedBufferMap.entrySet()) {
      Integer oldInt = kv.getKey();
      Integer newInt = fidMap.get(oldInt);
      //the fidMap is missing an id that is present in the cachedMap, so return null.
      if(newInt == null) {
        // Null makes encode fall back to a full serialization from the DOM.
        return null;
      }
      ByteBuffer b = kv.getValue();
      newCachedBufferMap.put(newInt, b);
    }
    return newCachedBufferMap;
  }

  /**
   *
   * @param document The JSON document for which the ByteBuffer to be created
   * @param jsonPathMap The Map of JSON Paths (Fields) to the ordinals that are used during encoding
   * @param isBulkLoad Whether the caller is doing a BulkLoad
   * @param useCached Whether the caller wants to use Caching
   */
  public static SerializedFamilyInfo[] encode(Document document, Map<FieldPath, Integer> jsonPathMap,
                                              boolean isBulkLoad, boolean useCached)  {
    DBDocumentImpl doc = getDBDocument(document);
    // The cached buffers are reused only when the caller asks for it and the document still holds
    // them. Any incompatibility falls through to full serialization below.
    if(useCached && doc.cachedBuffer != null) {
      //Attempt to use the cachedBuffer; returns null if not compatible
      SerializationContext ctx = new SerializationContext();
      Map<Integer, ByteBuffer> cachedBufferMap = getUpdatedCachedBufferMap(jsonPathMap, doc);
      if(cachedBufferMap != null) {
        // isBulkLoad is not applied on this path. The row timestamp flag is only set in the full
        // serialization.
        return ctx.getSerializedBuffers(jsonPathMap, cachedBufferMap);
      }
    }
    //Ensure that the DOM Map is materialized from the cached buffer when needed
    if(doc.getNeedDOMStruct()) {
      doc.getDOMFromCachedBuffer();
    }
    return new SerializationContext().setFullRecordOp(true).setStoreRowTS(isBulkLoad).setJsonPathMap(jsonPathMap).
            setDBDocument(doc).serializeFamilies().getSerializedBuffers();
  }

  /**
   * Encodes without bulk load and without using the cached buffer.
   */
  public static SerializedFamilyInfo [] encode(Document document, Map<FieldPath, Integer> jsonPathMap) {
    SerializedFamilyInfo[] famInfos = encode(document, jsonPathMap, false, false);
    return famInfos;
  }

  /**
   * Uses the default family map, so exactly one family buffer is expected. The length check runs
   * only with assertions enabled.
   */
  public static ByteBuffer encode(Document document) {
    SerializedFamilyInfo[] familyInfo = encode(document, Constants.DEFAULT_FAMILY_MAP, false, false);
    assert (familyInfo.length == 1);
    return familyInfo[0].getByteBuffer();
  }

  /**
   * Decode the input serialized buffer to the specified outDoc.
   * @param map The buffer from which JSON is to be decoded along with the info about its encoding
   * @param jsonPathMap The Map of JSON Paths (Fields) to the ordinals that were used during encoding
   * @param idToCFNameMap The map of ids to cf names
   * @param decodeTimestamp whether timestamps are decoded
   * @param preserveDeleteFlags whether delete flags are preserved
   * @param paths only these paths are decoded
   */
  public static void decodeInternalWithFieldPath(Map<Integer, ByteBuffer> map,
            Map<FieldPath, Integer> jsonPathMap,
            Map<Integer, String> idToCFNameMap,
            boolean decodeTimestamp, boolean preserveDeleteFlags,
            DBDocumentImpl outDoc, FieldPath [] paths,
            Map<String, FieldPath> fieldPathMap) {
    // The timestamp flag is only ever switched on here. When it is false, the context keeps its
    // own default.
    SerializationContext ctx = new SerializationContext();
    if (decodeTimestamp) {
      ctx.setDecodeTimestamp(decodeTimestamp);
    }
    ctx.setPreserveDeleteTime(preserveDeleteFlags);
    // A null or empty paths array means no projection, and every field is decoded.
    if (paths != null && paths.length > 0) {
      ctx.setProjectedPaths(paths, jsonPathMap);
    }
    ctx.decode(map, jsonPathMap, idToCFNameMap, fieldPathMap, outDoc);
  }

  /**
   * Decode the input serialized buffer to the specified outDoc.
   * @param map The buffer from which JSON is to be decoded along with the info about its encoding
   * @param jsonPathMap The Map of JSON Paths (Fields) to the ordinals that were used during encoding
   * @param idToCFNameMap The map of ids to cf names
   * @param decodeTimestamp whether timestamps are decoded
   * @param preserveDeleteFlags whether delete flags are preserved
   * @param paths only these paths are decoded
   */
  public static void decodeInternal(Map<Integer, ByteBuffer> map,
            Map<FieldPath, Integer> jsonPathMap,
            Map<Integer, String> idToCFNameMap,
            boolean decodeTimestamp, boolean preserveDeleteFlags,
            DBDocumentImpl outDoc, String [] paths, Map<String, FieldPath> fieldPathMap) {
    SerializationContext ctx = new SerializationContext();
    if (decodeTimestamp) {
      ctx.setDecodeTimestamp(decodeTimestamp);
    }
    ctx.setPreserveDeleteTime(preserveDeleteFlags);
    if (paths != null && paths.length > 0) {
      ctx.setProjectedPaths(paths, jsonPathMap);
    }
    ctx.decode(map, jsonPathMap, idToCFNameMap, fieldPathMap, outDoc);
  }

  /**
   * @param map The buffer from which JSON is to be decoded along with the info about its encoding
   * @param jsonPathMap The Map of JSON Paths (Fields) to the ordinals that were used during encoding
   * @param idToCFNameMap The map of ids to cf names
   * @return Document that is returned
   */

  public static DBDocumentImpl decode(Map<Integer, ByteBuffer> map,
                                      Map<FieldPath, Integer> jsonPathMap,
                                      Map<Integer, String> idToCFNameMap) {
    DBDocumentImpl doc = new DBDocumentImpl();
    decodeInternal(map, jsonPathMap, idToCFNameMap, false, false, doc, null, null);
    return doc;

  }

  /**
   * Same as the full overload with insertionOrder set to false.
   */
  public static DBDocumentImpl decode(Map<Integer, ByteBuffer> map,
                                      Map<FieldPath, Integer> jsonPathMap,
                                      Map<Integer, String> idToCFNameMap,
                                      ByteBuffer rowKey,
                                      boolean excludeId,
                                      boolean cacheEncoded,
                                      boolean decodeTimestamp,
                                      boolean preserveDeleteFlags,
                                      String []paths, Map<String, FieldPath> fieldPathMap) {
    return decode(map, jsonPathMap, idToCFNameMap, rowKey, excludeId, cacheEncoded, false, decodeTimestamp, preserveDeleteFlags, paths, fieldPathMap);
  }
  /**
   * @param map The buffer from which JSON is to be decoded along with the info about its encoding
   * @param jsonPathMap The Map of JSON Paths (Fields) to the ordinals that were used during encoding
   * @param idToCFNameMap The map of ids to cf names
   * @param rowKeyBuffer the buffer from which the value of _id is obtained
   * @param excludeId Whether _id should be excluded
   * @param cacheEncoded Whether to cache encoded values
   * @param insertionOrder if true, retain insertion order for JSON fields
   * @param decodeTimestamp whether timestamps are decoded
   * @param preserveDeleteFlags whether delete flags are preserved
   * @param paths only these paths are decoded
   * @return Document that is returned
   */
  public static DBDocumentImpl decode(Map<Integer, ByteBuffer> map,
                                      Map<FieldPath, Integer> jsonPathMap,
                                      Map<Integer, String> idToCFNameMap,
                                      ByteBuffer rowKeyBuffer,
                                      boolean excludeId,
                                      boolean cacheEncoded,
                                      boolean insertionOrder,
                                      boolean decodeTimestamp,
                                      boolean preserveDeleteFlags,
                                      String []paths, Map<String, FieldPath> fieldPathMap) {

    // An empty but non-null row key yields a document whose _id is the empty string. The family
    // buffers are not decoded.
    if (rowKeyBuffer != null && !rowKeyBuffer.hasRemaining()) {
      KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom("");
      DBDocumentImpl doc = new DBDocumentImpl();
      doc.setId(kv, excludeId);
      return doc;
    }

    // Without caching, the fields are decoded into the DOM now. With caching, the buffers are
    // handed to the document through setSerializedJson instead.
    if (!cacheEncoded) {
      DBDocumentImpl doc = new DBDocumentImpl();
      doc.setId(IdCodec.decode(rowKeyBuffer), excludeId);
      decodeInternal(map, jsonPathMap, idToCFNameMap, decodeTimestamp, preserveDeleteFlags,doc, paths, fieldPathMap);
      return doc;
    } else {
      DBDocumentImpl doc = new DBDocumentImpl();
      doc.setSerializedJson(map, jsonPathMap, idToCFNameMap, rowKeyBuffer, excludeId, insertionOrder, decodeTimestamp, preserveDeleteFlags, paths, fieldPathMap);
      return doc;
    }
  }

  /**
   * Rebuilds a document from an index row. _id comes from the primary row key inside the index
   * key, and covering fields come from the family buffers. Indexed fields come from the key
   * components. When the index asks for it, a "$idx" list holds one decoded value per component.
   */
  public static DBDocumentImpl decodeIndexData(Map<Integer, ByteBuffer> map,
                                      Map<FieldPath, Integer> jsonPathMap,
                                      Map<Integer, String> idToCFNameMap,
                                      Map<Integer, FieldPath> fpIdxTofpMap,
                                      ByteBuffer rowKey,
                                      boolean excludeId,
                                      List<IndexFieldDesc> indexedFields,
                                      boolean insertionOrder,
                                      boolean decodeTimestamp,
                                      boolean preserveDeleteFlags,
                                      FieldPath[] paths,
                                      MapRDBIndexImpl IndexTable,
                                      Map<String, FieldPath> fieldPathMap){
    DBDocumentImpl coveringDoc = new DBDocumentImpl();
    DBDocumentImpl doc = new DBDocumentImpl();
    // An empty row key sets only an empty-string _id. No covering or indexed fields are decoded.
    if (rowKey != null && !rowKey.hasRemaining()) {
      KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom("");
      doc.setId(kv, excludeId);
    } else {
      List<Object> decodedIndexValues           = new ArrayList<>();
      int numComponents = indexedFields.size();
      // One flag per indexed field, in index order, telling the key decoder which components are
      // stored in descending order.
      boolean[] descendingOrder = new boolean[numComponents];
      for(int i = 0; i < numComponents; i++){
        descendingOrder[i] = indexedFields.get(i).getSortOrder() == IndexFieldDesc.Order.Desc;
      }
      IndexRowKeyDecoder keyDecoder = new IndexRowKeyDecoder(IndexTable.isHashed());
      // v6dot0 indexes initialise the decoder with 0, and every other version with 1.
      keyDecoder.init( IndexTable.getVersion() == Dbserver.SIndexInfo.Version.v6dot0 ? 0 : 1, descendingOrder);
      keyDecoder.setRowKey(ByteReader.wrap(rowKey));

      //Decode id
      Value idField = IdCodec.decode(keyDecoder.getPrimaryTableRowKey());
      doc.setId(idField, excludeId);

      //decode covering fields
      decodeInternalWithFieldPath(map, jsonPathMap, idToCFNameMap, decodeTimestamp, preserveDeleteFlags,coveringDoc, paths, fieldPathMap);

      //retrieve covering fields
      Set<String> ks = coveringDoc.keySet();
      for (String key : ks) {
        if (key != null && !key.isEmpty()) {
          FieldPath fp = null;
          // Parsed paths are cached in the caller's fieldPathMap, so the map is filled in as a
          // side effect.
          if (fieldPathMap != null) {
            if ((fp = fieldPathMap.get(key)) == null) {
              fieldPathMap.put(key, (fp = FieldPath.parseFrom(key)));
            }
          } else {
            fp = FieldPath.parseFrom(key);
          }
          if (IndexTable.isArrayIndex()) {
            //eg s1 is mapped to key $1
            int cfId = Integer.parseInt(key.substring(1));
            String cfPath = IndexTable.getCfPath(cfId);
            // An empty cf path marks the default family. Its fields are copied to the top level of
            // doc under their own keys.
            if (cfPath.isEmpty()) {
                DBDocumentImpl defaultCfDoc=(DBDocumentImpl)coveringDoc.getValue(fp).getMap();
                for (String dKey: defaultCfDoc.keySet()) {
                  doc.set(dKey, defaultCfDoc.getValue(dKey));
                }
              continue;
            }
            DBDocumentImpl cfDoc = (DBDocumentImpl)coveringDoc.getValue(fp).getMap();
            // Every field of this family is written to the same cfPath, so the last one iterated
            // is what remains.
            for (String dKey: cfDoc.keySet()) {
              doc.set(cfPath, cfDoc.getValue(dKey));
            }
          } else {
            // Keys here must be decimal ids present in fpIdxTofpMap. A non-numeric key throws
            // NumberFormatException.
            doc.set(fpIdxTofpMap.get(Integer.parseInt(key)), coveringDoc.getValue(fp));
          }
        }
      }

      // Advanced once per component, so it stays aligned with indexedFields.get(cIdx).
      Iterator<IndexFieldDesc> fieldItr = indexedFields.iterator();

      //For each component
      for(int cIdx = 0; cIdx < numComponents; cIdx++){
        IndexRowKeyComponent encodedFieldValue = keyDecoder.getComponent(cIdx);
        FieldPath fp = null;
        IndexFieldDesc fieldInfo = indexedFields.get(cIdx);
        boolean isUpdateTS = false;
        if(fieldInfo.isFunctional()) {
          // Functional fields have no source path and are stored as "$" plus the component index,
          // e.g. "$2" for the third component.
          fp = FieldPath.parseFrom("$" + String.valueOf(cIdx));
          fieldItr.next();
        } else {
          fp = fieldItr.next().getFieldPath();
        }

        // Array index fields are not set from the row key components.
        if(((IndexFieldDescImpl)fieldInfo).getIsArray() == false) {
          // component type codes of the index row key format
          switch (encodedFieldValue.getType()) {
          case 1:
            try {
              doc.set(fp, encodedFieldValue.getString());
            } catch (UnsupportedEncodingException e) {
              throw new UnsupportedOperationException("Encoding UTF-8 is not a supported.");
            }
            break;
          // Type 2 leaves the field absent from the document. It only appears in "$idx", as a
          // marker string.
          case 2:
            break;
          case 3:
            doc.set(fp, encodedFieldValue.getBoolean());
            break;
          case 4:
            doc.set(fp, encodedFieldValue.getByteArray());
            break;
          // Type 11 is numeric, and the original type picks the Java width that is set.
          case 11:
            switch (encodedFieldValue.getOrigType()) {
            case 5:
              doc.set(fp, encodedFieldValue.getByte());
              break;
            case 6:
              doc.set(fp, encodedFieldValue.getShort());
              break;
            case 7:
              doc.set(fp, encodedFieldValue.getInt());
              break;
            case 8:
              doc.set(fp, encodedFieldValue.getLong());
              break;
            case 9:
              doc.set(fp, encodedFieldValue.getFloat());
              break;
            case 10:
              doc.set(fp, encodedFieldValue.getDouble());
              break;
            default:
              throw new UnsupportedOperationException(encodedFieldValue.getOrigType() + " is not a supported original type for index field.");
            }
            break;
          case 12:
            doc.set(fp, encodedFieldValue.getTime());
            break;
          case 13:
            doc.set(fp, encodedFieldValue.getTimestamp());
            break;
          case 14:
            doc.set(fp, encodedFieldValue.getDate());
            break;
          case 15:
            // Type 15 stores an explicit JSON null, which differs from type 2's absent field.
            doc.setNull(fp);
            break;
          case 16:
            // Error id 1 is written without the field index prefix. Unknown ids write no "$ERROR"
            // but still stop decoding.
            String errMsgPrefix = "Indexed field " + encodedFieldValue.getError().idx + ": ";
            switch (encodedFieldValue.getError().id) {
            case -2:
              doc.set("$ERROR", errMsgPrefix + "ARRAYS_ARE_NOT_SUPPORTED");
              break;
            case -1:
              doc.set("$ERROR", errMsgPrefix + "MAPS_ARE_NOT_SUPPORTED");
              break;
            case 1:
              doc.set("$ERROR", "KEY_IS_TOO_LONG");
              break;
            case 2:
              doc.set("$ERROR", errMsgPrefix + "INVALID_CAST");
              break;
            default:
            }
            // Forces the loop to end after this component, since cIdx + 1 is at least 1. Later
            // components are not decoded into doc or "$idx".
            numComponents = 1;
            break;
          case 17:
            doc.set(fp, encodedFieldValue.getArray().array_);
            break;
          case 18:
            doc.set(fp, encodedFieldValue.getMap().map_);
            break;
          default:
            throw new UnsupportedOperationException(encodedFieldValue.getType() + " is not a supported type for index field.");
          }
        }
        // Runs for every component, including array fields. The list order matches the key
        // component order.
        if (IndexTable.decodeIndexValues()) {
          //Add to idx
          switch (encodedFieldValue.getType()) {
          case 1:
            try {
              decodedIndexValues.add(encodedFieldValue.getString());
            } catch (UnsupportedEncodingException e) {
              throw new UnsupportedOperationException("Encoding UTF-8 is not a supported.");
            }
            break;
          case 2:
            decodedIndexValues.add("$JSONMISSINGVALUE");
            break;
          case 3:
            decodedIndexValues.add((boolean) encodedFieldValue.getBoolean());
            break;
          case 4:
            // Byte arrays are wrapped as ByteBuffers for "$idx", unlike doc.set above, which gets
            // the raw array.
            decodedIndexValues.add(ByteBufs.wrap(encodedFieldValue.getByteArray()));
            break;
          case 11:
            switch (encodedFieldValue.getOrigType()) {
            case 5:
              decodedIndexValues.add((byte) encodedFieldValue.getByte());
              break;
            case 6:
              decodedIndexValues.add((short) encodedFieldValue.getShort());
              break;
            case 7:
              decodedIndexValues.add((int) encodedFieldValue.getInt());
              break;
            case 8:
              decodedIndexValues.add((long) encodedFieldValue.getLong());
              break;
            case 9:
              decodedIndexValues.add((float) encodedFieldValue.getFloat());
              break;
            case 10:
              decodedIndexValues.add((double) encodedFieldValue.getDouble());
              break;
            default:
              throw new UnsupportedOperationException(encodedFieldValue.getOrigType() + " is not a supported original type for index field.");
            }
            break;
          case 12:
            decodedIndexValues.add(encodedFieldValue.getTime());
            break;
          case 13:
            decodedIndexValues.add(encodedFieldValue.getTimestamp());
            break;
          case 14:
            decodedIndexValues.add(encodedFieldValue.getDate());
            break;
          case 15:
            decodedIndexValues.add(null);
            break;
          case 16:
            decodedIndexValues.add("$ERROR");

            // The same early stop as above, so "$ERROR" is the last entry of "$idx".
            numComponents = 1;
            break;

          case 17:
            decodedIndexValues.add(encodedFieldValue.getArray().array_);
            break;
          case 18:
            decodedIndexValues.add(encodedFieldValue.getMap().map_);
            break;
          default:
            throw new UnsupportedOperationException(encodedFieldValue.getType() + " is not a supported type for index field.");
          }
        }
      }
      if (IndexTable.decodeIndexValues()) {
        doc.set("$idx", decodedIndexValues);
      }
    }
    return doc;
  }


  /**
   * No row key, _id excluded, no timestamps, delete flags preserved.
   */
  public static Document decode(ByteBuffer input) {
   return decode(input, null, true, false, true);
  }

  public static Document decode(ByteBuffer input, ByteBuffer rowKey, boolean excludeId,
      boolean decodeTimestamp, boolean preserveDeleteFlags) {
    // Callers must pass a little-endian buffer. This is checked only with assertions enabled.
    assert input.order() == ByteOrder.LITTLE_ENDIAN;
    // An empty buffer returns null, not an empty document.
    if (input.position() == input.limit()) return null;
    Map<Integer, ByteBuffer> bufferMap = new HashMap<>();
    // Works on a duplicate, so the caller's position, limit and mark are left untouched. The mark
    // records the starting position.
    ByteBuffer cachedBuffer = input.duplicate();
    cachedBuffer.mark();
    // A duplicate's byte order is big-endian regardless of the source, so it has to be set again.
    cachedBuffer.order(ByteOrder.LITTLE_ENDIAN);
    // A single family with id 0, which is what the default family and name maps describe.
    bufferMap.put(0, cachedBuffer);
    DBDocumentImpl doc = new DBDocumentImpl();
    doc.setId(IdCodec.decode(rowKey), excludeId);
    decodeInternal(bufferMap, Constants.DEFAULT_FAMILY_MAP, Constants.DEFAULT_NAME_MAP, decodeTimestamp, preserveDeleteFlags, doc, null, null);
    return doc;
  }

  public static DocumentMutation decodeMutation(ByteBuffer input, boolean needsRead) {
    return MutationImpl.fromSerializedValue(input, needsRead);
  }
}
