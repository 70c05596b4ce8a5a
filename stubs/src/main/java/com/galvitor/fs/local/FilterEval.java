// Part of the stand-in for the server (no counterpart in the real client): evaluates a serialized
// FilterMsg, the condition a get, a scan or a check-and-X call carries, against one stored row.
package com.galvitor.fs.local;

import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.fs.proto.Dbfilters.ArrayElementFilterProto;
import com.galvitor.fs.proto.Dbfilters.BinaryComparatorProto;
import com.galvitor.fs.proto.Dbfilters.CompareOpProto;
import com.galvitor.fs.proto.Dbfilters.ConditionFilterProto;
import com.galvitor.fs.proto.Dbfilters.ConditionLeafFieldsProto;
import com.galvitor.fs.proto.Dbfilters.FilterComparatorProto;
import com.galvitor.fs.proto.Dbfilters.FilterListProto;
import com.galvitor.fs.proto.Dbfilters.FilterMsg;
import com.galvitor.fs.proto.Dbfilters.IndexRowKeyFilterProto;
import com.galvitor.fs.proto.Dbfilters.RegexStringComparatorProto;
import com.galvitor.fs.proto.Dbfilters.RowFilterProto;
import com.galvitor.fs.proto.Dbfilters.SizeComparatorProto;
import com.galvitor.fs.proto.Dbfilters.TypeComparatorProto;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.ojai.Document;
import org.ojai.Value;

/**
 * Evaluates a serialized filter message against one stored row: matches parses it and eval
 * dispatches on the filter id, recursing through filter lists (stopping at the first child that
 * settles the result) and array-element filters, which rerun child filters with each array element
 * as the base value. Leaf conditions read a field path from a family's document (decoded from the
 * row's little-endian bytes once per family, then cached), the row key, or a component of an index
 * row key through Indexes. test applies a comparator to the value, null meaning missing; a pair
 * that can't be compared satisfies only NOT_EQUAL.
 */
class FilterEval {
  /** The row's table: index-row filters read its index definition. */
  private final TableStore t;
  private final byte[] key;
  private final Map<Integer, byte[]> row;
  private final Map<Integer, DBDocumentImpl> families = new HashMap<>();

  private FilterEval(TableStore t, byte[] key, Map<Integer, byte[]> row) {
    this.t = t;
    this.key = key;
    this.row = row;
  }

  /** Whether the row (null when absent) passes the filter. */
  static boolean matches(TableStore t, byte[] key, Map<Integer, byte[]> row, byte[] filter)
      throws IOException {
    return new FilterEval(t, key, row).eval(FilterMsg.parseFrom(filter), false, null);
  }

  /** In an array filter, cur is the element the filter applies to. */
  private boolean eval(FilterMsg f, boolean inArray, KeyValue cur) throws IOException {
    ByteString s = f.getSerializedState();
    switch (f.getId()) {
      case "7846fa80":
        return true;
      case "d71875e1":
        return false;
      case "a42ebf64": {
        FilterListProto l = FilterListProto.parseFrom(s);
        boolean all = l.getOperator() == FilterListProto.OperatorProto.MUST_PASS_ALL;
        for (FilterMsg c : l.getFiltersList()) {
          if (eval(c, inArray, cur) != all) {
            return !all;
          }
        }
        return all;
      }
      case "deadbeef":
        return array(ArrayElementFilterProto.parseFrom(s), inArray, cur);
      case "8cbdcd12": {
        ConditionFilterProto c = ConditionFilterProto.parseFrom(s);
        KeyValue base = inArray ? cur : family(c.getFamilyId());
        return test(c.getFilterComparator(), resolve(base, c.getFieldPath()));
      }
      case "469dbd04":
        return test(RowFilterProto.parseFrom(s).getFilterComparator(), row == null ? null
            : key.length == 0 ? KeyValueBuilder.initFrom("")
            : IdCodec.decode(ByteBuffer.wrap(key)));
      case "rk_filter":
        return test(RowFilterProto.parseFrom(s).getFilterComparator(),
            row == null ? null : KeyValueBuilder.initFrom(ByteBuffer.wrap(key)));
      case "17544506": {
        IndexRowKeyFilterProto p = IndexRowKeyFilterProto.parseFrom(s);
        FilterComparatorProto fc = p.getFilterComparator();
        if (p.getOnIdField()) {
          return test(fc, IdCodec.decode(ByteBuffer.wrap(Indexes.primaryKey(t, key))));
        } else if (!fc.getComparator().getName().equals("05f39865")) {
          return test(fc, Indexes.component(t, key, p.getRowKeyPosition()));
        }
        Integer c = Indexes.compare(t, key, p.getRowKeyPosition(), BinaryComparatorProto
            .parseFrom(fc.getComparator().getSerializedComparator()).getComparable().toByteArray());
        CompareOpProto op = fc.getCompareOp();
        return c == null ? op == CompareOpProto.NOT_EQUAL : holds(op, c);
      }
      default:
        throw new IOException("The stand-in does not evaluate filter " + f.getId());
    }
  }

