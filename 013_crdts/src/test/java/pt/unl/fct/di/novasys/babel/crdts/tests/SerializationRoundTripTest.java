/*
 * Round-trips several CRDTs through bytes and checks that reads on the decoded copy match the
 * original. The cases cover a counter started below zero, element order in the RGA, map entries
 * including deleted ones, set members held as byte arrays, and an observed-remove map's trimmed
 * delta. One case checks instead that copy() keeps the version clock, so updates made on a copy
 * are still new to peers. roundTrip serializes into a fresh buffer and decodes using the CRDT's
 * own type.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaLWWMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaMVMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaPNCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaRGA;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.ByteArrayType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

/**
 * Serialize/deserialize round trips of the CRDTs whose wire form or state had a slip.
 */
public class SerializationRoundTripTest {

    ReplicaID replica1;
    ReplicaID replica2;
    ReplicaID replica3;

    public SerializationRoundTripTest() throws UnknownHostException {
        replica1 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.0"), 3000));
        replica2 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.1"), 3000));
        replica3 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.2"), 3000));
    }

    private static GenericCRDT roundTrip(GenericCRDT crdt) throws IOException {
        ByteBuf buf = Unpooled.buffer();
        crdt.serialize(buf);
        return GenericCRDT.deserializeDataType(crdt.getType(), buf);
    }

    @Test
    public void testPNCounterNegativeStart() throws IOException {
        // -5 is checked both before and after the round trip, so a wrong start value can be told
        // apart from a wrong decode.
        DeltaPNCounter counter = new DeltaPNCounter(replica1, new IntegerType(-5));
        Assertions.assertEquals(-5, counter.value());
        DeltaPNCounter read = (DeltaPNCounter) roundTrip(counter);
        Assertions.assertEquals(-5, read.value());
    }

    @Test
    public void testRGA() throws IOException {
        DeltaRGA rga = new DeltaRGA(replica1);
        rga.insertAt(0, new StringType("a"));
        rga.insertAt(1, new StringType("c"));
        // Inserting at index 1 of [a, c] shifts c right, giving [a, b, c]. The decoded list must
        // keep this order, not the insertion order a, c, b.
        rga.insertAt(1, new StringType("b"));
        DeltaRGA read = (DeltaRGA) roundTrip(rga);
        Assertions.assertEquals(new StringType("a"), read.getAt(0));
        Assertions.assertEquals(new StringType("b"), read.getAt(1));
        Assertions.assertEquals(new StringType("c"), read.getAt(2));
    }

    @Test
    public void testCopiesKeepTheClock() throws Exception {
        DeltaRGA rga = new DeltaRGA(replica1);
        rga.insertAt(0, new StringType("a"));
        DeltaRGA peer = new DeltaRGA(replica2);
        // generateDelta takes the receiver's version vector and returns only what the receiver
        // lacks, which here is the insert of a.
        peer.mergeDelta(rga.generateDelta(peer.getReplicaState().getVV()));
        // an insert on a copy gets a new id, so a peer that has the original still receives it
        DeltaRGA copy = (DeltaRGA) rga.copy();
        copy.insertAt(1, new StringType("b"));
        // The peer already has a, so only an insert whose id is newer than the peer's vector gets
        // through. b landing at index 1 shows that the copy carried the clock forward.
        peer.mergeDelta(copy.generateDelta(peer.getReplicaState().getVV()));
        Assertions.assertEquals(new StringType("b"), peer.getAt(1));

        DeltaMVMap map = new DeltaMVMap(replica1);
        map.put("k1", new IntegerType(1));
        DeltaMVMap mapCopy = (DeltaMVMap) map.copy();
        // mapCopy inherits the write of 1, so its own put of 2 supersedes that write, and the key
        // reads just {2} rather than {1, 2}.
        mapCopy.put("k1", new IntegerType(2));
        Assertions.assertEquals(Set.of(new IntegerType(2)), mapCopy.get("k1"));
    }

    @Test
    public void testLWWMap() throws IOException {
        DeltaLWWMap map = new DeltaLWWMap(replica1);
        map.put("k1", new IntegerType(7));
        map.put("k2", new StringType("x"));
        map.put("k3", new IntegerType(1));
        // k3 is deleted before encoding, so the decoded map must keep the deletion and return null
        // for it. k1 and k2 show that integer and string values can share one map.
        map.delete("k3");
        DeltaLWWMap read = (DeltaLWWMap) roundTrip(map);
        Assertions.assertEquals(new IntegerType(7), read.get("k1"));
        Assertions.assertEquals(new StringType("x"), read.get("k2"));
        Assertions.assertNull(read.get("k3"));
    }

    @Test
    public void testMVMapDelete() throws IOException {
        DeltaMVMap map = new DeltaMVMap(replica1);
        map.put("k1", new IntegerType(7));
        map.delete("k1");
        DeltaMVMap read = (DeltaMVMap) roundTrip(map);
        // A delete here leaves the key holding a single null value instead of removing the key,
        // and that null has to survive decoding.
        Assertions.assertEquals(1, read.get("k1").size());
        Assertions.assertTrue(read.get("k1").contains(null));
    }

    @Test
    public void testOORMapMinimumDeltaIsNoTombstone() throws IOException {
        CRDTTypeKeyPair key = new CRDTTypeKeyPair("k1", CRDTsTypes.DCCOUNTER);
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);
        DeltaOORMap delta = new DeltaOORMap(true, replica1);
        delta.put(key, map1.put(key, new IntegerType(5)), true);

        // The minimum delta is encoded before it is merged, so map2 merges the decoded form and
        // not the in-memory object.
        DeltaOORMap minimal = (DeltaOORMap) roundTrip(map2.generateMinimumDelta(delta));
        map2.mergeDelta(minimal);
        Assertions.assertEquals(5, ((DeltaCausalCounter) map2.get(key)).value());
        Assertions.assertFalse(map2.hasTombstone());

        // map2 has seen everything, so the minimum delta is empty; an empty map merging it must
        // not turn into a tombstone.
        DeltaOORMap empty = (DeltaOORMap) roundTrip(map2.generateMinimumDelta(delta));
        DeltaOORMap map3 = new DeltaOORMap(replica3);
        map3.mergeDelta(empty);
        Assertions.assertFalse(map3.hasTombstone());
    }

    @Test
    public void testByteArrayValuesByContent() throws IOException {
        DeltaAWORSet set = new DeltaAWORSet(replica1);
        // Each add, lookup and remove builds a fresh array with the same bytes, so members must
        // match by content; plain Java arrays compare by identity.
        set.add(new ByteArrayType(new byte[] {1, 2, 3}));
        DeltaAWORSet read = (DeltaAWORSet) roundTrip(set);
        Assertions.assertTrue(read.lookup(new ByteArrayType(new byte[] {1, 2, 3})));
        // The remove runs on the decoded set, so members read back from bytes must still match a
        // freshly built array.
        read.remove(new ByteArrayType(new byte[] {1, 2, 3}));
        Assertions.assertFalse(read.lookup(new ByteArrayType(new byte[] {1, 2, 3})));
    }
}
