/*
 * Wraps a GenericMetadataState and exposes its version vector, tombstone, access and replication
 * policies, owner, and its authorized and replica collections through read-only getters. Both
 * persist forms leave the encoding to the state, and unpersist wraps whatever
 * GenericMetadataState.unpersist reads, so the byte layout is defined by that type.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.structures;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;

public class PersistentConfig {

    /**
     * Protected so that subclasses can reach the wrapped state; each getter reads from it at call
     * time.
     */
    protected GenericMetadataState state;

    public PersistentConfig(GenericMetadataState state) {
        this.state = state;
    }

    public VersionVector getVersionVector() {
        return this.state.getVersionVector();
    }

    public Timestamp getTombstone() {
        return this.state.getTombstone();
    }

    public NimbusAccessPolicies getAccessPolicy() {
        return this.state.getAccessPolicy();
    }

    public NimbusReplicationAccessPolicies getReplicationPolicy() {
        return this.state.getReplicationPolicy();
    }

    public ReplicaID getOwner() {
        return this.state.getOwner();
    }

    public Collection<SerializableType> getAuthorized() {
        return this.state.getAuthorized();
    }

    public Collection<SerializableType> getReplicas() {
        return this.state.getReplicas();
    }

    public static void persist(DataOutput out, GenericMetadataState state) throws IOException {
        state.persist(out);
    }

    /**
     * Writes the same bytes as the static form, which unpersist reads back.
     */
    public void persist(DataOutput out) throws IOException {
        PersistentConfig.persist(out, state);
    }

    public static PersistentConfig unpersist(DataInput in) throws IOException {
        return new PersistentConfig(GenericMetadataState.unpersist(in));
    }
}
