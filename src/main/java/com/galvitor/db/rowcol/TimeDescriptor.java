/*
 * Encodes and decodes a one-byte descriptor that holds a 2-bit state for each of a KeyValue's
 * create, update and delete timestamps, plus any variable-length time data that follows it in a
 * ByteBuffer. Setters OR state codes into kv.timeDescriptor, and serialize writes that byte alone.
 * deserialize reads the byte and fills the SerializationContext's time arrays through
 * deserializeWithTimes and readTimeAndUniq, then copies the results into a KeyValueWithTS. Each
 * time is taken as the context's base time, as an unsigned forward or backward delta from it, or
 * as a 6-byte absolute value. Decoding normalises every field to NOT_VALID or VALID_WITH_REFTIME,
 * the only states serialize's assertions allow.
 */
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

/**
 * TimeDescriptor class manages the creation/update and delete time related encodings.
 * TD is a byte representing encoding scheme of 3 types of timestamps.
 * The timestamp may reference an external value or be set from the base time.
 * Encoding for various fields such as create, update times and delete time:
 *  0 => timestamp is not valid.
 *  1 => timestamp is valid but not in buffer. Timestamp equals the base time.
 *  2 => timestamp is external, attached in the timestamp vector.
 *  3 => not set
 * Other data fields defined for various timestamps:
 * (a) 3 bits field for size of the create time.
 * (b) 2 bits for size of create time uniquefier.
 * (c) 3 bits for size of update time.
 * (d) 2 bits for size of update time uniquefier.
 * (e) 3 bits for size of delete time.
 * (f) 2 bits for size of delete time uniquefier.
 * (g) create, update and delete times are base encoded relative to a base time instant.
 *     All the times in the metadata are relative to the same base time and so we don't need
 *     to store deltas for delete time from create time.
 */
public class TimeDescriptor {
  enum TimeStampType {
    TIMESTAMP_TIME_CREATETIME,
    TIMESTAMP_TIME_UPDATETIME,
    TIMESTAMP_TIME_DELETETIME,
  };
  /**
   * Slots of each timestamp in the TimeAndUniq and TimeStampState arrays filled during
   * deserialize; TimeIndexCount matches their length of 3.
   */
  public final static int CreateTimeIndex     = 0;
  public final static int UpdateTimeIndex     = 1;
  public final static int DeleteTimeIndex     = 2;
  public final static int TimeIndexCount = 3;


  /**
   * Descriptor layout: create state in bits 0-1 (0x03), update in bits 2-3 (0x0C), delete in bits
   * 4-5 (0x30); no mask here covers bits 6-7.
   */
  public static final int CreateTimeShift = 0;
  public static final int CreateTimeMask  = 3;

  public static final int UpdateTimeShift = 2;
  public static final int UpdateTimeMask = 12;

  public static final int DeleteTimeShift = 4;
  public static final int DeleteTimeMask = 48;

  /**
   * Layout of the 16-bit size word read before external times: for each timestamp, a 3-bit
   * time-size code and then a 2-bit uniq-size code, with create in bits 0-4, update in 5-9 and
   * delete in 10-14.
   */
  static final short CreateTimeSizeShift=0;
  static final short CreateTimeUniqSizeShift=3;
  static final short UpdateTimeSizeShift=5;
  static final short UpdateTimeUniqSizeShift=8;
  static final short DeleteTimeSizeShift=10;
  static final short DeleteTimeUniqSizeShift=13;

  /**
   * Bit 15 falls under no mask, so sign extension when the short is widened to int for masking
   * changes no field.
   */
  static final short CreateTimeSizeMask=7;
  static final short CreateTimeUniqSizeMask=0x3 << CreateTimeUniqSizeShift;
  static final short UpdateTimeSizeMask=0x7 << UpdateTimeSizeShift;
  static final short UpdateTimeUniqSizeMask=0x3 << UpdateTimeUniqSizeShift;
  static final short DeleteTimeSizeMask=0x7 << DeleteTimeSizeShift;
  static final short DeleteTimeUniqSizeMask=0x3 << DeleteTimeUniqSizeShift;

