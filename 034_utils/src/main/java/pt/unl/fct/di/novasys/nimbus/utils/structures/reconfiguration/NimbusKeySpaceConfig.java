/*
 * Holds one key space's reconfiguration settings on top of the base key space config: its owner,
 * its replication and access policies, and the peers authorized for it and replicating it. Each of
 * the three constructors reduces its input to Peer values, taking the host of every ReplicaID
 * where replica IDs are given, so readers only ever see peers. The getters return the stored
 * objects themselves, not copies.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration;

import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration.KeySpaceConfig;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;

public class NimbusKeySpaceConfig extends KeySpaceConfig {

    /**
     * Owner is kept as the host peer, not as the full replica identifier.
     */
    private Peer owner;
    private NimbusReplicationAccessPolicies replicationPolicy;
    private NimbusAccessPolicies accessPolicy;
    private Set<Peer> authorizations;
    private Set<Peer> replicas;

    public NimbusKeySpaceConfig(NimbusKeyspaceMetadata metadata) {
        super(metadata.getKeySpaceID());
        this.owner = metadata.getOwner().getHost();
        this.replicationPolicy = metadata.getReplicationPolicy();
        this.accessPolicy = metadata.getAccessPolicy();
        this.authorizations = new HashSet<>();
        // Each authorized entry is cast to ReplicaID, so an entry of any other type throws
        // ClassCastException; two replicas on the same host collapse into one peer in the set.
        for (SerializableType authorized : metadata.getAuthorized()) {
            ReplicaID replica = (ReplicaID) authorized;
            this.authorizations.add(replica.getHost());
        }
        this.replicas = new HashSet<>();
        for (SerializableType replicas : metadata.getReplicas()) {
            ReplicaID replica = (ReplicaID) replicas;
            this.replicas.add(replica.getHost());
        }
    }

    public NimbusKeySpaceConfig(String keySpaceID, ReplicaID owner, NimbusReplicationAccessPolicies replicationPolicy, NimbusAccessPolicies accessPolicy, Set<ReplicaID> authorizations, Set<ReplicaID> replicas) {
        super(keySpaceID);
        this.owner = owner.getHost();
        this.replicationPolicy = replicationPolicy;
        this.accessPolicy = accessPolicy;
        this.authorizations = new HashSet<>();
        for (ReplicaID replica : authorizations)
            this.authorizations.add(replica.getHost());
        this.replicas = new HashSet<>();
        for (ReplicaID replica : replicas)
            this.replicas.add(replica.getHost());
    }

    /**
     * Unlike the other two constructors, this one keeps the caller's sets as given, so later
     * changes the caller makes to them show up in this config.
     */
    public NimbusKeySpaceConfig(String keySpaceID, Peer owner, NimbusReplicationAccessPolicies replicationPolicy, NimbusAccessPolicies accessPolicy, Set<Peer> authorizations, Set<Peer> replicas) {
        super(keySpaceID);
        this.owner = owner;
        this.replicationPolicy = replicationPolicy;
        this.accessPolicy = accessPolicy;
        this.authorizations = authorizations;
        this.replicas = replicas;
    }

    public Peer getOwner() {
        return owner;
    }

    public NimbusReplicationAccessPolicies getReplicationPolicy() {
        return replicationPolicy;
    }

    public NimbusAccessPolicies getAccessPolicy() {
        return accessPolicy;
    }

    public Set<Peer> getAuthorizations() {
        return authorizations;
    }

    public Set<Peer> getReplicas() {
        return replicas;
    }
}
