/*
 * Holds replicated access-control metadata for one object: its owner, the sets of authorized
 * replicas and of replicas holding copies, the two policies that decide who may change those sets,
 * an optional deletion tombstone and a version vector. Mutators check the relevant policy against
 * the local identity and either apply the change to the sets or throw UnauthorizedException.
 * Merging first reconciles the tombstone, then uses version-vector order to decide whether to
 * adopt the remote owner and policies, then joins the vectors and merges both sets. The state can
 * be persisted to a DataOutput, serialized to a ByteBuf, or digested with hash().
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.storage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.UnauthorizedException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.HashUtils;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.Hashable;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataSet;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.Persisteable;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;

/**
 * Metadata record shared by all metadata kinds; owner and policies are last-writer state decided
 * by version-vector order, while authorized and replicas are merged as sets.
 */
public class GenericMetadataState implements Persisteable, Serializable, Hashable {

    /**
     * Identity whose equality with myself grants rights under the OWNER policies.
     */
    protected ReplicaID owner;
    protected NimbusReplicationAccessPolicies replicationPolicy;
    protected NimbusAccessPolicies accessPolicy;
    /**
     * Timestamp of the deletion, or null while the object is live; hasTombstone() tests exactly
     * this.
     */
    protected Timestamp tombstone;
    /**
     * Causal history of this metadata; incClock advances it and merge joins it with the remote
     * vector.
     */
    protected VersionVector vv;
    /**
     * Local replica identity that every permission check is made against.
     */
    protected ReplicaID myself;

    protected MetadataSet authorized;
    protected MetadataSet replicas;

    /**
     * Fresh state: the owner is seeded into both sets, so under the AUTHORIZED policies the owner
     * alone can make the first changes, and the vector starts empty with no tombstone.
     */
    protected GenericMetadataState(ReplicaID myself, ReplicaID owner,
                                   NimbusAccessPolicies accessPolicy, NimbusReplicationAccessPolicies replicationPolicy) {
        this.myself = myself;
        this.owner = owner;
        this.replicas = new MetadataSet(myself);
        this.replicas.add(owner);
        this.authorized = new MetadataSet(myself);
        this.authorized.add(owner);
        this.accessPolicy = accessPolicy;
        this.replicationPolicy = replicationPolicy;
        this.tombstone = null;
        this.vv = new VersionVector();
    }

    /**
     * Rebuilds a state from existing parts; both sets are handed the local identity through
     * setMyself so later set operations run as this replica.
     */
    protected GenericMetadataState(ReplicaID myself, ReplicaID owner, MetadataSet authorized, MetadataSet replicas,
                                   NimbusAccessPolicies accessPolicy, NimbusReplicationAccessPolicies replicationPolicy,
                                   Timestamp tombstone, VersionVector vv) {
        this.myself = myself;
        this.owner = owner;
        this.authorized = authorized;
        this.authorized.setMyself(myself);
        this.replicas = replicas;
        this.replicas.setMyself(myself);
        this.accessPolicy = accessPolicy;
        this.replicationPolicy = replicationPolicy;
        this.tombstone = tombstone;
        this.vv = vv;
    }

    public VersionVector getVersionVector() {
        return vv;
    }

    public Timestamp getTombstone() {
        return tombstone;
    }

    public NimbusAccessPolicies getAccessPolicy() {
        return accessPolicy;
    }

    public NimbusReplicationAccessPolicies getReplicationPolicy() {
        return replicationPolicy;
    }

    public ReplicaID getMyself() {
        return myself;
    }

    public ReplicaID getOwner() {
        return owner;
    }

    public Collection<SerializableType> getReplicas() {
        return replicas.values();
    }

    public Collection<SerializableType> getAuthorized() {
        return authorized.values();
    }

    /**
     * Returns the live set rather than a copy, so changes made through it skip the policy checks
     * in addReplica and removeReplica.
     */
    public MetadataSet getReplicasSet() {
        return replicas;
    }

    public MetadataSet getAuthorizedSet() {
        return authorized;
    }

    public boolean isReplicating() {
        return replicas.contains(myself);
    }

    public boolean isReplicating(ReplicaID replica) {
        return replicas.contains(replica);
    }

    /**
     * Stops at the first refused replica, leaving earlier ones already added.
     */
    public void addReplicas(Collection<ReplicaID> replicas) throws UnauthorizedException {
        for (ReplicaID replica : replicas)
            addReplica(replica);
    }

    /**
     * Under AUTHORIZED any authorized replica may add; under OWNER only the owner may. A
     * replication policy outside these two falls through to the exception, and no duplicate check
     * is made before adding.
     */
    public void addReplica(ReplicaID replicaID) throws UnauthorizedException {
        switch (replicationPolicy) {
            case AUTHORIZED:
                if (authorized.contains(myself)) {
                    innerAddReplica(replicaID);
                    return;
                }
                break;
            case OWNER:
                if (owner.equals(myself)) {
                    innerAddReplica(replicaID);
                    return;
                }
                break;
        }
        throw new UnauthorizedException(myself);
    }

