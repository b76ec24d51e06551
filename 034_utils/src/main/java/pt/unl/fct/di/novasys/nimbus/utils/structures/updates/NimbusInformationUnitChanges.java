/*
 * Tracks what changed for one information unit, which is either a key space or a collection within
 * one. The key space constructor leaves collectionID null, which is what isKeySpace tests, and
 * starts with empty tag maps. The collection constructor instead takes its propagation and storage
 * tags from the collection metadata. Both constructors read the replica set from metadata as
 * ReplicaID values. The three event flags start false, and each setter only turns its flag on;
 * none of them can be cleared.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.updates;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;

public class NimbusInformationUnitChanges {

    private String keySpaceID;
    private String collectionID;
    private Set<ReplicaID> replicas;

    private Map<NimbusMetadataTags, String> propagationTags;
    private Map<NimbusMetadataTags, String> storageTags;

    private boolean startedReplicating;
    private boolean createdInformationUnit;
    private boolean removedInformationUnit;

    public NimbusInformationUnitChanges(String keySpaceID, NimbusKeyspaceMetadata keySpaceMetadata) {
        this.keySpaceID = keySpaceID;
        collectionID = null;
        // Replicas are converted from the metadata's serializable collection using the REPLICA
        // data type.
        replicas = NimbusUtils.serializableCollectionToSet(keySpaceMetadata.getReplicas(), DataTypes.REPLICA);
        startedReplicating = false;
        createdInformationUnit = false;
        removedInformationUnit = false;
        propagationTags = new HashMap<>();
        storageTags = new HashMap<>();
    }

    public NimbusInformationUnitChanges(String keySpaceID, String collectionID, NimbusCollectionMetadata collectionMetadata) {
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.replicas = NimbusUtils.serializableCollectionToSet(collectionMetadata.getReplicas(), DataTypes.REPLICA);
        this.startedReplicating = false;
        this.createdInformationUnit = false;
        this.removedInformationUnit = false;
        // The tag maps are stored exactly as the metadata getters return them, so whether edits to
        // them reach the metadata depends on those getters.
        this.propagationTags = collectionMetadata.getPropagationTags();
        this.storageTags = collectionMetadata.getStorageTags();
    }

    public boolean isKeySpace() {
        return collectionID == null;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public Set<ReplicaID> getReplicas() {
        return replicas;
    }

    public boolean createdInformationUnit() {
        return createdInformationUnit;
    }

    public void setCreatedInformationUnit() {
        createdInformationUnit = true;
    }

    public boolean removedInformationUnit() {
        return removedInformationUnit;
    }

    public void setRemovedInformationUnit() {
        removedInformationUnit = true;
    }

    public boolean isStartingReplicating() {
        return startedReplicating;
    }

    public void setStartedReplicating() {
        startedReplicating = true;
    }

    public Map<NimbusMetadataTags, String> getPropagationTags() {
        return propagationTags;
    }

    public Map<NimbusMetadataTags, String> getStorageTags() {
        return storageTags;
    }
}
