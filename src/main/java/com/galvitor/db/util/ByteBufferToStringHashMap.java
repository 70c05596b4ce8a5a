/*
 * Per-instance cache that turns byte runs in a ByteBuffer into Strings, reusing one String object
 * for each distinct byte sequence. Each lookup wraps the bytes in a reusable key without copying
 * them. Only a miss copies the bytes into a new owned key and stores the decoded String under it.
 * The cache's clearing limits come from system properties read once, when the class loads.
 */
package com.galvitor.db.util;

import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteBufferToStringHashMap {
  private static final Logger logger = LoggerFactory.getLogger(ByteBufferToStringHashMap.class);

  private static final String CACHE_MAX_SIZE_NAME = "maprdb.mapr.fieldname.cachemaxsize";
  private static final String CACHE_CHECK_COUNT_NAME = "maprdb.mapr.fieldname.cachecheckcount";
  private static final int DEFAULT_CACHE_MAX_SIZE = 2048; // 2k string values.
  private static final int DEFAULT_CACHE_CHECK_COUNT = 128 * 1024; // 128k queries.

  /**
   * Parsed once from system properties at class load; a non-numeric value makes class
   * initialization fail.
   */
  private static int cacheMaxSize;
  private static int cacheCheckCount;

  static {
    String strInputSize = System.getProperty(CACHE_MAX_SIZE_NAME);
    if (strInputSize != null) {
      cacheMaxSize = Integer.parseInt(strInputSize);
    } else {
      cacheMaxSize = DEFAULT_CACHE_MAX_SIZE;
    }

    String strInputCheckCount = System.getProperty(CACHE_CHECK_COUNT_NAME);
    if (strInputCheckCount != null) {
      cacheCheckCount = Integer.parseInt(strInputCheckCount);
    } else {
      cacheCheckCount = DEFAULT_CACHE_CHECK_COUNT;
    }
  }

  /**
   * Counts since the last clear, because clearMap resets queryCount_ and putCount_.
   */
  private long queryCount_ = 0;
  private int putCount_ = 0;
  private int clearMapCount_ = 0;

  // as a side effect, this code is storing strings in a cache to reuse
  // fields names
  // we need to drop the cache if cache grows too large

  private final ByteBufferHashKey queryField_;
  private final HashMap<ByteBufferHashKey, String> bytesToStrMap_;

  private void clearMap() {
    bytesToStrMap_.clear();
    clearMapCount_++;
    logger.debug("clearMapCount " + clearMapCount_ + " putCount " + putCount_ + " queryCount " + queryCount_);
    queryCount_ = 0;
    putCount_ = 0;
  }

  // gives tests access to the underlying hash map
  @VisibleForTesting
  HashMap<ByteBufferHashKey, String> getHashMap() {
    return bytesToStrMap_;
  }

  public ByteBufferToStringHashMap() {
    this.queryField_ = new ByteBufferHashKey();
    this.bytesToStrMap_ = new HashMap<ByteBufferHashKey, String>();
  }

  public String get(ByteBuffer bb, int len) {
    if (bb == null) {
      return null;
    }

    // Reads from the buffer's current position.
    return get(bb, bb.position(), len);
  }

  public String get(ByteBuffer bb, int offset, int len) {
    if (bb == null) {
      return null;
    }

    queryField_.wrap(bb, offset, len);
    String retstr = getFromMap();

    // Leaves the buffer just past the bytes read, on a hit or a miss.
    bb.position(offset + len);
    return retstr;
  }

  private String getFromMap() {

    String retstr = bytesToStrMap_.get(queryField_);
    if (retstr == null) {
      // Clears only on a miss when both counters exceed their limits; e.g. with the defaults, the
      // first miss after more than 131072 queries and more than 2048 puts since the last clear.
      // The new entry then goes into the emptied map.
      if ((queryCount_ > cacheCheckCount) && (putCount_ > cacheMaxSize)) {
        clearMap();
      }

      ByteBufferHashKey putField = new ByteBufferHashKey();
      putField.set(queryField_);
      // Decodes the bytes with the platform default charset.
      retstr = new String(putField.getByteArray());
      bytesToStrMap_.put(putField, retstr);
      putCount_++;
    }

    queryCount_++;

    if (queryCount_ % cacheCheckCount == 0) {
      logger.debug("BytesToStrCache size={}, putCount={}, queryCount={}",
          new Object[] {bytesToStrMap_.size(), putCount_, queryCount_});
    }

    return retstr;
  }
}
