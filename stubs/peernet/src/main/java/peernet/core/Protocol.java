// Stand-in for PeerNet's peernet.core.Protocol, not served anywhere: base of a protocol instance that
// lives on one node. The engine sets the node and protocol id before constructing each instance, so
// myNode()/myPid() work inside subclass constructors.
package peernet.core;

import peernet.transport.Address;

public abstract class Protocol implements Cloneable {

	static Node currentNode;
	static int currentPid;

	private final Node node;
	private final int pid;

	public Protocol(String prefix) {
		this.node = currentNode;
		this.pid = currentPid;
	}

	public Node myNode() {
		return node;
	}

	public int myPid() {
		return pid;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Called when the engine kills this protocol's node. */
	public void onKill() {
	}

	/** Called by the engine once per cycle while the node is up. */
	public void nextCycle(int schedId) {
	}

	public void send(Address dest, int pid, Object event) {
		node.getTransport(0).send(node, dest, pid, event);
	}

	/** Delivers a message or transport event from src. */
	public abstract void processEvent(Address src, Object event);
}
