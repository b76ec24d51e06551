/*
 * Carries one value written to an MVRegisterCRDT as an UPSERT operation with id 1. Its serializer
 * writes the value's DataTypes tag followed by the value's bytes, and reads them back in that same
 * order.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.mv_register;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.bft_crdts.operation.CRDTOp;
import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.ISerializer;

public class WriteOp extends CRDTOp {

    /**
     * Operation id handed to CRDTOp.
     */
    public static final short ID = 1;

    public static final ISerializer<WriteOp> SERIALIZER = new ISerializer<>() {

        @Override
        public void serialize(WriteOp writeOp, ByteBuf byteBuf) throws IOException {
            DataTypes.serializer.serialize(writeOp.getValue().getDataType(), byteBuf);
            writeOp.getValue().serialize(byteBuf);
        }

        @Override
        public WriteOp deserialize(ByteBuf byteBuf) throws IOException {
            // Reads the tag first to choose how the value bytes are decoded, mirroring the order
            // used by serialize.
            DataTypes dataType = DataTypes.serializer.deserialize(byteBuf);
            SerializableType value = SerializableType.deserializeDataType(dataType, byteBuf);
            return new WriteOp(value);
        }
    };

    private final SerializableType value;

    /**
     * Package-private: outside code gets instances through MVRegisterCRDT.write, and the
     * serializer above builds them when they are read back.
     */
    WriteOp(SerializableType value) {
        super(CommonOperationType.UPSERT, ID);
        this.value = value;
    }

    @SuppressWarnings("WeakerAccess")
    public SerializableType getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("W(%s)", value);
    }
}
