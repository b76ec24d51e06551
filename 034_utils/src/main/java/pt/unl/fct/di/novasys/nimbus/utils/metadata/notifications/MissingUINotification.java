/*
 * Notification 632 for anti-entropy round mid, carrying the peer's root hash as bytes and the set
 * of GenericMetadataState entries the peer found missing here. Fields are final and assigned once.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications;

import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;

/**
 * Delivers the information units a peer found missing here, with the peer's root hash.
 */
public class MissingUINotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 632;

    private final byte[] rootHash;
    private final Set<GenericMetadataState> missingUIs;
    private final UUID mid;

    /**
     * The hash array and the set are kept by reference, not copied.
     */
    public MissingUINotification(byte[] rootHash, Set<GenericMetadataState> missingUIs, UUID mid) {
        super(NOTIFICATION_ID);
        this.rootHash = rootHash;
        this.missingUIs = missingUIs;
        this.mid = mid;
    }

    public byte[] getRootHash() {
        return rootHash;
    }

    public Set<GenericMetadataState> getMissingUIs() {
        return missingUIs;
    }

    public UUID getMID() {
        return mid;
    }
}
