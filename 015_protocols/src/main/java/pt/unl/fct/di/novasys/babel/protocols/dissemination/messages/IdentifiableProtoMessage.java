package pt.unl.fct.di.novasys.babel.protocols.dissemination.messages;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;

/**
 * A message that carries a unique ID, so that disseminators can detect duplicates and ask for
 * missing messages by ID.
 */
public abstract class IdentifiableProtoMessage extends ProtoMessage {

    protected final UUID mid;

    /**
     * Gives the message a fresh random ID.
     */
    public IdentifiableProtoMessage(short id) {
        this(id, UUID.randomUUID());
    }

    public IdentifiableProtoMessage(short id, UUID mid) {
        super(id);
        this.mid = mid;
    }

    public UUID getMID() {
        return mid;
    }
}
