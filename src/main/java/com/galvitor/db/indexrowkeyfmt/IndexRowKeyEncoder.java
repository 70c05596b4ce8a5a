/*
 * Builds byte-ordered row keys for a secondary index and the scan ranges that select them. After
 * init sets the per-component sort directions, callers fill components through the setComponent
 * overloads, which store them in an IndexRowKeyComponentArray and grow a running size estimate.
 * setPrimaryKey must come before getRowKey, which writes the prefix byte 15, each component's
 * encoding and separator, the primary key, and then the original type bytes, or a compact error
 * key instead. The range methods encode one comparison value and bound it with marker bytes or a
 * byte-string successor; getHashedRowKeyRanges then repeats each range once per hash partition.
 * ValueComparator separately orders OJAI values across types.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.google.common.collect.ImmutableList;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.ojai.Value;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Instances carry mutable per-key state (components, primary key, size estimate) that the reset
 * methods clear between keys, while the static helpers use no instance state.
 */
public class IndexRowKeyEncoder {

  /**
   * Orders values in this sequence: Java null before anything, numeric codes 4 to 9 by value as
   * doubles, equal non-numeric codes by their own compareTo, and differing codes by the difference
   * of their typeEncoding ranks.
   */
  private static class ValueComparator implements Comparator<Value> {

    private static final int typeEncodingArraySize = 18;
    /**
     * Indexed by type code and holding that type's rank for comparing unlike types; -1 rejects the
     * type, and any code of 18 or more, or below 0, fails with ArrayIndexOutOfBoundsException.
     */
    private static final byte typeEncoding[] = new byte[typeEncodingArraySize];

    static {
      typeEncoding[0] = -1; // no comparison supported
      typeEncoding[1] = -6;
      typeEncoding[2] = 7;
      typeEncoding[3] = 8;
      typeEncoding[4] = Byte.MIN_VALUE;
      typeEncoding[5] = Byte.MIN_VALUE;
      typeEncoding[6] = Byte.MIN_VALUE;
      typeEncoding[7] = Byte.MIN_VALUE;
      typeEncoding[8] = Byte.MIN_VALUE;
      typeEncoding[9] = Byte.MIN_VALUE;
      typeEncoding[10] = -1; // no comparison supported
      typeEncoding[11] = 10;
      typeEncoding[12] = 11;
      typeEncoding[13] = 12;
      typeEncoding[14] = -1; // no comparison supported
      typeEncoding[15] = 9;
      typeEncoding[16] = -1; // no comparison supported
      typeEncoding[17] = -1; // no comparison supported
      
      // A slot left unassigned keeps Java's default 0, so this check fails class loading if any of
      // the 18 codes was skipped above.
      for (int i = 0; i < typeEncodingArraySize; i++) {
        if (typeEncoding[i] == 0) {
          throw new IllegalStateException("typeEncoding initialization failed");
        }
      }
    }

    /**
     * Widens each of the six numeric codes to double, so longs above 2^53 can lose precision:
     * 9007199254740993 and 9007199254740992 both become 9007199254740992.0 and compare equal.
     */
    private double getDouble(Value o1) {
      double d1;
      switch (o1.getType().getCode()) {
        case 4:
          d1 = o1.getByte();
          break;
        case 5:
          d1 = o1.getShort();
          break;
        case 6:
          d1 = o1.getInt();
          break;
        case 7:
          d1 = o1.getLong();
          break;
        case 8:
          d1 = o1.getFloat();
          break;
        case 9:
          d1 = o1.getDouble();
          break;
        default:
          throw new IllegalArgumentException("Invalid argument type");
      }
      return d1;
    }

