package pt.unl.fct.di.novasys.p2psim.controls.overlay;

import peernet.core.Node;

/**
 * Told by an {@link OverlayNetwork} when a node enters or leaves its neighbour set.
 */
public interface OverlayNeighborReactive {

	void neighborUP(Node n);

	void neighborDOWN(Node n);
}
