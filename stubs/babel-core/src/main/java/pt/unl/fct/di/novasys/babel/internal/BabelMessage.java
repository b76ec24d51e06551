// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.internal;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;

/** The unit every channel carries: a protocol message with its source and destination protocol ids. */
public class BabelMessage {

    private final ProtoMessage message;
    private final short sourceProto;
    private final short destProto;

    public BabelMessage(ProtoMessage message, short sourceProto, short destProto) {
        this.message = message;
        this.sourceProto = sourceProto;
        this.destProto = destProto;
    }

    public ProtoMessage getMessage() {
        return message;
    }

    public short getSourceProto() {
        return sourceProto;
    }

    public short getDestProto() {
        return destProto;
    }

    @Override
    public String toString() {
        return "BabelMessage{" + message + ", " + sourceProto + "->" + destProto + "}";
    }
}
