/*
 * A signed gossip message for eager-push broadcast. It carries the origin's host, a creation
 * timestamp, a payload and a protocol id, plus a hop count that relays may change. The public
 * constructor copies its inputs and signs as the origin. The serializer writes the hop count, then
 * the section built by serializeToBeSignedBytes (id, origin peer, timestamp, payload, protocol
 * id), then the signature. Deserialize reads these back in the same order and keeps the received
 * signature. Clones share the payload array with the original.
 */
package pt.unl.fct.di.novasys.babel.protocols.eagerpush.messages;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.sql.Timestamp;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.protocols.secure.dissemination.messages.SignedIdentifiableProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.secure.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.secure.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class GossipMessage extends SignedIdentifiableProtoMessage implements Cloneable {
    private static final Logger logger = LogManager.getLogger(GossipMessage.class);
    public static final short MSG_CODE = 1651;

    // Immutable fields
    private final Timestamp timestamp;
    private final Host originHost;
    private final byte[] payload;

    // Mutable fields
    private short hopCount;
    private short protoId;

    public GossipMessage(Timestamp timestamp, Peer origin, byte[] payload, short protoId)
            throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnrecoverableEntryException {
        super(MSG_CODE, origin.getIdentity());

        // Rebuilds the timestamp through its Instant, so later changes to the caller's Timestamp
        // object do not reach this message.
        this.timestamp = Timestamp.from(timestamp.toInstant());
        this.originHost = origin.getHost();
        this.payload = payload.clone();
        this.hopCount = 0;
        this.protoId = protoId;

        // Runs after every field is assigned, so the values that serializeToBeSignedBytes writes
        // are already in place.
        signAs(origin.getIdentity());
    }

    /**
     * Called only by deserialize. It takes the payload array as given and keeps the received
     * signature instead of signing again.
     */
    private GossipMessage(UUID msgId, long timestamp, Peer origin, byte[] payload,
                          short hopCount, short protoId, byte[] signature) {
        super(MSG_CODE, msgId, origin.getIdentity(), signature);

        this.timestamp = new Timestamp(timestamp);
        this.originHost = origin.getHost();
        this.payload = payload;
        this.hopCount = hopCount;
        this.protoId = protoId;
    }

    /**
     * Backs clone. The primitive hop count and protocol id are copied, so changing them on a clone
     * leaves the original unchanged. The timestamp, host and payload objects are shared with m.
     */
    private GossipMessage(GossipMessage m) {
        super(MSG_CODE, m.mid, m.getSignerIdentity(), m.getSignature());

        this.timestamp = m.timestamp;
        this.originHost = m.originHost;
        this.payload = m.payload;
        this.hopCount = m.hopCount;
        this.protoId = m.protoId;
    }

    public BroadcastDelivery generateDeliveryNotification(short sourceProtoID)
            throws IllegalStateException {
        // Returns copies of the payload and timestamp, so whoever receives the notification cannot
        // change this message's data.
        return new BroadcastDelivery(getOrigin(), payload.clone(), new Timestamp(timestamp.getTime()));
    }

    @Override
    public GossipMessage clone() {
        return new GossipMessage(this);
    }

    public Peer getOrigin() throws IllegalStateException {
        return new Peer(getSignerIdentity(), originHost);
    }

    public short getHopCount() {
        return hopCount;
    }

    public void setHopCount(short hopCount) {
        this.hopCount = hopCount;
    }

    public short getProtoId() {
        return protoId;
    }

    public void setProtoId(short protoID) {
        this.protoId = protoID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Host getOriginHost() {
        return originHost;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Pre-increments and returns the new count: a count of 3 becomes 4 and 4 is returned. At 32767
     * the short wraps to -32768.
     */
    public short incrementHopCount() {
        return ++hopCount;
    }

    /**
     * Initial capacity for the heap buffer: the identity length, 16 bytes for the UUID, then fixed
     * allowances and the payload length. Unpooled buffers grow when written past this size.
     */
    private int getToBeSignedSize() {
        // TODO do more accurate tally
        return getSignerIdentity().length + 16 + 2 + 24 + payload.length + 2;
    }

    public byte[] getToBeSignedBytes() {
        try {
            ByteBuf unsignedBuf = Unpooled.buffer(getToBeSignedSize());
            logger.trace("getToBeSignedBytes(): created ByteBuf with capacity {}", unsignedBuf.capacity());

            serializeToBeSignedBytes(unsignedBuf);

            logger.trace("getToBeSignedBytes(): ByteBuf final writer index was {}", unsignedBuf.writerIndex());

            return unsignedBuf.array();
        } catch (IOException e) {
            // Writes to a heap ByteBuf are not expected to raise IOException, so one is rethrown
            // as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * Must match the read order in deserialize after the hop count. getTime gives milliseconds, so
     * sub-millisecond precision of the timestamp is not written.
     */
    public void serializeToBeSignedBytes(ByteBuf out) throws IOException {
        out.writeLong(mid.getMostSignificantBits())
                .writeLong(mid.getLeastSignificantBits());

        Peer.serializer.serialize(getOrigin(), out);

        out.writeLong(timestamp.getTime())
                .writeInt(payload.length)
                .writeBytes(payload)
                .writeShort(protoId);
    }

    public static final ISerializer<GossipMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(GossipMessage msg, ByteBuf out) throws IOException {
            // The wire format ends with a signature length and bytes, so an unsigned message
            // cannot be written.
            if (msg.getSignature() == null)
                throw new IllegalStateException("Message not signed");

            // The hop count lies outside the signed section, so relays can change it without
            // re-signing.
            out.writeShort(msg.hopCount);
            msg.serializeToBeSignedBytes(out);

            byte[] signature = msg.getSignature();
            out.writeShort(signature.length)
                    .writeBytes(signature);
        }

        @Override
        public GossipMessage deserialize(ByteBuf in) throws IOException {
            short hopCount = in.readShort();

            UUID mid = new UUID(in.readLong(), in.readLong());

            Peer origin = Peer.serializer.deserialize(in);

            long timestamp = in.readLong();
            // Rejects a negative length or one larger than the remaining bytes before allocating.
            // For example, a length of 1000 with 20 readable bytes throws IOException.
            byte[] payload = new byte[checkedLength(in.readInt(), in)];
            in.readBytes(payload);

            short protoID = in.readShort();

            // The short length is widened with its sign, so a wire value above 32767 arrives
            // negative and is rejected by checkedLength.
            byte[] signature = new byte[checkedLength(in.readShort(), in)];
            in.readBytes(signature);

            return new GossipMessage(mid, timestamp, origin, payload, hopCount, protoID, signature);
        }
    };

    private static int checkedLength(int length, ByteBuf in) throws IOException {
        if (length < 0 || length > in.readableBytes())
            throw new IOException("Invalid field length: " + length);
        return length;
    }

    @Override
    public String toString() {
        return "GosipMessage{" +
                "origin=" + getOrigin() +
                ", mid=" + mid.toString() +
                ", timestamp=" + timestamp +
                ", payload size=" + payload.length +
                ", hopCount=" + hopCount +
                ", protoID=" + protoId +
                "}";
    }
}
