/*
 * Defines what every CRDT exposes: its type tag, the replica that owns it, a tombstone flag, a
 * copy and, through Serializable, a way to write itself. The static deserializeDataType is the
 * single way back from bytes to a CRDT. It dispatches on a type the caller has already decoded to
 * that class's static serializer. Adding a CRDT type therefore needs both a CRDTsTypes constant
 * and a case here.
 */
package pt.unl.fct.di.novasys.babel.crdts.generic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaEWFlag;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMatrix;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaORMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaLWWCRDTMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaLWWMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaLWWRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaLWWSet;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaMVMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaPNCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaRGA;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.operation.implementations.OpCounter;
import pt.unl.fct.di.novasys.babel.crdts.state.implementations.StatePNCounter;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;

/**
 * Common interface of every CRDT of the library.
 */
public interface GenericCRDT extends Serializable {

    /**
     * Selects which deserializer reads this CRDT back, and implementations such as OpCounter write
     * it before their own fields.
     */
    CRDTsTypes getType();

    ReplicaID getReplicaID();

    boolean hasTombstone();

    /**
     * The flag travels with the CRDT: OpCounter carries it through copy, installRemoteState and
     * its wire form.
     */
    void setTombstone(boolean tombstone);

    /**
     * Should give an instance that can be changed without touching this one; ValueTsPair.copy
     * calls it for values that are CRDTs.
     */
    GenericCRDT copy();

    /**
     * Reads a CRDT written by its serialize method. The type is not read here: the caller has
     * already read it (for instance from a CRDTTypeKeyPair) and passes it.
     */
    static GenericCRDT deserializeDataType(CRDTsTypes type, ByteBuf in) throws IOException {
        // Switching on a null type throws NullPointerException. Every constant of CRDTsTypes has
        // one case here, so the default branch is reached only when a constant is added to the
        // enum without a matching case.
        switch (type) {
            case SPNCOUNTER:
                // The bytes must be exactly what the matching class's serializer wrote, because
                // each one reads its own fields in its own order.
                return StatePNCounter.serializer.deserialize(in);
            case OCOUNTER:
                return OpCounter.serializer.deserialize(in);
            case DPNCOUNTER:
                return DeltaPNCounter.serializer.deserialize(in);
            case DLWWREGISTER:
                return DeltaLWWRegister.serializer.deserialize(in);
            case DMVREGISTER:
                return DeltaMVRegister.serializer.deserialize(in);
            case DLWWSET:
                return DeltaLWWSet.serializer.deserialize(in);
            case DLWWMAP:
                return DeltaLWWMap.serializer.deserialize(in);
            case DLWWMAPCRDT:
                return DeltaLWWCRDTMap.serializer.deserialize(in);
            case DMVMAP:
                return DeltaMVMap.serializer.deserialize(in);
            case DRGA:
                return DeltaRGA.serializer.deserialize(in);
            case DAWORSET:
                return DeltaAWORSet.serializer.deserialize(in);
            case DCCOUNTER:
                return DeltaCausalCounter.serializer.deserialize(in);
            case DEWFLAG:
                return DeltaEWFlag.serializer.deserialize(in);
            case DORMAP:
                return DeltaORMap.serializer.deserialize(in);
            case DOORMAP:
                return DeltaOORMap.serializer.deserialize(in);
            case DMATRIX:
                return DeltaMatrix.serializer.deserialize(in);
            default:
                throw new CRDTNotValidException(type.toString());
        }
    }
}
