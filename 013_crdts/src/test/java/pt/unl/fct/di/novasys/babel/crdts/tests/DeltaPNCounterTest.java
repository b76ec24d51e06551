/*
 * Unit tests for DeltaPNCounter that check its value after local increments and decrements, how
 * mergeDelta folds one replica's state into another, and how generateDelta against a captured
 * version vector carries only later updates. Each test builds fresh counters over the two replica
 * IDs set up in the constructor, then asserts value() on each side.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaPNCounter;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaPNCounterTest {

    ReplicaID replica1;
    ReplicaID replica2;

    /**
     * The peers use literal addresses, so getByName only parses them; if it still throws, the
     * stack trace is printed and both fields stay null.
     */
    public DeltaPNCounterTest() {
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
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);

        pn1.increment(10);
        pn1.increment(100);
        pn1.increment(22);
        pn1.decrement(2);

        Assertions.assertEquals(130, pn1.value());
    }

    @Test
    public void testNegInc(){
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);

        pn1.increment(-10);
        Assertions.assertEquals(-10, pn1.value());
    }

    @Test
    public void testNegDec(){
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);

        pn1.decrement(-10);
        Assertions.assertEquals(10, pn1.value());
    }

    @Test
    public void testMerge1() {
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);
        DeltaPNCounter pn2 = new DeltaPNCounter(replica2);

        pn1.increment(11);
        pn2.mergeDelta(pn1);
        // Merging a counter into itself must leave 11, not double it to 22.
        pn1.mergeDelta(pn1);

        Assertions.assertEquals(11, pn1.value());
        Assertions.assertEquals(11, pn2.value());
    }

    @Test
    public void testMerge2() {
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);
        DeltaPNCounter pn2 = new DeltaPNCounter(replica2);

        pn1.increment(11);
        pn1.increment(10);
        pn2.mergeDelta(pn1);

        Assertions.assertEquals(21, pn1.value());
        Assertions.assertEquals(21, pn2.value());
    }

    @Test
    public void testMerge3() {
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);
        DeltaPNCounter pn2 = new DeltaPNCounter(replica2);

        pn1.increment(11);
        pn1.increment(5);
        pn2.mergeDelta(pn1);
        // pn2 took the state at 16 before this decrement, so it keeps 16 while pn1 drops to 16 -
        // 11 = 5.
        pn1.decrement(11);

        Assertions.assertEquals(5, pn1.value());
        Assertions.assertEquals(16, pn2.value());
    }

    @Test
    public void testMerge4() {
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);
        DeltaPNCounter pn2 = new DeltaPNCounter(replica2);

        pn1.increment(11);
        pn2.mergeDelta(pn1);
        pn1.increment(10);
        // The second merge brings all 21 from replica1. pn2 ends at 21, not 11 + 21 = 32, so
        // updates it already merged are not counted twice.
        pn2.mergeDelta(pn1);

        Assertions.assertEquals(21, pn1.value());
        Assertions.assertEquals(21, pn2.value());
    }

    @Test
    public void testMerge5() {
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);
        DeltaPNCounter pn2 = new DeltaPNCounter(replica2);

        pn1.increment(11);
        pn2.mergeDelta(pn1);
        pn2.increment(10);

        Assertions.assertEquals(11, pn1.value());
        Assertions.assertEquals(21, pn2.value());
    }

    @Test
    public void testMerge6() {
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);
        DeltaPNCounter pn2 = new DeltaPNCounter(replica2);

        pn1.increment(11);
        pn2.mergeDelta(pn1);
        pn2.increment(10);
        pn2.decrement(2);

        Assertions.assertEquals(11, pn1.value());
        Assertions.assertEquals(19, pn2.value());

        // pn2 goes from 19 to -1, while pn1, not merged yet, stays at 11.
        pn2.decrement(20);

        Assertions.assertEquals(-1, pn2.value());
        Assertions.assertEquals(11, pn1.value());

        // pn2's state holds replica1's 11 plus its own +10, -2 and -20, so pn1 takes on -1.
        pn1.mergeDelta(pn2);

        Assertions.assertEquals(-1, pn1.value());
    }

    @Test
    public void testGenerateDelta() {
        DeltaPNCounter pn1 = new DeltaPNCounter(replica1);
        DeltaPNCounter pn2 = new DeltaPNCounter(replica2);

        pn1.increment(11);
        pn1.increment(33);
        // Captures the version vector after the two increments (44 in total) as the baseline for
        // the delta below.
        VersionVector vv = pn1.getReplicaState().getVVCopy();
        pn1.decrement(10);
        pn1.decrement(20);
        // The delta holds only the updates made after vv, so pn2 sees -10 - 20 = -30 instead of
        // the full 14.
        DeltaPNCounter delta = pn1.generateDelta(vv);
        pn2.mergeDelta(delta);

        Assertions.assertEquals(-30, pn2.value());
    }
}
