/*
 * Turns document _id values into row-key bytes and back. An encoded key is one leading type-code
 * byte followed by the payload: the string's bytes from Bytes.toBytes for STRING, or the raw bytes
 * for BINARY. Decoders read the first byte to pick the type and reject unknown or unsupported
 * codes. A null input gives null in every direction. A NULL-typed value encodes to an empty key,
 * and an empty key decodes to a NULL value. Every encoder enforces the size limit with the type
 * byte included.
 */
package com.galvitor.db.impl;

import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.ByteBuffer;

import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.exceptions.DecodingException;
import org.ojai.exceptions.EncodingException;

/**
 * This class is used to create the ID (row key) for a document.
 * Currently encode/decode of only String and binary are supported.
 */
@API.Internal
public class IdCodec {

    /**
     * Returned for the supported types, so setting it to false would make isSupportedType reject
     * every type.
     */
    private static final boolean TYPE_ENABLED_FOR_ID = true;
    /**
     * Shared empty results for NULL ids and empty inputs; they carry no type byte.
     */
    private static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBufs.allocatePreferred(0);
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    private static final String EMPTY_STRING = "";

    public static boolean isSupportedType(Value.Type type) {
        switch(type) {
            case BINARY:
            case STRING:
                return TYPE_ENABLED_FOR_ID;
            default:
                return false;
        }
    }

    public static String asString(final Value in) {
        if (null != in) {
            switch (in.getType()) {
            case BINARY:
                // Bytes.toStringBinary renders bytes that are not printable as escape sequences,
                // so the result can be shown as text.
                return Bytes.toStringBinary(in.getBinary());
            case STRING :
                return in.getString();
            default :
                throw new EncodingException("Only BINARY and STRING types are currently supported "
                    + "for '_id' field. User specified type " + in.getType() + ".");
            }
        } else {
            // A null Value becomes the string "null" through String.valueOf.
            return String.valueOf(in);
        }
    }

    public static byte[] encodeStringBinary(String in) {
        // Prepends the STRING type code as a "\x" escape, then parses the whole string with
        // Bytes.toBytesBinary, so escape sequences in the input also become raw bytes.
        return Bytes.toBytesBinary(String.format("\\x%02d", Value.Type.STRING.getCode()) + in);
    }

    public static ByteBuffer encode(final Value in) {
        if (null != in) {
            switch(in.getType()) {
            case BINARY :
                return IdCodec.encode(in.getBinary());
            case STRING :
                return IdCodec.encode(in.getString());
            case NULL :
                // An empty key has no type byte; decode maps it back to a NULL value.
                return IdCodec.EMPTY_BYTE_BUFFER;
            default :
                throw new EncodingException("Only BINARY and STRING types are currently supported "
                                            + "for '_id' field. User specified type " + in.getType() + ".");
            }
        } else {
            return null;
        }
    }

    public static byte[] encodeAsBytes(final Value in) {
        if (null != in) {
            switch(in.getType()) {
            case BINARY :
                return IdCodec.encodeAsBytes(in.getBinary());
            case STRING :
                return IdCodec.encodeAsBytes(in.getString());
            case NULL :
                return IdCodec.EMPTY_BYTE_ARRAY;
            default :
                throw new EncodingException("Only BINARY and STRING types are currently supported "
                                            + "for '_id' field. User specified type " + in.getType() + ".");
            }
        } else {
            return null;
        }
    }

    public static Value decode(final byte[] in) {
        if (null != in && in.length > 0) {
            // getType throws a DecodingException for unknown or unsupported codes before the
            // switch is reached.
            Value.Type type = getType(in[0]);
            switch(type) {
            case BINARY :
                return DBValueBuilderImpl.KeyValueBuilder.initFrom(ByteBufs.wrap(decodeBytes(in)));
            case STRING :
                return DBValueBuilderImpl.KeyValueBuilder.initFrom(decodeString(in));
            default:
                assert(false);
            }
        }
        // An empty array decodes to a NULL value, while a null array gives null.
        return (null == in) ? null : DBValueBuilderImpl.KeyValueBuilder.initFromNull();
    }

    public static KeyValue decode(final ByteBuffer in) {
        if ((null == in) || (in.remaining() <= 0)) {
            return (null == in) ? null : DBValueBuilderImpl.KeyValueBuilder.initFromNull();
        }

        // Works on a slice so the caller's buffer position stays put; mark and reset leave the
        // type byte in place for the decoder below.
        ByteBuffer helper = in.slice();
        helper.mark();
        final Value.Type t = getType(helper.get());
        helper.reset();
        switch(t) {
        case BINARY :
            return DBValueBuilderImpl.KeyValueBuilder.initFrom(decodeBinary(helper));
        case STRING :
            return DBValueBuilderImpl.KeyValueBuilder.initFrom(decodeString(helper));
        default :
            assert(false);
        }
        return DBValueBuilderImpl.KeyValueBuilder.initFromNull();
    }

