/*
 * Keeps known peers in a flat list of k-buckets, indexed by how many leading bits a peer's id
 * shares with the local id. The table starts with one bucket and splits the last one as it fills.
 * Every bucket except the last holds peers whose shared prefix equals its index; the last also
 * collects longer prefixes. add also records each accepted peer in a map by id, and findClosest
 * returns PeerInfo objects from that map.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DynamicFlatKBuckets implements RoutingTable {

    private PeerInfo self;
    private int k;
    private LinkedList<KBucket> buckets;
    private Map<BigInteger, PeerInfo> peerInfo;

    public DynamicFlatKBuckets(PeerInfo myself, int k) {
        this.self = myself;
        this.k = k;
        this.buckets = new LinkedList<>();
        buckets.add(new KBucket(k));
        this.peerInfo = new HashMap<>();
    }

    /**
     * Prefixes longer than the last index are clamped into the last bucket. For example, with 3
     * buckets an id sharing 5 bits maps to index 2.
     */
    private int getBucketIndex(BigInteger nodeId) {
        int bucketIndex = self.longestCommonPrefix(nodeId);
        if (bucketIndex >= buckets.size()) {
            bucketIndex = buckets.size() - 1;
        }
        return bucketIndex;
    }

    // Splits the last bucket: peers sharing a longer prefix with us move to a new last bucket.
    private void nextBucket() {
        KBucket bucket = buckets.getLast();
        KBucket newBucket = new KBucket(this.k);
        for (PeerInfo info : new LinkedList<>(bucket.getNodes())) {
            BigInteger nodeId = info.getNodeId();
            int peerLCP = this.self.longestCommonPrefix(nodeId);
            // At this point buckets.size() - 1 is the index of the bucket being split, because the
            // new bucket is not yet appended. With one bucket, every peer sharing at least one
            // leading bit moves to index 1.
            if (peerLCP > buckets.size() - 1) {
                newBucket.add(info);
                bucket.remove(info);
            }
        }
        this.buckets.add(newBucket);
        // If the moved peers fill the new bucket, it is split again, pushing peers that share more
        // bits one level deeper.
        if (newBucket.isFull()) {
            nextBucket();
        }
    }

    private boolean addToRoutingTable(BigInteger nodeId, PeerInfo info) {
        // Rejects the local id, so the node never lists itself.
        if (nodeId.equals(this.self.getNodeId())) {
            return false;
        }
        int bucketIndex = getBucketIndex(nodeId);
        KBucket bucket = buckets.get(bucketIndex);
        if (!bucket.isFull()) {
            // KBucket.add also returns true when the peer is already present, after refreshing its
            // entry.
            return bucket.add(info);
        } else {
            // Only the last bucket can be split; a full earlier bucket refuses the new peer.
            if (bucketIndex == buckets.size() - 1) {
                nextBucket();
                // The index is recomputed because the split may have moved this id's slot to the
                // new last bucket; if that bucket is full, the peer is refused.
                bucketIndex = getBucketIndex(nodeId);
                bucket = buckets.get(bucketIndex);
                if (!bucket.isFull()) {
                    return bucket.add(info);
                }
            }
        }
        return false;
    }

    @Override
    public boolean add(PeerInfo info) {
        if (addToRoutingTable(info.getNodeId(), info)) {
            // The map is written only after a bucket accepted the peer, so a refused peer leaves
            // no entry.
            this.peerInfo.put(info.getNodeId(), info);
            return true;
        }
        return false;
    }

    @Override
    public boolean remove(BigInteger nodeId) {
        int bucketIndex = getBucketIndex(nodeId);
        KBucket bucket = buckets.get(bucketIndex);
        // Matches the stored PeerInfo by nodeId.
        PeerInfo stored = findStored(bucket, nodeId);
        return stored != null && bucket.remove(stored);
    }

    /**
     * This is a linear scan by id. KBucket matches entries by lastSeen as well as id, so a
     * PeerInfo with the same id but another lastSeen would not be found directly.
     */
    private PeerInfo findStored(KBucket bucket, BigInteger nodeId) {
        for (PeerInfo info : bucket.getNodes()) {
            if (info.getNodeId().equals(nodeId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Gathers the target's bucket, then every later bucket, then earlier buckets while still
     * short, and keeps the first count entries. For example, with count 3, a target bucket of 1
     * peer and later buckets holding 4, five peers are gathered and three are returned.
     */
    @Override
    public ArrayList<PeerInfo> findClosest(BigInteger nodeId, int count) {
        ArrayList<PeerInfo> out = new ArrayList<>(count);
        int bucketIndex = getBucketIndex(nodeId);
        KBucket bucket = buckets.get(bucketIndex);
        for (PeerInfo info : bucket.getNodes()) {
            BigInteger id = info.getNodeId();
            out.add(peerInfo.get(id));
        }
        if (out.size() < count) {
            for (int i = bucketIndex + 1; i < buckets.size(); i++) {
                bucket = buckets.get(i);
                for (PeerInfo info : bucket.getNodes()) {
                    BigInteger id = info.getNodeId();
                    out.add(peerInfo.get(id));
                }
            }
        }
        if (out.size() < count) {
            // The loop stops once the total reaches count, but the bucket that crossed it has
            // already been added whole.
            for (int i = bucketIndex - 1; i >= 0 && out.size() < count; i--) {
                bucket = buckets.get(i);
                for (PeerInfo info : bucket.getNodes()) {
                    BigInteger id = info.getNodeId();
                    out.add(peerInfo.get(id));
                }
            }
        }
        out = new ArrayList<>(out.subList(0, Math.min(count, out.size())));
        return out;
    }

    @Override
    public boolean contains(BigInteger nodeId) {
        int bucketIndex = getBucketIndex(nodeId);
        KBucket bucket = buckets.get(bucketIndex);
        return bucket != null && findStored(bucket, nodeId) != null;
    }

    @Override
    public int size() {
        int size = 0;
        for (KBucket kbucket : buckets) {
            size += kbucket.size();
        }
        return size;
    }

    @Override
    public int bucketLength(int bucketIndex) {
        return buckets.get(bucketIndex).size();
    }

    @Override
    public int bucketCount() {
        return buckets.size();
    }
}
