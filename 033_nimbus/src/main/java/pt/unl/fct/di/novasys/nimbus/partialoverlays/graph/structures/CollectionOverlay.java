/*
 * Holds one collection's overlay state: the owner, replicas and version vector from the parent
 * class, plus the collection ID, with the given replica set kept by reference.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.structures;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

public class CollectionOverlay extends GenericOverlayState {

    private String collectionID;

    public CollectionOverlay(String collectionID, ReplicaID myself, ReplicaID owner, Set<ReplicaID> replicas) {
        super(myself, owner, replicas);
        this.collectionID = collectionID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
