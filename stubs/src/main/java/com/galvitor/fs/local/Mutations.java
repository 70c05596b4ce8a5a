// Part of the stand-in for the server (no counterpart in the real client): applies the mutation
// buffers of an update, a check-and-mutate or a partial put to the stored family documents.
package com.galvitor.fs.local;

import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBList;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.db.rowcol.InsertContext.OpType;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.fs.ErrnoException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;

/**
 * Applies a row's mutation buffers to its stored family documents: apply copies the row, drops
 * each family whose buffer is null, decodes the mutation and the stored document, walks the
 * mutation tree depth first through apply and node, and re-encodes the family only when some op
 * ran and the family existed or is now non-empty. A set-or-replace always sets, a delete removes a
 * present value whose parents fit, and a fitting path with no value is set; otherwise set needs a
 * matching or numeric type, increment two numbers, append two arrays, strings or binaries, merge
 * two maps, and anything else throws ErrnoException 22.
 */
class Mutations {

  /** The row (null when absent) after the mutation; a null buffer clears its family. */
  static Map<Integer, byte[]> apply(Map<Integer, byte[]> row, int[] famIds, byte[][] bufs)
      throws ErrnoException {
    Map<Integer, byte[]> out = row == null ? new TreeMap<>() : new TreeMap<>(row);
    for (int i = 0; i < famIds.length; i++) {
      if (bufs[i] == null) {
        out.remove(famIds[i]);
        continue;
      }
      DBDocumentImpl m = decode(bufs[i]);
      byte[] old = out.get(famIds[i]);
      DBDocumentImpl doc = old == null ? new DBDocumentImpl() : decode(old);
      if (m != null && apply(doc, m, null, m) && (old != null || doc.size() > 0)) {
        ByteBuffer b = RowcolCodec.encode(doc);
        byte[] a = new byte[b.remaining()];
        b.duplicate().get(a);
        out.put(famIds[i], a);
      }
    }
    return out;
  }

