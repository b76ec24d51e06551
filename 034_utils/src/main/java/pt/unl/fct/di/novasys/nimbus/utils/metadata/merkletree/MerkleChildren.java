/*
 * Package-private holder pairing a parent's integer position with the left and right child hashes;
 * its fields are set only in the constructor.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree;

class MerkleChildren {
    private int parent;
    private byte[] left;
    private byte[] right;

    public MerkleChildren(int parent, byte[] left, byte[] right) {
        this.parent = parent;
        this.left = left;
        this.right = right;
    }

    public int getParent() {
        return parent;
    }

    public byte[] getLeft() {
        return left;
    }

    public byte[] getRight() {
        return right;
    }
}
