/*
 * Kinds of change a queued persistency operation applies to storage.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.utils;

public enum PersistantOperationType {
    CREATE, UPDATE, DELETE, DELETE_COLLECTION
}
