/*
 * Collects the typed values that make up one index row key, one component per slot, each built
 * from a value and, for most types, a sort direction. Callers either size the list with init and
 * fill slots by index with set, or start empty and append with emplace_back, which also raises the
 * count. Null, missing, array and map components also take the shared missingAndNullFirst_ flag
 * when they are built, so the flag must be set first. getEncodingSizeEstimate then adds up each
 * component's own estimate.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.util.ArrayList;

import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class IndexRowKeyComponentArray {
  /**
   * Slot list whose size matches numComponents_: init and reset fill it with nulls, and each
   * emplace_back adds one entry and one count.
   */
  private ArrayList<IndexRowKeyComponent> components_;
  /**
   * Count of slots, used as the upper bound in every set assert and as the loop limit in
   * getEncodingSizeEstimate.
   */
  private int numComponents_;
  /**
   * Stays false under the no-arg constructor; it is read only when a null, missing, array or map
   * component is created.
   */
  private boolean missingAndNullFirst_;

  /**
   * Starts with no slots and the flag false, so it suits filling by emplace_back only.
   */
  public IndexRowKeyComponentArray() {
    init(0);
  }

  /**
   * Every slot starts as null until a set call fills it.
   */
  public IndexRowKeyComponentArray(int numComponents, boolean missingAndNullFirst) {
    missingAndNullFirst_ = missingAndNullFirst;
    init(numComponents);
  }

  /**
   * Throws away any earlier components and leaves the flag unchanged; for example init(3) gives
   * [null, null, null] with a count of 3.
   */
  public void init(int numComponents) {
    numComponents_ = numComponents;
    components_ = new ArrayList<IndexRowKeyComponent>(numComponents_);
    reset();
  }

  /**
   * The new flag affects only components created after this call, because existing slots were just
   * cleared.
   */
  public void init(int numComponents, boolean missingAndNullFirst) {
    init(numComponents);
    missingAndNullFirst_ = missingAndNullFirst;
  }

  /**
   * Refills to the current count, which includes appended slots: init(2) followed by two
   * emplace_back calls gives 4 null slots.
   */
  public void reset() {
    components_.clear();
    for (int i = 0; i < numComponents_; i++) {
      components_.add(null);
    }
  }

  /**
   * descendingOrder is not passed to the error component. The assert checks only the upper bound
   * and runs only with assertions enabled; otherwise ArrayList.set throws on a bad index.
   */
  public void set(int idx, Error componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new ErrorComponent(componentValue));
  }

  /**
   * Each emplace_back adds at the end and increments the count, so it can follow init and grow
   * past the initial size.
   */
  public void emplace_back(Error componentValue, boolean descendingOrder) {
    components_.add(new ErrorComponent(componentValue));
    numComponents_++;
  }

  /**
   * The Null argument only chooses this overload; its value is never read.
   */
  public void set(int idx, Null componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new NullComponent(missingAndNullFirst_, descendingOrder));
  }

  public void emplace_back(Null componentValue, boolean descendingOrder) {
    components_.add(new NullComponent(missingAndNullFirst_, descendingOrder));
    numComponents_++;
  }

  public void set(int idx, boolean componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new BooleanComponent(componentValue, descendingOrder));
  }

  public void emplace_back(boolean componentValue, boolean descendingOrder) {
    components_.add(new BooleanComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  /**
   * The explicit size argument is what separates this byte-array overload from the one without a
   * size, which builds a StringComponent.
   */
  public void set(int idx, byte[] componentValue, int componentSize, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new ByteArrayComponent(componentValue, componentSize, descendingOrder));
  }

  public void emplace_back(byte[] componentValue, int componentSize, boolean descendingOrder) {
    components_.add(new ByteArrayComponent(componentValue, componentSize, descendingOrder));
    numComponents_++;
  }

  /**
   * With no value argument, this overload stores a missing component.
   */
  public void set(int idx, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new MissingComponent(missingAndNullFirst_, descendingOrder));
  }

  public void emplace_back(boolean descendingOrder) {
    components_.add(new MissingComponent(missingAndNullFirst_, descendingOrder));
    numComponents_++;
  }

  /**
   * Every integer and floating overload builds a NumericComponent, and Java picks the overload by
   * static type: an unsuffixed literal such as 5 goes to the int version.
   */
  public void set(int idx, byte componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new NumericComponent(componentValue, descendingOrder));
  }

  public void emplace_back(byte componentValue, boolean descendingOrder) {
    components_.add(new NumericComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  public void set(int idx, short componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new NumericComponent(componentValue, descendingOrder));
  }

  public void emplace_back(short componentValue, boolean descendingOrder) {
    components_.add(new NumericComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  public void set(int idx, int componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new NumericComponent(componentValue, descendingOrder));
  }

  public void emplace_back(int componentValue, boolean descendingOrder) {
    components_.add(new NumericComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  public void set(int idx, long componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new NumericComponent(componentValue, descendingOrder));
  }

  public void emplace_back(long componentValue, boolean descendingOrder) {
    components_.add(new NumericComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  public void set(int idx, float componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new NumericComponent(componentValue, descendingOrder));
  }

  public void emplace_back(float componentValue, boolean descendingOrder) {
    components_.add(new NumericComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  public void set(int idx, double componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new NumericComponent(componentValue, descendingOrder));
  }

  public void emplace_back(double componentValue, boolean descendingOrder) {
    components_.add(new NumericComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  /**
   * Without a size, the bytes become a StringComponent.
   */
  public void set(int idx, byte[] componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new StringComponent(componentValue, descendingOrder));
  }

  public void emplace_back(byte[] componentValue, boolean descendingOrder) {
    components_.add(new StringComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  public void set(int idx, OTime componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new TimeComponent(componentValue, descendingOrder));
  }

  public void emplace_back(OTime componentValue, boolean descendingOrder) {
    components_.add(new TimeComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  public void set(int idx, OTimestamp componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new TimestampComponent(componentValue, descendingOrder));
  }

  public void emplace_back(OTimestamp componentValue, boolean descendingOrder) {
    components_.add(new TimestampComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  public void set(int idx, ODate componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_.set(idx, new DateComponent(componentValue, descendingOrder));
  }

  public void emplace_back(ODate componentValue, boolean descendingOrder) {
    components_.add(new DateComponent(componentValue, descendingOrder));
    numComponents_++;
  }

  /**
   * Defaults root to false; the four-argument form passes it to the ArrayComponent.
   */
  public void set(int idx, OArray componentValue, boolean descendingOrder) {
    set(idx, componentValue, descendingOrder, false);
  }

  public void set(int idx, OArray componentValue, boolean descendingOrder, boolean root) {
    assert(idx < numComponents_);
    components_.set(idx, new ArrayComponent(componentValue, missingAndNullFirst_, descendingOrder, root));
  }

  public void emplace_back(OArray componentValue, boolean descendingOrder) {
    emplace_back(componentValue, descendingOrder, false);
  }

  public void emplace_back(OArray componentValue, boolean descendingOrder, boolean root) {
    components_.add(new ArrayComponent(componentValue, missingAndNullFirst_, descendingOrder, root));
    numComponents_++;
  }

  /**
   * Same as the array overloads: root defaults to false.
   */
  public void set(int idx, OMap componentValue, boolean descendingOrder) {
    set(idx, componentValue, descendingOrder, false);
  }

  public void set(int idx, OMap componentValue, boolean descendingOrder, boolean root) {
    assert(idx < numComponents_);
    components_.set(idx, new MapComponent(componentValue,  missingAndNullFirst_, descendingOrder, root));
  }

  public void emplace_back(OMap componentValue, boolean descendingOrder) {
    emplace_back(componentValue, descendingOrder, false);
  }

  public void emplace_back(OMap componentValue, boolean descendingOrder, boolean root) {
    components_.add(new MapComponent(componentValue, missingAndNullFirst_, descendingOrder, root));
    numComponents_++;
  }

  /**
   * Returns null for a slot that init or reset created and no set call has filled yet.
   */
  public IndexRowKeyComponent get(int idx) {
    return components_.get(idx);
  }

  /**
   * On an empty list the index is -1, so ArrayList.get throws IndexOutOfBoundsException.
   */
  public IndexRowKeyComponent back() {
    return components_.get(components_.size() - 1);
  }

  /**
   * Every counted slot must be filled first, because a null slot fails at the method call; for
   * example, estimates of 2, 9 and 5 add up to 16.
   */
  public int getEncodingSizeEstimate() {
    int exncodingSizeEstimate = 0;
    for (int i = 0; i < numComponents_; i++) {
      IndexRowKeyComponent irkc = components_.get(i);
      exncodingSizeEstimate += irkc.getEncodingSizeEstimate();
    }
    return exncodingSizeEstimate;
  }

  /**
   * Includes slots that are still empty, so it can be larger than the number of filled components.
   */
  public int getNumComponents() {
    return numComponents_;
  }
}
