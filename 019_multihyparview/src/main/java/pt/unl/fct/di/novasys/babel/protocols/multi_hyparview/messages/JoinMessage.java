/*
 * Request, broadcast through the global protocol, asking a topic's subscribers to make themselves
 * known; it travels without a certificate. The body has the same layout as DisconnectMessage's,
 * topic then certificate, and the certificate slot written here is always the zero-length null
 * marker.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;

/**
 * Asks the nodes subscribed to a topic to make themselves known. It is broadcast through the
 * global protocol unsigned and without a certificate.
 */
public class JoinMessage extends AuthenticatedMessage {

    public static final short MSG_CODE = 203;

    public static final SignedMessageSerializer<JoinMessage> serializer = new SignedMessageSerializer<>() {
        @Override
        public void serializeBody(JoinMessage msg, ByteBuf out) throws IOException {
            writeString(msg.topic, out);
            writeCertificate(msg.certificate, out);
        }

        @Override
        public JoinMessage deserializeBody(ByteBuf in) throws IOException {
            String topic = readString(in);
            // Any certificate in the body is read only to consume its bytes and is then dropped,
            // so the rebuilt message always has none and verify on it throws
            // NoSignaturePresentException.
            readCertificate(in);
            return new JoinMessage(topic);
        }
    };

    private final String topic;

    public JoinMessage(String topic) {
        // A null certificate makes writeCertificate emit just a zero length.
        super(MSG_CODE, null);
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public SignedMessageSerializer<JoinMessage> getSerializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return "JoinMessage{topic=" + topic + "}";
    }
}
