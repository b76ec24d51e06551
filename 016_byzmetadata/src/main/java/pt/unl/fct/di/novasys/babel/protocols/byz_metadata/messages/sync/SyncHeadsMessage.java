/*
 * Carries one node's operation heads for each keyspace and collection to a single destination
 * during synchronisation. Alongside the heads it sends a Bloom filter of pending ids and the heads
 * of collections the node does not subscribe to, each tagged with a set of hosts. The static
 * serializer writes the body in a fixed field order, and deserializeBody reads it back in that
 * same order through the private constructor. The single-topic constructor marks the message as a
 * new-neighbour sync, while the map-based public constructor does not. validate checks the
 * signature against the key carried in the sender field.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.sync;

import com.datastax.oss.driver.shaded.guava.common.hash.BloomFilter;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import pt.unl.fct.di.novasys.babel.crypto.Peer;
import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Topic;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Validable;
import pt.unl.fct.di.novasys.network.data.Bytes;
import pt.unl.fct.di.novasys.network.data.Host;

public class SyncHeadsMessage extends SignedProtoMessage implements Validable {

    /**
     * Code handed to the superclass; the sibling messages in this package use 555 and 556.
     */
    public final static short MSG_CODE = 554;

    /**
     * Fields are written back to back with no tags, so deserializeBody must read them in exactly
     * this order: heads, pending filter, unsubscribed heads, new-neighbour flag, destination,
     * sender.
     */
    public static final SignedMessageSerializer<SyncHeadsMessage> serializer = new SignedMessageSerializer<SyncHeadsMessage>() {
        @Override
        public void serializeBody(SyncHeadsMessage msg, ByteBuf byteBuf) throws IOException {
            // Nested serializer for keyspace, then collection, then a pair of a head id set and a
            // pending flag; each map level delegates to the serializer of the level below it.
            Serializers.mapSerializer(Serializers.stringSerializer,
                    Serializers.mapSerializer(Serializers.stringSerializer,
                            Serializers.pairSerializer(Serializers.setSerializer(Serializers.bytesSerializer), Serializers.booleanSerializer)))
                    .serialize(msg.heads, byteBuf);
            // The filter sits between the two nested maps on the wire, and the reader expects it
            // at exactly that point.
            Serializers.bfSerializer.serialize(msg.pendingFilter, byteBuf);
            Serializers.mapSerializer(Serializers.stringSerializer,
                    Serializers.mapSerializer(Serializers.stringSerializer,
                            Serializers.mapSerializer(Serializers.bytesSerializer, Serializers.setSerializer(Host.serializer))))
                    .serialize(msg.unsubscribedHeads, byteBuf);
            // Written as a single boolean after the unsubscribed heads, matching the readBoolean
            // call in deserializeBody.
            byteBuf.writeBoolean(msg.isNewNeighborSync);

            Host.serializer.serialize(msg.destination, byteBuf);
            Peer.serializer.serialize(msg.sender, byteBuf);
        }

        @Override
        public SyncHeadsMessage deserializeBody(ByteBuf byteBuf) throws IOException {
            Map<String, Map<String, Pair<Set<Bytes>, Boolean>>> desHeads = Serializers.mapSerializer(Serializers.stringSerializer,
                    Serializers.mapSerializer(Serializers.stringSerializer,
                            Serializers.pairSerializer(Serializers.setSerializer(Serializers.bytesSerializer), Serializers.booleanSerializer)))
                    .deserialize(byteBuf);
            BloomFilter<byte[]> desPendingFilter = Serializers.bfSerializer.deserialize(byteBuf);
            Map<String, Map<String, Map<Bytes, Set<Host>>>> desNotSubscribedHeads = Serializers.mapSerializer(Serializers.stringSerializer,
                    Serializers.mapSerializer(Serializers.stringSerializer,
                            Serializers.mapSerializer(Serializers.bytesSerializer, Serializers.setSerializer(Host.serializer))))
                    .deserialize(byteBuf);
            // Reads mirror serializeBody step for step; moving this read after the destination
            // would decode host bytes as the flag and misread every field after it.
            boolean isNewNeighborSync = byteBuf.readBoolean();
            Host desDestination = Host.serializer.deserialize(byteBuf);
            Peer desSender = Peer.serializer.deserialize(byteBuf);
            // Goes through the private constructor so the flag keeps the value that was sent,
            // rather than the fixed value each public constructor sets.
            return new SyncHeadsMessage(desHeads, desPendingFilter, desNotSubscribedHeads, isNewNeighborSync, desDestination, desSender);
        }
    };

    private final Map<String, Map<String, Pair<Set<Bytes>, Boolean>>> heads; // keyspace -> collection -> <head ids | isPending>
    private final BloomFilter<byte[]> pendingFilter; // filter for all pending ids
    private final Map<String, Map<String, Map<Bytes, Set<Host>>>> unsubscribedHeads; // keyspace -> collection -> head id -> hosts

    /**
     * False when built from full maps, true when built for a single topic, and taken from the wire
     * when deserialized.
     */
    private final boolean isNewNeighborSync;
    private final Host destination;
    private final Peer sender;

    /**
     * Shared by both public constructors and the deserializer; it stores the given references as
     * they are.
     */
    private SyncHeadsMessage(Map<String, Map<String, Pair<Set<Bytes>, Boolean>>> heads, BloomFilter<byte[]> pendingFilter,
                             Map<String, Map<String, Map<Bytes, Set<Host>>>> unsubscribedHeads, boolean isNewNeighborSync,
                             Host destination, Peer sender) {
        super(MSG_CODE);
        this.heads = heads;
        this.pendingFilter = pendingFilter;
        this.unsubscribedHeads = unsubscribedHeads;
        this.isNewNeighborSync = isNewNeighborSync;
        this.destination = destination;
        this.sender = sender;
    }

    /**
     * Full-state sync: the caller supplies all three maps, and the new-neighbour flag is fixed to
     * false.
     */
    public SyncHeadsMessage(Map<String, Map<String, Pair<Set<Bytes>, Boolean>>> heads, BloomFilter<byte[]> pendingFilter,
                            Map<String, Map<String, Map<Bytes, Set<Host>>>> unsubscribedHeads,
                            Host destination, Peer sender) {
        this(heads, pendingFilter, unsubscribedHeads, false, destination, sender);
    }

    /**
     * Wraps one topic's heads in one-entry maps keyed by the topic's keyspace and collection, with
     * no unsubscribed heads; Map.of throws NullPointerException if the keyspace, the collection or
     * the set is null.
     */
    public SyncHeadsMessage(Topic topic, Set<Bytes> heads, boolean isPending, BloomFilter<byte[]> pendingFilter, Host destination, Peer sender) {
        this(Map.of(topic.keyspace(), Map.of(topic.collection(), ImmutablePair.of(heads, isPending))), pendingFilter,
                Collections.emptyMap(), true, destination, sender);
    }

    @Override
    public SignedMessageSerializer<? extends SignedProtoMessage> getSerializer() {
        return serializer;
    }

    public Map<String, Map<String, Pair<Set<Bytes>, Boolean>>> getHeads() {
        return heads;
    }

    /**
     * A null filter becomes an empty Optional, so callers can tell when a message carries no
     * filter.
     */
    public Optional<BloomFilter<byte[]>> getPendingFilter() {
        return Optional.ofNullable(pendingFilter);
    }

    public Map<String, Map<String, Map<Bytes, Set<Host>>>> getUnsubscribedHeads() {
        return unsubscribedHeads;
    }

    public Host getDestination() {
        return destination;
    }

    public Peer getSender() {
        return sender;
    }

    public boolean isNewNeighborSync() {
        return isNewNeighborSync;
    }

    /**
     * Only the signature is checked, using the public key from the message's own sender field; the
     * heads and the filter are not inspected.
     */
    @Override
    public boolean validate() throws NoSuchAlgorithmException, SignatureException, InvalidKeyException, InvalidFormatException, NoSignaturePresentException {
        return checkSignature(sender.getPublicKey());
    }

}
