/*
 * Represents removing one element from an AWORSetCRDT: a DELETE-typed SetOp with operation id 3,
 * plus a serializer whose byte layout matches AddOp's: a DataTypes tag, then the element.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.awor_set;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * A Set Remove operation.
 */
public class RemoveOp extends SetOp {

    /**
     * Operation id handed to CRDTOp; it differs from AddOp's 2.
     */
    public static final short ID = 3;

    public static final ISerializer<RemoveOp> SERIALIZER = new ISerializer<>() {

        @Override
        public void serialize(RemoveOp removeOp, ByteBuf byteBuf) throws IOException {
            // The tag goes first so the receiver knows how to decode the element bytes that
            // follow.
            DataTypes.serializer.serialize(removeOp.getElement().getDataType(), byteBuf);
            removeOp.getElement().serialize(byteBuf);
        }

        @Override
        public RemoveOp deserialize(ByteBuf byteBuf) throws IOException {
            DataTypes dataType = DataTypes.serializer.deserialize(byteBuf);
            // Built with the public constructor, which fixes the type to DELETE.
            SerializableType element = SerializableType.deserializeDataType(dataType, byteBuf);
            return new RemoveOp(element);
        }
    };

    public RemoveOp(SerializableType element) {
        super(CommonOperationType.DELETE, element, ID);
    }

    @Override
    public String toString() {
        return String.format("REMOVE(%s)", getElement());
    }

}
