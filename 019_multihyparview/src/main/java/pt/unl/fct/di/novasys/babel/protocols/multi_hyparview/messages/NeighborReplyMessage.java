/*
 * Signed answer to a neighbor request, mapping each requested topic to accepted (true) or refused
 * (false). The body is the map as a count followed by topic and flag pairs, then the certificate,
 * then the origin peer. Entries are written in topic order, so equal maps encode to equal bytes
 * whatever map type the caller used.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import pt.unl.fct.di.novasys.babel.crypto.Certificate;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.PeerWithTopics;

/**
 * Accepts (true) or refuses (false) a neighbor request, per topic.
 */
public class NeighborReplyMessage extends AuthenticatedMessage {

    public static final short MSG_CODE = 206;

    public static final SignedMessageSerializer<NeighborReplyMessage> serializer = new SignedMessageSerializer<>() {
        @Override
        public void serializeBody(NeighborReplyMessage msg, ByteBuf out) throws IOException {
            // The TreeMap sorts by topic, e.g. {b=true, a=false} is written as a then b.
            Map<String, Boolean> sorted = new TreeMap<>(msg.replies);
            out.writeInt(sorted.size());
            for (var e : sorted.entrySet()) {
                writeString(e.getKey(), out);
                // Each value is unboxed for writeBoolean, so the map must hold no null flags.
                out.writeBoolean(e.getValue());
            }
            writeCertificate(msg.certificate, out);
            PeerWithTopics.serializer.serialize(msg.origin, out);
        }

        @Override
        public NeighborReplyMessage deserializeBody(ByteBuf in) throws IOException {
            int n = readLength(in);
            // A topic repeated on the wire collapses into one entry, with the last flag read
            // winning.
            Map<String, Boolean> replies = new HashMap<>();
            for (int i = 0; i < n; i++)
                replies.put(readString(in), in.readBoolean());
            Certificate cert = readCertificate(in);
            return new NeighborReplyMessage(replies, cert, PeerWithTopics.serializer.deserialize(in));
        }
    };

    private final Map<String, Boolean> replies;
    private final PeerWithTopics origin;

    public NeighborReplyMessage(Map<String, Boolean> replies, Certificate certificate, PeerWithTopics origin) {
        super(MSG_CODE, certificate);
        this.replies = replies;
        this.origin = origin;
    }

    public Map<String, Boolean> getReplies() {
        return replies;
    }

    public PeerWithTopics getOrigin() {
        return origin;
    }

    @Override
    public SignedMessageSerializer<NeighborReplyMessage> getSerializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return "NeighborReplyMessage{replies=" + replies + ", origin=" + origin + "}";
    }
}
