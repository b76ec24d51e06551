/*
 * Builds, copies and serializes a message that carries an int hash of the replica set of one
 * keyspace or one collection, tagged by a ReplicationUnit. Public constructors for a new message
 * draw a random UUID and start hopCount at 0. The UUID-taking constructors and clone keep an
 * existing id, so copies of one message share the same getMID value. The static serializer writes
 * the fields in a fixed order, and deserialize reads them back in that same order through the
 * private constructor, which restores hopCount and the unit exactly as sent.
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
 * Carries the hash code of the replica set of a keyspace or collection.
 */
public class ReplicationChecksumMessage extends IdentifiableMessage {

    /**
     * Babel code that identifies this message type; every constructor passes it to ProtoMessage,
     * including the one used on deserialization.
     */
    public final static short MSG_CODE = 6111;


    private String keySpaceID;
    private String collectionID;
    private int replicasHashCode;
    //number of times this message has been relayed
    private short hopCount;
    private ReplicationUnit repUnit;

    public ReplicationChecksumMessage(String keySpaceID, String collectionID, int replicasHashCode,
                               ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.replicasHashCode = replicasHashCode;
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.COLLECTION;
    }

    private ReplicationChecksumMessage(UUID mid, String keySpaceID, String collectionID, int replicasHashCode,
                                       ReplicaID sender, short hopCount, ReplicationUnit repUnit) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.replicasHashCode = replicasHashCode;
        this.hopCount = hopCount;
        this.repUnit = repUnit;
    }

    public ReplicationChecksumMessage(String keySpaceID, int replicasHashCode,
                               ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        // A keyspace message has no collection, but the serializer still writes collectionID, so
        // it holds an empty string to keep one wire layout for both units.
        this.collectionID = "";
        this.replicasHashCode = replicasHashCode;
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    public ReplicationChecksumMessage(UUID mid, String keySpaceID, int replicasHashCode,
                                      ReplicaID sender, int hopCount) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.replicasHashCode = replicasHashCode;
        // The int argument is narrowed to short, so values above 32767 wrap; for example 32768
        // becomes -32768.
        this.hopCount = (short) hopCount;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }


    private ReplicationChecksumMessage(ReplicationChecksumMessage msg) {
        super(msg.mid, msg.originalSender, MSG_CODE);
        this.keySpaceID = msg.keySpaceID;
        this.collectionID = msg.collectionID;
        this.replicasHashCode = msg.replicasHashCode;
        this.hopCount = msg.hopCount;
        this.repUnit = msg.repUnit;
    }

    /**
     * Copies every field, including mid and hopCount, into a new object, so changing the clone's
     * hop count leaves this message unchanged.
     */
    @Override
    public ReplicationChecksumMessage clone() {
        return new ReplicationChecksumMessage(this);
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

    public int getReplicasHashCode() {
        return replicasHashCode;
    }

    public void setHopCount(short hopCount) {
        this.hopCount = hopCount;
    }

    /**
     * Pre-increments and returns the new count; at 32767 the next call yields -32768 because short
     * arithmetic wraps.
     */
    public short incrementHopCount() {
        return ++hopCount;
    }

    public boolean isReplicatingKeySpace() {
        return this.repUnit == ReplicationUnit.KEYSPACE;
    }

    public boolean isReplicatingCollection() {
        return this.repUnit == ReplicationUnit.COLLECTION;
    }


    public static final ISerializer<ReplicationChecksumMessage> serializer = new ISerializer<ReplicationChecksumMessage>() {
        @Override
        public void serialize(ReplicationChecksumMessage msg, ByteBuf out) throws IOException {

            Utils.encodeUTF8(msg.keySpaceID, out);
            Utils.encodeUTF8(msg.collectionID, out);
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());

            out.writeInt(msg.replicasHashCode);

            ReplicaID.serializer.serialize(msg.getOriginalSender(), out);

            // hopCount goes on the wire, so a receiver sees how many relays came before it.
            out.writeShort(msg.hopCount);

            ReplicationUnit.serializer.serialize(msg.repUnit, out);
        }

        @Override
        public ReplicationChecksumMessage deserialize(ByteBuf in) throws IOException {
            String keySpaceID = Utils.decodeUTF8(in);
            String collectionID = Utils.decodeUTF8(in);

            // Java evaluates the two arguments left to right, so the most significant bits are
            // read first, matching the write order above.
            UUID mid = new UUID(in.readLong(), in.readLong());

            int replicasHashCode = in.readInt();

            ReplicaID sender = ReplicaID.serializer.deserialize(in);

            short hopCount = in.readShort();

            ReplicationUnit repUnit = ReplicationUnit.serializer.deserialize(in);


            return new ReplicationChecksumMessage(mid, keySpaceID, collectionID,
                    replicasHashCode, sender, hopCount, repUnit);
        }
    };

}
