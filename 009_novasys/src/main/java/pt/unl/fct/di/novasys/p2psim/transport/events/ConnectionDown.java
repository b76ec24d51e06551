/*
 * Event that carries the node whose connection went down, and returns a fresh simulator address
 * for it on each call.
 */
package pt.unl.fct.di.novasys.p2psim.transport.events;

import peernet.core.Node;
import peernet.transport.Address;
import peernet.transport.AddressSim;

public class ConnectionDown {

	private final Node peer;
	
	public ConnectionDown(Node peer) {
		this.peer = peer;
	}

	public Node getPeer() {
		return peer;
	}

	public Address getAddress() {
		return new AddressSim(peer);
	}
}