  /**
   * The constructor values match declaration order, so ordinal(), which the setters use, yields
   * the same 0-3 codes as value.
   */
  public static enum TimeStampState {
    NOT_VALID(0),
    VALID_WITH_REFTIME(1),
    VALID_WITH_EXTERNAL_TIME(2),
    NOT_SET (3);
    private int value;
    private TimeStampState(int val) {
      value = val;
    }
    /**
     * Any input other than 0, 1 or 2, including 3 or a negative number, maps to NOT_SET.
     */
    static final TimeStampState intToTimeStampState(int val) {
      if (val == 0) return NOT_VALID;
      if (val == 1) return VALID_WITH_REFTIME;
      if (val == 2) return VALID_WITH_EXTERNAL_TIME;
      return NOT_SET;
    }
  };
  /**
   * Sets every field to 0, so all three timestamps read as NOT_VALID.
   */
  public static void reset(KeyValue kv) {
    kv.timeDescriptor = 0;
  }
  /**
   * ORs code 1 into bits 0-1 without clearing them, so the field ends at exactly 1 only if it held
   * 0 or 1; a field holding 2 would become 3. Call resetCreateTime first when the prior state is
   * unknown.
   */
  public static void setCreateTimeValid(KeyValue kv) {
    kv.timeDescriptor |= setCreateTimeValidHelper();
  }

  /**
   * Returns 1 << 0 = 0x01, ready to OR into a descriptor.
   */
  public static int setCreateTimeValidHelper() {
    return TimeStampState.VALID_WITH_REFTIME.ordinal() << CreateTimeShift;
  }

  /**
   * Any nonzero create field counts, so states 1, 2 and 3 all give true. Masking before shifting
   * keeps the byte's sign-extended high bits out of the result.
   */
  public static boolean isCreateTimeValid(byte timeDescriptor) {
    return ((timeDescriptor & CreateTimeMask) >> CreateTimeShift) != 0;
  }

  public static boolean isCreateTimeValid(KeyValue kv) {
    return isCreateTimeValid(kv.timeDescriptor);
  }

  public static void setDeleteTimeValid(KeyValue kv) {
    kv.timeDescriptor |= setDeleteTimeValid();
  }

  /**
   * Returns 1 << 4 = 0x10, code 1 in bits 4-5.
   */
  public static int setDeleteTimeValid() {
    return TimeStampState.VALID_WITH_REFTIME.ordinal() << DeleteTimeShift;
  }

  public static boolean isDeleteTimeValid(KeyValue kv)
  {
    return isDeleteTimeValid(kv.timeDescriptor);
  }

  /**
   * Example: descriptor 0x30 masks to 0x30 and shifts to 3 (NOT_SET), which is still reported as
   * valid.
   */
  public static boolean isDeleteTimeValid(byte timeDescriptor) {
    return ((timeDescriptor & DeleteTimeMask) >> DeleteTimeShift) != 0;
  }

  public static void setUpdateTimeValid(KeyValue kv) {
    kv.timeDescriptor |= setUpdateTimeValid();
  }

  /**
   * Returns 1 << 2 = 0x04, code 1 in bits 2-3.
   */
  public static int setUpdateTimeValid() {
    return TimeStampState.VALID_WITH_REFTIME.ordinal() << UpdateTimeShift;
  }

  public static boolean isUpdateTimeValid(KeyValue kv) {
    return isUpdateTimeValid(kv.timeDescriptor);
  }

  public static boolean isUpdateTimeValid(byte timeDescriptor) {
    return ((timeDescriptor & UpdateTimeMask) >> UpdateTimeShift) != 0;
  }

  /**
   * (byte)~3 is 0xFC, so only bits 0-1 are cleared; for example, 0x26 becomes 0x24 and the other
   * fields keep their codes.
   */
  public static byte resetCreateTime(byte timeDescriptor) {
    return (byte)(timeDescriptor & (byte)(~CreateTimeMask));
  }
  public static void resetCreateTime(KeyValue kv) {
    kv.timeDescriptor = resetCreateTime(kv.timeDescriptor);
  }

  public static void resetUpdateTime(KeyValue kv) {
    kv.timeDescriptor = resetUpdateTime(kv.timeDescriptor);
  }

  /**
   * Mask 0xF3 clears bits 2-3; for example, 0x25 becomes 0x21.
   */
  public static byte resetUpdateTime(byte timeDescriptor) {
    return (byte)(timeDescriptor & (byte)(~UpdateTimeMask));
  }

