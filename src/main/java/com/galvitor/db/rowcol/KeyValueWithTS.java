/*
 * Adds per-node timestamps and an array-position key to KeyValue, and compares or checksums whole
 * document trees built from such nodes. equals and updateChecksumKeyValue recurse through maps
 * (DBDocumentImpl) and arrays (DBList) after materializing maps with setMapOnDemand. Both pass an
 * effective delete time down, so a later parent delete overrides an older child one. Scalars end
 * in KeyValue.equals or updateChecksumPrimaryType, and array elements are aligned or tagged by
 * arrayIndex and arrayIndexUniq.
 */
package com.galvitor.db.rowcol;

import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.Checksum;

import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.util.Values;

public class KeyValueWithTS extends KeyValue {
    /**
     * Slots 0 and 1 are compared and hashed as a timestamp pair; slot 2 is the node's own delete
     * time, which a later parent delete time replaces.
     */
    TimeAndUniq[] times;
  // ojai array extension
  TimeAndUniq  arrayIndex;
  /**
   * With arrayIndex, this is the node's position key inside a parent array; equals aligns array
   * elements by it, and a null value adds nothing to the checksum.
   */
  byte[] arrayIndexUniq;

  public KeyValueWithTS() {
    super();
  }

  public KeyValueWithTS(Value.Type type) {
    super(type);
  }

  @Override
  public String toStringWithTimestamp() {
    return Values.asJsonString(this);
  }

  /**
   * Returns whether both trees match; with matchTime, the two timestamps and the effective delete
   * time of each visited node must also match. With keepOnlyMismatch, matched children are removed
   * from both containers, so on return the trees hold only the differing entries.
   */
  public static boolean equals(KeyValue kv1, KeyValue kv2, boolean matchTime, boolean keepOnlyMismatch,
                               TimeAndUniq parentDelTime1, TimeAndUniq parentDelTime2) {
    TimeAndUniq delTime1 = null, delTime2 = null;
    boolean matched = true;
    if (kv1 == null && kv2 == null)
      return true;
    if (kv1 == null || kv2 == null)
      return false;

    if (kv1.type_ != kv2.type_)
      return false;

    if (kv1 instanceof DBDocumentImpl) {
      DBDocumentImpl doc1 = (DBDocumentImpl)kv1;
      DBDocumentImpl doc2 = (DBDocumentImpl)kv2;
      // Maps may be built lazily, so they are materialized before the map field is read below.
      doc1.setMapOnDemand();
      doc2.setMapOnDemand();
    }
    assert(kv1.isRoot() == kv2.isRoot());
    if (matchTime) {
      // matchTime needs both nodes to be KeyValueWithTS, otherwise this cast fails.
      KeyValueWithTS kvTS1 = (KeyValueWithTS)kv1;
      KeyValueWithTS kvTS2 = (KeyValueWithTS)kv2;
      for (int i = 0; i < 2; i++) {
        TimeAndUniq t1 = kvTS1.times[i];
        TimeAndUniq t2 = kvTS2.times[i];
        if (!TimeAndUniq.equals(t1, t2)) {
          matched = false;
        }
      }

      delTime1 = kvTS1.times[2];
      delTime2 = kvTS2.times[2];
      // The parent's delete time wins when TimeAndUniq.cmp ranks it at or above the node's own,
      // e.g. a parent at time 100 over a child at 50; the winner is passed to the children.
      if (parentDelTime1 != null && TimeAndUniq.cmp(parentDelTime1, delTime1) >= 0) {
        delTime1 = parentDelTime1;
      }
      if (parentDelTime2 != null && TimeAndUniq.cmp(parentDelTime2, delTime2) >= 0) {
        delTime2 = parentDelTime2;
      }
      if (!TimeAndUniq.equals(delTime1, delTime2)) {
        matched = false;
      }
    }
    assert(kv1.isArrayElement() == kv2.isArrayElement());
    Value.Type type = kv1.getType();
    if (type == Value.Type.MAP) {
      Map<String, KeyValue> map1 = ((DBDocumentImpl)kv1).map;
      Map<String, KeyValue> map2 = ((DBDocumentImpl)kv2).map;

      KeyValue child1  = null;
      KeyValue child2  = null;
      String key1   = null;
      String key2  = null;

      // The maps are walked in lockstep, so equal maps must iterate their keys in the same order;
      // a differing key, or one map ending first, returns false at once.
      Iterator<Map.Entry<String, KeyValue>> iter1 = map1.entrySet().iterator();
      Iterator<Map.Entry<String, KeyValue>> iter2 = map2.entrySet().iterator();
      while (iter1.hasNext() || iter2.hasNext()) {

        if (child1 == null && iter1.hasNext()) {
          Map.Entry<String, KeyValue> e1 = iter1.next();
          child1 = e1.getValue();
          key1 = e1.getKey();
        }

        if (child2 == null && iter2.hasNext()) {
          Map.Entry<String, KeyValue> e2 = iter2.next();
          child2 = e2.getValue();
          key2 = e2.getKey();
        }

        if (!Objects.equals(key1, key2)) {
          return false;
        }
        assert(child1 != null || child2 != null);

        if (child1 == null || child2 == null)
          return false;

        boolean childMatched = equals(child1, child2, matchTime, keepOnlyMismatch, delTime1, delTime2);
        // Removing through the iterators prunes matched entries from the live containers.
        if (childMatched && keepOnlyMismatch) {
          iter1.remove();
          iter2.remove();
        }

        if (!childMatched) {
          matched = false;
        }

        key1 = key2 = null;
        child1 = child2 = null;
      }
    } else if (type == Value.Type.ARRAY) {
      List<KeyValue> list1 = ((DBList)kv1).list;
      List<KeyValue> list2 = ((DBList)kv2).list;

      KeyValue child1 = null, child2 = null;
      Iterator<KeyValue> iter1 = list1.iterator();
      Iterator<KeyValue> iter2 = list2.iterator();
      while (iter1.hasNext() || iter2.hasNext()) {
        if (child1 == null && iter1.hasNext()) {
          child1 = iter1.next();
        }
        if (child2 == null && iter2.hasNext()) {
          child2 = iter2.next();
        }
        assert(child1 != null || child2 != null);
        if (child1 == null || child2 == null)
          return false;

        TimeAndUniq index1 = ((KeyValueWithTS)child1).arrayIndex;
        TimeAndUniq index2 = ((KeyValueWithTS)child2).arrayIndex;
        byte[] index1Uniq = ((KeyValueWithTS)child1).arrayIndexUniq;
        byte[] index2Uniq = ((KeyValueWithTS)child2).arrayIndexUniq;

        // Arrays are merged like sorted lists by position key: on a tie the two elements are
        // compared, otherwise only the lower one is dropped as a mismatch. For keys A,B,D against
        // A,C,D with B<C<D, A pairs, B and then C are dropped, and D pairs, so the result is
        // false. If one side runs out while the other still yields elements, false is returned.
        int cmp = ArrayIndexDescriptor.compareIndexTimeAndUniq(index1, index1Uniq,
                                                               index2, index2Uniq);
        if (cmp == 0) {
          boolean childMatched = equals(child1, child2, matchTime, keepOnlyMismatch, delTime1, delTime2);
          if (childMatched && keepOnlyMismatch) {
            iter1.remove();
            iter2.remove();
          }
          if (!childMatched) {
            matched = false;
          }
          child1 = child2 = null;
        } else if (cmp < 0) {
          matched = false;
          child1 = null;
        } else {
          matched = false;
          child2 = null;
        }
      }
    } else {
      return kv1.equals(kv2);
    }
    return matched;
  }

