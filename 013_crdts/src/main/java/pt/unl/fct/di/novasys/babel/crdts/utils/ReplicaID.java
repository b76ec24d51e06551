/*
 * Wraps a membership Peer as both a replica's identity and a value that CRDTs can store. Equality
 * and hashing come from the Peer, and the ordering is built from the raw address bytes and the
 * port. Its serializer writes only the Peer, so a caller that needs the REPLICA tag writes it
 * separately.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Arrays;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * A replica's identity is its Peer; it is also a value (tag REPLICA) that CRDTs can hold.
 * Replicas are ordered by address, then port, so every node ranks them alike.
 */
public class ReplicaID extends SerializableType {

    private final Peer peer;

    public ReplicaID(Peer peer) {
        super(DataTypes.REPLICA);
        this.peer = peer;
    }

    public Peer getHost() {
        return peer;
    }

    @Override
    public Peer getValue() {
        return peer;
    }

    @Override
    public ReplicaID copy() {
        // Builds the copy around peer.clone() rather than around the same Peer object.
        return new ReplicaID(peer.clone());
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not a ReplicaID.
        ReplicaID other = (ReplicaID) o;
        int cmp = Arrays.compareUnsigned(peer.getAddress().getAddress(), other.peer.getAddress().getAddress());
        if (cmp != 0)
            return cmp;
        cmp = Integer.compare(peer.getPort(), other.peer.getPort());
        if (cmp != 0)
            return cmp;
        // Reached only when address and port are both the same; the Peer's own ordering breaks the
        // tie.
        return peer.compareTo(other.peer);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ReplicaID))
            return false;
        return peer.equals(((ReplicaID) o).getHost());
    }

    @Override
    public int hashCode() {
        return peer.hashCode();
    }

    @Override
    public String toString() {
        return peer.toString();
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    /**
     * The wire form is the Peer's encoding with nothing added.
     */
    public static ISerializer<ReplicaID> serializer = new ISerializer<ReplicaID>() {

        @Override
        public void serialize(ReplicaID replicaID, ByteBuf out) throws IOException {
            Peer.serializer.serialize(replicaID.peer, out);
        }

        @Override
        public ReplicaID deserialize(ByteBuf in) throws IOException {
            return new ReplicaID(Peer.serializer.deserialize(in));
        }
    };
}
