package pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;

/**
 * Merkle tree over information units.
 * Each leaf holds the hash of the metadata state of one information unit,
 * identified by its NimbusID.
 */
public class MerkleTree {
    private static final Logger logger = LogManager.getLogger(MerkleTree.class);
    /**
     * Before the first insert, the root is a childless node with an empty hash.
     */
    private MerkleNode root;

    /**
     * Holds the levels from the leaves (index 0) up to the root (last). It is rebuilt on every
     * insert and patched in place on update.
     */
    private MerkleNode[][] allNodes = new MerkleNode[0][];
    /**
     * Sorted by ID, so the leaf order, and with it the tree shape, depends only on which IDs are
     * present, not on insertion order.
     */
    private SortedMap<NimbusID,MerkleTriplet> leavesIndexMap;

    public MerkleTree(){
        leavesIndexMap = new TreeMap<NimbusID,MerkleTriplet>();
        root = new MerkleNode(new byte[0],
                null,
                null);
    }

    public boolean containsInformationUnit(NimbusID informationUnit) {
        return leavesIndexMap.keySet().contains(informationUnit);
    }

    public Set<NimbusID> getInformationUnits() {
        // A live view of the index keys. It is sorted and changes as units are inserted.
        return leavesIndexMap.keySet();
    }

    public MerkleNode getRoot() {
        return root;
    }

    public byte[] getRootHash() {
        if(root == null)
            return null;
        return root.getHash();
    }

    public boolean equalRootHash(byte[] hash) {
        return Arrays.equals(getRootHash(), hash);
    }


    /**
     * Inserts a new leaf for the information unit and rebuilds the tree,
     * or updates the leaf if the information unit is already present.
     * @param iuID
     * @param value
     */
    public void insert(NimbusID iuID, GenericMetadataState value) {
        // insert and update hand off to each other, so either one accepts new or existing IDs.
        // Each handoff happens at most once.
        if(containsInformationUnit(iuID)) {
            update(iuID, value);
            return;
        }
        MerkleNode newLeaf = new MerkleNode(iuID,value, null,null);
        MerkleTriplet triplet = new MerkleTriplet(newLeaf, value);
        leavesIndexMap.put(iuID, triplet);
        rebuildTree();
    }

    public void insert(String keySpaceID, GenericMetadataState value) {
        NimbusID iuID = new NimbusID(keySpaceID);
        insert(iuID,value);
    }

    public void insert(String keySpaceID, String collectionID, GenericMetadataState value) {
        NimbusID iuID = new NimbusID(keySpaceID, collectionID);
        insert(iuID,value);
    }

    public void update(NimbusID iuID, GenericMetadataState value) {
        MerkleTriplet triplet = leavesIndexMap.get(iuID);
        if(triplet == null) {
            insert(iuID, value);
            return;
        }
        int index = triplet.getIndex();
        triplet.setValue(value);
        //First update the leaf because the parents need its updated hash
        allNodes[0][index].setHash(value.hash());
        // Rehashes only the path to the root, one node per level.
        updateFromLeaf(index);
    }

    public void update(String keySpaceID, GenericMetadataState value) {
        NimbusID iuID = new NimbusID(keySpaceID);
        update(iuID,value);
    }

    public void update(String keySpaceID, String collectionID, GenericMetadataState value) {
        NimbusID iuID = new NimbusID(keySpaceID, collectionID);
        update(iuID,value);
    }

    public void printTree() {
        printTree(0, root);
    }

    //Returns the states of the information units that are divergent, i.e., that have different hashes and may require reconciliation
    public Set<GenericMetadataState> divergences(MerkleNode root) {
        MerkleNode current = root;
        MerkleNode myCurrent = this.root;
        Set<GenericMetadataState> differences = new HashSet<>();

        // Equal root hashes mean nothing differs, so the walk is skipped.
        if(current.equals(myCurrent))
            return differences;

        Set<NimbusID> set = new HashSet<>();
        recDivergences(myCurrent, current, set);

        // IDs come from this tree's leaves, because a tree read back from the wire carries no IDs.
        for(NimbusID leaf: set) {
            differences.add(leavesIndexMap.get(leaf).getValue());
        }
        return differences;
    }

    /**
     * Only nodes at the same position are compared, and a pair with equal hashes is pruned. If
     * only one side is a leaf, nothing is reported, because the leaf's null children end the walk.
     */
    private void recDivergences(MerkleNode first, MerkleNode second, Set<NimbusID> differences) {
        if(first == null || second == null)
            return; //One of them is missing, do nothing

        if(first.isLeaf() && second.isLeaf()) { //If both are leaves
            if (!first.equals(second)) { //And they are different
                differences.add(first.getIuID());   //The information unit is different
            }
        }

        else { //Do this recursively
            if(!first.equals(second)) {
                recDivergences(first.getLeft(), second.getLeft(), differences);
                recDivergences(first.getRight(), second.getRight(), differences);
            }
        }

    }

