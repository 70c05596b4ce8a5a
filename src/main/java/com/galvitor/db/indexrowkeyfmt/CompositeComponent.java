/*
 * Base encoder and decoder for array and map index row key components. On the encode side a
 * constructor flattens a list, or a map's key and value pairs, into a child component array, and
 * encode writes the marker, reserved size fields, each child and its separator, then backfills the
 * sizes. On the decode side calculateEncodingSize reads those size fields back, and getComponent
 * appends a typed prototype child chosen by the first byte at an offset and lets it measure
 * itself. encodingSize_ and origTypeEncodingSize_ are shared state written by both encode and
 * calculateEncodingSize.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.utils.ByteReader;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

// CompositeComponent is a base class for ARRAY and MAP, and defines a structure of their
// encodings. This structure is as follows.
// byte 0        - marker
// bytes 1, 2    - [byte 1: MSB. byte 2: LSB] the number of bytes it takes to encode
//                 the whole of this array or map
// bytes 3, 4    - for root component only: [byte 3: MSB. byte 4: LSB] the size of the
//                 original type encoding
// next          - encodings of the children, each followed by its separator byte if it
//                 has one. For a map, each entry is encoded as its key followed by its value.
// Both sizes are written as shorts.
public abstract class CompositeComponent extends IndexRowKeyComponent {
    /**
     * Holds the wrapped list or map when built from an OArray or OMap, and null otherwise.
     */
    protected Object document_;
    private IndexRowKeyComponentArray componentArray_;
    /**
     * Whole encoded length in bytes, including the marker and the size fields; set by encode or
     * calculateEncodingSize.
     */
    private int encodingSize_;
    /**
     * Summed original type encoding size of the children that count toward it; only written to the
     * buffer for a root component.
     */
    private int origTypeEncodingSize_;
    /**
     * A root component carries the extra two-byte original type size field right after the whole
     * size field.
     */
    protected boolean root_;
    protected final int ENCODING_SIZE_SIZE = 2;
    protected final int ORIGINAL_TYPE_ENCODING_SIZE_SIZE = 2;

    // prototype values used by getComponent to create temporary components
    private static Null nullValue = new Null();
    private static String emptyString = new String("");
    private static byte[] emptyBytes = new byte[1];
    private static ODate emptyDate = new ODate(0L);
    private static OTimestamp emptyTimestamp = new OTimestamp(0L);
    private static OTime emptyTime = new OTime(0L);
    private static Error emptyError = new Error((byte)0);
    private static OArray emptyArray = new OArray();
    private static OMap emptyMap = new OMap();

    /**
     * Single marker byte written first by encode; it differs between array and map subclasses.
     */
    public abstract byte getMarker();
    /**
     * Decides for the child at the given index whether its original type encoding is summed and
     * written; both encode and encodeOrigType consult it for every child.
     */
    public abstract boolean canPotentiallyContributeToOriginalTypeEncoding(int index);

    /**
     * Creates an empty composite with no children, as used when decoding, where getComponent
     * appends children later.
     */
    CompositeComponent(boolean missingAndNullFirst, boolean descendingOrder, byte type,
            boolean root) {
        super(type, descendingOrder);
        document_ = null;
        componentArray_ = new IndexRowKeyComponentArray();
        encodingSize_ = 0;
        origTypeEncodingSize_ = 0;
        root_ = root;
    }

    CompositeComponent(OArray doc, boolean missingAndNullFirst, boolean descendingOrder, 
            byte type, boolean root) {
        super(type, descendingOrder);
        // Children are laid out in list order, one slot per element, so slot i encodes element i.
        document_ = doc.array_;
        componentArray_ = new IndexRowKeyComponentArray();
        encodingSize_ = 0;
        origTypeEncodingSize_ = 0;
        root_ = root;
        // unfold the elements of array into element array
        int componentIdx = 0;
        final int componentArraySize = doc.array_.size();
        componentArray_.init(componentArraySize, missingAndNullFirst);
        for (int i = 0; i < componentArraySize; i++) {
	    // A null element cannot be dispatched by type, so it is stored explicitly as a Null
	    // component.
	    if (doc.array_.get(i) == null) {
	        componentArray_.set(componentIdx++, new Null(), descendingOrder_);
            } else {
                componentArraySet(componentIdx++, doc.array_.get(i));
            }
        }
    }

    CompositeComponent(OMap doc, boolean missingAndNullFirst, boolean descendingOrder, 
            byte type, boolean root) {
        super(type, descendingOrder);
        document_ = doc.map_;
        componentArray_ = new IndexRowKeyComponentArray();
        encodingSize_ = 0;
        origTypeEncodingSize_ = 0;
        root_ = root;
        // unfold the elements of map into element array
        int componentIdx = 0;
        // Each map entry takes two slots, the key at an even index and its value at the following
        // odd index; for example 3 entries give 6 slots.
        final int componentArraySize = doc.map_.size() * 2;
        componentArray_.init(componentArraySize, missingAndNullFirst);
        for (Map.Entry<String, Object> entry : doc.map_.entrySet()) {
            final String key = entry.getKey();
            // Keys are encoded as bytes from String.getBytes, which uses the platform default
            // charset.
            final byte[] keyBytes = key.getBytes();
            componentArray_.set(componentIdx++, keyBytes, keyBytes.length, descendingOrder);
            final Object value = entry.getValue();
            if (value == null) {
                componentArray_.set(componentIdx++, new Null(),  descendingOrder_);
            } else {
                componentArraySet(componentIdx++, value);
            }
        }
    }

    /**
     * Empties the child array, so later getComponent calls start appending from index 0.
     */
    protected void componentArrayReset() {
        componentArray_.init(0);
    }

    /**
     * Chooses the child component type from the runtime class of the value, checked in order from
     * Boolean to List.
     */
    private void componentArraySet(int idx, Object fieldValue) {
        if (fieldValue instanceof Boolean) {
            componentArray_.set(idx, ((Boolean)fieldValue).booleanValue(), descendingOrder_);
        } else if (fieldValue instanceof String) {
            componentArray_.set(idx, ((String)fieldValue).getBytes(), descendingOrder_);
        } else if (fieldValue instanceof Byte) {
            componentArray_.set(idx, ((Byte)fieldValue).byteValue(), descendingOrder_);
        } else if (fieldValue instanceof Short) {
            componentArray_.set(idx, ((Short)fieldValue).shortValue(), descendingOrder_);
        } else if (fieldValue instanceof Integer) {
            componentArray_.set(idx, ((Integer)fieldValue).intValue(), descendingOrder_);
        } else if (fieldValue instanceof Long) {
            componentArray_.set(idx, ((Long)fieldValue).longValue(), descendingOrder_);
        } else if (fieldValue instanceof Float) {
            componentArray_.set(idx, ((Float)fieldValue).floatValue(), descendingOrder_);
        } else if (fieldValue instanceof Double) {
            componentArray_.set(idx, ((Double)fieldValue).doubleValue(), descendingOrder_);
        } else if (fieldValue instanceof ODate) {
            componentArray_.set(idx, (ODate)fieldValue, descendingOrder_);
        } else if (fieldValue instanceof OTime) {
            componentArray_.set(idx, (OTime)fieldValue, descendingOrder_);
        } else if (fieldValue instanceof OTimestamp) {
            componentArray_.set(idx, (OTimestamp)fieldValue, descendingOrder_);
        } else if (fieldValue instanceof ByteBuffer) {
            // A ByteBuffer is copied into a byte array through Bytes.getBytes, and the array's
            // length is passed as the binary length.
            final byte[] bytes = Bytes.getBytes((ByteBuffer)fieldValue);
            componentArray_.set(idx, bytes, bytes.length, descendingOrder_);
        } else if (fieldValue instanceof Map) {
            // Nested maps and lists are wrapped in OMap and OArray before being stored, so they
            // are encoded recursively as composite children.
            componentArray_.set(idx, new OMap((Map)fieldValue), descendingOrder_);
        } else if (fieldValue instanceof List) {
            componentArray_.set(idx, new OArray((List)fieldValue), descendingOrder_);
        }
    }

    protected IndexRowKeyComponent componentArrayGet(int idx) {
        return componentArray_.get(idx);
    }

    /**
     * The biggest flag is ignored: a composite uses the same marker whichever bound is asked for.
     */
    public byte getMarker(boolean biggest) {
        return getMarker();
    }

     @Override
    public int getOrigTypeEncodingSize() {
        return origTypeEncodingSize_;
    }

    @Override
    public int getEncodingSizeEstimate() {
        // Worked example: a root component whose four children estimate 20 bytes gives 3 + 2 + 20
        // + 4 = 29.
        return	// accounting for marker and encoding size
            3 +
            // accounting for the original type encoding size
            (root_ ? ORIGINAL_TYPE_ENCODING_SIZE_SIZE : 0) +
            // accounting for the children
            componentArray_.getEncodingSizeEstimate() +
            // accounting for the separators. Every child may have one in the worst case.
            componentArray_.getNumComponents();
    }

    public int getEncodingSize() {
        return encodingSize_;
    }

    /**
     * Writes the original type encodings of the eligible children back to back and returns the
     * number of bytes written, or the first negative result from a child, leaving anything already
     * written in the buffer.
     */
    public int encodeOrigType(ByteBuffer buf) {
        final int numComponents = componentArray_.getNumComponents();
        final int initPosition = buf.position();
        for (int i = 0; i < numComponents; i++) {
            if (canPotentiallyContributeToOriginalTypeEncoding(i)) {
                final int encSize = componentArray_.get(i).encodeOrigType(buf);
                if (encSize < 0) {
                    return encSize;
                }
            }
         }
        return buf.position() - initPosition;
    }

    /**
     * Decodes the child starting at offset by appending a prototype of the matching type to the
     * child array and asking it to measure its own encoding; returns null for a marker outside the
     * accepted set or when the measured size is 0.
     */
    protected IndexRowKeyComponent getComponent(ByteReader buf, int offset) {
        final byte firstByte = buf.getByte(offset);
        IndexRowKeyComponent component = null;
        switch (firstByte) {
         case -8:
         case -7:
         case 6:
         case 7:
            componentArray_.emplace_back(false, descendingOrder_);
            break;

         case 5:
         case -6:
            componentArray_.emplace_back(nullValue, descendingOrder_);
            break;

         case 9:
         case -10:
            componentArray_.emplace_back(emptyBytes, emptyBytes.length, descendingOrder_);
            break;

         case 8:
         case -9:
            componentArray_.emplace_back(emptyString.getBytes(), descendingOrder_);
            break;

         case 10:
         case -11:
            componentArray_.emplace_back(emptyDate, descendingOrder_);
            break;

         case 11:
         case -12:
            componentArray_.emplace_back(emptyTime, descendingOrder_);
            break;

         case 12:
         case -13:
            componentArray_.emplace_back(emptyTimestamp, descendingOrder_);
            break;

         case 17:
         case -18:
            componentArray_.emplace_back(emptyArray, descendingOrder_);
            break;

         case 16:
         case -17:
            componentArray_.emplace_back(emptyMap, descendingOrder_);
            break;

         default:
            // the remaining valid markers belong to numeric components
            if (firstByte < 90 && firstByte > -91 && firstByte != -80
                    && firstByte != 79 && firstByte != -79 && firstByte != 78) {
                return null;
            }
            componentArray_.emplace_back(0, descendingOrder_);
            break;
        }
        // The prototype just appended is the last element, and it stays in the child array even
        // when null is returned below.
        component = componentArray_.back();
        if (component.calculateEncodingSize(buf, offset) == 0) return null;
        assert(buf.length() >= componentArray_.getNumComponents());
        // Records where this child's encoding starts in the source buffer, for later reads of its
        // value.
        component.setOffset(offset);
        return component;
    }

    /**
     * Returns the number of bytes written, or the first negative code returned by a child, in
     * which case the size placeholders are left as zeros.
     */
    public int encode(ByteBuffer dst) {
        // Position sizes to be encoded later
        short size = 0;
	final int initPosition = dst.position();
        // encode marker
        dst.put(getMarker());
        // placeholder for whole encoding size of this CompositeComponent
        int wholeEncodingSizeOffset = dst.position();
        // Reserved as zero and overwritten at the end, because the total length is known only
        // after all children are written.
        dst.putShort(size);
        int originalTypeEncodingSizeOffset = 0;
        if (root_) {
            // placeholder for original type encoding length for this CompositeComponent 
            originalTypeEncodingSizeOffset = dst.position();
            dst.putShort(size);
        }
        final int numComponents = componentArray_.getNumComponents();
        // encode children
        origTypeEncodingSize_ = 0;
        for (int i = 0; i < numComponents; i++) {
            IndexRowKeyComponent irkc = componentArray_.get(i);
	    final int encSize = irkc.encode(dst);
            if (encSize < 0) {
	        return encSize;
            }
            if (canPotentiallyContributeToOriginalTypeEncoding(i)) {
                origTypeEncodingSize_ += irkc.getOrigTypeEncodingSize();
            }
            // encode separator
            Byte s = irkc.getSeparator();
            // A child with no separator writes nothing after it, which is why the estimate
            // reserves one byte per child only as a worst case.
            if (s != null) {
                dst.put(s.byteValue());
            }
        }
        // Worked example: a non-root array whose two children each take 3 bytes plus a separator
        // gives 1 + 2 + 2 * (3 + 1) = 11.
        encodingSize_ = (dst.position() - initPosition);
        // The absolute putShort writes into the reserved slot without moving the buffer position,
        // so dst stays positioned after the last child.
        dst.putShort(wholeEncodingSizeOffset, (short)encodingSize_);
        if (root_) {
            dst.putShort(originalTypeEncodingSizeOffset, (short)origTypeEncodingSize_);
        }
        return encodingSize_;
    }

    private int unsigned(byte b) {
        return 0xFF & b;
    }

    @Override
    public int calculateEncodingSize(ByteReader bb, int offset) {
        byte msb, lsb;
        ++offset; // passing marker
        // decode whole length
        msb = bb.getByte(offset++);
        lsb = bb.getByte(offset++);
        // The two bytes are read as an unsigned big-endian value, so 0x01 then 0x2C gives 256 + 44
        // = 300, and any length up to 65535 decodes without a sign.
        encodingSize_ = unsigned(msb) << 8 | unsigned(lsb);

        if (root_) {
            // decode original type length
            msb = bb.getByte(offset++);
            lsb = bb.getByte(offset++);
            origTypeEncodingSize_ = unsigned(msb) << 8 | unsigned(lsb);
        }
        return encodingSize_;
     }
}