    private void innerAddReplica(ReplicaID replicaID) {
        replicas.add(replicaID);
    }

    public void removeReplicas(Collection<ReplicaID> replicas) throws UnauthorizedException {
        for (ReplicaID replica : replicas)
            removeReplica(replica);
    }

    /**
     * Returns false without any permission check when the replica is not listed; otherwise applies
     * the same policy rules as addReplica and reports the set's own removal result.
     */
    public boolean removeReplica(ReplicaID replicaID) throws UnauthorizedException {
        if (!replicas.contains(replicaID))
            return false;
        switch (replicationPolicy) {
            case AUTHORIZED:
                if (authorized.contains(myself)) {
                    return innerRemoveReplica(replicaID);
                }
                break;
            case OWNER:
                if (owner.equals(myself)) {
                    return innerRemoveReplica(replicaID);
                }
                break;
        }
        throw new UnauthorizedException(myself);
    }

    private boolean innerRemoveReplica(ReplicaID replicaID) {
        return replicas.remove(replicaID);
    }

    public void addAuthorizations(Collection<ReplicaID> replicas) throws UnauthorizedException {
        for (ReplicaID replica : replicas)
            addAuthorization(replica);
    }

    /**
     * An already-authorized replica returns at once, even for a caller lacking permission. Under
     * ALL anyone may grant, under AUTHORIZED only authorized replicas, under OWNER only the owner.
     */
    public void addAuthorization(ReplicaID replicaID) throws UnauthorizedException {
        if (authorized.contains(replicaID))
            return;
        switch (accessPolicy) {
            case AUTHORIZED:
                if (authorized.contains(myself)) {
                    innerAddAuthorization(replicaID);
                    return;
                }
                break;
            case OWNER:
                if (owner.equals(myself)) {
                    innerAddAuthorization(replicaID);
                    return;
                }
                break;
            case ALL:
                innerAddAuthorization(replicaID);
                return;
        }
        throw new UnauthorizedException(myself);
    }

    private void innerAddAuthorization(ReplicaID replicaID) {
        authorized.add(replicaID);
    }

    public void revokeAuthorizations(Collection<ReplicaID> replicas) throws UnauthorizedException {
        for (ReplicaID replica : replicas)
            revokeAuthorization(replica);
    }

    /**
     * Absent replicas yield false before the policy is consulted, mirroring removeReplica but with
     * the extra ALL case where anyone may revoke.
     */
    public boolean revokeAuthorization(ReplicaID replicaID) throws UnauthorizedException {
        if (!authorized.contains(replicaID))
            return false;
        switch (accessPolicy) {
            case AUTHORIZED:
                if (authorized.contains(myself)) {
                    return innerRevokeAuthorization(replicaID);
                }
                break;
            case OWNER:
                if (owner.equals(myself)) {
                    return innerRevokeAuthorization(replicaID);
                }
                break;
            case ALL:
                return innerRevokeAuthorization(replicaID);
        }
        throw new UnauthorizedException(myself);
    }

    private boolean innerRevokeAuthorization(ReplicaID replicaID) {
        return authorized.remove(replicaID);
    }

    /**
     * Evaluates the access policy for the local replica alone; for example, under OWNER with
     * myself different from owner the result is false.
     */
    public boolean hasPermissionToAccess() {
        switch (accessPolicy) {
            case AUTHORIZED:
                if (authorized.contains(myself))
                    return true;
                break;
            case OWNER:
                if (owner.equals(myself))
                    return true;
                break;
            case ALL:
                return true;
        }
        return false;
    }

    /**
     * Only AUTHORIZED and OWNER are handled, so any other replication policy value yields false.
     */
    public boolean hasPermissionToReplicas() {
        switch (replicationPolicy) {
            case AUTHORIZED:
                if (authorized.contains(myself))
                    return true;
                break;
            case OWNER:
                if (owner.equals(myself))
                    return true;
        }
        return false;
    }

    /**
     * Deep copy of identities, sets and vector; the tombstone is copied only when present.
     */
    public GenericMetadataState copy() {
        return new GenericMetadataState(myself.copy(), owner.copy(), authorized.copy(), replicas.copy(),
                accessPolicy, replicationPolicy, tombstone != null ? tombstone.copy() : null, vv.copy());
    }

    public boolean hasTombstone() {
        return tombstone != null;
    }

    /**
     * Example: with this replica's vector entry at 3, the returned timestamp carries 4 and the
     * vector is raised to 4.
     */
    protected Timestamp incClock(ReplicaID replicaID) {
        Integer lastCount = vv.getEntry(replicaID);
        Timestamp ts = new Timestamp(replicaID, lastCount + 1);
        vv.updateTs(ts);
        return ts;
    }

