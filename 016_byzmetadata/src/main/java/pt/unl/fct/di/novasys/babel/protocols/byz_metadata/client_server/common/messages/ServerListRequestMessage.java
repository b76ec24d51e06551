/*
 * Defines a signed request carrying the sending Peer, a map from topic name to an Integer count
 * and a map from topic name to a set of Hosts, with a static serializer for the body. The body is
 * written as Peer, then the count map, then the host-set map, and deserializeBody reads them in
 * that same order with matching nested serializers. It uses code 351, the lowest of the message
 * codes 351 to 355 shown alongside it.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crypto.Peer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.network.data.Host;

import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.integerSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.mapSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.setSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.stringSerializer;

public class ServerListRequestMessage extends SignedProtoMessage {

    public static final short MSG_CODE = 351;

    public static final SignedMessageSerializer<ServerListRequestMessage> serializer = new SignedMessageSerializer<ServerListRequestMessage>() {
        @Override
        public void serializeBody(ServerListRequestMessage message, ByteBuf byteBuf) throws IOException {
            Peer.serializer.serialize(message.origin, byteBuf);
            // Both maps are keyed by topic string. The first pairs each key with an Integer via
            // integerSerializer, and the second with a set of Hosts, matching the value type of
            // ServerListReplyMessage.servers.
            mapSerializer(stringSerializer, integerSerializer).serialize(message.neededServers, byteBuf);
            mapSerializer(stringSerializer, setSerializer(Host.serializer)).serialize(message.alreadyConnectedServers, byteBuf);
        }

        @Override
        public ServerListRequestMessage deserializeBody(ByteBuf byteBuf) throws IOException {
            var o = Peer.serializer.deserialize(byteBuf);
            Map<String, Integer> nS = mapSerializer(stringSerializer, integerSerializer).deserialize(byteBuf);
            Map<String, Set<Host>> aCS = mapSerializer(stringSerializer, setSerializer(Host.serializer)).deserialize(byteBuf);
            return new ServerListRequestMessage(o, nS, aCS);
        }
    };


    private final Peer origin;
    private final Map<String, Integer> neededServers;
    private final Map<String, Set<Host>> alreadyConnectedServers;

    /**
     * All three arguments are stored as given, with no copying or null checks.
     */
    public ServerListRequestMessage(Peer origin, Map<String, Integer> neededServers, Map<String, Set<Host>> alreadyConnectedServers) {
        super(MSG_CODE);

        this.origin = origin;
        this.neededServers = neededServers;
        this.alreadyConnectedServers = alreadyConnectedServers;
    }

    public Peer getOrigin() {
        return origin;
    }

    public Map<String, Integer> getNeededServers() {
        return neededServers;
    }

    /**
     * Returns the stored map itself, so its sets are shared with the caller.
     */
    public Map<String, Set<Host>> getAlreadyConnectedServers() {
        return alreadyConnectedServers;
    }

    @Override
    public SignedMessageSerializer<? extends SignedProtoMessage> getSerializer() {
        return serializer;
    }
}
