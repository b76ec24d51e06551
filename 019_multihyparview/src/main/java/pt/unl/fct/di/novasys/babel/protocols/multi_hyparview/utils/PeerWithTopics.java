/*
 * Wraps a peer's host and key with its topic set, a version, and a signature over host, topics and
 * version. Local changes go through addTopic or removeTopic, which install a new set, bump the
 * version and re-sign with the caller's profile. Remote copies arrive through the serializer and
 * are merged by update, which accepts only a higher version. deserialize does not check the
 * signature, so validateSignature is a separate step for the receiver.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import pt.unl.fct.di.novasys.babel.crypto.CryptoFunctions;
import pt.unl.fct.di.novasys.babel.crypto.Peer;
import pt.unl.fct.di.novasys.babel.crypto.PeerCryptoProfile;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A peer with the topics it subscribes to. The topics and a version number are signed with the
 * peer's own key, so a newer entry can only come from the peer itself. Equality stays that of
 * Host (address and port).
 */
public class PeerWithTopics extends Peer {

    public static final ISerializer<PeerWithTopics> serializer = new ISerializer<>() {
        @Override
        public void serialize(PeerWithTopics peer, ByteBuf out) throws IOException {
            // Peer.serializer goes first and carries the host and key; deserialize takes the key
            // from the Peer it reads back.
            Peer.serializer.serialize(peer, out);
            writeTopics(peer.topics, out);
            out.writeLong(peer.version);
            // The length prefix lets deserialize size the signature array before reading it.
            out.writeInt(peer.signature.length);
            out.writeBytes(peer.signature);
        }

        @Override
        public PeerWithTopics deserialize(ByteBuf in) throws IOException {
            Peer peer = Peer.serializer.deserialize(in);
            int n = in.readInt();
            // Each topic needs at least a four-byte length, so a count larger than the readable
            // bytes cannot fit. With 10 bytes left, n = 11 is rejected before any loop or
            // allocation.
            if (n < 0 || n > in.readableBytes())
                throw new IOException("Bad topic count " + n);
            // Duplicate names collapse in the set; signedBytes sorts again anyway, so the set type
            // does not change the checked bytes.
            Set<String> topics = new TreeSet<>();
            for (int i = 0; i < n; i++) {
                int len = in.readInt();
                // len is a UTF-8 byte count, not a character count, and is checked against the
                // bytes left before reading.
                if (len < 0 || len > in.readableBytes())
                    throw new IOException("Bad topic length " + len);
                topics.add(in.readCharSequence(len, StandardCharsets.UTF_8).toString());
            }
            long version = in.readLong();
            int sigLen = in.readInt();
            if (sigLen < 0 || sigLen > in.readableBytes())
                throw new IOException("Bad signature length " + sigLen);
            byte[] sig = new byte[sigLen];
            in.readBytes(sig);
            // The signature is kept unchecked here; validateSignature must run before the topics
            // are relied on.
            return new PeerWithTopics(peer, peer.getPublicKey(), topics, version, sig);
        }
    };

    private Set<String> topics;
    private long version;
    private byte[] signature;

    /**
     * Starts with no topics and signs that empty set at the given version, so a new entry carries
     * a valid signature at once.
     */
    public PeerWithTopics(PeerCryptoProfile profile, long version) {
        this(profile.getPeer(), profile.getPublicKey(), new TreeSet<>(), version, null);
        sign(profile);
    }

    /**
     * The topic set and signature array are taken as given, without copying.
     */
    private PeerWithTopics(Host host, PublicKey key, Set<String> topics, long version, byte[] signature) {
        super(host, key);
        this.topics = topics;
        this.version = version;
        this.signature = signature;
    }

    /**
     * The topic sets are replaced, never changed in place, so a set returned by getTopics keeps
     * the topics it had when it was taken.
     */
    public void addTopic(String topic, PeerCryptoProfile profile) {
        // Example: with topics {a} at version 3, addTopic("b") leaves the old {a} untouched,
        // installs {a, b}, sets version 4, and signs host, {a, b} and 4.
        Set<String> newTopics = new TreeSet<>(topics);
        newTopics.add(topic);
        topics = newTopics;
        // The version must rise before signing, so the signature covers the new version and update
        // on other nodes accepts it as newer.
        version++;
        sign(profile);
    }

    /**
     * Removing a topic that is not present still bumps the version and re-signs.
     */
    public void removeTopic(String topic, PeerCryptoProfile profile) {
        Set<String> newTopics = new TreeSet<>(topics);
        newTopics.remove(topic);
        topics = newTopics;
        version++;
        sign(profile);
    }

    public boolean hasTopic(String topic) {
        return topics.contains(topic);
    }

    public Set<String> getTopics() {
        return Collections.unmodifiableSet(topics);
    }

    public long getVersion() {
        return version;
    }

    /**
     * Takes the topics, version and signature of a newer entry of the same peer. Returns true if
     * it did.
     */
    public boolean update(PeerWithTopics newer) {
        // Only versions are compared. update does not check that newer is the same host or that
        // its signature is valid, so callers are expected to do both first. Equal or lower
        // versions are ignored, so an old entry cannot roll the topics back.
        if (newer.version <= version)
            return false;
        // Copied into a new set, so this entry does not share a set with newer.
        topics = new TreeSet<>(newer.topics);
        version = newer.version;
        // The signature array is shared with newer, not copied.
        signature = newer.signature;
        return true;
    }

    public void validateSignature() throws IOException, SignatureException, InvalidKeyException {
        // A null signature fails the same way as a wrong one. The bytes are rebuilt from the
        // current fields, so any change to host, topics or version without re-signing makes this
        // throw.
        if (signature == null || !CryptoFunctions.checkSignature(getPublicKey(), signature, signedBytes()))
            throw new SignatureException("Invalid signature for the topics of " + this);
    }

    private void sign(PeerCryptoProfile profile) {
        try {
            // Any IOException from building or signing the bytes is rethrown unchecked, so the
            // constructor, addTopic and removeTopic declare no checked exception.
            signature = profile.sign(signedBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] signedBytes() throws IOException {
        ByteBuf buf = Unpooled.buffer();
        // Host.serializer, not Peer.serializer, so the key is left out of the signed bytes; the
        // layout is host, then sorted topics, then version.
        Host.serializer.serialize(this, buf);
        writeTopics(topics, buf);
        buf.writeLong(version);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    private static void writeTopics(Set<String> topics, ByteBuf out) {
        // Sorted, so the same topics always give the same bytes.
        Set<String> sorted = new TreeSet<>(topics);
        out.writeInt(sorted.size());
        for (String t : sorted) {
            byte[] b = t.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.writeBytes(b);
        }
    }

    /**
     * Delegates to Peer, so two entries for one host with different topics or versions are equal
     * and hash alike. A set of peers therefore holds one entry per host, whatever its version.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + topics + "v" + version;
    }
}