    /**
     * Throws IllegalArgumentException for the type pairs it rejects, so callers that sort mixed
     * values must be ready for it.
     */
    @Override
    public int compare(Value o1, Value o2) throws IllegalArgumentException {
      // Two Java nulls are equal; a single null sorts first.
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      
      byte type1 = o1.getType().getCode();
      byte type2 = o2.getType().getCode();

      // Width is ignored for numbers, so a byte 3 and a double 3.0 compare equal.
      boolean isNumeric1 = false;
      boolean isNumeric2 = false;

      // Find out if type1 and type2 are both numeric datatypes
      switch (type1) {
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          isNumeric1 = true;
          break;
        default:
          break;
      }

      switch(type2) {
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          isNumeric2 = true;
          break;
        default:
          break;
      }

      double d1;
      double d2;

      // For example, int 3 against double 2.5 gives 3.0 > 2.5 and returns 1.
      if (isNumeric1 && isNumeric2) { // both are numeric datatypes
        // We compare two values by casting them to double
        d1 = getDouble(o1);
        d2 = getDouble(o2);
        // A NaN is neither greater nor less than anything, so it compares equal to every number
        // here.
        return d1 > d2 ? 1 : d1 < d2 ? -1 : 0;

      }

      // Reached only when the two codes match and are not both numeric.
      if (type1 == type2) { // same datatype
        switch (type1) {
          case 1: // Null
            return 0;

          case 2: // Boolean
            Boolean b1 = o1.getBoolean();
            Boolean b2 = o2.getBoolean();
            return b1.compareTo(b2);

          case 3: // string
            String s1 = o1.getString();
            String s2 = o2.getString();
            return s1.compareTo(s2);

          case 10:
            throw new IllegalArgumentException("Decimal type is not supported");

          case 11: // Date
            ODate od1 = o1.getDate();
            ODate od2 = o2.getDate();
            return od1.compareTo(od2);

          case 12: // Time
            OTime ot1 = o1.getTime();
            OTime ot2 = o2.getTime();
            return ot1.compareTo(ot2);

          case 13: // Timestamp
            OTimestamp ots1 = o1.getTimestamp();
            OTimestamp ots2 = o2.getTimestamp();
            return ots1.compareTo(ots2);

          case 14:
            throw new IllegalArgumentException("Interval type is not supported");
            
          case 15: // Binary
            ByteBuffer bb1 = o1.getBinary();
            ByteBuffer bb2 = o2.getBinary();
            // ByteBuffer.compareTo compares the remaining bytes as signed values, so 0x80 sorts
            // below 0x7f here, unlike memcmp below.
            return bb1.compareTo(bb2);

          case 16:
            throw new IllegalArgumentException("Map type is not supported");

          case 17:
            throw new IllegalArgumentException("Array type is not supported");
        }

        // any other type of the same kind compares as equal
        return 0;
      } 

      // different data types
      byte typeEncoding1 = typeEncoding[type1];
      byte typeEncoding2 = typeEncoding[type2];

      // Worked ranks: string (code 3, rank 8) against date (code 11, rank 10) gives 8 - 10 = -2,
      // and null (rank -6) against boolean (rank 7) gives -13. A numeric value against a string
      // gives -128 - 8 = -136, because the bytes are widened to int before subtraction and so
      // never wrap.
      if (typeEncoding1 == -1) {
        throw new IllegalArgumentException("Type " + type1 + " is not supported");
      } else if (typeEncoding2 == -1) {
        throw new IllegalArgumentException("Type " + type2 + " is not supported");
      }

      return typeEncoding1 - typeEncoding2;
    }

    /**
     * Equality is identity only, so only the same instance equals itself.
     */
    @Override
    public boolean equals(Object obj) {
      return this == obj;
    }
  }

  /**
   * The comparator has no instance fields, only the static table, so this single instance can be
   * shared.
   */
  public static final Comparator<Value> VALUE_COMPARATOR = new ValueComparator();

  // Maximum index row key size in bytes.
  private static final int MAX_SECONDARY_INDEX_ROW_KEY_SIZE = 32 * 1024;

  /**
   * Version 0 rejects map and array components in setComponent, getRowKey and
   * getIndexRowKeyComponent.
   */
  private int version_;

  /**
   * Serves as the open-ended start or stop row in prefix-match ranges.
   */
  private static final byte[] emptyByteArray = new byte[0];

  /**
   * Set from desc.length in init; resetComponents(false) restores the array to this count after
   * range mode shrinks it to one.
   */
  private int numComponents_;

  // an estimate of given encoding.
  private int estimatedEncodingSize_;

  /**
   * Held by reference, not copied, so later changes to the caller's array change encodings; every
   * idx passed in must be below its length.
   */
  private boolean[] descendingOrder_;
  /**
   * Passed to the component array and to map and array components built for range queries.
   */
  private boolean missingAndNullFirst_;

  /**
   * Null until setPrimaryKey is called; getRowKey reads it only when primaryKeyIsSet_ is true.
   */
  private byte[] primaryKey_;
  // True if setPrimaryKey() has been called; False otherwise.
  private boolean primaryKeyIsSet_;

  // Boolean flag to track whether it is a Hashed Secondary Index or a regular Secondary Index
  private boolean isHashedIndex_;

  // Number of hash partitions for Hashed Secondary Index
  private int numHashPartitions_;

  // Array of index key component objects
  private IndexRowKeyComponentArray indexRowKeyComponentArray_;

