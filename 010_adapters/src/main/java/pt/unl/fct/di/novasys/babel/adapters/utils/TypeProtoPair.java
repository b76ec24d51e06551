package pt.unl.fct.di.novasys.babel.adapters.utils;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * The operation type of a pending Cassandra statement and the protocol that asked for it.
 */
public class TypeProtoPair {
    private final CommonOperationType type;
    private final short protoID;

    public TypeProtoPair(CommonOperationType type, short protoID) {
        this.type = type;
        this.protoID = protoID;
    }

    public CommonOperationType getType() {
        return type;
    }

    public short getProtoID() {
        return protoID;
    }
}
