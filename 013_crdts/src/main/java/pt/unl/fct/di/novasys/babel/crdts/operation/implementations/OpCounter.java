/*
 * Keeps an integer counter that changes only through increment and decrement. Each of these
 * updates the local value and returns a CounterOperation describing the step, for the caller to
 * ship to other replicas. Those replicas pass it to applyRemoteOperation, which repeats the step
 * on their value. installRemoteState instead replaces the whole state, while copy and the
 * serializer carry value and tombstone along with the owning replica.
 */
package pt.unl.fct.di.novasys.babel.crdts.operation.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.CRDT;
import pt.unl.fct.di.novasys.babel.crdts.operation.interfaces.OpCounterCRDTI;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.CounterOperation;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.OperationType;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Operation-based counter: every change is applied locally and returned as an operation carrying
 * the step, which the other replicas apply once each.
 */
public class OpCounter extends CRDT implements OpCounterCRDTI {

    private static final CRDTsTypes TYPE = CRDTsTypes.OCOUNTER;

    /**
     * Starts at 0 and is the only state besides the inherited type, replica and tombstone.
     */
    private int value;

    public OpCounter(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.value = 0;
    }

    @Override
    public int value() {
        return value;
    }

    @Override
    public CounterOperation increment(int amount) {
        // A negative amount is applied as a decrement of its magnitude.
        if (amount < 0)
            return decrement(-amount);
        // Reached only with a non-negative amount, so the returned operation never carries a
        // negative one; e.g. from value 5, increment(-3) becomes decrement(3), giving 2 and a
        // DECREMENT of 3.
        value += amount;
        return new CounterOperation(OperationType.INCREMENT, TYPE, amount);
    }

    @Override
    public CounterOperation decrement(int amount) {
        if (amount < 0)
            return increment(-amount);
        value -= amount;
        return new CounterOperation(OperationType.DECREMENT, TYPE, amount);
    }

    public void applyRemoteOperation(CounterOperation op) {
        // The type check comes before the switch, so an operation for another CRDT type is
        // rejected rather than applied; an operation type other than INCREMENT or DECREMENT leaves
        // the value unchanged.
        if (op.getCrdtType() != TYPE)
            throw new CRDTNotValidException(op.getCrdtType().toString());
        switch (op.getOpType()) {
            case INCREMENT:
                value += op.getValue();
                break;
            case DECREMENT:
                value -= op.getValue();
                break;
        }
    }

    /**
     * Takes over the whole state of another replica, replacing this one's.
     */
    public void installRemoteState(OpCounter other) {
        // Nothing is added: a local 4 and a remote 7 give 7, not 11, and this replica keeps its
        // own replica ID.
        this.value = other.value;
        this.tombstone = other.tombstone;
    }

    @Override
    public OpCounter copy() {
        OpCounter copy = new OpCounter(replicaID);
        copy.value = value;
        copy.tombstone = tombstone;
        return copy;
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    /**
     * Wire order is type, replica ID, tombstone, value.
     */
    public static ISerializer<OpCounter> serializer = new ISerializer<>() {
        @Override
        public void serialize(OpCounter counter, ByteBuf out) throws IOException {
            CRDTsTypes.serializer.serialize(counter.getType(), out);
            ReplicaID.serializer.serialize(counter.getReplicaID(), out);
            out.writeBoolean(counter.tombstone);
            out.writeInt(counter.value);
        }

        @Override
        public OpCounter deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            // The type and replica ID are already consumed when the check fails, so the buffer has
            // advanced past both.
            if (type != TYPE)
                throw new CRDTNotValidException(type.toString());
            OpCounter counter = new OpCounter(replicaID);
            counter.tombstone = in.readBoolean();
            counter.value = in.readInt();
            return counter;
        }
    };
}
