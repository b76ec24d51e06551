/*
 * Binds an operation's id and topic to a map of dependency ids per collection under an issuer's
 * signature. The public constructor signs the operation id, keyspace, collection, the flattened
 * dependencies and the issuer's encoded key. validate recomputes the same inputs and checks the
 * signature, but only after confirming that the issuer is in the caller's set of accepted keys.
 * The private constructor serves the serializer, which restores the stored signature unchanged. A
 * ticket is identified by operation id plus issuer, both in equals and in
 * calculateTicketDiscriminator.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils;

import static pt.unl.fct.di.novasys.babel.crypto.CryptoFunctions.IO.publicKeySerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.byteArraySerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.bytesSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.mapSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.sortedSetSerializer;
import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.stringSerializer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import pt.unl.fct.di.novasys.babel.crypto.CryptoFunctions;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class Ticket implements ValidableTrusted {

    public final static ISerializer<Ticket> serializer = new ISerializer<>() {
        @Override
        public void serialize(Ticket ticket, ByteBuf byteBuf) throws IOException {
            bytesSerializer.serialize(ticket.opId, byteBuf);
            Topic.serializer.serialize(ticket.opTopic, byteBuf);
            // Both sides iterate the dependencies in sorted key order, so the decoded map feeds
            // depsBytes the same bytes the issuer signed.
            mapSerializer(stringSerializer, sortedSetSerializer(bytesSerializer)).serialize(ticket.lastDepsPerCollection, byteBuf);
            publicKeySerializer.serialize(ticket.issuer, byteBuf);
            byteArraySerializer.serialize(ticket.signature, byteBuf);
        }

        @Override
        public Ticket deserialize(ByteBuf byteBuf) throws IOException {
            Bytes desOpId = bytesSerializer.deserialize(byteBuf);
            Topic desOpTopic = Topic.serializer.deserialize(byteBuf);
            TreeMap<String, SortedSet<Bytes>> desLastDepsPerCollection = mapSerializer(stringSerializer, sortedSetSerializer(bytesSerializer), TreeMap::new).deserialize(byteBuf);
            PublicKey desIssuer = publicKeySerializer.deserialize(byteBuf);
            byte[] desSignature = byteArraySerializer.deserialize(byteBuf);
            return new Ticket(desOpId, desOpTopic, desLastDepsPerCollection, desIssuer, desSignature);
        }
    };

    private final Bytes opId;
    private final Topic opTopic;
    private final SortedMap<String, SortedSet<Bytes>> lastDepsPerCollection;
    private final PublicKey issuer;
    private final byte[] signature;

    /**
     * The map is kept by reference, so it must not change afterwards. validate reads it through
     * depsBytes, and any change alters those bytes and makes the signature check fail.
     */
    public Ticket(Bytes opId, Topic opTopic, SortedMap<String, SortedSet<Bytes>> lastDepsPerCollection,
                  PublicKey issuer, PrivateKey issuerPrivateKey) {
        this.opId = opId;
        this.opTopic = opTopic;
        this.lastDepsPerCollection = lastDepsPerCollection;
        this.issuer = issuer;
        // The inputs go to sign as separate arrays. Because the issuer's own encoded key is among
        // them, the signature also binds who issued the ticket.
        this.signature = CryptoFunctions.sign(issuerPrivateKey, opId.array(), opTopic.keyspace().getBytes(),
                opTopic.collection().getBytes(), depsBytes(), issuer.getEncoded());
    }

    private Ticket(Bytes opId, Topic opTopic, SortedMap<String, SortedSet<Bytes>> lastDepsPerCollection,
                  PublicKey issuer, byte[] signature) {
        this.opId = opId;
        this.opTopic = opTopic;
        this.lastDepsPerCollection = lastDepsPerCollection;
        this.issuer = issuer;
        this.signature = signature;
    }

    /**
     * Flattens each collection name, followed by its dependency ids, into one buffer with no
     * separators. The stream is sequential, so the combiner is not invoked and every entry lands
     * in the single identity buffer.
     */
    private byte[] depsBytes() {
        return lastDepsPerCollection.entrySet()
                .stream()
                .reduce(
                        Unpooled.buffer(),
                        (buf, e) -> {
                            buf.writeBytes(e.getKey().getBytes());
                            e.getValue().forEach(dep -> buf.writeBytes(dep.array()));
                            return buf;
                        },
                        (a, b) -> a
                )
                .array();
    }

    public Bytes getOpId() {
        return opId;
    }

    public Topic getOpTopic() {
        return opTopic;
    }

    public String getOpCollection() {
        return opTopic.collection();
    }

    public PublicKey getIssuer() {
        return issuer;
    }

    /**
     * Concatenates the operation id and the issuer's encoded key, the same pair that equals and
     * hashCode use, so one value stands for each operation-issuer pair.
     */
    public byte[] calculateTicketDiscriminator() {
        ByteBuf buf = Unpooled.buffer();

        buf.writeBytes(opId.array());
        buf.writeBytes(issuer.getEncoded());

        return buf.array();
    }

    public SortedMap<String, SortedSet<Bytes>> getLastDepsPerCollection() {
        return lastDepsPerCollection;
    }

    @Override
    public boolean validate(Set<PublicKey> trusted) throws SignatureException, InvalidKeyException {
        // An issuer outside the given set fails without its signature being checked.
        if (!trusted.contains(issuer)) return false;

        return CryptoFunctions.checkSignature(issuer, signature, opId.array(), opTopic.keyspace().getBytes(),
                opTopic.collection().getBytes(), depsBytes(), issuer.getEncoded());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object instanceof Ticket ticket) {
            // The topic, dependencies and signature are not compared.
            return Objects.equals(opId, ticket.opId) && Objects.equals(issuer, ticket.issuer);
        }
        else return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(opId, issuer);
    }
}
