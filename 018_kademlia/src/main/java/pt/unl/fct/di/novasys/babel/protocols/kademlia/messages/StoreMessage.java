package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.math.BigInteger;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;

/**
 * Asks a peer to keep data under key. Unlike the lookup messages, it carries no session id, only
 * the sender's PeerInfo.
 */
public class StoreMessage extends ProtoMessage implements KademliaMessage {

    public static final short MSG_CODE = 0x1330;

    private final BigInteger key;
    private final byte[] data;
    private final PeerInfo info;

    public StoreMessage(BigInteger key, byte[] data, PeerInfo info) {
        super(MSG_CODE);
        this.key = key;
        this.data = data;
        this.info = info;
    }

    public byte[] getData() {
        return data;
    }

    public BigInteger getKey() {
        return key;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return info;
    }
}
