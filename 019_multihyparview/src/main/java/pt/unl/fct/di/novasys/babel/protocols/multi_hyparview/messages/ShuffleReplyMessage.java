/*
 * Carries a shuffle reply: the replier's origin entry, a peer sample, the sequence number of the
 * shuffle being answered, and a certificate. Its body has the same layout as ShuffleMessage's
 * (origin, sample, sequence number, certificate), so the message code is what tells the two apart.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crypto.Certificate;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.PeerWithTopics;

/**
 * Answers a shuffle with a sample of the replier's passive view.
 */
public class ShuffleReplyMessage extends AuthenticatedMessage {

    /**
     * Differs from ShuffleMessage's 209, so each body is decoded by its own serializer.
     */
    public static final short MSG_CODE = 210;

    public static final SignedMessageSerializer<ShuffleReplyMessage> serializer = new SignedMessageSerializer<>() {
        @Override
        public void serializeBody(ShuffleReplyMessage msg, ByteBuf out) throws IOException {
            PeerWithTopics.serializer.serialize(msg.origin, out);
            writePeers(msg.sample, out);
            // Written between the sample and the certificate; deserializeBody depends on this
            // order.
            out.writeShort(msg.seqNum);
            writeCertificate(msg.certificate, out);
        }

        @Override
        public ShuffleReplyMessage deserializeBody(ByteBuf in) throws IOException {
            PeerWithTopics origin = PeerWithTopics.serializer.deserialize(in);
            Set<PeerWithTopics> sample = readPeers(in);
            short seq = in.readShort();
            // The certificate comes last, as in serializeBody.
            return new ShuffleReplyMessage(origin, sample, seq, readCertificate(in));
        }
    };

    private final PeerWithTopics origin;
    private final Set<PeerWithTopics> sample;
    private final short seqNum;

    public ShuffleReplyMessage(PeerWithTopics origin, Set<PeerWithTopics> sample, short seqNum, Certificate certificate) {
        super(MSG_CODE, certificate);
        this.origin = origin;
        // The set is stored, not copied, so removals a receiver makes through getSample change
        // this message's sample.
        this.sample = sample;
        this.seqNum = seqNum;
    }

    public PeerWithTopics getOrigin() {
        return origin;
    }

    public short getSeqNum() {
        return seqNum;
    }

    @Override
    public SignedMessageSerializer<ShuffleReplyMessage> getSerializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return "ShuffleReplyMessage{origin=" + origin + ", seq=" + seqNum + ", sample=" + sample + "}";
    }

    /**
     * The sample itself; the receiver removes from it the peers it does not take.
     */
    public Set<PeerWithTopics> getSample() {
        return sample;
    }
}
