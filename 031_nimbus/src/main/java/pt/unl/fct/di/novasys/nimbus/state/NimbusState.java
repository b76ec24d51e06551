/*
 * Holds the local replica's identifier and exposes the host peer taken from it.
 */
package pt.unl.fct.di.novasys.nimbus.state;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class NimbusState {

    private ReplicaID replicaID;

    public NimbusState(ReplicaID replicaID) {
        this.replicaID = replicaID;
    }

    public ReplicaID getReplicaID() {
        return replicaID;
    }

    public Peer getHost() {
        return replicaID.getHost();
    }
}
