/*
 * Collects reusable ISerializer instances and factories for the wire formats in this package. Each
 * variable-length value is written as a four-byte length or count followed by its contents.
 * Collection serializers compose element serializers, so nested types such as a map of sorted sets
 * of Bytes are built by nesting calls. Reading must use the same composition in the same order as
 * writing, because the stream records no types.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils;

import com.datastax.oss.driver.shaded.guava.common.hash.BloomFilter;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class Serializers {
    private Serializers() {
    }

    /**
     * Allows classes from the Bloom filter's own package and java.lang.Enum, and rejects every
     * other class while reading. A rejected class makes readObject fail with an IOException.
     */
    private static final ObjectInputFilter BLOOM_FILTER_CLASSES = ObjectInputFilter.Config.createFilter(
            BloomFilter.class.getPackageName() + ".*;java.lang.Enum;!*");

    @SuppressWarnings("unchecked")
    private static BloomFilter<byte[]> readBloomFilter(byte[] bfSerialized) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bfSerialized))) {
            ois.setObjectInputFilter(BLOOM_FILTER_CLASSES);
            return (BloomFilter<byte[]>) ois.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new SerializationException(e);
        }
    }

    public static final ISerializer<Integer> integerSerializer = new ISerializer<>() {
        @Override
        public void serialize(Integer integer, ByteBuf out) {
            out.writeInt(integer);
        }

        @Override
        public Integer deserialize(ByteBuf in) {
            return in.readInt();
        }
    };

    public static final ISerializer<BloomFilter<byte[]>> bfSerializer = new ISerializer<>() {
        @Override
        public void serialize(BloomFilter<byte[]> bf, ByteBuf out) {
            // Uses Java serialization, then writes the length and bytes in the layout
            // byteArraySerializer reads, which lets deserialize reuse it.
            byte[] bfSerialized = SerializationUtils.serialize(bf);
            out.writeInt(bfSerialized.length);
            out.writeBytes(bfSerialized);
        }

        @Override
        public BloomFilter<byte[]> deserialize(ByteBuf in) throws IOException {
            return readBloomFilter(byteArraySerializer.deserialize(in));
        }
    };

    /**
     * Decodes into a HashMap, so key order is lost after reading; Operation and Ticket pass
     * TreeMap::new instead.
     */
    public static <K, V> ISerializer<Map<K, V>> mapSerializer(ISerializer<K> keySerializer, ISerializer<V> valueSerializer) {
        return mapSerializer(keySerializer, valueSerializer, HashMap::new);
    }

    public static <K, V, M extends Map<K, V>> ISerializer<M> mapSerializer(
            ISerializer<K> keySerializer, ISerializer<V> valueSerializer, Supplier<M> constructor) {
        return new ISerializer<>() {
            @Override
            public void serialize(M kvMap, ByteBuf out) throws IOException {
                // Entries go out in the map's iteration order, so only sorted maps give a stable
                // byte layout.
                out.writeInt(kvMap.size());
                for (Map.Entry<K, V> entry: kvMap.entrySet()) {
                    keySerializer.serialize(entry.getKey(), out);
                    valueSerializer.serialize(entry.getValue(), out);
                }
            }

            @Override
            public M deserialize(ByteBuf in) throws IOException {
                // If a key appears twice in the stream, the later value replaces the earlier one,
                // so the result can hold fewer entries than the count.
                int size = in.readInt();
                M map = constructor.get();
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
        return setSerializer(elementSerializer, HashSet::new);
    }

    /**
     * Decodes into a TreeSet with natural ordering, so elements must be Comparable or adding them
     * throws ClassCastException.
     */
    public static <T> ISerializer<SortedSet<T>> sortedSetSerializer(ISerializer<T> elementSerializer) {
        return setSerializer(elementSerializer, TreeSet::new);
    }

    public static <T, S extends Set<T>> ISerializer<S> setSerializer(ISerializer<T> elementSerializer, Supplier<S> constructor) {
        return new ISerializer<>() {
            @Override
            public void serialize(S set, ByteBuf out) throws IOException {
                out.writeInt(set.size());
                for (T elem: set) elementSerializer.serialize(elem, out);
            }

            @Override
            public S deserialize(ByteBuf in) throws IOException {
                // Duplicate elements in the stream collapse into one, leaving the set smaller than
                // the count.
                int size = in.readInt();
                S set = constructor.get();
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
                leftSerializer.serialize(pair.getLeft(), out);
                rightSerializer.serialize(pair.getRight(), out);
            }

            @Override
            public Pair<L, R> deserialize(ByteBuf in) throws IOException {
                L left = leftSerializer.deserialize(in);
                R right = rightSerializer.deserialize(in);
                // Always returns an ImmutablePair, whatever Pair type was serialized.
                return new ImmutablePair<>(left, right);
            }
        };
    }

    public static final ISerializer<String> stringSerializer = new ISerializer<>() {
        @Override
        public void serialize(String s, ByteBuf out) {
            // getBytes uses the platform default charset, and so does new String on read. Both
            // ends need the same default for text beyond ASCII to round-trip.
            byte[] bytes = s.getBytes();
            out.writeInt(bytes.length);
            out.writeBytes(bytes);
        }

        @Override
        public String deserialize(ByteBuf in) throws IOException {
            return new String(byteArraySerializer.deserialize(in));
        }
    };

    public static final ISerializer<Boolean> booleanSerializer = new ISerializer<>() {
        @Override
        public void serialize(Boolean b, ByteBuf out) {
            out.writeBoolean(b);
        }

        @Override
        public Boolean deserialize(ByteBuf in) {
            return in.readBoolean();
        }
    };

    public static final ISerializer<Bytes> bytesSerializer = new ISerializer<>() {
        @Override
        public void serialize(Bytes bytes, ByteBuf out) {
            // Same layout as byteArraySerializer: the length, then the raw bytes.
            out.writeInt(bytes.length());
            out.writeBytes(bytes.array());
        }

        @Override
        public Bytes deserialize(ByteBuf in) throws IOException {
            return Bytes.of(byteArraySerializer.deserialize(in));
        }
    };

    public static final ISerializer<byte[]> byteArraySerializer = new ISerializer<>() {
        @Override
        public void serialize(byte[] bytes, ByteBuf out) {
            out.writeInt(bytes.length);
            out.writeBytes(bytes);
        }

        @Override
        public byte[] deserialize(ByteBuf in) {
            int length = in.readInt();
            // Rejects a negative length, or one larger than the remaining bytes, before
            // allocating. For example, a prefix of 1000 with 10 readable bytes throws
            // IndexOutOfBoundsException. The string and Bytes readers go through this check too.
            if (length < 0 || length > in.readableBytes())
                throw new IndexOutOfBoundsException("Invalid byte array length: " + length);
            byte[] bytes = new byte[length];
            in.readBytes(bytes);
            return bytes;
        }
    };
}
