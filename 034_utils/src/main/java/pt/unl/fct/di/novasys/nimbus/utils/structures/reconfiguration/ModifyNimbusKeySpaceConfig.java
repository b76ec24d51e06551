/*
 * Describes a requested change to a key space's replica and authorization membership. It holds
 * sets of added and removed ReplicaIDs, converted from Peer sets, and has no policy fields. Every
 * constructor leaves the sets it is not given empty. isModifyingReplicas and
 * isModifyingAuthorizations tell whether any membership change is requested.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration;

import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration.ModifyKeySpaceConfig;

public class ModifyNimbusKeySpaceConfig extends ModifyKeySpaceConfig {

    private Set<ReplicaID> newReplicas;
    private Set<ReplicaID> removedReplicas;
    /**
     * The five-argument constructor relies on this initializer, because it adds to
     * newAuthorizations without creating the set. The other constructors replace it with a new
     * empty set first.
     */
    private Set<ReplicaID> newAuthorizations = new HashSet<>();
    private Set<ReplicaID> revokedAuthorizations;

    public ModifyNimbusKeySpaceConfig(String keySpaceID) {
        // Builds a request with all four sets empty, so both isModifying* checks return false
        // until a caller adds to the sets returned by the getters.
        super(keySpaceID);
        this.newReplicas = new HashSet<>();
        this.removedReplicas = new HashSet<>();
        this.newAuthorizations = new HashSet<>();
        this.revokedAuthorizations = new HashSet<>();
    }

    public ModifyNimbusKeySpaceConfig(String keySpaceID, Set<Peer> newAuthorizations, Set<Peer> revokedAuthorizations) {
        super(keySpaceID);
        this.newReplicas = new HashSet<>();
        this.removedReplicas = new HashSet<>();
        this.newAuthorizations = new HashSet<>();
        // Each Peer is wrapped as a ReplicaID. Neither set may be null, as the for-each loop would
        // throw NullPointerException.
        for(Peer p: newAuthorizations) {
            ReplicaID replica = new ReplicaID(p);
            this.newAuthorizations.add(replica);
        }
        this.revokedAuthorizations = new HashSet<>();
        for(Peer p: revokedAuthorizations) {
            ReplicaID replica = new ReplicaID(p);
            this.revokedAuthorizations.add(replica);
        }
    }

    public ModifyNimbusKeySpaceConfig(String keySpaceID, Set<Peer> newAuthorizations,
                                      Set<Peer> revokedAuthorizations, Set<Peer> newReplicas, Set<Peer> removedReplicas) {
        super(keySpaceID);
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
    }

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

    /**
     * Each isModifying* check is true when at least one of its two sets is non-empty.
     */
    public boolean isModifyingReplicas() {
        return !newReplicas.isEmpty() || !removedReplicas.isEmpty();
    }

    public boolean isModifyingAuthorizations() {
        return !newAuthorizations.isEmpty() || !revokedAuthorizations.isEmpty();
    }
}
