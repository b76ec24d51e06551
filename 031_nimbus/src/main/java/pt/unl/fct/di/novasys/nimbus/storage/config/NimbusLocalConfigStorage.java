/*
 * Keeps the replication policies of every collection, organised as a map from key-space ID to a
 * key-space config that in turn maps collection IDs to their three policies. Each public method
 * first resolves the key space, creating an empty one on first use, and then hands the
 * collection-level work to it. Lookups therefore never fail for unknown IDs. Reading or modifying
 * the policies of an unseen key space or collection registers it, and a new collection gets the
 * default policies.
 */
package pt.unl.fct.di.novasys.nimbus.storage.config;

import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.nimbus.utils.annotations.PreAuthorized;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationPoliciesTriplet;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusCollectionConfig;

public class NimbusLocalConfigStorage {

    // keyspaceID : {colectionID : CollectionConfig}
    private Map<String, NimbusLocalKeySpaceConfig> keySpaces;

    public NimbusLocalConfigStorage() {
        this.keySpaces = new HashMap<>();
    }


    /**
     * Registers the collection with default policies and changes nothing if it already exists. The
     * key-space lookup repeats getOrCreateKeySpace inline.
     */
    public void addCollection(String keySpaceID, String collectionID) {
        NimbusLocalKeySpaceConfig config = this.keySpaces.get(keySpaceID);
        if (!this.keySpaces.containsKey(keySpaceID)) {
            config = new NimbusLocalKeySpaceConfig();
            this.keySpaces.put(keySpaceID, config);
        }
        config.addCollection(collectionID);
    }


    /**
     * Null policy arguments fall back to the defaults. If the collection already exists, the
     * arguments are ignored and its current policies are returned.
     */
    public NimbusReplicationPoliciesTriplet addCollection(String keySpaceID, String collectionID, NimbusReplicationReadPolicies readPolicy, NimbusReplicationUpWritePolicies upWritePolicy, NimbusReplicationDeletePolicies deletePolicy) {
        NimbusLocalKeySpaceConfig config = this.getOrCreateKeySpace(keySpaceID);
        return config.addCollection(collectionID, readPolicy, upWritePolicy, deletePolicy);
    }

    /**
     * Overwrites all three policies with the given values, null included. A missing collection is
     * first created with defaults. Returns the resulting policies.
     */
    @PreAuthorized
    public NimbusReplicationPoliciesTriplet modifyCollection(String keySpaceID, String collectionID, NimbusReplicationReadPolicies readPolicy, NimbusReplicationUpWritePolicies upWritePolicy, NimbusReplicationDeletePolicies deletePolicy) {
        NimbusLocalKeySpaceConfig config = this.getOrCreateKeySpace(keySpaceID);
        return config.modifyCollection(collectionID, readPolicy, upWritePolicy, deletePolicy);
    }


    /**
     * Partial update: only the policies that the modification object sets to a non-null value
     * change. For example, a modification that carries only a read policy leaves up-write and
     * delete as they were.
     */
    @PreAuthorized
    public NimbusReplicationPoliciesTriplet modifyCollection(String keySpaceID, String collectionID, ModifyNimbusCollectionConfig collectionConfig) {
        NimbusLocalKeySpaceConfig config = this.getOrCreateKeySpace(keySpaceID);
        return config.modifyCollection(collectionID, collectionConfig);
    }

    /**
     * Returns the collection's current policies. Like the single-policy getters below, it creates
     * missing key-space and collection entries as a side effect.
     */
    public NimbusReplicationPoliciesTriplet getPolicies(String keySpaceID, String collectionID) {
        NimbusLocalKeySpaceConfig config = this.getOrCreateKeySpace(keySpaceID);
        return config.getPolicies(collectionID);
    }

    public NimbusReplicationReadPolicies getCollectionReadPolicy(String keySpaceID, String collectionID) {
        NimbusLocalKeySpaceConfig config = this.getOrCreateKeySpace(keySpaceID);
        return config.getCollectionReadPolicy(collectionID);
    }


    public NimbusReplicationUpWritePolicies getCollectionUpWritePolicy(String keySpaceID, String collectionID) {
        NimbusLocalKeySpaceConfig config = this.getOrCreateKeySpace(keySpaceID);
        return config.getCollectionUpWritePolicy(collectionID);
    }

    public NimbusReplicationDeletePolicies getCollectionDeletePolicy(String keySpaceID, String collectionID) {
        NimbusLocalKeySpaceConfig config = this.getOrCreateKeySpace(keySpaceID);
        return config.getCollectionDeletePolicy(collectionID);
    }

    /**
     * Only non-null configs are ever stored, so containsKey and a null check agree here. A newly
     * created key space is kept in the map for later calls.
     */
    private NimbusLocalKeySpaceConfig getOrCreateKeySpace(String keySpaceID) {
        NimbusLocalKeySpaceConfig config = this.keySpaces.get(keySpaceID);
        if (!this.keySpaces.containsKey(keySpaceID)) {
            config = new NimbusLocalKeySpaceConfig();
            this.keySpaces.put(keySpaceID, config);
        }
        return config;
    }
}
