/*
 * Reply to a remote operation. It carries the object ID, a status, an optional CRDT and a text
 * message. The CRDT is written as its type tag followed by the CRDT's own serialize bytes. The
 * reader uses the tag to pick the concrete class through GenericCRDT.deserializeDataType and casts
 * the result to DeltaCausalCRDT.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class RemoteOperationResultMessage extends ProtoMessage {

    public static final short MSG_CODE = 6403;

    private NimbusID nimbusID;
    private CommonOperationStatus status;
    private DeltaCausalCRDT crdt;
    private String message;

    public RemoteOperationResultMessage(NimbusID nimbusID, CommonOperationStatus status, DeltaCausalCRDT crdt, String message) {
        super(MSG_CODE);
        this.nimbusID = nimbusID;
        this.status = status;
        this.crdt = crdt;
        this.message = message;
    }

    public NimbusID getNimbusID() { return nimbusID; }

    public DeltaCausalCRDT getCRDT() { return this.crdt; }

    public CommonOperationStatus getStatus() { return this.status; }

    public String getMessage() { return this.message; }

    public static final ISerializer<RemoteOperationResultMessage> serializer = new ISerializer<RemoteOperationResultMessage>() {
        @Override
        public void serialize(RemoteOperationResultMessage msg, ByteBuf out) throws IOException {
            NimbusID.serializer.serialize(msg.nimbusID, out);
            CommonOperationStatus.serializer.serialize(msg.status, out);
            // A presence flag comes before the CRDT, so a null CRDT costs one byte. The reader
            // checks the flag before it reads any type tag.
            out.writeBoolean(msg.crdt != null);
            if(msg.crdt != null) {
                // The type tag must come first because the receiver needs it to know which CRDT
                // class reads the bytes that follow.
                CRDTsTypes.serializer.serialize(msg.crdt.getType(), out);
                msg.crdt.serialize(out);
            }
            // The message string is written last, after the optional CRDT block, and is read last
            // on the other side.
            Utils.encodeUTF8(msg.getMessage(), out);
        }

        @Override
        public RemoteOperationResultMessage deserialize(ByteBuf in) throws IOException {
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);

            CommonOperationStatus status = CommonOperationStatus.serializer.deserialize(in);

            boolean hasCRDT = in.readBoolean();
            DeltaCausalCRDT crdt = null;
            if(hasCRDT) {
                CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
                crdt = (DeltaCausalCRDT) GenericCRDT.deserializeDataType(type, in);

            }
            String message = Utils.decodeUTF8(in);

            return new RemoteOperationResultMessage(nimbusID, status, crdt, message);
        }
    };
}
