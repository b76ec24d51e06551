/*
 * Wraps an Arboreal Operation with a long operation id as message 401. The serializer writes the
 * id and then delegates the operation to Operation.serializer; deserialize reads them back in that
 * same order.
 */
package pt.unl.fct.di.novasys.babel.adapters.arboreal.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.adapters.arboreal.utils.Operation;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * An operation sent to the Arboreal server; the server answers with a ResponseMessage of the same
 * operation id.
 */
public class RequestMessage extends ProtoMessage {
    public static final short ID = 401;

    private final long opId;
    private final Operation op;

    public RequestMessage(long opId, Operation op) {
        super(ID);
        this.opId = opId;
        this.op = op;
    }

    public long getOpId() {
        return opId;
    }

    public Operation getOp() {
        return op;
    }

    @Override
    public String toString() {
        return "RequestMessage{" + opId + ", " + op + "}";
    }

    public static ISerializer<? extends ProtoMessage> serializer = new ISerializer<RequestMessage>() {
        @Override
        public void serialize(RequestMessage msg, ByteBuf out) throws IOException {
            out.writeLong(msg.opId);
            Operation.serializer.serialize(msg.op, out);
        }

        @Override
        public RequestMessage deserialize(ByteBuf in) throws IOException {
            // The id is read into a local first so the eight id bytes are consumed before
            // Operation.serializer starts on the rest, matching the write order.
            long opId = in.readLong();
            return new RequestMessage(opId, Operation.serializer.deserialize(in));
        }
    };
}
