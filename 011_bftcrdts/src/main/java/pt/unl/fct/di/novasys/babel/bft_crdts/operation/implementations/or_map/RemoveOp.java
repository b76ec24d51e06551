/*
 * Describes the removal of one or more keys from an observed-remove map, typed as DELETE so that
 * ORMapCRDT tombstones each key. Only the key set goes on the wire, and reading it back goes
 * through the set constructor.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.bft_crdts.utils.Serializers;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.ISerializer;

public class RemoveOp extends MapOp {
    public static final short ID = 5;

    public static final ISerializer<RemoveOp> SERIALIZER = new ISerializer<>() {
        @Override
        public void serialize(RemoveOp removeOp, ByteBuf byteBuf) throws IOException {
            // The keys are all the state written; the DELETE type and ID come back from the
            // constructor when the operation is read.
            Serializers.setSerializer(Serializers.serializableTypeSerializer).serialize(removeOp.getKeys(), byteBuf);
        }

        @Override
        public RemoveOp deserialize(ByteBuf byteBuf) throws IOException {
            var keys = Serializers.setSerializer(Serializers.serializableTypeSerializer).deserialize(byteBuf);
            return new RemoveOp(keys);
        }
    };

    RemoveOp(SerializableType key) {
        super(CommonOperationType.DELETE, key, ID);
    }

    RemoveOp(Set<SerializableType> keys) {
        super(CommonOperationType.DELETE, keys, ID);
    }

    @Override
    public String toString() {
        return String.format("REMOVE(%s)", getKeys());
    }
}
