package com.galvitor.db.rowcol;

import com.galvitor.db.rowcol.InsertContext.OpType;

import java.util.Iterator;

import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value.Type;

/**
 * Builds the record of a mutation: each op's value sits at its path carrying the op type, under
 * maps and arrays of op type NONE. Indexed segments use absolute-index arrays.
 */
class MutationHelper {

  /**
   * Places kv at path, replacing any earlier op on that path or below it. Returns true when the
   * path has an array index.
   */
  static boolean mutationCommon(OpType op, DBDocumentImpl record, FieldPath path, KeyValue kv) {
    Validators.checkForEmptyFieldName(path);
    kv.opType = (byte) op.ordinal();
    boolean hasIndex = false;
    KeyValue parent = record;
    setPathTimes(op, parent);
    Iterator<FieldSegment> iter = path.iterator();
    while (true) {
      FieldSegment seg = iter.next();
      hasIndex |= seg.isIndexed();
      if (seg.isLastPath()) {
        setOpTimes(op, putChild(parent, seg, kv));
        return hasIndex;
      }
      KeyValue child = getChild(parent, seg);
      if (seg.isArray()) {
        if (child == null || child.getType() != Type.ARRAY
            || !((DBList) child).IsAbsoluteIndexType()) {
          child = putChild(parent, seg, new DBList(OpType.NONE));
        }
      } else if (child == null || child.getType() != Type.MAP) {
        child = putChild(parent, seg, new DBDocumentImpl());
      }
      setPathTimes(op, child);
      parent = child;
    }
  }

  /**
   * Containers on the path are updated, and created unless the op is a delete.
   */
  private static void setPathTimes(OpType op, KeyValue kv) {
    if (op != OpType.DELETE) {
      TimeDescriptor.setCreateTimeValid(kv);
    }
    TimeDescriptor.setUpdateTimeValid(kv);
  }

  /**
   * The op's times, on the placed value and everything in it: set and replace create, update and
   * delete; increment, append and merge create and update; delete updates and deletes.
   */
  private static void setOpTimes(OpType op, KeyValue kv) {
    TimeDescriptor.reset(kv);
    setPathTimes(op, kv);
    if (op == OpType.SET || op == OpType.SET_OR_REPLACE || op == OpType.DELETE) {
      TimeDescriptor.setDeleteTimeValid(kv);
    }
    for (KeyValue c : kv.children()) {
      if (c != null) {
        setOpTimes(op, c);
      }
    }
  }

  private static KeyValue getChild(KeyValue parent, FieldSegment seg) {
    if (seg.isIndexed()) {
      return ((DBList) parent).map.get(seg.getIndexSegment().getIndex());
    }
    return ((DBDocumentImpl) parent).map.get(seg.getNameSegment().getName());
  }

  private static KeyValue putChild(KeyValue parent, FieldSegment seg, KeyValue kv) {
    kv.attach(seg.isIndexed());
    if (seg.isIndexed()) {
      ((DBList) parent).map.put(seg.getIndexSegment().getIndex(), kv);
    } else {
      ((DBDocumentImpl) parent).map.put(seg.getNameSegment().getName(), kv);
    }
    return kv;
  }
}
