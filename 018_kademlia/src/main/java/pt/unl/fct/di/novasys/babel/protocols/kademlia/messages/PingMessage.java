package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;

/**
 * Probe carrying only the sender's PeerInfo. It has no session id.
 */
public class PingMessage extends ProtoMessage implements KademliaMessage {
    public static final short MSG_CODE = 0x1325;

    private final PeerInfo info;

    public PingMessage(PeerInfo info) {
        super(MSG_CODE);
        this.info = info;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return info;
    }
}
