/*
 * Holds an untyped native address and returns it through getCPtr; it has no delete and never frees
 * it.
 */
package org.eclipse.sumo.libtraci;

public class SWIGTYPE_p_void {
  private transient long swigCPtr;

  protected SWIGTYPE_p_void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
