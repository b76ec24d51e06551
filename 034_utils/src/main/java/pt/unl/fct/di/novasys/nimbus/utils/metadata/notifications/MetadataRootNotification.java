/*
 * Notification 631 that hands over a peer's MerkleNode root together with the UUID mid of the
 * anti-entropy round it belongs to, so a receiver can match the root to that round; both fields
 * are final.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.MerkleNode;

/**
 * Delivers a peer's Merkle tree root.
 */
public class MetadataRootNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 631;

    private final MerkleNode root;
    private final UUID mid;

    public MetadataRootNotification(MerkleNode root, UUID mid) {
        super(NOTIFICATION_ID);
        this.root = root;
        this.mid = mid;
    }

    public MerkleNode getRoot() {
        return root;
    }

    public UUID getMID() {
        return mid;
    }
}
