/*
 * Package-private record linking a leaf MerkleNode to its metadata state and its position in the
 * leaf level; triplets sort by the leaf's NimbusID.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree;

import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;

class MerkleTriplet implements Comparable<MerkleTriplet>{
    private MerkleNode node;
    private int index;
    private GenericMetadataState value;

    public MerkleTriplet(MerkleNode node, int index, GenericMetadataState value) {
        this.index = index;
        this.node = node;
        this.value = value;
    }

    public MerkleTriplet(MerkleNode node, GenericMetadataState value) {
        this.node = node;
        // A value of -1 marks a triplet whose leaf has not yet been given a position.
        this.index = -1;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public MerkleNode getNode() {
        return node;
    }

    public void setNode(MerkleNode node) {
        this.node = node;
    }

    public GenericMetadataState getValue() {
        return value;
    }

    public void setValue(GenericMetadataState value) {
        this.value = value;
    }

    public NimbusID getIuID() {
        return node.getIuID();
    }

    /**
     * Ordering delegates to NimbusID's compareTo on each triplet's leaf, so the leaf must have
     * been created with an iuID.
     */
    @Override
    public int compareTo(MerkleTriplet o) {
        return this.getIuID().compareTo(o.getIuID());
    }


}
