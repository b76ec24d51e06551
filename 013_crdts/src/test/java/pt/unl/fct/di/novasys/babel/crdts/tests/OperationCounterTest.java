/*
 * Unit tests for OpCounter that cover local increment and decrement, applying the CounterOperation
 * returned by an update on another counter, and installing one counter's whole state into a fresh
 * one. All counters share one replica ID.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.operation.implementations.OpCounter;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.CounterOperation;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class OperationCounterTest {

    ReplicaID replica1;

    public OperationCounterTest() {
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);

            replica1 = new ReplicaID(p1);

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testCreateGet1() {
        OpCounter c1 = new OpCounter(replica1);

        c1.increment(2);
        Assertions.assertEquals(2, c1.value());
        c1.increment(-2);
        Assertions.assertEquals(0, c1.value());
        c1.decrement(5);
        c1.increment(2);
        Assertions.assertEquals(-3, c1.value());
    }

    @Test
    public void testApply1() {
        OpCounter c1 = new OpCounter(replica1);

        CounterOperation op1 = c1.increment(2);

        // increment returns the operation it applied, which carries the amount 2.
        Assertions.assertEquals(2, op1.getValue());

        OpCounter c2 = new OpCounter(replica1);

        c2.applyRemoteOperation(op1);
        Assertions.assertEquals(2, c2.value());
    }

    @Test
    public void testApply2() {
        OpCounter c1 = new OpCounter(replica1);
        CounterOperation op1 = c1.increment(2);
        OpCounter c2 = new OpCounter(replica1);
        c2.applyRemoteOperation(op1);
        Assertions.assertEquals(2, c2.value());
        CounterOperation op2 = c2.increment(2);
        // Each counter applies the other's operation, so c1 holds its own 2 plus c2's 2.
        c1.applyRemoteOperation(op2);
        Assertions.assertEquals(4, c1.value());
    }

    @Test
    public void testInstall1() {
        OpCounter c1 = new OpCounter(replica1);
        CounterOperation op1 = c1.increment(2);
        OpCounter c2 = new OpCounter(replica1);
        c2.applyRemoteOperation(op1);
        CounterOperation op2 = c2.increment(2);
        c1.applyRemoteOperation(op2);
        OpCounter c3 = new OpCounter(replica1);
        // c3 takes c1's state after both operations and reads 4 without applying any operation
        // itself.
        c3.installRemoteState(c1);
        Assertions.assertEquals(4, c3.value());
    }
}
