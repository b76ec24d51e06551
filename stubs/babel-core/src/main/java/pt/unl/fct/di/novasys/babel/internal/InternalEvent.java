// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.internal;

/** An item of a protocol's event queue; the protocol's thread takes it and calls the matching handler. */
public abstract class InternalEvent {

    public enum EventType {MESSAGE_IN, MESSAGE_SENT, MESSAGE_FAILED, TIMER, IPC, NOTIFICATION, CHANNEL_EVENT}

    private final EventType type;

    protected InternalEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
