/*
 * Signed notice that the sender has dropped the receiver from its active view for one topic. The
 * body is the topic followed by the sender's certificate, written and read through the helpers
 * inherited from AuthenticatedMessage.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crypto.Certificate;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;

/**
 * The sender dropped the receiver from its active view of the topic.
 */
public class DisconnectMessage extends AuthenticatedMessage {

    public static final short MSG_CODE = 201;

    /**
     * serializeBody and deserializeBody must keep the same field order: topic first, then the
     * certificate.
     */
    public static final SignedMessageSerializer<DisconnectMessage> serializer = new SignedMessageSerializer<>() {
        @Override
        public void serializeBody(DisconnectMessage msg, ByteBuf out) throws IOException {
            writeString(msg.topic, out);
            writeCertificate(msg.certificate, out);
        }

        @Override
        public DisconnectMessage deserializeBody(ByteBuf in) throws IOException {
            String topic = readString(in);
            // The certificate read here may be null when the sender wrote a zero length; verify on
            // such a message throws.
            return new DisconnectMessage(topic, readCertificate(in));
        }
    };

    private final String topic;

    public DisconnectMessage(String topic, Certificate certificate) {
        super(MSG_CODE, certificate);
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public SignedMessageSerializer<DisconnectMessage> getSerializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return "DisconnectMessage{topic=" + topic + "}";
    }
}
