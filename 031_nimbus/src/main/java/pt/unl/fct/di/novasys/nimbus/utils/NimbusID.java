package pt.unl.fct.di.novasys.nimbus.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * The NimbusID class represents a Nimbus object identifier, which can be either a full identifier or a collection
 * identifier, and contains information about the keyspace, collection, flavor, data type, and pure ID of the object.
 */
public class NimbusID {

    /**
     * Character used to split the string representation of NimbusID into parts.
     */
    public static final String ID_SPLITTER = "#";

    /**
     * Total number of parts into which the string representation of NimbusID can be split.
     */
    private static final int NUM_IDS = 5;

    /**
     * The keyspace ID of the object.
     */
    private String keySpace;

    /**
     * The collection ID of the object.
     */
    private String collectionID;

    /**
     * The flavor of the object, represented by the FLAVOR enum from the CRDTsTypes class.
     */
    private CRDTsTypes.FLAVOR flavor;

    /**
     * The data type of the object, represented by the ReplicatedDataTypes enum from the ReplicatedStructuresOperations class.
     */
    private ReplicatedStructuresOperations.ReplicatedDataTypes dataType;

    /**
     * The pure ID of the object.
     */
    private String pureID;

    /**
     * The type of the NimbusID, represented by the Type enum.
     */
    private Type type;

    /**
     * Constructs a NimbusID object from its string representation.
     * <p>The string representation can be either a full identifier or a collection identifier, and contains
     * information about the keyspace, collection, flavor, data type, and pure ID of the object.</p>
     *
     * @param nimbusID the string representation of the NimbusID
     */
    public NimbusID(String nimbusID) {
        // String.split takes a regex, though "#" has no special meaning in one. Fewer than two
        // tokens throws ArrayIndexOutOfBoundsException. Any count other than NUM_IDS yields a
        // collection ID. "ks#col" is a collection ID and "ks#col#f#T#id" is a full ID, while a
        // pure ID that itself contains "#" produces more than five tokens and is parsed as a
        // collection ID.
        String[] tokens = nimbusID.split(ID_SPLITTER);
        this.keySpace = tokens[0];
        this.collectionID = tokens[1];
        this.type = Type.COLLECTION_ID;
        if (tokens.length == NUM_IDS) {
            this.flavor = CRDTsTypes.FLAVOR.fromString(tokens[2]);
            // The token must match an enum constant name exactly, or valueOf throws
            // IllegalArgumentException.
            this.dataType = ReplicatedStructuresOperations.ReplicatedDataTypes.valueOf(tokens[3]);
            this.pureID = tokens[4];
            this.type = Type.FULL_ID;
        }
    }

    /**
     * Constructs a full NimbusID object from its parts.
     * <p>A full NimbusID object contains information about the keyspace, collection, flavor, data type, and pure ID
     * of the object.</p>
     *
     * @param keySpace    the keyspace ID of the object
     * @param collectionID the collection ID of the object
     * @param flavor      the flavor of the object
     * @param dataType    the data type of the object
     * @param pureID      the pure ID of the object
     */
    public NimbusID(String keySpace, String collectionID, CRDTsTypes.FLAVOR flavor,
                    ReplicatedStructuresOperations.ReplicatedDataTypes dataType, String pureID) {
        this.keySpace = keySpace;
        this.collectionID = collectionID;
        this.flavor = flavor;
        this.dataType = dataType;
        this.pureID = pureID;
        this.type = Type.FULL_ID;
    }

    /**
     * Constructs a collection NimbusID object from its parts.
     * <p>A collection NimbusID object contains only information about the keyspace and collection ID of the object.</p>
     *
     * @param keySpace     the keyspace ID of the object
     * @param collectionID the collection ID of the object
     */
    public NimbusID(String keySpace, String collectionID) {
        this.keySpace = keySpace;
        this.collectionID = collectionID;
        this.flavor = null;
        this.dataType = null;
        this.pureID = null;
        this.type = Type.COLLECTION_ID;
    }

    /**
     * Returns the keyspace of the Nimbus object.
     *
     * @return the keyspace of the Nimbus object
     */
    public String getKeySpace() {
        return keySpace;
    }

