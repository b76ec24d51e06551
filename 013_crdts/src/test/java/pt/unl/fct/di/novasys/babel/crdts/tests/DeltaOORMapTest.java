/*
 * Unit tests for DeltaOORMap, a map from name-and-type keys to causal CRDT values that replicas
 * exchange as deltas. Each test builds one map per replica identity, updates it, and moves state
 * between maps with mergeDelta, mergeWithChanges, generateDelta or generateMinimumDelta. It then
 * asserts what each copy holds. A key whose name contains a slash, such as "k7/k8", is expected to
 * reach an entry inside the nested map stored under the part before the slash, so that outer entry
 * is put first. Nothing is shared between tests except the immutable fixtures built in the
 * constructor.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaOORMapTest {

    /**
     * Three distinct replica identities, so maps built from different ones act as separate nodes
     * in the tests.
     */
    ReplicaID replica1;
    ReplicaID replica2;
    ReplicaID replica3;

    CRDTTypeKeyPair k1;
    CRDTTypeKeyPair k2;
    CRDTTypeKeyPair k3;
    CRDTTypeKeyPair k4;
    CRDTTypeKeyPair k5;
    CRDTTypeKeyPair k6;
    CRDTTypeKeyPair k7;

    /**
     * Path keys under k7; the tests expect them to address counters inside the nested map stored
     * at k7, which is why k7 is put before either of them.
     */
    CRDTTypeKeyPair k8;
    CRDTTypeKeyPair k9;

    /**
     * Integer payloads; passed to put with a counter key, a value becomes the counter's starting
     * value, as the asserts reading 1 for v1 and 2 for v2 show.
     */
    IntegerType v1 = new IntegerType(1);
    IntegerType v2 = new IntegerType(2);
    IntegerType v3 = new IntegerType(3);
    IntegerType v4 = new IntegerType(4);
    IntegerType v5 = new IntegerType(5);


    /**
     * Each Peer uses the same port but a different host address, so the three ReplicaIDs differ.
     * An UnknownHostException is only printed, leaving the replicas and any key not yet assigned
     * null.
     */
    public DeltaOORMapTest(){
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);
            Peer p2 = new Peer(InetAddress.getByName("10.0.0.1"), 3000);
            Peer p3 = new Peer(InetAddress.getByName("10.0.0.2"), 3000);
            replica1 = new ReplicaID(p1);
            replica2 = new ReplicaID(p2);
            replica3 = new ReplicaID(p3);
            // The second argument fixes the CRDT type created for the key; a counter type makes
            // put(key, value) start a counter at that value.
            k1 = new CRDTTypeKeyPair("k1", CRDTsTypes.DCCOUNTER);
            k2 = new CRDTTypeKeyPair("k2", CRDTsTypes.DCCOUNTER);
            k3 = new CRDTTypeKeyPair("k3", CRDTsTypes.DCCOUNTER);
            k4 = new CRDTTypeKeyPair("k4", CRDTsTypes.DEWFLAG);
            k5 = new CRDTTypeKeyPair("k5", CRDTsTypes.DEWFLAG);
            k6 = new CRDTTypeKeyPair("k6", CRDTsTypes.DOORMAP);
            k7 = new CRDTTypeKeyPair("k7", CRDTsTypes.DOORMAP);
            k8 = new CRDTTypeKeyPair("k7/k8", CRDTsTypes.DCCOUNTER);
            k9 = new CRDTTypeKeyPair("k7/k9", CRDTsTypes.DCCOUNTER);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks that a counter under a nested key can be created, incremented through the returned
     * reference, copied to another replica by mergeDelta and then removed.
     */
    @Test
    public void testInnerPut1(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);

        map1.put(k7);

        map1.put(k8, v1);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map1.get(k8)).value());

        DeltaCausalCounter cc = (DeltaCausalCounter) map1.get(k8);
        // The object returned by get is the map's stored entry, so incrementing it changes what
        // the map reads: 1 + 10 reads back as 11.
        cc.increment(10);

        Assertions.assertEquals(11, ((DeltaCausalCounter) map1.get(k8)).value());

        DeltaOORMap map2 = new DeltaOORMap(replica2);

        // map2 creates its own k7 before merging, yet the merge still brings in k8 with value 11.
        map2.put(k7);

        map2.mergeDelta(map1);

        Assertions.assertEquals(11, ((DeltaCausalCounter) map2.get(k8)).value());

        map1.remove(k8);

        Assertions.assertEquals(null, map1.get(k8));
        // k1 was never put, so get returns null just as it does for the removed k8.
        Assertions.assertEquals(null, map1.get(k1));
    }

    /**
     * Checks that a replica with no entries picks up both the nested map and its counter from a
     * single mergeDelta.
     */
    @Test
    public void testInnerPut2(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);


        map1.put(k7);
        map1.put(k8, v1);


        Assertions.assertEquals(1, ((DeltaCausalCounter) map1.get(k8)).value());


        // get on an empty map returns null for a top-level key and for a path key alike.
        Assertions.assertEquals(null, map2.get(k7));
        Assertions.assertEquals(null, map2.get(k8));


        map2.mergeDelta(map1);


        // Merging into map2 leaves the source map1 unchanged.
        Assertions.assertEquals(1, ((DeltaCausalCounter) map1.get(k8)).value());

        Assertions.assertEquals(1, ((DeltaCausalCounter) map2.get(k8)).value());
    }

    /**
     * Checks that updates made on the receiving replica, including one made through a nested map
     * handle, flow back to the origin.
     */
    @Test
    public void testInnerPut3(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);

        map1.put(k7);
        map1.put(k8, v1);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map1.get(k8)).value());

        map2.mergeDelta(map1);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map1.get(k8)).value());
        Assertions.assertEquals(1, ((DeltaCausalCounter) map2.get(k8)).value());

        ((DeltaCausalCounter) map2.get(k8)).increment(10);

        ((DeltaOORMap) map2.get(k7)).put(k2, v2);

        // map2 now holds k8 at 1 + 10 = 11 and, inside k7, a counter at 2 that was put with the
        // inner map's own key k2 rather than a k7/ path; merging into map1 must carry both
        // changes.
        map1.mergeDelta(map2);

        Assertions.assertEquals(2, ((DeltaCausalCounter) ((DeltaOORMap) map2.get(k7)).get(k2)).value());
        Assertions.assertEquals(2, ((DeltaCausalCounter) ((DeltaOORMap) map1.get(k7)).get(k2)).value());

        Assertions.assertEquals(11, ((DeltaCausalCounter) map1.get(k8)).value());
        Assertions.assertEquals(11, ((DeltaCausalCounter) map2.get(k8)).value());
    }

    /**
     * Checks a round trip of two top-level counters and that remove followed by put starts the
     * counter over.
     */
    @Test
    public void testMerge1(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);

        map1.put(k1, v1);
        map1.put(k2, v2);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map1.get(k1)).value());

        map2.mergeDelta(map1);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map2.get(k1)).value());
        Assertions.assertEquals(2, ((DeltaCausalCounter) map2.get(k2)).value());

        DeltaCausalCounter cc = (DeltaCausalCounter) map2.get(k2);
        // 2 + 10 = 12 on map2, which map1 must read after merging map2 back.
        cc.increment(10);

        map1.mergeDelta(map2);

        Assertions.assertEquals(12, ((DeltaCausalCounter) map1.get(k2)).value());

        map1.remove(k2);

        // After remove, putting k2 with v3 reads 3, not 12 + 3, so the removed counter's state
        // does not return.
        map1.put(k2, v3);

        Assertions.assertEquals(3, ((DeltaCausalCounter) map1.get(k2)).value());

    }

    /**
     * Checks that a whole map can be stored as a value and that its entries survive a merge.
     */
    @Test
    public void testMerge2(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        // The inner map is built with replica1, the same identity as the outer map it is put into.
        DeltaOORMap mapInner = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);

        mapInner.put(k2, v2);
        map1.put(k6, mapInner);
        map1.put(k1, v1);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map1.get(k1)).value());
        Assertions.assertEquals(2, ((DeltaCausalCounter) ((DeltaOORMap) map1.get(k6)).get(k2)).value());

        map2.mergeDelta(map1);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map2.get(k1)).value());
        Assertions.assertEquals(2, ((DeltaCausalCounter) ((DeltaOORMap) map2.get(k6)).get(k2)).value());
    }

    @Test
    public void testMergeKeepsUnseenKey(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);

        map1.put(k1, v1);
        map2.mergeDelta(map1);
        // k2 is added after map2's merge, so map2 is one put behind map1.
        map1.put(k2, v2);

        // map2 never saw k2, so merging map2 back must not remove it.
        map1.mergeDelta(map2);
        Assertions.assertEquals(2, ((DeltaCausalCounter) map1.get(k2)).value());
    }

    /**
     * Checks the map returned by mergeWithChanges when entries arrive inside a nested map.
     */
    @Test
    public void testMergeWithChangesNestedKeys(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);
        // A nested map under k7 and a counter under that map, both created on map1 after map2
        // already has k7.
        CRDTTypeKeyPair inner = new CRDTTypeKeyPair("k7/k10", CRDTsTypes.DOORMAP);
        CRDTTypeKeyPair leaf = new CRDTTypeKeyPair("k7/k10/k11", CRDTsTypes.DCCOUNTER);

        map1.put(k7);
        map2.mergeDelta(map1);
        map1.put(inner);
        map1.put(leaf, v1);

        // Entries that arrive inside k7 are reported under their full keys from the root.
        Map<CRDTTypeKeyPair, DeltaCausalCRDT> changes = map2.mergeWithChanges(map1);
        Assertions.assertTrue(changes.containsKey(inner));
        Assertions.assertTrue(changes.containsKey(leaf));
    }

    /**
     * Checks that generateDelta(vv) yields only the updates not covered by vv.
     */
    @Test
    public void testGenerateDelta(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);
        DeltaOORMap map3 = new DeltaOORMap(replica3);

        map1.put(k1, v1);
        map2.put(k2, v2);

        VersionVector vv = map2.getCausalContext().getVVCopy();                // replica2 has not seen the state of replica 1


        map2.mergeDelta(map1);
        map2.put(k3, v3);

        // vv covers map2's own k2 but neither the k1 it merged later nor its k3. The delta
        // therefore carries k1 = 1 and k3 = 3 without k2, and the empty map3 ends with k2 null.
        DeltaOORMap delta = map2.generateDelta(vv);

        map3.mergeDelta(delta);

        Assertions.assertEquals(1, ((DeltaCausalCounter) map3.get(k1)).value());
        Assertions.assertEquals(null, map3.get(k2));
        Assertions.assertEquals(3, ((DeltaCausalCounter) map3.get(k3)).value());
    }

    /**
     * Checks that generateMinimumDelta drops entries the receiver already holds.
     */
    @Test
    public void testGenerateMinimumDelta1(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);

        // put returns the delta of the change; d1 reads as the starting value 1.
        DeltaCausalCRDT d1 = map1.put(k1,v1);
        DeltaCausalCRDT d2 = map1.put(k2,v2);
        DeltaCausalCRDT d3 = map1.put(k3,v3);

        Assertions.assertEquals(v1.getValue(),((DeltaCausalCounter)d1).value());

        // A separate map that only collects deltas, built with the true flag and replica3.
        DeltaOORMap deltaMap = new DeltaOORMap(true,replica3);

        deltaMap.put(k1,d1,true);
        deltaMap.put(k2,d2,true);

        Assertions.assertEquals(v1.getValue(),((DeltaCausalCounter)deltaMap.get(k1)).value());
        Assertions.assertEquals(v2.getValue(),((DeltaCausalCounter)deltaMap.get(k2)).value());

        // map2 is empty, so none of the deltas are known to it and both k1 and k2 stay in the
        // result.
        DeltaOORMap d1Min = map2.generateMinimumDelta(deltaMap);

        Assertions.assertEquals(v1.getValue(),((DeltaCausalCounter)d1Min.get(k1)).value());
        Assertions.assertEquals(v2.getValue(),((DeltaCausalCounter)d1Min.get(k2)).value());

        // d1Min already contains both deltas, so against it nothing is left and both gets return
        // null.
        DeltaOORMap d2Min = d1Min.generateMinimumDelta(deltaMap);

        Assertions.assertEquals(null,(DeltaCausalCounter)d2Min.get(k1));
        Assertions.assertEquals(null,(DeltaCausalCounter)d2Min.get(k2));

        deltaMap.put(k3,d3,true);

        // Only k3 is new relative to d1Min, so the result carries k3 = 3 alone.
        DeltaOORMap d3Min = d1Min.generateMinimumDelta(deltaMap);

        Assertions.assertEquals(null,(DeltaCausalCounter)d3Min.get(k1));
        Assertions.assertEquals(null,(DeltaCausalCounter)d3Min.get(k2));
        Assertions.assertEquals(v3.getValue(),((DeltaCausalCounter)d3Min.get(k3)).value());
    }

    /**
     * Same check with a nested map, a set, and a counter created by a put without a value.
     */
    @Test
    public void testGenerateMinimumDelta2(){
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);

        DeltaOORMap innerMap = new DeltaOORMap(replica1);
        DeltaCausalCounter innerCounter = new DeltaCausalCounter(replica1);
        // A new counter reads 0, and reads 10 after this increment.
        innerCounter.increment(10);

        innerMap.put(new CRDTTypeKeyPair("COUNTERI1",CRDTsTypes.DCCOUNTER), innerCounter, true);

        map1.put(new CRDTTypeKeyPair("MAPI1",CRDTsTypes.DOORMAP), innerMap, true);

        map1.put(new CRDTTypeKeyPair("SET1",CRDTsTypes.DAWORSET));

        DeltaAWORSet d1 = ((DeltaAWORSet)map1.get(new CRDTTypeKeyPair("SET1",CRDTsTypes.DAWORSET))).add(v1);

        // map2 now holds the set with v1 and the nested counter at 10, but none of the changes
        // made after this line.
        map2.mergeDelta(map1);

        // The path key reaches the counter inside MAPI1 through map1; 10 + 5 makes the delta read
        // 15 in the asserts below.
        DeltaCausalCounter d2 = ((DeltaCausalCounter)map1.get(new CRDTTypeKeyPair("MAPI1/COUNTERI1",CRDTsTypes.DCCOUNTER))).increment(5);

        DeltaOORMap deltaMap = new DeltaOORMap(true,replica1);

        // embeddedPut stores each delta under its path key in deltaMap.
        deltaMap.embeddedPut(new CRDTTypeKeyPair("SET1",CRDTsTypes.DAWORSET),d1,true);
        deltaMap.embeddedPut(new CRDTTypeKeyPair("MAPI1/COUNTERI1",CRDTsTypes.DCCOUNTER),d2,true);

        // The set delta only adds v1, which map2 already has, so SET1 is dropped; the counter
        // delta is kept and reads 15.
        DeltaOORMap d1Min = map2.generateMinimumDelta(deltaMap);

        Assertions.assertEquals(null,d1Min.get(new CRDTTypeKeyPair("SET1",CRDTsTypes.DAWORSET)));
        Assertions.assertEquals(15,((DeltaCausalCounter)d1Min.get(new CRDTTypeKeyPair("MAPI1/COUNTERI1",CRDTsTypes.DCCOUNTER))).value());

        DeltaAWORSet d3 = ((DeltaAWORSet)map1.get(new CRDTTypeKeyPair("SET1",CRDTsTypes.DAWORSET))).add(v2);

        DeltaCausalCounter d4 = (DeltaCausalCounter)map1.put(new CRDTTypeKeyPair("COUNTER0",CRDTsTypes.DCCOUNTER));

        // The second add is merged into the set entry deltaMap already holds, so that entry now
        // carries v1 and v2.
        deltaMap.get(new CRDTTypeKeyPair("SET1",CRDTsTypes.DAWORSET)).mergeDelta(d3);

        deltaMap.embeddedPut(new CRDTTypeKeyPair("COUNTER0",CRDTsTypes.DCCOUNTER), d4,true);

        // Against map2 the set entry keeps only v2 (size 1). The nested counter still reads 15
        // because map2 never got the +5, and the new COUNTER0 reads 0.
        DeltaOORMap d2Min = map2.generateMinimumDelta(deltaMap);


        Assertions.assertEquals(1,(((DeltaAWORSet)d2Min.get(new CRDTTypeKeyPair("SET1",CRDTsTypes.DAWORSET))).values().size()));
        Assertions.assertEquals(v2.toString(),(((DeltaAWORSet)d2Min.get(new CRDTTypeKeyPair("SET1",CRDTsTypes.DAWORSET))).values().iterator().next()).toString());
        Assertions.assertEquals(15,((DeltaCausalCounter)d2Min.get(new CRDTTypeKeyPair("MAPI1/COUNTERI1",CRDTsTypes.DCCOUNTER))).value());
        Assertions.assertEquals(0,((DeltaCausalCounter)d2Min.get(new CRDTTypeKeyPair("COUNTER0",CRDTsTypes.DCCOUNTER))).value());

    }

    /**
     * Round trip through the static serializer: the map is written into an unpooled buffer and
     * read back from that same buffer, and the counters must again read 1 and 2.
     */
    @Test
    public void testSerialization() throws IOException {
        DeltaOORMap map1 = new DeltaOORMap(replica1);

        map1.put(k1, v1);
        map1.put(k2, v2);

        ByteBuf buf = Unpooled.buffer();

        DeltaOORMap .serializer.serialize(map1, buf);

        DeltaOORMap serMap = (DeltaOORMap) DeltaOORMap.serializer.deserialize(buf);

        Assertions.assertEquals(1, ((DeltaCausalCounter) serMap.get(k1)).value());
        Assertions.assertEquals(2, ((DeltaCausalCounter) serMap.get(k2)).value());
    }

}
