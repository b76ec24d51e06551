/*
 * Identifies a Nimbus entity at one of three levels: a key space, a collection inside it, or a
 * single replicated object. Each ID is parsed from or printed as a '#'-separated string. The
 * constructors set a type tag, and toString, equality, hashing, ordering and wire encoding all
 * work through the text form that tag selects. The serializer writes that text as UTF-8 and reads
 * it back through the String constructor, which splits on '#' and picks the level from the token
 * count.
 */
package pt.unl.fct.di.novasys.nimbus.utils.common;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
    INVARIANTS:
    1. If the ID type is KEYSPACE_ID, only keySpace is filled.
    2. If the ID type is COLLECTION_ID, keySpace and collectionID are filled.
    3. If the ID type is FULL_ID, keySpace, collectionID, flavor, dataType and pureID are filled.
 */
public class NimbusID implements Comparable<NimbusID> {

    /**
     * A plain character with no regex meaning, so String.split on it matches a literal '#'.
     */
    public final static String ID_SPLITTER = "#";
    /**
     * Token count of a full ID: key space, collection, flavor, data type, pure ID.
     */
    private final static int NUM_IDS = 5;

    private String keySpace;
    private String collectionID;
    private CRDTsTypes.FLAVOR flavor;
    private ReplicatedStructuresOperations.ReplicatedDataTypes dataType;
    private String pureID;

    /**
     * Level tag; every method that branches on level reads this rather than checking which fields
     * are null.
     */
    private Type type;

    /**
     * tokens.length sets the level: 1 gives a key space ID, 5 a full ID, and any other length from
     * 2 up a collection ID whose extra tokens are dropped. For example, "ks#col#x" gives the
     * collection ID ks#col. The checks run in order, so a 5-token array is first tagged
     * COLLECTION_ID and then FULL_ID.
     */
    public NimbusID(String[] tokens) {
        keySpace = tokens[0];

        //Is a keySpace ID
        if (tokens.length == 1) {
            type = Type.KEYSPACE_ID;
        }

        //Is at least a collectionID
        if (tokens.length >= 2) {
            collectionID = tokens[1];
            type = Type.COLLECTION_ID;
        }

        //Is a fullID
        if (tokens.length == NUM_IDS) {
            flavor = CRDTsTypes.FLAVOR.fromString(tokens[2]);
            // valueOf needs the exact constant name and throws IllegalArgumentException otherwise,
            // so a malformed full ID fails at construction.
            dataType = ReplicatedStructuresOperations.ReplicatedDataTypes.valueOf(tokens[3]);
            pureID = tokens[4];
            type = Type.FULL_ID;
        }
    }

    /**
     * Builds a full ID whose flavor is always DELTA.
     */
    public NimbusID(String keySpace, String collectionID,
                    ReplicatedStructuresOperations.ReplicatedDataTypes dataType, String pureID) {
        this.keySpace = keySpace;
        this.collectionID = collectionID;
        this.flavor = CRDTsTypes.FLAVOR.DELTA;
        this.dataType = dataType;
        this.pureID = pureID;
        this.type = Type.FULL_ID;
    }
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
     * Flavor, data type and pure ID stay null, as invariant 2 requires.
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
     * For example, "ks" gives a key space ID and "ks#col" a collection ID.
     */
    public NimbusID(String objectID) {
        this(objectID.split(ID_SPLITTER));
    }

    public String getKeySpaceID() {
        return keySpace;
    }
    public String getCollectionID() {
        return collectionID;
    }
    public CRDTsTypes.FLAVOR getFlavor() {
        return flavor;
    }
    public ReplicatedStructuresOperations.ReplicatedDataTypes getDataType() {
        return dataType;
    }
    public String getPureID() {
        return pureID;
    }
    public Type getType() { return type; }
    public boolean isFullID() {
        return type == Type.FULL_ID;
    }
    public boolean isCollectionID() {
        return type == Type.COLLECTION_ID;
    }
    public boolean isKeySpaceID() {
        return type == Type.KEYSPACE_ID;
    }

    /**
     * Returns null for a collection ID. For a full ID it maps flavor and data type to a CRDTsTypes
     * value and pairs that with the pure ID.
     */
    public CRDTTypeKeyPair getCRDTID() {
        if(type == Type.COLLECTION_ID)
            return null;

        CRDTsTypes crdtType = CRDTsTypes.toCausalCRDTType(flavor, dataType);


        CRDTTypeKeyPair key = new CRDTTypeKeyPair(pureID, crdtType);

        return key;
    }

    public String getFullKeySpaceID() {
        return keySpace;
    }
    /**
     * Collection IDs and full IDs share this key space and collection prefix.
     */
    public String getFullCollectionID() {
        return keySpace + ID_SPLITTER + collectionID;
    }

    /**
     * Two IDs are equal when their texts are equal, so a full ID never equals a collection ID with
     * the same prefix.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NimbusID otherNimbusID)) return false;
        return this.toString().equals(otherNimbusID.toString());
    }

    /**
     * Each branch hashes the same string toString returns, which keeps hashCode consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        if(type == Type.KEYSPACE_ID)
            return getFullKeySpaceID().hashCode();
        if(type == Type.COLLECTION_ID)
            return getFullCollectionID().hashCode();
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        if(type == Type.KEYSPACE_ID)
            return getFullKeySpaceID();
        if(type == Type.COLLECTION_ID)
            return getFullCollectionID();
        // The full form comes from NimbusUtils.generateNimbusID, built from all five parts.
        return NimbusUtils.generateNimbusID(keySpace, collectionID, flavor, dataType, pureID);
    }

    /**
     * Package-private, so outside code tests the level through isFullID, isCollectionID and
     * isKeySpaceID.
     */
    enum Type {FULL_ID, COLLECTION_ID, KEYSPACE_ID}

    /**
     * Writes the same text as toString for each level; deserialize hands it to the String
     * constructor, which recovers the level from the token count.
     */
    public static final ISerializer<NimbusID> serializer = new ISerializer<>() {
        @Override
        public void serialize(NimbusID id, ByteBuf out) throws IOException {
            switch (id.type) {
                case FULL_ID -> Utils.encodeUTF8(id.toString(), out);
                case COLLECTION_ID -> Utils.encodeUTF8(id.getFullCollectionID(), out);
                case KEYSPACE_ID -> Utils.encodeUTF8(id.getFullKeySpaceID(), out);
            }
        }

        @Override
        public NimbusID deserialize(ByteBuf in) throws IOException {
            return new NimbusID(Utils.decodeUTF8(in));
        }
    };

    /**
     * Lexicographic order of the text forms, consistent with equals; for example, "a#b" sorts
     * before "a#c".
     */
    @Override
    public int compareTo(NimbusID o) {
        return this.toString().compareTo(o.toString());
    }
}