  private static DBDocumentImpl decode(byte[] b) {
    return (DBDocumentImpl) RowcolCodec.decode(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN),
        null, true, false, true);
  }

  /**
   * Applies the ops under the mutation node m at path p (null: the root of mroot), depth first;
   * whether there was one.
   */
  private static boolean apply(DBDocumentImpl doc, DBDocumentImpl mroot, FieldPath p, KeyValue m)
      throws ErrnoException {
    boolean found = false;
    if (m instanceof DBDocumentImpl) {
      for (Map.Entry<String, Value> e : (DBDocumentImpl) m) {
        found |= node(doc, mroot, p == null ? root(e.getKey()) : p.cloneWithNewChild(e.getKey()),
            (KeyValue) e.getValue());
      }
    } else {
      // elements addressed by index; the others are holes
      for (int i = 0; i < m.getList().size(); i++) {
        FieldPath e = p.cloneWithNewChild(i);
        found |= node(doc, mroot, e, mroot.getKeyValue(e));
      }
    }
    return found;
  }

  private static boolean node(DBDocumentImpl doc, DBDocumentImpl mroot, FieldPath p, KeyValue m)
      throws ErrnoException {
    if (m == null) {
      return false;
    }
    if (m.getOpType() == OpType.NONE) {
      return (m.getType() == Value.Type.MAP || m.getType() == Value.Type.ARRAY)
          && apply(doc, mroot, p, m);
    }
    KeyValue cur = doc.getKeyValue(p);
    boolean fits = parentsFit(doc, p);
    if (m.getOpType() == OpType.DELETE) {
      if (fits && cur != null) {
        doc.delete(p);
      }
      return true;
    }
    KeyValue v = copy(m);
    if (m.getOpType() == OpType.SET_OR_REPLACE || fits && cur == null) {
      doc.set(p, v);
      return true;
    }
    Value.Type t = fits ? cur.getType() : null;
    switch (m.getOpType()) {
      case SET:
        if (t == v.getType() || fits && FilterEval.isNumber(cur) && FilterEval.isNumber(v)) {
          doc.set(p, v);
          return true;
        }
        break;
      case INCREMENT:
        if (fits && FilterEval.isNumber(cur) && FilterEval.isNumber(v)) {
          doc.set(p, add(cur, v));
          return true;
        }
        break;
      case APPEND:
        if (t == Value.Type.ARRAY && v.getType() == t) {
          cur.getList().addAll(v.getList());
          return true;
        } else if (t == Value.Type.STRING && v.getType() == t) {
          doc.set(p, cur.getString() + v.getString());
          return true;
        } else if (t == Value.Type.BINARY && v.getType() == t) {
          ByteBuffer b = ByteBuffer.allocate(
              cur.getBinary().remaining() + v.getBinary().remaining());
          doc.set(p, b.put(cur.getBinary().duplicate()).put(v.getBinary().duplicate()).flip());
          return true;
        }
        break;
      case MERGE:
        if (t == Value.Type.MAP && v.getType() == t) {
          merge((DBDocumentImpl) cur, (DBDocumentImpl) v);
          return true;
        }
        break;
      default:
        break;
    }
    throw new ErrnoException("cannot apply " + m.getOpType() + " to " + p, 22);
  }

  /** Puts the fields of v into the map m, merging the maps found in both. */
  private static void merge(DBDocumentImpl m, DBDocumentImpl v) {
    for (Map.Entry<String, Value> e : v) {
      Object o = m.get(e.getKey());
      if (o instanceof DBDocumentImpl && e.getValue() instanceof DBDocumentImpl) {
        merge((DBDocumentImpl) o, (DBDocumentImpl) e.getValue());
      } else {
        m.put(e.getKey(), e.getValue());
      }
    }
  }

  /** Whether each parent of p present in doc is the container p's next segment needs. */
  private static boolean parentsFit(DBDocumentImpl doc, FieldPath p) {
    FieldPath q = null;
    for (FieldSegment s = p.getRootSegment(); !s.isLastPath(); s = s.getChild()) {
      q = q == null ? root(s.getNameSegment().getName())
          : s.isIndexed() ? q.cloneWithNewChild(s.getIndexSegment().getIndex())
          : q.cloneWithNewChild(s.getNameSegment().getName());
      KeyValue kv = doc.getKeyValue(q);
      if (kv == null) {
        return true;
      }
      if (kv.getType() != (s.getChild().isIndexed() ? Value.Type.ARRAY : Value.Type.MAP)) {
        return false;
      }
    }
    return true;
  }

  private static FieldPath root(String name) {
    return new FieldPath(new FieldSegment.NameSegment(name, null, false));
  }

  /** A copy without the op types of the mutation record. */
  private static KeyValue copy(KeyValue v) {
    switch (v.getType()) {
      case MAP:
        DBDocumentImpl d = new DBDocumentImpl();
        for (Map.Entry<String, Value> e : (DBDocumentImpl) v) {
          d.put(e.getKey(), copy((KeyValue) e.getValue()));
        }
        return d;
      case ARRAY:
        DBList l = new DBList(OpType.NONE);
        for (Object o : v.getList()) {
          l.add(o instanceof KeyValue ? copy((KeyValue) o) : o);
        }
        return l;
      default:
        return KeyValueBuilder.initFromObject(v.getObject());
    }
  }

  /** The sum, of the wider of the two types. */
  private static KeyValue add(Value a, Value b) {
    Value.Type t = a.getType().getCode() >= b.getType().getCode() ? a.getType() : b.getType();
    switch (t) {
      case DECIMAL:
        return KeyValueBuilder.initFrom(a.getDecimal().add(b.getDecimal()));
      case DOUBLE:
        return KeyValueBuilder.initFrom(a.getDouble() + b.getDouble());
      case FLOAT:
        return KeyValueBuilder.initFrom(a.getFloat() + b.getFloat());
      case LONG:
        return KeyValueBuilder.initFrom(a.getLong() + b.getLong());
      case INT:
        return KeyValueBuilder.initFrom(a.getInt() + b.getInt());
      case SHORT:
        return KeyValueBuilder.initFrom((short) (a.getShort() + b.getShort()));
      default:
        return KeyValueBuilder.initFrom((byte) (a.getByte() + b.getByte()));
    }
  }
}
