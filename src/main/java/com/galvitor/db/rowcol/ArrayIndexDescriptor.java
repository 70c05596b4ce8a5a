/*
 * Writes and reads the tag that tells whether an array element is addressed by its position or by
 * associative uniq bytes. serialize emits a control byte, then either a 4-byte index or 1 to 4
 * uniq bytes. deserialize reads the control byte, records the type and index in the
 * SerializationContext and, when a KeyValue is given, in it too. With timestamp decoding on, it
 * also keeps the decoded time and uniq bytes, which compareIndexTimeAndUniq later orders.
 */
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

class ArrayIndexDescriptor {
  static final int INDEX_TYPE_SHIFT = 0;
  /**
   * Control-byte layout: bit 0 is the type, bits 1-3 the time size, bits 4-5 the time uniq size,
   * and bits 6-7 the uniq byte count code.
   */
  static final int INDEX_TYPE_MASK = 0x01;

  static final int INDEX_TIMESTAMP_SIZE_SHIFT = 1;
  static final int INDEX_TIMESTAMP_SIZE_MASK = 0x0e;
  static final int INDEX_TIMESTAMP_UNIQ_SIZE_SHIFT = 4;
  static final int INDEX_TIMESTAMP_UNIQ_SIZE_MASK = 0x30;
  static final int INDEX_UNIQ_SIZE_SHIFT = 6;
  static final int INDEX_UNIQ_SIZE_MASK = 0xc0;

  enum ArrayIndexType {
	  ARRAY_INDEX_TYPE_ABSOLUTE,
	  ARRAY_INDEX_TYPE_ASSOCIATIVE;
	  /**
	   * Only 0 maps to absolute; any other value, including one with bits above bit 0 still set,
	   * is taken as associative.
	   */
	  public static ArrayIndexType valueOf(byte val) {
		  if (val == 0) {
			  return ARRAY_INDEX_TYPE_ABSOLUTE;
		  }
		  return ARRAY_INDEX_TYPE_ASSOCIATIVE;
	  }
  };

  static void serialize(ArrayIndexType type, int index, int totalIndex, ByteWriter writer) {
	  /* 1 byte control:
	   * bit 0 => 0 absolute index, 1 associative index
	   * absolute: followed by a 4 byte array index
	   * associative: bits 6-7 hold the encoded size of the uniq bytes that follow
	   */
	  if (type == ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE) {
		  // The absolute ordinal is 0, so desc starts at 0 and ends as 3 << 1 = 0x06. The 4-byte
		  // int follows in the writer's byte order.
		  byte desc = (byte) (type.ordinal());
		  //4 byte index value follows
		  final int size = 3;
		  desc |= size << 1;
		  writer.put(desc);
		  writer.putInt(index);
	  }else {
		  byte desc = (byte) (type.ordinal());
		  //uniq
		  byte[] uniq = null;
		  byte uniqSize = 0;
		  // The width comes from totalIndex, not index, so every element of one array gets the
		  // same width. For example, totalIndex 300 gives two bytes, and index 5 is written as
		  // 0x00 0x05 under control byte 0x41.
		  if (totalIndex <= 0xFF) {
			  uniqSize = 0;
			  uniq = new byte[1];
			  uniq[0] = (byte)index;
		  }else if (totalIndex <= 0xFFFF) {
			  uniqSize = 0x01;
			  uniq = new byte[2];
			  uniq[0] = (byte)((index>> 8) & 0xFF);
			  uniq[1] = (byte)((index) & 0xFF);
		  }else if (totalIndex <= 0xFFFFFF) { 
			  uniqSize = 0x02;
			  uniq = new byte[3];
			  uniq[0] = (byte)((index>>16) & 0xFF);
			  uniq[1] = (byte)((index>> 8) & 0xFF);
			  uniq[2] = (byte)(index & 0xFF);
		  }else {
				uniqSize = 0x03;
				uniq = new byte[4];
				uniq[0] = (byte)((index>>24) & 0xFF);
				uniq[1] = (byte)((index>>16) & 0xFF);
				uniq[2] = (byte)((index>> 8) & 0xFF);
				uniq[3] = (byte)(index & 0xFF);	  
		  }
		  // Only the uniq size bits are set here; the time size fields stay zero for associative
		  // indexes written by this method.
		  desc |= (uniqSize&0x3) << INDEX_UNIQ_SIZE_SHIFT;
		  writer.put(desc);
		  // Code 3 is followed by a size-of-size byte (1) and a size byte (4) before the four uniq
		  // bytes; case 0x03 in deserialize reads and asserts exactly these two bytes.
		  if ((uniqSize&0x3) == 0x3) {
			    writer.put((byte)0x1);
			  	writer.put((byte)0x4);
		  }
		  writer.put(uniq);
	  }
  }


