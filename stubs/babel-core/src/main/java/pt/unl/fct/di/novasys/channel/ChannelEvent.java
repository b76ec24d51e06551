// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.channel;

public abstract class ChannelEvent {

    private final short id;

    public ChannelEvent(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + "}";
    }
}
