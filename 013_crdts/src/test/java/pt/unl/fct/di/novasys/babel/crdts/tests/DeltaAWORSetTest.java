/*
 * Unit tests for a delta-based add-wins observed-remove set. Each test builds one to three
 * replicas, applies local adds and removes, merges either a whole replica or a returned delta with
 * mergeDelta, and checks membership with lookup. Later tests cover a delta cut against a captured
 * version vector, the minimum delta a receiver still lacks, and a serializer round trip through a
 * Netty buffer.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaAWORSetTest {

    ReplicaID replica1;
    ReplicaID replica2;
    ReplicaID replica3;
    StringType cA = new StringType("a");
    StringType cB = new StringType("b");
    StringType cC = new StringType("c");
    StringType cD = new StringType("d");

    /**
     * Builds three replica IDs from literal addresses on one port. If this throws, the trace is
     * printed and the fields stay null for every test.
     */
    public DeltaAWORSetTest(){
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);
            Peer p2 = new Peer(InetAddress.getByName("10.0.0.1"), 3000);
            Peer p3 = new Peer(InetAddress.getByName("10.0.0.2"), 3000);

            replica1 = new ReplicaID(p1);
            replica2 = new ReplicaID(p2);
            replica3 = new ReplicaID(p3);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testSet1(){
        DeltaAWORSet set1 = new DeltaAWORSet(replica1);

        set1.add(cA);
        assertEquals(true, set1.lookup(cA));

        set1.add(cB);
        assertEquals(true, set1.lookup(cA));
        assertEquals(true, set1.lookup(cB));

        set1.remove(cA);
        assertEquals(false, set1.lookup(cA));
        set1.remove(cB);
        assertEquals(false, set1.iterator().hasNext());
    }

    @Test
    public void testMerge1(){
        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        DeltaAWORSet set2 = new DeltaAWORSet(replica2);

        set1.add(cA);
        set2.add(cB);
        set2.add(cA);

        // The merge goes into set1, and the assertions read set1.
        set1.mergeDelta(set2);
        assertEquals(true, set1.lookup(cA));
        assertEquals(true, set1.lookup(cB));
    }

    @Test
    public void testMerge2(){
        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        DeltaAWORSet set2 = new DeltaAWORSet(replica2);

        set1.add(cA);
        set1.add(cB);
        set1.remove(cA);
        set2.add(cA);

        set1.mergeDelta(set2);
        // The element a survives because set2's add of a is concurrent with set1's remove, so the
        // add wins. The element b comes only from set1.
        assertEquals(true, set1.lookup(cA));
        assertEquals(true, set1.lookup(cB));


        set1.reset();
        // Merging the same set2 again after reset is expected to leave both a and b absent.
        set1.mergeDelta(set2);
        assertEquals(false, set1.lookup(cA));
        assertEquals(false, set1.lookup(cB));
        //A removed
    }

    @Test
    public void testMerge3(){
        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        // Both sets share replica1, so set2 acts as a second copy of the same replica that is fed
        // only by the deltas add returns.
        DeltaAWORSet set2 = new DeltaAWORSet(replica1);

        // add returns a delta holding just the new element, and that delta is merged straight into
        // set2.
        set2.mergeDelta(set1.add(cA));
        DeltaAWORSet delta = set1.add(cB);
        set2.mergeDelta(delta);
        assertEquals(true, set1.lookup(cB));
        assertEquals(true, set1.lookup(cA));
        assertEquals(true, set2.lookup(cB));
    }

    @Test
    public void testMerge4(){
        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        DeltaAWORSet set2 = new DeltaAWORSet(replica1);


        set2.mergeDelta(set1.add(cA));
        set2.mergeDelta(set1.add(cB));
        set2.mergeDelta(set1);
        assertEquals(true, set1.lookup(cA));
        assertEquals(true, set1.lookup(cB));

        set1.remove(cA);
        // Sending the whole set1 after the remove carries the removal of a to set2, so set2 also
        // loses a.
        set2.mergeDelta(set1);
        set1.add(cC);
        set2.mergeDelta(set1);

        assertEquals(false, set1.lookup(cA));
        assertEquals(true, set1.lookup(cB));
        assertEquals(true, set1.lookup(cC));
        assertEquals(false, set2.lookup(cA));
        assertEquals(true, set2.lookup(cB));
        assertEquals(true, set2.lookup(cC));
    }

    @Test
    public void testGenerateDelta(){
        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        DeltaAWORSet set2 = new DeltaAWORSet(replica2);
        DeltaAWORSet set3 = new DeltaAWORSet(replica3);

        set1.add(cA);
        // vv is copied right after a is added, so it marks that add as already known.
        VersionVector vv = set1.getCausalContext().getVVCopy();

        set1.add(cB);
        set2.mergeDelta(set1);

        // generateDelta keeps only what vv has not seen, so set3 receives b but not a, even though
        // set2 holds both.
        DeltaAWORSet delta = set2.generateDelta(vv);
        set3.mergeDelta(delta);
        assertEquals(false, set3.lookup(cA));
        assertEquals(true, set3.lookup(cB));
    }

    @Test
    public void testGenerateMinimumDelta(){
        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        DeltaAWORSet set2 = new DeltaAWORSet(replica2);
        DeltaAWORSet set3 = new DeltaAWORSet(replica3);

        DeltaAWORSet d1 = set1.add(cA);
        // This is taken before set2 merges d1, so set2 still lacks the add of a and the minimum
        // delta must be non-empty.
        DeltaCausalBasedCRDT d1Min = set2.generateMinimumDelta(d1);
        set2.mergeDelta(d1);
        assertEquals(false, d1Min.isBottom());

        DeltaAWORSet d2 =set2.add(cB);
        d2.mergeDelta(d1);
        set3.mergeDelta(set1);
        // d2 carries the adds of both b and a, but set3 already has a from set1. The minimum delta
        // relative to set3 is therefore expected to hold one value whose string form matches cB.
        DeltaAWORSet d2Min = set3.generateMinimumDelta(d2);
        assertEquals(d2Min.values().size(), 1);
        assertEquals(((SerializableType)d2Min.values().iterator().next()).toString(), cB.toString());
    }

    @Test
    public void testSerialization() throws IOException {
        DeltaAWORSet set = new DeltaAWORSet(replica1);
        set.add(cA);
        set.add(cB);
        // Serialize writes into the unpooled buffer and deserialize reads the same bytes back from
        // its start, giving a new set that must still contain both elements.
        ByteBuf buf = Unpooled.buffer();
        DeltaAWORSet.serializer.serialize(set, buf);
        DeltaAWORSet setCounter = (DeltaAWORSet) DeltaAWORSet.serializer.deserialize(buf);
        assertEquals(true, setCounter.lookup(cA));
        assertEquals(true, setCounter.lookup(cB));
    }
}
