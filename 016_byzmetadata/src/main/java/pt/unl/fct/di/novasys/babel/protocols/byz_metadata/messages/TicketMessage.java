/*
 * Message carrying a Ticket together with the name of the collection it was propagated for. The
 * serializer writes the ticket through Ticket.serializer and then the collection string, and
 * deserialization reads the two back in that order.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Ticket;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * This message holds a ticket
 */
public class TicketMessage extends ProtoMessage {
    public static final short MSG_CODE = 552;

    private final Ticket ticket;

    private final String propagatedCollection;

    public TicketMessage(Ticket ticket, String propagatedCollection) {
        super(MSG_CODE);
        this.ticket = ticket;
        this.propagatedCollection = propagatedCollection;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public String getPropagatedCollection() {
        return propagatedCollection;
    }

    public static final ISerializer<TicketMessage> serializer = new ISerializer<TicketMessage>() {
        @Override
        public void serialize(TicketMessage ticketMessage, ByteBuf byteBuf) throws IOException {
            Ticket.serializer.serialize(ticketMessage.ticket, byteBuf);
            // Written after the ticket, so deserialize must decode the ticket first; reordering
            // either side would misread the buffer.
            Serializers.stringSerializer.serialize(ticketMessage.propagatedCollection, byteBuf);
        }

        @Override
        public TicketMessage deserialize(ByteBuf byteBuf) throws IOException {
            Ticket desTicket = Ticket.serializer.deserialize(byteBuf);
            // Read second, matching the write order, once the ticket has consumed its bytes.
            String desPropagatedCollection = Serializers.stringSerializer.deserialize(byteBuf);
            return new TicketMessage(desTicket, desPropagatedCollection);
        }
    };
}
