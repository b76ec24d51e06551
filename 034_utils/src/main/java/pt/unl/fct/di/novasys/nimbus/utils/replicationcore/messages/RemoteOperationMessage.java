/*
 * Ships one storage operation aimed at an object to a remote peer. It carries only the NimbusID
 * and the CommonOperation, and the operation's encoding is left to NimbusUtils.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;

public class RemoteOperationMessage extends ProtoMessage {

    public static final short MSG_CODE = 6402;

    private NimbusID nimbusID;
    private CommonOperation op;

    public RemoteOperationMessage(NimbusID nimbusID, CommonOperation op) {
        super(MSG_CODE);

        this.nimbusID = nimbusID;
        this.op = op;
    }

    public CommonOperation getOperation() {
        return op;
    }

    public NimbusID getNimbusID() { return nimbusID; }

    public static final ISerializer<RemoteOperationMessage> serializer = new ISerializer<RemoteOperationMessage>() {
        @Override
        public void serialize(RemoteOperationMessage msg, ByteBuf out) throws IOException {
            NimbusID.serializer.serialize(msg.nimbusID, out);
            // The operation follows the ID with no length prefix, so deserializeOperation must
            // consume exactly what serializeOperation wrote.
            NimbusUtils.serializeOperation(msg.op, out);
        }

        @Override
        public RemoteOperationMessage deserialize(ByteBuf in) throws IOException {
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);
            CommonOperation op = NimbusUtils.deserializeOperation(in);
            return new RemoteOperationMessage(nimbusID, op);
        }
    };
}
