package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.utils.ByteReader;

import java.nio.ByteBuffer;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * A number is stored as sign, binary exponent and left-aligned mantissa without the leading 1 bit.
 * An integer and a float of equal value therefore get the same exponent and mantissa. origType_
 * keeps the source type.
 */
public class NumericComponent extends IndexRowKeyComponent {
  private byte origType_;
  private short exponent_;
  private long mantissa_;
  private boolean isNegative_;
  private boolean isInfinity_;
  private boolean isNaN_;
  private boolean isZero_;
  int encodingSize_;
  // some constants to help in the conversion from float/double to short/int/long
  private static final int FLOAT_EXPONENT_BIAS = 127;
  private static final int FLOAT_EXPONENT_MASK = 0x7F800000;
  private static final int FLOAT_MANTISSA_SIZE = 23;
  private static final int FLOAT_MANTISSA_MASK = 0x007FFFFF;
  private static final int FLOAT_POS_INFINITY = 0x7F800000;
  private static final int DOUBLE_EXPONENT_BIAS = 1023;
  private static final long DOUBLE_EXPONENT_MASK = 0x7FF0000000000000L;
  private static final int DOUBLE_MANTISSA_SIZE = 52;
  private static final long DOUBLE_MANTISSA_MASK = 0x000FFFFFFFFFFFFFL;
  private static final long DOUBLE_POS_INFINITY = 0x7FF0000000000000L;
  private static final long THIRTY_TWO_LSB_MASK = -1L;
  /**
   * Byte counts of the stored exponent and mantissa, used to pad decoded content back to full
   * width.
   */
  private static final int exponentSize = 2;
  private static final int mantissaSize = 8;
  private static final int ENCODING_SIZE_ESTIMATE = 26;

  /**
   * Markers of the extreme encodings. Ascending, positive NaN (-79) is the largest and negative
   * infinity (90) the smallest. Descending uses their one's complements, -91 and 78.
   */
  @Override public byte getMarker(boolean biggest) {
    if (descendingOrder_) {
      return biggest ? (byte)-91 : (byte)78;
    }
    return biggest ? (byte)-79 : (byte)90;
  }

