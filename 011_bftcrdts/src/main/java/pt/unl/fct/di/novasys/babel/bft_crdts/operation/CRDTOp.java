/*
 * Base for CRDT operations; each operation carries its operation type and a short class id used to
 * pick a serializer. SERIALIZER frames each operation as that id followed by the body written by
 * the serializer registered for the id in CRDTOpSerializerManager, and reads it back the same way.
 * toPayloadOperation and fromBytes turn an operation into payload bytes and back through this
 * framing.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.PayloadOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.ISerializer;

public abstract class CRDTOp {

    public static final ISerializer<CRDTOp> SERIALIZER = new ISerializer<>() {
        @Override
        public void serialize(CRDTOp crdtOp, ByteBuf out) throws IOException {
            // The id goes first so that deserialize can pick the serializer before reading the
            // body; per-class serializers therefore write only the body.
            out.writeShort(crdtOp.getOpClassId());
            ISerializer<? extends CRDTOp> serializer = CRDTOpSerializerManager.getInstance()
                    .getSerializer(crdtOp.getOpClassId());
            if(serializer == null) throw new IllegalStateException("No serializer registered for opClassId: " +
                    crdtOp.getOpClassId());
            ((ISerializer<CRDTOp>) serializer).serialize(crdtOp, out);
        }

        @Override
        public CRDTOp deserialize(ByteBuf in) throws IOException {
            short opClassId = in.readShort();
            ISerializer<? extends CRDTOp> serializer = CRDTOpSerializerManager.getInstance().getSerializer(opClassId);
            if(serializer == null) throw new IllegalStateException("No serializer registered for opClassId: " +
                    opClassId);
            return serializer.deserialize(in);
        }
    };

    private final CommonOperationType type;

    private final short opClassId;

    protected CRDTOp(CommonOperationType type, short opClassId) {
        this.type = type;
        this.opClassId = opClassId;
    }

    public short getOpClassId() {
        return opClassId;
    }

    public PayloadOperation toPayloadOperation() {
        return new PayloadOperation(type, opBytes());
    }

    public static CRDTOp fromBytes(byte[] bytes) throws IOException {
        // Expects bytes produced by opBytes, which start with the class id.
        ByteBuf buffer = Unpooled.wrappedBuffer(bytes);
        return SERIALIZER.deserialize(buffer);
    }

    public CommonOperationType getType() {
        return type;
    }

    private byte[] opBytes() {
        ByteBuf buffer = Unpooled.buffer();
        try {
            SERIALIZER.serialize(this, buffer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // only the written bytes, not the whole backing array
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }
}
