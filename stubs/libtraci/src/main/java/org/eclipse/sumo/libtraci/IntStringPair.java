// Stand-in for the SWIG-generated Java half of SUMO's libtraci binding (org.eclipse.sumo.libtraci,
// not served by any registry); the native half is Debian's liblibtracijni.so (package sumo).
// std::pair<int, std::string>, as returned by Simulation.start.
package org.eclipse.sumo.libtraci;

public class IntStringPair {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IntStringPair(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  @SuppressWarnings("removal")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        libtraciJNI.delete_IntStringPair(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