    /**
     * "ab" encodes to 3 bytes: the STRING code, then 'a' and 'b'. The limit counts the type byte,
     * so the payload may be at most 32767 bytes.
     */
    public static ByteBuffer encode(String in) {
        if (null != in) {
            byte[] encodedBytes = Bytes.toBytes(in);
            int rowKeySize = encodedBytes.length + 1;
            checkMaxRowKeySize(rowKeySize);
            // account for encoding type
            return ByteBufs.allocatePreferred(rowKeySize).
                            put(Value.Type.STRING.getCode()).
                            put(encodedBytes).
                            flip();
        } else {
            return null;
        }
    }

    public static byte[] encodeAsBytes(String in) {
        if (null != in) {
            byte[] encodedBytes = Bytes.toBytes(in);
            int rowKeySize = encodedBytes.length + 1;
            checkMaxRowKeySize(rowKeySize);
            // account for encoding type
            byte[] retVal = new byte[rowKeySize];
            retVal[0] = Value.Type.STRING.getCode();
            System.arraycopy(encodedBytes, 0, retVal, 1, encodedBytes.length);

            return retVal;
        } else {
            return null;
        }
    }


    public static String decodeString(byte[] in) {
        if (null != in && in.length > 0) {
            checkType(in[0], Value.Type.STRING);
            return Bytes.toString(in, 1, in.length - 1);
        } else {
            return (null == in) ? null : IdCodec.EMPTY_STRING;
        }
    }

    public static String decodeString(ByteBuffer in) {
        // The slice keeps the caller's position; get then consumes the type byte, and the
        // remaining bytes become the string.
        if (null != in) {
            in = in.slice();
            checkType(in.get(), Value.Type.STRING);
            return Bytes.toString(in);
        } else {
            return null;
        }
    }

    /**
     * Same layout as the string form, but with the BINARY code, so a 4-byte input gives a 5-byte
     * key.
     */
    public static byte[] encodeAsBytes(byte[] in) {
        if (null != in) {
            IdCodec.checkMaxRowKeySize(in.length + 1);
            byte[] retVal = new byte[in.length + 1];
            retVal[0] = Value.Type.BINARY.getCode();
            System.arraycopy(in, 0, retVal, 1, in.length);

            return retVal;
        } else {
            return null;
        }
    }

    public static byte[] decodeBytes(byte[] in) {
        if (null != in && in.length > 0) {
            checkType(in[0], Value.Type.BINARY);
            byte[] retVal = new byte[in.length - 1];
            // Copies everything after the type byte into a new array.
            System.arraycopy(in, 1, retVal, 0, retVal.length);
            return retVal;
        } else {
            return (null == in) ? null : IdCodec.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Only the bytes between position and limit are encoded, and slice leaves the input's position
     * unchanged.
     */
    public static ByteBuffer encode(ByteBuffer in) {
        if (null != in) {
          int rowKeySize = in.remaining() + 1;
          checkMaxRowKeySize(rowKeySize);
          return ByteBufs.allocatePreferred(rowKeySize).
                          put(Value.Type.BINARY.getCode()).
                          put(in.slice()).
                          flip();
        } else {
            return null;
        }
    }

    public static byte[] encodeAsBytes(ByteBuffer in) {
        if (null != in) {
            // Reuses the buffer encoder, whose result starts at position 0, and copies it into an
            // array.
            return Bytes.toBytes(IdCodec.encode(in));
        } else {
            return null;
        }
    }

    public static ByteBuffer decodeBinary(ByteBuffer in) {
        if (null != in && in.remaining() > 0) {
            in = in.slice();
            checkType(in.get(), Value.Type.BINARY);
            // Copies the payload into a new buffer, so the result does not share storage with the
            // input.
            return ByteBufs.allocatePreferred(in.remaining()).
                            put(in).
                            flip();
        } else {
            return (null == in) ? null : IdCodec.EMPTY_BYTE_BUFFER;
        }
    }

    private static Value.Type getType(byte typeCode) {
        // A null result marks a code that matches no Value.Type.
        Value.Type type = Value.Type.valueOf(typeCode);
        if (type == null) {
            throw new DecodingException("Encountered ID of unknown type code: " + typeCode);
        }

        if (!isSupportedType(type)) {
            throw new DecodingException("Only BINARY and STRING types are currently supported "
                        + "for '_id' field. User specified type " + type + ".");
        }

        return type;
    }

    private static void checkType(byte code, Value.Type type) {
        // Throws a DecodingException if the leading byte does not match the type the caller
        // expects.
        if (code != type.getCode()) {
            throw new DecodingException(String.format("Expected ID of type %d (%s), found %d while decoding.",
                    type.getCode(), type, code));
        }

    }

    private static void checkMaxRowKeySize(int rowKeySize) {
        // The size passed in already counts the type byte.
        if (rowKeySize > 32768) {
            throw new IllegalArgumentException(String.format("The encoded size of ID (%d) is greater than maximum " +
                    "allowed size (%d).", rowKeySize, 32768));
        }
    }
}
