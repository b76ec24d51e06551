// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.channel;

import pt.unl.fct.di.novasys.network.data.Host;

public interface IChannel<T> {

    void sendMessage(T msg, Host peer, int connection);

    void openConnection(Host peer, int connection);

    void closeConnection(Host peer, int connection);

    /** Stops the channel: closes its listening socket and every connection. */
    default void shutdown() {
    }
}
