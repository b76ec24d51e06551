/*
 * Unit tests for a delta-based causal counter that accepts signed amounts. They check local
 * increment and decrement arithmetic, merges from one replica into another, re-merging the same
 * state, a delta generated after a captured version vector and a serializer round trip. Each test
 * uses fresh counters on two replica IDs built from fixed addresses.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaCausalCounterTest {

    ReplicaID replica1;
    ReplicaID replica2;

    /**
     * On UnknownHostException the trace is printed and both replica fields stay null.
     */
    public DeltaCausalCounterTest(){
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);
            Peer p2 = new Peer(InetAddress.getByName("10.0.0.1"), 3000);
            replica1 = new ReplicaID(p1);
            replica2 = new ReplicaID(p2);

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }


    @Test
    public void testIncDecCounter(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);

        // 10 + 100 + 22 - 2 = 130.
        pn1.increment(10);
        pn1.increment(100);
        pn1.increment(22);
        pn1.decrement(2);
        assertEquals(130, pn1.value());
    }

    @Test
    public void testNegInc(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);
        // A negative increment is applied as given, lowering the value to -10.
        pn1.increment(-10);
        assertEquals(-10, pn1.value());
    }
    @Test
    public void testNegDec(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);
        // Decrementing by -10 raises the value to 10, so decrement subtracts the signed amount.
        pn1.decrement(-10);
        assertEquals(10, pn1.value());
    }

    @Test
    public void testMerge1(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);
        DeltaCausalCounter pn2 = new DeltaCausalCounter(replica2);

        pn1.increment(11);

        pn2.mergeDelta(pn1);
        // Merging pn1 into itself must leave it at 11, so a repeated merge does not double the
        // value.
        pn1.mergeDelta(pn1);
        assertEquals(11, pn1.value());
        assertEquals(11, pn2.value());
    }

    @Test
    public void testMerge2(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);
        DeltaCausalCounter pn2 = new DeltaCausalCounter(replica2);

        pn1.increment(11);
        pn1.increment(10);

        pn2.mergeDelta(pn1);
        assertEquals(21, pn1.value());
        assertEquals(21, pn2.value());
    }

    @Test
    public void testMerge3(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);
        DeltaCausalCounter pn2 = new DeltaCausalCounter(replica2);

        pn1.increment(11);
        pn1.increment(5);

        // pn2 copies pn1's 16 here. The later decrement of 11 leaves pn1 at 5, while pn2 stays at
        // 16 until it merges again.
        pn2.mergeDelta(pn1);

        pn1.decrement(11);
        assertEquals(5, pn1.value());
        assertEquals(16, pn2.value());
    }

    @Test
    public void testMerge4(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);
        DeltaCausalCounter pn2 = new DeltaCausalCounter(replica2);

        pn1.increment(11);
        pn2.mergeDelta(pn1);

        pn1.increment(10);
        // The second merge brings pn2 from 11 to 21, so replica1's newer total replaces its
        // earlier one instead of adding to it (which would give 32).
        pn2.mergeDelta(pn1);
        assertEquals(21, pn1.value());
        assertEquals(21, pn2.value());
    }

    @Test
    public void testMerge5(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);
        DeltaCausalCounter pn2 = new DeltaCausalCounter(replica2);

        pn1.increment(11);
        pn2.mergeDelta(pn1);

        pn2.increment(10);
        assertEquals(11, pn1.value());
        assertEquals(21, pn2.value());
    }

    @Test
    public void testMerge6(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);
        DeltaCausalCounter pn2 = new DeltaCausalCounter(replica2);

        pn1.increment(11);
        pn2.mergeDelta(pn1);

        // pn2 holds 11 from pn1 and then applies its own +10 and -2 to reach 19, and later -20 to
        // reach -1. pn1 stays at 11 until it merges pn2.
        pn2.increment(10);
        pn2.decrement(2);
        assertEquals(11, pn1.value());
        assertEquals(19, pn2.value());
        pn2.decrement(20);
        assertEquals(-1, pn2.value());
        assertEquals(11, pn1.value());


        // pn1 takes pn2's total of -1, which already includes pn1's own 11, so that 11 is not
        // counted twice.
        pn1.mergeDelta(pn2);
        assertEquals(-1, pn1.value());
    }

    @Test
    public void testGenerateDelta(){
        DeltaCausalCounter pn1 = new DeltaCausalCounter(replica1);
        DeltaCausalCounter pn2 = new DeltaCausalCounter(replica2);
        pn1.increment(11);
        pn1.increment(33);
        // vv is copied at 11 + 33 = 44, before the two decrements.
        VersionVector vv = pn1.getCausalContext().getVVCopy();

        pn1.decrement(10);
        pn1.decrement(20);
        // The delta since vv must let pn2 reach 14, the full 44 - 10 - 20, and not just the -30
        // from the steps after vv.
        DeltaCausalCounter delta = pn1.generateDelta(vv);
        pn2.mergeDelta(delta);
        assertEquals(14, pn2.value());
    }

    @Test
    public void testSerialization() throws IOException {
        DeltaCausalCounter counter = new DeltaCausalCounter(replica1);
        counter.increment(10);
        counter.increment(100);
        counter.increment(22);
        counter.decrement(2);
        // These are the same steps as the arithmetic test, and the deserialized copy must still
        // read 130.
        ByteBuf buf = Unpooled.buffer();
        DeltaCausalCounter.serializer.serialize(counter, buf);
        DeltaCausalCounter serCounter = (DeltaCausalCounter) DeltaCausalCounter.serializer.deserialize(buf);
        assertEquals(130, serCounter.value());
    }
}
