package pt.unl.fct.di.novasys.babel.crdts.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations.ReplicatedDataTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Every CRDT type of the library, each of one flavor: state, operation or delta based.
 */
public enum CRDTsTypes {
    SPNCOUNTER(FLAVOR.STATE),
    OCOUNTER(FLAVOR.OPERATION),
    DPNCOUNTER(FLAVOR.DELTA),
    DLWWREGISTER(FLAVOR.DELTA),
    DMVREGISTER(FLAVOR.DELTA),
    DLWWSET(FLAVOR.DELTA),
    DLWWMAP(FLAVOR.DELTA),
    DLWWMAPCRDT(FLAVOR.DELTA),
    DMVMAP(FLAVOR.DELTA),
    DRGA(FLAVOR.DELTA),
    DAWORSET(FLAVOR.DELTA),
    DCCOUNTER(FLAVOR.DELTA),
    DEWFLAG(FLAVOR.DELTA),
    DORMAP(FLAVOR.DELTA),
    DOORMAP(FLAVOR.DELTA),
    DMATRIX(FLAVOR.DELTA);

    public enum FLAVOR {
        STATE, OPERATION, DELTA;

        /**
         * Inverse of toString.
         */
        public static FLAVOR fromString(String flavor) {
            return FLAVOR.valueOf(flavor);
        }
    }

    private final FLAVOR flavor;

    CRDTsTypes(FLAVOR flavor) {
        this.flavor = flavor;
    }

    public FLAVOR getFlavor() {
        return flavor;
    }

    public boolean isOfFlavor(FLAVOR flavor) {
        return this.flavor == flavor;
    }

    /**
     * Types whose values are themselves CRDTs.
     */
    public static boolean isRecursiveCRDT(CRDTsTypes type) {
        switch (type) {
            case DLWWMAPCRDT:
            case DORMAP:
            case DOORMAP:
                return true;
            default:
                return false;
        }
    }

    /**
     * The causal CRDT of the given flavor that implements a replicated data type; null if there is
     * none.
     */
    public static CRDTsTypes toCausalCRDTType(FLAVOR flavor, ReplicatedDataTypes dataType) {
        if (flavor != FLAVOR.DELTA)
            return null;
        switch (dataType) {
            case COUNTER:
                return DCCOUNTER;
            case FLAG:
                return DEWFLAG;
            case MAP:
                return DOORMAP;
            case REGISTER:
                return DMVREGISTER;
            case SET:
                return DAWORSET;
            case MATRIX:
                return DMATRIX;
            case LIST:
                return DRGA;
            default:
                return null;
        }
    }

    public static ISerializer<CRDTsTypes> serializer = new ISerializer<>() {
        @Override
        public void serialize(CRDTsTypes type, ByteBuf out) throws IOException {
            // Written by constant name, so renaming a constant breaks reading older data.
            Utils.encodeUTF8(type.toString(), out);
        }

        @Override
        public CRDTsTypes deserialize(ByteBuf in) throws IOException {
            return CRDTsTypes.valueOf(Utils.decodeUTF8(in));
        }
    };
}
