/*
 * Encodes a BigDecimal as a size byte, then precision and scale as variable-length ints, then the
 * two's-complement bytes of the unscaled value. getSerializedSize must predict the byte count that
 * serialize writes, and deSerialize must read the fields back in the same order: size byte,
 * optional 4-byte length, precision, scale, value bytes.
 */
package com.galvitor.db.rowcol;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.ByteBuffer;

public class BigDecimalSizeDescriptor {
  /**
   * Packs a byte count into a 2-bit code: 0 to 2 are kept as they are, and any larger count
   * becomes 3.
   */
  static byte encodeSize(int size) {
    if (size <= 2)
      return (byte) size;
    else
      return 3;
  }

  /**
   * Reverses encodeSize, reading code 3 as four bytes.
   */
  static int decodeSize(int size) {
    if (size >= 3)
      return 4;
    else
      return size;
  }  


  public static int getSerializedSize(BigDecimal d) {
    int precision = d.precision();
    int scale = d.scale();
    byte[] unscaledValue = d.unscaledValue().toByteArray(); 
    int size = 1;

    int precisionSize = KeyValueSizeDescriptor.varIntSize(precision);
    int scaleSize = KeyValueSizeDescriptor.varIntSize(scale);
    // Mirrors serialize: from 15 value bytes up, the length no longer fits the 4-bit nibble, so a
    // 4-byte length follows the size byte.
    if (unscaledValue.length >= 15)
      size +=4;
    
    size += precisionSize;
    size += scaleSize;
    size += unscaledValue.length;
    return size;
  }
  public static void serialize(BigDecimal d, ByteWriter writer) {
    int precision = d.precision();
    int scale = d.scale();
    byte[] unscaledValue = d.unscaledValue().toByteArray();
    byte sizeDesc = 0;

    int precisionSize = KeyValueSizeDescriptor.varIntSize(precision);
    int scaleSize = KeyValueSizeDescriptor.varIntSize(scale);
 
    // Bits 0-1 hold the precision size code, bits 2-3 the scale code and bits 4-7 the value
    // length. For 12.34 (precision 4, scale 2, unscaled 1234 = 0x04 0xD2) the nibble is 2, and
    // three value bytes follow the size byte.
    sizeDesc = encodeSize(precisionSize);
    sizeDesc |= (encodeSize(scaleSize) << 2);
    
    if (unscaledValue.length < 15) {
      sizeDesc |= (unscaledValue.length << 4);
      writer.put(sizeDesc);
    } else {
      sizeDesc |= (0xF << 4);
      writer.put(sizeDesc);
      writer.putInt(unscaledValue.length);
    }

    KeyValueSizeDescriptor.encodeVarInt(precision, precisionSize, writer);
    KeyValueSizeDescriptor.encodeVarInt(scale, scaleSize, writer);
    writer.put(unscaledValue);
  }


  public static BigDecimal deSerialize(ByteBuffer input) {
 
    byte sizeDesc = input.get();

    // This must run first, because a length of 15 or more pulls a 4-byte int that sits before the
    // precision bytes.
    int unscaledValueSize = getBigDecimalUnscaledValueSize(sizeDesc, input);
    int precision = getBigDecimalPrecision(sizeDesc, input);
    int scale = getBigDecimalScale(sizeDesc, input);
    byte[] unscaledValue = getBigDecimalUnscaledValue(unscaledValueSize, input);
   
    // The MathContext rounds the result to the stored precision.
    return new BigDecimal(new BigInteger(unscaledValue), scale, new MathContext(precision));
  }

  public static int getBigDecimalPrecision(byte sizeDesc, ByteBuffer input) {
    int precisionSize = decodeSize(sizeDesc &  0x03);
    return KeyValueSizeDescriptor.readVarInt(precisionSize, input);
  }

  public static int getBigDecimalScale(byte sizeDesc, ByteBuffer input) {
    int scaleSize = decodeSize((sizeDesc>>2) & 0x03);
    return KeyValueSizeDescriptor.readVarInt(scaleSize, input);
  }

  public static int getBigDecimalUnscaledValueSize(byte sizeDesc, ByteBuffer input) {
    // Masking with 0xFF stops sign extension; without it, a size byte such as 0xF0 would shift to
    // a negative number.
    int unscaledValueSize = ((sizeDesc & 0xFF) >> 4);
    if (unscaledValueSize >= 15) {
      unscaledValueSize = input.getInt();
    }
    return unscaledValueSize;
  }

  public static byte[] getBigDecimalUnscaledValue(int valueSize, ByteBuffer input) {
    byte[] unscaledValue = new byte[valueSize];
    input.get(unscaledValue);
    return unscaledValue;
  }
}
