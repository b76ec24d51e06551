package pt.unl.fct.di.novasys.babel.crdts.generic;

import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

/**
 * Base of every CRDT: its type, the replica that owns it and its tombstone flag.
 */
public abstract class CRDT implements GenericCRDT {

    protected final CRDTsTypes type;
    protected ReplicaID replicaID;
    protected boolean tombstone;

    public CRDT(CRDTsTypes type, ReplicaID replicaID) {
        this.type = type;
        this.replicaID = replicaID;
        this.tombstone = false;
    }

    @Override
    public CRDTsTypes getType() {
        return type;
    }

    @Override
    public ReplicaID getReplicaID() {
        return replicaID;
    }

    /**
     * Changes the replica that makes this CRDT's new updates.
     */
    public void setReplicaID(ReplicaID replicaID) {
        this.replicaID = replicaID;
    }

    @Override
    public boolean hasTombstone() {
        return tombstone;
    }

    @Override
    public void setTombstone(boolean tombstone) {
        this.tombstone = tombstone;
    }
}
