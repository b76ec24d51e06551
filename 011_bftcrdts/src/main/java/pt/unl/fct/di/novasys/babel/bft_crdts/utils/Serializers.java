/*
 * Builds Netty ByteBuf serializers: one for tagged SerializableType values, and factories that
 * compose element serializers into serializers for maps, sets and pairs. Maps and sets are written
 * as a 4-byte count followed by their elements; pairs are written as left then right, with no
 * count. No length is written for individual elements, so each element serializer has to read back
 * exactly the bytes it wrote, and reads must follow the order of writes. Deserialised maps and
 * sets are new HashMap and HashSet instances.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.network.ISerializer;

public class Serializers {
    private Serializers() {
    }

    /**
     * Writes the value's DataTypes tag, then the value.
     */
    public static final ISerializer<SerializableType> serializableTypeSerializer = new ISerializer<>() {
        @Override
        public void serialize(SerializableType value, ByteBuf out) throws IOException {
            // The type tag goes first so deserialize can pick the concrete type before reading the
            // value's bytes.
            DataTypes.serializer.serialize(value.getDataType(), out);
            value.serialize(out);
        }

        @Override
        public SerializableType deserialize(ByteBuf in) throws IOException {
            DataTypes dataType = DataTypes.serializer.deserialize(in);
            return SerializableType.deserializeDataType(dataType, in);
        }
    };

    public static <K, V> ISerializer<Map<K, V>> mapSerializer(ISerializer<K> keySerializer, ISerializer<V> valueSerializer) {
        return new ISerializer<>() {
            @Override
            public void serialize(Map<K, V> kvMap, ByteBuf out) throws IOException {
                // writeInt puts the count as a 4-byte big-endian int. A two-entry map is written
                // as 2, key1, value1, key2, value2, in the map's iteration order.
                out.writeInt(kvMap.size());
                for (Map.Entry<K, V> entry: kvMap.entrySet()) {
                    keySerializer.serialize(entry.getKey(), out);
                    valueSerializer.serialize(entry.getValue(), out);
                }
            }

            @Override
            public Map<K, V> deserialize(ByteBuf in) throws IOException {
                // A negative count skips the loop and yields an empty map.
                int size = in.readInt();
                // If the same key is read twice, the later value replaces the earlier one, so the
                // map can end up smaller than the count.
                Map<K, V> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    K key = keySerializer.deserialize(in);
                    V value = valueSerializer.deserialize(in);
                    map.put(key, value);
                }
                return map;
            }
        };
    }

    public static <T> ISerializer<Set<T>> setSerializer(ISerializer<T> elementSerializer) {
        return new ISerializer<>() {
            @Override
            public void serialize(Set<T> set, ByteBuf out) throws IOException {
                // The count and elements follow the set's iteration order, which the reading side
                // does not keep.
                out.writeInt(set.size());
                for (T elem: set) elementSerializer.serialize(elem, out);
            }

            @Override
            public Set<T> deserialize(ByteBuf in) throws IOException {
                int size = in.readInt();
                // Elements that are equal after decoding collapse into one, so the result can hold
                // fewer than size elements.
                Set<T> set = new HashSet<>();
                for (int i = 0; i < size; i++)
                    set.add(elementSerializer.deserialize(in));
                return set;
            }
        };
    }

    public static <L, R> ISerializer<Pair<L, R>> pairSerializer(ISerializer<L> leftSerializer, ISerializer<R> rightSerializer) {
        return new ISerializer<>() {
            @Override
            public void serialize(Pair<L, R> pair, ByteBuf out) throws IOException {
                // No tag or count is written, so both sides must use the same two serializers in
                // the same order.
                leftSerializer.serialize(pair.getLeft(), out);
                rightSerializer.serialize(pair.getRight(), out);
            }

            @Override
            public Pair<L, R> deserialize(ByteBuf in) throws IOException {
                L left = leftSerializer.deserialize(in);
                R right = rightSerializer.deserialize(in);
                // An ImmutablePair is returned whatever Pair subclass was serialised.
                return new ImmutablePair<>(left, right);
            }
        };
    }
}
