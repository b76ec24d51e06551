package pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations.common;

/*
    Supported Operations with TYPES
*/
public enum CommonOperationType {
    /**
     * Every operation class in this package shares this single set of types.
     */
    INSERT, UPDATE, DELETE, READ, CREATE, DROP, CREATE_KEYSPACE, CREATE_COLLECTION, DROP_KEYSPACE, DROP_COLLECTION
}
