/*
 * Wraps an Engage operation with a long operation id as message 401. The serializer writes the id
 * and then delegates to EngageOperation.serializer; deserialize reads them in that same order, so
 * the two must stay in step.
 */
package pt.unl.fct.di.novasys.babel.adapters.engage.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.adapters.engage.utils.EngageOperation;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * An operation sent to the Engage server; the server answers with an EngageResponseMessage of the
 * same operation id.
 */
public class EngageRequestMessage extends ProtoMessage {
    /**
     * Same number as the Arboreal RequestMessage.ID, though the classes differ.
     */
    public static final short ID = 401;

    private final long opId;
    private final EngageOperation op;

    public EngageRequestMessage(long opId, EngageOperation op) {
        super(ID);
        this.opId = opId;
        this.op = op;
    }

    public long getOpId() {
        return opId;
    }

    public EngageOperation getOp() {
        return op;
    }

    @Override
    public String toString() {
        return "EngageRequestMessage{" + opId + ", " + op + "}";
    }

    public static ISerializer<? extends ProtoMessage> serializer = new ISerializer<EngageRequestMessage>() {
        @Override
        public void serialize(EngageRequestMessage msg, ByteBuf out) throws IOException {
            out.writeLong(msg.opId);
            EngageOperation.serializer.serialize(msg.op, out);
        }

        @Override
        public EngageRequestMessage deserialize(ByteBuf in) throws IOException {
            // The id is read into a local first so its eight bytes are consumed before the
            // operation is decoded, matching the write order.
            long opId = in.readLong();
            return new EngageRequestMessage(opId, EngageOperation.serializer.deserialize(in));
        }
    };
}
