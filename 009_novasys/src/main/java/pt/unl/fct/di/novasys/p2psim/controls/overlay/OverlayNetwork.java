package pt.unl.fct.di.novasys.p2psim.controls.overlay;

import java.util.Set;

import peernet.core.Node;

/**
 * An overlay that hands out samples of its neighbours and reports neighbour changes to listeners.
 */
public interface OverlayNetwork {

	Set<Node> getNeighborSample(short len);

	void registerNeighborReactiveListenner(OverlayNeighborReactive p);

	void unregisterNeighborReactiveListenner(OverlayNeighborReactive p);
}
