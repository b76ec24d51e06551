/*
 * Message that carries one Operation to another node for execution there. Its serializer writes
 * nothing but the operation and leaves the whole wire format to Operation.serializer.
 * Deserialization rebuilds the message around the decoded operation.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * This message wraps an operation which is meant to be executed remotely
 */
public class RemoteOperationMessage extends ProtoMessage {
    public static final short MSG_CODE = 551;

    private final Operation op;

    public RemoteOperationMessage(Operation op) {
        super(MSG_CODE);
        this.op = op;
    }

    public Operation getOperation() {
        return op;
    }

    public static final ISerializer<RemoteOperationMessage> serializer = new ISerializer<RemoteOperationMessage>() {
        @Override
        public void serialize(RemoteOperationMessage remoteExecuteMessage, ByteBuf byteBuf) throws IOException {
            // MSG_CODE is not written here; the body holds the operation bytes alone.
            Operation.serializer.serialize(remoteExecuteMessage.op, byteBuf);
        }

        @Override
        public RemoteOperationMessage deserialize(ByteBuf byteBuf) throws IOException {
            // An IOException from decoding the operation propagates to the caller, and no message
            // is built.
            return new RemoteOperationMessage(Operation.serializer.deserialize(byteBuf));
        }
    };
}
