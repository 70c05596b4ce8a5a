/*
 * Declares accessors for a family id, a serialization action and a byte buffer.
 */
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

public interface SerializedFamilyInfo {
    public int getFamilyId();
    public SerializationAction getAction();
    public ByteBuffer getByteBuffer();
}
