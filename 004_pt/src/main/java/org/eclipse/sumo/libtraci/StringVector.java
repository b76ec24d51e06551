/*
 * Presents a native vector of strings as a java.util List by routing AbstractList's get, set, add,
 * remove, removeRange and size through private do* helpers to native calls on the stored pointer.
 * Structural changes bump modCount first, so AbstractList iterators detect concurrent
 * modification. Strings cross as plain Java values, so no element wrapper or element ownership is
 * involved, unlike the pair vector. Polygon.getIDList returns an owning instance.
 */
package org.eclipse.sumo.libtraci;

import java.util.AbstractList;
import java.util.RandomAccess;

public class StringVector extends AbstractList<String> implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected StringVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        libtraciJNI.delete_StringVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

 public StringVector(String[] initialElements) {
    this();
    // Reserves the array length before the adds. An empty array adds nothing, and a null array
    // throws at length.
    reserve(initialElements.length);

    for (String element : initialElements) {
      add(element);
    }
  }

  public StringVector(Iterable<String> initialElements) {
    this();
    for (String element : initialElements) {
      add(element);
    }
  }

  public String get(int index) {
    return doGet(index);
  }

  /**
   * Returns the string that was replaced, and leaves modCount alone because the size is unchanged.
   */
  public String set(int index, String e) {
    return doSet(index, e);
  }

  public boolean add(String e) {
    modCount++;
    doAdd(e);
    return true;
  }

  public void add(int index, String e) {
    modCount++;
    doAdd(index, e);
  }

  /**
   * Returns the removed string itself, with nothing to free.
   */
  public String remove(int index) {
    modCount++;
    return doRemove(index);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  public int size() {
    return doSize();
  }

  public StringVector() {
    this(libtraciJNI.new_StringVector__SWIG_0(), true);
  }

  public StringVector(StringVector other) {
    this(libtraciJNI.new_StringVector__SWIG_1(StringVector.getCPtr(other), other), true);
  }

  public long capacity() {
    return libtraciJNI.StringVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    libtraciJNI.StringVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return libtraciJNI.StringVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    libtraciJNI.StringVector_clear(swigCPtr, this);
  }

  /**
   * Creates a new owned vector holding count copies of value.
   */
  public StringVector(int count, String value) {
    this(libtraciJNI.new_StringVector__SWIG_2(count, value), true);
  }

  private int doSize() {
    return libtraciJNI.StringVector_doSize(swigCPtr, this);
  }

  private void doAdd(String x) {
    libtraciJNI.StringVector_doAdd__SWIG_0(swigCPtr, this, x);
  }

  private void doAdd(int index, String x) {
    libtraciJNI.StringVector_doAdd__SWIG_1(swigCPtr, this, index, x);
  }

  private String doRemove(int index) {
    return libtraciJNI.StringVector_doRemove(swigCPtr, this, index);
  }

  private String doGet(int index) {
    return libtraciJNI.StringVector_doGet(swigCPtr, this, index);
  }

  private String doSet(int index, String val) {
    return libtraciJNI.StringVector_doSet(swigCPtr, this, index, val);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    libtraciJNI.StringVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

}
