/*
 * Holds an opaque native FILE address and hands it back through getCPtr; it never frees that
 * address.
 */
package org.eclipse.sumo.libtraci;

public class SWIGTYPE_p_FILE {
  private transient long swigCPtr;

  /**
   * The second argument is ignored.
   */
  protected SWIGTYPE_p_FILE(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_FILE() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_FILE obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
