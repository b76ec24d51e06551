/*
 * Defines a signed message with the same body as ConnectMessage (a UUID, the sending Peer, a
 * destination Host and a set of topic names) but under its own message code, 355. The static
 * serializer writes the fields in a fixed order and reads them back in the same order, handing the
 * decoded UUID to the private constructor.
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

public class DisconnectMessage extends SignedProtoMessage {

    public static final short MSG_CODE = 355;

    public static final SignedMessageSerializer<DisconnectMessage> serializer = new SignedMessageSerializer<DisconnectMessage>() {
        @Override
        public void serializeBody(DisconnectMessage message, ByteBuf byteBuf) throws IOException {
            // The UUID travels as two longs, high bits first, 16 bytes in all, ahead of the peer,
            // the host and the topic set.
            byteBuf.writeLong(message.uuid.getMostSignificantBits());
            byteBuf.writeLong(message.uuid.getLeastSignificantBits());
            Peer.serializer.serialize(message.origin, byteBuf);
            Host.serializer.serialize(message.destination, byteBuf);
            setSerializer(stringSerializer).serialize(message.topics, byteBuf);
        }

        @Override
        public DisconnectMessage deserializeBody(ByteBuf byteBuf) throws IOException {
            // Reads must mirror serializeBody exactly: two longs, Peer, Host, then the string set.
            // Any reordering misaligns every later field.
            var uMostSignificant = byteBuf.readLong();
            var uLeastSignificant = byteBuf.readLong();
            var u = new UUID(uMostSignificant, uLeastSignificant);
            var o = Peer.serializer.deserialize(byteBuf);
            var d = Host.serializer.deserialize(byteBuf);
            Set<String> t = setSerializer(stringSerializer).deserialize(byteBuf);

            return new DisconnectMessage(u, o, d, t);
        }
    };

    private final UUID uuid;
    private final Peer origin;
    private final Host destination;
    private final Set<String> topics;

    /**
     * Private, so only the serializer can set the UUID; outside code always gets a random one
     * through the public constructor.
     */
    private DisconnectMessage(UUID uuid, Peer origin, Host destination, Set<String> topics) {
        super(MSG_CODE);
        this.uuid = uuid;
        this.origin = origin;
        this.destination = destination;
        this.topics = topics;
    }

    public DisconnectMessage(Peer origin, Host destination, Set<String> topics) {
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
     * Returns the stored set reference, not a copy.
     */
    public Set<String> getTopics() {
        return topics;
    }

    @Override
    public SignedMessageSerializer<? extends SignedProtoMessage> getSerializer() {
        return serializer;
    }
}