  /**
   * Hashes a root marker, optionally the two timestamps and the effective delete time, then the
   * type ordinal, any map or array contents between start and end tags, and finally the scalar
   * value. Checksum.update(int) keeps only the low eight bits, so each marker, ordinal and length
   * adds one byte.
   */
  @API.Internal
  public static void updateChecksumKeyValue(Checksum checksum, KeyValue kv, boolean includeTime, TimeAndUniq parentDelTime) {
    if (kv == null)
      return;
    if (kv instanceof DBDocumentImpl) {
      DBDocumentImpl doc = (DBDocumentImpl)kv;
      doc.setMapOnDemand();
    }
    if (kv.isRoot()) {
      checksum.update(1);
    } else {
      checksum.update(2);
    }

    TimeAndUniq delTime = null;
    if (includeTime) {
      KeyValueWithTS kvTS = (KeyValueWithTS)kv;
      TimeAndUniq tau[] = kvTS.times;
      for (int i = 0; i < 2; i++) {
        TimeAndUniq t = tau[i];
        // Long.SIZE is 64, so each long is fed as a 64-byte buffer: its big-endian value followed
        // by 56 zero bytes; the checksum depends on this layout.
        byte[] tsbytes = ByteBuffer.allocate(Long.SIZE).putLong(t.time()).array();
        checksum.update(tsbytes, 0, Long.SIZE);
        checksum.update(t.uniq());
      }

      delTime = tau[2];
      if (parentDelTime != null && TimeAndUniq.cmp(parentDelTime, delTime) >= 0) {
        delTime = parentDelTime;
      }
      byte[] dtsbytes = ByteBuffer.allocate(Long.SIZE).putLong(delTime.time()).array();
      checksum.update(dtsbytes, 0, Long.SIZE);
      checksum.update(delTime.uniq());
    }

    Value.Type type = kv.getType();
    checksum.update(type.ordinal());

    if (type == Value.Type.MAP) {
      checksum.update(5);		// startMap
      Map<String, KeyValue> map = ((DBDocumentImpl)kv).map;
      KeyValueWithTS child   = null;
      Iterator<Map.Entry<String, KeyValue>> iter = map.entrySet().iterator();
      // Entries are hashed in map iteration order, which therefore affects the result.
      while (iter.hasNext()) {
        Map.Entry<String, KeyValue> mapEntry = iter.next();
        child = (KeyValueWithTS) mapEntry.getValue();
        assert(child != null);

        String sk = mapEntry.getKey();
        checksum.update(sk.length());
        byte[] skBytes = sk.getBytes();
        checksum.update(skBytes, 0, skBytes.length);
        updateChecksumKeyValue(checksum, child, includeTime, delTime);
      }
      checksum.update(6);		// endMap
    }
    if (type == Value.Type.ARRAY) {
      checksum.update(7);		// startArray
      List<KeyValue> list = ((DBList)kv).list;
      KeyValueWithTS child = null;
      Iterator<KeyValue> iter = list.iterator();
      while (iter.hasNext()) {
        child = (KeyValueWithTS)iter.next();
        assert(child != null);
        TimeAndUniq index = child.arrayIndex;
        byte[] indexUniq = child.arrayIndexUniq;
        // The position key is hashed before the subtree, so re-indexing an element changes the
        // checksum.
        updateChecksumIndexTimeAndUniq(checksum, index, indexUniq);
        updateChecksumKeyValue(checksum, child, includeTime, delTime);
      }
      checksum.update(8);		// endArray
    }

    updateChecksumPrimaryType(checksum, kv);
  }

