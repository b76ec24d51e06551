/*
 * Unit tests for StatePNCounter with full-state merge. They cover local updates, negative amounts,
 * self-merge, repeated merges and updates made after a merge. The two replica IDs from the
 * constructor back each pair of counters, and each test asserts value() after a fixed sequence of
 * calls.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.state.implementations.StatePNCounter;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class StatePNCounterTest {

    ReplicaID replica1;
    ReplicaID replica2;

    /**
     * Literal addresses on one port; the fields stay null if the lookup throws.
     */
    public StatePNCounterTest() {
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
        StatePNCounter pn1 = new StatePNCounter(replica1);

        // 10 + 100 + 22 - 2 = 130.
        pn1.increment(10);
        pn1.increment(100);
        pn1.increment(22);
        pn1.decrement(2);

        Assertions.assertEquals(130, pn1.value());
    }

    @Test
    public void testNegInc(){
        StatePNCounter pn1 = new StatePNCounter(replica1);

        // increment(-10) gives -10 and decrement(-10) below gives 10, so the sign of the amount is
        // applied as given.
        pn1.increment(-10);
        Assertions.assertEquals(-10, pn1.value());
    }

    @Test
    public void testNegDec(){
        StatePNCounter pn1 = new StatePNCounter(replica1);

        pn1.decrement(-10);
        Assertions.assertEquals(10, pn1.value());
    }

    @Test
    public void testMerge1() {
        StatePNCounter pn1 = new StatePNCounter(replica1);
        StatePNCounter pn2 = new StatePNCounter(replica2);

        pn1.increment(11);
        pn2.merge(pn1);
        // Merging with itself keeps 11.
        pn1.merge(pn1);

        Assertions.assertEquals(11, pn1.value());
        Assertions.assertEquals(11, pn2.value());
    }

    @Test
    public void testMerge2() {
        StatePNCounter pn1 = new StatePNCounter(replica1);
        StatePNCounter pn2 = new StatePNCounter(replica2);

        pn1.increment(11);
        pn1.increment(10);
        pn2.merge(pn1);

        Assertions.assertEquals(21, pn1.value());
        Assertions.assertEquals(21, pn2.value());
    }

    @Test
    public void testMerge3() {
        StatePNCounter pn1 = new StatePNCounter(replica1);
        StatePNCounter pn2 = new StatePNCounter(replica2);

        pn1.increment(11);
        pn1.increment(5);
        pn2.merge(pn1);
        // pn2 merged at 16 and stays there while pn1 falls to 5.
        pn1.decrement(11);

        Assertions.assertEquals(5, pn1.value());
        Assertions.assertEquals(16, pn2.value());
    }

    @Test
    public void testMerge4() {
        StatePNCounter pn1 = new StatePNCounter(replica1);
        StatePNCounter pn2 = new StatePNCounter(replica2);

        pn1.increment(11);
        pn2.merge(pn1);
        pn1.increment(10);
        // Merging pn1 again at 21 leaves pn2 at 21 rather than 32, so replica1's earlier 11 is not
        // added twice.
        pn2.merge(pn1);

        Assertions.assertEquals(21, pn1.value());
        Assertions.assertEquals(21, pn2.value());
    }

    @Test
    public void testMerge5() {
        StatePNCounter pn1 = new StatePNCounter(replica1);
        StatePNCounter pn2 = new StatePNCounter(replica2);

        pn1.increment(11);
        pn2.merge(pn1);
        // pn2 adds its own 10 on top of the merged 11; pn1 does not see it.
        pn2.increment(10);

        Assertions.assertEquals(11, pn1.value());
        Assertions.assertEquals(21, pn2.value());
    }

    @Test
    public void testMerge6() {
        StatePNCounter pn1 = new StatePNCounter(replica1);
        StatePNCounter pn2 = new StatePNCounter(replica2);

        pn1.increment(11);
        pn2.merge(pn1);
        pn2.increment(10);
        pn2.decrement(2);

        Assertions.assertEquals(11, pn1.value());
        Assertions.assertEquals(19, pn2.value());

        pn2.decrement(20);

        Assertions.assertEquals(-1, pn2.value());
        Assertions.assertEquals(11, pn1.value());

        // pn2 holds 11 + 10 - 2 - 20 = -1, and after the merge pn1 reads -1 too.
        pn1.merge(pn2);

        Assertions.assertEquals(-1, pn1.value());
    }
}
