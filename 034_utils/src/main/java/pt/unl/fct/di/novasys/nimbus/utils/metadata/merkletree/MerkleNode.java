/*
 * Binary Merkle tree node holding a hash, optional children, and, for leaves, the NimbusID of the
 * information unit it represents. Constructors take a ready hash or a Hashable whose hash() is
 * computed once, so later changes to that value need setHash. serialize and the static serializer
 * form a pair that writes and reads the node pre-order. The iuID is not part of the encoding, so
 * rebuilt nodes carry none.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import org.bouncycastle.util.encoders.Hex;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;

public class MerkleNode implements Serializable {
    private MerkleNode left;
    private MerkleNode right;
    private NimbusID iuID;
    private byte[] hash;

    public MerkleNode(Hashable value, MerkleNode left, MerkleNode right) {
        this.left = left;
        this.right = right;
        this.hash = value.hash();
    }

    public MerkleNode(byte[] hash, MerkleNode left, MerkleNode right) {
        this.left = left;
        this.right = right;
        this.hash = hash;
    }

    public MerkleNode(NimbusID iuID, Hashable value, MerkleNode left, MerkleNode right) {
        this.left = left;
        this.right = right;
        this.hash = value.hash();
        this.iuID = iuID;
    }

    public MerkleNode(NimbusID iuID, byte[] hash, MerkleNode left, MerkleNode right) {
        this.left = left;
        this.right = right;
        this.hash = hash;
        this.iuID = iuID;
    }

    public MerkleNode getLeft() {
        return left;
    }

    public void setLeft(MerkleNode left) {
        this.left = left;
    }

    public MerkleNode getRight() {
        return right;
    }

    public void setRight(MerkleNode right) {
        this.right = right;
    }

    /**
     * A node with neither child counts as a leaf, whether or not iuID is set.
     */
    public boolean isLeaf() {
        return left == null && right == null;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    /**
     * Layout example: a node with a 2-byte hash and one leaf on the left writes int 2, the 2
     * bytes, true, then the leaf's int, bytes, false and false, and finally false for the right.
     */
    @Override
    public void serialize(ByteBuf in) throws IOException {
        in.writeInt(hash.length);
        in.writeBytes(hash);

        in.writeBoolean(left != null);
        if(left != null)
            left.serialize(in);

        in.writeBoolean(right != null);
        if(right != null)
            right.serialize(in);
    }

    @Override
    public String toString() {
        String left = this.left == null? null: Hex.toHexString(this.left.hash);
        String right = this.right == null? null : Hex.toHexString(this.right.hash);
        if(iuID == null) {
            return "This:" + Hex.toHexString(hash) + " LC:" + left + " RC:" + right;
        } else {
            return "ID:" + iuID+" This:" + Hex.toHexString(hash) + " LC:" + left + " RC:" + right;
        }
    }

    /**
     * Equality is decided by NimbusUtils.compareByteArrays on the two hashes alone; children and
     * iuID play no part.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof MerkleNode)) {
            return false;
        }
        MerkleNode mn = (MerkleNode) o;
        return NimbusUtils.compareByteArrays(mn.getHash(),hash);
    }

    public NimbusID getIuID() {
        return iuID;
    }

    public static ISerializer<MerkleNode> serializer = new ISerializer<MerkleNode>() {
        @Override
        public void serialize(MerkleNode merkleNode, ByteBuf in) throws IOException {
            merkleNode.serialize(in);
        }

        @Override
        public MerkleNode deserialize(ByteBuf in) throws IOException {
            int hashLength = in.readInt();
            // Rejects a negative length, or one longer than what remains in the buffer, before
            // allocating, so a corrupt prefix fails with IOException instead of a huge array.
            if(hashLength < 0 || hashLength > in.readableBytes())
                throw new IOException("Invalid hash length: " + hashLength);
            byte[] hash = new byte[hashLength];
            in.readBytes(hash);
            MerkleNode left = null;
            MerkleNode right = null;

            // Flags are read in the order serialize writes them, left before right, and each
            // child's whole subtree is read before the next flag.
            boolean hasLeft = in.readBoolean();
            if(hasLeft)
                left = serializer.deserialize(in);

            boolean hasRight = in.readBoolean();
            if(hasRight)
                right = serializer.deserialize(in);

            return new MerkleNode(hash, left, right);
        }
    };
}