  /**
   * Mask 0xCF clears bits 4-5; for example, 0x25 becomes 0x05.
   */
  public static byte resetDeleteTime(byte timeDescriptor) {
    return (byte)(timeDescriptor & (byte)(~DeleteTimeMask));
  }

  /**
   * Writes only the descriptor byte and never reads ctx, which is why the two-argument overload
   * can pass null. No time data is written after the byte, so the assertions require every field
   * to be 0 or 1, the codes for which deserializeWithTimes reads no extra bytes.
   */
  public static void serialize(KeyValue kv, ByteWriter writer,
                               SerializationContext ctx) {
    byte timeDescriptor = kv.timeDescriptor;
    // Only NOT_VALID or VALID_WITH_REFTIME states are expected when serializing.
    assert ((timeDescriptor & CreateTimeMask) >> CreateTimeShift) <= TimeStampState.VALID_WITH_REFTIME.ordinal();
    assert ((timeDescriptor & UpdateTimeMask) >> UpdateTimeShift) <= TimeStampState.VALID_WITH_REFTIME.ordinal();
    assert ((timeDescriptor & DeleteTimeMask) >> DeleteTimeShift) <= TimeStampState.VALID_WITH_REFTIME.ordinal();
    writer.put(timeDescriptor);
  }

  public static void serialize(KeyValue kv, ByteWriter writer) {
    serialize(kv, writer, null);
  }

  /**
   * Consumes one byte and advances the position; an exhausted buffer throws
   * BufferUnderflowException.
   */
  public static byte getTimeDescriptor(ByteBuffer buffer) {
    return buffer.get();
  }

  /**
   * The state argument is reassigned before use, so the result depends only on bits 0-1 of
   * timeDescriptor: true exactly when they hold 2.
   */
  public static boolean isExternal(TimeStampState state, byte timeDescriptor) {
    state = TimeStampState.intToTimeStampState((timeDescriptor & CreateTimeMask) >> CreateTimeShift);
    switch (state) {
      case VALID_WITH_EXTERNAL_TIME:
        return true;
    }
    return false;
  }

