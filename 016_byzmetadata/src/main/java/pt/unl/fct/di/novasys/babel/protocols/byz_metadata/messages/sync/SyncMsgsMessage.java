/*
 * Carries a set of operations and a set of tickets from a sender to a destination host during
 * synchronisation. The static serializer writes operations, tickets, destination and sender in
 * that order, and deserializeBody reads them back the same way. Validation checks the signature
 * with the sender's own key, then every operation through its own validate, then every ticket
 * against trusted public keys passed in by the caller. It stops and returns false at the first
 * check that fails.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.sync;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crypto.Peer;
import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedMessageSerializer;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Ticket;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.ValidableTrusted;
import pt.unl.fct.di.novasys.network.data.Host;

public class SyncMsgsMessage extends SignedProtoMessage implements ValidableTrusted {

    /**
     * Message code; it sits between SyncHeadsMessage (554) and SyncNeedsMessage (556).
     */
    public final static short MSG_CODE = 555;
    private static final Logger logger = LogManager.getLogger(SyncMsgsMessage.class);

    /**
     * Both set serializers delegate each element to the Operation or Ticket serializer; the read
     * order below must match this write order.
     */
    public static final SignedMessageSerializer<SyncMsgsMessage> serializer = new SignedMessageSerializer<SyncMsgsMessage>() {
        @Override
        public void serializeBody(SyncMsgsMessage msg, ByteBuf byteBuf) throws IOException {
            Serializers.setSerializer(Operation.serializer).serialize(msg.operations, byteBuf);
            Serializers.setSerializer(Ticket.serializer).serialize(msg.tickets, byteBuf);
            Host.serializer.serialize(msg.destination, byteBuf);
            Peer.serializer.serialize(msg.sender, byteBuf);
        }

        @Override
        public SyncMsgsMessage deserializeBody(ByteBuf byteBuf) throws IOException {
            // Operations are read before tickets, matching the write order; swapping the two would
            // decode ticket bytes with the operation serializer.
            Set<Operation> desOperations = Serializers.setSerializer(Operation.serializer).deserialize(byteBuf);
            Set<Ticket> desTickets = Serializers.setSerializer(Ticket.serializer).deserialize(byteBuf);
            Host desDestination = Host.serializer.deserialize(byteBuf);
            Peer desPeer = Peer.serializer.deserialize(byteBuf);
            return new SyncMsgsMessage(desOperations, desTickets, desDestination, desPeer);
        }
    };

    private final Set<Operation> operations;
    private final Set<Ticket> tickets;
    private final Host destination;
    private final Peer sender;

    public SyncMsgsMessage(Set<Operation> operations, Set<Ticket> tickets, Host destination, Peer sender) {
        super(MSG_CODE);
        this.operations = operations;
        this.tickets = tickets;
        this.destination = destination;
        this.sender = sender;
    }

    public Set<Operation> getOperations() {
        return operations;
    }

    public Set<Ticket> getTickets() {
        return tickets;
    }

    public Host getDestination() {
        return destination;
    }

    public Peer getSender() {
        return sender;
    }

    @Override
    public SignedMessageSerializer<? extends SignedProtoMessage> getSerializer() {
        return serializer;
    }

    /**
     * Checks run in sequence and return false at the first failure. For example, with a valid
     * signature and three operations of which the second fails, the third operation and all
     * tickets are never checked. Exceptions from the signature check propagate to the caller
     * instead of producing false.
     */
    @Override
    public boolean validate(Set<PublicKey> trusted) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException, InvalidFormatException, NoSignaturePresentException {
        if(!checkSignature(sender.getPublicKey())) return false;
        for(Operation o : operations)
            if (!o.validate()) {
                logger.warn("Invalid operation {}", o.getId());
                return false;
            }
        // Tickets are checked only after every operation has passed, and against the caller's
        // trusted keys rather than the sender's key.
        for(Ticket t : tickets) {
            if (!t.validate(trusted)) {
                logger.warn("Invalid ticket {}", t.getOpId());
                return false;
            }
        }
        return true;
    }
}
