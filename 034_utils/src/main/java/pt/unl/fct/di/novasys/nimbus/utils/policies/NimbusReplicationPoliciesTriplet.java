/*
 * Bundles one read, one up-write and one delete replication policy into a single value set at
 * construction and exposed through getters, with no setters.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

public class NimbusReplicationPoliciesTriplet {

    private NimbusReplicationDeletePolicies replicationDeletePolicy;
    private NimbusReplicationUpWritePolicies replicationUpWritePolicy;
    private NimbusReplicationReadPolicies replicationReadPolicy;

    /**
     * Arguments come in read, up-write, delete order, the reverse of the field declarations; none
     * is null-checked, so a getter can return null.
     */
    public NimbusReplicationPoliciesTriplet(NimbusReplicationReadPolicies readPolicy, NimbusReplicationUpWritePolicies upWritePolicy, NimbusReplicationDeletePolicies deletePolicy) {
        this.replicationDeletePolicy = deletePolicy;
        this.replicationUpWritePolicy = upWritePolicy;
        this.replicationReadPolicy = readPolicy;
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
}
