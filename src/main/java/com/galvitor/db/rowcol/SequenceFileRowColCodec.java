/*
 * Converts documents to and from a byte layout made of a 4-byte little-endian header length, a
 * protobuf header, the encoded row key, and then each column family's bytes in header order.
 * encode sends DBDocumentImpl through the family-aware path and sends any other document to
 * RowcolCodec. A document without DOM structure is first wrapped as a single family with id 1 at
 * the root path. decode reads the header and slices the row key and family buffers as views
 * sharing the input's content, optionally remapping family ids through a destination map.
 */
package com.galvitor.db.rowcol;

import com.google.common.collect.BiMap;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;

public class SequenceFileRowColCodec {

  public static int SEQUENCEFILE_CODEC_VERSION = 1;

  public static ByteBuffer encode(Document document) {
    if (document instanceof DBDocumentImpl) {
      return getMCFEncoded((DBDocumentImpl) document);
    }
    return RowcolCodec.encode(document);
  }

  private static ByteBuffer getMCFEncoded(DBDocumentImpl document) {
    // Without DOM structure, the whole RowcolCodec encoding becomes the only family, so the code
    // below treats both cases the same way.
    if (!document.getNeedDOMStruct()) {
      // Store the whole encoded document as the single default family.
      ByteBuffer buf = RowcolCodec.encode(document);
      ByteBuffer rowkeyBuffer = IdCodec.encode(document.getId());
      Map<FieldPath, Integer> pathMap = new HashMap<FieldPath, Integer>();
      Map<Integer, ByteBuffer> buffersToCache = new HashMap<Integer, ByteBuffer>();
      Map<Integer, String> cfIdMap = new HashMap<Integer, String>();
      // The empty path is the root, and decode names a family "default" when its stored path
      // string is empty, which matches this entry.
      pathMap.put(FieldPath.parseFrom(""), 1);
      buffersToCache.put(1, buf);
      cfIdMap.put(1, "default");

      document.setSerializedJson(buffersToCache, pathMap, cfIdMap,
          rowkeyBuffer, false, false, false, null, null);
    }

    Map<FieldPath, Integer> jsonPathMap = document.getJsonPathMap();
    Map<Integer, ByteBuffer> cachedBuffer = document.getCachedBuffers();

    Dbserver.MCFRowColOutputFormat.Builder header =
        Dbserver.MCFRowColOutputFormat.newBuilder();
    header.setVersion(SEQUENCEFILE_CODEC_VERSION); // version
    ByteBuffer encodedId = IdCodec.encode(document.getId());
    // The row key length goes into the header so decode can slice exactly that many bytes right
    // after the header.
    int rowKeyLength = encodedId.remaining();
    header.setRowkeysize(rowKeyLength);

    // Ids with no cached buffer are left out of the header, and the same skip in the write loop
    // keeps header entries and payload slices in the same order.
    for (Map.Entry<FieldPath, Integer> kv: jsonPathMap.entrySet()) {
      Integer kvInt = kv.getValue();
      ByteBuffer bBuf = cachedBuffer.get(kvInt);
      // skip cleared families
      if (bBuf == null) {
        continue;
      }

      Dbserver.MCFRowColOutputFormat.CFmetadata.Builder cfMeta =
          Dbserver.MCFRowColOutputFormat.CFmetadata.newBuilder();
      cfMeta.setJsonPath(kv.getKey().asPathString());
      cfMeta.setCfId(kvInt);
      cfMeta.setBufferLength(bBuf.remaining());
      cfMeta.build();
      header.addCfDescriptor(cfMeta);
    }

    Dbserver.MCFRowColOutputFormat mcfHeader = header.build();

    // calculate the total size of the message
    int mcfEncodingSize = 0;
    // Total is 4 for the length prefix, plus the header bytes, plus the row key, plus every cached
    // buffer's remaining bytes; for example a 20-byte header, 8-byte key and one 100-byte family
    // give 132.
    for (Map.Entry<Integer, ByteBuffer> kv: cachedBuffer.entrySet()) {
      mcfEncodingSize += kv.getValue().remaining();
    }
    byte[] mcfHeaderArray = mcfHeader.toByteArray();
    mcfEncodingSize += 4 + mcfHeaderArray.length; // header size
    mcfEncodingSize += rowKeyLength;              // rowkey
    ByteBuffer encodedBuffer = ByteBuffer.allocate(mcfEncodingSize);
    // Little-endian here must match the order decode uses to read the length prefix.
    encodedBuffer.order(ByteOrder.LITTLE_ENDIAN);

    // put the HEADER part in
    encodedBuffer.putInt(mcfHeaderArray.length); // 4 bytes
    encodedBuffer.put(mcfHeaderArray);           // mcfHeaderLength bytes
    encodedBuffer.put(encodedId);                // rowkeySize bytes

    // put the cf buffer in
    for (Map.Entry<FieldPath, Integer> kv: jsonPathMap.entrySet()) {
      ByteBuffer buff = cachedBuffer.get(kv.getValue());
      if (buff == null) {
        continue;
      }
      // Writing from a duplicate leaves the cached buffer's own position unmoved, so the
      // document's buffers can be encoded again.
      ByteBuffer newBuffer = buff.duplicate();
      newBuffer.position(buff.position());
      newBuffer.limit(buff.limit());
      encodedBuffer.put(newBuffer);
    }
    // Rewinding sets the position to 0 so the caller reads from the start.
    encodedBuffer.rewind();
    return encodedBuffer;
  }

