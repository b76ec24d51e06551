/*
 * Callback that SatelliteLinksManager invokes with the host and its new position after each
 * updatePosition.
 */
package pt.unl.fct.di.novasys.links.manager.listeners;

import org.hipparchus.geometry.euclidean.threed.Vector3D;

import pt.unl.fct.di.novasys.network.data.Host;

public interface PositionUpdateListener {
    void onPositionUpdated(Host host, Vector3D position);
}
