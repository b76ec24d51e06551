/*
 * Names the kinds of nested CRDT an OR-map value can hold and builds a new instance of the chosen
 * kind. On the wire a kind travels as its ordinal in one byte, so the order of the constants is
 * the format: reordering them, or inserting one before existing ones, changes what already written
 * bytes mean.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.function.Supplier;

import pt.unl.fct.di.novasys.babel.bft_crdts.operation.OpBasedCRDT;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.awor_set.AWORSetCRDT;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.mv_register.MVRegisterCRDT;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum CRDTSupplier {
    OR_MAP(ORMapCRDT::new),
    AWOR_SET(AWORSetCRDT::new),
    MV_REGISTER(MVRegisterCRDT::new);

    public static final ISerializer<CRDTSupplier> SERIALIZER = new ISerializer<>() {
        @Override
        public void serialize(CRDTSupplier crdtSupplier, ByteBuf byteBuf) throws IOException {
            byteBuf.writeByte(crdtSupplier.ordinal());
        }

        @Override
        public CRDTSupplier deserialize(ByteBuf byteBuf) throws IOException {
            // readByte is signed, so a byte above 127 arrives negative and get rejects it with
            // IllegalArgumentException.
            int ordinal = byteBuf.readByte();
            return get(ordinal);
        }
    };

    private final Supplier<OpBasedCRDT> supplier;

    CRDTSupplier(Supplier<OpBasedCRDT> supplier) {
        this.supplier = supplier;
    }

    /**
     * Cached because values() returns a new array on each call.
     */
    private static final CRDTSupplier[] VALUES = values();

    public static CRDTSupplier get(int ordinal) {
        if (ordinal < 0 || ordinal >= VALUES.length)
            throw new IllegalArgumentException("Invalid ordinal: " + ordinal);

        return VALUES[ordinal];
    }

    public OpBasedCRDT getCRDT() {
        return supplier.get();
    }
}