    /**
     * Deletes under the access policy with a timestamp drawn from this replica's own clock;
     * returns false when a tombstone already exists, without checking permission.
     */
    protected boolean setTombstone(ReplicaID replicaID) throws UnauthorizedException {
        if (hasTombstone())
            return false;
        switch (accessPolicy) {
            case AUTHORIZED:
                if (authorized.contains(myself)) {
                    innerSetTombstone();
                    return true;
                }
                break;
            case OWNER:
                if (owner.equals(myself)) {
                    innerSetTombstone();
                    return true;
                }
                break;
            case ALL:
                innerSetTombstone();
                return true;
        }
        throw new UnauthorizedException(myself);
    }

    /**
     * Installs a tombstone timestamp supplied by the caller instead of advancing the clock, so
     * neither the vector nor the sets are touched.
     */
    public boolean setTombstone(Timestamp ts) {
        if (hasTombstone())
            return false;
        switch (accessPolicy) {
            case AUTHORIZED:
                if (authorized.contains(myself)) {
                    tombstone = ts;
                    return true;
                }
                break;
            case OWNER:
                if (owner.equals(myself)) {
                    tombstone = ts;
                    return true;
                }
                break;
            case ALL:
                tombstone = ts;
                return true;
        }
        throw new UnauthorizedException(myself);
    }

    /**
     * The clock must be advanced before clear(), and the field assigned after it, because clear()
     * resets the tombstone to null.
     */
    private void innerSetTombstone() {
        Timestamp tombstone = incClock(myself);
        clear();
        this.tombstone = tombstone;
    }

    /**
     * Remote tombstone wins by taking the later of the two stamps, adopted only if the local
     * vector has not already seen it. A local tombstone is dropped when the other side has none
     * but a strictly greater vector, meaning it saw the deletion and moved past it.
     */
    protected boolean mergeTombstone(GenericMetadataState otherMetadata) {
        boolean changed = false;
        VersionVector otherVV = otherMetadata.getVersionVector();
        VersionVector localVV = getVersionVector();
        if (otherMetadata.hasTombstone()) {
            Timestamp maxTimestamp = Timestamp.max(getTombstone(), otherMetadata.getTombstone());
            if (!getVersionVector().contains(maxTimestamp)) {
                changed = true;
                tombstone = maxTimestamp;
            }
        }
        else if (hasTombstone() && otherVV.isVVGreater(localVV)) {
            changed = true;
            clearTombstone();
        }
        return changed;
    }

    /**
     * Concurrent vectors are tie-broken by comparing each side's own clock entry: the remote owner
     * and policies are adopted only if the remote stamp is bigger. A strictly greater remote
     * vector always replaces them.
     */
    protected boolean merge(GenericMetadataState otherMetadata) {
        boolean changed = mergeTombstone(otherMetadata);
        VersionVector otherVV = otherMetadata.getVersionVector();
        VersionVector localVV = getVersionVector();

        if (localVV.isVVConcurrent(otherVV)) {
            Timestamp otherTs = new Timestamp(otherMetadata.getMyself(), otherVV.getEntry(otherMetadata.getMyself()));
            Timestamp localTS = new Timestamp(myself, localVV.getEntry(myself));
            if (otherTs.isBigger(localTS)) {
                innerMerge(otherMetadata);
                changed = true;
            }
        }
        if (otherVV.isVVGreater(localVV)) {
            changed = true;
            innerMerge(otherMetadata);
        }

        // The vector is joined only after both order tests, since joining first would make the
        // remote vector look dominated or equal.
        getVersionVector().updateVV(otherVV);
        // Each set merge is evaluated before the OR, so both merges always run even when changed
        // is already true.
        changed = replicas.merge(otherMetadata.replicas) || changed;
        changed = authorized.merge(otherMetadata.authorized) || changed;

        return changed;
    }

    /**
     * Copies only owner and policies; sets, tombstone and vector are handled by the caller.
     */
    public void innerMerge(GenericMetadataState otherMetadata) {
        this.owner = otherMetadata.getOwner();
        this.accessPolicy = otherMetadata.accessPolicy;
        this.replicationPolicy = otherMetadata.replicationPolicy;
    }

    public void clearTombstone() {
        tombstone = null;
    }

    /**
     * Empties both sets, which also drops the owner from them, leaving no authorized replica after
     * a deletion.
     */
    private void clear() {
        authorized.reset();
        replicas.reset();
        tombstone = null;
    }

