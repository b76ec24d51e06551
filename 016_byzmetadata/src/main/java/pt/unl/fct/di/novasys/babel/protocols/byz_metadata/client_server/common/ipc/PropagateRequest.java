/*
 * Carries a protocol message, a topic string and a set of hosts as a request object with final
 * fields, identified by REQUEST_ID. Nothing here acts on the values; it only holds them for
 * whichever handler receives the request.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.ipc;

import java.util.Collections;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.network.data.Host;

public class PropagateRequest extends ProtoRequest {

    public static final short REQUEST_ID = 351;

    private final ProtoMessage message;
    private final String topic;
    private final Set<Host> except;

    public PropagateRequest(ProtoMessage message, String topic, Set<Host> except) {
        super(REQUEST_ID);
        this.message = message;
        this.topic = topic;
        this.except = except;
    }

    /**
     * Passes Collections.emptySet(), an immutable empty set, so getExcept never returns null
     * through this constructor.
     */
    public PropagateRequest(ProtoMessage message, String topic) {
        this(message, topic, Collections.emptySet());
    }

    public ProtoMessage getMessage() {
        return message;
    }

    public String getTopic() {
        return topic;
    }

    public Set<Host> getExcept() {
        return except;
    }
}
