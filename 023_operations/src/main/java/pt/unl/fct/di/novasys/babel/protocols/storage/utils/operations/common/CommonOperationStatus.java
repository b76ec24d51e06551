package pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations.common;

/*
    Status of the operation.
*/
public enum CommonOperationStatus {
    /**
     * Only OK marks success; every other value says why an operation failed or was not applied.
     */
    OK,
    ERROR, // generic error
    NOT_SUPPORTED, // Operation is not supported on system
    SERVICE_UNAVAILABLE, // when the service is unavailable
    NOT_APPLIED, // Operation is not applied
    CONFLICT, // concurrency problems
    UNAUTHORIZED, // client does not has permissions to execute this operation
    NOT_FOUND // Try to access a non existing object
}
