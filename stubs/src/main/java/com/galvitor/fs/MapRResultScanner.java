// Stand-in for the file-system client's com.galvitor.fs.MapRResultScanner: a cursor over the rows
// of a scan, in key order (the real client can't be had).
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.IOException;

public class MapRResultScanner {
  private final MapRScan scan;
  private final MapRHTable table;
  private byte[] lastKey;
  private volatile boolean closed;

  public MapRResultScanner(MapRScan scan, MapRHTable table, long scannerId) {
    this.scan = scan;
    this.table = table;
  }

  /** Past the end (or once closed) the result's key is null. */
  public synchronized MapRResult nextRow() throws IOException {
    MapRResult r = closed ? null : table.nextRow(scan, lastKey);
    if (r == null) {
      closed = true;
      return new MapRResult();
    }
    lastKey = r.key.array();
    r.key = table.resultKey(scan, lastKey);
    return r;
  }

  public void close() {
    closed = true;
  }
}