  // encodes the current numeric value, and returns the number of bytes written
  private int encodeNumber(ByteBuffer buf) {
    final int BUFFER_SIZE = 20; // large enough for the exponent (short) followed by the mantissa (long)
    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
    int bufferContentSize;
    byte marker;

    // a negative exponent (magnitude below 1) gets its own marker, followed by exponent and mantissa
    // an exponent of 32 or more (when not NaN) also gets its own marker, followed by exponent and mantissa
    // otherwise the exponent is folded into the marker, and only the mantissa follows
    if (exponent_ < 0) {
      marker = (byte)-126;
      // The exponent is a signed big-endian short, so -1 (0xFFFF) sorts above -2 (0xFFFE),
      // matching the magnitude.
      buffer.putShort(exponent_);
      buffer.putLong(mantissa_);
    } else if (exponent_ >= 32 && !isNaN_) {
      marker = (byte)-93;
      buffer.putShort(exponent_);
      buffer.putLong(mantissa_);
    } else {
      // NaN ignores the exponent and uses -80 when negative and -79 when positive, so no real
      // number sorts above positive NaN.
      marker = isNaN_ ? isNegative_ ? (byte)-80 : (byte)-79 : (byte)(131+exponent_);
      buffer.putLong(mantissa_);
    }
    // drop the trailing zero bytes of the written content; decoding pads them back
    for (bufferContentSize = buffer.position()-1; bufferContentSize >= 0 && buffer.get(bufferContentSize) == 0; --bufferContentSize);
    // If all content bytes are zero the count ends at 0. For example, the value 1 (exponent 0,
    // mantissa 0) encodes as the marker alone.
    ++bufferContentSize;
    // store the marker and the remaining bytes according to the sign and order of the field
    // see encodeByteArray and encodeByteArrayOnesComplement for more details
    int encodingSize = 0;
    if ((isNegative_ && !descendingOrder_) || (!isNegative_ && descendingOrder_)) { // negative ascending or positive descending: ones complement
      buf.put((byte)(~marker)); // store marker (one's complement)
      if (bufferContentSize > 0) {
        encodingSize = encodeByteArrayOnesComplement(buffer.array(), bufferContentSize, buf);
        assert(encodingSize != 0);
      }
      // This byte ends the variable-length content. calculateEncodingSize searches for the same
      // value.
      separator_ = (byte)0xFF;
    } else { // otherwise stored in natural binary form
      buf.put(marker);
      if (bufferContentSize > 0) {
        encodingSize = encodeByteArray(buffer.array(), bufferContentSize, buf);
        assert(encodingSize != 0);
      }
      separator_ = (byte)0x00;
    }
    // return the bytes used by marker and encoded mantissa
    return 1+encodingSize;
  }
  // decodes a number written by encodeNumber; returns 1 plus the number of decoded content bytes, or -1 on error
  private int decodeNumber(ByteReader buf, int offset, int bufSize) {
    final int BUFFER_SIZE = 20;
    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
    int bufferContentSize;
    byte componentEncodingMarker;
    // NaN has dedicated markers for each sign and order, so the sign can't be derived from the first byte alone
    isNaN_ = buf.getByte(offset) == -80 || buf.getByte(offset) == -79 || buf.getByte(offset) == 79 || buf.getByte(offset) == 78;
    if (isNaN_) {
      isNegative_ = buf.getByte(offset) == -80 || buf.getByte(offset) == 79;
    } else {
      // Negatives are complemented below 0x80 in ascending order and land above 0x80 in descending
      // order. Zero's own marker is handled before this point.
      isNegative_ =  descendingOrder_ ? (0xFF & buf.getByte(offset)) > 0x80 : (0xFF & buf.getByte(offset)) < 0x80;
    }
    // if the marker was stored in ones complement format, invert its bits
    // then read the remaining bytes into the buffer
    if ((isNegative_ && !descendingOrder_) || (!isNegative_ && descendingOrder_)) {
      componentEncodingMarker = (byte)~buf.getByte(offset);
      // bufSize included the marker, so what remains is the content length.
      --bufSize;
      if (bufSize > 0) {
        int retVal1 = decodeByteArrayOnesComplement(buf, offset + 1, bufSize, buffer);
        if (retVal1 <= 0) {
          return -1;
        }
      }
    } else {
      componentEncodingMarker = buf.getByte(offset);
      --bufSize;
      if (bufSize > 0) {
        int retVal2 = decodeByteArray(buf, offset + 1, bufSize, buffer);
        if (retVal2 <= 0) {
          return -1;
        }
      }
    }
    bufferContentSize = buffer.position();
    // pad the dropped trailing zero bytes back
    if (componentEncodingMarker == -93 || componentEncodingMarker == -126) {
      // exponent and mantissa are both stored
      for (int i=buffer.position(); i<mantissaSize+exponentSize; ++i) {
        buffer.put((byte)0);
      }
      buffer.position(0);
      exponent_ = buffer.getShort();
      mantissa_ = buffer.getLong();
    } else {
      // only the mantissa is stored; the exponent comes from the marker
      for (int i=buffer.position(); i<mantissaSize; ++i) {
        buffer.put((byte)0);
      }
      buffer.position(0);
      // For example, marker 0x88 gives 136-131 = 5. NaN keeps exponent 0.
      exponent_ = isNaN_ ? 0 : (short)((0xff & componentEncodingMarker) - 131);
      mantissa_ = buffer.getLong();
    }
    setIsDecoded();
    // 1 byte for marker, bufferContentSize for rest of received buffer
    return 1+bufferContentSize;
  }
  // determines the encoding size of the component at offset, by locating its separator byte
  public int calculateEncodingSize(ByteReader buf, int offset) {
    switch (buf.getByte(offset)) {
    case -128: // zero
    case -91: // infinity
    case 90: // infinity
    case 127: // zero
      // single-byte encodings
      encodingSize_ = 1;
      return encodingSize_;
    case -80: // negative NaN
    case 79:
      isNegative_ = true;
      break;
    case -79: // positive NaN
    case 78:
      isNegative_ = false;
      break;
    default:
      isNegative_ = descendingOrder_ ? (0xFF & buf.getByte(offset)) > 0x80 : (0xFF & buf.getByte(offset)) < 0x80;
      break;
    }
    boolean onesCmpl = (isNegative_ && !descendingOrder_) || (!isNegative_ && descendingOrder_);
    separator_ =  onesCmpl ? (byte)0xFF : (byte)0x00;
    // A negative result from findIdx is passed on as -1, meaning no separator was found.
    int separatorIdx = findIdx(buf, offset, separator_);
    encodingSize_ = (separatorIdx < 0) ? -1 : separatorIdx;
    return encodingSize_;
  }

