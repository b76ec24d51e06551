// Stand-in for PeerNet's peernet.core.Linkable, not served anywhere: a protocol that keeps a neighbour list.
package peernet.core;

public interface Linkable {

	int degree();

	Peer getNeighbor(int i);

	boolean addNeighbor(Peer neighbor);

	boolean contains(Peer neighbor);
}