    //Update the parents to the child's hash.
    private void updateFromLeaf(int index) {
        int lastLevel = 0;
        for (int currentLevel = 1; currentLevel < allNodes.length; currentLevel++) {
            // The parent of slot i is slot i/2. For example, leaf 5 goes to slot 2, then 1, then
            // 0.
            int parentIndex = index / 2;

            MerkleNode parent = allNodes[currentLevel][parentIndex];
            MerkleNode leftChild = allNodes[lastLevel][2 * parentIndex];
            // On a level with an odd count, the last parent pairs its left child with itself,
            // matching buildTreeFromLeaves.
            MerkleNode rightChild = (parentIndex*2)+1 < allNodes[lastLevel].length? allNodes[lastLevel][(2*parentIndex) + 1]: leftChild;

            parent.setHash(HashUtils.combineHashes(leftChild.getHash(), rightChild.getHash()));
            index = parentIndex;
            lastLevel++;
        }
    }

    //Fully rebuild the tree. Called whenever a new information unit is inserted
    private void rebuildTree(){
        List<MerkleTriplet> leaves = new ArrayList<>(leavesIndexMap.size());
        for(var triplet : leavesIndexMap.values()) {
            leaves.add(triplet);
        }
        Collections.sort(leaves);
        root = buildTreeFromLeaves(leaves);
    }

    //Build a tree from a list of leaf nodes
    private MerkleNode buildTreeFromLeaves(List<MerkleTriplet> leaves) {
        allNodes = generateAllNodes(leaves);
        List<MerkleNode> nodes = new ArrayList<>();

        int level = 0;
        int pos = 0;
        //Set each leaf to each space in array and update leaf indexes
        for(var triplet: leaves) {
            allNodes[level][pos] = triplet.getNode();
            // With an odd leaf count the last triplet appears twice, so its index ends on the
            // duplicate slot. Both slots hold the same node object, so updating either one changes
            // both.
            leavesIndexMap.get(triplet.getIuID()).setIndex(pos++);
            nodes.add(triplet.getNode());
        }

        //Generate each level from bottom to top.
        while(nodes.size() > 1) {
            level++;
            pos = 0;
            List<MerkleNode> parentNodes = new ArrayList<>();
            for(int i = 0; i < nodes.size(); i += 2) {
                MerkleNode left = nodes.get(i);
                // An unpaired node is combined with itself. For example, nodes A, B, C give
                // parents AB and CC.
                MerkleNode right = (i + 1) < nodes.size()? nodes.get(i + 1): left;
                byte[] combinedHash = HashUtils.combineHashes(left.getHash(), right.getHash());

                MerkleNode parent = new MerkleNode(combinedHash, left, right);

                parentNodes.add(parent);
                allNodes[level][pos++] = parent;
            }
            nodes = parentNodes;
        }

        //Update the root node in the allNodes array
        allNodes[allNodes.length-1][0] = nodes.getFirst();
        return allNodes[allNodes.length-1][0];
    }


    //Allocate the per-level node arrays; an odd number of leaves gets the last one duplicated
    private MerkleNode[][] generateAllNodes(List<MerkleTriplet> leaves) {
        // Mutates the caller's list: leaves A, B, C become A, B, C, C. This is only reached with
        // at least one leaf, since insert adds the leaf before rebuilding.
        if(leaves.size() != 1 && leaves.size() % 2 != 0)
            leaves.add(leaves.getLast());
        // After padding, the level count is ceil(log2 n) + 1. Four leaves give 3 levels (4, 2, 1).
        // Five leaves pad to 6 and give 4 levels (6, 3, 2, 1).
        int levels = (int) (Math.ceil(Math.log(leaves.size()) / Math.log(2)) + 1);
        MerkleNode[][] allNodes = new MerkleNode[levels][];
        allNodes[0] = new MerkleNode[leaves.size()];
        int numNodes = leaves.size();
        for(int i = 1; i < levels; i++) {
            // Level i holds ceil(n / 2^i) nodes, matching the pairing in buildTreeFromLeaves.
            numNodes = Math.ceilDiv(leaves.size(), (int) Math.pow(2,i));

            allNodes[i] = new MerkleNode[numNodes];
        }
        return allNodes;
    }

    private void printTree(int level, MerkleNode node) {
        if (node == null)
            return;

        System.out.println(" ".repeat(level) + node.toString());

        printTree(level + 1, node.getLeft());
        printTree(level + 1, node.getRight());
    }
}
