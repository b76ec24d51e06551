/*
 * Holds the keyspace and collection identifiers of one collection folder found under a keyspace
 * folder and only returns them.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency;

class CollectionPersistencyManager {

    private String keySpaceID;
    private String collectionID;

    public CollectionPersistencyManager(String keySpaceID, String collectionID) {
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }
}
