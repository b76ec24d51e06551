/*
 * A notification that hands received metadata bytes and their MetadataTypes kind to subscribed
 * protocols, optionally with the peer they came from.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class MetadataNotification extends ProtoNotification {

    public final static short NOTIFICATION_ID = 612;

    //Notification data
    private MetadataTypes typeOfRequest;
    private byte[] data;
    private Peer peer;


    public MetadataNotification(byte[] data, MetadataTypes typeOfRequest) {
        super(NOTIFICATION_ID);
        // Notifications built this way report a null origin from getOrigin, so consumers must
        // handle that case.
        peer = null;
        this.typeOfRequest = typeOfRequest;
        // The array is stored as given, not copied, so the notifier and its consumers share it.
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

    public Peer getOrigin(){
        return peer;
    }
}