  /** ITERATE tests the children on the elements of an array (a non-array counts as one element). */
  private boolean array(ArrayElementFilterProto a, boolean inArray, KeyValue cur)
      throws IOException {
    ArrayElementFilterProto.OpTypeProto op = a.getOp();
    List<KeyValue> elems = new ArrayList<>();
    if (a.getArrayMode() == ArrayElementFilterProto.ArrayModeProto.ARRAY_PASSTHROUGH) {
      elems.add(cur);
    } else {
      KeyValue base = inArray ? cur : family(a.getFamilyId());
      KeyValue arr = a.hasArrayFieldPath() ? resolve(base, a.getArrayFieldPath()) : base;
      if (arr != null && arr.getType() == Value.Type.ARRAY) {
        for (Object o : arr.getList()) {
          elems.add(KeyValueBuilder.initFromObject(o));
        }
      } else {
        elems.add(arr);
      }
    }
    if (op == ArrayElementFilterProto.OpTypeProto.MUST_PASS_ALL_SAME_ELEMENT) {
      for (KeyValue e : elems) {
        if (all(a.getChildFiltersList(), e)) {
          return true;
        }
      }
      return false;
    }
    boolean any = op == ArrayElementFilterProto.OpTypeProto.MUST_PASS_ONE;
    for (FilterMsg c : a.getChildFiltersList()) {
      if (some(c, elems) == any) {
        return any;
      }
    }
    return !any;
  }

  private boolean all(List<FilterMsg> filters, KeyValue e) throws IOException {
    for (FilterMsg c : filters) {
      if (!eval(c, true, e)) {
        return false;
      }
    }
    return true;
  }

  private boolean some(FilterMsg f, List<KeyValue> elems) throws IOException {
    for (KeyValue e : elems) {
      if (eval(f, true, e)) {
        return true;
      }
    }
    return false;
  }

