/*
 * Signed notice that the origin leaves a topic, relayed unchanged so the origin's certificate and
 * signature still check at every hop. The public constructor draws a random 16-byte id from a
 * UUID; the private one rebuilds a message with the id it received, so every relayed copy carries
 * the same id. The body is the id with its length, the origin, the topic, then the certificate.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.crypto.Certificate;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.PeerWithTopics;
import pt.unl.fct.di.novasys.network.data.Bytes;

/**
 * The origin leaves the topic. It is relayed unchanged through the topic's view, so it keeps the
 * origin's certificate and signature; the random id lets each node handle it once.
 */
public class LeaveMessage extends AuthenticatedMessage {

    public static final short MSG_CODE = 205;

    public static final SignedMessageSerializer<LeaveMessage> serializer = new SignedMessageSerializer<>() {
        @Override
        public void serializeBody(LeaveMessage msg, ByteBuf out) throws IOException {
            // The id carries its own length prefix, so deserializeBody can size the array before
            // reading it.
            out.writeInt(msg.messageId.length());
            out.writeBytes(msg.messageId.array());
            PeerWithTopics.serializer.serialize(msg.origin, out);
            writeString(msg.topic, out);
            writeCertificate(msg.certificate, out);
        }

        @Override
        public LeaveMessage deserializeBody(ByteBuf in) throws IOException {
            // readLength refuses a length beyond the readable bytes before the array is allocated.
            byte[] id = new byte[readLength(in)];
            in.readBytes(id);
            PeerWithTopics origin = PeerWithTopics.serializer.deserialize(in);
            String topic = readString(in);
            // The private constructor keeps the received id rather than drawing a new one, so
            // copies of the same leave stay recognisable as one message.
            return new LeaveMessage(Bytes.of(id), origin, topic, readCertificate(in));
        }
    };

    private final Bytes messageId;
    private final PeerWithTopics origin;
    private final String topic;

    public LeaveMessage(PeerWithTopics origin, String topic, Certificate certificate) {
        this(Bytes.of(uuidBytes(UUID.randomUUID())), origin, topic, certificate);
    }

    private LeaveMessage(Bytes messageId, PeerWithTopics origin, String topic, Certificate certificate) {
        super(MSG_CODE, certificate);
        this.messageId = messageId;
        this.origin = origin;
        this.topic = topic;
    }

    /**
     * Big-endian layout: hi fills bytes 0 to 7 and lo bytes 8 to 15. For i = 0 the shift is 56 and
     * takes the top byte; for i = 7 it is 0 and takes the lowest; the cast keeps the low eight
     * bits.
     */
    private static byte[] uuidBytes(UUID uuid) {
        byte[] b = new byte[16];
        long hi = uuid.getMostSignificantBits(), lo = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (hi >>> (56 - 8 * i));
            b[8 + i] = (byte) (lo >>> (56 - 8 * i));
        }
        return b;
    }

    public Bytes getMessageId() {
        return messageId;
    }

    public PeerWithTopics getOrigin() {
        return origin;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public SignedMessageSerializer<LeaveMessage> getSerializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return "LeaveMessage{topic=" + topic + ", origin=" + origin + "}";
    }
}
