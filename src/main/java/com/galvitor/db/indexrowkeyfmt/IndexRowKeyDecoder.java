/*
 * Decodes an encoded index row key into per-component objects plus the primary table row key.
 * init() must run first to set the version and per-component sort order and to build the component
 * array. setRowKey() then walks the buffer, choosing each component's type from its marker byte
 * and recording its offset, and splits the trailing bytes into the primary key and the
 * original-type bytes. getComponent() decodes a component on demand, using the original-type sizes
 * of the earlier components to find where its own type bytes start.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.utils.ByteReader;

import org.apache.commons.lang3.mutable.MutableInt;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class IndexRowKeyDecoder {

  // Data members
  private int version_;
  /**
   * Row key from the last setRowKey(); component offsets and origTypeOffset_ index into it.
   */
  private ByteReader encodedData_;
  private int numComponents_; // Number of components in the row key
  private boolean[] descendingOrder_;
  private byte[] primaryKey_;
  /**
   * Start of the original-type bytes, directly after the primary key; computed by setRowKey().
   */
  private int origTypeOffset_;
  private IndexRowKeyComponentArray indexRowKeyComponentArray_;

  private boolean isHashed_;
  private boolean missingAndNullFirst_;
  // Placeholder values, allocated once, used to select the type of a component
  private static Null nullValue = new Null();
  private static String emptyString = new String("");
  private static byte[] emptyBytes = new byte[1];
  private static ODate defaultDate = new ODate(0L);
  private static OTimestamp defaultTimestamp = new OTimestamp(0L);
  private static OTime defaultTime = new OTime(0L);
  private static Error errorValue = new Error((byte) 0);
  private static OMap emptyMap = new OMap();
  private static OArray emptyArray = new OArray();

  /**
   * Layout before the first component: one row key type byte, then two hash bytes only when the
   * index is hashed.
   */
  private static final int ROW_KEY_TYPE_ENCODING_SIZE = 1;
  private static final int INDEX_HASH_ENCODING_SIZE = 2;

  public IndexRowKeyDecoder() {
    init1(false, false);
    init2();
  }

  public IndexRowKeyDecoder(boolean isHashed) {
    init1(isHashed, false);
    init2();
  }

  public IndexRowKeyDecoder(boolean isHashed, boolean missingAndNullFirst) {
    init1(isHashed, missingAndNullFirst);
    init2();
  }

  private void init1(boolean isHashed, boolean missingAndNullFirst) {
    isHashed_ = isHashed;
    missingAndNullFirst_ = missingAndNullFirst;
  }

  private void init2() {
    encodedData_ = null;
    numComponents_ = 0;
    descendingOrder_ = null;
    primaryKey_ = null;
    origTypeOffset_ = 0;
    indexRowKeyComponentArray_ = null;
  }

  /**
   * The length of descendingOrder sets the component count, and the array reference is kept, so
   * later changes to it affect decoding.
   */
  public void init(int version, boolean[] descendingOrder) {
    version_ = version;
    numComponents_ = descendingOrder.length;
    indexRowKeyComponentArray_ = new IndexRowKeyComponentArray(numComponents_, missingAndNullFirst_);
    descendingOrder_ = descendingOrder;
  }

  /**
   * The first component's marker sits at offset 1, or at offset 3 when hashed; -1 is 0xFF as a
   * signed byte.
   */
  private boolean isErrorEncoding(ByteReader encodedData) {
    // An error row key has the marker byte 0xFF as its first component
    return encodedData.getByte(ROW_KEY_TYPE_ENCODING_SIZE + (isHashed_ ? INDEX_HASH_ENCODING_SIZE : 0)) == -1;
  }

  /**
   * Returns 0 on success, or -1 when a component's marker is not recognised or its size works out
   * to 0; on -1, primaryKey_ and origTypeOffset_ keep their earlier values.
   */
  public int setRowKey(ByteReader encodedData) {
    int numComponents = numComponents_;
    encodedData_ = encodedData;
    if(isErrorEncoding(encodedData)) {
      numComponents = 1; // Only 1 component for Error type
      // Initialize the index row key component array to use the error encoding
      indexRowKeyComponentArray_.init(numComponents);
    }
    int offset = 0;
    int origTypeEncodingSize = 0;
    offset += ROW_KEY_TYPE_ENCODING_SIZE; // Skip the row key type
    if(isHashed_) {
      offset += INDEX_HASH_ENCODING_SIZE; // Skip the hash
    }

    // For an error row key numComponents is 1, so only descendingOrder_[0] is read.
    for(int i = 0; i < numComponents; i++) {
      IndexRowKeyComponent irkc = getComponentAwareOfItsLocation(i, offset, descendingOrder_[i]);
      if(irkc == null) {
        return -1;
      }
      offset += irkc.getFullEncodingSize();
      origTypeEncodingSize += irkc.getOrigTypeEncodingSize();
    }
    /* The primary key follows the last component and is followed by
     * the original types of all components
     */
    int primaryKeySize = encodedData_.length() - offset - origTypeEncodingSize;
    // Example: length 20, components ending at offset 12 and 2 original-type bytes give a 6-byte
    // primary key at 12..17 and origTypeOffset_ = 18.
    origTypeOffset_ = offset + primaryKeySize;
    primaryKey_ = encodedData_.copyOfRange(offset, origTypeOffset_);
    return 0;
  }
  
  /* Picks the component type from the marker byte; a descending marker is the
   * bitwise complement of the ascending one
   */
  private IndexRowKeyComponent getComponentAwareOfItsLocation(int idx, int offset, boolean descendingOrder) {
    // The slot for idx is overwritten with a placeholder of the detected type; its real value is
    // read later by getComponent().
    byte firstByte = encodedData_.getByte(offset);
    IndexRowKeyComponent component = null;
    switch(firstByte) {
    case -18:
    case 17:
      // Array
      if(version_ == 0) {
        return null;
      }
      indexRowKeyComponentArray_.set(idx, emptyArray, descendingOrder, true);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case -17:
    case 16:
      // Map
      if(version_ == 0) {
        return null;
      }
      indexRowKeyComponentArray_.set(idx, emptyMap, descendingOrder, true);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case -13:
    case 12:
      indexRowKeyComponentArray_.set(idx, defaultTimestamp, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case -12:
    case 11:
      indexRowKeyComponentArray_.set(idx, defaultTime, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case -11:
    case 10:
      indexRowKeyComponentArray_.set(idx, defaultDate, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case -10:
    case 9:
      // Binary
      indexRowKeyComponentArray_.set(idx, emptyBytes, emptyBytes.length, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case -9:
    case 8:
      // String
      indexRowKeyComponentArray_.set(idx, emptyString.getBytes(), descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case -8:
    case -7:
    case 6:
    case 7:
    {
      // Boolean
      indexRowKeyComponentArray_.set(idx, false, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
    }
    break;
    case -6:
    case 5:
      indexRowKeyComponentArray_.set(idx, nullValue, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case -5:
    case 4:
      // Missing
      indexRowKeyComponentArray_.set(idx, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case -1:
      // Error
      indexRowKeyComponentArray_.init(1);
      indexRowKeyComponentArray_.set(idx, errorValue, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    default:
      // Numeric markers lie outside [-90, 89], apart from -80, 79, -79 and 78
      if(90 > firstByte && firstByte > -91 && 90 > firstByte && firstByte > -91 && firstByte != -80
          && firstByte != 79 && firstByte != -79 && firstByte != 78) {
        return null;
      }
      // The value 0 only selects a numeric component; the actual numeric type comes from the
      // original-type byte during decode.
      indexRowKeyComponentArray_.set(idx, 0, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    }
    
    if(component != null) {
      // A calculated size of 0 means the component cannot be sized from these bytes, so the marker
      // is treated as invalid.
      if(component.calculateEncodingSize(encodedData_, offset) == 0) {
        return null;
      }
      assert(encodedData_.length() >= indexRowKeyComponentArray_.getNumComponents()); // 1 byte per component at least
      component.setOffset(offset);
    }

    return component;
  }
  
  /**
   * Returns null for an empty slot and throws when decoding fails or reads a different number of
   * original-type bytes than the component declares.
   */
  public IndexRowKeyComponent getComponent(int idx) throws IllegalArgumentException {
    IndexRowKeyComponent irkc = indexRowKeyComponentArray_.get(idx);
    if(irkc == null) {
      return null;
    }
    if(!irkc.isDecoded()) {
      /*
       *  Add up the original type encoding size for all index row key components up to this one
       */
      int offset = 0;
      // Example: if components 0 and 1 use one type byte each, component 2's type byte is at
      // origTypeOffset_ + 2.
      for(int i = 0; i < idx; i++) {
        offset += indexRowKeyComponentArray_.get(i).getOrigTypeEncodingSize();
      }
      MutableInt origTypeOffset = new MutableInt(origTypeOffset_ + offset);
      int origTypeOffsetInit = origTypeOffset.intValue();
      // decode() advances origTypeOffset past the type bytes it reads, which the size check below
      // relies on.
      int decodedDataSize = irkc.decode(encodedData_, irkc.getOffset(), irkc.getEncodingSize(), origTypeOffset);
      if(decodedDataSize < 0 ||
          (origTypeOffset.intValue() - origTypeOffsetInit) != irkc.getOrigTypeEncodingSize()) {
        throw new IllegalArgumentException("Unable to decode row key component at offset " + irkc.getOffset());
      }
    }
    return irkc;
  }
  
  public byte[] getPrimaryTableRowKey() {
    // Returns the internal array from the last successful setRowKey(), or null before one.
    return primaryKey_;
  }
}
