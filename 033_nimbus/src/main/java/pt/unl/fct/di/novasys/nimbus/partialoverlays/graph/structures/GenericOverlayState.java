/*
 * Tracks who owns a replicated unit and which replicas hold it, stamped with a version vector so
 * that two copies of that state can be reconciled. incClock bumps a replica's entry in the vector.
 * merge compares a received state's vector with the local one to decide whether the received owner
 * and replica set replace the local ones. hashCode folds owner, replicas and vector into one int
 * that peers can compare. The serializer also ships the sender's own ID, which merge reads to pick
 * the vector entry it compares.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.structures;

import com.datastax.oss.driver.shaded.guava.common.base.Objects;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

public class GenericOverlayState {

    protected VersionVector vv;

    protected ReplicaID owner;

    protected ReplicaID myself;

    protected Set<ReplicaID> replicas;

    /**
     * Starts with an empty replica set and an empty version vector.
     */
    protected GenericOverlayState(ReplicaID myself, ReplicaID owner) {
        this.owner = owner;
        this.myself = myself;
        this.vv = new VersionVector();
        this.replicas = new HashSet<>();
    }

    /**
     * Stores the given set by reference, so the replica mutators and innerMerge later change that
     * same object.
     */
    protected GenericOverlayState(ReplicaID myself, ReplicaID owner, Set<ReplicaID> replicas) {
        this.owner = owner;
        this.myself = myself;
        this.vv = new VersionVector();
        this.replicas = replicas;
    }

    /**
     * Only the deserializer uses this, to keep the vector that was sent instead of starting a new
     * one.
     */
    private GenericOverlayState(ReplicaID myself, ReplicaID owner, Set<ReplicaID> replicas, VersionVector vv) {
        this.owner = owner;
        this.myself = myself;
        this.vv = vv;
        this.replicas = replicas;
    }

    public VersionVector getVersionVector() {
        return vv;
    }

    public ReplicaID getMyself() {
        return myself;
    }

    public ReplicaID getOwner() {
        return owner;
    }

    public void setOwner(ReplicaID owner) {
        this.owner = owner;
    }

    public Set<ReplicaID> getReplicas() {
        return replicas;
    }

    protected boolean isReplica(ReplicaID replica) {
        return this.replicas.contains(replica);
    }

    protected void addReplica(ReplicaID replica) {
        this.replicas.add(replica);
    }

    protected boolean removeReplica(ReplicaID replica) {
        return this.replicas.remove(replica);
    }

    protected void addReplicas(Collection<ReplicaID> replicas) {
        for (ReplicaID replica : replicas)
            addReplica(replica);
    }

    protected void removeReplicas(Collection<ReplicaID> replicas) {
        for (ReplicaID replica : replicas)
            removeReplica(replica);
    }

    /**
     * Clears and refills in place rather than swapping the reference, so anyone holding the set
     * sees the new contents.
     */
    protected void replaceReplicas(Set<ReplicaID> replicas) {
        this.replicas.clear();
        this.replicas.addAll(replicas);
    }

    /**
     * Reads the replica's current counter, builds a timestamp one higher and records it in the
     * vector; for example, an entry of 4 yields timestamp 5, which is stored and returned.
     */
    protected Timestamp incClock(ReplicaID replicaID) {
        Integer lastCount = vv.getEntry(replicaID);
        Timestamp ts = new Timestamp(replicaID, lastCount + 1);
        vv.updateTs(ts);
        return ts;
    }

    /**
     * Returns true when the received owner and replicas were adopted. If isVVGreater reports the
     * received vector as greater, the received state is taken. If the vectors are concurrent, the
     * received sender's own entry and this node's own entry are turned into timestamps, and the
     * received state is taken only when isBigger holds for it.
     */
    protected boolean merge(GenericOverlayState otherMetadata) {
        VersionVector otherVV = otherMetadata.getVersionVector();
        VersionVector localVV = this.getVersionVector();
        boolean changed = false;
        if (localVV.isVVConcurrent(otherVV)) {
            Timestamp otherTs = new Timestamp(otherMetadata.getMyself(), otherVV.getEntry(otherMetadata.getMyself()));
            Timestamp localTS = new Timestamp(myself, localVV.getEntry(myself));
            if (otherTs.isBigger(localTS)) {
                this.innerMerge(otherMetadata);
                changed = true;
            }
        }
        if (otherVV.isVVGreater(localVV)) {
            changed = true;
            this.innerMerge(otherMetadata);
        }
        // Runs whether or not anything was adopted, so the received vector is passed to updateVV
        // even when the local owner and replicas are kept.
        this.getVersionVector().updateVV(otherVV);
        return changed;
    }

    /**
     * Replaces rather than unions: the local replica set is emptied and refilled from the received
     * one, and the owner is overwritten; the version vector is left to merge.
     */
    public void innerMerge(GenericOverlayState otherMetadata) {
        clear();
        this.replicas.addAll(otherMetadata.getReplicas());
        this.owner = otherMetadata.getOwner();
    }

    private void clear() {
        this.replicas.clear();
    }

    /**
     * Covers owner, replica set and version vector but not myself, so nodes whose owner, replicas
     * and vector are equal can match; both subclasses reuse this without adding their own IDs.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(owner, replicas, vv);
    }

    /**
     * Writes myself, owner, replica count and entries, then the version vector. deserialize reads
     * them back in the same order and always yields a plain GenericOverlayState, so a collection
     * or keyspace ID is not carried across.
     */
    public static ISerializer<GenericOverlayState> serializer = new ISerializer<GenericOverlayState>() {
        @Override
        public void serialize(GenericOverlayState col, ByteBuf out) throws IOException {
            ReplicaID.serializer.serialize(col.myself, out);
            ReplicaID.serializer.serialize(col.owner, out);
            out.writeInt(col.replicas.size());
            for (ReplicaID replicaID : col.replicas) {
                ReplicaID.serializer.serialize(replicaID, out);
            }
            VersionVector.serializer.serialize(col.vv, out);
        }

        @Override
        public GenericOverlayState deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            ReplicaID myself = ReplicaID.serializer.deserialize(in);
            ReplicaID owner = ReplicaID.serializer.deserialize(in);
            int sizeAccess = in.readInt();
            Set<ReplicaID> replicas = new HashSet<>();
            for (int i = 0; i < sizeAccess; i++)
                replicas.add(ReplicaID.serializer.deserialize(in));
            VersionVector vv = VersionVector.serializer.deserialize(in);
            GenericOverlayState metadata = new GenericOverlayState(myself, owner, replicas, vv);
            return metadata;
        }
    };
}
