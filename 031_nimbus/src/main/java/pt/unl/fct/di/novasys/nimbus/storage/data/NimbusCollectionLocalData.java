/*
 * Holds one collection's local state: the replicated DeltaOORMap, an index from pure ID to full
 * CRDTTypeKeyPair, and per-object tags. Which tag fields each new object gets is fixed in the
 * constructor from the collection's metadata tags, and only TIMED and LOCATION count. The getters
 * hand out the live maps, so NimbusCollection changes them directly and must keep the three
 * structures in step.
 */
package pt.unl.fct.di.novasys.nimbus.storage.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.CRDTTags;

class NimbusCollectionLocalData {
    private Map<String, CRDTTypeKeyPair> pureIDs;
    private Map<String, CRDTTags> crdtTags;
    private DeltaOORMap collection;

    /**
     * Filled once by initializeCRDTTags; read by generateCRDTTag for each new object.
     */
    private Set<NimbusMetadataTags.GenericMetadataTags> tagsPerCRDT;

    public NimbusCollectionLocalData(ReplicaID myself, Map<NimbusMetadataTags, String> tags) {
        this.collection = new DeltaOORMap(myself);
        this.pureIDs = new HashMap<>();
        this.crdtTags = new HashMap<>();

        this.tagsPerCRDT = new HashSet<>();

        initializeCRDTTags(tags);
    }

    protected DeltaOORMap getCollection() {
        return collection;
    }

    protected Map<String, CRDTTypeKeyPair> getPureIDs() {
        return pureIDs;
    }

    protected boolean containsPureID(String pureID) {
        return pureIDs.containsKey(pureID);
    }

    protected CRDTTypeKeyPair getPureID(String pureID) {
        return pureIDs.get(pureID);
    }

    protected void putPureID(String pureID, CRDTTypeKeyPair value) {
        pureIDs.put(pureID, value);
    }

    protected CRDTTypeKeyPair removePureID(String pureID) {
        return pureIDs.remove(pureID);
    }

    protected Map<String, CRDTTags> getCRDTTags() {
        return crdtTags;
    }

    protected CRDTTags getCRDTTag(String pureID) {
        return crdtTags.get(pureID);
    }

    /**
     * Stores nothing and returns null when no tag kind is configured, so such collections have no
     * tag entries at all.
     */
    protected CRDTTags putCRDTTag(String pureID) {
        CRDTTags tag = generateCRDTTag();

        if (tag == null) return null;

        crdtTags.put(pureID, tag);
        return tag;
    }

    /**
     * Returns the tag this one replaced, or null if there was none.
     */
    protected CRDTTags putCRDTTag(String pureID, CRDTTags tag) {
        if (tag == null)
            return null;

        return crdtTags.put(pureID, tag);
    }

    protected CRDTTags removeCRDTTag(String pureID) {
        return crdtTags.remove(pureID);
    }

    private CRDTTags generateCRDTTag() {
        CRDTTags tag = new CRDTTags();

        if (tagsPerCRDT.contains(NimbusMetadataTags.GenericMetadataTags.TIMED))
            tag.updateModificationTimestamp();
        if (tagsPerCRDT.contains(NimbusMetadataTags.GenericMetadataTags.LOCATION))
            tag.updateLastPosition();

        // An empty tag becomes null so that no entry is stored for it.
        return !tag.isEmpty() ? tag : null;
    }

    private void initializeCRDTTags(Map<NimbusMetadataTags, String> tags) {
        for (NimbusMetadataTags tag : tags.keySet() ) {
            // Every tag kind other than TIMED and LOCATION is skipped.
            switch (tag.getTag()) {
                case TIMED:
                case LOCATION:
                    tagsPerCRDT.add(tag.getTag());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A missing local tag takes the remote one as it is. Equal tags skip the merge, and otherwise
     * the local tag is merged in place.
     */
    public void mergeTag(String pureID, CRDTTags otherTag) {
        if (otherTag == null)
            return;

        CRDTTags thisTag = crdtTags.get(pureID);

        if (thisTag == null) {
            putCRDTTag(pureID, otherTag);
            return;
        }

        if (!thisTag.equals(otherTag))
            thisTag.merge(otherTag);
    }
}
