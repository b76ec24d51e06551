// Stand-in for PeerNet's peernet.transport.AddressSim, not served anywhere: the address of a simulated node.
package peernet.transport;

import peernet.core.Node;

public class AddressSim implements Address {

	public final Node node;

	public AddressSim(Node node) {
		this.node = node;
	}
}
