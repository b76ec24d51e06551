/*
 * Lets a handler read the sender's PeerInfo from any message type that carries one.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;

public interface KademliaMessage {
    PeerInfo getPeerInfo();
}
