/*
 * Keeps a replicated sequence as one list of nodes in document order, where removed elements stay
 * as flagged tombstones so that other nodes can still name them as their left anchor. insertAt and
 * removeAt map a visible index to a list position through realIndex, tick the replica clock and
 * return a one-node DeltaRGA as the delta. generateDelta collects, in list order, the nodes whose
 * timestamps a version vector lacks. mergeDelta feeds them one by one to mergeNode, passing each
 * call's result as the starting point of the next search. The serializer writes the replica id and
 * every node with its anchor, id, timestamp and removed flag.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

public class DeltaRGA extends DeltaBasedCRDT {

    public static final CRDTsTypes TYPE = CRDTsTypes.DRGA;

    /**
     * All nodes in document order, tombstones included; visible positions skip nodes whose removed
     * flag is set.
     */
    private List<RGANode> nodes;

    public DeltaRGA(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.nodes = new ArrayList<>();
    }

    public DeltaRGA(VVState state) {
        super(TYPE, state);
        this.nodes = new ArrayList<>();
    }

    /**
     * Each element is inserted at the next visible index, so the given order is kept: [a, b, c]
     * gives a at the head, b anchored on a, c anchored on b.
     */
    public DeltaRGA(ReplicaID replicaID, List<SerializableType> initialValues) {
        super(TYPE, replicaID);
        this.nodes = new ArrayList<>();
        int count = 0;
        for (SerializableType element : initialValues) {
            this.insertAt(count++, element);
        }
    }

    public DeltaRGA(VVState state, List<SerializableType> initialValues) {
        super(TYPE, state);
        this.nodes = new ArrayList<>();
        int count = 0;
        for (SerializableType element : initialValues) {
            this.insertAt(count++, element);
        }
    }

    public DeltaRGA insertAt(int index, SerializableType element) {
        // The new node goes after the visible element at index - 1; index 0 maps to -1, the head
        // of the list with no anchor. Valid indexes run from 0 to the visible size; a larger one
        // makes realIndex return nodes.size() and nodes.get fail.
        int realIndex = realIndex(index - 1);
        RGANode prevNode;
        if (realIndex == -1)
            prevNode = null;
        else
            prevNode = nodes.get(realIndex);
        RGAId prev = prevNode == null ? null : prevNode.uID;
        // The insertion timestamp gives the node both its unique id and its first ts.
        Timestamp ts = this.getReplicaState().incClock();
        RGANode newNode = new RGANode(element, prev, new RGAId(ts), ts, false);
        // Placing it right after the predecessor leaves any tombstones that followed the
        // predecessor after the new node. Example: visible [a, b], insertAt(2, c) anchors c on b
        // and places it just after b.
        nodes.add(realIndex + 1, newNode);
        DeltaRGA delta = new DeltaRGA(this.getReplicaID());
        // The delta holds the same node object that was added to this list.
        delta.nodes.add(newNode);
        return delta;
    }

    public DeltaRGA removeAt(int index) {
        // index must be below the visible size; realIndex only returns visible nodes or
        // nodes.size().
        int realIndex = realIndex(index);
        RGANode node = nodes.get(realIndex);
        Timestamp ts = this.getReplicaState().incClock();
        // The node becomes a tombstone with the same element, anchor and id but a new timestamp,
        // so generateDelta ships the removal and other replicas can still find the id as an
        // anchor.
        RGANode newNode = new RGANode(node.element, node.anchor, node.uID, ts, true);
        nodes.set(realIndex, newNode);
        DeltaRGA delta = new DeltaRGA(this.getReplicaID());
        delta.nodes.add(newNode);
        return delta;
    }

    public Iterator<SerializableType> get() {
        // Tombstones are filtered out, so the iterator yields only visible elements in list order.
        return nodes.stream().filter(n -> !n.removed).map(n -> n.element).iterator();
    }

    public SerializableType getAt(int index) {
        // Same index mapping as removeAt; an index equal to the visible size makes nodes.get fail.
        int realIndex = realIndex(index);
        return nodes.get(realIndex).element;
    }

    @Override
    public DeltaRGA generateDelta(VersionVector vv) {
        DeltaRGA delta = new DeltaRGA(this.getReplicaID());
        for (RGANode node : nodes) {
            // A node whose ts vv already holds is skipped even when later nodes in the delta name
            // it as their anchor, which is why mergeNode can search the whole local list for
            // anchors.
            if (!vv.contains(node.ts)) {
                delta.nodes.add(node.copy());
            }
        }
        return delta;
    }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT crdt) throws CRDTNotValidException {
        // Any other CRDT type is rejected with CRDTNotValidException.
        if (!(crdt instanceof DeltaRGA delta))
            throw new CRDTNotValidException(crdt.getType().toString());
        int prevSize = nodes.size();
        int indexPrev = -1; // no anchor located yet
        for (RGANode node : delta.nodes) {
            // Every node's timestamp is recorded in the replica state before the node is placed.
            this.getReplicaState().mergeTs(node.ts);
            indexPrev = mergeNode(indexPrev, node);
        }
        // Returns true when the list length is unchanged, i.e. no node was added; a merge that
        // only turns nodes into tombstones keeps the length and so returns true as well.
        return prevSize == nodes.size();
    }

    @Override
    public GenericCRDT copy() {
        // The copy takes this RGA's state object and a node-by-node copy of the list, with ids and
        // timestamps copied and elements shared.
        DeltaRGA copy = new DeltaRGA(this.getReplicaState());
        for (RGANode node : nodes)
            copy.nodes.add(node.copy());
        return copy;
    }

    /*
     * |crdtType|
     * |replicaID|
     * |size of nodes| (4bytes)
     * |nodes|
     *
     * Node format:
     * |type|
     * |element| (depends on type)
     * |has anchor| (1byte)
     * |anchor| (only if present)
     * |uID|
     * |ts|
     * |removed| (1byte)
     */
    public static ISerializer<DeltaRGA> serializer = new ISerializer<>() {
        @Override
        public void serialize(DeltaRGA rga, ByteBuf out) throws IOException {
            CRDTsTypes.serializer.serialize(rga.getType(), out);
            ReplicaID.serializer.serialize(rga.getReplicaState().getReplicaID(), out);
            // Nodes are written in list order, so deserialize rebuilds the same document order,
            // tombstones included.
            out.writeInt(rga.nodes.size());
            for (RGANode node : rga.nodes) {
                DataTypes.serializer.serialize(node.element.getDataType(), out);
                node.element.serialize(out);
                // the first node of the list has no anchor
                out.writeBoolean(node.anchor != null);
                if (node.anchor != null)
                    RGAId.serializer.serialize(node.anchor, out);
                RGAId.serializer.serialize(node.uID, out);
                Timestamp.serializer.serialize(node.ts, out);
                out.writeBoolean(node.removed);
            }
        }

        @Override
        public DeltaRGA deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            // Type and replica id are both read before the type is checked.
            if (type != DeltaRGA.TYPE) {
                throw new CRDTNotValidException(type.toString());
            }
            DeltaRGA rga = new DeltaRGA(replicaID);
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                DataTypes dataType = DataTypes.serializer.deserialize(in);
                // The data type tag written just before selects how the element is decoded.
                SerializableType element = SerializableType.deserializeDataType(dataType, in);
                RGAId anchor = in.readBoolean() ? RGAId.serializer.deserialize(in) : null;
                RGAId uID = RGAId.serializer.deserialize(in);
                Timestamp ts = Timestamp.serializer.deserialize(in);
                boolean removed = in.readBoolean();
                RGANode node = new RGANode(element, anchor, uID, ts, removed);
                rga.nodes.add(node);
            }
            return rga;
        }
    };

    // unique identifier of a node, taken from the timestamp of its insertion
    static class RGAId extends Timestamp {

        public RGAId(ReplicaID replicaID, int counter) {
            super(replicaID, counter);
        }

        public RGAId(Timestamp ts) {
            super(ts.getReplicaID(), ts.getCount());
        }

        @Override
        public RGAId copy() {
            return new RGAId(this.getReplicaID(), this.getCount());
        }

        public static ISerializer<RGAId> serializer = new ISerializer<>() {
            @Override
            public void serialize(RGAId uID, ByteBuf out) throws IOException {
                // Written as replica id then the counter as a 4-byte int, and read back in the
                // same order.
                ReplicaID.serializer.serialize(uID.getReplicaID(), out);
                out.writeInt(uID.getCount());
            }

            @Override
            public RGAId deserialize(ByteBuf in) throws IOException {
                ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
                int count = in.readInt();
                return new RGAId(replicaID, count);
            }
        };

    }

    /**
     * anchor is the id of the left neighbour at insertion time, null at the head; uID never
     * changes, while ts is the timestamp of the latest insertion or removal and is what
     * generateDelta checks.
     */
    static class RGANode {
        SerializableType element;
        RGAId anchor;
        RGAId uID;
        Timestamp ts;
        boolean removed;

        /**
         * The prev argument is stored as the anchor.
         */
        RGANode(SerializableType element, RGAId prev, RGAId uID, Timestamp ts, boolean removed) {
            this.element = element;
            this.anchor = prev;
            this.uID = uID;
            this.ts = ts;
            this.removed = removed;
        }

        public RGANode copy() {
            return new RGANode(element, anchor != null ? anchor.copy() : null,
                    uID != null ? uID.copy() : null, ts.copy(), removed);
        }

    }

    /**
     * Walks the list, counting tombstones, until position minus tombstones seen equals index,
     * giving the list position of the index-th visible node. Example: [a, x(removed), b] with
     * index 1 stops at position 2 (b). It returns nodes.size() if fewer visible nodes exist; -1
     * passes through for the head.
     */
    private int realIndex(int index) {
        if (index == -1)
            return -1;
        int realIndex = -1;
        int nRemoved = 0;
        do {
            realIndex++;
            if (realIndex == nodes.size())
                return realIndex;
            if (nodes.get(realIndex).removed)
                nRemoved++;
        } while (realIndex - nRemoved != index);
        return realIndex;
    }

    private int mergeNode(int indexPrevAnchor, RGANode node) {
        // locate left anchor
        int anchorIndex = -2;
        // A null anchor places the node at the head; otherwise the node at the passed-in index is
        // tried first as the anchor, and -2 marks the anchor as not yet found.
        if (node.anchor == null) {
            anchorIndex = -1;
        } else if (indexPrevAnchor > -1 && node.anchor.isEqual(nodes.get(indexPrevAnchor).uID)) {
            anchorIndex = indexPrevAnchor;
        }
        // The forward scan from the passed-in index and the backward scan below together cover
        // every position but that index, so any local copy of the node or its anchor is found.
        if (anchorIndex < -1) {
            // linear search of new anchor, starting at prev
            for (int i = indexPrevAnchor + 1; i < nodes.size(); i++) {
                RGANode localNode = nodes.get(i);
                // Matching ids mean the node is already here; the only change made is turning a
                // live copy into a tombstone, never the reverse, so a removal wins whatever the
                // arrival order.
                if (localNode.uID.isEqual(node.uID)) {
                    // node already exists
                    if (node.removed && !localNode.removed) {
                        // update node if it was not removed
                        nodes.set(i, node.copy());
                    }
                    // The found position becomes the starting point for the next node's search.
                    return i;
                } else if (localNode.uID.isEqual(node.anchor)) {
                    anchorIndex = i;
                    break;
                }
            }
        }
        if (anchorIndex < -1) {
            // Runs only when the forward scan found neither and searches back to the head; with -1
            // passed in it does not run, since the forward scan already covered the whole list.
            for (int i = indexPrevAnchor - 1; i >= 0; i--) {
                RGANode localNode = nodes.get(i);
                if (localNode.uID.isEqual(node.uID)) {
                    // node already exists
                    if (node.removed && !localNode.removed) {
                        // update node if it was not removed
                        nodes.set(i, node.copy());
                    }
                    return i;
                } else if (localNode.uID.isEqual(node.anchor)) {
                    anchorIndex = i;
                    break;
                }
            }
        }
        if (anchorIndex < -1) {
            // left anchor does not exist yet, apply to end of list
            int newIndex = nodes.size();
            nodes.add(newIndex, node.copy());
            return -1;
        }
        // check whether the node already exists after its anchor
        for (int i = anchorIndex + 1; i < nodes.size(); i++) {
            RGANode localNode = nodes.get(i);
            if (localNode.uID.isEqual(node.uID)) {
                // node already exists
                if (node.removed && !localNode.removed) {
                    // update node if it was not removed
                    nodes.set(i, node.copy());
                }
                // The anchor's index, not the node's position, is returned for the next search.
                return anchorIndex;
            }
        }
        if (anchorIndex < -1) {
            // left anchor does not exist yet, apply to end of list
            int newIndex = nodes.size();
            nodes.add(newIndex, node.copy());
            return -1;
        }
        // insert in order
        for (int i = anchorIndex + 1; i < nodes.size(); i++) {
            RGANode localNode = nodes.get(i);
            if (localNode.uID.isEqual(node.uID)) {
                // node already exists
                if (node.removed && !localNode.removed) {
                    // update node if it was not removed
                    nodes.set(i, node.copy());
                }
                return anchorIndex;
            } else if (localNode.uID.compareTo(node.uID) < 0) {
                nodes.add(i, node.copy());
                return anchorIndex;
            }
        }
        // If no smaller id follows the anchor, the node is appended to the end of the list.
        int newIndex = nodes.size();
        nodes.add(newIndex, node.copy());
        return anchorIndex;
    }

    @Override
    public void serialize(ByteBuf in) throws IOException {
        // Delegates to the static serializer; the parameter is the output buffer.
        DeltaRGA.serializer.serialize(this, in);
    }
}
