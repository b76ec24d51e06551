/*
 * Holds one registry, created on the first getInstance call, that maps each operation class id to
 * its serializer; CRDTOp.SERIALIZER uses it on both write and read. The five serializers of the
 * operations in this library's implementations packages are registered at construction, and others
 * can be added later through registerSerializer.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation;

import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.awor_set.AddOp;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.awor_set.RemoveOp;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.mv_register.WriteOp;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map.ApplyOp;
import pt.unl.fct.di.novasys.network.ISerializer;

public class CRDTOpSerializerManager {

    private static CRDTOpSerializerManager instance = null;

    private final Map<Short, ISerializer<? extends CRDTOp>> serializers;

    /**
     * These five IDs must all differ, otherwise the duplicate check throws during the first
     * getInstance call.
     */
    private CRDTOpSerializerManager() {
        this.serializers = new HashMap<>();
        // The operations of the op-based CRDTs of this library travel without any app registering
        // them.
        registerSerializer(WriteOp.ID, WriteOp.SERIALIZER);
        registerSerializer(AddOp.ID, AddOp.SERIALIZER);
        registerSerializer(RemoveOp.ID, RemoveOp.SERIALIZER);
        registerSerializer(ApplyOp.ID, ApplyOp.SERIALIZER);
        registerSerializer(pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map.RemoveOp.ID,
                pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map.RemoveOp.SERIALIZER);
    }

    public static CRDTOpSerializerManager getInstance() {
        if (instance == null) {
            instance = new CRDTOpSerializerManager();
        }
        return instance;
    }

    public void registerSerializer(short opClassId, ISerializer<? extends CRDTOp> serializer) {
        // putIfAbsent keeps the first serializer, so a second registration for an id, including
        // one of the built-in ones, throws instead of replacing it.
        ISerializer<? extends CRDTOp> value = serializers.putIfAbsent(opClassId, serializer);
        if (value != null) {
            throw new IllegalStateException("Serializer already registered for opClassId: " + opClassId);
        }
    }

    public ISerializer<? extends CRDTOp> getSerializer(short opClassId) {
        ISerializer<? extends CRDTOp> serializer = serializers.get(opClassId);
        // An unknown id fails here, so callers never receive null.
        if (serializer == null) {
            throw new IllegalStateException("No serializer registered for opClassId: " + opClassId);
        }
        return serializer;
    }
}
