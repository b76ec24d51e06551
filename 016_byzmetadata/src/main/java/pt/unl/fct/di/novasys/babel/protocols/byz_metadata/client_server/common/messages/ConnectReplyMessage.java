/*
 * Defines a signed reply carrying the sending Peer, a set of topic names and a long nonce, with a
 * static serializer for its body. The body layout is origin, then the topic set, then the nonce as
 * an 8-byte long, and deserializeBody must read them in that exact order. Unlike ConnectMessage,
 * it has no UUID and a single public constructor.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crypto.Peer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;

import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.setSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.stringSerializer;

public class ConnectReplyMessage extends SignedProtoMessage {

    public static final short MSG_CODE = 354;

    public static final SignedMessageSerializer<ConnectReplyMessage> serializer = new SignedMessageSerializer<ConnectReplyMessage>() {
        @Override
        public void serializeBody(ConnectReplyMessage message, ByteBuf byteBuf) throws IOException {
            Peer.serializer.serialize(message.origin, byteBuf);
            setSerializer(stringSerializer).serialize(message.disconnectedTopics, byteBuf);
            // The nonce is written last, so any field added to the body must go on the same side
            // of it in both serializeBody and deserializeBody.
            byteBuf.writeLong(message.nonce);
        }

        @Override
        public ConnectReplyMessage deserializeBody(ByteBuf byteBuf) throws IOException {
            var o = Peer.serializer.deserialize(byteBuf);
            Set<String> dT = setSerializer(stringSerializer).deserialize(byteBuf);
            long n = byteBuf.readLong();

            return new ConnectReplyMessage(o, dT, n);
        }
    };

    private final Peer origin;
    private final Set<String> disconnectedTopics;
    private final long nonce;

    /**
     * Used both by callers and by deserializeBody. Nothing here checks the nonce or the set; they
     * are stored as given.
     */
    public ConnectReplyMessage(Peer origin, Set<String> disconnectedTopics, long nonce) {
        super(MSG_CODE);
        this.origin = origin;
        this.disconnectedTopics = disconnectedTopics;
        this.nonce = nonce;
    }

    public Peer getOrigin() {
        return origin;
    }

    public Set<String> getDisconnectedTopics() {
        return disconnectedTopics;
    }

    public long getNonce() {
        return nonce;
    }

    @Override
    public SignedMessageSerializer<? extends SignedProtoMessage> getSerializer() {
        return serializer;
    }
}
