package examples.overlay;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.HyParView;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * What the examples on a HyParView overlay share: key=value arguments, the node's hosts and the
 * start of the runtime. Every node runs HyParView on address:port and the example's protocol on
 * address:port+1; the protocols reach their neighbours on their own port, so all nodes of a run
 * use the same port on different loopback addresses (127.0.0.1, 127.0.0.2, ...).
 */
public final class Overlay {

    private Overlay() {
    }

    /**
     * Settings from key=value arguments over the defaults (address=127.0.0.1, port=17000).
     * Other keys are handed to the protocols (e.g. HyParView.Contact=127.0.0.1:17000).
     * Optional: time=ms ends the process after that long.
     */
    public static Properties settings(String[] args) {
        Properties p = new Properties();
        p.setProperty("address", "127.0.0.1");
        p.setProperty("port", "17000");
        for (String a : args) {
            String[] kv = a.split("=", 2);
            if (kv.length != 2) {
                System.err.println("Arguments are key=value, not: " + a);
                System.exit(1);
            }
            p.setProperty(kv[0], kv[1]);
        }
        return p;
    }

    /** address:(port + offset) */
    public static Host host(Properties p, int offset) throws UnknownHostException {
        return new Host(InetAddress.getByName(p.getProperty("address")), Integer.parseInt(p.getProperty("port")) + offset);
    }

    public static HyParView membership(Properties p) throws Exception {
        return new HyParView("channel.hyparview", p, host(p, 0));
    }

    /** Registers the protocols, inits them in order, starts the runtime and prints STARTED. */
    public static void start(Properties p, GenericProtocol... protocols) throws Exception {
        Babel babel = Babel.getInstance();
        for (GenericProtocol proto : protocols)
            babel.registerProtocol(proto);
        for (GenericProtocol proto : protocols)
            proto.init(p);
        babel.start();
        System.out.println("STARTED " + host(p, 0));
        if (p.containsKey("time")) {
            Thread stop = new Thread(() -> {
                try {
                    Thread.sleep(Long.parseLong(p.getProperty("time")));
                } catch (InterruptedException ignored) {
                }
                System.exit(0);
            });
            stop.setDaemon(true);
            stop.start();
        }
    }
}
