package pt.unl.fct.di.novasys.p2psim.protocols.overlay;

import peernet.core.Peer;

/**
 * An overlay protocol that joins the overlay through one contact peer.
 */
public interface ContactBasedInitilizable {

	void triggerJoinMechanism(Peer contact);
}