  /**
   * Must run before any other instance method, because the component array and directions are
   * created here. For three components the starting estimate is 3 * 2 + 1 = 7 bytes.
   */
  public void init(int version, boolean[] desc, boolean missingAndNullFirst, boolean isHashedIndex, int numHashPartitions) {
    version_ = version;
    numComponents_ = desc.length;
    // an estimate of composite rowkey is number of components
    // allocate 1 byte for separator after each
    // plus, 1 byte for CF/TAG prefix.
    estimatedEncodingSize_ = numComponents_ * 2 + 1;
    // Clearing the key means getRowKey returns 0 until setPrimaryKey is called again.
    primaryKey_ = null;
    primaryKeyIsSet_ = false;
    descendingOrder_ = desc;
    missingAndNullFirst_ = missingAndNullFirst;
    // A new array per init, so components from an earlier key layout are dropped.
    indexRowKeyComponentArray_ = new IndexRowKeyComponentArray(numComponents_, missingAndNullFirst_);

    // When true, getRowKey refuses to build keys; only the static hashed-range helpers handle
    // partitions.
    isHashedIndex_ = isHashedIndex;
    numHashPartitions_ = numHashPartitions;
  }

  /**
   * Defaults to a non-hashed index.
   */
  public void init(int version, boolean[] desc, boolean missingAndNullFirst) {
    init(version, desc, missingAndNullFirst, false, 0);
  }


  /**
   * Defaults to missing and null values not first, on a non-hashed index.
   */
  public void init(int version, boolean[] desc) {
    init(version, desc, false, false, 0);
  }

  public int getVersion() {
    return version_;
  }

  /**
   * Uses the array's current count rather than numComponents_, so after a range-mode reset to one
   * slot the base estimate is 1 * 2 + 1 = 3.
   */
  public void resetComponents() {
    estimatedEncodingSize_ = indexRowKeyComponentArray_.getNumComponents() * 2 + 1;
    primaryKeyIsSet_ = false;
    indexRowKeyComponentArray_.reset();
  }

  /**
   * Range mode keeps a primary key that was already set and counts it, and leaves a single
   * component slot.
   */
  public void resetComponents(boolean rangeMode) {
    if (rangeMode) {
      // For example, a 10-byte primary key gives 2 + 10 + 1 = 13.
      estimatedEncodingSize_ = 2;
      if (primaryKeyIsSet_) {
        estimatedEncodingSize_ += primaryKey_.length + 1;
      }

      indexRowKeyComponentArray_.reset();
      indexRowKeyComponentArray_.init(1);
    } else {
      estimatedEncodingSize_ = numComponents_ * 2 + 1;
      primaryKeyIsSet_ = false;
      indexRowKeyComponentArray_.reset();

      // Re-creating the slots is needed only when range mode shrank the array to one component.
      if (numComponents_ != indexRowKeyComponentArray_.getNumComponents()) {
        indexRowKeyComponentArray_.init(numComponents_);
      }
    }

  }

  /**
   * Converts an OJAI value to the matching typed setter; types with no case, and maps or arrays
   * under version 0, raise IllegalArgumentException.
   */
  public IndexRowKeyEncoder setComponent(int idx, Value componentValue) {
    Value.Type componentType = componentValue.getType();
    switch (componentType) {
      case NULL:
        return setComponent(idx, NULL_VALUE);

      case BOOLEAN:
        return setComponent(idx, componentValue.getBoolean());

      case STRING:
        String s = componentValue.getString();
        // String.getBytes() uses the platform default charset, so the key bytes depend on that
        // setting.
        byte[] b = s.getBytes();
        return setComponent(idx, b);

      case BYTE:
        return setComponent(idx, componentValue.getByte());

      case SHORT:
        return setComponent(idx, componentValue.getShort());

      case INT:
        return setComponent(idx, componentValue.getInt());

      case LONG:
        return setComponent(idx, componentValue.getLong());

      case FLOAT:
        return setComponent(idx, componentValue.getFloat());

      case DOUBLE:
        return setComponent(idx, componentValue.getDouble());

      case DATE:
        return setComponent(idx, componentValue.getDate());

      case TIME:
        return setComponent(idx, componentValue.getTime());

      case TIMESTAMP:
        return setComponent(idx, componentValue.getTimestamp());

      case BINARY:
        ByteBuffer byteBuffer = componentValue.getBinary();
        // Only the bytes between position and limit are copied; an empty buffer yields a
        // zero-length component.
        int remaining = byteBuffer.remaining();
        b = new byte[remaining];
        // The position is restored after the bulk get, so the caller's buffer reads the same
        // afterwards.
        if (remaining > 0) {
          int position = byteBuffer.position();
          byteBuffer.get(b);
          byteBuffer.position(position);
        }
        return setComponent(idx, b, b.length);
      
      case MAP:
        if (version_ == 0) {
          throw new IllegalArgumentException("No case for handling component type " + componentType);
        }
        return setComponent(idx, new OMap(componentValue.getMap()));
      
      case ARRAY:
        if (version_ == 0) {
          throw new IllegalArgumentException("No case for handling component type " + componentType);
        }
        return setComponent(idx, new OArray(componentValue.getList()));
      
      default:

        throw new IllegalArgumentException("No case for handling "
            + "component type " + componentType);
    }
  }

