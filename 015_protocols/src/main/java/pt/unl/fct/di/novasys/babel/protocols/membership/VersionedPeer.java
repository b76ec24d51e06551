package pt.unl.fct.di.novasys.babel.protocols.membership;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;

import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A Peer whose announcements carry a version: a newer version of the same peer ID supersedes an
 * older one. Equality and hashing are those of Peer, so the version does not take part in them.
 */
public class VersionedPeer extends Peer {

    private long version;

    public VersionedPeer(InetAddress address, int port, UUID peerID, long version) {
        super(address, port, peerID);
        this.version = version;
    }

    /**
     * A new peer ID is minted for the host, at version 0.
     */
    public static VersionedPeer fromHost(Host h) {
        return new VersionedPeer(h.getAddress(), h.getPort(), UUID.randomUUID(), 0);
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void incrementVersion() {
        version++;
    }

    /**
     * Moves the version past v, so this peer's next announcement outranks one made at v.
     */
    public void incrementVersion(long v) {
        version = Math.max(version, v) + 1;
    }

    @Override
    public VersionedPeer clone() {
        return new VersionedPeer(getAddress(), getPort(), getPeerID(), version);
    }

    @Override
    public String toString() {
        return super.toString() + " v" + version;
    }

    public static ISerializer<VersionedPeer> serializer = new ISerializer<>() {
        @Override
        public void serialize(VersionedPeer peer, ByteBuf out) throws IOException {
            Peer.serializer.serialize(peer, out);
            out.writeLong(peer.version);
        }

        @Override
        public VersionedPeer deserialize(ByteBuf in) throws IOException {
            Peer p = Peer.serializer.deserialize(in);
            return new VersionedPeer(p.getAddress(), p.getPort(), p.getPeerID(), in.readLong());
        }
    };
}