  // return the zero-based index of the most significant set bit

  private short findMostSignificantBit32(int u) { // u != 0, because we've excluded the zero case above
    assert(u != 0);
    return (short)(31-Integer.numberOfLeadingZeros(u));
  }

  private short findMostSignificantBit64(long u) { // u != 0, because we've excluded the zero case above
    assert(u != 0);
    return (short)(63-Long.numberOfLeadingZeros(u));
  }

  /**
   * Represents zero, with the same original type (5) as the byte constructor.
   */
  NumericComponent(boolean descendingOrder) {
    super((byte)11, descendingOrder);
    isNegative_ = false;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = true;
    exponent_ = 0;
    mantissa_ = 0;
    origType_ = 5;
  }
  NumericComponent(byte bt, boolean descendingOrder) {
    super((byte)11, descendingOrder);
    isNegative_ = bt < 0;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = bt == 0;
    // Widening to long before negating keeps -128 (and, for int, Integer.MIN_VALUE) from
    // overflowing.
    long aux = bt;
    if (isNegative_) {
      aux = -aux;
    }
    if (aux != 0) { // if 0/-0 was stored, we'll leave default 0 exponent/mantissa
      exponent_ = findMostSignificantBit64(aux);
      // drop the implicit leading bit and left-align the remaining bits in the mantissa
      mantissa_ = exponent_ != 0 ? aux<<(64-exponent_) : 0;
    }
    origType_ = 5;
  }
  NumericComponent(short shrt, boolean descendingOrder) {
    super((byte)11, descendingOrder);
    isNegative_ = shrt < 0;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = shrt == 0;
    long aux = shrt;
    if (isNegative_) {
      aux = -aux;
    }
    if (aux != 0) { // if 0/-0 was stored, we'll leave default 0 exponent/mantissa
      exponent_ = findMostSignificantBit64(aux);
      // drop the implicit leading bit and left-align the remaining bits in the mantissa
      mantissa_ = exponent_ != 0 ? aux<<(64-exponent_) : 0;
    }
    origType_ = 6;
  }

  NumericComponent(int intgr, boolean descendingOrder) {
    super((byte)11, descendingOrder);
    isNegative_ = intgr < 0;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = intgr == 0;
    long aux = intgr;
    if (isNegative_) {
      aux = -aux;
    }
    if (aux != 0) { // if 0/-0 was stored, we'll leave default 0 exponent/mantissa
      exponent_ = findMostSignificantBit64(aux);
      // drop the implicit leading bit and left-align the remaining bits in the mantissa
      mantissa_ = exponent_ != 0 ? aux<<(64-exponent_) : 0;
    }
    origType_ = 7;
  }
  NumericComponent(long lng, boolean descendingOrder) {
    super((byte)11, descendingOrder);
    isNegative_ = lng < 0;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = lng == 0;
    long aux = lng;
    if (isNegative_) {
      aux = -aux;
    }
    if (aux != 0) { // if 0/-0 was stored, we'll leave default 0 exponent/mantissa
      exponent_ = findMostSignificantBit64(aux);
      // drop the implicit leading bit and left-align the remaining bits in the mantissa
      mantissa_ = exponent_ != 0 ? aux<<(64-exponent_) : 0;
    }
    origType_ = 8;
  }