  /**
   * Private; outside callers reach it through setError, which always targets component 0.
   */
  private IndexRowKeyEncoder setComponent(int idx, Error err) {
    indexRowKeyComponentArray_.set(idx, err, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  /**
   * Shared marker passed for NULL values so each call does not allocate one.
   */
  public static final Null NULL_VALUE = new Null();

  /**
   * Every typed setter follows the same pattern: store with this slot's direction, then add the
   * component's own estimate. Setting the same idx twice adds both estimates, so call
   * resetComponents between keys.
   */
  public IndexRowKeyEncoder setComponent(int idx, Null c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, boolean c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, byte[] c, int len) {
    indexRowKeyComponentArray_.set(idx, c, len, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  /**
   * Stores a component with no value; getRowKey uses this to fill slots that were never set.
   */
  public IndexRowKeyEncoder setComponent(int idx) {
    indexRowKeyComponentArray_.set(idx, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, byte c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, short c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, int c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, long c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, float c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, double c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, byte[] c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, OTime c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, OTimestamp c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  public IndexRowKeyEncoder setComponent(int idx, ODate c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx]);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }
  
  /**
   * Arrays and maps are marked nested, unlike the scalar setters.
   */
  public IndexRowKeyEncoder setComponent(int idx, OArray c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx], /*nested*/true);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }
  
  public IndexRowKeyEncoder setComponent(int idx, OMap c) {
    indexRowKeyComponentArray_.set(idx, c, descendingOrder_[idx], /*nested*/true);
    estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
    return this;
  }

  /**
   * The error always occupies component 0, whatever the other slots hold.
   */
  public IndexRowKeyEncoder setError(Error e) {
    setComponent(0, e);
    return this;
  }

  public int getEstimatedEncodingSize() {
    return estimatedEncodingSize_;
  }

  /**
   * Stores the caller's array itself, so changing it before getRowKey changes the key; each call
   * adds length + 1 to the estimate, with the 1 for a separator.
   */
  public IndexRowKeyEncoder setPrimaryKey(byte[] primTblRowKey) {
    if (primTblRowKey == null) {
      throw new IllegalArgumentException("primary table row key cannot be set to null");
    }
    // add a separator byte to estimatedcompositerowkeysize 
    estimatedEncodingSize_ += primTblRowKey.length + 1; 
    primaryKey_ = primTblRowKey;
    primaryKeyIsSet_ = true;
    return this;
  }

  /**
   * The estimate uses the char count, so with a multi-byte default charset a string such as "é"
   * counts 1 char but encodes to 2 bytes, leaving the estimate short.
   */
  public IndexRowKeyEncoder setPrimaryKey(String primTblRowKey) {
    if (primTblRowKey == null) {
      throw new IllegalArgumentException("primary table row key cannot be set to null");
    }
    // add a separator byte to estimatedcompositerowkeysize
    estimatedEncodingSize_ += primTblRowKey.length() + 1;
    primaryKey_ = primTblRowKey.getBytes();
    primaryKeyIsSet_ = true;
    return this;
  }

  /**
   * Writes the key into outbuf from index 0 and returns its length, or 0 if no primary key is set,
   * a component fails to encode, or the finished key exceeds 32 KiB. Unset components are filled
   * in as missing, which also changes the encoder's state.
   */
  public int getRowKey(byte[] outbuf) throws UnsupportedOperationException {

    if (isHashedIndex_) {
      throw new UnsupportedOperationException ("getRowKey() not supported on Hashed Secondary Index.");
    }

    // Nothing is written when the primary key is absent, so a 0 return does not mean an empty key.
    if (!primaryKeyIsSet_) {
      return 0;
    }

    ByteBuffer bufBB = ByteBuffer.wrap(outbuf);

    // CF prefix byte
    bufBB.put((byte) 15);

    // Stays 0 on success; error components, unsupported version-0 types and oversize keys set it.
    byte errorCode = 0;
    int i;
    // i is declared outside the loop so the error path can record where it stopped, or the
    // component count when no break occurs.
    for (i = 0; i < indexRowKeyComponentArray_.getNumComponents(); ++i) {
      // Components that were never set are filled in as missing
      IndexRowKeyComponent entry = indexRowKeyComponentArray_.get(i);
      if (entry == null) {
        setComponent(i);
        entry = indexRowKeyComponentArray_.get(i);
      }

      byte type = entry.getType();
      // An error component is not encoded here; its id is recorded and the loop continues, so a
      // later error component overrides an earlier one.
      if (type == 16) { // error component
        ErrorComponent errEntry = (ErrorComponent)entry;
        errorCode = (byte) (errEntry.getError().id);
      } else {
        // version 0 does not support map/array components
        if (version_ == 0) {
          // Under version 0, component types 17 and 18 stop the loop at once, with codes -2 and -1
          // and i at the failing slot.
          if (type == 17) {
            errorCode = -2;
            break;
          } else if (type == 18) {
            errorCode = -1;
            break;
          }
        }

        // TODO: Add logic to handle the case when multiple index key parts are insufficient
        // in size to fully encode without error.
        int encodingSize = entry.encode(bufBB);
        // A negative size from encode abandons the key with return 0, and no error key is written.
        if (encodingSize < 0) {
          return 0;
        }
        Byte s = entry.getSeparator();
        if (s != null) {
          bufBB.put(s.byteValue());
        }
      }
    }

    if (errorCode == 0) {
      // The check counts the bytes so far, the primary key and one byte per component; for example
      // 100 + 20 + 3 = 123 passes, while anything over 32768 sets error code 1.
      int encodingSize = bufBB.position() + primaryKey_.length + indexRowKeyComponentArray_.getNumComponents();
      if (encodingSize > MAX_SECONDARY_INDEX_ROW_KEY_SIZE) {
        errorCode = 1;
      }
    }

    // The error form rewinds to just after the prefix byte and writes prefix, error component,
    // primary key, zero byte; earlier component bytes are overwritten or left beyond the returned
    // length.
    if (errorCode != 0) {
      // When we hit error, we want to write the encoding error condition in the
      // index key even for the index parts that came before the error.
      // the readers should interpret the data based on this information.
      bufBB.position(1);
      // The second argument is the loop index, so it records the failing slot or the full
      // component count.
      Error err = new Error(errorCode, (byte) i);
      ErrorComponent errorComponent = new ErrorComponent(err);
      errorComponent.encode(bufBB);
      bufBB.put(primaryKey_);
      // add 0x0 separator at the end. 
      bufBB.put((byte)0);
    } else {
      // Success form: prefix, encoded components with separators, primary key, then the
      // original-type bytes in slot order.
      bufBB.put(primaryKey_);

      // append the original type information of every component after the primary key
      for (i = 0; i < indexRowKeyComponentArray_.getNumComponents(); i++) {
        indexRowKeyComponentArray_.get(i).encodeOrigType(bufBB);
      }

      // Rechecked after the type bytes are appended, since the earlier check only estimated them.
      if(bufBB.position() > MAX_SECONDARY_INDEX_ROW_KEY_SIZE) {
        return 0;
      }
    }

    return bufBB.position();
  }

  /**
   * Builds a standalone component for one query value; codes with no case, and maps or arrays
   * under version 0, raise IllegalArgumentException.
   */
  private static IndexRowKeyComponent getIndexRowKeyComponent (KeyValue value, int version,
      boolean descendingOrder, boolean missingAndNullFirst) {
    switch (value.getType().getCode()) {
      case 2:
        return new BooleanComponent (value.getBoolean(), descendingOrder);
      case 3:
        return new StringComponent (value.getString().getBytes(), descendingOrder);
      case 4:
        return new NumericComponent (value.getByte(), descendingOrder);
      case 5:
        return new NumericComponent (value.getShort(), descendingOrder);
      case 6:
        return new NumericComponent (value.getInt(), descendingOrder);
      case 7:
        return new NumericComponent (value.getLong(), descendingOrder);
      case 8:
        return new NumericComponent (value.getFloat(), descendingOrder);
      case 9:
        return new NumericComponent (value.getDouble(), descendingOrder);
      case 11:
        return new DateComponent (value.getDate(), descendingOrder);
      case 12:
        return new TimeComponent (value.getTime(), descendingOrder);
      case 13:
        return new TimestampComponent (value.getTimestamp(), descendingOrder);
      case 15:
        final byte[] bytes = Bytes.getBytes(value.getBinary());
        return new ByteArrayComponent (bytes, bytes.length, descendingOrder);
      case 16:
        if (version == 0) {
          throw new IllegalArgumentException("Invalid value type " + value.getType());
        }
        return new MapComponent (new OMap(value.getMap()), missingAndNullFirst, descendingOrder, true);
      case 17:
        if (version == 0) {
          throw new IllegalArgumentException("Invalid value type " + value.getType());
        }
        return new ArrayComponent (new OArray(value.getList()), missingAndNullFirst, descendingOrder, true);
      default:
        throw new IllegalArgumentException("Invalid value type " + value.getType());
    }
  }

  /**
   * Returns 1 byte, or 2 with the prefix: the component's marker, plus one when minimum is true.
   * Every caller passes true for a stop row and false for a start row, so a stop of marker + 1
   * sorts above every key whose byte equals the marker.
   */
  private byte[] getInfiniteBoundary(IndexRowKeyComponent irkc, boolean withPrefix, boolean minimum) {
    int bbLen = 2;
    ByteBuffer bb = ByteBuffer.allocate(bbLen);
    if (withPrefix) {
      // CF prefix byte
      bb.put((byte) 15);
    }

    bb.put((byte) (irkc.getMarker(minimum) + (minimum ? +1 : 0)));

    // Trims to the bytes written, since the 2-byte buffer holds only 1 when no prefix is used.
    return Arrays.copyOfRange(bb.array(), 0, bb.position());
  }

  /**
   * Encodes one component, with the prefix byte when requested and its separator if it has one;
   * the returned buffer is not flipped, so its position marks the end of the data.
   */
  private static ByteBuffer getEncodedComponent(IndexRowKeyComponent irkc, boolean withPrefix) {

    // The buffer is sized from the component's estimate plus one byte.
    int bbLen = irkc.getEncodingSizeEstimate() + 1;
    ByteBuffer bb = ByteBuffer.allocate(bbLen);

    if (withPrefix) {
      // CF prefix byte
      bb.put((byte) 15);
    }

    irkc.encode(bb);
    Byte s = irkc.getSeparator();
    if (s != null) {
      bb.put(s.byteValue());
    }

    return bb;
  }

  /**
   * Turns the bytes before position into the smallest byte string greater than every string that
   * starts with them: the last byte that is not 0xff is incremented and everything after it
   * dropped, so {0x61, 0xff} becomes {0x62}.
   */
  private void calcPlusOne(ByteBuffer bb, boolean throwExceptionIfImpossible) {
    int i;
    for (i = bb.position()-1; i >= 0; --i) {
      byte b = bb.get(i);
      if (b != (byte)0xff) {
        bb.put(i, (byte) (b+1));
        break;
      }
    }
    // i stays at -1 only when every byte was 0xff and no successor exists.
    if (i >= 0) {
      // truncate after the incremented byte
      bb.position(i+1);
      return;
    }

    // With no successor, it either throws or sets position 0, which the prefix-match caller treats
    // as an unbounded stop.
    if (throwExceptionIfImpossible) {
      // should not arrive here
      throw new IllegalArgumentException("Invalid encoding index component encoding '" + Arrays.toString(bb.array()) + "'");
    } else {
      bb.position(0);
    }
  }

  /**
   * With lowerBound false the encoding itself is returned; with true its successor is returned,
   * which lies above every key beginning with the encoding. EQUAL pairs the two to cover exactly
   * the keys that begin with the value.
   */
  private byte[] getFiniteBoundary(IndexRowKeyComponent irkc, boolean withPrefix, boolean lowerBound) {
    ByteBuffer bb = getEncodedComponent(irkc, withPrefix);
    // special carry-in handling
    if (lowerBound) {
      calcPlusOne(bb, true);
    }

    return Arrays.copyOfRange(bb.array(), 0, bb.position());
  }
  
  /**
   * Encodes a value without the prefix byte; the returned buffer's position is at the end of the
   * data and the caller must flip it before reading.
   */
  public static ByteBuffer encodeComponent(KeyValue val, int version, boolean isDesc, boolean missingAndNullsFirst) {
    IndexRowKeyComponent irkc = getIndexRowKeyComponent(val, version, isDesc, missingAndNullsFirst);
    return getEncodedComponent(irkc, false);
  }

  /**
   * Compares bytes unsigned, then by length, so {0x01} vs {0xff} gives 1 - 255 = -254, and {1, 2}
   * vs {1} gives 1 because a proper prefix sorts first.
   */
  public static int memcmp(byte [] b1, byte [] b2) {
    int sz = b1.length < b2.length ? b1.length : b2.length;
    for (int i=0; i<sz; i++) {
      if (b1[i] != b2[i]) {
        return (b1[i] & 0xff) - (b2[i] & 0xff);
      }
    }

    return b1.length - b2.length;
  }


  // Builds the index row key range matching "component op val" for the component at idx.
  private ConditionNode.RowkeyRange getOneRowKeyRange(Dbfilters.CompareOpProto op, KeyValue val, int idx) {
    // Only the first component (idx 0) gets the prefix byte, since only it starts the row key.
    IndexRowKeyComponent irkc = getIndexRowKeyComponent(val, version_, descendingOrder_[idx], missingAndNullFirst_);

    byte[] startRow = null;
    byte[] stopRow = null;

    // Ascending GREATER 5 starts at the successor of enc(5), skipping keys equal to 5, and stops
    // at the marker bound; ascending LESS stops at enc(5) itself. Descending slots swap which side
    // is finite, because their encodings run in reverse order.
    switch (op) {
      case LESS:
        if (descendingOrder_[idx]) {
          startRow = getFiniteBoundary(irkc, idx == 0, true);
          stopRow = getInfiniteBoundary(irkc, idx == 0, true);
        } else {
          startRow = getInfiniteBoundary(irkc, idx == 0, false);
          stopRow = getFiniteBoundary(irkc, idx == 0, false);
        }
        break;
      case LESS_OR_EQUAL:
        if (descendingOrder_[idx]) {
          startRow = getFiniteBoundary(irkc, idx == 0, false);
          stopRow = getInfiniteBoundary(irkc, idx == 0, true);
        } else {
          startRow = getInfiniteBoundary(irkc, idx == 0, false);
          stopRow = getFiniteBoundary(irkc, idx == 0, true);
        }
        break;
      case EQUAL:
        startRow = getFiniteBoundary(irkc, idx == 0, false);
        stopRow = getFiniteBoundary(irkc, idx == 0, true);
        break;
      case GREATER_OR_EQUAL:
        if (descendingOrder_[idx]) {
          startRow = getInfiniteBoundary(irkc, idx == 0, false);
          stopRow = getFiniteBoundary(irkc, idx == 0, true);
        } else {
          startRow = getFiniteBoundary(irkc, idx == 0, false);
          stopRow = getInfiniteBoundary(irkc, idx == 0, true);
        }
        break;
      case GREATER:
        if (descendingOrder_[idx]) {
          startRow = getInfiniteBoundary(irkc, idx == 0, false);
          stopRow = getFiniteBoundary(irkc, idx == 0, false);
        } else {
          startRow = getFiniteBoundary(irkc, idx == 0, true);
          stopRow = getInfiniteBoundary(irkc, idx == 0, true);
        }        
        break;
      default:
        throw new IllegalArgumentException("Invalid op type " + op);
    }

    // Checked only when assertions are enabled.
    assert memcmp(startRow, stopRow) <= 0;
    return new ConditionNode.RowkeyRange(startRow, stopRow);
  }
  
  /**
   * Wraps the single range in an immutable list.
   */
  public List<ConditionNode.RowkeyRange> getRowKeyRange(Dbfilters.CompareOpProto op, KeyValue val, int idx) {
    List<ConditionNode.RowkeyRange> rowKeyRanges = new ArrayList<ConditionNode.RowkeyRange>();
    
    rowKeyRanges.add(getOneRowKeyRange(op, val, idx));

    return ImmutableList.copyOf(rowKeyRanges);
  }

  /**
   * Builds the range for keys whose string component begins with value; for descending slots the
   * two ends are swapped.
   */
  private ConditionNode.RowkeyRange getOneRowKeyRangeForPrefixMatch(byte[] value, int idx) {
    byte[] startRow = emptyByteArray;
    byte[] stopRow = emptyByteArray;

    // An empty prefix returns a range whose start and stop rows are both empty.
    if (value.length == 0) {
      return new ConditionNode.RowkeyRange(stopRow, startRow);
    }

    IndexRowKeyComponent irkc = new StringComponent(value, descendingOrder_[idx]);
    // Ascending uses the plain encoding as the start; descending uses its successor, since the
    // swap below makes it the stop.
    startRow = getFiniteBoundary(irkc, idx == 0, descendingOrder_[idx]);

    // The clone keeps calcPlusOne from modifying the caller's array.
    ByteBuffer stop = ByteBuffer.wrap(value.clone());
    stop.position(stop.limit());
    // The successor is taken on the raw bytes before encoding, e.g. "ab" becomes "ac", so every
    // string that starts with "ab" sorts below it.
    calcPlusOne(stop, false);
    if (stop.position() > 0) {
      irkc = new StringComponent(Arrays.copyOfRange(stop.array(), 0, stop.position()), descendingOrder_[idx]);
      stopRow = getFiniteBoundary(irkc, idx == 0, descendingOrder_[idx]);
    }
    // else -> infinity

    if (descendingOrder_[idx]) {
      // An empty stopRow, from an all-0xff prefix, also passes, since an empty array sorts first.
      assert memcmp(stopRow, startRow) <= 0;
      return new ConditionNode.RowkeyRange(stopRow, startRow);
    }

    assert memcmp(startRow, stopRow) <= 0 || stopRow.length == 0;
    return new ConditionNode.RowkeyRange(startRow, stopRow);
  }

  public List<ConditionNode.RowkeyRange> getRowKeyRangeForPrefixMatch(byte[] value, int idx) {
    List<ConditionNode.RowkeyRange> rowKeyRanges = new ArrayList<ConditionNode.RowkeyRange>();

    rowKeyRanges.add(getOneRowKeyRangeForPrefixMatch(value, idx));

    return ImmutableList.copyOf(rowKeyRanges);
  }

  /**
   * The hashed arrays equal what hashify produces from the plain arrays with partition value
   * 0xffff.
   */
  public static ConditionNode.RowkeyRange getErrRowKeyRange(boolean isHashedSecondaryIndex) {
    byte [] startRow;
    byte [] stopRow;

    if (isHashedSecondaryIndex) {
      // Search all the Hash Partitions.
      startRow = new byte [] {15, (byte) 0xff, (byte) 0xff, (byte) 0xff};
      stopRow = new byte [] {15, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 1};
    } else {
      // Error Condition Row Key format <CF><a byte to mark error><error code byte><sequence number byte><stop>
      startRow = new byte [] {15, (byte) 0xff};
      stopRow = new byte [] {15, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 1};
    }

    return new ConditionNode.RowkeyRange(startRow, stopRow);
  }

  /**
   * Replaces the leading byte with 15 and a big-endian 2-byte partition, so the result is one byte
   * longer: irk {15, 0x41, 0x00} with partition 3 gives {15, 0x00, 0x03, 0x41, 0x00}. The row must
   * be non-empty; with assertions off an empty one makes copyOfRange throw
   * IllegalArgumentException.
   */
  private static byte[] hashify(byte[] irk, int partition) {
    assert(irk.length > 0);
    // putShort keeps only the low 16 bits, so without assertions 65536 would be written as
    // partition 0.
    assert((partition >> 16) == 0); // partition < 2^16
    ByteBuffer bb = ByteBuffer.allocate(irk.length + 2);
    return bb
        .put((byte) 15)
        .putShort((short) partition)
        .put(Arrays.copyOfRange(irk, 1, irk.length))
        .array();
  }

  /**
   * Produces one copy of the range per partition 0 through numOfParts - 1; numOfParts 0 gives an
   * empty list.
   */
  private static List<ConditionNode.RowkeyRange> getHashedRowKeyRangesForOneRowkeyRange(
      ConditionNode.RowkeyRange rr, int numOfParts) {

    List<ConditionNode.RowkeyRange> hashedRowKeyRanges = new ArrayList<ConditionNode.RowkeyRange>();

    for (int i = 0; i < numOfParts; i++) {
      byte[] startRow = hashify(rr.getStartRow(), i);
      byte[] stopRow = hashify(rr.getStopRow(), i);
      hashedRowKeyRanges.add(new ConditionNode.RowkeyRange(startRow, stopRow));
    }

    return ImmutableList.copyOf(hashedRowKeyRanges);
  }

  /**
   * Output is grouped by input range, each with all its partitions in order, so 2 ranges and 4
   * partitions give 8 ranges.
   */
  public static List<ConditionNode.RowkeyRange> getHashedRowKeyRanges(
      List<ConditionNode.RowkeyRange> lrr, int numOfParts) {

    List<ConditionNode.RowkeyRange> hashedRowKeyRanges = new ArrayList<ConditionNode.RowkeyRange>();

    for (ConditionNode.RowkeyRange rr : lrr) {
      hashedRowKeyRanges.addAll(getHashedRowKeyRangesForOneRowkeyRange(rr, numOfParts));
    }

    return ImmutableList.copyOf(hashedRowKeyRanges);
  }
}
