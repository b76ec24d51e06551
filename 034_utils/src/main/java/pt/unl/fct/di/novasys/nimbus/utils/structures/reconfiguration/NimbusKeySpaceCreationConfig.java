/*
 * Bundles the owner replica with the access and replication policies chosen when a key space is
 * created; the values are set once in the constructor and afterwards only read back through
 * getters.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;

public class NimbusKeySpaceCreationConfig {

    private ReplicaID owner;
    private NimbusReplicationAccessPolicies replicationPolicy;
    private NimbusAccessPolicies accessPolicy;

    /**
     * The constructor takes the access policy before the replication policy, the reverse of the
     * order NimbusKeySpaceConfig uses.
     */
    public NimbusKeySpaceCreationConfig(ReplicaID owner, NimbusAccessPolicies accessPolicy, NimbusReplicationAccessPolicies replicationPolicy) {
        this.accessPolicy = accessPolicy;
        this.replicationPolicy = replicationPolicy;
        this.owner = owner;
    }

    public NimbusAccessPolicies getAccessPolicy() {
        return accessPolicy;
    }

    public NimbusReplicationAccessPolicies getReplicationPolicy() {
        return replicationPolicy;
    }

    public ReplicaID getOwner() {
        return owner;
    }

}
