// Stand-in for PeerNet's peernet.core.Peer, not served anywhere: the address of a node plus a protocol id.
package peernet.core;

import peernet.transport.Address;
import peernet.transport.AddressSim;

public class Peer {

	public final Address address;
	public final int pid;

	public Peer(Node node, int pid) {
		this.address = new AddressSim(node);
		this.pid = pid;
	}
}
