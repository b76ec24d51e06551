/*
 * Carries the identity of a keyspace, or of one collection inside it, together with a message ID,
 * the original sender, a hop count and the replication unit. The two constructors without an ID
 * draw a random one and start the hop count at 0. When a collection ID is given they set the unit
 * to COLLECTION; otherwise the collection ID is left empty and the unit is KEYSPACE. The
 * serializer writes the fields in a fixed order and rebuilds the message through the private full
 * constructor, so the ID, unit and hop count survive the trip unchanged.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.ReplicationUnit;

public class ReplicationUnitDownMessage extends IdentifiableMessage {

    public static final short MSG_CODE = 6115;

    private String keySpaceID;

    private String collectionID;

    private short hopCount;

    private ReplicationUnit repUnit;

    /**
     * Builds a fresh collection-level message with a new random ID, hop count 0 and unit
     * COLLECTION.
     */
    public ReplicationUnitDownMessage(String keySpaceID, String collectionID, ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.COLLECTION;
    }

    /**
     * Used only by the deserializer, so the decoded ID, hop count and unit are restored as sent
     * rather than reset.
     */
    private ReplicationUnitDownMessage(UUID mid, String keySpaceID, String collectionID, ReplicaID sender, short hopCount, ReplicationUnit repUnit) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.hopCount = hopCount;
        this.repUnit = repUnit;
    }

    /**
     * Keyspace-level variant: the collection ID is the empty string, which is also what gets
     * encoded, and the unit is KEYSPACE, so isReplicatingKeySpace returns true.
     */
    public ReplicationUnitDownMessage(String keySpaceID, ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    /**
     * Rebuilds a keyspace-level message from a known ID and hop count instead of generating new
     * ones.
     */
    public ReplicationUnitDownMessage(UUID mid, String keySpaceID, ReplicaID sender, short hopCount) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.hopCount = hopCount;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    /**
     * Copy constructor behind clone: the copy keeps the same message ID and original sender, so
     * both objects identify as the same message, while hop count changes on one do not touch the
     * other.
     */
    private ReplicationUnitDownMessage(ReplicationUnitDownMessage msg) {
        super(msg.getMID(), msg.originalSender, MSG_CODE);
        this.keySpaceID = msg.keySpaceID;
        this.collectionID = msg.collectionID;
        this.hopCount = msg.hopCount;
        this.repUnit = msg.repUnit;
    }

    @Override
    public ReplicationUnitDownMessage clone() {
        return new ReplicationUnitDownMessage(this);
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
     * Pre-increment, so the new value is returned: a count of 0 becomes 1 and 1 is returned; being
     * a short, it wraps from 32767 to -32768.
     */
    public short incrementHopCount() {
        return ++this.hopCount;
    }

    public boolean isReplicatingKeySpace() {
        return repUnit == ReplicationUnit.KEYSPACE;
    }

    public boolean isReplicatingCollection() {
        return repUnit == ReplicationUnit.COLLECTION;
    }

    /**
     * Wire layout: keyspace ID, collection ID, the two halves of the message ID, the original
     * sender, the hop count, then the unit; deserialize reads in exactly this order, so any field
     * added or moved must change both methods together.
     */
    public static final ISerializer<ReplicationUnitDownMessage> serializer = new ISerializer<ReplicationUnitDownMessage>() {
        @Override
        public void serialize(ReplicationUnitDownMessage msg, ByteBuf out) throws IOException {
            Utils.encodeUTF8(msg.keySpaceID, out);
            Utils.encodeUTF8(msg.collectionID, out);
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());
            ReplicaID.serializer.serialize(msg.getOriginalSender(), out);
            out.writeShort(msg.hopCount);
            ReplicationUnit.serializer.serialize(msg.repUnit, out);
        }

        @Override
        public ReplicationUnitDownMessage deserialize(ByteBuf in) throws IOException {
            String keySpaceID = Utils.decodeUTF8(in);
            String collectionID = Utils.decodeUTF8(in);
            // Java evaluates arguments left to right, so the first long read becomes the most
            // significant half, matching the write order above.
            UUID mid = new UUID(in.readLong(), in.readLong());
            ReplicaID sender = ReplicaID.serializer.deserialize(in);
            short hopCount = in.readShort();
            ReplicationUnit repUnit = ReplicationUnit.serializer.deserialize(in);
            return new ReplicationUnitDownMessage(mid, keySpaceID, collectionID, sender, hopCount, repUnit);
        }
    };
}
