/*
 * Notification 633 wrapping a set of GenericMetadataState entries that a peer found divergent; the
 * final field is set in the constructor and returned unchanged by its getter, so a receiver sees
 * exactly the set it was given.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;

/**
 * Delivers the information units a peer found divergent, to be merged.
 */
public class DivergentUINotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 633;

    private final Set<GenericMetadataState> divergentUIs;

    public DivergentUINotification(Set<GenericMetadataState> divergentUIs) {
        super(NOTIFICATION_ID);
        this.divergentUIs = divergentUIs;
    }

    public Set<GenericMetadataState> getDivergentUIs() {
        return divergentUIs;
    }
}
