// Stand-in for PeerNet's peernet.transport.Transport, not served anywhere: sends an event to a protocol elsewhere.
package peernet.transport;

import peernet.core.Node;

public interface Transport {

	void send(Node src, Address dest, int pid, Object event);
}