  private static void updateChecksumIndexTimeAndUniq(Checksum checksum, TimeAndUniq tau, byte[] uniq) {
    byte[] tsbytes = ByteBuffer.allocate(Long.SIZE).putLong(tau.time()).array();
    checksum.update(tsbytes, 0, Long.SIZE);
    checksum.update(tau.uniq());
    if (uniq != null) {
      checksum.update(uniq, 0, uniq.length);
    }
  }

  /**
   * Numeric and temporal types hash the raw primValue long. Strings and binaries hash their length
   * and then their bytes, and decimals hash their unscaled bytes and scale. Maps and arrays add
   * only the ordinal, since updateChecksumKeyValue hashes their contents.
   */
  public static void updateChecksumPrimaryType(Checksum checksum, KeyValue kv) {
    if (kv == null)
      return;
    Value.Type type = kv.getType();
    checksum.update(type.ordinal());

    switch (type) {
      case NULL:
        checksum.update(32);  // null value
        checksum.update(9);   // tag for null
        return;

      case BOOLEAN:
      case BYTE:
      case SHORT:
      case INT:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case DATE:
      case TIMESTAMP:
      case TIME:
      case INTERVAL: {
        byte[] pvbytes = ByteBuffer.allocate(Long.SIZE).putLong(kv.primValue).array();
        checksum.update(Long.SIZE);
        checksum.update(pvbytes, 0, Long.SIZE);
        return;
      }

      case STRING: {
        String str = kv.getString();
        checksum.update(str.length());
        byte[] strBytes = str.getBytes();
        checksum.update(strBytes, 0, strBytes.length);
        return;
      }

      case DECIMAL: {
        BigDecimal bd = kv.getDecimal();
        // Unscaled value and scale are hashed separately, so 1.0 (10, scale 1) and 1.00 (100,
        // scale 2) give different checksums.
        byte[] usvbytes = bd.unscaledValue().toByteArray();
        checksum.update(usvbytes.length);
        checksum.update(usvbytes, 0, usvbytes.length);
        checksum.update(bd.scale());
        return;
      }

      case BINARY: {
        byte[] bfBytes = Bytes.getBytes((ByteBuffer)kv.objValue);
        checksum.update(bfBytes.length);
        checksum.update(bfBytes, 0, bfBytes.length);
        return;
      }

      case MAP:
      case ARRAY:
        return;

      default:
        assert(false);
        return;
    }
  }

  @Override
  public KeyValue shallowCopy() {
    return clone();
  }

  @Override
  public KeyValueWithTS clone() {
    return (KeyValueWithTS)super.clone();
  }

}
