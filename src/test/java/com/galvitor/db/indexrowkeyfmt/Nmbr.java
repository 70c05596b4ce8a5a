/*
 * Test helper that makes one random number of one of six numeric types, encodes it as the single
 * component of an index row key, decodes it back, and checks the decoded sign, zero, infinity and
 * NaN flags, exponent and mantissa against values it worked out itself. generate or generateLongEM
 * fills the typed value and a normalized form: a sign flag, an exponent giving the position of the
 * leading one bit, and the bits below that one left-aligned in a 64-bit mantissa. The call order
 * is init, then generate, encode, decode and checkDecodingCorrectness, since each step reads
 * fields the one before it set. compareTo orders instances by the normalized form, and every
 * instance draws from one shared, fixed-seed random source.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.util.Random;

import org.junit.Assert;

class Nmbr implements Comparable<Nmbr> {
    /**
     * Returns the bit index of the highest set bit. For example, u = 16 has 27 leading zeros, so
     * the result is 4. u must be non-zero, and the assert checks this only when assertions are
     * enabled.
     */
    private short findMostSignificantBit32(int u) {
        assert(u != 0);
        return (short)(31 - Integer.numberOfLeadingZeros(u));
    }
    /**
     * 64-bit counterpart: u = 5 has 61 leading zeros, which gives 2.
     */
    private short findMostSignificantBit64(long u) {
        assert(u != 0);
        return (short)(63 - Long.numberOfLeadingZeros(u));        
    }

    public Nmbr() {
    }

    /**
     * Drops a trailing part whose length is the decoder's primary table row key length plus one,
     * so the result depends on the state the decoder is in.
     */
    public byte[] getEncoding() {
        return java.util.Arrays.copyOfRange(encodedStr_, 0, encodedStrSize_ - dec_.getPrimaryTableRowKey().length - 1);
    }

    /**
     * Builds an INT64 value from an explicit sign, exponent and mantissa in the same normalized
     * form that generate produces; exponent must be in 0..63 for the shift to place the leading
     * one.
     */
    public void generateLongEM(boolean minus, short exponent, long mantissa) {
        isNegative_ = minus;
        isInfinity_ = false;
        isNaN_ = false;
        isZero_ = false;

        exponent_ = exponent;
        mantissa_ = mantissa;
        // ORing in bit 63 restores the implicit leading one, and the right shift moves it to bit
        // exponent. For example, exponent 3 with mantissa 0x8000000000000000 gives
        // 0xC000000000000000 >>> 60 = 12.
        i64 = (0x8000000000000000L | (mantissa >>> 1)) >>> (63-exponent);
        if(isNegative_) {
            i64 = -i64;
        }
        
        type_ = NMBR_TYPE_INT64;
    }

    public void generate() {
        int randomInt = random_.nextInt();
        if(randomInt < 0) { randomInt *= -1; }
        // type_ selects which typed field holds the value and which setComponent overload encode
        // calls.
        type_ = randomInt % NMBR_TYPE_COUNT;
        switch(type_) {
            case NMBR_TYPE_DOUBLE:
            {
                d = random_.nextDouble();
                long ui64 = Double.doubleToRawLongBits(d);
                isNegative_ = (ui64 & 0x8000000000000000L) != 0;
                // An all-ones exponent field marks a special value: zero fraction bits mean
                // infinity, and any other fraction means NaN.
                if((ui64 & 0x7ff0000000000000L) == (long)DOUBLE_EXPONENT_MASK) {
                    isInfinity_ = (ui64 & 0xfffffffffffffL) == 0;
                    isNaN_ = !isInfinity_;
                }
                else {
                    isInfinity_ = false;
                    isNaN_ = false;
                }
                
                isZero_ = d == 0.0;
                if(d != 0) {
                    // Extracts the 11-bit exponent field and removes the bias. For example, 0.5
                    // has bits 0x3FE0000000000000, so the field is 1022 and the exponent is -1.
                    exponent_ = (short)((ui64 & 0x7ff0000000000000L) >> DOUBLE_MANTISSA_SIZE);
                    exponent_ -= DOUBLE_EXPONENT_BIAS;
                    // The later shift by 12 pushes the sign and exponent bits out of the word, so
                    // 0.5 ends up with mantissa 0.
                    mantissa_ = ui64;
                    // move the mantissa bits to the top of the word
                    mantissa_ <<= (64 - DOUBLE_MANTISSA_SIZE);
                }

                break;
            }
            case NMBR_TYPE_FLOAT:
            {
                f = random_.nextFloat();
                int ui32 = Float.floatToRawIntBits(f);
                isNegative_ = (ui32 & 0x80000000) != 0;

                // Same special-value test on the 8-bit float exponent field.
                if ((ui32 & 0x7f800000) == FLOAT_EXPONENT_MASK) {
                    isInfinity_ = (ui32 & 0x7fffff) == 0;
                    isNaN_ = !isInfinity_;
                }
                else {
                    isInfinity_ = false;
                    isNaN_ = false;
                }

                isZero_ = f == 0.0f;
                if(f != 0) {
                    // For example, 0.75 has bits 0x3F400000, so the field is 126 and the exponent
                    // is -1.
                    exponent_ = (short)((ui32 & 0x7f800000) >> FLOAT_MANTISSA_SIZE);
                    exponent_ -= FLOAT_EXPONENT_BIAS;
                    // The int sign-extends into the long, but the shift by 41 drops everything
                    // above the 23 fraction bits, so 0.75 (fraction 0x400000) yields
                    // 0x8000000000000000.
                    mantissa_ = ui32;
                    // move the mantissa bits to the top of the word
                    mantissa_ <<= (64 - FLOAT_MANTISSA_SIZE);
                }
                break;
            }
            case NMBR_TYPE_INT64:
            {
                i64 = random_.nextLong();
                isNegative_ = i64 < 0;
                isInfinity_ = false;
                isNaN_ = false;
                isZero_ = i64 == 0;

                // The magnitude is normalized like a float: exponent_ is the bit index of the
                // leading one, and the bits below it are left-aligned in mantissa_.
                long aux = i64;
                if (isNegative_) {
                    aux = -aux;
                }
                if (aux != 0) {
                    exponent_ = findMostSignificantBit64(aux);
                    // Exponent 0 means the magnitude is 1 with no lower bits. Java would treat a
                    // shift by 64 as a shift by 0 and leave 1, which is why 0 is set explicitly.
                    // For example, 12 gives exponent 3 and mantissa 12 << 61 = 0x8000000000000000.
                    mantissa_ = exponent_ != 0 ? aux << (64 - exponent_) : 0;
                }
                
                break;
            }
            case NMBR_TYPE_INT32:
            {
                i32 = random_.nextInt();
                isNegative_ = i32 < 0;
                isInfinity_ = false;
                isNaN_ = false;
                isZero_ = i32 == 0;

                // Widening to long before negating lets Integer.MIN_VALUE become 2^31 instead of
                // staying negative.
                long aux = i32;
                if (isNegative_) {
                    aux = -aux;
                }
                if (aux != 0) {
                    exponent_ = findMostSignificantBit64(aux);
                    mantissa_ = exponent_ != 0 ? aux << (64 - exponent_) : 0;
                }
                
                break;
            }
            case NMBR_TYPE_INT16:
            {
                i16 = (short)random_.nextInt();
                isNegative_ = i16 < 0;
                isInfinity_ = false;
                isNaN_ = false;
                isZero_ = i16 == 0;

                long aux = i16;
                if (isNegative_) {
                    aux = -aux;
                }
                if (aux != 0) {
                    exponent_ = findMostSignificantBit64(aux);
                    mantissa_ = exponent_ != 0 ? aux << (64 - exponent_) : 0;
                }

                break;
            }
            case NMBR_TYPE_INT8:
            {
                i8 = (byte)random_.nextInt();
                isNegative_ = i8 < 0;
                isInfinity_ = false;
                isNaN_ = false;
                isZero_ = i8 == 0;

                long aux = i8;
                if (isNegative_) {
                    aux = -aux;
                }
                if (aux != 0) {
                    exponent_ = findMostSignificantBit64(aux);
                    mantissa_ = exponent_ != 0 ? aux << (64 - exponent_) : 0;
                }

                break;
            }
            default:
            {
                assert(false);
                break;
            }
        }
    }

    /**
     * Gives the encoder and the decoder the same descendingOrder array; the other arguments are
     * fixed.
     */
    public void init(boolean[] descendingOrder) {
        enc_.init((byte)(0), descendingOrder, false, false, (byte)(0));
        dec_.init((byte)(0), descendingOrder);
    }

    public void encode() {
        // encode can run again on the same instance; each call starts by resetting the components.
        enc_.resetComponents();
        switch(type_) {
            case NMBR_TYPE_DOUBLE:
            {
                // The static type of each field picks the setComponent overload, so the encoder
                // receives the value at its original width.
                enc_.setComponent(0, d);
                break;
            }
            case NMBR_TYPE_FLOAT:
            {
                enc_.setComponent(0, f);
                break;
            }
            case NMBR_TYPE_INT64:
            {
                enc_.setComponent(0, i64);
                break;
            }
            case NMBR_TYPE_INT32:
            {
                enc_.setComponent(0, i32);
                break;
            }
            case NMBR_TYPE_INT16:
            {
                enc_.setComponent(0, i16);
                break;
            }
            case NMBR_TYPE_INT8:
            {
                enc_.setComponent(0, i8);
                break;
            }
            default:
            {
                assert(false);
                break;
            }
        }
        enc_.setPrimaryKey(prk_);
        // getRowKey fills encodedStr_ and returns the byte count. The copy trims the buffer to
        // that count, so decode reads exactly the key.
        encodedStrSize_ = enc_.getRowKey(encodedStr_);
        encodedStr_ = java.util.Arrays.copyOfRange(encodedStr_, 0,encodedStrSize_);
    }

    public void decode() {
        // A non-zero result from setRowKey leaves the component null, which
        // checkDecodingCorrectness then rejects.
        int result = dec_.setRowKey(com.galvitor.utils.ByteReader.wrap(encodedStr_));
        if(result != 0) {
            decodedNumericComponent_ = null;
        }
        else {
            decodedNumericComponent_ = (NumericComponent)dec_.getComponent(0);
        }
    }

    public void checkDecodingCorrectness() {
        Assert.assertTrue(decodedNumericComponent_ != null);
        short decodedExponent = decodedNumericComponent_.getExponent();
        long decodedMantissa = decodedNumericComponent_.getMantissa();
        boolean haveTheSameSign = isNegative_ == decodedNumericComponent_.getIsNegative();
        boolean bothZeros = isZero_ && decodedNumericComponent_.getIsZero();
        boolean bothNotZeros = !isZero_ && !decodedNumericComponent_.getIsZero();
        boolean bothInfinities = isInfinity_ && decodedNumericComponent_.getIsInfinity();
        boolean bothNotInfinities = !isInfinity_ && !decodedNumericComponent_.getIsInfinity();
        boolean bothNaNs = isNaN_ && decodedNumericComponent_.getIsNaN();
        boolean bothNotNaNs = !isNaN_ && !decodedNumericComponent_.getIsNaN();
        
        // For NaN, the expected exponent is the all-ones field minus the bias: 255 - 127 = 128 for
        // float, or 2047 - 1023 = 1024 for double. The decoder must then report exponent 0 with a
        // non-zero mantissa. In all other cases the exponents must be equal.
        boolean exponentsMatch = bothNaNs ? ((exponent_ == 128) || (exponent_ == 1024)) && decodedExponent == 0 && decodedMantissa != 0 : exponent_  == decodedExponent;
        boolean mantissasMatch = mantissa_ == decodedMantissa;
        // The checks run from the most special case down (zero, then infinity, then NaN, then
        // ordinary numbers), and each returns once its case matches.
        Assert.assertTrue(haveTheSameSign);
        if(bothZeros) {
            Assert.assertTrue(bothNotInfinities);
            Assert.assertTrue(bothNotNaNs);
            Assert.assertTrue(exponentsMatch);
            Assert.assertTrue(mantissasMatch);
            return;
        }
        Assert.assertTrue(bothNotZeros);

        if(bothInfinities) {
            Assert.assertTrue(bothNotNaNs);
            Assert.assertTrue(exponentsMatch);
            Assert.assertTrue(mantissasMatch);
            return;
        }
        Assert.assertTrue(bothNotInfinities);

        if(bothNaNs) {
            Assert.assertTrue(exponentsMatch);
            Assert.assertTrue(mantissasMatch);
            return;
        }
        Assert.assertTrue(bothNotNaNs);
        Assert.assertTrue(bothNotInfinities);
        Assert.assertTrue(bothNotNaNs);
        Assert.assertTrue(exponentsMatch);
        Assert.assertTrue(mantissasMatch);
    }

    /**
     * Short type tags used by print.
     */
    public String getTypeStr() {
        switch(type_) {
            case NMBR_TYPE_DOUBLE:
                return "d";
            case NMBR_TYPE_FLOAT:
                return "f";
            case NMBR_TYPE_INT64:
                return "i64";
            case NMBR_TYPE_INT32:
                return "i32";
            case NMBR_TYPE_INT16:
                return "i16";
            case NMBR_TYPE_INT8:
                return "i8";
            default:
                assert(false);
                return "";
        }
    }

    /**
     * Compares as unsigned 64-bit values: a negative long has the top bit set and so counts as
     * larger. For example, compareUnsigned(0x8000000000000000L, 1) is 1.
     */
    private int compareUnsigned(long x, long y) {
        if(x < 0 && y >= 0) return 1;
        if(x >= 0 && y < 0) return -1;
        return x == y ? 0 : (x > y ? 1 : -1);
    }
    
    /**
     * NaNs sort above all other values, negatives sort below zero, and zero sorts below positives.
     * Among negatives, a smaller exponent or a smaller mantissa means a larger value; among
     * positives the order is reversed.
     */
    @Override
    public int compareTo(Nmbr rhs) {
        if(isNaN_) {
            if(rhs.isNaN_){
                if(isNegative_) {
                    if(rhs.isNegative_) {
                        // For two negative NaNs, the larger unsigned mantissa sorts first.
                        return mantissa_ == rhs.mantissa_ ? 0 : (compareUnsigned(mantissa_,rhs.mantissa_) > 0 ? -1 : 1);
                    }
                    return -1;
                }
                else {
                    if(rhs.isNegative_) {
                        return 1;
                    }
                    else {
                        return mantissa_ == rhs.mantissa_ ? 0 : (compareUnsigned(mantissa_, rhs.mantissa_) < 0 ? -1 : 1);
                    }
                }
            }
            return 1;
        }
        if(rhs.isNaN_) {
            return -1;
        }
        if(isNegative_) {
            if(rhs.isNegative_) {
                if(exponent_ < rhs.exponent_ ) {
                    return 1;
                }
                if(exponent_ > rhs.exponent_ ) {
                    return -1;
                }
                return mantissa_ == rhs.mantissa_ ? 0 : (compareUnsigned(mantissa_,rhs.mantissa_) > 0 ? -1 : 1);
            }
            else {
                return -1;
            }
        }
        else { // !isNegative_
            // Zero equals zero, sorts above negatives and sorts below positives.
            if(isZero_) {
                return rhs.isZero_ ? 0 : (rhs.isNegative_ ? 1 : -1);
            }
            else { // !isZero_
                if(rhs.isNegative_ || rhs.isZero_) {
                    return 1;
                }
                if(exponent_ < rhs.exponent_ ) {
                    return -1;
                }
                if(exponent_ > rhs.exponent_ ) {
                    return 1;
                }
                return mantissa_ == rhs.mantissa_ ? 0 : (compareUnsigned(mantissa_,rhs.mantissa_) < 0 ? -1 : 1);
            }
        }
    }

    /**
     * Prints the flags, the sign, the exponent, the mantissa as 16 hex digits and the type tag,
     * then the encoded key bytes as hex pairs.
     */
    public void print() {
        System.out.printf("Infinity = %s, Nan = %s(%s, %d, %016x)[%s] / '", isInfinity_ ? "true" : "false", isNaN_ ? "true" : "false", isNegative_ ? "-" : "+", exponent_, mantissa_, getTypeStr());
        for(int i=0;i<encodedStrSize_;++i) {
            System.out.printf("%02x", encodedStr_[i]);
        }
        System.out.printf("'\n");    
    }

    /**
     * IEEE 754 single-precision layout: bias, exponent field mask and fraction width.
     */
    private static final int FLOAT_EXPONENT_BIAS = 127;
    private static final int FLOAT_EXPONENT_MASK = 0x7f800000;
    private static final int FLOAT_MANTISSA_SIZE = 23;
    private static final int FLOAT_MANTISSA_MASK = 0x7fffff;

    /**
     * IEEE 754 double-precision layout with the same roles.
     */
    private static final int DOUBLE_EXPONENT_BIAS = 1023;
    private static final long DOUBLE_EXPONENT_MASK = 0x7ff0000000000000L;
    private static final int DOUBLE_MANTISSA_SIZE = 52;
    private static final long DOUBLE_MANTISSA_MASK = 0xfffffffffffffL;
    
    /**
     * generate picks a type code as a random value modulo NMBR_TYPE_COUNT, so the codes must stay
     * contiguous from 0.
     */
    private static final int NMBR_TYPE_DOUBLE = 0;
    private static final int NMBR_TYPE_FLOAT = 1;
    private static final int NMBR_TYPE_INT64 = 2;
    private static final int NMBR_TYPE_INT32 = 3;
    private static final int NMBR_TYPE_INT16 = 4;
    private static final int NMBR_TYPE_INT8 = 5;
    private static final int NMBR_TYPE_COUNT = 6;

    /**
     * Primary key that encode attaches to every row key.
     */
    private final static String prk_ = "E";
    /**
     * The fixed seed 7 makes the sequence repeat across runs. The generator is static, so all
     * instances share one sequence, and the value each instance gets depends on the order of
     * generate calls.
     */
    private static final Random random_ = new Random(7);
    /**
     * Only the field matching type_ holds the current value.
     */
    private double d;
    private float f;
    private long i64;
    private int i32;
    private short i16;
    private byte i8;

    private final IndexRowKeyEncoder enc_ = new IndexRowKeyEncoder();
    private final IndexRowKeyDecoder dec_ = new IndexRowKeyDecoder();
    private NumericComponent decodedNumericComponent_ = null;

    /**
     * Normalized form written by generate and generateLongEM and read by checkDecodingCorrectness
     * and compareTo.
     */
    private int type_ = NMBR_TYPE_FLOAT;
    private boolean isNegative_ = false;
    private boolean isInfinity_ = false;
    private boolean isNaN_ = false;
    private boolean isZero_ = true;
    private short exponent_ = 0;
    private long mantissa_ = 0;
    /**
     * Starts as a 32-byte buffer for getRowKey; encode replaces it with a trimmed copy.
     */
    private byte encodedStr_[] = new byte[32];
    private int encodedStrSize_ = 0;
}