  /**
   * Passes keepRootTime as false, so results go to cudTimes and cudTimeStates.
   */
  public static byte deserialize(KeyValue keyValue, ByteBuffer buffer, SerializationContext ctx) {
    return deserialize(keyValue, buffer, ctx, false);

  }
  /**
   * Writes indices 0-2 of timeStates in place; the array needs at least three slots.
   */
  public static void timeDescriptorToStates(byte timeDescriptor, TimeStampState[] timeStates) {
    timeStates[CreateTimeIndex] = getCreateTimeState(timeDescriptor);
    timeStates[UpdateTimeIndex] = getUpdateTimeState(timeDescriptor);
    timeStates[DeleteTimeIndex] = getDeleteTimeState(timeDescriptor);
  }
  /**
   * Deserialize the time descriptor byte.
   * First 2 bits: is createTime valid ?
   * Next  2 bits: is updateTime valid ?
   * Next  2 bits: is deleteTime valid ?
   *
   * Depending on the bit value, read the corresponding data from byte buffer and modify
   * the input timeDescriptor and return.
   */
  public static byte deserialize(KeyValue keyValue, ByteBuffer buffer, SerializationContext ctx,
                                 boolean keepRootTime) {
     byte timeDescriptor = getTimeDescriptor(buffer);
     KeyValueWithTS kv = null;
     // ctx must be non-null. It receives the byte as read, while the value returned and stored in
     // keyValue is the normalised one.
     ctx.setTimeDescriptor(timeDescriptor);
     boolean decodeTimestamp = ctx.getDecodeTimestamp();
     // keepRootTime selects baseCudTimes/baseCudTimeStates or cudTimes/cudTimeStates, and the same
     // choice is made again when copying into kv below.
     if (keepRootTime) {
       timeDescriptor = deserializeWithTimes(timeDescriptor, ctx.baseCudTimes, buffer, ctx);
       if (decodeTimestamp) {
         timeDescriptorToStates(timeDescriptor, ctx.baseCudTimeStates);
       }
     } else {
       timeDescriptor = deserializeWithTimes(timeDescriptor, ctx.cudTimes, buffer, ctx);
       if (decodeTimestamp) {
         timeDescriptorToStates(timeDescriptor, ctx.cudTimeStates);
       }
     }
     // When decoding, keyValue must be a KeyValueWithTS or the cast throws ClassCastException. New
     // TimeAndUniq objects are built from the context's primitive values, so later setTime calls
     // on the context entries do not change kv.times.
     if (decodeTimestamp && keyValue != null) {
        kv = (KeyValueWithTS)keyValue;
        // The array is allocated once per KeyValue, and its slots are replaced on every decode.
        if (kv.times == null) {
          kv.times = new TimeAndUniq[3];
        }
        for (int i = 0; i < 3; ++i) {
          long kvtime = keepRootTime ? ctx.baseCudTimes[i].time() : ctx.cudTimes[i].time();
          int kvuniq = keepRootTime ? ctx.baseCudTimes[i].uniq() : ctx.cudTimes[i].uniq();
          kv.times[i] = new TimeAndUniq(kvtime, kvuniq);
        }
     }
     // With a null keyValue, the bytes are still consumed and the normalised descriptor is still
     // returned.
     if (keyValue != null) {
         keyValue.timeDescriptor = timeDescriptor;
     }
     return timeDescriptor;
  }
  public static TimeStampState getCreateTimeState(byte timeDescriptor) {
    return TimeStampState.intToTimeStampState((timeDescriptor & TimeDescriptor.CreateTimeMask) >> TimeDescriptor.CreateTimeShift);
  }
  public static TimeStampState getUpdateTimeState(byte timeDescriptor) {
    return TimeStampState.intToTimeStampState((timeDescriptor & TimeDescriptor.UpdateTimeMask) >> TimeDescriptor.UpdateTimeShift);
  }
  public static TimeStampState getDeleteTimeState(byte timeDescriptor) {
    return TimeStampState.intToTimeStampState((timeDescriptor & TimeDescriptor.DeleteTimeMask) >> TimeDescriptor.DeleteTimeShift);
  }
  /**
   * NOT_SET counts as invalid here, whereas isCreateTimeValid and its siblings treat any nonzero
   * field, including 3, as valid.
   */
  public static boolean IsValid(TimeStampState s) {
    return (s == TimeStampState.VALID_WITH_REFTIME || s == TimeStampState.VALID_WITH_EXTERNAL_TIME);
  }
  /**
   * Each state is decoded from the raw byte before normalisation, because normalising turns code 2
   * into 1 and would hide which times are external and must be read from the buffer.
   */
  private static byte deserializeWithTimes(byte timeDescriptor,
                                           TimeAndUniq[] times,
                                           ByteBuffer buffer, SerializationContext ctx) {
    boolean createTimeExternal = false;
    boolean updateTimeExternal = false;
    boolean deleteTimeExternal = false;
    // For VALID_WITH_REFTIME the slot takes the base time and no bytes are read; NOT_VALID and
    // NOT_SET read nothing and leave the slot unchanged.
    TimeStampState state = TimeStampState.intToTimeStampState((timeDescriptor & CreateTimeMask) >> CreateTimeShift);
    boolean decodeTS = ctx.getDecodeTimestamp();
    switch (state) {
      case VALID_WITH_EXTERNAL_TIME:
        createTimeExternal = true;
        break;
      case VALID_WITH_REFTIME:
        if (decodeTS) {
          times[CreateTimeIndex].setTime(ctx.getBaseTime());
        }
        break;
      default:
        break;
    }

    state = TimeStampState.intToTimeStampState((timeDescriptor & UpdateTimeMask) >> UpdateTimeShift);
    switch (state) {
      case VALID_WITH_EXTERNAL_TIME:
        updateTimeExternal = true;
        break;
      case VALID_WITH_REFTIME:
        if (decodeTS) {
          times[UpdateTimeIndex].setTime(ctx.getBaseTime());
        }
        break;
      default:
        break;
    }
    state = TimeStampState.intToTimeStampState((timeDescriptor & DeleteTimeMask) >> DeleteTimeShift);
    switch (state) {
      case VALID_WITH_EXTERNAL_TIME:
        deleteTimeExternal = true;
        break;
      case VALID_WITH_REFTIME:
        if (decodeTS) {
          times[DeleteTimeIndex].setTime(ctx.getBaseTime());
        }
        break;
      default:
        break;
    }

    // A nonzero create or update field becomes 1, cleared before the OR because OR alone would
    // turn 2 into 3. Example: raw 0x26 (create 2, update 1, delete 2) becomes 0x25 after these two
    // steps.
    if (isCreateTimeValid(timeDescriptor)) {
      timeDescriptor = resetCreateTime(timeDescriptor);
      timeDescriptor |= setCreateTimeValidHelper();
    }

    if (isUpdateTimeValid(timeDescriptor)) {
      timeDescriptor = resetUpdateTime(timeDescriptor);
      timeDescriptor |= setUpdateTimeValid();
    }


    // The delete field stays as 1 only when the context preserves it and is otherwise cleared;
    // continuing the example, 0x25 becomes 0x15 or 0x05.
    if (ctx.preserveDeleteTime()) {
      if (isDeleteTimeValid(timeDescriptor)) {
        timeDescriptor = resetDeleteTime(timeDescriptor);
        timeDescriptor |= setDeleteTimeValid();
      }
    } else {
      timeDescriptor = resetDeleteTime(timeDescriptor);
    }

    // One size word, present only if some time is external, is shared by all three. The data then
    // follows in create, update, delete order, so the reads must stay in this order. External
    // delete data is consumed even when the delete field was cleared above, keeping the buffer
    // position aligned.
    if (createTimeExternal || updateTimeExternal || deleteTimeExternal) {
      short sizeByte = buffer.getShort();
      // Stays null when not decoding; readTimeAndUniq touches it only under decodeTS, so the bytes
      // are consumed without dereferencing it.
      TimeAndUniq time = null;
      if (createTimeExternal) {
        if (decodeTS) {
          time = times[CreateTimeIndex];
        }
        readCreateTimeAndUniq(buffer, sizeByte, time, ctx);
      }
      if (updateTimeExternal) {
        if (decodeTS) {
          time = times[UpdateTimeIndex];
        }
        readUpdateTimeAndUniq(buffer, sizeByte, time, ctx);
      }
      if (deleteTimeExternal) {
        if (decodeTS) {
          time = times[DeleteTimeIndex];
        }
        readDeleteTimeAndUniq(buffer, sizeByte, time, ctx);
      }
    }
    return timeDescriptor;
  }

