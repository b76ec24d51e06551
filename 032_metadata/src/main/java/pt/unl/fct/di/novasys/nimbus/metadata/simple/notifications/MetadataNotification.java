/*
 * Delivers a block of metadata bytes and its metadata type to subscribers, optionally naming the
 * peer it came from. The data array is stored and returned as given, without copying.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class MetadataNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 612;

    private MetadataTypes typeOfRequest;
    private byte[] data;
    private Peer peer;

    public MetadataNotification(byte[] data, MetadataTypes typeOfRequest) {
        super(NOTIFICATION_ID);
        // With this constructor getOrigin returns null, so readers must check for a missing peer.
        this.peer = null;
        this.typeOfRequest = typeOfRequest;
        this.data = data;
    }

    public MetadataNotification(Peer peer, byte[] data, MetadataTypes type) {
        super(NOTIFICATION_ID);
        this.peer = peer;
        this.data = data;
        this.typeOfRequest = type;
    }

    public MetadataTypes getTypeOfRequest() {
        return typeOfRequest;
    }

    public byte[] getData() {
        return data;
    }

    public Peer getOrigin() {
        return this.peer;
    }


}
