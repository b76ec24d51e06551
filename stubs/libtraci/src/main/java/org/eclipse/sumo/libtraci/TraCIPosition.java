// Stand-in for the SWIG-generated Java half of SUMO's libtraci binding (org.eclipse.sumo.libtraci,
// not served by any registry); the native half is Debian's liblibtracijni.so (package sumo).
// libsumo::TraCIPosition, held by the native side through a std::shared_ptr.
package org.eclipse.sumo.libtraci;

public class TraCIPosition {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected TraCIPosition(long cPtr, boolean cMemoryOwn) {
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
        libtraciJNI.delete_TraCIPosition(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public double getX() {
    return libtraciJNI.TraCIPosition_x_get(swigCPtr, this);
  }

  public double getY() {
    return libtraciJNI.TraCIPosition_y_get(swigCPtr, this);
  }
}