  /**
   * Example: sizeInfo 0x0009 gives create time code 1 and uniq code 1.
   */
  static void readCreateTimeAndUniq(ByteBuffer buffer, short sizeInfo, TimeAndUniq time, SerializationContext ctx) {
    short timeSizeInfo = (short)((sizeInfo & CreateTimeSizeMask) >> CreateTimeSizeShift);
    short uniqSizeInfo = (short)((sizeInfo & CreateTimeUniqSizeMask) >> CreateTimeUniqSizeShift);
    readTimeAndUniq(buffer, timeSizeInfo, uniqSizeInfo, time, ctx);
  }

  /**
   * Example: sizeInfo 0x0160 gives update time code 3 (bits 5-7) and uniq code 1 (bits 8-9).
   */
  static void readUpdateTimeAndUniq(ByteBuffer buffer, short sizeInfo, TimeAndUniq time, SerializationContext ctx) {
    short timeSizeInfo = (short)((sizeInfo & UpdateTimeSizeMask) >> UpdateTimeSizeShift);
    short uniqSizeInfo = (short)((sizeInfo & UpdateTimeUniqSizeMask) >> UpdateTimeUniqSizeShift);
    readTimeAndUniq(buffer, timeSizeInfo, uniqSizeInfo, time, ctx);
  }

  /**
   * Example: sizeInfo 0x2800 gives delete time code 2 (bits 10-12) and uniq code 1 (bits 13-14).
   */
  static void readDeleteTimeAndUniq(ByteBuffer buffer, short sizeInfo, TimeAndUniq time, SerializationContext ctx) {
    short timeSizeInfo = (short)((sizeInfo & DeleteTimeSizeMask) >> DeleteTimeSizeShift);
    short uniqSizeInfo = (short)((sizeInfo & DeleteTimeUniqSizeMask) >> DeleteTimeUniqSizeShift);
    readTimeAndUniq(buffer, timeSizeInfo, uniqSizeInfo, time, ctx);
  }