  NumericComponent(float flt, boolean descendingOrder) {
    super((byte)11, descendingOrder);
    int ui = Float.floatToRawIntBits(flt);
    isNegative_ = (ui & 0x80000000) != 0;
    if ((ui & FLOAT_EXPONENT_MASK) == FLOAT_POS_INFINITY) { // all exponent bits are set
      isInfinity_ = (ui & FLOAT_MANTISSA_MASK) == 0;
      isNaN_ = !isInfinity_;
    } else {
      isInfinity_ = false;
      isNaN_ = false;
    }
    // Both +0.0 and -0.0 compare equal to 0.0. NaN is not 0, so it still gets an exponent and
    // mantissa.
    isZero_ = flt == 0.0;
    if (flt != 0) { // if 0/-0 was stored, we'll leave default 0 exponent/mantissa
      exponent_ = (short)((ui & FLOAT_EXPONENT_MASK) >> FLOAT_MANTISSA_SIZE);
      // Removes the bias. For example, 6.0f has a raw exponent of 129, giving 2.
      exponent_ -= FLOAT_EXPONENT_BIAS;
      mantissa_ = ui;
      // Shifting by 41 pushes the sign and exponent out and leaves the 23 fraction bits at the
      // top, matching the integer layout.
      mantissa_ <<= (64-FLOAT_MANTISSA_SIZE);
    }
    origType_ = 9;
  }

  NumericComponent(double dbl, boolean descendingOrder) {
    super((byte)11, descendingOrder);
    long ui = Double.doubleToRawLongBits(dbl);
    isNegative_ = (ui & 0x8000000000000000L) != 0;
    if ((ui & DOUBLE_EXPONENT_MASK) == DOUBLE_POS_INFINITY) { // all exponent bits are set
      isInfinity_ = (ui & DOUBLE_MANTISSA_MASK) == 0;
      isNaN_ = !isInfinity_;
    } else {
      isInfinity_ = false;
      isNaN_ = false;
    }
    isZero_ = dbl == 0.0;
    if (dbl != 0) { // if 0/-0 was stored, we'll leave default 0 exponent/mantissa
      exponent_ = (short)((ui & DOUBLE_EXPONENT_MASK) >> DOUBLE_MANTISSA_SIZE);
      exponent_ -= DOUBLE_EXPONENT_BIAS;
      mantissa_ = ui;
      // Shifting by 12 leaves the 52 fraction bits at the top.
      mantissa_ <<= (64-DOUBLE_MANTISSA_SIZE);
    }
    origType_ = 10;
  }


  @Override
  public void setOrigType(byte type) {
    origType_ = type;
  }

  @Override
  public byte getOrigType() {
    return origType_;
  }

