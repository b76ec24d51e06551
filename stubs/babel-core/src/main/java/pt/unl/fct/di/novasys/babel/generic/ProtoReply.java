// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.generic;

public abstract class ProtoReply {

    private final short id;

    public ProtoReply(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }
}
