/*
 * Answers a node lookup with a list of PeerInfo entries and the lookup's session id. The
 * serializer puts the list size in front of the list, so deserialize knows how many PeerInfo
 * records to read before the trailing UUID.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.utils.SerializationUtils;
import pt.unl.fct.di.novasys.network.ISerializer;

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

    /** Wire order: peer count, the peers, session id. */
    public static final ISerializer<KClosestMessage> serializer = new ISerializer<KClosestMessage>() {
        @Override
        public void serialize(KClosestMessage msg, ByteBuf out) throws IOException {
            // A four-byte count comes first; an empty list writes 0 and no records.
            out.writeInt(msg.closest.size());
            for (PeerInfo info : msg.closest)
                PeerInfo.serializer.serialize(info, out);
            SerializationUtils.writeUUID(msg.sessionId, out);
        }

        @Override
        public KClosestMessage deserialize(ByteBuf in) throws IOException {
            // The count read here drives the loop below. For example, 3 means three PeerInfo
            // records are parsed, and the next bytes are the session UUID.
            int size = in.readInt();
            ArrayList<PeerInfo> closest = new ArrayList<>();
            for (int i = 0; i < size; i++)
                closest.add(PeerInfo.serializer.deserialize(in));
            return new KClosestMessage(closest, SerializationUtils.readUUID(in));
        }
    };
}
