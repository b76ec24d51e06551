// Stand-in for PeerNet's peernet.transport.ConnectionOrientedTransport, not served anywhere: a transport
// whose connections are opened and closed explicitly.
package peernet.transport;

import peernet.core.Node;

public interface ConnectionOrientedTransport extends Transport {

	void openConnection(Node src, Node dst, int pid);

	void closeConnection(Node src, Node dst, int pid);

	void send(Node src, Node dst, int pid, Object event);
}