    /**
     * Each structured field is serialized into the shared buffer and then flushed with write as a
     * separate chunk, while the two policy names go straight to the output as UTF strings;
     * unpersist must read in exactly this order.
     */
    @Override
    public void persist(DataOutput out) throws IOException {
        // Passed to every write call as its scratch array.
        byte[] buf = null;
        ByteBuf outBuf = Unpooled.buffer();
        ReplicaID.serializer.serialize(owner, outBuf);
        write(out, outBuf, buf);
        MetadataSet.serializer.serialize(authorized, outBuf);
        write(out, outBuf, buf);
        MetadataSet.serializer.serialize(replicas, outBuf);
        write(out, outBuf, buf);
        out.writeUTF(accessPolicy.name());
        out.writeUTF(replicationPolicy.name());
        Timestamp.nullSerializer.serialize(tombstone, outBuf);
        write(out, outBuf, buf);
        VersionVector.serializer.serialize(vv, outBuf);
        write(out, outBuf, buf);
        outBuf.release();
    }

    /**
     * Reads the chunks back in persist order; myself is not part of the persisted form, so the
     * rebuilt state carries null for it.
     */
    public static GenericMetadataState unpersist(DataInput in) throws IOException {
        ByteBuf inBuf = Persisteable.read(in);
        ReplicaID owner = ReplicaID.serializer.deserialize(inBuf);
        inBuf = Persisteable.read(in);
        MetadataSet authorized = MetadataSet.serializer.deserialize(inBuf);
        inBuf = Persisteable.read(in);
        MetadataSet replicas = MetadataSet.serializer.deserialize(inBuf);
        NimbusAccessPolicies accessPolicy = NimbusAccessPolicies.valueOf(in.readUTF());
        NimbusReplicationAccessPolicies replicationPolicy = NimbusReplicationAccessPolicies.valueOf(in.readUTF());
        inBuf = Persisteable.read(in);
        Timestamp tombstone = Timestamp.nullSerializer.deserialize(inBuf);
        inBuf = Persisteable.read(in);
        VersionVector vv = VersionVector.serializer.deserialize(inBuf);
        return new GenericMetadataState(null, owner, authorized, replicas, accessPolicy, replicationPolicy, tombstone, vv);
    }

    /**
     * Wire layout: myself, owner, replicas, authorized, both policies, nullable tombstone, vector;
     * note replicas precede authorized here, unlike persist.
     */
    public static ISerializer<GenericMetadataState> serializer = new ISerializer<GenericMetadataState>() {
        @Override
        public void serialize(GenericMetadataState col, ByteBuf out) throws IOException {
            ReplicaID.serializer.serialize(col.myself, out);
            ReplicaID.serializer.serialize(col.owner, out);
            col.replicas.serialize(out);
            col.authorized.serialize(out);
            NimbusAccessPolicies.serializer.serialize(col.getAccessPolicy(), out);
            NimbusReplicationAccessPolicies.serializer.serialize(col.getReplicationPolicy(), out);
            Timestamp.nullSerializer.serialize(col.tombstone, out);
            VersionVector.serializer.serialize(col.vv, out);
        }

        @Override
        public GenericMetadataState deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            ReplicaID myself = ReplicaID.serializer.deserialize(in);
            ReplicaID owner = ReplicaID.serializer.deserialize(in);
            MetadataSet replicas = MetadataSet.serializer.deserialize(in);
            MetadataSet authorized = MetadataSet.serializer.deserialize(in);
            NimbusAccessPolicies accessPolicy = NimbusAccessPolicies.serializer.deserialize(in);
            NimbusReplicationAccessPolicies replicationPolicy = NimbusReplicationAccessPolicies.serializer.deserialize(in);
            Timestamp tombstone = Timestamp.nullSerializer.deserialize(in);
            VersionVector vv = VersionVector.serializer.deserialize(in);
            GenericMetadataState metadata = new GenericMetadataState(myself, owner, authorized, replicas,
                    accessPolicy, replicationPolicy, tombstone, vv);
            return metadata;
        }
    };

    @Override
    public void serialize(ByteBuf in) throws IOException {
        serializer.serialize(this, in);
    }

    /**
     * The digest covers the two set hashes, the hash codes of both policy names, the serialized
     * tombstone and the vector's hash code, written in that order; owner and myself are not
     * included. On an IOException the trace is printed and null is returned.
     */
    @Override
    public byte[] hash() {
        try {
            ByteBuf out = Unpooled.buffer();
            byte[] authorized = this.authorized.hash();
            out.writeBytes(authorized);
            byte[] replicas = this.replicas.hash();
            out.writeBytes(replicas);
            out.writeInt(getAccessPolicy().name().hashCode());
            out.writeInt(getReplicationPolicy().name().hashCode());
            Timestamp.nullSerializer.serialize(tombstone, out);
            out.writeInt(getVersionVector().hashCode());
            return HashUtils.hash(PersistencyTools.extractReadableData(out));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
