/*
 * Babel request with type id 503 that carries an identifiable protocol message together with a
 * destination host, both set once in the constructor and read back through getters.
 */
package pt.unl.fct.di.novasys.babel.protocols.dissemination.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.messages.IdentifiableProtoMessage;
import pt.unl.fct.di.novasys.network.data.Host;

public class MissingIdentifiableMessageNotification extends ProtoRequest {
    /**
     * Handed to the ProtoRequest constructor as this request's type id.
     */
    public static final short REQUEST_ID = 503;

    private final IdentifiableProtoMessage message;
    private final Host destination;

    /**
     * Neither argument is checked for null; both references are stored as given.
     */
    public MissingIdentifiableMessageNotification(IdentifiableProtoMessage m, Host destination) {
        super(REQUEST_ID);
        this.message = m;
        this.destination = destination;
    }

    public IdentifiableProtoMessage getMessage() {
        return message;
    }

    public Host getDestination() {
        return destination;
    }
}
