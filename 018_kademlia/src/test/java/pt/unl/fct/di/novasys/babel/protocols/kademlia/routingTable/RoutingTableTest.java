package pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Bucket placement by common prefix, order by last seen, bucket 0 reached. */
class RoutingTableTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    // An id sharing exactly lcp leading bits with id 0 (plus a low tag to tell peers apart).
    private static PeerInfo peer(int lcp, int tag, long lastSeen) {
        BigInteger id = BigInteger.ONE.shiftLeft(PeerInfo.ID_BITS - 1 - lcp).or(BigInteger.valueOf(tag));
        return new PeerInfo(id, LOOPBACK, 21000 + tag, lastSeen);
    }

    @Test
    void bucketsSplitByCommonPrefixAndLookupsReachBucketZero() {
        DynamicFlatKBuckets table = new DynamicFlatKBuckets(new PeerInfo(BigInteger.ZERO, LOOPBACK, 21000), 2);
        PeerInfo a = peer(0, 1, 1), b = peer(0, 2, 2), c = peer(0, 3, 3), d = peer(1, 4, 4);
        PeerInfo e = peer(3, 5, 5), f = peer(2, 6, 6);

        assertTrue(table.add(a));
        assertTrue(table.add(b));
        // Bucket 0 is full: the split leaves a and b in it, so c (prefix 0 too) is refused.
        assertFalse(table.add(c));
        assertTrue(table.add(d));
        assertTrue(table.add(e));
        // Bucket 1 (d, e) is full and last: e (prefix 3) moves to a new bucket 2, where f joins it.
        assertTrue(table.add(f));
        assertFalse(table.add(new PeerInfo(BigInteger.ZERO, LOOPBACK, 21000)), "self is never stored");

        assertEquals(5, table.size());
        assertEquals(3, table.bucketCount());
        assertEquals(2, table.bucketLength(0));
        assertEquals(1, table.bucketLength(1));
        assertEquals(2, table.bucketLength(2));

        // A lookup landing in bucket 1 walks up to bucket 2 and then down to bucket 0.
        assertEquals(List.of(d, e, f, a, b), table.findClosest(d.getNodeId(), 5));
    }

    @Test
    void bucketKeepsPeersOldestSeenFirstAndRefusesNewcomersWhenFull() {
        KBucket bucket = new KBucket(2);
        PeerInfo late = peer(0, 1, 200), early = peer(0, 2, 100);
        assertTrue(bucket.add(late));
        assertTrue(bucket.add(early));
        assertEquals(List.of(early, late), bucket.getNodes());

        // A copy of a known peer (same id and last-seen, as it arrives from the network) replaces
        // it and does not take a second slot, even when the bucket is full.
        PeerInfo copy = new PeerInfo(late.getNodeId(), LOOPBACK, 22222, late.getLastSeen());
        assertTrue(bucket.add(copy));
        assertEquals(2, bucket.size());
        assertEquals(22222, bucket.getNodes().get(1).getPort());

        // The bucket is full: the peers already held stay and the newcomer is refused.
        assertFalse(bucket.add(peer(0, 3, 50)));
        assertEquals(List.of(early, late), bucket.getNodes());
    }

    @Test
    void bucketKeepsDistinctPeersSeenAtTheSameTime() {
        KBucket bucket = new KBucket(3);
        PeerInfo a = peer(0, 1, 100), b = peer(0, 2, 100);
        assertTrue(bucket.add(a));
        assertTrue(bucket.add(b));
        assertEquals(2, bucket.size());
        assertTrue(bucket.contains(a) && bucket.contains(b));
    }

    @Test
    void tableFindsAndRemovesAStoredPeerByItsId() {
        DynamicFlatKBuckets table = new DynamicFlatKBuckets(new PeerInfo(BigInteger.ZERO, LOOPBACK, 21000), 2);
        PeerInfo a = peer(0, 1, 1);
        assertTrue(table.add(a));
        assertTrue(table.contains(a.getNodeId()));
        assertTrue(table.remove(a.getNodeId()));
        assertFalse(table.contains(a.getNodeId()));
        assertEquals(0, table.size());
    }
}
