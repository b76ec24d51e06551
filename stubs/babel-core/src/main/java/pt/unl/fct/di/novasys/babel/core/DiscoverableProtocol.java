// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.core;

import pt.unl.fct.di.novasys.network.data.Host;

/** A protocol that learns contacts to join a system; the runtime never calls these methods itself. */
public abstract class DiscoverableProtocol extends GenericProtocol {

    private Host myself;

    public DiscoverableProtocol(String protoName, short protoId) {
        super(protoName, protoId);
    }

    public void setMyself(Host myself) {
        this.myself = myself;
    }

    public Host getMyself() {
        return myself;
    }

    public abstract void start();

    public abstract boolean readyToStart();

    public abstract boolean needsDiscovery();

    public abstract void addContact(Host host);

    public abstract Host getContact();
}
