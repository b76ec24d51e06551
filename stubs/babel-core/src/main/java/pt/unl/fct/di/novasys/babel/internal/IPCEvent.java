// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.internal;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/** A request or a reply between two protocols of this process. */
public class IPCEvent extends InternalEvent {

    private final ProtoRequest request;
    private final ProtoReply reply;
    private final short senderID;
    private final short destinationID;

    public IPCEvent(ProtoRequest request, short senderID, short destinationID) {
        this(request, null, senderID, destinationID);
    }

    public IPCEvent(ProtoReply reply, short senderID, short destinationID) {
        this(null, reply, senderID, destinationID);
    }

    private IPCEvent(ProtoRequest request, ProtoReply reply, short senderID, short destinationID) {
        super(EventType.IPC);
        this.request = request;
        this.reply = reply;
        this.senderID = senderID;
        this.destinationID = destinationID;
    }

    /** The request carried, or null when this event carries a reply. */
    public ProtoRequest getRequest() {
        return request;
    }

    /** The reply carried, or null when this event carries a request. */
    public ProtoReply getReply() {
        return reply;
    }

    public short getSenderID() {
        return senderID;
    }

    public short getDestinationID() {
        return destinationID;
    }
}
