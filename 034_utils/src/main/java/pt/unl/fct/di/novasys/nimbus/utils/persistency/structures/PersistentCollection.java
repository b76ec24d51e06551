/*
 * Holds a collection's metadata and its read, up-write and delete replication policies, plus an
 * in-memory map of the collection's CRDTs that starts empty and is filled through putCRDT. The
 * static persist writes the metadata and then the three policy names as modified-UTF strings.
 * unpersist reads the same four parts back in that order, so a change to one side must be matched
 * in the other. Most getters forward to the metadata, and identity rests only on the keyspace and
 * collection IDs.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.structures;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataSet;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataMergePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;

public class PersistentCollection {

    private static final Logger logger = LogManager.getLogger(PersistentCollection.class);

    /**
     * Source of the IDs, owner, tombstone, version vector, tags and metadata sets that the getters
     * return.
     */
    private NimbusCollectionMetadata state;
    private NimbusReplicationDeletePolicies replicationDeletePolicy;
    private NimbusReplicationUpWritePolicies replicationUpWritePolicy;
    private NimbusReplicationReadPolicies replicationReadPolicy;
    private Map<CRDTTypeKeyPair, DeltaCausalCRDT> crdts;

    public PersistentCollection(NimbusCollectionMetadata metadata,
                                NimbusReplicationReadPolicies replicationReadPolicy,
                                NimbusReplicationUpWritePolicies replicationUpWritePolicy,
                                NimbusReplicationDeletePolicies replicationDeletePolicy) {
        this.state = metadata;
        this.replicationReadPolicy = replicationReadPolicy;
        this.replicationUpWritePolicy = replicationUpWritePolicy;
        this.replicationDeletePolicy = replicationDeletePolicy;
        this.crdts = new HashMap<>();
    }

    public String getKeySpaceID() {
        return this.state.getKeySpaceID();
    }

    public String getCollectionID() {
        return this.state.getCollectionID();
    }

    public NimbusMetadataMergePolicies getMergePolicy() {
        return this.state.getMergePolicy();
    }

    public NimbusReplicationDeletePolicies getReplicationDeletePolicy() {
        return replicationDeletePolicy;
    }

    public NimbusReplicationUpWritePolicies getReplicationUpWritePolicy() {
        return replicationUpWritePolicy;
    }

    public NimbusReplicationReadPolicies getReplicationReadPolicy() {
        return replicationReadPolicy;
    }

    public NimbusReplicationAccessPolicies getReplicationPolicy() {
        return this.state.getReplicationPolicy();
    }

    public NimbusAccessPolicies getAccessPolicy() {
        return this.state.getAccessPolicy();
    }

    public MetadataSet getAuthorized() {
        return this.state.getAuthorizedSet();
    }

    public MetadataSet getReplicas() {
        return this.state.getReplicasSet();
    }

    public ReplicaID getOwner() {
        return this.state.getOwner();
    }

    public Timestamp getTombstone() {
        return this.state.getTombstone();
    }

    public VersionVector getVersionVector() {
        return this.state.getVersionVector();
    }

    public MetadataSet getObjectIDs() {
        return this.state.getObjectIDsSet();
    }

    public Map<NimbusMetadataTags, String> getMetadataTags() {
        return this.state.getTags();
    }

    /**
     * Returns the live map, so changes made through it change this collection's contents.
     */
    public Map<CRDTTypeKeyPair, DeltaCausalCRDT> getCRDTs() {
        return crdts;
    }

    public void putCRDT(CRDTTypeKeyPair key, DeltaCausalCRDT crdt) {
        this.crdts.put(key, crdt);
    }

    /**
     * KeyspacePersistencyManager uses this to write a collection's config file. Policies are
     * stored by enum constant name, so renaming a constant makes files written earlier fail to
     * load.
     */
    public static void persist(DataOutput out, NimbusCollectionMetadata state,
                               NimbusReplicationReadPolicies replicationReadPolicy,
                               NimbusReplicationUpWritePolicies replicationUpWritePolicy,
                               NimbusReplicationDeletePolicies replicationDeletePolicy) throws IOException {
        PersistentCollection.persist(out, state);
        out.writeUTF(replicationReadPolicy.name());
        out.writeUTF(replicationUpWritePolicy.name());
        out.writeUTF(replicationDeletePolicy.name());
    }

    /**
     * Writes only the metadata, without the three policy names that unpersist expects to read
     * after it.
     */
    public static void persist(DataOutput out, NimbusCollectionMetadata state) throws IOException {
        state.persist(out);
    }

    /**
     * The result holds no CRDTs; a stored policy name that matches no enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    public static PersistentCollection unpersist(DataInput in) throws IOException {
        NimbusCollectionMetadata metadata = NimbusCollectionMetadata.unpersist(in);
        NimbusReplicationReadPolicies readPolicy = NimbusReplicationReadPolicies.valueOf(in.readUTF());
        NimbusReplicationUpWritePolicies upWritePolicy = NimbusReplicationUpWritePolicies.valueOf(in.readUTF());
        NimbusReplicationDeletePolicies deletePolicy = NimbusReplicationDeletePolicies.valueOf(in.readUTF());

        return new PersistentCollection(metadata, readPolicy, upWritePolicy, deletePolicy);
    }

    /**
     * Two collections with the same keyspace and collection IDs get the same hash whatever their
     * policies or CRDTs, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return state.getKeySpaceID().hashCode() + state.getCollectionID().hashCode();
    }

    /**
     * Compares only keyspace and collection IDs, so two instances loaded for the same collection
     * are equal even when their policies or CRDTs differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PersistentCollection)) {
            return false;
        }
        PersistentCollection c = (PersistentCollection) o;
        return c.getKeySpaceID().equals(this.state.getKeySpaceID()) && c.getCollectionID().equals(this.state.getCollectionID());
    }
}
