package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.util.ArrayList;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;

/**
 * Answer listing peers near a requested id, tagged with the lookup's sessionId. It carries no
 * sender PeerInfo.
 */
public class KClosestMessage extends ProtoMessage {

    public static final short MSG_CODE = 0x12C3;
    private UUID sessionId;
    private final ArrayList<PeerInfo> closest;

    public KClosestMessage(ArrayList<PeerInfo> closest, UUID sessionId) {
        super(MSG_CODE);
        this.closest = closest;
        this.sessionId = sessionId;
    }

    public ArrayList<PeerInfo> getClosest() {
        return closest;
    }

    public UUID getSessionId() {
        return sessionId;
    }
}
