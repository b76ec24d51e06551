/*
 * Presents a native vector of string-double pairs as a java.util List. AbstractList's get, set,
 * add, remove, removeRange and size are routed through private do* helpers to native calls on the
 * stored pointer. Structural changes bump modCount first, so AbstractList iterators fail fast when
 * the list changes under them. Elements cross by pointer: get returns a non-owning wrapper, while
 * remove and set return owning ones.
 */
package org.eclipse.sumo.libtraci;

import java.util.AbstractList;
import java.util.RandomAccess;

public class StringDoublePairVector extends AbstractList<StringDoublePair> implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected StringDoublePairVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringDoublePairVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        libtraciJNI.delete_StringDoublePairVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

 /**
  * Reserves once for the whole array before adding, so an empty array reserves 0 and adds nothing.
  * A null array throws NullPointerException at length.
  */
 public StringDoublePairVector(StringDoublePair[] initialElements) {
    this();
    reserve(initialElements.length);

    for (StringDoublePair element : initialElements) {
      add(element);
    }
  }

  /**
   * Has no reserve, because an Iterable's size is not known in advance.
   */
  public StringDoublePairVector(Iterable<StringDoublePair> initialElements) {
    this();
    for (StringDoublePair element : initialElements) {
      add(element);
    }
  }

  public StringDoublePair get(int index) {
    return doGet(index);
  }

  /**
   * Leaves modCount unchanged because replacing an element keeps the size, as the AbstractList
   * contract allows.
   */
  public StringDoublePair set(int index, StringDoublePair e) {
    return doSet(index, e);
  }

  public boolean add(StringDoublePair e) {
    modCount++;
    doAdd(e);
    return true;
  }

  public void add(int index, StringDoublePair e) {
    modCount++;
    doAdd(index, e);
  }

  public StringDoublePair remove(int index) {
    modCount++;
    return doRemove(index);
  }

  /**
   * AbstractList reaches this through subList(from, to).clear(), with fromIndex inclusive and
   * toIndex exclusive.
   */
  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  public int size() {
    return doSize();
  }

  public StringDoublePairVector() {
    this(libtraciJNI.new_StringDoublePairVector__SWIG_0(), true);
  }

  public StringDoublePairVector(StringDoublePairVector other) {
    this(libtraciJNI.new_StringDoublePairVector__SWIG_1(StringDoublePairVector.getCPtr(other), other), true);
  }

  /**
   * Capacity and reserve use long counts, unlike size(), which returns int.
   */
  public long capacity() {
    return libtraciJNI.StringDoublePairVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    libtraciJNI.StringDoublePairVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return libtraciJNI.StringDoublePairVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    libtraciJNI.StringDoublePairVector_clear(swigCPtr, this);
  }

  /**
   * Builds a new owned vector holding count copies of value.
   */
  public StringDoublePairVector(int count, StringDoublePair value) {
    this(libtraciJNI.new_StringDoublePairVector__SWIG_2(count, StringDoublePair.getCPtr(value), value), true);
  }

  private int doSize() {
    return libtraciJNI.StringDoublePairVector_doSize(swigCPtr, this);
  }

  private void doAdd(StringDoublePair x) {
    libtraciJNI.StringDoublePairVector_doAdd__SWIG_0(swigCPtr, this, StringDoublePair.getCPtr(x), x);
  }

  private void doAdd(int index, StringDoublePair x) {
    libtraciJNI.StringDoublePairVector_doAdd__SWIG_1(swigCPtr, this, index, StringDoublePair.getCPtr(x), x);
  }

  private StringDoublePair doRemove(int index) {
    // Ownership true, so the removed element comes back as its own native pair that this wrapper
    // frees.
    return new StringDoublePair(libtraciJNI.StringDoublePairVector_doRemove(swigCPtr, this, index), true);
  }

  private StringDoublePair doGet(int index) {
    // Ownership false, so the returned wrapper's delete() and finalizer leave the native element
    // alone.
    return new StringDoublePair(libtraciJNI.StringDoublePairVector_doGet(swigCPtr, this, index), false);
  }

  private StringDoublePair doSet(int index, StringDoublePair val) {
    // The previous element returned by the native set is wrapped with ownership true.
    return new StringDoublePair(libtraciJNI.StringDoublePairVector_doSet(swigCPtr, this, index, StringDoublePair.getCPtr(val), val), true);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    libtraciJNI.StringDoublePairVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

}
