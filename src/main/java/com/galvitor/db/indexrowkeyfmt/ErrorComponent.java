/*
 * Encodes an index-rowkey encoding error as the byte -1, then the error id, then, for ids -2, -1
 * and 2, one byte holding the index component number. calculateEncodingSize, encode and decode
 * agree on the sizes: 3 bytes for those ids and 2 for id 1. getErrorMessage maps the id to
 * readable text.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.utils.ByteReader;

import java.nio.ByteBuffer;

import org.apache.commons.lang3.mutable.MutableInt;

public class ErrorComponent extends IndexRowKeyComponent {
  private static final int ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE = 2;
  private static final int valueSize = 4;
  private Error value_;
  private int encodingSize_;

  public ErrorComponent(Error value) {
    super((byte) 16, false);
    value_ = value;
  }

  @Override
  public byte getMarker(final boolean biggest) {
    // Gives the same marker -1 whether the biggest or the smallest marker is asked for.
    return -1;
  }

  @Override
  public int getEncodingSizeEstimate() {
    return 5;
  }

  @Override
  public int calculateEncodingSize(final ByteReader encodedData, final int baseIdx) {
    // Returns 0 when the byte at baseIdx is not the error marker.
    if (encodedData.getByte(baseIdx) != -1) {
      return 0;
    }
    switch (encodedData.getByte(baseIdx+1)) {
      case -2:
      case -1:
      case 2:
        encodingSize_ = ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE + 1;
        break;
      case 1:
        encodingSize_ = ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE;
        break;
      default:
        // An unknown id leaves encodingSize_ at its previous value when assertions are disabled.
        assert(false);
        break;
    }
    return encodingSize_;
  }

  @Override
  public int getEncodingSize() {
    return encodingSize_;
  }

  @Override
  public Error getError() {
    return value_;
  }

  @Override
   public String getErrorMessage(){
    switch(value_.id) {
      case -2:
        return "Arrays are not supported by index rowkey encoder. Index component " + value_.idx;
      case -1:
        return "Maps are not supported by index rowkey encoder. Index component " + value_.idx;
      case 1:
        return "Index rowkey encoding exceeded 32K.";
      case 2:
        return "Cast failed during index rowkey encoding. Index component " + value_.idx;
      default:
        return "Unknown index rowkey encoding error.";
    }
  }

  @Override
  public int encode(final ByteBuffer dst) {
    int extraSize = 0;
    dst.put((byte) -1);
    dst.put(value_.id);
    // Any other id writes only the marker and the id, and reports a size of 2.
    switch (value_.id) {
      case -2:
      case -1:
      case 2:
        extraSize = 1;
        dst.put(value_.idx);
        break;
      case 1:
        extraSize = 0;
        break;
    }
    return ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE + extraSize;
  }

  @Override
  public int decode(final ByteReader buf, final int baseIdx, final int size, final MutableInt origTypeIndex) {
    if (buf.getByte(baseIdx) != -1) {
      return -1;
    }
    int extraSize = 0;
    int indexOffset = 1 + baseIdx;
    // Overwrites the fields of the Error given to the constructor, so value_ must not be null.
    value_.id = buf.getByte(indexOffset++);
    switch (value_.id) {
      case -2:
      case -1:
      case 2:
        extraSize = 1;
        value_.idx = buf.getByte(indexOffset);
        break;
      case 1:
        break;
      default:
        // An unknown id fails before origTypeIndex is read or advanced.
        return -1;
    }

    setOrigType(buf.getByte(origTypeIndex.intValue()));
    origTypeIndex.increment();
    setIsDecoded();
    return ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE + extraSize;
  }
}
