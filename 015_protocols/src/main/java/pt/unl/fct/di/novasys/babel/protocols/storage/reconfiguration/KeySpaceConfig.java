package pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration;

/**
 * Base of the key-space settings a storage system reports; subclasses add their own.
 */
public class KeySpaceConfig {
    private final String keySpaceID;

    public KeySpaceConfig(String keySpaceID) {
        this.keySpaceID = keySpaceID;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }
}
