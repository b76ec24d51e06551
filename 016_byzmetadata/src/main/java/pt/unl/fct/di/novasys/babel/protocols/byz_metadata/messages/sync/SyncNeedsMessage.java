/*
 * Requests from a destination host the ids the sender needs, grouped by keyspace and collection,
 * with one boolean flag for each collection. The static serializer writes the nested map, then the
 * destination, then the sender, and deserializeBody reads them back in the same order. The only
 * validation is a signature check against the public key in the sender field. Each pair holds the
 * flag first and the id set second, the reverse of the head pairs in SyncHeadsMessage.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.sync;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import pt.unl.fct.di.novasys.babel.crypto.Peer;
import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Validable;
import pt.unl.fct.di.novasys.network.data.Bytes;
import pt.unl.fct.di.novasys.network.data.Host;

public class SyncNeedsMessage extends SignedProtoMessage implements Validable {

    /**
     * Message code; it follows SyncHeadsMessage (554) and SyncMsgsMessage (555).
     */
    public final static short MSG_CODE = 556;

    public static final SignedMessageSerializer<SyncNeedsMessage> serializer = new SignedMessageSerializer<SyncNeedsMessage>() {
        @Override
        public void serializeBody(SyncNeedsMessage msg, ByteBuf byteBuf) throws IOException {
            // The pair serializer writes the boolean before the id set, so the deserializer's pair
            // serializer must keep the same component order.
            Serializers.mapSerializer(Serializers.stringSerializer,
                    Serializers.mapSerializer(Serializers.stringSerializer,
                            Serializers.pairSerializer(Serializers.booleanSerializer, Serializers.setSerializer(Serializers.bytesSerializer))))
                    .serialize(msg.neededIds, byteBuf);
            Host.serializer.serialize(msg.destination, byteBuf);
            Peer.serializer.serialize(msg.sender, byteBuf);
        }

        @Override
        public SyncNeedsMessage deserializeBody(ByteBuf byteBuf) throws IOException {
            // Built from the same serializer chain as the write side, so both sides agree on
            // keyspace, then collection, then flag, then ids.
            Map<String, Map<String, Pair<Boolean, Set<Bytes>>>> desNeededIds = Serializers.mapSerializer(Serializers.stringSerializer,
                    Serializers.mapSerializer(Serializers.stringSerializer,
                            Serializers.pairSerializer(Serializers.booleanSerializer, Serializers.setSerializer(Serializers.bytesSerializer))))
                    .deserialize(byteBuf);
            Host desDestination = Host.serializer.deserialize(byteBuf);
            Peer desSender = Peer.serializer.deserialize(byteBuf);
            // All three fields go straight into the public constructor, which stores the
            // references as they are.
            return new SyncNeedsMessage(desNeededIds, desDestination, desSender);
        }
    };

    private final Map<String, Map<String, Pair<Boolean, Set<Bytes>>>> neededIds; // keyspace -> collection -> <flag | needed ids>

    private final Host destination;
    private final Peer sender;

    /**
     * The nested map is kept as given, with no copy, so later changes to it by the caller show
     * through getNeededIds.
     */
    public SyncNeedsMessage(Map<String, Map<String, Pair<Boolean, Set<Bytes>>>> neededIds, Host destination, Peer sender) {
        super(MSG_CODE);
        this.neededIds = neededIds;
        this.destination = destination;
        this.sender = sender;
    }

    @Override
    public SignedMessageSerializer<? extends SignedProtoMessage> getSerializer() {
        return serializer;
    }

    public Map<String, Map<String, Pair<Boolean, Set<Bytes>>>> getNeededIds() {
        return neededIds;
    }

    public Host getDestination() {
        return destination;
    }

    public Peer getSender() {
        return sender;
    }

    /**
     * Only the signature is checked, using the public key carried by the message itself; the
     * requested ids are not examined.
     */
    @Override
    public boolean validate() throws NoSuchAlgorithmException, SignatureException, InvalidKeyException, InvalidFormatException, NoSignaturePresentException {
        return checkSignature(sender.getPublicKey());
    }

}
