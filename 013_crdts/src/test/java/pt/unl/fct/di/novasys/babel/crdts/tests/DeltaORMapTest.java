/*
 * Unit tests for DeltaORMap, a map from name-and-type keys to causal CRDT values that replicas
 * exchange as deltas. Each test builds one map per replica identity, applies puts, increments and
 * removes, and moves state between copies with mergeDelta or generateDelta before asserting
 * counter values. Nesting is tested only by storing a whole map as a value. A final test covers
 * serializer round trips.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaORMapTest {

    ReplicaID replica1;
    ReplicaID replica2;
    ReplicaID replica3;

    CRDTTypeKeyPair k1;
    CRDTTypeKeyPair k2;
    CRDTTypeKeyPair k3;
    CRDTTypeKeyPair k4;
    CRDTTypeKeyPair k5;
    CRDTTypeKeyPair k6;

    IntegerType v1 = new IntegerType(1);
    IntegerType v2 = new IntegerType(2);
    IntegerType v3 = new IntegerType(3);
    IntegerType v4 = new IntegerType(4);
    IntegerType v5 = new IntegerType(5);


    /**
     * Each Peer uses the same port but a different host address, so the three ReplicaIDs differ.
     * An UnknownHostException is only printed, leaving the unassigned fields null.
     */
    public DeltaORMapTest(){
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);
            Peer p2 = new Peer(InetAddress.getByName("10.0.0.1"), 3000);
            Peer p3 = new Peer(InetAddress.getByName("10.0.0.2"), 3000);
            replica1 = new ReplicaID(p1);
            replica2 = new ReplicaID(p2);
            replica3 = new ReplicaID(p3);
            k1 = new CRDTTypeKeyPair("k1", CRDTsTypes.DCCOUNTER);
            k2 = new CRDTTypeKeyPair("k2", CRDTsTypes.DCCOUNTER);
            k3 = new CRDTTypeKeyPair("k3", CRDTsTypes.DCCOUNTER);
            k4 = new CRDTTypeKeyPair("k4", CRDTsTypes.DEWFLAG);
            k5 = new CRDTTypeKeyPair("k5", CRDTsTypes.DEWFLAG);
            // Typed as the map kind, so a DeltaORMap can be stored as the value under k6.
            k6 = new CRDTTypeKeyPair("k6", CRDTsTypes.DORMAP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks a two-counter round trip and that remove followed by put starts the counter over.
     */
    @Test
    public void testMerge1(){
        DeltaORMap map1 = new DeltaORMap(replica1);
        DeltaORMap map2 = new DeltaORMap(replica2);

        map1.put(k1, v1);
        map1.put(k2, v2);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map1.get(k1)).value());

        map2.mergeDelta(map1);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map2.get(k1)).value());
        Assertions.assertEquals(2, ((DeltaCausalCounter) map2.get(k2)).value());

        DeltaCausalCounter cc = (DeltaCausalCounter) map2.get(k2);
        // The object returned by get is the stored entry, so 2 + 10 = 12 on map2, which map1 must
        // read after merging.
        cc.increment(10);

        map1.mergeDelta(map2);

        Assertions.assertEquals(12, ((DeltaCausalCounter) map1.get(k2)).value());

        map1.remove(k2);

        // Reads 3 rather than 12 + 3, so the removed counter's state does not return.
        map1.put(k2, v3);

        Assertions.assertEquals(3, ((DeltaCausalCounter) map1.get(k2)).value());

    }

    /**
     * Checks that a merge applies changes made to several entries, not just one.
     */
    @Test
    public void testMergeUpdatesEveryEntry(){
        DeltaORMap map1 = new DeltaORMap(replica1);
        DeltaORMap map2 = new DeltaORMap(replica2);

        map1.put(k1, v1);
        map1.put(k2, v2);
        map2.mergeDelta(map1);

        // Both entries change on map2, so the merge back must apply both increments.
        ((DeltaCausalCounter) map2.get(k1)).increment(10);
        ((DeltaCausalCounter) map2.get(k2)).increment(10);
        map1.mergeDelta(map2);

        Assertions.assertEquals(11, ((DeltaCausalCounter) map1.get(k1)).value());
        // Expected values come from the merged starting values plus 10 each: 1 + 10 = 11 and 2 +
        // 10 = 12.
        Assertions.assertEquals(12, ((DeltaCausalCounter) map1.get(k2)).value());
    }

    /**
     * Checks that a whole map built with replica1 can be stored under k6 and that its inner
     * counter survives a merge.
     */
    @Test
    public void testMerge2(){
        DeltaORMap map1 = new DeltaORMap(replica1);
        DeltaORMap mapInner = new DeltaORMap(replica1);
        DeltaORMap map2 = new DeltaORMap(replica2);

        mapInner.put(k2, v2);
        map1.put(k6, mapInner);
        map1.put(k1, v1);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map1.get(k1)).value());
        Assertions.assertEquals(2, ((DeltaCausalCounter) ((DeltaORMap) map1.get(k6)).get(k2)).value());

        map2.mergeDelta(map1);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map2.get(k1)).value());
        Assertions.assertEquals(2, ((DeltaCausalCounter) ((DeltaORMap) map2.get(k6)).get(k2)).value());
    }

    @Test
    public void testGenerateDelta(){
        DeltaORMap map1 = new DeltaORMap(replica1);
        DeltaORMap map2 = new DeltaORMap(replica2);
        DeltaORMap map3 = new DeltaORMap(replica3);

        map1.put(k1, v1);
        map2.put(k2, v2);

        // Captured after map2's own put of k2 but before it merges k1 and puts k3.
        VersionVector vv = map2.getCausalContext().getVVCopy();                // replica2 has not seen the state of replica 1


        map2.mergeDelta(map1);
        map2.put(k3, v3);

        // map3 starts empty; the test expects it to read k1 = 1 and k3 = 3, and to return for k2 a
        // counter reading 0 rather than the 2 put before vv.
        DeltaORMap delta = map2.generateDelta(vv);

        map3.mergeDelta(delta);

        Assertions.assertEquals(3, ((DeltaCausalCounter) map3.get(k3)).value());
        Assertions.assertEquals(1, ((DeltaCausalCounter) map3.get(k1)).value());
        Assertions.assertEquals(0, ((DeltaCausalCounter) map3.get(k2)).value());

    }

    /**
     * Serializes into an unpooled buffer and deserializes from that same buffer; the counters must
     * again read 1 and 2.
     */
    @Test
    public void testSerialization() throws IOException {
        DeltaORMap map1 = new DeltaORMap(replica1);

        map1.put(k1, v1);
        map1.put(k2, v2);

        ByteBuf buf = Unpooled.buffer();

        DeltaORMap.serializer.serialize(map1, buf);

        DeltaORMap serMap = (DeltaORMap) DeltaORMap.serializer.deserialize(buf);

        Assertions.assertEquals(1, ((DeltaCausalCounter) serMap.get(k1)).value());
        Assertions.assertEquals(2, ((DeltaCausalCounter) serMap.get(k2)).value());
    }


}
