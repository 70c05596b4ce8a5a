/*
 * Presents an array node as a java.util.List of plain Java objects while storing KeyValue nodes
 * underneath. Values coming in through add, set and the list iterator are turned into nodes by
 * element. Values going out are unwrapped by object or by view, a lazy transformed view over list
 * in which a null node reads as null. Besides the IsAbsoluteIndexType check, only children and
 * clear touch map.
 */
package com.galvitor.db.rowcol;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import org.ojai.Value;

/**
 * An array node. As a List it holds the elements' Java objects (getObject()); the nodes sit in
 * list, where a Java null is a hole left by decoding. A mutation record keeps elements set by
 * absolute index in map instead.
 */
public class DBList extends KeyValueWithTS implements List<Object> {
  /**
   * size, indexing and iteration use this list only, never map.
   */
  List<KeyValue> list = new ArrayList<KeyValue>();
  /**
   * A TreeMap, so children yields absolute-index elements in ascending index order: keys 5 then 2
   * come out 2, 5.
   */
  Map<Integer, KeyValue> map = new TreeMap<Integer, KeyValue>();

  public DBList(InsertContext.OpType opType) {
    super(Value.Type.ARRAY);
    this.opType = (byte) opType.ordinal();
  }

  /**
   * True once map holds one entry; an empty map means the node is read positionally from list.
   */
  boolean IsAbsoluteIndexType() {
    return !map.isEmpty();
  }

  /**
   * Appends a hole rather than a node, so get at that position returns Java null and children
   * includes a null entry.
   */
  void addNullToList() {
    list.add(null);
  }

  @Override
  Collection<KeyValue> children() {
    return IsAbsoluteIndexType() ? map.values() : list;
  }

  private List<Object> view() {
    // Each call builds a new lazy view, so getObject runs on every access; remove, removeAll and
    // retainAll through it delete the matching nodes from list.
    return Lists.transform(list, kv -> kv == null ? null : kv.getObject());
  }

  private static KeyValue element(Object o) {
    // An Integer 7 becomes an INT node and a List becomes a nested DBList, while a KeyValue is
    // stored as given.
    return DBValueBuilderImpl.KeyValueBuilder.initFromObject(o).attach(true);
  }

  private static Object object(KeyValue kv) {
    return kv == null ? null : kv.getObject();
  }

  @Override public int size() { return list.size(); }
  @Override public boolean isEmpty() { return list.isEmpty(); }
  /**
   * contains(null) is true when list holds a hole.
   */
  @Override public boolean contains(Object o) { return view().contains(o); }
  @Override public Iterator<Object> iterator() { return view().iterator(); }
  @Override public Object[] toArray() { return view().toArray(); }
  @Override public <T> T[] toArray(T[] a) { return view().toArray(a); }
  @Override public boolean add(Object e) { return list.add(element(e)); }
  @Override public boolean remove(Object o) { return view().remove(o); }
  @Override public boolean containsAll(Collection<?> c) { return view().containsAll(c); }

  @Override
  public boolean addAll(Collection<? extends Object> c) {
    for (Object o : c) {
      add(o);
    }
    // Each add on the ArrayList succeeds, so the list changed exactly when c had elements.
    return !c.isEmpty();
  }

  @Override
  public boolean addAll(int index, Collection<? extends Object> c) {
    for (Object o : c) {
      // Post-incrementing keeps c's order: index 1 with [a, b] puts a at 1 and b at 2.
      add(index++, o);
    }
    return !c.isEmpty();
  }

  @Override public boolean removeAll(Collection<?> c) { return view().removeAll(c); }
  @Override public boolean retainAll(Collection<?> c) { return view().retainAll(c); }

  @Override
  public void clear() {
    // Both stores are emptied, so IsAbsoluteIndexType is false afterwards.
    list.clear();
    map.clear();
  }

  @Override public Object get(int index) { return object(list.get(index)); }
  /**
   * Returns the replaced element's object, or null if that slot was a hole.
   */
  @Override public Object set(int index, Object e) { return object(list.set(index, element(e))); }

  @Override
  public void add(int index, Object e) {
    list.add(index, element(e));
  }

  @Override public Object remove(int index) { return object(list.remove(index)); }
  @Override public int indexOf(Object o) { return view().indexOf(o); }
  @Override public int lastIndexOf(Object o) { return view().lastIndexOf(o); }
  @Override public ListIterator<Object> listIterator() { return iterate(0); }
  @Override public ListIterator<Object> listIterator(int index) { return iterate(index); }

  private ListIterator<Object> iterate(int index) {
    final ListIterator<KeyValue> it = list.listIterator(index);
    return new ListIterator<Object>() {
      @Override public boolean hasNext() { return it.hasNext(); }
      @Override public Object next() { return object(it.next()); }
      @Override public boolean hasPrevious() { return it.hasPrevious(); }
      @Override public Object previous() { return object(it.previous()); }
      @Override public int nextIndex() { return it.nextIndex(); }
      @Override public int previousIndex() { return it.previousIndex(); }
      @Override public void remove() { it.remove(); }
      @Override public void set(Object e) { it.set(element(e)); }
      @Override public void add(Object e) { it.add(element(e)); }
    };
  }
  @Override public List<Object> subList(int fromIndex, int toIndex) { return view().subList(fromIndex, toIndex); }
  /**
   * Compares element objects, so a DBList equals an ArrayList holding equal objects in the same
   * order; hashCode hashes the same view to keep the List contract.
   */
  @Override public boolean equals(Object o) { return o == this || (o instanceof List && view().equals(o)); }
  @Override public int hashCode() { return view().hashCode(); }

  /**
   * The elements' toString() joined by ", ", as Java lists print.
   */
  @Override public String toString() { return view().toString(); }
}
