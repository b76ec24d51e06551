/*
 * Carries, for a keyspace or one collection inside it, the current owner and replica set, along
 * with a message ID, the original sender, a hop count and the replication unit. Constructors
 * without an ID draw a random one and start at hop 0. The keyspace forms leave the collection ID
 * empty and set the unit to KEYSPACE, while the collection form sets COLLECTION. The replica set
 * passed in is held as is and shared with clones, so later changes to it show through in every
 * copy. The serializer writes that set as a count followed by each entry and reads it back into a
 * new HashSet.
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

public class ReplicationUnitUpMessage extends IdentifiableMessage {

    public static final short MSG_CODE = 6112;

    private String keySpaceID;

    private String collectionID;

    private ReplicaID owner;

    private Set<ReplicaID> replicas;

    private short hopCount;

    private ReplicationUnit repUnit;

    /**
     * The replicas set is stored by reference, not copied.
     */
    public ReplicationUnitUpMessage(String keySpaceID, String collectionID, ReplicaID owner, Set<ReplicaID> replicas, ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.owner = owner;
        this.replicas = replicas;
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.COLLECTION;
    }

    /**
     * Used only by the deserializer, so the ID, hop count and unit read from the wire are kept.
     */
    private ReplicationUnitUpMessage(UUID mid, String keySpaceID, String collectionID, ReplicaID owner, Set<ReplicaID> replicas, ReplicaID sender, short hopCount, ReplicationUnit repUnit) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.owner = owner;
        this.replicas = replicas;
        this.hopCount = hopCount;
        this.repUnit = repUnit;
    }

    /**
     * Keyspace-level message with an empty collection ID, unit KEYSPACE, a fresh random ID and hop
     * count 0.
     */
    public ReplicationUnitUpMessage(String keySpaceID, ReplicaID owner, Set<ReplicaID> replicas, ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.owner = owner;
        this.replicas = replicas;
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    /**
     * Keyspace-level message that reuses a known ID and hop count instead of generating new ones.
     */
    public ReplicationUnitUpMessage(UUID mid, String keySpaceID, ReplicaID owner, Set<ReplicaID> replicas, ReplicaID sender, short hopCount) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.owner = owner;
        this.replicas = replicas;
        this.hopCount = hopCount;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    /**
     * Clone copies every field by reference, so it has the same message ID, owner and replica set
     * object; adding to the clone's replica set also changes the original's.
     */
    private ReplicationUnitUpMessage(ReplicationUnitUpMessage msg) {
        super(msg.getMID(), msg.originalSender, MSG_CODE);
        this.keySpaceID = msg.keySpaceID;
        this.collectionID = msg.collectionID;
        this.owner = msg.owner;
        this.replicas = msg.replicas;
        this.hopCount = msg.hopCount;
        this.repUnit = msg.repUnit;
    }

    @Override
    public ReplicationUnitUpMessage clone() {
        return new ReplicationUnitUpMessage(this);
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
     * Returns the incremented value, so 0 becomes 1; being a short, it wraps past 32767 to -32768.
     */
    public short incrementHopCount() {
        return ++this.hopCount;
    }

    /**
     * Returns the live set held by the message, not a copy.
     */
    public Set<ReplicaID> getReplicas() {
        return replicas;
    }

    public ReplicaID getOwner() {
        return owner;
    }

    public boolean isReplicatingKeySpace() {
        return repUnit == ReplicationUnit.KEYSPACE;
    }

    public boolean isReplicatingCollection() {
        return repUnit == ReplicationUnit.COLLECTION;
    }

    /**
     * Order on the wire: keyspace ID, collection ID, owner, message ID halves, replica count and
     * replicas, original sender, hop count, unit. Unlike the down message, the owner sits between
     * the collection ID and the message ID, and deserialize must mirror this order exactly.
     */
    public static final ISerializer<ReplicationUnitUpMessage> serializer = new ISerializer<ReplicationUnitUpMessage>() {
        @Override
        public void serialize(ReplicationUnitUpMessage msg, ByteBuf out) throws IOException {
            Utils.encodeUTF8(msg.keySpaceID, out);
            Utils.encodeUTF8(msg.collectionID, out);
            ReplicaID.serializer.serialize(msg.owner, out);
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());
            // The count is written as an int before the entries so the reader knows how many
            // replica IDs to decode; an empty set writes 0 and nothing more.
            out.writeInt(msg.replicas.size());
            for (ReplicaID replica : msg.replicas)
                ReplicaID.serializer.serialize(replica, out);
            ReplicaID.serializer.serialize(msg.getOriginalSender(), out);
            out.writeShort(msg.hopCount);
            ReplicationUnit.serializer.serialize(msg.repUnit, out);
        }

        @Override
        public ReplicationUnitUpMessage deserialize(ByteBuf in) throws IOException {
            String keySpaceID = Utils.decodeUTF8(in);
            String collectionID = Utils.decodeUTF8(in);
            ReplicaID owner = ReplicaID.serializer.deserialize(in);
            UUID mid = new UUID(in.readLong(), in.readLong());
            int sizeReplicas = in.readInt();
            // A fresh HashSet, so a decoded message owns its replica set; a count of 0 yields an
            // empty set.
            Set<ReplicaID> replicas = new HashSet<>();
            for (int i = 0; i < sizeReplicas; i++)
                replicas.add(ReplicaID.serializer.deserialize(in));
            ReplicaID sender = ReplicaID.serializer.deserialize(in);
            short hopCount = in.readShort();
            ReplicationUnit repUnit = ReplicationUnit.serializer.deserialize(in);
            return new ReplicationUnitUpMessage(mid, keySpaceID, collectionID, owner, replicas, sender, hopCount, repUnit);
        }
    };
}