  /**
   * Keeps family ids as stored in the header.
   */
  public static Document decode(ByteBuffer buffer) throws IOException {
    return decode(buffer, null);
  }

  public static Document decode(ByteBuffer buffer,
      BiMap<FieldPath, Integer> destMap) throws IOException {
    DBDocumentImpl document = new DBDocumentImpl();

    Map<Integer, ByteBuffer> cachedBuffer = new HashMap<Integer, ByteBuffer>();
    Map<FieldPath, Integer> jsonPathMap = new HashMap<FieldPath, Integer>();
    Map<Integer, String> cfIdToName = new HashMap<Integer, String>();

    // The prefix is read through a little-endian duplicate so the caller's buffer order is
    // unchanged, and the 4 bytes are then skipped by hand.
    int headerSize = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt();
    buffer.position(buffer.position() + 4);
    if (headerSize < 0 || headerSize > buffer.remaining()) {
      throw new IOException("Invalid header size " + headerSize);
    }
    byte[] header = new byte[headerSize];
    buffer.get(header);

    Dbserver.MCFRowColOutputFormat mcfMetadata = Dbserver.MCFRowColOutputFormat.parseFrom(header);
    int numCFs = mcfMetadata.getCfDescriptorCount();

    int bufferPosition = buffer.position();
    int rowkeyLength = mcfMetadata.getRowkeysize();
    // Turns a truncated or corrupt length into an IOException before any limit is set.
    checkLength(buffer, bufferPosition, rowkeyLength);
    ByteBuffer rowkeyBuffer = buffer.duplicate();
    rowkeyBuffer.position(bufferPosition);
    bufferPosition += rowkeyLength;
    rowkeyBuffer.limit(bufferPosition);

    for (int i = 0; i < numCFs; i++) {
      Dbserver.MCFRowColOutputFormat.CFmetadata metaData =
          mcfMetadata.getCfDescriptor(i);
      String jsonPath = metaData.getJsonPath();
      FieldPath fPath = FieldPath.parseFrom(jsonPath);
      Integer cfId;
      // With destMap, every stored path must exist in the target mapping, and its id replaces the
      // stored one; one missing path fails the whole decode.
      if (destMap != null) {
        if (!destMap.containsKey(fPath)) {
          throw new IOException("CF Mapping not found for path " + fPath.toString() +
              " in destination table");
        }
        cfId = destMap.get(fPath);
      } else {
        cfId = metaData.getCfId();
      }

      String cfName;
      int bufferLength = metaData.getBufferLength();
      // Only the empty path is named "default"; others use the descriptor index, so the third
      // descriptor becomes "CF2".
      if (jsonPath.length() == 0) {
        cfName = "default";
      } else {
        cfName = "CF" + i;
      }

      jsonPathMap.put(fPath, cfId);
      cfIdToName.put(cfId, cfName);
      checkLength(buffer, bufferPosition, bufferLength);
      ByteBuffer thisCFData = buffer.duplicate();
      thisCFData.order(ByteOrder.LITTLE_ENDIAN);
      thisCFData.position(bufferPosition);
      bufferPosition += bufferLength;
      thisCFData.limit(bufferPosition);

      // If two paths resolve to the same id, the later slice replaces the earlier one.
      cachedBuffer.put(cfId, thisCFData);
    }
    document.setSerializedJson(cachedBuffer, jsonPathMap, cfIdToName, rowkeyBuffer,
        false, false, false, null, null);
    return document;
  }

  private static void checkLength(ByteBuffer buffer, int position, int length)
      throws IOException {
    // Comparing against limit minus position avoids int overflow in position plus length; for
    // example, with limit 100, position 90 and length 20, 20 > 10 throws.
    if (length < 0 || position > buffer.limit() || length > buffer.limit() - position) {
      throw new IOException("Invalid length " + length + " at position " + position);
    }
  }
}
