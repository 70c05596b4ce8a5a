package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.utils.ByteReader;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.commons.lang3.mutable.MutableInt;
import org.ojai.DocumentBuilder;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Base for one typed part of an index row key. Its default encoding is only the 1-byte marker.
 * Typed getters throw unless a subclass overrides them, and decode() calls the getter that matches
 * getType().
 */
public abstract class IndexRowKeyComponent {
  /**
   * Type codes returned by getType() and getOrigType(). encodeOrigType() writes them as one byte,
   * so each must fit in a byte.
   */
  public final static byte NONE = 0;
  public final static byte STRING = 1;
  public final static byte MISSING = 2;
  public final static byte BOOLEAN = 3;
  public final static byte BYTE_ARRAY = 4;
  public final static byte BYTE = 5;
  public final static byte SHORT = 6;
  public final static byte INT = 7;
  public final static byte LONG = 8;
  public final static byte FLOAT = 9;
  public final static byte DOUBLE = 10;
  public final static byte NUMERIC = 11;
  public final static byte TIME = 12;
  public final static byte TIMESTAMP = 13;
  public final static byte DATE = 14;
  public final static byte _NULL = 15;
  public final static byte ERROR = 16;
  public final static byte ARRAY = 17;
  public final static byte MAP = 18;
  
  private static final int BYTE_SIZE = 8;
  /**
   * encodeByteArray() sets this bit on every output byte. decodeByteArray() ends a sequence at the
   * first byte with this bit clear. The ones-complement variants invert it.
   */
  private static final byte CONTINUATION_MARKER = (byte) 0x80;
  public static final byte ORIG_TYPE_ENCODING_SIZE = 1;
  /* The leftover mask is used to mask the extra bits of the current byte
   * being encoded. These extra bits are combined with the bits of the next byte
   * to form a 8-bit encoded value
   */
  private static final byte[] leftoverMask = new byte[]{0x0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F, 0x7F, (byte) 0xFF};
  /*
   * encodeByteArray() stores 7 data bits in every encoded byte, so 7 input bytes
   * take 8 encoded bytes.
   */
  protected static final double BYTE_ARRAY_ENCODING_SIZE_RATIO = 8 / 7.0;
  /*
   * decodeByteArray() gets 7 data bits out of every encoded byte, so 8 encoded bytes
   * give 7 decoded bytes.
   */
  protected static final double BYTE_ARRAY_DECODING_SIZE_RATIO = 7 / 8.0;
  /*
   * Marker byte: 1 byte
   */
  protected static final byte MARKER_SIZE = 1;
  protected byte type_;
  protected boolean descendingOrder_;
  /*
   * The offset of this component within the encoded data of the current row key.
   * This is filled in during setRowKey().
   */
  protected int offset_;
  /*
   * The optional separator byte. The size of this is only 1 byte.
   * If the value is null, it is not included in the encoding (of the index row key)
   */
  protected Byte separator_;
  protected boolean isDecoded_;

  public IndexRowKeyComponent(byte type, boolean descendingOrder) {
    type_ = type;
    descendingOrder_ = descendingOrder;
    offset_ = 0;
    separator_ = null;
    isDecoded_ = false;
  }
  
  public byte getType() {
    return type_;
  }

  /**
   * No-op here, so getOrigType() of a base component always equals getType().
   */
  public void setOrigType(byte type) {
  }
  /* The original type of the value stored in this component.
   */
  public byte getOrigType() {
    return type_;
  }
  
  /**
   * Writes one byte at the buffer's current position and advances it. The returned size must match
   * getOrigTypeEncodingSize().
   */
  public int encodeOrigType(ByteBuffer buf) {
    buf.put(getOrigType());
    return ORIG_TYPE_ENCODING_SIZE;
  }
  
  public int getOrigTypeEncodingSize() {
    return ORIG_TYPE_ENCODING_SIZE;
  }

  public void setOffset(int offset) {
    offset_ = offset;
  }

  public int getOffset() {
    return offset_;
  }

  public void setIsDecoded() {
    isDecoded_ = true;
  }
  
  public boolean isDecoded() {
    return isDecoded_;
  }
  