  // returns the number of bytes written
  public int encode(ByteBuffer buf) {
    if (isZero_) {
      // zero (including negative zero) is a single marker byte
      buf.put(descendingOrder_ ? (byte)127 : (byte)-128);
      encodingSize_ = 1;
    } else if (isInfinity_) {
      byte b;
      if (descendingOrder_) {
        b = isNegative_ ? (byte) -91 : (byte) 90;
      } else {
        b = isNegative_ ? (byte) 90 : (byte) -91;
      }
      buf.put(b);
      encodingSize_ = 1;
    } else {
      encodingSize_ = encodeNumber(buf);
    }
    return encodingSize_;
  }
  public int decode(ByteReader buf, int offset, int bufSize, MutableInt origTypeIndex) {
    // The original-type byte is consumed first, even for zero and infinity.
    setOrigType(buf.getByte(origTypeIndex.intValue()));
    origTypeIndex.increment();
    if ((descendingOrder_ && buf.getByte(offset) == 127) || (!descendingOrder_ && buf.getByte(offset) == -128)) { // +0.0 or -0.0 can't be stored in any other way
      // nothing follows the zero marker
      setIsDecoded();
      return 1;
    } else {
      isZero_ = false;
    }
    byte marker = buf.getByte(offset);
    if (descendingOrder_) {
      switch (marker) {
        case -91: // negative infinity
          isNegative_ = true;
          // fall through
        case 90: // positive infinity
          isInfinity_ = true;
          setIsDecoded();
          return 1;
        default:
          return decodeNumber(buf, offset, bufSize);
      }
    } else {
      switch (marker) {
        case 90: // negative infinity
          isNegative_ = true;
          // fall through
        case -91: // positive infinity
          isInfinity_ = true;
          setIsDecoded();
          return 1;
        default:
          // this is some kind of NaN, or an actual number. Continue parsing
          return decodeNumber(buf, offset, bufSize);
      }
    }
  }
  // return the number of bytes that this component encoded
  public int getEncodingSize() { return encodingSize_; }
  // returns an estimate of the encoding size of the component for ByteBuffer allocation purposes
  // may or may not be the actual number of bytes!
  public int getEncodingSizeEstimate() { return ENCODING_SIZE_ESTIMATE; }
  public boolean getIsNegative() { return isNegative_; }
  public boolean getIsInfinity() { return isInfinity_; }
  public boolean getIsNaN() { return isNaN_; }
  public boolean getIsZero() { return isZero_; }
  public short getExponent() { return exponent_; }
  public long getMantissa() { return mantissa_; }
  public byte getByte() {
    // restore the implicit leading bit above the mantissa bits,
    // then shift it down (unsigned) to bit position exponent_
    byte bt = isZero_ ? 0 : (byte)(((mantissa_>>>1)|0x8000000000000000L)>>>(63-exponent_));
    return isNegative_ ? (byte)-bt : bt;
  }
  public short getShort() {
    short shrt = isZero_ ? 0 : (short)(((mantissa_>>>1)|0x8000000000000000L)>>>(63-exponent_));
    return isNegative_ ? (short)-shrt : shrt;
  }
  public int getInt() {
    int intgr = isZero_ ? 0 : (int)(((mantissa_>>>1)|0x8000000000000000L)>>>(63-exponent_));
    return isNegative_ ? -intgr : intgr;
  }
  public long getLong() {
    long lng = isZero_ ? 0 : (((mantissa_>>>1)|0x8000000000000000L)>>>(63-exponent_));
    return isNegative_ ? -lng : lng;
  }
  public float getFloat() {
    if (isZero_) {
      return 0.f;
    }
    int ui;
    if (isInfinity_) {
      ui = FLOAT_POS_INFINITY;
    } else if (isNaN_) {
      ui = Float.floatToRawIntBits(Float.NaN);
    } else {
      // Re-biases the exponent and keeps the top 23 mantissa bits. For example, exponent 2 gives
      // 129 with fraction 0x400000, which is 6.0f.
      ui = (int)(((exponent_+FLOAT_EXPONENT_BIAS) << FLOAT_MANTISSA_SIZE) | (mantissa_ >>> (64-FLOAT_MANTISSA_SIZE)));
    }
    if (isNegative_) {
      ui |= 0x80000000;
    }
    return Float.intBitsToFloat(ui);
  }
  public double getDouble() {
    if (isZero_) {
      return 0.0;
    }
    long ui;
    if (isInfinity_) {
      ui = DOUBLE_POS_INFINITY;
    } else if (isNaN_) {
      ui = Double.doubleToRawLongBits(Double.NaN);
    } else {
      // The exponent is cast to long before the shift by 52, so the shift does not overflow int.
      ui = (((long)exponent_+DOUBLE_EXPONENT_BIAS) << DOUBLE_MANTISSA_SIZE) | (mantissa_ >>> (64-DOUBLE_MANTISSA_SIZE));
    }
    if (isNegative_) {
      ui |= 0x8000000000000000L;
    }
    return Double.longBitsToDouble(ui);
  }
}
