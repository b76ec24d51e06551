/*
 * Starts a single-node Babel process that runs the metrics Monitor protocol. It stops unless
 * tardis.conf exists in the working directory, then loads configuration from that file and the
 * command-line arguments. From it, the monitor's own host is built using an interface name or a
 * literal address, plus a port. The monitor is created, registered with Babel and initialized with
 * the same properties before Babel is started, so its handlers and timers exist before any event
 * arrives.
 */
import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.metrics.monitor.datalayer.LocalTextStorage;
import pt.unl.fct.di.novasys.babel.utils.NetworkingUtilities;
import pt.unl.fct.di.novasys.network.data.Host;

import tardis.monitor.Monitor;

public class Main {

    private static final Logger logger;

    static {
        // Both properties are set before the logger is created, because Log4j reads its
        // configuration file on first use and the IPv4 preference only matters if set before
        // networking starts.
        System.setProperty("log4j.configurationFile", "log4j2.xml");
        System.setProperty("java.net.preferIPv4Stack", "true");
        logger = LogManager.getLogger(Main.class);
    }

    private static final String DEFAULT_CONF = "tardis.conf";

    
    public static void main(String[] args) throws Exception {

        logger.info("Starting Monitor");

        Babel babel = Babel.getInstance();

        if (!new File(DEFAULT_CONF).exists()) {
            System.err.println("The config file: " + DEFAULT_CONF + " is not accessible.");
            System.exit(1);
        }
        Properties props = Babel.loadConfig(args, DEFAULT_CONF);

        String address = null;
        // babel.interface takes precedence over babel.address when both are present.
        if (props.containsKey("babel.interface"))
            address = NetworkingUtilities.getAddress(props.getProperty("babel.interface"));

        else if (props.containsKey("babel.address"))
            address = props.getProperty("babel.address");

        // -1 marks a missing port; it makes startup fail below, as a null address does.
        int port = -1;
        if (props.containsKey("babel.port"))
            port = Integer.parseInt(props.getProperty("babel.port"));

        Host h = null;

        if (address == null || port == -1) {
            System.err.println("Configuration must contain one of 'babel.interface' or 'babel.address' and the 'babel.port'");
            System.exit(1);
        } else
            h = new Host(InetAddress.getByName(address), port);

        System.out.println("local host is set to: " + h);

        LocalTextStorage storage = new LocalTextStorage.Builder().build();

        Monitor monitor = new Monitor(h, storage);
        babel.registerProtocol(monitor);
        System.out.println("Loaded: " + monitor.getProtoName() + " " + monitor.getProtoId());

        monitor.init(props);
        System.out.println("Initialized: " + monitor.getProtoName() + " " + monitor.getProtoId());

        babel.start();
        System.out.println("System is running.");
    }
}