  /** A family's document; its paths are family-relative ("v..." outside the default family). */
  private DBDocumentImpl family(int id) {
    return families.computeIfAbsent(id, i -> {
      byte[] b = row == null ? null : row.get(i);
      Document d = b == null ? null
          : RowcolCodec.decode(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN), null, true, false,
              false);
      return d == null ? new DBDocumentImpl() : (DBDocumentImpl) d;
    });
  }

  /** "$" (and the empty path) is the value itself. */
  private static KeyValue resolve(KeyValue base, String path) {
    if (path.equals("$") || path.isEmpty()) {
      return base;
    }
    return base instanceof DBDocumentImpl ? ((DBDocumentImpl) base).getKeyValue(path) : null;
  }

  /** A comparator against the value v (null: missing). */
  private static boolean test(FilterComparatorProto fc, KeyValue v) throws IOException {
    CompareOpProto op = fc.getCompareOp();
    String name = fc.hasComparator() ? fc.getComparator().getName() : "8543f5eb";
    ByteString s = fc.getComparator().getSerializedComparator();
    switch (name) {
      case "8543f5eb":
        return op == CompareOpProto.EQUAL ? v == null : op == CompareOpProto.NOT_EQUAL && v != null;
      case "45a94888":
      case "05f39865": {
        ByteBuffer b = BinaryComparatorProto.parseFrom(s).getComparable().asReadOnlyByteBuffer();
        Value operand = name.equals("05f39865") ? IdCodec.decode(b)
            : RowcolCodec.decode(Collections.singletonMap(0, b.order(ByteOrder.LITTLE_ENDIAN)),
                Constants.DEFAULT_FAMILY_MAP, Constants.DEFAULT_NAME_MAP)
                .getValue(ConditionLeafFieldsProto.getDefaultInstance().getXField());
        Integer c = v == null ? null : compare(v, operand);
        return c == null ? op == CompareOpProto.NOT_EQUAL : holds(op, c);
      }
      case "1e95fd6b": {
        int type = TypeComparatorProto.parseFrom(s).getType();
        boolean same = v != null && v.getType().getCode() == type;
        return op == CompareOpProto.EQUAL ? same : op == CompareOpProto.NOT_EQUAL && !same;
      }
      case "2e7025c4": {
        Integer size = v == null ? null : size(v);
        return size != null
            && holds(op, Integer.compare(size, SizeComparatorProto.parseFrom(s).getSize()));
      }
      case "e2d7ba40": {
        if (v == null || v.getType() != Value.Type.STRING) {
          return false;
        }
        String regex = RegexStringComparatorProto.parseFrom(s).getPattern().toStringUtf8();
        boolean m = Pattern.compile(regex).matcher(v.getString()).matches();
        return op == CompareOpProto.EQUAL ? m : op == CompareOpProto.NOT_EQUAL && !m;
      }
      default:
        throw new IOException("The stand-in does not evaluate comparator " + name);
    }
  }

  private static boolean holds(CompareOpProto op, int c) {
    switch (op) {
      case LESS:
        return c < 0;
      case LESS_OR_EQUAL:
        return c <= 0;
      case EQUAL:
        return c == 0;
      case NOT_EQUAL:
        return c != 0;
      case GREATER_OR_EQUAL:
        return c >= 0;
      case GREATER:
        return c > 0;
      default:
        return false;
    }
  }

  /**
   * The order of two values, or null when they can't be compared: numbers compare by value,
   * other values only with their own type; maps and arrays are only equal or not.
   */
  static Integer compare(Value a, Value b) {
    boolean na = isNumber(a), nb = isNumber(b);
    if (na && nb) {
      return a.getType() == Value.Type.DECIMAL || b.getType() == Value.Type.DECIMAL
          ? a.getDecimal().compareTo(b.getDecimal())
          : IndexRowKeyEncoder.VALUE_COMPARATOR.compare(a, b);
    }
    if (na || a.getType() != b.getType()) {
      return null;
    }
    switch (a.getType()) {
      case MAP:
      case ARRAY:
        return equal(a, b) ? 0 : null;
      case INTERVAL:
        return Long.compare(a.getInterval().getTimeInMillis(), b.getInterval().getTimeInMillis());
      case BINARY:
        return Arrays.compareUnsigned(bytes(a.getBinary()), bytes(b.getBinary()));
      default:
        return IndexRowKeyEncoder.VALUE_COMPARATOR.compare(a, b);
    }
  }

  /** Maps and arrays with equal contents, numbers compared by value. */
  private static boolean equal(Value a, Value b) {
    List<Object> x = new ArrayList<>(), y = new ArrayList<>();
    if (a.getType() == Value.Type.MAP) {
      Map<String, Object> m = a.getMap(), n = b.getMap();
      if (!m.keySet().equals(n.keySet())) {
        return false;
      }
      for (String k : m.keySet()) {
        x.add(m.get(k));
        y.add(n.get(k));
      }
    } else {
      x.addAll(a.getList());
      y.addAll(b.getList());
    }
    for (int i = 0; i < x.size(); i++) {
      Integer c = i < y.size() ? compare(KeyValueBuilder.initFromObject(x.get(i)),
          KeyValueBuilder.initFromObject(y.get(i))) : null;
      if (c == null || c != 0) {
        return false;
      }
    }
    return x.size() == y.size();
  }

  private static byte[] bytes(ByteBuffer b) {
    byte[] r = new byte[b.remaining()];
    b.duplicate().get(r);
    return r;
  }

  static boolean isNumber(Value v) {
    int t = v.getType().getCode();
    return t >= Value.TYPE_CODE_BYTE && t <= Value.TYPE_CODE_DECIMAL;
  }

  /** Elements of an array, fields of a map, characters of a string, bytes of a binary. */
  private static Integer size(Value v) {
    switch (v.getType()) {
      case ARRAY:
        return v.getList().size();
      case MAP:
        return ((Document) v).size();
      case STRING:
        return v.getString().length();
      case BINARY:
        return v.getBinary().remaining();
      default:
        return null;
    }
  }
}
