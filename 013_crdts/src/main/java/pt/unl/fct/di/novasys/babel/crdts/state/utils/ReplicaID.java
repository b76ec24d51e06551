/*
 * Wraps a membership Peer as a replica identifier and hands ordering, equality, hashing, text and
 * wire format to that Peer, so two ReplicaIDs match exactly when their peers do.
 */
package pt.unl.fct.di.novasys.babel.crdts.state.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;

public class ReplicaID implements Comparable<ReplicaID> {

    private Peer peer;

    public ReplicaID(Peer peer){
        this.peer = peer;
    }

    public Peer getHost() {
        return peer;
    }
    public UUID getReplicaID() {
        return peer.getPeerID();
    }
    public InetAddress getAddress() {
        return peer.getAddress();
    }
    public int getHostPort() {
        return peer.getPort();
    }

    @Override
    public int compareTo(ReplicaID o) {
        // Order follows the Peer ordering, so replicas sort as their peers would; a null argument
        // throws NullPointerException.
        return peer.compareTo(o.peer);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if(!(o instanceof ReplicaID))
            return false;
        // Uses instanceof, so subclass instances can compare equal when they wrap an equal Peer.
        return peer.equals(((ReplicaID)o).getHost());
    }

    @Override
    public int hashCode() {
        return peer.hashCode();
    }

    @Override
    public String toString(){
        return peer.toString();
    }

    /**
     * Writes only the Peer's bytes with no extra framing, so the reader must use this same Peer
     * layout.
     */
    public static ISerializer<ReplicaID> serializer = new ISerializer<ReplicaID>() {

        @Override
        public void serialize(ReplicaID replicaID, ByteBuf out) throws IOException {
            Peer.serializer.serialize(replicaID.peer, out);
        }

        @Override
        public ReplicaID deserialize(ByteBuf in) throws IOException {
            Peer peer = Peer.serializer.deserialize(in);
            return new ReplicaID(peer);
        }
    };
}
