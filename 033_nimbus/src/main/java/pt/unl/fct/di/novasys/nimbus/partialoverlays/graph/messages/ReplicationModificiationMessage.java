/*
 * Builds, copies and serializes a message that reports which replicas were added to and removed
 * from the replica set of one keyspace or one collection, tagged by a ReplicationUnit.
 * Constructors without a removed set fill it with an empty HashSet. Constructors without a UUID
 * draw a random one and start hopCount at 0. The serializer writes each set as an int count
 * followed by that many ReplicaIDs. deserialize reads each count to know how many ReplicaIDs to
 * decode, then reads the sender, hop count and unit.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.ReplicationUnit;

/**
 * This message is for synchronizing which peers replicate which keyspace
 * or collection, carrying the added and removed replicas.
 *
 */
public class ReplicationModificiationMessage extends IdentifiableMessage {

    /**
     * Babel code for this message type, passed to ProtoMessage by every constructor, including the
     * one used when decoding.
     */
    public final static short MSG_CODE = 6100;


    private String keySpaceID;
    private String collectionID;
    /**
     * Sets passed to a constructor are kept by reference, so a caller that later changes its set
     * also changes what this message serializes.
     */
    private Set<ReplicaID> newReplicas;
    private Set<ReplicaID> removedReplicas;
    //number of times this message has been relayed
    private short hopCount;
    private ReplicationUnit repUnit;

    public ReplicationModificiationMessage(String keySpaceID, String collectionID, Set<ReplicaID> newReplicas,
                               Set<ReplicaID> removedReplicas, ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.newReplicas = newReplicas;
        this.removedReplicas = removedReplicas;
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.COLLECTION;
    }

    /**
     * Variant for additions only; removedReplicas becomes a new empty HashSet, so the serializer
     * writes a count of 0 instead of needing a set from the caller.
     */
    public ReplicationModificiationMessage(String keySpaceID, String collectionID, Set<ReplicaID> newReplicas,
                               ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.newReplicas = newReplicas;
        this.removedReplicas = new HashSet<>();
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.COLLECTION;
    }

    private ReplicationModificiationMessage(UUID mid, String keySpaceID, String collectionID, Set<ReplicaID> newReplicas,
                                            Set<ReplicaID> removedReplicas, ReplicaID sender,
                                            short hopCount, ReplicationUnit repUnit) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.newReplicas = newReplicas;
        this.removedReplicas = removedReplicas;
        this.hopCount = hopCount;
        this.repUnit = repUnit;
    }

    public ReplicationModificiationMessage(String keySpaceID, Set<ReplicaID> newReplicas,
                               Set<ReplicaID> removedReplicas, ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.newReplicas = newReplicas;
        this.removedReplicas = removedReplicas;
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    /**
     * Keyspace-level additions only, with an empty removed set and an empty collectionID so the
     * wire layout matches the collection form.
     */
    public ReplicationModificiationMessage(String keySpaceID, Set<ReplicaID> newReplicas, ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.newReplicas = newReplicas;
        this.removedReplicas = new HashSet<>();
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    /**
     * The int hop count is narrowed to short, so 40000 would be stored as -25536.
     */
    public ReplicationModificiationMessage(UUID mid, String keySpaceID, Set<ReplicaID> newReplicas,
                                      Set<ReplicaID> removedReplicas, ReplicaID sender, int hopCount) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.newReplicas = newReplicas;
        this.removedReplicas = removedReplicas;
        this.hopCount = (short) hopCount;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }


    /**
     * Used by clone: the id, hop count and unit are copied, but both replica sets are shared with
     * the original, so adding to one message's set shows in the other.
     */
    private ReplicationModificiationMessage(ReplicationModificiationMessage msg) {
        super(msg.mid, msg.originalSender, MSG_CODE);
        this.keySpaceID = msg.keySpaceID;
        this.collectionID = msg.collectionID;
        this.newReplicas = msg.newReplicas;
        this.removedReplicas = msg.removedReplicas;
        this.hopCount = msg.hopCount;
        this.repUnit = msg.repUnit;
    }

    @Override
    public ReplicationModificiationMessage clone() {
        return new ReplicationModificiationMessage(this);
    }


    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public short getHopCount() {
        return hopCount;
    }

    public void setHopCount(short hopCount) {
        this.hopCount = hopCount;
    }

    /**
     * Returns the count after adding one; after 32767 it wraps to -32768.
     */
    public short incrementHopCount() {
        return ++hopCount;
    }

    public Set<ReplicaID> getNewReplicas() {
        return newReplicas;
    }

    public Set<ReplicaID> getRemovedReplicas() {
        return removedReplicas;
    }

    public boolean isReplicatingKeySpace() {
        return this.repUnit == ReplicationUnit.KEYSPACE;
    }

    public boolean isReplicatingCollection() {
        return this.repUnit == ReplicationUnit.COLLECTION;
    }


    public static final ISerializer<ReplicationModificiationMessage> serializer = new ISerializer<ReplicationModificiationMessage>() {
        @Override
        public void serialize(ReplicationModificiationMessage msg, ByteBuf out) throws IOException {

            Utils.encodeUTF8(msg.keySpaceID, out);
            Utils.encodeUTF8(msg.collectionID, out);
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());

            // Writes the count first, then each ReplicaID; for a set of 3 replicas this writes the
            // int 3 followed by three serialized ReplicaIDs.
            out.writeInt(msg.newReplicas.size());
            for(ReplicaID replica : msg.newReplicas) {
                ReplicaID.serializer.serialize(replica, out);
            }

            out.writeInt(msg.removedReplicas.size());
            for(ReplicaID replica : msg.removedReplicas) {
                ReplicaID.serializer.serialize(replica, out);
            }

            ReplicaID.serializer.serialize(msg.getOriginalSender(), out);

            out.writeShort(msg.hopCount);

            ReplicationUnit.serializer.serialize(msg.repUnit, out);

        }

        @Override
        public ReplicationModificiationMessage deserialize(ByteBuf in) throws IOException {
            String keySpaceID = Utils.decodeUTF8(in);
            String collectionID = Utils.decodeUTF8(in);

            UUID mid = new UUID(in.readLong(), in.readLong());

            // The count read here tells the loop how many ReplicaIDs belong to newReplicas before
            // the removed set begins; a count of 0 leaves an empty set.
            int sizeNewReplicas = in.readInt();
            Set<ReplicaID> newReplicas = new HashSet<>();
            for(int i = 0; i < sizeNewReplicas; i++) {
                newReplicas.add(ReplicaID.serializer.deserialize(in));
            }

            int sizeRemovedReplicas = in.readInt();
            Set<ReplicaID> removedReplicas = new HashSet<>();
            for(int i = 0; i < sizeRemovedReplicas; i++) {
                removedReplicas.add(ReplicaID.serializer.deserialize(in));
            }

            // The original sender follows both sets, matching its position in serialize.
            ReplicaID sender = ReplicaID.serializer.deserialize(in);

            short hopCount = in.readShort();

            ReplicationUnit repUnit = ReplicationUnit.serializer.deserialize(in);

            // The private constructor restores hopCount and the unit as sent, and the sets are the
            // HashSets built here, not shared with any other message.
            return new ReplicationModificiationMessage(mid, keySpaceID, collectionID, newReplicas,
                    removedReplicas, sender, hopCount, repUnit);
        }
    };

}
