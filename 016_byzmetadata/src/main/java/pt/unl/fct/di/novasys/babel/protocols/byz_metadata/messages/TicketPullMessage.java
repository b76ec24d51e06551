/*
 * Signed message in which one host lists, per keyspace and collection, the ticket IDs it still
 * needs from the destination host. The body holds the nested ID map, the sender's Peer and the
 * destination Host. The signed serializer's body methods write and read these in that order.
 * Validation checks the message signature against the public key of the Peer carried in the body.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crypto.Peer;
import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Validable;
import pt.unl.fct.di.novasys.network.data.Bytes;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * This message is sent from one host to another with the list of tickets that that peer still needs locally.
 * The host receiving this request is expected to respond with the tickets.
 */
public class TicketPullMessage extends SignedProtoMessage implements Validable {
    public static final short MSG_CODE = 553;

    // A map keyspace -> (collection -> Ticket ids)
    private final Map<String, Map<String, Set<Bytes>>> neededTicketIds;

    /**
     * Identity of the requesting peer; validate takes its public key for the signature check.
     */
    private final Peer sender;

    /**
     * Host the pull is addressed to, written into the body after the sender.
     */
    private final Host destination;

    public TicketPullMessage(Map<String, Map<String, Set<Bytes>>> neededTicketIds, Peer sender, Host destination) {
        super(MSG_CODE);
        this.neededTicketIds = neededTicketIds;
        this.sender = sender;
        this.destination = destination;
    }

    public Map<String, Map<String, Set<Bytes>>> getNeededTicketIds() {
        return neededTicketIds;
    }

    public Peer getSender() {
        return sender;
    }

    public Host getDestination() {
        return destination;
    }

    public static final SignedMessageSerializer<TicketPullMessage> serializer = new SignedMessageSerializer<TicketPullMessage>() {
        @Override
        public void serializeBody(TicketPullMessage msg, ByteBuf byteBuf) throws IOException {
            // The nested serializers mirror the map type: string keyspace keys, then string
            // collection keys, then a set of byte IDs. deserializeBody must build the same chain.
            Serializers.mapSerializer(Serializers.stringSerializer, Serializers.mapSerializer(Serializers.stringSerializer, Serializers.setSerializer(Serializers.bytesSerializer))).serialize(msg.neededTicketIds, byteBuf);
            Peer.serializer.serialize(msg.sender, byteBuf);
            Host.serializer.serialize(msg.destination, byteBuf);
        }

        @Override
        public TicketPullMessage deserializeBody(ByteBuf byteBuf) throws IOException {
            // Reads in write order: the ID map, then the sender, then the destination.
            Map<String, Map<String, Set<Bytes>>> desNeededTicketIds = Serializers.mapSerializer(Serializers.stringSerializer, Serializers.mapSerializer(Serializers.stringSerializer, Serializers.setSerializer(Serializers.bytesSerializer))).deserialize(byteBuf);
            Peer desSender = Peer.serializer.deserialize(byteBuf);
            Host desDestination = Host.serializer.deserialize(byteBuf);
            return new TicketPullMessage(desNeededTicketIds, desSender, desDestination);
        }
    };

    @Override
    public SignedMessageSerializer<? extends SignedProtoMessage> getSerializer() {
        return serializer;
    }

    @Override
    public boolean validate() throws NoSuchAlgorithmException, SignatureException, InvalidKeyException, InvalidFormatException, NoSignaturePresentException {
        // The result depends only on the signature check with the sender's key; the listed ticket
        // IDs and the destination are not examined here.
        return checkSignature(sender.getPublicKey());
    }
}
