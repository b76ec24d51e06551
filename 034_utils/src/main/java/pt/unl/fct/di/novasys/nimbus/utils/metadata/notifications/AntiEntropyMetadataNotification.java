/*
 * Notification 635 holding what a peer reported in anti-entropy round mid: its metadata root hash
 * as raw bytes and the set of information-unit ids it holds. All three fields are final and set
 * only in the constructor.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications;

import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/**
 * Delivers a peer's metadata root hash and information-unit ids (anti-entropy round mid).
 */
public class AntiEntropyMetadataNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 635;

    private final byte[] root;
    private final Set<NimbusID> informationUnits;
    private final UUID mid;

    /**
     * The root array and the set are stored by reference, so whoever still holds them can change
     * what the getters return.
     */
    public AntiEntropyMetadataNotification(byte[] root, Set<NimbusID> informationUnits, UUID mid) {
        super(NOTIFICATION_ID);
        this.root = root;
        this.informationUnits = informationUnits;
        this.mid = mid;
    }

    public byte[] getRoot() {
        return root;
    }

    public Set<NimbusID> getInformationUnits() {
        return informationUnits;
    }

    public UUID getMID() {
        return mid;
    }
}
