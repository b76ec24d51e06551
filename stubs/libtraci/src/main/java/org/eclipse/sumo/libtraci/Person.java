// Stand-in for the SWIG-generated Java half of SUMO's libtraci binding (org.eclipse.sumo.libtraci,
// not served by any registry); the native half is Debian's liblibtracijni.so (package sumo).
// Only the person queries the project makes are provided.
package org.eclipse.sumo.libtraci;

public class Person {

  protected Person() {
  }

  public static StringVector getIDList() {
    return new StringVector(libtraciJNI.Person_getIDList(), true);
  }

  public static TraCIPosition getPosition(String personID) {
    return new TraCIPosition(libtraciJNI.Person_getPosition__SWIG_1(personID), true);
  }
}
