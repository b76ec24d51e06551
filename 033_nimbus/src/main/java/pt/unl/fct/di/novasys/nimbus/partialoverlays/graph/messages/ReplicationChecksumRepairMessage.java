/*
 * Builds, copies and serializes a message that carries a GenericOverlayState for the replication
 * group of one keyspace or one collection, tagged by a ReplicationUnit. New messages get a random
 * UUID and hopCount 0, while the UUID-taking constructors and clone keep an existing id and count.
 * The serializer writes the keyspace and collection ids, the UUID, the overlay state, the original
 * sender, the hop count and the unit. deserialize reads them in that order, then rebuilds the
 * message through the private constructor so the unit and count come back as sent.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.structures.GenericOverlayState;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.ReplicationUnit;

/**
 * Carries an overlay state used to repair the replication group of a
 * keyspace or collection.
 */
public class ReplicationChecksumRepairMessage extends IdentifiableMessage {

    /**
     * Babel code for this message type; it differs from the other message codes in this package.
     */
    public final static short MSG_CODE = 6113;


    private String keySpaceID;
    private String collectionID;
    private GenericOverlayState state;
    //number of times this message has been relayed
    private short hopCount;
    private ReplicationUnit repUnit;

    public ReplicationChecksumRepairMessage(String keySpaceID, String collectionID, GenericOverlayState state,
                               ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.state = state;
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.COLLECTION;
    }

    private ReplicationChecksumRepairMessage(UUID mid, String keySpaceID, String collectionID, GenericOverlayState state,
                                             ReplicaID sender, short hopCount, ReplicationUnit repUnit) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.state = state;
        this.hopCount = hopCount;
        this.repUnit = repUnit;
    }

    /**
     * Starts a keyspace-level repair with a fresh id and hop count 0; collectionID is left empty
     * so the serializer writes the same layout for both units.
     */
    public ReplicationChecksumRepairMessage(String keySpaceID, ReplicaID owner, GenericOverlayState state,
                               ReplicaID sender) {
        super(UUID.randomUUID(), sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.state = state;
        this.hopCount = 0;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    /**
     * Keeps a given id and hop count, but the unit is fixed to KEYSPACE, so this constructor
     * cannot rebuild a collection-level message.
     */
    public ReplicationChecksumRepairMessage(UUID mid, String keySpaceID,
                                      GenericOverlayState state, ReplicaID sender, short hopCount) {
        super(mid, sender, MSG_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = "";
        this.state = state;
        this.hopCount = hopCount;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }


    /**
     * The copy takes the state reference itself, not a copy of the overlay state, so both messages
     * see the same GenericOverlayState object.
     */
    private ReplicationChecksumRepairMessage(ReplicationChecksumRepairMessage msg) {
        super(msg.getMID(), msg.originalSender, MSG_CODE);
        this.keySpaceID = msg.keySpaceID;
        this.collectionID = msg.collectionID;
        this.state = msg.state;
        this.hopCount = msg.hopCount;
        this.repUnit = msg.repUnit;
    }

    @Override
    public ReplicationChecksumRepairMessage clone() {
        return new ReplicationChecksumRepairMessage(this);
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
     * Returns the count after adding one; short arithmetic wraps, so 32767 becomes -32768.
     */
    public short incrementHopCount() {
        return ++hopCount;
    }

    public GenericOverlayState getState() {
        return state;
    }

    public boolean isReplicatingKeySpace() {
        return this.repUnit == ReplicationUnit.KEYSPACE;
    }

    public boolean isReplicatingCollection() {
        return this.repUnit == ReplicationUnit.COLLECTION;
    }




    public static final ISerializer<ReplicationChecksumRepairMessage> serializer = new ISerializer<ReplicationChecksumRepairMessage>() {
        @Override
        public void serialize(ReplicationChecksumRepairMessage msg, ByteBuf out) throws IOException {

            Utils.encodeUTF8(msg.keySpaceID, out);
            Utils.encodeUTF8(msg.collectionID, out);
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());

            // The overlay state is written between the UUID and the sender, so the reader must
            // decode it in that same slot.
            GenericOverlayState.serializer.serialize(msg.state, out);

            ReplicaID.serializer.serialize(msg.getOriginalSender(), out);

            out.writeShort(msg.hopCount);

            ReplicationUnit.serializer.serialize(msg.repUnit, out);

        }

        @Override
        public ReplicationChecksumRepairMessage deserialize(ByteBuf in) throws IOException {
            String keySpaceID = Utils.decodeUTF8(in);
            String collectionID = Utils.decodeUTF8(in);

            // Arguments are evaluated left to right, so the first long read is the most
            // significant half, as written.
            UUID mid = new UUID(in.readLong(), in.readLong());

            GenericOverlayState state = GenericOverlayState.serializer.deserialize(in);

            ReplicaID sender = ReplicaID.serializer.deserialize(in);

            short hopCount = in.readShort();

            ReplicationUnit repUnit = ReplicationUnit.serializer.deserialize(in);

            // The private constructor is used because the public ones either force hopCount to 0
            // or fix the unit to KEYSPACE.
            return new ReplicationChecksumRepairMessage(mid, keySpaceID, collectionID, state, sender, hopCount, repUnit);
        }
    };

}
