/*
 * Packs a key length and a value length into one descriptor byte: the key goes in the low 8 -
 * numBitsForValue bits and the value in the high numBitsForValue bits. A length too large for its
 * field is replaced by a code that gives the width (1, 2 or 4 bytes) of an integer written after
 * the descriptor, key first. Writers size both fields with getKeySizeOfSize and getValueSizeOfSize
 * before calling encodeKeyValueSize. decodeKeyValueSize reads the layout back and must use the
 * same numBitsForValue.
 */
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

import org.ojai.Value;

public class KeyValueSizeDescriptor {
  /**
   * Picks the smallest width that readVarInt can read back unsigned; a negative value needs all 4
   * bytes.
   */
  static int varIntSize(int value) {
    if (value < 0) {
      return 4;
    }

    if (value <= 0xFF) {
      return 1;
    }

    if (value <= 0xFFFF) {
      return 2;
    }

    return 4;
  }

  public static int getKeySizeOfSize(int numBitsForValue, int keySize) {
    if (numBitsForValue == 8) {
      return 0;
    }

    // The top four codes of the key field are reserved; with 4 value bits the field holds 0..15,
    // so sizes 0..11 are inline.
    int maxInlineKeySize = (1 << (8 - numBitsForValue)) - 4;
    if (keySize <= 0) {
      return 0;
    } else if (keySize < maxInlineKeySize) {
      return 0;
    } else {
      return varIntSize(keySize);
    }
  }

  public static int getValueSizeOfSize(int numBitsForValue, int valueSize) {
    if (numBitsForValue == 0 || valueSize == 0) {
      return 0;
    }

    int maxInlineValueSize = (1 << numBitsForValue) - 4;
    if (valueSize < maxInlineValueSize) {
      return 0;
    } else {
      return varIntSize(valueSize);
    }
  }

  public static int encodeKeyValueSize(int numBitsForValue, int keySizeOfSize, int valueSizeOfSize, int keySize,
      int valueSize, ByteWriter output) {
    int sizeDesc = 0;
    if (keySizeOfSize == 0) {
      sizeDesc = keySize;
    } else {
      // With 4 value bits, a 300-byte key needs 2 size bytes, so the code is 11 + 2 = 13, which
      // decodeKeyValueSize turns back into 13 - 12 + 1 = 2 bytes.
      sizeDesc = (1 << (8 - numBitsForValue)) - 4 - 1;
      sizeDesc += keySizeOfSize;
    }

    if (valueSizeOfSize == 0) {
      sizeDesc |= ((valueSize << (8 - numBitsForValue)) & 0xFF);
    } else {
      sizeDesc |= (((1 << numBitsForValue) - 4 - 1 + valueSizeOfSize) << (8 - numBitsForValue));
    }

    output.put((byte) sizeDesc);

    encodeVarInt(keySize, keySizeOfSize, output);

    // Captured before the value-size bytes are written, so the returned offset points at them.
    int valueOffset = output.position();
    encodeVarInt(valueSize, valueSizeOfSize, output);

    return valueOffset;
  }

  public static void encodeVarInt(int value, int numBytes, ByteWriter output) {
    switch (numBytes) {
    case 4:
    default:
      // encode a 32 bit value in varInt format
      output.putInt(value);
      break;

    case 2:
      // encode a 16 bit value in varInt format
      output.putShort((short) value);
      break;

    case 1:
      // encode only 8 bits
      output.put((byte) value);
      break;

    case 0:
      // Nothing to do
      break;
    }
  }

  public static int readVarInt(int numBytes, ByteBuffer input) {
    int result = 0;

    switch (numBytes) {
    case 4:
    default:
      // Decode a 32 bit value in varInt format
      return input.getInt();

    case 2:
      // Masked so that 16-bit sizes above 32767 stay positive.
      result = input.getShort() & 0xFFFF;
      break;

    case 1:
      result = input.get() & 0xFF;
      break;

    case 0:
      // Nothing to do
      break;
    }

    return result;
  }

  /*
   * Returns { KeySize, Value Size }
   */
  public static int[] decodeKeyValueSize(int numBitsForValue, ByteBuffer b) {
    int[] output = new int[2];
    int sizeDesc = b.get() & 0xFF;

    int keySize = sizeDesc & ((1 << (8 - numBitsForValue)) - 1);
    int valueSize = (sizeDesc >> (8 - numBitsForValue)) & 0xFF;

    int maxInlineKeySize = (1 << (8 - numBitsForValue)) - 4;
    int maxInlineValueSize = (1 << numBitsForValue) - 4;

    // With 7 or 8 value bits this limit goes negative; raising it to 1 makes a zero key code read
    // as an inline size of zero.
    if (maxInlineKeySize < 0) {
      maxInlineKeySize = 1;
    }

    // With 0 or 1 value bits, every value code is then below the limit, so the value size is taken
    // inline.
    if (maxInlineValueSize < 0) {
      maxInlineValueSize = 1 << numBitsForValue;
    }

    if (keySize < maxInlineKeySize) {
      output[0] = keySize;
    } else {
      int numBytesForKey = (keySize - maxInlineKeySize) + 1;
      keySize = readVarInt(numBytesForKey, b);
      output[0] = keySize;
    }

    if (valueSize < maxInlineValueSize) {
      output[1] = valueSize;
    } else {
      int numBytesForValue = (valueSize - maxInlineValueSize) + 1;
      valueSize = readVarInt(numBytesForValue, b);
      output[1] = valueSize;
    }

    return output;
  }

  /**
   * Gives the value field 0 bits for fixed-width numbers and null, 1 for booleans and 4 for all
   * other types, which leaves 8, 7 or 4 bits for the key.
   */
  public static int valueSizeBitsForType(Value.Type type) {
    switch (type) {
    case BOOLEAN:
      return 1;

    case BYTE:
    case SHORT:
    case INT:
    case LONG:
    case FLOAT:
    case DOUBLE:
    case NULL:
      return 0;

    default:
      return 4;
    }
  }
}
