/*
 * Represents a signed, content-addressed operation on a keyspace:collection topic that carries its
 * dependency ids grouped per collection. The public constructor builds a canonical byte string
 * with opBuffer, signs it with the sender's private key, appends the signature and hashes the
 * result to form the id. validate rebuilds the same bytes and repeats both checks. The private
 * constructor is used by the serializer to restore a received operation with its stored id and
 * signature, without recomputing them. Equality and hashing rely on the id alone.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils;

import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.byteArraySerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.bytesSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.mapSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.sortedSetSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.stringSerializer;

import com.datastax.oss.driver.shaded.guava.common.collect.ImmutableSortedMap;
import com.datastax.oss.driver.shaded.guava.common.collect.ImmutableSortedSet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crypto.CryptoFunctions;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class Operation implements Validable {
    private final static Logger logger = LogManager.getLogger(Operation.class);

    public static final ISerializer<Operation> serializer = new ISerializer<>() {
        @Override
        public void serialize(Operation operation, ByteBuf byteBuf) throws IOException {
            bytesSerializer.serialize(operation.id, byteBuf);
            Topic.serializer.serialize(operation.topic, byteBuf);
            // Dependencies are written in the map's sorted iteration order. The id is not derived
            // from this wire encoding but from opBuffer.
            mapSerializer(stringSerializer, sortedSetSerializer(bytesSerializer)).serialize(operation.dependencies, byteBuf);
            OpPayload.serializer.serialize(operation.payload, byteBuf);
            CryptoFunctions.IO.publicKeySerializer.serialize(operation.sender, byteBuf);
            byteArraySerializer.serialize(operation.signature, byteBuf);
        }

        @Override
        public Operation deserialize(ByteBuf byteBuf) throws IOException {
            Bytes desId = bytesSerializer.deserialize(byteBuf);
            Topic desTopic = Topic.serializer.deserialize(byteBuf);
            // Decodes into a TreeMap so names and ids come back sorted; the constructor then
            // freezes them.
            TreeMap<String, SortedSet<Bytes>> desDependencies = mapSerializer(stringSerializer, sortedSetSerializer(bytesSerializer), TreeMap::new).deserialize(byteBuf);
            OpPayload desPaylaod = OpPayload.serializer.deserialize(byteBuf);
            PublicKey desSender = CryptoFunctions.IO.publicKeySerializer.deserialize(byteBuf);
            byte[] desSignature = byteArraySerializer.deserialize(byteBuf);
            return new Operation(desId, desTopic, desDependencies, desPaylaod, desSender, desSignature);
        }
    };

    private final Bytes id;
    private final Topic topic;
    private final SortedMap<String, SortedSet<Bytes>> dependencies;
    private final OpPayload payload;
    private final PublicKey sender;
    private final byte[] signature;

    /**
     * Takes the id and signature as given; only validate checks that they match the other fields.
     */
    private Operation(Bytes id, Topic topic, SortedMap<String, SortedSet<Bytes>> dependencies,
                      OpPayload payload, PublicKey sender, byte[] signature) {
        this.id = id;
        this.topic = topic;
        // Immutable copy of the dependencies, including the nested sets
        TreeMap<String, SortedSet<Bytes>> deps = new TreeMap<>();
        for (Map.Entry<String, SortedSet<Bytes>> entry: dependencies.entrySet())
            deps.put(entry.getKey(), ImmutableSortedSet.copyOf(entry.getValue()));
        this.dependencies = ImmutableSortedMap.copyOf(deps);
        this.payload = payload;
        this.sender = sender;
        this.signature = signature;
    }

    /**
     * The order of steps matters: the dependencies must be copied before opBuffer reads them, and
     * the signature must be appended before hashing, because the id covers the signature as well.
     */
    public Operation(Topic topic, SortedMap<String, SortedSet<Bytes>> dependencies,
                     OpPayload payload, PublicKey sender, PrivateKey privKey) {
        this.topic = topic;
        // Immutable copy of the dependencies, including the nested sets
        TreeMap<String, SortedSet<Bytes>> deps = new TreeMap<>();
        for (Map.Entry<String, SortedSet<Bytes>> entry: dependencies.entrySet())
            deps.put(entry.getKey(), ImmutableSortedSet.copyOf(entry.getValue()));
        this.dependencies = ImmutableSortedMap.copyOf(deps);
        this.payload = payload;
        this.sender = sender;

        ByteBuf buf = opBuffer();
        signature = CryptoFunctions.sign(privKey, buf.array());
        buf.writeBytes(signature);
        id = Bytes.of(CryptoFunctions.hash(buf.array()));
    }

    /**
     * Concatenates, with no length prefixes, the keyspace, the collection, the type ordinal, the
     * content, each dependency collection name followed by its ids, and the sender's encoded key.
     * Because the map and sets are sorted, the same fields give the same bytes, which both signing
     * and validate depend on.
     */
    private ByteBuf opBuffer() {
        ByteBuf buf = Unpooled.buffer();

        buf.writeBytes(topic.keyspace().getBytes());
        buf.writeBytes(topic.collection().getBytes());
        buf.writeInt(payload.opType().ordinal());
        buf.writeBytes(payload.contentPayload());

        for (Map.Entry<String, SortedSet<Bytes>> entry: dependencies.entrySet()) {
            buf.writeBytes(entry.getKey().getBytes());
            for (Bytes depId : entry.getValue())
                buf.writeBytes(depId.array());
        }

        buf.writeBytes(sender.getEncoded());

        return buf;
    }

    public Bytes getId() {
        return id;
    }

    public Topic getTopic() {
        return topic;
    }

    public String getCollection() {
        return topic.collection();
    }

    /**
     * The map and its nested sets are immutable copies, so callers cannot alter the bytes the
     * signature covers.
     */
    public SortedMap<String, SortedSet<Bytes>> getDependencies() {
        return dependencies;
    }

    public OpPayload getPayload() {
        return payload;
    }

    @Override
    public boolean validate() throws SignatureException, InvalidKeyException {
        ByteBuf buf = opBuffer();


        if (!CryptoFunctions.checkSignature(sender, signature, buf.array())) {
            logger.warn("Error validating signature on operation {}", getId());
            return false;
        }
        buf.writeBytes(signature);

        boolean equals = id.equals(Bytes.of(CryptoFunctions.hash(buf.array())));
        if (!equals) logger.warn("Error validating id on operation {}", getId());

        return equals;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        // Only the id is compared; it is a hash over every signed field plus the signature.
        if (object instanceof Operation operation) return Objects.equals(id, operation.id);
        else return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // The signature is left out of the text.
        return "Operation{id=" + id + ", topic=" + topic + ", dependencies=" + dependencies +
                ", payload=" + payload + ", sender=" + sender + '}';
    }

}
