/*
 * Request 638 that sends the peer of anti-entropy round mid the local MerkleNode root; mid ties
 * the root to that round, and both final fields are set only in the constructor and read back
 * unchanged.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.requests;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.MerkleNode;

/**
 * Sends the peer of anti-entropy round mid the local Merkle tree root.
 */
public class MetadataRootRequest extends ProtoRequest {

    public static final short REQUEST_ID = 638;

    private final MerkleNode root;
    private final UUID mid;

    public MetadataRootRequest(MerkleNode root, UUID mid) {
        super(REQUEST_ID);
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
