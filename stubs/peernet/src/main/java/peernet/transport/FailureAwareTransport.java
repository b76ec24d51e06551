// Stand-in for PeerNet's peernet.transport.FailureAwareTransport, not served anywhere: a transport
// that tells a node's peers when that node fails.
package peernet.transport;

import peernet.core.Node;

public interface FailureAwareTransport {

	void fail(Node n);
}
