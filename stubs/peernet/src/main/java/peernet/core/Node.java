// Stand-in for PeerNet's peernet.core.Node, not served anywhere: one simulated machine with its
// transports and protocol instances (indexed by protocol id).
package peernet.core;

import peernet.transport.Transport;

public class Node {

	private final long id;
	private final Transport[] transports;
	Protocol[] protocols;
	boolean up = true;

	Node(long id, Transport[] transports) {
		this.id = id;
		this.transports = transports;
	}

	public long getID() {
		return id;
	}

	public int getTransports() {
		return transports.length;
	}

	public Transport getTransport(int i) {
		return transports[i];
	}

	public Protocol getProtocol(int pid) {
		return protocols[pid];
	}

	public boolean isUp() {
		return up;
	}

	// Ids are unique, so identity equality holds; hashing by id keeps hash-set order reproducible per seed.
	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return "Node" + id;
	}
}
