// Stand-in for the SWIG-generated Java half of SUMO's libtraci binding (org.eclipse.sumo.libtraci,
// not served by any registry); the native half is Debian's liblibtracijni.so (package sumo).
// Opaque handle: only the pointer passing that Polygon uses is provided.
package org.eclipse.sumo.libtraci;

public class TraCIColor {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected TraCIColor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TraCIColor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