    /**
     * Returns the collection ID of the Nimbus object.
     *
     * @return the collection ID of the Nimbus object
     */
    public String getCollection() {
        return collectionID;
    }

    /**
     * Returns the flavor of the Nimbus object.
     *
     * @return the flavor of the Nimbus object
     */
    public CRDTsTypes.FLAVOR getFlavor() {
        return flavor;
    }

    /**
     * Returns the data type of the Nimbus object.
     *
     * @return the data type of the Nimbus object
     */
    public ReplicatedStructuresOperations.ReplicatedDataTypes getDataType() {
        return dataType;
    }

    /**
     * Returns the pure ID of the Nimbus object.
     *
     * @return the pure ID of the Nimbus object
     */
    public String getPureID() {
        return pureID;
    }

    /**
     * Returns the type of Nimbus object.
     *
     * @return the type of Nimbus object
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns true if this object is of type FULL_ID; otherwise it returns false.
     *
     * @return true if this object is of type FULL_ID; otherwise it returns false
     */
    public boolean isFullID() {
        return this.type == Type.FULL_ID;
    }

    /**
     * Returns true if this object is a collection ID; otherwise it returns false.
     *
     * @return true if this object is a collection ID; otherwise it returns false
     */
    public boolean isCollectionID() {
        return this.type == Type.COLLECTION_ID;
    }

    /**
     * Returns a CRDTTypeKeyPair object representing the CRDT ID of the Nimbus object.
     *
     * @return a CRDTTypeKeyPair object representing the CRDT ID of the Nimbus object
     */
    public CRDTTypeKeyPair getCRDTID() {
        // Collection IDs have no flavor, type or pure ID, so callers get null here.
        if (this.type == Type.COLLECTION_ID) {
            return null;
        }
        CRDTsTypes crdtType = CRDTsTypes.toCausalCRDTType(flavor, dataType);
        CRDTTypeKeyPair key = new CRDTTypeKeyPair(pureID, crdtType);
        return key;
    }

    /**
     * Returns a string representation of the keyspace of this NimbusID object.
     *
     * @return a string representation of the keyspace of this NimbusID object
     */
    public String getNimbusKeySpace(){
        return this.keySpace;
    }

    /**
     * Returns a string representation of the collection of this NimbusID object.
     *
     * @return a string representation of the collection of this NimbusID object
     */
    public String getNimbusCollection(){
        // "ks" and "col" give "ks#col". This is the same text a collection ID prints and
        // serializes as.
        return this.keySpace + NimbusID.ID_SPLITTER + this.collectionID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NimbusID)) return false;
        NimbusID otherNimbusID = (NimbusID) o;
        // If both sides are collection IDs, only "keyspace#collection" is compared. A collection
        // ID therefore never equals a full ID, whose text always differs from it.
        if (otherNimbusID.type == Type.COLLECTION_ID && this.type == Type.COLLECTION_ID)
            return this.getNimbusCollection().equals(otherNimbusID.getNimbusCollection());
        else
            return this.toString().equals(otherNimbusID.toString());
    }


    @Override
    public int hashCode() {
        if (this.type == Type.COLLECTION_ID)
            return this.getNimbusCollection().hashCode();
        else
            return this.toString().hashCode();
    }

    @Override
    public String toString() {
        if (this.type == Type.COLLECTION_ID)
            return this.getNimbusCollection();
        else
            return NimbusUtils.generateNimbusID(this.keySpace, this.collectionID, this.flavor, this.dataType, this.pureID);
    }

    enum Type {
        FULL_ID, COLLECTION_ID
    }

    public static final ISerializer<NimbusID> serializer = new ISerializer<>() {
        @Override
        public void serialize(NimbusID id, ByteBuf out) throws IOException {
            // Both kinds are written as their toString text. deserialize reparses it and recovers
            // the kind from the token count.
            switch (id.type){
                case COLLECTION_ID:
                    Utils.encodeUTF8(id.getNimbusCollection(),out);
                    break;
                case FULL_ID:
                    Utils.encodeUTF8(id.toString(),out);
                    break;
            }
        }

        @Override
        public NimbusID deserialize(ByteBuf in) throws IOException {
            return new NimbusID(Utils.decodeUTF8(in));
        }
    };

}
