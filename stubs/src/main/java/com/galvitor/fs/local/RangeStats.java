// Part of the stand-in for the server (no counterpart in the real client): statistics of key ranges,
// and the key-sampling scan, which cuts a key range into chunks of about a given stored size.
package com.galvitor.fs.local;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.fs.proto.Dbserver;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class RangeStats {
  private static final String KEY_SAMPLING_FILTER = "3427db73";
  private static final long DEFAULT_CHUNK_MBS = 256;

  /** {stored bytes (keys and family buffers), rows} of the rows in [start, end) (empty: open). */
  private static long[] usage(TableStore t, byte[] start, byte[] end) {
    long[] u = new long[2];
    for (Map.Entry<byte[], Map<Integer, byte[]>> e = t.nextRow(start, true); e != null
        && (end.length == 0 || Arrays.compareUnsigned(e.getKey(), end) < 0);
        e = t.nextRow(e.getKey(), false)) {
      u[0] += size(e);
      u[1]++;
    }
    return u;
  }

  private static long size(Map.Entry<byte[], Map<Integer, byte[]>> row) {
    long n = row.getKey().length;
    for (byte[] b : row.getValue().values()) {
      n += b.length;
    }
    return n;
  }

  /** Size, rows and number of tablets of [start, end). */
  public static Dbserver.TableBasicStats getScanRangeStats(TableStore t, byte[] start, byte[] end) {
    long[] u = usage(t, start, end);
    int first = t.tabletOf(start);
    int last = end.length == 0 ? t.getNumTablets() - 1 : t.tabletOf(end);
    if (last > first && t.getTablet(last, false).getStartKey().equals(ByteString.copyFrom(end))) {
      last--;
    }
    return Dbserver.TableBasicStats.newBuilder().setSize(u[0]).setNumRows(u[1])
        .setNumTablets(last - first + 1).build();
  }

  public static long getAverageRowSize(TableStore t) {
    long[] u = usage(t, new byte[0], new byte[0]);
    return u[1] == 0 ? 0 : u[0] / u[1];
  }

  /** The chunk size in bytes a key-sampling filter asks for, or -1 for any other filter. */
  public static long chunkBytes(byte[] filter) throws IOException {
    if (filter == null) {
      return -1;
    }
    Dbfilters.FilterMsg f = Dbfilters.FilterMsg.parseFrom(filter);
    if (!f.getId().equals(KEY_SAMPLING_FILTER)) {
      return -1;
    }
    Dbfilters.KeySamplingFilterProto k =
        Dbfilters.KeySamplingFilterProto.parseFrom(f.getSerializedState());
    return (k.hasChunkSizeMBs() ? k.getChunkSizeMBs() : DEFAULT_CHUNK_MBS) << 20;
  }

  /**
   * The next key of a key-sampling scan after the key after (null: none yet), as a key-only row, or
   * null at the end. The keys are the chunks' start keys: the empty key when the scan starts at the
   * table's start, then each key whose preceding rows since the last start reach chunkBytes.
   */
  public static MapRResult nextChunk(TableStore t, MapRScan scan, byte[] after, long chunkBytes) {
    byte[] key = after == null && scan.startRow.length == 0 ? new byte[0] : null;
    long size = 0;
    for (Map.Entry<byte[], Map<Integer, byte[]>> e = t.nextRow(after == null ? scan.startRow : after, true);
         key == null && e != null && (scan.stopRow.length == 0
             || Arrays.compareUnsigned(e.getKey(), scan.stopRow) < 0);
         e = t.nextRow(e.getKey(), false)) {
      if (size > 0 && size >= chunkBytes) {
        key = e.getKey();
      }
      size += size(e);
    }
    if (key == null) {
      return null;
    }
    MapRResult r = new MapRResult();
    r.key = ByteBuffer.wrap(key);
    r.jsonByteBufs = Collections.emptyMap();
    return r;
  }
}
