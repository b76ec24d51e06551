// Stand-in for the SWIG-generated Java half of SUMO's libtraci binding (org.eclipse.sumo.libtraci,
// not served by any registry); the native half is Debian's liblibtracijni.so (package sumo).
// Only the calls that start, step and close a simulation are provided.
package org.eclipse.sumo.libtraci;

public class Simulation {

  protected Simulation() {
  }

  /**
   * Starts the program given in cmd (e.g. "sumo -c x.sumocfg") and connects to it. Returns the
   * TraCI API version and the SUMO version string.
   */
  public static IntStringPair start(StringVector cmd) {
    return new IntStringPair(libtraciJNI.Simulation_start__SWIG_7(StringVector.getCPtr(cmd), cmd), true);
  }

  /**
   * Runs the simulation up to the given time in seconds; 0 performs a single step.
   */
  public static void step(double time) {
    libtraciJNI.Simulation_step__SWIG_0(time);
  }

  public static void close() {
    libtraciJNI.Simulation_close__SWIG_1();
  }
}
