/*
 * Signed answer to a join, telling the joiner that the origin is subscribed to the topic. The body
 * is the topic, the certificate, then the origin peer with its topics, and deserializeBody reads
 * them back in that same order. A receiver can check it with verify against the CA key, which
 * needs the certificate to be present.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crypto.Certificate;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.PeerWithTopics;

/**
 * Answers a join: the origin is subscribed to the topic.
 */
public class JoinReplyMessage extends AuthenticatedMessage {

    public static final short MSG_CODE = 204;

    public static final SignedMessageSerializer<JoinReplyMessage> serializer = new SignedMessageSerializer<>() {
        @Override
        public void serializeBody(JoinReplyMessage msg, ByteBuf out) throws IOException {
            writeString(msg.topic, out);
            writeCertificate(msg.certificate, out);
            // The origin goes last, after the certificate, so its length-prefixed certificate
            // slice is already consumed when the origin is decoded.
            PeerWithTopics.serializer.serialize(msg.origin, out);
        }

        @Override
        public JoinReplyMessage deserializeBody(ByteBuf in) throws IOException {
            String topic = readString(in);
            // Held in a local so the certificate is read before the origin; Java evaluates
            // constructor arguments left to right, which keeps the origin read last.
            Certificate cert = readCertificate(in);
            return new JoinReplyMessage(topic, cert, PeerWithTopics.serializer.deserialize(in));
        }
    };

    private final String topic;
    private final PeerWithTopics origin;

    public JoinReplyMessage(String topic, Certificate certificate, PeerWithTopics origin) {
        super(MSG_CODE, certificate);
        this.topic = topic;
        this.origin = origin;
    }

    public String getTopic() {
        return topic;
    }

    public PeerWithTopics getOrigin() {
        return origin;
    }

    @Override
    public SignedMessageSerializer<JoinReplyMessage> getSerializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return "JoinReplyMessage{topic=" + topic + ", origin=" + origin + "}";
    }
}