  static void deserialize(KeyValue kv, ByteBuffer input, SerializationContext ctx) {
    byte desc = input.get();
    ArrayIndexType type = ArrayIndexType.valueOf((byte)(desc & INDEX_TYPE_MASK));
    ctx.setIndexType(type);
    if (type == ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE) {
      //followed by array index
      final int index = input.getInt();
      // kv may be null when only the context needs updating.
      if(kv != null) {
        kv.setArrayIndex(type, index);
      }
      ctx.setArrayIndex(index);
    }else {

    	//associative
      if (ctx.getDecodeTimestamp()) {
        ctx.arrayIndexTime = new TimeAndUniq();
        if (kv != null) {
          // Timestamp decoding needs the arrayIndex and arrayIndexUniq fields, which only
          // KeyValueWithTS has; any other non-null kv is rejected here. That check is what makes
          // the casts further down safe.
          if (kv instanceof KeyValueWithTS) {
                  ((KeyValueWithTS)kv).arrayIndex = new TimeAndUniq();
          }
          else {
                  throw new IllegalStateException("ArrayIndexDescriptior.deserialize() : keyvalue object without timestamp");
          }
        }
      }

      final short timeSizeInfo = (short) ((desc & INDEX_TIMESTAMP_SIZE_MASK) >> INDEX_TIMESTAMP_SIZE_SHIFT);
      final short uniqSizeInfo = (short) ((desc & INDEX_TIMESTAMP_UNIQ_SIZE_MASK) >> INDEX_TIMESTAMP_UNIQ_SIZE_SHIFT);
      TimeAndUniq arrayIndex = null;
      if (ctx.getDecodeTimestamp()) {
        arrayIndex = ctx.arrayIndexTime;
      }

      // When timestamps are not decoded, arrayIndex is null; the time bytes are still read so the
      // input stays aligned.
      TimeDescriptor.readTimeAndUniq(input, timeSizeInfo, uniqSizeInfo, arrayIndex, ctx);
      if (kv != null && ctx.getDecodeTimestamp()) {
        ((KeyValueWithTS)kv).arrayIndex.setTime(ctx.arrayIndexTime);
      }
      //uniq
      byte[] arrayIndexUniq = null;
      int uniqSize = (desc & INDEX_UNIQ_SIZE_MASK) >> INDEX_UNIQ_SIZE_SHIFT;
      // A two-bit field can only hold 0 to 3, so one of the four cases always allocates the array;
      // code n means n+1 bytes.
      switch (uniqSize) {
			case 0x00:
				arrayIndexUniq = new byte[1];
				break;
			case 0x01:
				arrayIndexUniq = new byte[2];
				break;
			case 0x02:
				arrayIndexUniq = new byte[3];
				break;
			case 0x03:
				byte sizeOfSize = input.get();
				assert(sizeOfSize == 0x01);
				byte size = input.get();
				assert(size == 0x04);
				arrayIndexUniq = new byte[size];
				break;
			default:
				break;
      }
      // The uniq bytes are always consumed, but they are stored only when decoding timestamps.
      input.get(arrayIndexUniq);
      if (ctx.getDecodeTimestamp()) {
    	  ctx.arrayIndexUniqTime  = arrayIndexUniq;
    	  if (kv != null) {
    		  
    		  ((KeyValueWithTS)kv).arrayIndexUniq  = arrayIndexUniq;
    	  }
      }
    }
  }

  /**
   * For time 5, uniq 2 and uniq bytes 00 05 this gives [5.2, "0x0005"]; the fields must already
   * have been filled by a timestamp decode.
   */
  public static String toStringWithTimestamp(KeyValueWithTS kv) {
    StringBuilder buf = new StringBuilder();
    buf.append("[");

      final TimeAndUniq arrayIndex = kv.arrayIndex;
      buf.append(String.format("%d.%d", arrayIndex.time(), arrayIndex.uniq()))
         .append(", \"0x");
      for (int i =0; i < kv.arrayIndexUniq.length; i++) {
          buf.append(String.format("%02x", kv.arrayIndexUniq[i]));
      }
      buf.append("\"");
    buf.append("]");
    return buf.toString();
  }

  /**
   * Orders by time, then by uniq, then by the raw bytes. ByteBuffer.compareTo compares the bytes
   * as signed values, and when one array is a prefix of the other, the shorter one sorts first.
   */
  public static int compareIndexTimeAndUniq(TimeAndUniq index1, byte[] index1Uniq, TimeAndUniq index2, byte[] index2Uniq) {
      if (index1.time() != index2.time()) {
              return index1.time() > index2.time() ? 1 : -1;
      }
      if (index1.uniq() != index2.uniq()) {
              return index1.uniq() > index2.uniq() ? 1 : -1;
      }
      //Fall back to comparing the uniq bytes
      return ByteBuffer.wrap(index1Uniq).compareTo(ByteBuffer.wrap(index2Uniq));
              
  }
};
