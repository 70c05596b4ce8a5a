/*
 * Appends little-endian bytes to a growable buffer and hands out a slice of what has been written.
 * The static lastBufferSize is shared by all writers: growing one raises the starting capacity of
 * the next writer, capped at 16 MiB, and getByteBuffer can drop it back to 1 KiB.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.util.ByteBufs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteWriter {
  static final int minBufferSize = 1024;
  static final int maxBufferSize = 16777216;
  /**
   * Static and unsynchronized, so every writer in the process reads and updates this one value.
   */
  static int lastBufferSize = minBufferSize;
  
  ByteBuffer buf;
  
  public ByteWriter() {
    if(lastBufferSize > maxBufferSize) {
      lastBufferSize = maxBufferSize;
    }
    buf = ByteBufs.allocatePreferred(lastBufferSize);
    buf.order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Returns a little-endian view of the bytes written so far.
   */
  public ByteBuffer getByteBuffer() {
    int savedPos = buf.position();
    int savedLimit = buf.limit();
    buf.flip();
    // The slice covers bytes 0 to position and shares content with buf. Position and limit are
    // then restored so writing can go on, and later writes past the current position do not show
    // in the returned view.
    ByteBuffer newbuf = buf.slice();
    newbuf.order(ByteOrder.LITTLE_ENDIAN);
    buf.position(savedPos);
    buf.limit(savedLimit);
    // remaining() is the unused space left in this writer. If less than half of the last buffer
    // size is free, later writers start again at the minimum.
    if(buf.remaining() < lastBufferSize/2 && lastBufferSize > minBufferSize) {
      //Reduce the buffer size
      lastBufferSize = minBufferSize;
    }
    if(lastBufferSize < minBufferSize) {
      lastBufferSize = minBufferSize;
    }
    return newbuf;
  }
      
  //Ensure that there is enough storage for writing another target bytes
  void grow(int size) {
    // Doubling starts from the current capacity and stops once it covers capacity plus size. For
    // example, capacity 1024, position 1000 and size 100 give 2048.
    if(buf.capacity() - buf.position() < size) {
      int newSize = buf.capacity();
      while (newSize < buf.capacity() + size)
        newSize *= 2;
      ByteBuffer newBuffer = ByteBufs.allocatePreferred(newSize);
      newBuffer.order(ByteOrder.LITTLE_ENDIAN);
      // Only the bytes written so far are copied, and the new buffer's position is set just after
      // them.
      buf.flip();
      newBuffer.put(buf);
      newBuffer.position(buf.limit());
      buf = newBuffer;
      lastBufferSize = newSize;
    }
  }
  
  ByteWriter put(ByteBuffer value) {
    // Writes all remaining bytes of value and advances its position.
    int rem = value.remaining();
    grow(rem);
    assert buf.capacity() - buf.position() >= rem;
    assert rem == value.remaining();
    try {
      buf.put(value);
    } catch (IllegalArgumentException iae) {
      System.out.println("BUG 21703 INFO - " + buf + " " + rem + " " + value);
    }
    return this;
  }
  
  ByteWriter put(byte[] value) {
    grow(value.length);
    buf.put(value);
    return this;
  }
  
  ByteWriter put(byte value) {
    grow(1);
    buf.put(value);
    return this;
  }

  public int position() {
    return buf.position();
  }
  
  public void putShort(short value) {
    grow(2);
    buf.putShort(value);
  }
  public void putInt(int value) {
    grow(4);
    buf.putInt(value);
  }
  /**
   * Overwrites an earlier spot without calling grow, so offset plus 4 must lie within the
   * capacity; the write position does not move.
   */
  public void putAtOffset(int offset, int value) {
    int curOff = buf.position();
    buf.position(offset);
    buf.putInt(value);
    buf.position(curOff);
  }
  public void putByteAtOffset(int offset, byte value) {
    int curOff = buf.position();
    buf.position(offset);
    buf.put(value);
    buf.position(curOff);
  }
  public void put(byte[] value, int off, int len) {
    grow(len);
    buf.put(value, off, len);
  }
  public void putLong(long value) {
    grow(8);
    buf.putLong(value);    
  }

  /**
   * Changes the order for all later multi-byte writes on this buffer, though grow gives a
   * replacement buffer little-endian order again.
   */
  public void order(ByteOrder byteOrder) {
    buf.order(byteOrder);
  }
}
