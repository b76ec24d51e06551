/*
 * Holds up to maxSize peers in a TreeSet ordered by lastSeen and then node id, so getNodes lists
 * them in ascending lastSeen order. add refreshes a peer already present and returns true even
 * when the bucket is full. It inserts a new peer only while there is room, and otherwise returns
 * false.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class KBucket {

    private int maxSize;
    private Set<PeerInfo> nodes;

    public KBucket(int size) {
        this.maxSize = size;
        this.nodes = new TreeSet<>(Comparator.comparing((PeerInfo p) -> p.getLastSeen())
                .thenComparing(PeerInfo::getNodeId));
    }

    public List<PeerInfo> getNodes() {
        // Returns a copy, so callers may remove entries from the bucket while iterating over the
        // list.
        return new LinkedList<>(nodes);
    }

    public void update(PeerInfo nodeId) {
        nodes.remove(nodeId);
        nodes.add(nodeId);
    }

    public boolean add(PeerInfo nodeId) {
        if (nodes.contains(nodeId)) {
            update(nodeId);
            return true;
        } else if (!isFull()) {
            nodes.add(nodeId);
            return true;
        }
        return false;
    }

    public boolean remove(PeerInfo nodeId) {
        return nodes.remove(nodeId);
    }

    public boolean isFull() {
        return nodes.size() >= maxSize;
    }

    public boolean contains(PeerInfo nodeId) {
        return nodes.contains(nodeId);
    }

    public int size() {
        return nodes.size();
    }

}
