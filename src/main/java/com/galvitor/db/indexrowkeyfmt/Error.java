package com.galvitor.db.indexrowkeyfmt;

/**
 * An error id plus the failing child's index and up to two parameters; fields a constructor does
 * not set stay zero.
 */
public class Error {
    public static final byte ENCODING_IS_TOO_LONG = (byte)1;
    public static final byte CAST_FAILED = (byte)2;
    /**
     * Array and map errors use negative ids; the others are positive.
     */
    public static final byte ARRAY_IS_NOT_SUPPORTED = (byte)-2;
    public static final byte MAP_IS_NOT_SUPPORTED = (byte)-1;

    public byte id; // ID of the Error, always filled by all constructors
    public byte idx; // index in component array
    public byte param0; // error parameters,
    public byte param1; // zeros if not used

    Error(byte ID) {
        id = ID;
    }

    Error(byte ID, byte i) {
        id = ID;
        idx = i;
    }

    Error(byte ID, byte i, byte prm0) {
        id = ID;
        idx = i;
        param0 = prm0;
    }

    Error(byte ID, byte i, byte prm0, byte prm1) {
        id = ID;
        idx = i;
        param0 = prm0;
        param1 = prm1;
    }
}
