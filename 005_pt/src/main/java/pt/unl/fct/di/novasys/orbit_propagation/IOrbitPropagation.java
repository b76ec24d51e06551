/*
 * Contract shared by propagators: sampled positions written to file or returned.
 */
package pt.unl.fct.di.novasys.orbit_propagation;

import java.util.List;

import org.hipparchus.geometry.euclidean.threed.Vector3D;

public interface IOrbitPropagation {
    void propagateOrbitToFile();

    List<Vector3D> propagateOrbit();
}
