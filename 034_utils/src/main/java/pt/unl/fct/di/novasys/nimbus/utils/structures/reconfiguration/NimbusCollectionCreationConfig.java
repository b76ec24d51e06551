/*
 * Carries the parameters for creating a collection: the owning replica, the merge, access and
 * replication policies, the per-operation read, up-write and delete policies, and the metadata
 * tags. The constructors differ only in how much the caller supplies. The shorter ones fill the
 * per-operation policies with REMOTE_READ, REMOTE_WRITE and LOCAL_DELETE, and the shortest also
 * supplies an empty tag map. Values are stored without checks and exposed through getters, with no
 * setters.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration;

import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataMergePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;

public class NimbusCollectionCreationConfig {

    /**
     * The owner is kept as a ReplicaID, whereas NimbusCollectionConfig stores its owner as a Peer.
     */
    private ReplicaID owner;
    private NimbusReplicationAccessPolicies replicationPolicy;
    private NimbusAccessPolicies accessPolicy;
    private NimbusMetadataMergePolicies mergePolicy;
    private NimbusReplicationReadPolicies readPolicy;
    private NimbusReplicationUpWritePolicies upWritePolicy;
    private NimbusReplicationDeletePolicies deletePolicy;
    /**
     * Maps each metadata tag to its string value. Whichever map is given is stored by reference.
     */
    private Map<NimbusMetadataTags, String> metadataTags;

    public NimbusCollectionCreationConfig(ReplicaID owner, NimbusMetadataMergePolicies mergePolicy, NimbusAccessPolicies accessPolicy,
                                          NimbusReplicationAccessPolicies replicationPolicy, NimbusReplicationReadPolicies readPolicy,
                                          NimbusReplicationUpWritePolicies upWritePolicy, NimbusReplicationDeletePolicies deletePolicy,
                                          Map<NimbusMetadataTags, String> metadataTags) {
        // All eight values are stored as passed; nulls are accepted and returned unchanged by the
        // getters.
        this.mergePolicy = mergePolicy;
        this.accessPolicy = accessPolicy;
        this.replicationPolicy = replicationPolicy;
        this.owner = owner;
        this.readPolicy = readPolicy;
        this.upWritePolicy = upWritePolicy;
        this.deletePolicy = deletePolicy;
        this.metadataTags = metadataTags;
    }

    public NimbusCollectionCreationConfig(ReplicaID owner, NimbusMetadataMergePolicies mergePolicy, NimbusAccessPolicies accessPolicy,
                                          NimbusReplicationAccessPolicies replicationPolicy, Map<NimbusMetadataTags, String> metadataTags) {
        this.mergePolicy = mergePolicy;
        this.accessPolicy = accessPolicy;
        this.replicationPolicy = replicationPolicy;
        this.owner = owner;
        // Per-operation policies the caller does not supply default to remote reads, remote writes
        // and local deletes. The tag map is still the caller's own.
        this.readPolicy = NimbusReplicationReadPolicies.REMOTE_READ;
        this.upWritePolicy = NimbusReplicationUpWritePolicies.REMOTE_WRITE;
        this.deletePolicy = NimbusReplicationDeletePolicies.LOCAL_DELETE;
        this.metadataTags = metadataTags;
    }

    public NimbusCollectionCreationConfig(ReplicaID owner, NimbusMetadataMergePolicies mergePolicy, NimbusAccessPolicies accessPolicy,
                                          NimbusReplicationAccessPolicies replicationPolicy) {
        this.mergePolicy = mergePolicy;
        this.accessPolicy = accessPolicy;
        this.replicationPolicy = replicationPolicy;
        this.owner = owner;
        this.readPolicy = NimbusReplicationReadPolicies.REMOTE_READ;
        this.upWritePolicy = NimbusReplicationUpWritePolicies.REMOTE_WRITE;
        this.deletePolicy = NimbusReplicationDeletePolicies.LOCAL_DELETE;
        // A fresh empty HashMap is used rather than null, so getMetadataTags returns a map for
        // configs built this way.
        this.metadataTags = new HashMap<>();
    }

    public ReplicaID getOwner() {
        return owner;
    }

    public NimbusMetadataMergePolicies getMergePolicy() {
        return mergePolicy;
    }

    public NimbusAccessPolicies getAccessPolicy() {
        return accessPolicy;
    }

    public NimbusReplicationAccessPolicies getReplicationPolicy() {
        return replicationPolicy;
    }

    public NimbusReplicationReadPolicies getReadPolicy() {
        return readPolicy;
    }

    public NimbusReplicationUpWritePolicies getUpWritePolicy() {
        return upWritePolicy;
    }

    public NimbusReplicationDeletePolicies getDeletePolicy() {
        return deletePolicy;
    }

    /**
     * Returns the stored map itself, so changes made through it are seen by this config.
     */
    public Map<NimbusMetadataTags, String> getMetadataTags() {
        return metadataTags;
    }
}