  public Byte getSeparator() {
    return separator_;
  }

  /*
   * This is the size of the encoded data only, excluding the 1-byte separator (if the separator is non-null)
   */
  public int getEncodingSize() {
    return MARKER_SIZE;
  }
  
  /* This is the full encoding size, which includes the encoded size
   * and optionally a 1-byte separator
   */
  public int getFullEncodingSize() {
    return getEncodingSize() + ((getSeparator() == null) ? 0 : 1);
  }

  /**
   * Valid only after setOffset(). Includes the separator byte when one is set.
   */
  public int getNextComponentOffset() {
    return getOffset() + getFullEncodingSize();
  }

  public abstract byte getMarker(boolean descendingOrder);

  /* Encodes the component data into the ByteBuffer and returns the encoding size
   */
  public abstract int encode(ByteBuffer buf);

  /**
   * @param buf This is the ByteReader representing the encoded row key
   * @param offset The offset of the encoded component, which this element represents
   * @param encodingSize The encoding size of this component
   * @param docBld The index row key master document to be appended to
   * @param key The field name under which this component value needs to be inserted
   */
  public int decode(ByteReader buf, int offset, int encodingSize, MutableInt origTypeOffset,
      DocumentBuilder docBld, String key) {
    // Stays -1 for NONE, MISSING, ERROR and any unlisted type, and nothing is added to the
    // document.
    int decodedSize = -1;

    switch(getType()) {
    case NONE:
      break;
    case STRING:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      try {
        docBld.put(key, getString());
      } catch (Exception e) {
        // The string value is left out of the document if it cannot be decoded
      }
    }
    break;
    case MISSING:
      break;
    case BOOLEAN:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.put(key, getBoolean());
    }
    break;
    case BYTE_ARRAY:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.put(key, ByteBuffer.wrap(getByteArray()));
    }
    break;
    case TIMESTAMP:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.put(key, getTimestamp());
    }
    break;
    case DATE:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.put(key, getDate());
    }
    break;
    case TIME:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.put(key, getTime());
    }
    break;
    case _NULL:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.putNull(key);
    }
    break;
    case NUMERIC:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      // An original type not listed here adds nothing to the document, but the decoded size is
      // still returned.
      switch(getOrigType()) {
      case BYTE:
        docBld.put(key, getByte());
        break;
      case SHORT:
        docBld.put(key, getShort());
        break;
      case INT:
        docBld.put(key, getInt());
        break;
      case LONG:
        docBld.put(key, getLong());
        break;
      case FLOAT:
        docBld.put(key, getFloat());
        break;
      case DOUBLE:
        docBld.put(key, getDouble());
        break;
      }
    }
    break;
    case ERROR:
      break;
    case ARRAY:
    case MAP:
    {
      // The array or map must be opened before decodeChildren() so children land inside it, and
      // closed afterwards. This holds even when decodeChildren() returns -1.
      if(getType() == ARRAY) {
        docBld.putNewArray(key);
      } else {
        docBld.putNewMap(key);
      }
      decodedSize = decodeChildren(buf, offset, encodingSize, origTypeOffset, docBld);
      if(getType() == ARRAY) {
        docBld.endArray();
      } else {
        docBld.endMap();
      }
    }
    break;
    }

    return decodedSize;
  }
  
  /**
   * Same as the keyed variant, but appends values with add() for use inside an open array.
   */
  public int decode(ByteReader buf, int offset, int encodingSize, MutableInt origTypeOffset, DocumentBuilder docBld) {
    int decodedSize = -1;
    
    switch(getType()) {
    case NONE:
      break;
    case STRING:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      try {
        docBld.add(getString());
      } catch (Exception e) {
        // The string value is left out of the document if it cannot be decoded
      }
    }
    break;
    case MISSING:
      break;
    case BOOLEAN:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.add(getBoolean());
    }
    break;
    case BYTE_ARRAY:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.add(ByteBuffer.wrap(getByteArray()));
    }
    break;
    case TIMESTAMP:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.add(getTimestamp());
    }
    break;
    case DATE:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.add(getDate());
    }
    break;
    case TIME:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.add(getTime());
    }
    break;
    case _NULL:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      docBld.addNull();
    }
    break;
    case NUMERIC:
    {
      decodedSize = decode(buf, offset, encodingSize, origTypeOffset);
      switch(getOrigType()) {
      case BYTE:
        docBld.add(getByte());
        break;
      case SHORT:
        docBld.add(getShort());
        break;
      case INT:
        docBld.add(getInt());
        break;
      case LONG:
        docBld.add(getLong());
        break;
      case FLOAT:
        docBld.add(getFloat());
        break;
      case DOUBLE:
        docBld.add(getDouble());
        break;
      }
    }
    break;
    case ERROR:
      break;
    case ARRAY:
    case MAP:
    {
      if(getType() == ARRAY) {
        docBld.addNewArray();
      } else {
        docBld.addNewMap();
      }
      decodedSize = decodeChildren(buf, offset, encodingSize, origTypeOffset, docBld);
      if(getType() == ARRAY) {
        docBld.endArray();
      } else {
        docBld.endMap();
      }
    }
    break;
    }
    
    return decodedSize;
  }
  
  /**
   * @param buf This is the ByteReader representing the encoded row key
   * @param offset The offset of the encoded component, which this element represents
   * @param encodingSize The encoding size of this component
   * @param origTypeOffset The offset of the original type of this component
   */
  public abstract int decode(ByteReader buf, int offset, int encodingSize, MutableInt origTypeOffset);
  
  /**
   * @param buf This is the ByteReader representing the encoded row key
   * @param offset The offset of the encoded component, which this element represents
   * @param encodingSize The encoding size of this component
   * @param docBld The index row key master document to be appended to
   */
  public int decodeChildren(ByteReader buf, int offset, int encodingSize, MutableInt origTypeOffset,
                        DocumentBuilder docBld) {
    // Base components have no children, so -1 signals failure.
    return -1;
  }
  /**
   * @return The encoded size of the component found at the given offset of the buffer
   */
  public int calculateEncodingSize(ByteReader buf, int offset) {
    // Base components are the marker byte alone, whatever the buffer holds.
    return MARKER_SIZE;
  }
  
  /**
   * @return The estimated encoded size of the component
   */
  public int getEncodingSizeEstimate() {
    return MARKER_SIZE;
  }

  /**
   * Each getter below throws IllegalArgumentException unless the subclass for that type overrides
   * it.
   */
  public String getString() throws UnsupportedEncodingException {
    throw new IllegalArgumentException("getString() called for type " + getType());
  }

  public boolean getBoolean() {
    throw new IllegalArgumentException("getBoolean() called for type " + getType());
  }

  public byte[] getByteArray() {
    throw new IllegalArgumentException("getByteArray() called for type " + getType());
  }

  public byte getByte() {
    throw new IllegalArgumentException("getByte() called for type " + getType());
  }

  public short getShort() {
    throw new IllegalArgumentException("getShort() called for type " + getType());
  }

  public void setInt(int value) {
    throw new IllegalArgumentException("setInt() called for type " + getType());
  }

  public int getInt() {
    throw new IllegalArgumentException("getInt() called for type " + getType());
  }

  public void setLong(long value) {
    throw new IllegalArgumentException("setLong() called for type " + getType());
  }

  public long getLong() {
    throw new IllegalArgumentException("getLong() called for type " + getType());
  }

  public float getFloat() {
    throw new IllegalArgumentException("getFloat() called for type " + getType());
  }

  public double getDouble() {
    throw new IllegalArgumentException("getDouble() called for type " + getType());
  }

  public OTime getTime() {
    throw new IllegalArgumentException("getTime() called for type " + getType());
  }

  public OTimestamp getTimestamp() {
    throw new IllegalArgumentException("getTimestamp() called for type " + getType());
  }

  public ODate getDate() {
    throw new IllegalArgumentException("getDate() called for type " + getType());
  }

  public Error getError() {
    throw new IllegalArgumentException("getError() called for type " + getType());
  }

  public String getErrorMessage() {
    throw new IllegalArgumentException("getErrorMessage() called for type " + getType());
  }

  public OArray getArray() {
    throw new IllegalArgumentException("getArray() called for type " + getType());
  }

  public OMap getMap() {
    throw new IllegalArgumentException("getMap() called for type " + getType());
  }
  
  /**
   * Returns the distance from offset to the first byte equal to b, or -1 if none occurs before the
   * end of the buffer.
   */
  protected int findIdx(ByteReader buf, int offset, byte b) {
    int length = buf.length();
    for (int i = offset; i < length; i++) {
      if (buf.getByte(i) == b) {
        return i - offset;
      }
    }
    return -1;
  }

  /**
   * Packs input bits 7 at a time into bytes with the top bit set. For example, 7 input bytes
   * become 8 output bytes, and one byte 0xFF becomes 0xFF 0xC0. leftoverSize counts the bits of
   * inBuf[i] not yet written.
   */
  int encodeByteArray(byte[] inBuf, int inBufSize, ByteBuffer outBuf) {
    int startingPosition = outBuf.position();
    byte leftoverSize = BYTE_SIZE;
    boolean encodingHasPaddingBits = (inBufSize % (BYTE_SIZE - MARKER_SIZE)) != 0;

    for (int i = 0; i < inBufSize;) {
      byte b;
      assert leftoverSize <= BYTE_SIZE;

      switch (leftoverSize) {
      // 7 bits left: they fill the byte exactly, so the index advances and the next input byte
      // starts fresh.
      case (BYTE_SIZE - MARKER_SIZE) :
        b = (byte) (CONTINUATION_MARKER | (inBuf[i++] & leftoverMask[leftoverSize]));
        leftoverSize += 1;
        break;
      // Fresh input byte: take its top 7 bits without advancing i, and leave 1 bit over.
      case BYTE_SIZE :
        b = (byte) (CONTINUATION_MARKER
            | ((inBuf[i] & leftoverMask[leftoverSize] & 0xFF)
                >> 1));
        leftoverSize = MARKER_SIZE;
        break;
      default :
        // Low leftoverSize bits of the current byte go high, under the marker. Then the top bits
        // of the next byte, if any, fill the rest.
        b = (byte) (CONTINUATION_MARKER
          | ((inBuf[i++] & leftoverMask[leftoverSize]) << (BYTE_SIZE - (MARKER_SIZE + leftoverSize))));
        if (i < inBufSize) {
          leftoverSize += 1;
          // The & 0xFF stops a negative byte from sign-extending into the bits already placed by
          // the shift.
          b = (byte) (b | ((int) (inBuf[i] & 0xFF) >> leftoverSize));
        }
        break;
      }

      outBuf.put(b);
    }
    // The count of bytes written. No terminator is written here; a byte with a clear top bit must
    // follow for decodeByteArray() to stop.
    return (outBuf.position() - startingPosition);
  }

  /**
   * Reverses encodeByteArray() and returns the number of encoded bytes consumed, not counting the
   * terminator. For example, 0xFF 0xC0 then a byte with a clear top bit yields one byte 0xFF and
   * returns 2. Trailing pad bits in the last encoded byte produce no output.
   */
  int decodeByteArray(ByteReader inBuf, int offset, int encSize, ByteBuffer outBuf) {
    final byte DATA_MASK = (byte) 0x7F;
    int offsetLimit = offset + encSize;
    int startingOffset = offset;
    byte leftoverSize = 7;

    /* Stop at the first byte without a continuation marker
     */
    while (offset < offsetLimit && (inBuf.getByte(offset) & ~DATA_MASK) != 0) {
      assert leftoverSize < BYTE_SIZE;
      // The left shift drops the marker bit and the bits already used by the previous output byte.
      byte b = (byte) (inBuf.getByte(offset++) << (BYTE_SIZE - leftoverSize));
      /* Remove the 'continuation marker' bit for the purpose of input buffer data extraction
       * since the continuation markers appear in the first bit of every byte
       */
      if (offset < offsetLimit && (inBuf.getByte(offset) & ~DATA_MASK) != 0) {
        byte data = (byte) (inBuf.getByte(offset) & DATA_MASK & 0xFF);
        leftoverSize -= 1;
        b = (byte) (b | (data >> leftoverSize));
        // The eighth byte of a group gave all 7 data bits, so it is skipped, 8 encoded bytes
        // having yielded 7 decoded ones.
        if (leftoverSize == 0) {
          // Reset the data extraction status since there are no more bits in this block
          offset++;
          leftoverSize = (BYTE_SIZE - MARKER_SIZE);
        }
      } else {
        /* If the next byte has no continuation marker, break out of the 'while'
         * loop since the last byte has been decoded
         */
        break;
      }
      outBuf.put(b);
    }
    // Reads the byte at offset even when offset has reached offsetLimit.
    assert (inBuf.getByte(offset) & ~DATA_MASK) == 0x0; // Check the first bit of the current byte
    return offset - startingOffset;
  }

  /**
   * Same packing as encodeByteArray(), with every output byte inverted. The marker bit is
   * therefore clear on every byte, and a set top bit ends the sequence.
   */
  int encodeByteArrayOnesComplement(byte[] inBuf, int inBufSize, ByteBuffer outBuf) {
    int startingPosition = outBuf.position();
    byte leftoverSize = BYTE_SIZE;

    for (int i = 0; i < inBufSize;) {
      byte b;
      assert leftoverSize <= BYTE_SIZE;

      switch (leftoverSize) {
      case (BYTE_SIZE - MARKER_SIZE) :
        b = (byte) (CONTINUATION_MARKER | (inBuf[i++] & leftoverMask[leftoverSize]));
        leftoverSize += 1;
        break;
      case BYTE_SIZE :
        b = (byte) (CONTINUATION_MARKER
            | ((inBuf[i] & leftoverMask[leftoverSize] & 0xFF)
                >> 1));
        leftoverSize = MARKER_SIZE;
        break;
      default :
        b = (byte) (CONTINUATION_MARKER
          | ((inBuf[i++] & leftoverMask[leftoverSize]) << (BYTE_SIZE - (MARKER_SIZE + leftoverSize))));
        if (i < inBufSize) {
          leftoverSize += 1;
          b = (byte) (b | ((int) (inBuf[i] & 0xFF) >> leftoverSize));
        }
        break;
      }

      outBuf.put((byte) (~b));
    }
    return (outBuf.position() - startingPosition);
  }

  /**
   * Inverts each byte before testing and extracting bits, so it mirrors decodeByteArray() over
   * encodeByteArrayOnesComplement() output.
   */
  int decodeByteArrayOnesComplement(ByteReader inBuf, int offset, int encSize, ByteBuffer outBuf) {
    final byte DATA_MASK = (byte) 0x7F;
    int offsetLimit = offset + encSize;
    int startingOffset = offset;
    byte leftoverSize = 7;

    /* Stop at the first byte without a continuation marker
     */
    while (offset < offsetLimit && ((byte) ~(inBuf.getByte(offset)) & ~DATA_MASK) != 0) {
      assert leftoverSize < BYTE_SIZE;
      byte b = (byte) ((byte) ~ (inBuf.getByte(offset++)) << (BYTE_SIZE - leftoverSize));
      /* Remove the 'continuation marker' bit for the purpose of input buffer data extraction
       * since the continuation markers appear in the first bit of every byte
       */
      if (offset < offsetLimit && ((byte) ~(inBuf.getByte(offset)) & ~DATA_MASK) != 0) {
        byte data = (byte) ((byte) ~inBuf.getByte(offset) & DATA_MASK & 0xFF);
        leftoverSize -= 1;
        b = (byte) (b | (data >> leftoverSize));
        if (leftoverSize == 0) {
          // Reset the data extraction status since there are no more bits in this block
          offset++;
          leftoverSize = (BYTE_SIZE - MARKER_SIZE);
        }
      } else {
        /* If the next byte has no continuation marker, break out of the 'while'
         * loop since the last byte has been decoded
         */
        break;
      }
      outBuf.put(b);
    }
    assert ((byte) ~(inBuf.getByte(offset)) & ~DATA_MASK) == 0x0; // Check the first bit of the current byte
    return offset - startingOffset;
  }
}
