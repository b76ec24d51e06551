/*
 * Wraps a native pair of two strings, reading and writing each field through native calls on the
 * stored pointer. Wrappers made by the public constructors own the pair and free it in delete() or
 * on finalization. Polygon.getParameterWithKey returns this type.
 */
package org.eclipse.sumo.libtraci;

public class StringStringPair {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected StringStringPair(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringStringPair obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the pair only when it is owned, then zeroes the pointer so that repeated calls are
   * harmless.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        libtraciJNI.delete_StringStringPair(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public StringStringPair() {
    this(libtraciJNI.new_StringStringPair__SWIG_0(), true);
  }

  public StringStringPair(String first, String second) {
    this(libtraciJNI.new_StringStringPair__SWIG_1(first, second), true);
  }

  public StringStringPair(StringStringPair other) {
    // Copies other into a new owned native pair. A null other is passed as address 0.
    this(libtraciJNI.new_StringStringPair__SWIG_2(StringStringPair.getCPtr(other), other), true);
  }

  public void setFirst(String value) {
    libtraciJNI.StringStringPair_first_set(swigCPtr, this, value);
  }

  public String getFirst() {
    return libtraciJNI.StringStringPair_first_get(swigCPtr, this);
  }

  public void setSecond(String value) {
    libtraciJNI.StringStringPair_second_set(swigCPtr, this, value);
  }

  public String getSecond() {
    return libtraciJNI.StringStringPair_second_get(swigCPtr, this);
  }

}
