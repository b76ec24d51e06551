package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;

/**
 * Carries only the sender's PeerInfo and no session id, like PingMessage.
 */
public class PongMessage extends ProtoMessage implements KademliaMessage {

    public static final short MSG_CODE = 0x134D;

    private final PeerInfo info;

    public PongMessage( PeerInfo info) {
        super(MSG_CODE);
        this.info = info;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return info;
    }
}
