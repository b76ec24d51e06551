/*
 * Network endpoint that extends Host with a UUID identifying the peer, so two processes on the
 * same address and port can still be told apart. A Peer gets either a fresh random UUID or a given
 * one. The serializer writes the Host encoding followed by the UUID, and rebuilds the Peer through
 * the private constructor that takes a Host and an ID. Against another Peer, equality needs both
 * the endpoint and the UUID to match; against a plain Host only the endpoint counts, which is why
 * the hash stays the Host's.
 */
package pt.unl.fct.di.novasys.babel.protocols.membership;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;

import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class Peer extends Host implements Cloneable {

    public static final int BYTES = 22;

    private final UUID peerID;

    public Peer(InetAddress address, int port) {
        super(address, port);
        // A random UUID is drawn here, so two Peers built this way from the same address and port
        // will differ and compare unequal.
        peerID = UUID.randomUUID();
    }

    public Peer(InetAddress address, int port, UUID peerID) {
        super(address, port);
        this.peerID = peerID;
    }


    private Peer(Host h, UUID peerID) {
        super(h.getAddress(), h.getPort());
        this.peerID = peerID;
    }

    private Peer(Host h) {
        super(h.getAddress(), h.getPort());
        this.peerID = UUID.randomUUID();
    }

    public UUID getPeerID(){
        return peerID;
    }

    @Override
    public String toString() {
        return peerID + " (" + super.toString() + ")";
    }

    @Override
    public boolean equals(Object other){
        if(other == this) return true;
        if(other instanceof Peer p) return super.equals(other) && peerID.equals(p.getPeerID());

        return other instanceof Host && super.equals(other);
    }

    /**
     * A Peer equals a plain Host with the same address and port, so the hash must be the Host's.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Orders peers by UUID alone, comparing the high 64 bits first and the low 64 bits only on a
     * tie, both as signed longs; address and port play no part, e.g. IDs with high halves 1 and 2
     * give a negative result whatever their low halves.
     */
    public int compareTo(Peer other) {
        int cmp = Long.compare(peerID.getMostSignificantBits(), other.peerID.getMostSignificantBits());
        if (cmp != 0) {
            return cmp;
        } else {
            return Long.compare(peerID.getLeastSignificantBits(), other.peerID.getLeastSignificantBits());
        }
    }

    public static ISerializer<Peer> serializer = new ISerializer<>() {
        @Override
        public void serialize(Peer peer, ByteBuf out) throws IOException {
            Host.serializer.serialize(((Host) peer), out);

            // The high half must be written before the low half, because deserialize reads the two
            // longs in that order into new UUID(most, least).
            out.writeLong(peer.peerID.getMostSignificantBits());
            out.writeLong(peer.peerID.getLeastSignificantBits());
        }

        @Override
        public Peer deserialize(ByteBuf in) throws IOException {
            Host h = Host.serializer.deserialize(in);
            UUID id = new UUID(in.readLong(), in.readLong());
            return new Peer(h, id);
        }
    };

    @Override
    public Peer clone() {
        // Builds a new Peer directly instead of calling super.clone, keeping address, port and the
        // same UUID so the copy equals the original.
        return new Peer(this.getAddress(), this.getPort(), this.peerID);
    }
}
