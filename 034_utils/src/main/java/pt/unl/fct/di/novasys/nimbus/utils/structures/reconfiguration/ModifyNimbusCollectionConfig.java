/*
 * Describes a requested change to one collection's configuration: replica and authorization peers
 * to add or remove, plus optional new read, up-write and delete policies. Each constructor
 * converts the Peer sets it receives into ReplicaID sets and leaves every set it is not given
 * empty, so the four sets are never null. isModifyingReplicas and isModifyingAuthorizations report
 * whether a membership change is requested. A null policy stands for a policy not yet chosen,
 * which the set*Policy methods can fill in once.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration;

import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration.ModifyCollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;

public class ModifyNimbusCollectionConfig extends ModifyCollectionConfig {
    private Set<ReplicaID> newReplicas;
    private Set<ReplicaID> removedReplicas;
    private Set<ReplicaID> newAuthorizations;
    private Set<ReplicaID> revokedAuthorizations;
    private NimbusReplicationReadPolicies readPolicy;
    private NimbusReplicationUpWritePolicies upWritePolicy;
    private NimbusReplicationDeletePolicies deletePolicy;
    // Not possible to modify MetadataTags for now


    public ModifyNimbusCollectionConfig(String keySpaceID, String collectionID, NimbusReplicationReadPolicies readPolicy,
                                        NimbusReplicationUpWritePolicies upWritePolicy, NimbusReplicationDeletePolicies deletePolicy) {
        // Only the three policies are set. All four peer sets start empty, so neither isModifying*
        // check is true for this request.
        super(keySpaceID, collectionID);
        this.newReplicas = new HashSet<>();
        this.removedReplicas = new HashSet<>();
        this.newAuthorizations = new HashSet<>();
        this.revokedAuthorizations = new HashSet<>();
        this.readPolicy = readPolicy;
        this.upWritePolicy = upWritePolicy;
        this.deletePolicy = deletePolicy;
    }

    public ModifyNimbusCollectionConfig(String keySpaceID, String collectionID, Peer newAuthorization) {
        super(keySpaceID, collectionID);
        this.newReplicas = new HashSet<ReplicaID>();
        this.removedReplicas = new HashSet<ReplicaID>();
        this.newAuthorizations = new HashSet<ReplicaID>();
        // The single peer is wrapped as a ReplicaID, so this request adds one authorization and
        // changes nothing else. All policies stay null.
        ReplicaID replica = new ReplicaID(newAuthorization);
        this.newAuthorizations.add(replica);
        this.revokedAuthorizations = new HashSet<ReplicaID>();
        this.readPolicy = null;
        this.upWritePolicy = null;
        this.deletePolicy = null;
    }

    public ModifyNimbusCollectionConfig(String keySpaceID, String collectionID, Set<Peer> newAuthorizations, Set<Peer> revokedAuthorizations) {
        super(keySpaceID, collectionID);
        this.newReplicas = new HashSet<>();
        this.removedReplicas = new HashSet<>();
        this.newAuthorizations = new HashSet<>();
        // Each Peer becomes a ReplicaID. Both sets must be non-null, since iterating a null set
        // throws NullPointerException; empty sets are accepted and yield empty fields.
        for(Peer p: newAuthorizations) {
            ReplicaID replica = new ReplicaID(p);
            this.newAuthorizations.add(replica);
        }
        this.revokedAuthorizations = new HashSet<>();
        for(Peer p: revokedAuthorizations) {
            ReplicaID replica = new ReplicaID(p);
            this.revokedAuthorizations.add(replica);
        }
        // Policies stay null so later set*Policy calls can still supply them.
        this.readPolicy = null;
        this.upWritePolicy = null;
        this.deletePolicy = null;
    }

    public ModifyNimbusCollectionConfig(String keySpaceID, String collectionID, Set<Peer> newAuthorizations,
                                        Set<Peer> revokedAuthorizations, Set<Peer> newReplicas, Set<Peer> removedReplicas) {
        // Applies the same Peer-to-ReplicaID conversion to all four sets, so replica and
        // authorization changes can be requested together. For example, one new replica and one
        // revoked authorization make both isModifying* checks true.
        super(keySpaceID, collectionID);
        this.newAuthorizations = new HashSet<>();
        for(Peer p: newAuthorizations) {
            ReplicaID replica = new ReplicaID(p);
            this.newAuthorizations.add(replica);
        }
        this.revokedAuthorizations = new HashSet<>();
        for(Peer p: revokedAuthorizations) {
            ReplicaID replica = new ReplicaID(p);
            this.revokedAuthorizations.add(replica);
        }
        this.newReplicas = new HashSet<>();
        for(Peer p: newReplicas) {
            ReplicaID replica = new ReplicaID(p);
            this.newReplicas.add(replica);
        }
        this.removedReplicas = new HashSet<>();
        for(Peer p: removedReplicas) {
            ReplicaID replica = new ReplicaID(p);
            this.removedReplicas.add(replica);
        }
        this.readPolicy = null;
        this.upWritePolicy = null;
        this.deletePolicy = null;
    }

    public ModifyNimbusCollectionConfig(String keySpaceID, String collectionID, Set<Peer> newAuthorizations,
                                        Set<Peer> revokedAuthorizations, Set<Peer> newReplicas, Set<Peer> removedReplicas,
                                        NimbusReplicationReadPolicies readPolicy,
                                        NimbusReplicationUpWritePolicies upWritePolicy,
                                        NimbusReplicationDeletePolicies deletePolicy) {
        super(keySpaceID, collectionID);
        this.newAuthorizations = new HashSet<>();
        for(Peer p: newAuthorizations) {
            ReplicaID replica = new ReplicaID(p);
            this.newAuthorizations.add(replica);
        }
        this.revokedAuthorizations = new HashSet<>();
        for(Peer p: revokedAuthorizations) {
            ReplicaID replica = new ReplicaID(p);
            this.revokedAuthorizations.add(replica);
        }
        this.newReplicas = new HashSet<>();
        for(Peer p: newReplicas) {
            ReplicaID replica = new ReplicaID(p);
            this.newReplicas.add(replica);
        }
        this.removedReplicas = new HashSet<>();
        for(Peer p: removedReplicas) {
            ReplicaID replica = new ReplicaID(p);
            this.removedReplicas.add(replica);
        }
        // Policies are stored as passed, so a null argument leaves that policy open for the
        // setters.
        this.readPolicy = readPolicy;
        this.upWritePolicy = upWritePolicy;
        this.deletePolicy = deletePolicy;
    }


    /**
     * The getters return the internal sets themselves, so a caller that adds or removes entries
     * changes this request.
     */
    public Set<ReplicaID> getNewReplicas() {
        return this.newReplicas;
    }

    public Set<ReplicaID> getRemovedReplicas() {
        return this.removedReplicas;
    }

    public Set<ReplicaID> getNewAuthorizations() {
        return this.newAuthorizations;
    }

    public Set<ReplicaID> getRevokedAuthorizations() {
        return this.revokedAuthorizations;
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
     * True when at least one replica is added or removed. A request with both replica sets empty
     * returns false.
     */
    public boolean isModifyingReplicas() {
        return !newReplicas.isEmpty() || !removedReplicas.isEmpty();
    }

    public boolean isModifyingAuthorizations() {
        return !newAuthorizations.isEmpty() || !revokedAuthorizations.isEmpty();
    }

    public void setReplicationReadPolicy(NimbusReplicationReadPolicies replicationReadPolicy) {
        // This only fills in a missing policy: if readPolicy is already set, the argument is
        // ignored. A request built with one read policy keeps it when this is called with another,
        // while a request whose constructor set no policies takes the first non-null value passed
        // here.
        this.readPolicy = this.readPolicy != null? this.readPolicy: replicationReadPolicy;
    }

    public void setReplicationUpWritePolicy(NimbusReplicationUpWritePolicies replicationUpWritePolicy) {
        // Follows the same fill-only rule as the read policy, so an up-write policy set earlier is
        // kept.
        this.upWritePolicy = this.upWritePolicy != null? this.upWritePolicy: replicationUpWritePolicy;
    }

    public void setReplicationDeletePolicy(NimbusReplicationDeletePolicies replicationDeletePolicy) {
        // Follows the same fill-only rule for the delete policy. Passing null while the policy is
        // unset leaves it null.
        this.deletePolicy = this.deletePolicy != null? this.deletePolicy: replicationDeletePolicy;
    }


}
