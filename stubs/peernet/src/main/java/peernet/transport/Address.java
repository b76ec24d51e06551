// Stand-in for PeerNet's peernet.transport.Address, not served anywhere: where a message goes.
package peernet.transport;

public interface Address {
}