  /**
   * Consumes exactly the bytes the codes describe, whether or not decodeTS is set. Time code 0
   * reads nothing and uses the base time; codes 1, 2 and 3 add an unsigned 1-, 2- or 4-byte delta;
   * codes 7, 6 and 5 subtract one of the same widths; code 4 reads a 6-byte absolute value.
   */
  static void readTimeAndUniq(ByteBuffer buffer, short timeSizeInfo, short uniqSizeInfo, TimeAndUniq time, SerializationContext ctx) {
    assert timeSizeInfo >= 0 && timeSizeInfo <= 7;
    boolean decodeTS = ctx.getDecodeTimestamp();
    long diff = 0;
    switch (timeSizeInfo) {
      case 0:
        if (decodeTS) {
          time.setTime(ctx.getBaseTime().time());
        }
        break;

      case 1:
        // Masking with 0xFF makes the byte unsigned: byte 0xC8 reads as -56 but adds 200, so a
        // base of 1000 gives 1200. The assertion needs a nonzero delta.
        diff = (buffer.get());
        if (decodeTS) {
          time.setTime(ctx.getBaseTime().time() + (diff & 0xFF));
          assert (time.time() > ctx.getBaseTime().time());
        }
        break;

      case 2:
        // 0x0FFFF makes the short unsigned, so 0xFFFF, read as -1, adds 65535.
        diff = buffer.getShort();
        if (decodeTS) {
          time.setTime(ctx.getBaseTime().time() + (diff & 0x0FFFF));
          assert (time.time() > ctx.getBaseTime().time());
        }
        break;

      case 3:
        // The long mask 0xFFFFFFFFL keeps the int unsigned; an int mask would be -1 and leave a
        // negative delta.
        diff = buffer.getInt();
        if (decodeTS) {
          time.setTime(ctx.getBaseTime().time() + (diff & 0xFFFFFFFFL));
          assert (time.time() > ctx.getBaseTime().time());
        }
        break;

      case 4:
        // absolute 6-byte little-endian time
        byte[] bytes = new byte[6];
        buffer.get(bytes);
        if (decodeTS) {
          // Byte i fills bits 8*i to 8*i+7, independent of the buffer's byte order and of the base
          // time; for example, bytes 0x10, 0x27, 0, 0, 0, 0 give 0x2710 = 10000.
          long v = 0;
          for(int i = 0; i < bytes.length; ++i) {
            v |= (long)(bytes[i] & 0x0FF) << (8 * i);
          }
          time.setTime(v);
        }
        break;

      // Codes 5-7 mirror codes 3-1 as backward deltas, and each assertion needs a result strictly
      // before the base time.
      case 5:
        diff = buffer.getInt();
        if (decodeTS) {
          time.setTime(ctx.getBaseTime().time() - (diff & 0xFFFFFFFFL));
          assert (time.time() < ctx.getBaseTime().time());
        }
        break;

      case 6:
        diff = buffer.getShort();
        if (decodeTS) {
          time.setTime(ctx.getBaseTime().time() - (diff & 0x0FFFF));
          assert (time.time() < ctx.getBaseTime().time());
        }
        break;

      case 7:
        // Example: byte 0x05 with a base of 1000 gives 995.
        diff = (buffer.get());
        if (decodeTS) {
          time.setTime(ctx.getBaseTime().time() - (diff & 0xFF));
          assert (time.time() < ctx.getBaseTime().time());
        }
        break;

      default:
        ;
    }
    // Uniq codes 1-3 read 1, 2 or 4 bytes signed, without masking, so byte 0xFF gives -1. Code 0
    // reads nothing and still sets the uniq to 0, overwriting any earlier value.
    int uniq = 0;
    switch (uniqSizeInfo) {
      case 1:
        uniq = buffer.get();
        break;
      case 2:
        uniq = buffer.getShort();
        break;
      case 3:
        uniq = buffer.getInt();
        break;
      default:
        ;
    }
    if (decodeTS) {
      time.setUniq(uniq);
    }
  }
  /**
   * Gives time.uniq pairs in create, update, delete order, such as [1000.0, 1200.3, 995.0]. v must
   * be a KeyValueWithTS whose times array and all three entries are non-null.
   */
  public static String toStringWithTimestamp(KeyValue v) {
    KeyValueWithTS kv = (KeyValueWithTS)v;
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for(int i = 0; i < 3; ++i) {
      TimeAndUniq tu = kv.times[i];
      String text = String.format("%d.%d", tu.time(), tu.uniq());
      sb.append(text);
      if (i != 2) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
