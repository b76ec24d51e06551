/*
 * Writes an ExecuteRequest field by field into one Netty buffer, then reads the fields back in the
 * same order into a new request. It checks that the names, operation type, structure operation and
 * data type match, and that no byte is left over.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;

/**
 * An ExecuteRequest forwarded to a remote replica travels as its names and operation, written
 * with the storage API's serializers.
 */
class StorageRequestSerializationTest {

    @Test
    void executeRequestRoundTripsThroughStorageSerializers() throws Exception {
        // The object ID and the names below hold non-ASCII characters, so encodeUTF8 writes more
        // bytes than characters and the length prefix must count bytes.
        ReplicatedOperation op = new ReplicatedOperation(CommonOperationType.UPSERT, "coração#MAP",
                ReplicatedStructuresOperations.MAP_PUT, null);
        // The random operation ID is never written, so the rebuilt request gets a different one
        // and the test does not compare it.
        ExecuteRequest req = new ExecuteRequest("ks-ü", "colecção", op);

        ByteBuf buf = Unpooled.buffer();
        Utils.encodeUTF8(req.getKeySpace(), buf);
        Utils.encodeUTF8(req.getCollection(), buf);
        CommonOperationType.serializer.serialize(req.getOperation().getOperationType(), buf);
        Utils.encodeUTF8(op.getObjectID(), buf);
        ReplicatedStructuresOperations.serializer.serialize(op.getStructureOperation(), buf);
        // A status written after the operation shows that the reads stop exactly where the
        // operation ends.
        CommonOperationStatus.serializer.serialize(CommonOperationStatus.NOT_FOUND, buf);

        // Java evaluates arguments left to right, so the decodes run in write order: key space,
        // collection, operation type, object ID, structure operation.
        ExecuteRequest back = new ExecuteRequest(Utils.decodeUTF8(buf), Utils.decodeUTF8(buf),
                new ReplicatedOperation(CommonOperationType.serializer.deserialize(buf), Utils.decodeUTF8(buf),
                        ReplicatedStructuresOperations.serializer.deserialize(buf), null));
        assertEquals(CommonOperationStatus.NOT_FOUND, CommonOperationStatus.serializer.deserialize(buf));
        // Zero readable bytes means each decode consumed exactly what its encode wrote.
        assertEquals(0, buf.readableBytes());

        // getId returns the ID the constructor passed up (603), which never travelled on the wire.
        assertEquals(ExecuteRequest.REQUEST_ID, back.getId());
        assertEquals("ks-ü", back.getKeySpace());
        assertEquals("colecção", back.getCollection());
        ReplicatedOperation backOp = (ReplicatedOperation) back.getOperation();
        assertEquals(CommonOperationType.UPSERT, backOp.getOperationType());
        assertEquals(ReplicatedStructuresOperations.MAP_PUT, backOp.getStructureOperation());
        assertEquals(ReplicatedStructuresOperations.ReplicatedDataTypes.MAP, backOp.getDataType());
    }
}
