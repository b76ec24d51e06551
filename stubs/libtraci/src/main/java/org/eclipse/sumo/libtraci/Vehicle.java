// Stand-in for the SWIG-generated Java half of SUMO's libtraci binding (org.eclipse.sumo.libtraci,
// not served by any registry); the native half is Debian's liblibtracijni.so (package sumo).
// Only the vehicle queries the project makes are provided.
package org.eclipse.sumo.libtraci;

public class Vehicle {

  protected Vehicle() {
  }

  public static StringVector getIDList() {
    return new StringVector(libtraciJNI.Vehicle_getIDList(), true);
  }

  public static String getTypeID(String vehID) {
    return libtraciJNI.Vehicle_getTypeID(vehID);
  }

  public static TraCIPosition getPosition(String vehID) {
    return new TraCIPosition(libtraciJNI.Vehicle_getPosition__SWIG_1(vehID), true);
  }
}
