package pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration;

/**
 * Base of the key-space settings a storage system is asked to apply; subclasses add their own.
 */
public class ModifyKeySpaceConfig {
    private final String keySpaceID;

    public ModifyKeySpaceConfig(String keySpaceID) {
        this.keySpaceID = keySpaceID;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }
}
