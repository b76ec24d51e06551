/*
 * Defines a signed message holding a random UUID, the sending Peer, a destination Host and a set
 * of topic names, plus the static serializer that writes and reads its body. The serializer writes
 * the fields in a fixed order and reads them back in that same order. The decoding side calls the
 * private constructor, so the UUID received on the wire is kept instead of a new one being drawn.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.crypto.Peer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.network.data.Host;

import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.setSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.stringSerializer;

public class ConnectMessage extends SignedProtoMessage {

    public static final short MSG_CODE = 353;

    public static final SignedMessageSerializer<ConnectMessage> serializer = new SignedMessageSerializer<ConnectMessage>() {
        @Override
        public void serializeBody(ConnectMessage message, ByteBuf byteBuf) throws IOException {
            // The 128-bit UUID goes out as two 8-byte longs, most significant half first.
            // deserializeBody rebuilds it in that order, so swapping the halves on either side
            // yields a different UUID.
            byteBuf.writeLong(message.uuid.getMostSignificantBits());
            byteBuf.writeLong(message.uuid.getLeastSignificantBits());
            Peer.serializer.serialize(message.origin, byteBuf);
            Host.serializer.serialize(message.destination, byteBuf);
            setSerializer(stringSerializer).serialize(message.topics, byteBuf);
        }

        @Override
        public ConnectMessage deserializeBody(ByteBuf byteBuf) throws IOException {
            var uMostSignificant = byteBuf.readLong();
            var uLeastSignificant = byteBuf.readLong();
            var u = new UUID(uMostSignificant, uLeastSignificant);
            var o = Peer.serializer.deserialize(byteBuf);
            var d = Host.serializer.deserialize(byteBuf);
            Set<String> t = setSerializer(stringSerializer).deserialize(byteBuf);

            return new ConnectMessage(u, o, d, t);
        }
    };

    private final UUID uuid;
    private final Peer origin;
    private final Host destination;
    private final Set<String> topics;

    /**
     * Takes the UUID explicitly. Here only deserializeBody uses it, so a decoded message keeps the
     * sender's id.
     */
    private ConnectMessage(UUID uuid, Peer origin, Host destination, Set<String> topics) {
        super(MSG_CODE);
        this.uuid = uuid;
        this.origin = origin;
        this.destination = destination;
        this.topics = topics;
    }

    /**
     * Each locally built message gets a fresh UUID.randomUUID().
     */
    public ConnectMessage(Peer origin, Host destination, Set<String> topics) {
        this(UUID.randomUUID(), origin, destination, topics);
    }


    public UUID getUuid() {
        return uuid;
    }

    public Peer getOrigin() {
        return origin;
    }

    public Host getDestination() {
        return destination;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public Set<String> getTopics() {
        return topics;
    }

    @Override
    public SignedMessageSerializer<? extends SignedProtoMessage> getSerializer() {
        return serializer;
    }
}
