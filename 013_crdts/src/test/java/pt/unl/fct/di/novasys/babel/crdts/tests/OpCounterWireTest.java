/*
 * Checks the op-based counter on the wire in three ways. Single operations are serialized one
 * after another into a shared buffer and replayed on another replica. A whole state is decoded by
 * type and installed on a third counter. An operation tagged for a different CRDT type is refused
 * and leaves the counter unchanged.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.operation.implementations.OpCounter;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.CounterOperation;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.OperationType;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

/**
 * Operations and whole states of the op-based counter travelling between replicas as bytes.
 */
public class OpCounterWireTest {

    ReplicaID replica1;
    ReplicaID replica2;

    public OpCounterWireTest() throws UnknownHostException {
        replica1 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.0"), 3000));
        replica2 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.1"), 3000));
    }

    @Test
    public void testOperationsAndStateTravel() throws IOException {
        OpCounter c1 = new OpCounter(replica1);
        OpCounter c2 = new OpCounter(replica2);

        // A negative increment travels as a decrement of its magnitude.
        ByteBuf buf = Unpooled.buffer();
        // Both operations go into one buffer and are read back in the order they were written. c1
        // applies each increment locally as well, so its own state also ends at 7.
        CounterOperation.serializer.serialize(c1.increment(-3), buf);
        CounterOperation.serializer.serialize(c1.increment(10), buf);
        c2.applyRemoteOperation(CounterOperation.serializer.deserialize(buf));
        c2.applyRemoteOperation(CounterOperation.serializer.deserialize(buf));
        // -3 + 10 = 7 on c2, which received only the two operations and never c1's state.
        Assertions.assertEquals(7, c2.value());

        ByteBuf state = Unpooled.buffer();
        c1.serialize(state);
        GenericCRDT read = GenericCRDT.deserializeDataType(CRDTsTypes.OCOUNTER, state);
        OpCounter c3 = new OpCounter(replica2);
        c3.installRemoteState((OpCounter) read);
        Assertions.assertEquals(7, c3.value());
        // The decoded state keeps replica1's id, so the replica id travels inside the serialized
        // state.
        Assertions.assertEquals(replica1, read.getReplicaID());
    }

    @Test
    public void testOperationOfAnotherTypeRejected() {
        OpCounter c1 = new OpCounter(replica1);
        CounterOperation foreign = new CounterOperation(OperationType.INCREMENT, CRDTsTypes.DCCOUNTER, 1);
        // The operation names DCCOUNTER rather than OCOUNTER, so it is refused with
        // CRDTNotValidException and the value stays 0.
        Assertions.assertThrows(CRDTNotValidException.class, () -> c1.applyRemoteOperation(foreign));
        Assertions.assertEquals(0, c1.value());
    }
}
