/*
 * Writes and reads the one-byte root header of a serialized document, whose bits flag a stored
 * timestamp (bit 0), a uniq size code (bits 1–2), deletes (bit 3) and a version (bits 4–7).
 * rewriteHasDeleteFlag later patches offset 0, so serialize's header must be the writer's first
 * byte. deserialize hands the decoded base time and uniq to the SerializationContext.
 */
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

public class RootTimeDescriptor {
  /**
   * @hidden
   **/
  static enum JsonRowColVersion {
    JSONROWCOLVERSION0
  }
  /**
   * @hidden
   **/
  static final byte TimeStampShift = 0;
  /**
   * @hidden
   **/
  static final byte TimeStampMask = (0x01 << TimeStampShift);

  /**
   * @hidden
   **/
  static final byte UniqSizeShift = 1;
  /**
   * @hidden
   **/
  static final byte UniqSizeMask = (0x03 << UniqSizeShift);

  /**
   * @hidden
   **/
  static final byte HasDeletesShift = 3;
  /**
   * @hidden
   **/
  static final byte HasDeletesMask = (0x01 << HasDeletesShift);
  /**
   * @hidden
   **/
  static final byte VersionShift = 4;
  /**
   * @hidden
   **/
  static final byte VersionMask = (byte) (0x0F << VersionShift);
  /**
   * @hidden
   **/
  public static void serialize(DBDocumentImpl rec, ByteWriter w, SerializationContext ctx) {
    long time;
    byte[] dummyBuf = new byte[6];

    // Starting from 0 leaves the uniq size code and the version at 0, so deserialize reads no uniq
    // bytes for headers written here.
    rec.rootTimeDescriptor = 0;
    if (ctx.storeRowTS()) {
      rec.rootTimeDescriptor |= (0x01 << TimeStampShift);
      // Write root header.
      w.put(rec.rootTimeDescriptor);
      time = System.currentTimeMillis();
      //as the timestamp is in epoch time(milli seconds) 6 bytes need to be stored.
      // write 6 bytes from baseTime to buffer.
      for(int i = 0; i < 6; i++) {
        // Keeps the low 48 bits, least significant byte first; deserialize reverses this, e.g. the
        // hex bytes 10 27 00 00 00 00 give 0x2710 = 10000.
        dummyBuf[i] = (byte) ((time >> (i * 8)) & 0xFF);
      }
      w.put(dummyBuf);
    } else {
      if(rec.hasDeletes()) {
        rec.rootTimeDescriptor |= (0x01 << HasDeletesShift);
      }
      w.put(rec.rootTimeDescriptor);
    }
  }

  /**
   * @hidden
   **/
  public static void deserialize(ByteBuffer input, SerializationContext ctx) {
    byte buf = input.get();
    long time = 0 , uniq = 0;
    byte[] dummyBuf = new byte[6];

    /* read baseTime */
    if (((buf & TimeStampMask) >> TimeStampShift) > 0) {
      input.get(dummyBuf);
      for (int i = 0; i < dummyBuf.length; i++) {
        time |= ((long)(dummyBuf[i] & 0xFF)) << (i * 8);
      }
    }
    /* read unique bytes */
    byte uniqSize = (byte)((buf & UniqSizeMask) >> UniqSizeShift);
    // Codes 1, 2 and 3 read a signed 1-, 2- and 4-byte value. A header of 0x05, for example, has
    // bit 0 set and code (0x05 & 0x06) >> 1 = 2, so a short follows the six time bytes.
    switch (uniqSize) {
    case 0:
      uniq = 0;
      break;
    case 1:
      uniq = input.get();
      break;
    case 2:
      uniq = input.getShort();
      break;
    case 3:
      uniq = input.getInt();
      break;
    }
    ctx.setBaseTime(time, (int)uniq);
  }

  /**
   * @hidden
   **/
  public static void rewriteHasDeleteFlag(DBDocumentImpl rec, ByteWriter w, SerializationContext ctx) {
    if(rec.hasDeletes()) {
      rec.rootTimeDescriptor |= (0x01 << HasDeletesShift);
    }
    else {
      rec.rootTimeDescriptor &= ~(0x01 << HasDeletesShift);
    }
    // Only the header byte is rewritten; the rest of the serialized output stays untouched.
    w.putByteAtOffset(0 /*offset*/, rec.rootTimeDescriptor);
  }
}
