/*
 * Represents adding one element to an AWORSetCRDT: an UPSERT-typed SetOp with operation id 2, plus
 * the serializer that writes it to and reads it from a ByteBuf.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.awor_set;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * A Set Add operation.
 */
public class AddOp extends SetOp {

    /**
     * Operation id handed to CRDTOp; it differs from RemoveOp's 3.
     */
    public static final short ID = 2;

    public static final ISerializer<AddOp> SERIALIZER = new ISerializer<>() {

        @Override
        public void serialize(AddOp addOp, ByteBuf byteBuf) throws IOException {
            // Writes the element's DataTypes tag before its own bytes; deserialize reads the tag
            // first to pick the decoder, so both sides must keep this order.
            DataTypes.serializer.serialize(addOp.getElement().getDataType(), byteBuf);
            addOp.getElement().serialize(byteBuf);
        }

        @Override
        public AddOp deserialize(ByteBuf byteBuf) throws IOException {
            DataTypes dataType = DataTypes.serializer.deserialize(byteBuf);
            // The tag read above tells deserializeDataType which concrete type to rebuild from the
            // remaining bytes.
            SerializableType element = SerializableType.deserializeDataType(dataType, byteBuf);
            return new AddOp(element);
        }
    };

    public AddOp(SerializableType element) {
        super(CommonOperationType.UPSERT, element, ID);
    }

    @Override
    public String toString() {
        return String.format("ADD(%s)", getElement());
    }

}
