/*
 * Defines a signed reply carrying the sending Peer and a map from topic name to a set of server
 * Hosts, with a static serializer for the body. The map is encoded with a nested serializer built
 * from mapSerializer, stringSerializer and setSerializer over Host.serializer. deserializeBody
 * builds the same composition to read the map back after the Peer.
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

import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.mapSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.setSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.stringSerializer;

public class ServerListReplyMessage extends SignedProtoMessage {

    public static final short MSG_CODE = 352;

    public static final SignedMessageSerializer<ServerListReplyMessage> serializer = new SignedMessageSerializer<ServerListReplyMessage>() {
        @Override
        public void serializeBody(ServerListReplyMessage message, ByteBuf buf) throws IOException {
            Peer.serializer.serialize(message.origin, buf);
            // The nested serializer is rebuilt on every call rather than kept in a field. Both
            // directions must use the same key and value serializers or the map will not decode.
            mapSerializer(stringSerializer, setSerializer(Host.serializer)).serialize(message.servers, buf);
        }

        @Override
        public ServerListReplyMessage deserializeBody(ByteBuf buf) throws IOException {
            var o = Peer.serializer.deserialize(buf);
            Map<String, Set<Host>> s = mapSerializer(stringSerializer, setSerializer(Host.serializer)).deserialize(buf);
            return new ServerListReplyMessage(o, s);
        }
    };

    private final Peer origin;
    private final Map<String, Set<Host>> servers;

    /**
     * Fields are assigned in a different order from the parameters, which has no effect since both
     * are plain assignments.
     */
    public ServerListReplyMessage(Peer origin, Map<String, Set<Host>> servers) {
        super(MSG_CODE);
        this.servers = servers;
        this.origin = origin;
    }

    public Peer getOrigin() {
        return origin;
    }

    public Map<String, Set<Host>> getServers() {
        return servers;
    }

    @Override
    public SignedMessageSerializer<? extends SignedProtoMessage> getSerializer() {
        return serializer;
    }
}
