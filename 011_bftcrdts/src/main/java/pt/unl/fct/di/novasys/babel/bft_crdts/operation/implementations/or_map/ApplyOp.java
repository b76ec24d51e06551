/*
 * Describes an upsert on an observed-remove map: for each key it carries the operation to run on
 * that key's nested CRDT and the supplier that builds that CRDT when the key has none. ORMapCRDT
 * creates it through its apply factories. In applyOperation it reads each key's operation with
 * getEmbeddedOp and calls createCRDT only when a new nested CRDT is needed. The serializer writes
 * the whole key-to-pair map, and reading goes through the map constructor, so the keys are rebuilt
 * from that map.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import pt.unl.fct.di.novasys.babel.bft_crdts.operation.CRDTOp;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.OpBasedCRDT;
import pt.unl.fct.di.novasys.babel.bft_crdts.utils.Serializers;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.ISerializer;

public class ApplyOp extends MapOp {
    public static final short ID = 4;

    public static final ISerializer<ApplyOp> SERIALIZER = new ISerializer<>() {
        @Override
        public void serialize(ApplyOp applyOp, ByteBuf byteBuf) throws IOException {
            Serializers.<SerializableType, Pair<CRDTOp, CRDTSupplier>>mapSerializer(
                            Serializers.serializableTypeSerializer,
                            Serializers.pairSerializer(CRDTOp.SERIALIZER, CRDTSupplier.SERIALIZER))
                    .serialize(applyOp.opsAndSuppliersPerKey, byteBuf);
        }

        @Override
        public ApplyOp deserialize(ByteBuf byteBuf) throws IOException {
            var opsAndSuppliers = Serializers.<SerializableType, Pair<CRDTOp, CRDTSupplier>>mapSerializer(
                            Serializers.serializableTypeSerializer,
                            Serializers.pairSerializer(CRDTOp.SERIALIZER, CRDTSupplier.SERIALIZER))
                    .deserialize(byteBuf);
            return new ApplyOp(opsAndSuppliers);
        }
    };

    private final Map<SerializableType, Pair<CRDTOp, CRDTSupplier>> opsAndSuppliersPerKey;

    ApplyOp(SerializableType key, CRDTOp embeddedOp, CRDTSupplier crdtSupplier) {
        super(CommonOperationType.UPSERT, key, ID);
        // Map.of gives an immutable single-entry map whose key matches the one set that MapOp
        // stores.
        this.opsAndSuppliersPerKey = Map.of(key, Pair.of(embeddedOp, crdtSupplier));
    }

    ApplyOp(Map<SerializableType, Pair<CRDTOp, CRDTSupplier>> opsAndSuppliersPerKey) {
        // The key set handed to MapOp is this map's own keySet, so getKeys and the carried entries
        // name the same keys.
        super(CommonOperationType.UPSERT, opsAndSuppliersPerKey.keySet(), ID);

        this.opsAndSuppliersPerKey = opsAndSuppliersPerKey;
    }

    /**
     * A key the operation does not carry makes get return null, and getLeft then throws
     * NullPointerException.
     */
    public CRDTOp getEmbeddedOp(SerializableType key) {
        return opsAndSuppliersPerKey.get(key).getLeft();
    }

    /**
     * Builds a new CRDT from the key's supplier on every call rather than returning a stored one.
     */
    public OpBasedCRDT createCRDT(SerializableType key) {
        return opsAndSuppliersPerKey.get(key).getRight().getCRDT();
    }

    @Override
    public String toString() {
        return String.format("APPLY(%s)", opsAndSuppliersPerKey);
    }
}
