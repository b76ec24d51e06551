/*
 * Pairs a node's signing identity bytes with its network address, with value equality over both.
 * Its serializer writes the identity with a length prefix, before the host.
 */
package pt.unl.fct.di.novasys.babel.protocols.secure.membership;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A node's address together with its identity, the encoded public key its messages are signed
 * with. Two Peers are equal when both the identity bytes and the host are equal.
 */
public class Peer {

    /**
     * Stored and returned as the same array rather than a copy, so it must not be changed while
     * the Peer sits in a hash-based set or map.
     */
    private final byte[] identity;
    private final Host host;

    public Peer(byte[] identity, Host host) {
        this.identity = identity;
        this.host = host;
    }

    public byte[] getIdentity() {
        return identity;
    }

    public Host getHost() {
        return host;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Peer other)) return false;
        return Arrays.equals(identity, other.identity) && Objects.equals(host, other.host);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with equals when two identity arrays are
        // distinct objects but hold equal bytes.
        return 31 * Arrays.hashCode(identity) + Objects.hashCode(host);
    }

    @Override
    public String toString() {
        return "Peer{host=" + host + ", identity=" + Arrays.hashCode(identity) + "}";
    }

    public static final ISerializer<Peer> serializer = new ISerializer<>() {
        @Override
        public void serialize(Peer peer, ByteBuf out) throws IOException {
            // The reader takes this as an unsigned short, so identities must be at most 65535
            // bytes long.
            out.writeShort(peer.identity.length);
            out.writeBytes(peer.identity);
            Host.serializer.serialize(peer.host, out);
        }

        @Override
        public Peer deserialize(ByteBuf in) throws IOException {
            int length = in.readUnsignedShort();
            // Checks the claimed length against the bytes left before allocating the array, so a
            // length of 91 with 60 readable bytes throws.
            if (length > in.readableBytes())
                throw new IOException("Invalid identity length: " + length);
            byte[] identity = new byte[length];
            in.readBytes(identity);
            return new Peer(identity, Host.serializer.deserialize(in));
        }
    };
}
