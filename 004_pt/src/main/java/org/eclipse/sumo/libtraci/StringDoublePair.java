/*
 * Wraps a native pair of a string and a double, and reads and writes both fields through native
 * calls on the stored pointer. Wrappers made by the public constructors own their pair and free it
 * in delete() or on finalization.
 */
package org.eclipse.sumo.libtraci;

public class StringDoublePair {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected StringDoublePair(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringDoublePair obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the pair only when it is owned, then zeroes the pointer so that repeated calls do
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        libtraciJNI.delete_StringDoublePair(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public StringDoublePair() {
    this(libtraciJNI.new_StringDoublePair__SWIG_0(), true);
  }

  public StringDoublePair(String first, double second) {
    this(libtraciJNI.new_StringDoublePair__SWIG_1(first, second), true);
  }

  public StringDoublePair(StringDoublePair other) {
    // Copies other into a new owned native pair. A null other is passed as address 0.
    this(libtraciJNI.new_StringDoublePair__SWIG_2(StringDoublePair.getCPtr(other), other), true);
  }

  public void setFirst(String value) {
    libtraciJNI.StringDoublePair_first_set(swigCPtr, this, value);
  }

  public String getFirst() {
    return libtraciJNI.StringDoublePair_first_get(swigCPtr, this);
  }

  public void setSecond(double value) {
    libtraciJNI.StringDoublePair_second_set(swigCPtr, this, value);
  }

  public double getSecond() {
    return libtraciJNI.StringDoublePair_second_get(swigCPtr, this);
  }

}
