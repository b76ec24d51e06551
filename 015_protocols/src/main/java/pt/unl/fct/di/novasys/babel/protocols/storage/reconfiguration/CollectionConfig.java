package pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration;

/**
 * Base of the collection settings a storage system reports; subclasses add their own.
 */
public class CollectionConfig {
    private final String keySpaceID;
    private final String collectionID;

    public CollectionConfig(String keySpaceID, String collectionID) {
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }
}
