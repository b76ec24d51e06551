/*
 * Notification 630 carrying one GenericMetadataState received by gossip, plus a flag that tells
 * receivers which kind of unit it describes.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;

/**
 * Delivers the metadata of a keyspace or collection received by gossip.
 */
public class IUMetadataNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 630;

    private final GenericMetadataState metadata;
    private final boolean keyspace;

    /**
     * keyspace is true when metadata belongs to a keyspace and false when it belongs to a
     * collection; both fields are final.
     */
    public IUMetadataNotification(GenericMetadataState metadata, boolean keyspace) {
        super(NOTIFICATION_ID);
        this.metadata = metadata;
        this.keyspace = keyspace;
    }

    public GenericMetadataState getMetadata() {
        return metadata;
    }

    public boolean isKeyspace() {
        return keyspace;
    }
}
