/*
 * Immutable record of one queued change: the keyspace, collection and object it targets, the CRDT
 * state to write and the kind of operation. Every field is set once in the constructor and only
 * read afterwards. The CRDT reference is stored as given, so later changes to that object show
 * through getCrdt.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.utils;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;

/**
 * An operation queued by the BATCH persistency policy.
 */
public class PendingPersistencyOperation {

    private final String keySpaceID;
    private final String collectionID;
    private final CRDTTypeKeyPair objectID;
    private final DeltaCausalCRDT crdt;
    private final PersistantOperationType op;

    /**
     * No argument is checked, so null parts are kept and returned as they are.
     */
    public PendingPersistencyOperation(String keySpaceID, String collectionID, CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt, PersistantOperationType op) {
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.objectID = objectID;
        this.crdt = crdt;
        this.op = op;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public CRDTTypeKeyPair getObjectID() {
        return objectID;
    }

    public DeltaCausalCRDT getCrdt() {
        return crdt;
    }

    public PersistantOperationType getOp() {
        return op;
    }
}
