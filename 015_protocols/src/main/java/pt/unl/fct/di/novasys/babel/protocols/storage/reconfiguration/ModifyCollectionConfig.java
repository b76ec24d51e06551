package pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration;

/**
 * Base of the collection settings a storage system is asked to apply; subclasses add their own.
 */
public class ModifyCollectionConfig {
    private final String keySpaceID;
    private final String collectionID;

    public ModifyCollectionConfig(String keySpaceID, String collectionID) {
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
