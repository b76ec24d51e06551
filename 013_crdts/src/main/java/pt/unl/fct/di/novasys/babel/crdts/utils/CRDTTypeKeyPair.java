/*
 * Identifies one CRDT inside a map by a string key plus its CRDTsTypes type. Equality, hashing and
 * the wire form are all built from both, so the same key under two types names two different
 * entries.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Objects;

import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Names a CRDT inside a map: its key together with its type. Two pairs are equal when both match.
 */
public class CRDTTypeKeyPair implements Serializable {

    private final String key;
    private final CRDTsTypes type;

    public CRDTTypeKeyPair(String key, CRDTsTypes type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public CRDTsTypes getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof CRDTTypeKeyPair other))
            return false;
        // Both parts must match: key "x" with DPNCOUNTER differs from key "x" with DLWWREGISTER.
        return key.equals(other.key) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so hash-based maps stay consistent with
        // equals.
        return Objects.hash(key, type);
    }

    @Override
    public String toString() {
        return key + ":" + type;
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    public static ISerializer<CRDTTypeKeyPair> serializer = new ISerializer<>() {
        @Override
        public void serialize(CRDTTypeKeyPair pair, ByteBuf out) throws IOException {
            // The key comes first, then the type by name; deserialize reads them back in this same
            // order.
            Utils.encodeUTF8(pair.key, out);
            CRDTsTypes.serializer.serialize(pair.type, out);
        }

        @Override
        public CRDTTypeKeyPair deserialize(ByteBuf in) throws IOException {
            String key = Utils.decodeUTF8(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            return new CRDTTypeKeyPair(key, type);
        }
    };
}
