/*
 * Holds the read, up-write and delete replication policies of one collection in mutable fields.
 * The class is package-private and its accessors are protected, so only code in this package, such
 * as the key-space config, builds or changes it. getPolicies bundles the current three values into
 * a triplet.
 */
package pt.unl.fct.di.novasys.nimbus.storage.config;

import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationPoliciesTriplet;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;

class NimbusLocalCollectionConfig {

    private NimbusReplicationDeletePolicies replicationDeletePolicy;
    private NimbusReplicationUpWritePolicies replicationUpWritePolicy;
    private NimbusReplicationReadPolicies replicationReadPolicy;

    /**
     * Default policies: remote read, remote write and local delete. These are also the values a
     * collection gets when it is first created through getOrCreateCollection.
     */
    protected NimbusLocalCollectionConfig() {
        this.replicationDeletePolicy = NimbusReplicationDeletePolicies.LOCAL_DELETE;
        this.replicationUpWritePolicy = NimbusReplicationUpWritePolicies.REMOTE_WRITE;
        this.replicationReadPolicy = NimbusReplicationReadPolicies.REMOTE_READ;
    }

    /**
     * Takes its arguments in the order read, up-write, delete. Values are stored as given, null
     * included; defaults for null arguments are applied earlier by the key-space addCollection.
     */
    protected NimbusLocalCollectionConfig(NimbusReplicationReadPolicies readPolicy, NimbusReplicationUpWritePolicies upWritePolicy, NimbusReplicationDeletePolicies deletePolicy) {
        this.replicationDeletePolicy = deletePolicy;
        this.replicationUpWritePolicy = upWritePolicy;
        this.replicationReadPolicy = readPolicy;
    }


    /* ======================================================================================================================
     *  Getters and Setters
     * ======================================================================================================================
     */
    
    protected NimbusReplicationDeletePolicies getReplicationDeletePolicy() {
        return replicationDeletePolicy;
    }

    protected void setReplicationDeletePolicy(NimbusReplicationDeletePolicies replicationDeletePolicy) {
        this.replicationDeletePolicy = replicationDeletePolicy;
    }

    protected NimbusReplicationUpWritePolicies getReplicationUpWritePolicy() {
        return replicationUpWritePolicy;
    }

    protected void setReplicationUpWritePolicy(NimbusReplicationUpWritePolicies replicationUpWritePolicy) {
        this.replicationUpWritePolicy = replicationUpWritePolicy;
    }

    protected NimbusReplicationReadPolicies getReplicationReadPolicy() {
        return replicationReadPolicy;
    }

    protected void setReplicationReadPolicy(NimbusReplicationReadPolicies replicationReadPolicy) {
        this.replicationReadPolicy = replicationReadPolicy;
    }


    /**
     * Builds a new triplet from the current fields on each call, so a later setter call does not
     * alter a triplet already returned.
     */
    public NimbusReplicationPoliciesTriplet getPolicies() {
        return new NimbusReplicationPoliciesTriplet(this.replicationReadPolicy, this.replicationUpWritePolicy, this.replicationDeletePolicy);
    }
}
