/*
 * Builds, copies and serializes a reply about a replication checksum for one keyspace or one
 * collection. It holds only the two ids, the original sender, a message UUID and the
 * ReplicationUnit. It carries no hash and no hop count, so its wire form is the two ids, the UUID,
 * the sender and the unit. deserialize reads these in write order and passes them to the private
 * constructor, the only one that accepts an explicit unit.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.ReplicationUnit;

/**
 * Response to a replication checksum for a keyspace or collection.
 *
 */
public class ReplicationChecksumResponseMessage extends IdentifiableMessage {

    /**
     * Babel code for this reply type, passed to ProtoMessage by every constructor.
     */
    public static final short MSG_CODE = 6114;

    private String keySpaceID;
    private String collectionID;
    private ReplicationUnit repUnit;

    public ReplicationChecksumResponseMessage(String keySpaceID, String collectionID, ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.repUnit = ReplicationUnit.COLLECTION;
    }

    private ReplicationChecksumResponseMessage(UUID mid, String keySpaceID, String collectionID, ReplicaID sender, ReplicationUnit repUnit) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.repUnit = repUnit;
    }

    public ReplicationChecksumResponseMessage(String keySpaceID, ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    /**
     * Keeps the given id rather than drawing a new one, and always yields a keyspace-level reply
     * with an empty collectionID.
     */
    public ReplicationChecksumResponseMessage(UUID mid, String keySpaceID, int replicasHashCode,
                                      ReplicaID sender) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    /**
     * Used by clone; it copies the id, sender, both ids and the unit, so the clone returns the
     * same getMID value as the original.
     */
    private ReplicationChecksumResponseMessage(ReplicationChecksumResponseMessage msg) {
        super(msg.mid, msg.originalSender, MSG_CODE);
        this.keySpaceID = msg.keySpaceID;
        this.collectionID = msg.collectionID;
        this.repUnit = msg.repUnit;
    }

    @Override
    public ReplicationChecksumResponseMessage clone() {
        return new ReplicationChecksumResponseMessage(this);
    }


    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public boolean isReplicatingKeySpace() {
        return this.repUnit == ReplicationUnit.KEYSPACE;
    }

    public boolean isReplicatingCollection() {
        return this.repUnit == ReplicationUnit.COLLECTION;
    }

    public static final ISerializer<ReplicationChecksumResponseMessage> serializer = new ISerializer<ReplicationChecksumResponseMessage>() {
        @Override
        public void serialize(ReplicationChecksumResponseMessage msg, ByteBuf out) throws IOException {

            Utils.encodeUTF8(msg.keySpaceID, out);
            Utils.encodeUTF8(msg.collectionID, out);
            // The UUID goes out as two longs, most significant half first; deserialize rebuilds it
            // from the same two reads in that order.
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());

            ReplicaID.serializer.serialize(msg.getOriginalSender(), out);

            ReplicationUnit.serializer.serialize(msg.repUnit, out);
        }

        @Override
        public ReplicationChecksumResponseMessage deserialize(ByteBuf in) throws IOException {
            String keySpaceID = Utils.decodeUTF8(in);
            String collectionID = Utils.decodeUTF8(in);

            UUID mid = new UUID(in.readLong(), in.readLong());

            ReplicaID sender = ReplicaID.serializer.deserialize(in);

            // The unit is read last because it was written last; reading out of order would
            // misparse every field after the first mismatch.
            ReplicationUnit repUnit = ReplicationUnit.serializer.deserialize(in);

            return new ReplicationChecksumResponseMessage(mid, keySpaceID, collectionID, sender, repUnit);
        }
    };

}
