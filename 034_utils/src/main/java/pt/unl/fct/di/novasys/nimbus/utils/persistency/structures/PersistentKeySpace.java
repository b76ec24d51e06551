/*
 * Wraps a keyspace's NimbusKeyspaceMetadata, exposing its ID, policies, authorized and replica
 * sets, tombstone, version vector and owner. persist goes through the static serialize, which
 * leaves the encoding to the metadata. unpersist rebuilds an instance from what
 * NimbusKeyspaceMetadata.unpersist reads, and KeyspacePersistencyManager.readMetadata uses it to
 * load a keyspace's metadata file. Identity rests on the keyspace ID alone.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.structures;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataSet;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;

public class PersistentKeySpace {

    private NimbusKeyspaceMetadata state;

    public PersistentKeySpace(NimbusKeyspaceMetadata metadata) {
        this.state = metadata;
    }

    public String getKeySpaceID() {
        return this.state.getKeySpaceID();
    }

    public NimbusAccessPolicies getAccessPolicy() {
        return this.state.getAccessPolicy();
    }

    public NimbusReplicationAccessPolicies getReplicationPolicy() {
        return this.state.getReplicationPolicy();
    }

    public MetadataSet getAuthorized() {
        return this.state.getAuthorizedSet();
    }

    public MetadataSet getReplicas() {
        return this.state.getReplicasSet();
    }

    public Timestamp getTombstone() {
        return this.state.getTombstone();
    }

    public VersionVector getVersionVector() {
        return this.state.getVersionVector();
    }

    public ReplicaID getOwner() {
        return this.state.getOwner();
    }

    /**
     * Named serialize here, while the matching reader is called unpersist; the two must agree on
     * the metadata's byte layout.
     */
    public static void serialize(DataOutput out, NimbusKeyspaceMetadata state) throws IOException {
        state.persist(out);
    }

    public void persist(DataOutput out) throws IOException {
        PersistentKeySpace.serialize(out, state);
    }

    public static PersistentKeySpace unpersist(DataInput in) throws IOException {
        return new PersistentKeySpace(NimbusKeyspaceMetadata.unpersist(in));
    }

    /**
     * Hash and equals use only the keyspace ID, so any two instances for the same keyspace are
     * treated as the same key in maps and sets.
     */
    @Override
    public int hashCode() {
        return this.state.getKeySpaceID().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PersistentKeySpace)) {
            return false;
        }
        PersistentKeySpace k = (PersistentKeySpace) o;
        return k.state.getKeySpaceID().equals(this.state.getKeySpaceID());
    }
}
