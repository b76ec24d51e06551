/*
 * Wraps a DeltaAWORSet of SerializableType values and converts plain strings to StringType before
 * each lookup, add or remove. Add and remove report a boolean taken from the delta the set
 * returns. Merge folds another instance's set into this one. The instance serialize method and the
 * static serializer both delegate to the set's own serializer. The hash method digests a buffer of
 * per-value string hash codes, so the result depends on the values and on the order values()
 * yields them.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Collection;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.HashUtils;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.Hashable;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;

/**
 * A set of metadata values backed by a delta AWOR set. It has serialize capabilities and is also Hashable
 */
public class MetadataSet implements Hashable {

    /**
     * Holds all of this wrapper's state; setMyself, reset and merge all act on this same instance.
     */
    private DeltaAWORSet set;

    public MetadataSet(ReplicaID myself) {
        this.set = new DeltaAWORSet(myself);
    }

    private MetadataSet(DeltaAWORSet set) {
        this.set = set;
    }

    public void setMyself(ReplicaID myself) {
        this.set.setReplicaID(myself);
    }

    public boolean contains(String value) {
        StringType string = toSerializable(value);
        return set.lookup(string);
    }

    public boolean contains(SerializableType value) {
        return set.lookup(value);
    }

    public Collection<SerializableType> values() {
        return this.set.values();
    }

    /**
     * Add a new element to set
     *
     * @param value to add
     * @return : whether the resulting delta contains the element
     */
    public boolean add(String value) {
        StringType string = toSerializable(value);
        // The boolean comes from looking the value up in the delta that add returns, not in
        // this.set.
        return this.set.add(string).lookup(string);
    }

    public boolean add(SerializableType value) {
        return this.set.add(value).lookup(value);
    }

    /**
     * Remove a element from set
     *
     * @param value to remove
     * @return : whether the resulting delta is not empty
     */
    public boolean remove(String value) {
        StringType string = toSerializable(value);
        // Returns false when the removal delta is empty, for example when nothing matched the
        // value.
        return this.set.remove(string).iterator().hasNext();
    }

    public boolean remove(SerializableType value) {
        return this.set.remove(value).iterator().hasNext();
    }

    public boolean merge(MetadataSet set) {
        // Reads the other wrapper's private set directly and merges it as a delta.
        return this.set.mergeDelta(set.set);
    }

    private StringType toSerializable(String value) {
        return new StringType(value);
    }

    public void reset() {
        this.set.reset();
    }

    public void serialize(ByteBuf out) throws IOException {
        DeltaAWORSet.serializer.serialize(set, out);
    }

    public static ISerializer<MetadataSet> serializer = new ISerializer<MetadataSet>() {
        @Override
        public void serialize(MetadataSet col, ByteBuf out) throws IOException {
            DeltaAWORSet.serializer.serialize(col.set, out);
        }

        @Override
        public MetadataSet deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            // The cast is needed because the deserializer is not typed as DeltaAWORSet; the
            // private constructor then wraps the result.
            MetadataSet col = new MetadataSet((DeltaAWORSet) DeltaAWORSet.serializer.deserialize(in));
            return col;
        }
    };

    @Override
    public byte[] hash() {
        try {
            ByteBuf out = Unpooled.buffer();
            Collection<SerializableType> values = values();
            // Each value adds four bytes, so three values write 12 bytes in iteration order before
            // hashing.
            values.forEach(v -> out.writeInt(v.toString().hashCode()));
            return HashUtils.hash(PersistencyTools.extractReadableData(out));
        } catch (IOException e) {
            e.printStackTrace();
            // Callers receive null instead of an exception when hashing fails.
            return null;
        }
    }

    public MetadataSet copy() {
        // Wraps set.copy() rather than sharing this.set with the new wrapper.
        return new MetadataSet(set.copy());
    }
}
