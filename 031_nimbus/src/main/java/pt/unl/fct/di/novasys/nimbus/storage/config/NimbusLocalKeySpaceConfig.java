/*
 * Maps collection IDs within one key space to their collection configs; the storage class reaches
 * it after resolving the key space. Almost every method goes through getOrCreateCollection, so any
 * read or modification of an unknown collection inserts it with the default policies. Only
 * addCollection with explicit policies builds the entry itself, so it can apply the caller's
 * values. Every method that returns a triplet reports the policies as they stand after the call.
 */
package pt.unl.fct.di.novasys.nimbus.storage.config;

import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationPoliciesTriplet;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusCollectionConfig;

class NimbusLocalKeySpaceConfig {

    // collectionID : CollectionConfig
    protected Map<String, NimbusLocalCollectionConfig> collections;

    protected NimbusLocalKeySpaceConfig() {
        this.collections = new HashMap<>();
    }


    /**
     * Creates the entry only when it is absent, substituting the defaults remote read, remote
     * write and local delete for any null argument. For example, a null read policy with the other
     * two given yields remote read plus those two. If the collection already exists, the arguments
     * are discarded and the stored policies are returned, so this method cannot change an existing
     * collection.
     */
    protected NimbusReplicationPoliciesTriplet addCollection(String collectionID, NimbusReplicationReadPolicies readPolicy, NimbusReplicationUpWritePolicies upWritePolicy, NimbusReplicationDeletePolicies deletePolicy) {
        NimbusLocalCollectionConfig config = this.collections.get(collectionID);
        if (config == null) {
            readPolicy = readPolicy != null? readPolicy : NimbusReplicationReadPolicies.REMOTE_READ;
            upWritePolicy = upWritePolicy != null? upWritePolicy : NimbusReplicationUpWritePolicies.REMOTE_WRITE;
            deletePolicy = deletePolicy != null? deletePolicy : NimbusReplicationDeletePolicies.LOCAL_DELETE;
            config = new NimbusLocalCollectionConfig(readPolicy, upWritePolicy, deletePolicy);
            this.collections.put(collectionID, config);
        }
        return new NimbusReplicationPoliciesTriplet(config.getReplicationReadPolicy(), config.getReplicationUpWritePolicy(), config.getReplicationDeletePolicy());
    }


    /**
     * Registers the collection with default policies unless it already exists.
     */
    protected void addCollection(String collectionID) {
        this.getOrCreateCollection(collectionID);
    }


    /**
     * Ensures the entry exists, then sets all three fields to the arguments without null checks,
     * so a null argument replaces the stored policy with null.
     */
    protected NimbusReplicationPoliciesTriplet modifyCollection(String collectionID, NimbusReplicationReadPolicies readPolicy, NimbusReplicationUpWritePolicies upWritePolicy, NimbusReplicationDeletePolicies deletePolicy) {
        NimbusLocalCollectionConfig config = this.getOrCreateCollection(collectionID);
        config.setReplicationReadPolicy(readPolicy);
        config.setReplicationUpWritePolicy(upWritePolicy);
        config.setReplicationDeletePolicy(deletePolicy);
        return new NimbusReplicationPoliciesTriplet(config.getReplicationReadPolicy(), config.getReplicationUpWritePolicy(), config.getReplicationDeletePolicy());
    }

    /**
     * Like the other two single-policy getters, this inserts the collection with defaults when it
     * is absent, so a first read returns the default policy.
     */
    protected NimbusReplicationReadPolicies getCollectionReadPolicy(String collectionID) {
        NimbusLocalCollectionConfig config = this.getOrCreateCollection(collectionID);
        return config.getReplicationReadPolicy();
    }

    protected NimbusReplicationUpWritePolicies getCollectionUpWritePolicy(String collectionID) {
        NimbusLocalCollectionConfig config = this.getOrCreateCollection(collectionID);
        return config.getReplicationUpWritePolicy();
    }

    protected NimbusReplicationDeletePolicies getCollectionDeletePolicy(String collectionID) {
        NimbusLocalCollectionConfig config = this.getOrCreateCollection(collectionID);
        return config.getReplicationDeletePolicy();
    }

    public NimbusReplicationPoliciesTriplet getPolicies(String collectionID) {
        NimbusLocalCollectionConfig config = this.getOrCreateCollection(collectionID);
        return config.getPolicies();
    }

    /**
     * A null field in the modification means the current value is kept. For an unknown collection
     * the defaults are created first. For example, a modification that sets only the delete policy
     * yields remote read, remote write and that delete policy.
     */
    public NimbusReplicationPoliciesTriplet modifyCollection(String collectionID, ModifyNimbusCollectionConfig modifiedConfig) {
        NimbusLocalCollectionConfig config = this.getOrCreateCollection(collectionID);

        if (modifiedConfig.getReadPolicy() != null)
            config.setReplicationReadPolicy(modifiedConfig.getReadPolicy());

        if (modifiedConfig.getUpWritePolicy() != null)
            config.setReplicationUpWritePolicy(modifiedConfig.getUpWritePolicy());

        if (modifiedConfig.getDeletePolicy() != null)
            config.setReplicationDeletePolicy(modifiedConfig.getDeletePolicy());

        return new NimbusReplicationPoliciesTriplet(config.getReplicationReadPolicy(), config.getReplicationUpWritePolicy(), config.getReplicationDeletePolicy());
    }


    /**
     * Lazily inserts a default config, so callers always get a non-null config held in the map.
     * Their setter calls therefore change the stored entry directly.
     */
    protected NimbusLocalCollectionConfig getOrCreateCollection(String collectionID) {
        NimbusLocalCollectionConfig config = this.collections.get(collectionID);
        if (config == null) {
            config = new NimbusLocalCollectionConfig();
            this.collections.put(collectionID, config);
        }
        return config;
    }

}
