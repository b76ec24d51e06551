/*
 * Boots one Babel node. It reads the configuration to find the local address and port, then builds
 * a membership protocol, two monitors, an eager-push gossip broadcast, an overlay-size estimator
 * and the data dissemination app. It registers and initialises them, attaches a timed log metrics
 * exporter and starts the runtime. On non-Windows systems a Main instance becomes the handler for
 * SIGUSR1 and SIGUSR2, so signals toggle the app: one starts data generation, and a later one
 * stops it and exits after a grace period.
 */
import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

import jnr.constants.platform.Signal;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;
import jnr.posix.SignalHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novalincs.babel.protocols.global.GlobalMembership;
import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.metrics.exporters.TimedLogExporter;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.AdaptiveEagerPushGossipBroadcast;
import pt.unl.fct.di.novasys.babel.utils.NetworkingUtilities;
import pt.unl.fct.di.novasys.babel.utils.memebership.monitor.AdaptiveReconfigurationMonitor;
import pt.unl.fct.di.novasys.babel.utils.memebership.monitor.MembershipMonitor;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.RandomTour.RandomTour;
import pt.unl.fct.di.novasys.network.data.Host;

import tardis.app.DataDisseminationApp;

public class Main implements SignalHandler {
    private final static Logger logger;
    private final static String DEFAULT_CONF = "tardis.conf";
    /**
     * Held only so the signal handler can switch the app's transmissions on and off.
     */
    private final DataDisseminationApp app;

    static {
        // Both properties are set before the logger is created below, because log4j reads its
        // configuration file property when it first initialises, and the IPv4 preference has to be
        // in place before any network lookup.
        System.setProperty("log4j.configurationFile", "log4j2.xml");
        System.setProperty("java.net.preferIPv4Stack", "true");
        logger = LogManager.getLogger(Main.class);
    }

    public Main(DataDisseminationApp app) {
        this.app = app;
    }

    public static void main(String[] args) throws Exception {
        logger.info("Starting...");

        Babel babel = Babel.getInstance();

        // The file is checked first, so a missing file ends the process with status 1 before any
        // configuration is parsed.
        File conf = new File(DEFAULT_CONF);

        if (!conf.exists()) {
            System.err.println("The config file: " + DEFAULT_CONF + " is not accessible.");
            System.exit(1);
        }

        // The returned properties hold the file's settings together with the command-line
        // arguments, and every protocol below receives this same object.
        Properties props = Babel.loadConfig(args, DEFAULT_CONF);

        String address = null;
        // If both keys are present, the interface wins and babel.address is ignored.
        if (props.containsKey("babel.interface")) {
            address = NetworkingUtilities.getAddress(props.getProperty("babel.interface"));
        } else if (props.containsKey("babel.address")) {
            address = props.getProperty("babel.address");
        }

        // -1 marks that no port was configured; the check below relies on it.
        int port = -1;
        if (props.containsKey("babel.port")) {
            port = Integer.parseInt(props.getProperty("babel.port"));
        }

        Host h = null;

        // Both an address and a port are required, e.g. babel.address set with no babel.port
        // leaves port at -1 and exits with status 1.
        if (address == null || port == -1) {
            System.err.println("Configuration must contain one of 'babel.interface' or 'babel.address'" +
                    " and the 'babel.port'");
            System.exit(1);
        }
        h = new Host(InetAddress.getByName(address), port);

        System.out.println("locaL host is set to: " + h);

        GlobalMembership gm =
                new GlobalMembership(props, h);
        MembershipMonitor mm = new MembershipMonitor();
        AdaptiveReconfigurationMonitor arm = new AdaptiveReconfigurationMonitor();
        // The gossip layer binds one port above the membership channel, e.g. babel.port 10000
        // gives 10001, so the next port must also be free; the app is keyed by this host as well.
        Host gossipHost = new Host(h.getAddress(), h.getPort()+1);

        
        AdaptiveEagerPushGossipBroadcast bcast =  new AdaptiveEagerPushGossipBroadcast(
                "channel.gossip", props, gossipHost );

        RandomTour estimator = new RandomTour(props, null);
        DataDisseminationApp app = new DataDisseminationApp(gossipHost);

        props.putIfAbsent("app.bcast.id", "1601");

        // All six protocols are registered before any is initialised, and initialisation follows
        // the same order.
        babel.registerProtocol(gm);
        System.out.println("Loaded: " + gm.getProtoName() + " " + gm.getProtoId());
        babel.registerProtocol(mm);
        System.out.println("Loaded: " + mm.getProtoName() + " " + mm.getProtoId());
        babel.registerProtocol(arm);
        System.out.println("Loaded: " + arm.getProtoName() + " " + arm.getProtoId());
        babel.registerProtocol(bcast);
        System.out.println("Loaded: " + bcast.getProtoName() + " " + bcast.getProtoId());
        babel.registerProtocol(estimator);
        System.out.println("Loaded: " + estimator.getProtoName() + " " + estimator.getProtoId());
        babel.registerProtocol(app);
        System.out.println("Loaded: " + app.getProtoName() + " " + app.getProtoId());



        gm.init(props);
        System.out.println("initialized: " + gm.getProtoName() + " " + gm.getProtoId());
        mm.init(props);
        System.out.println("Initialized: " + mm.getProtoName() + " " + mm.getProtoId());
        arm.init(props);
        System.out.println("Initialized: " + arm.getProtoName() + " " + arm.getProtoId());
        bcast.init(props);
        System.out.println("Initialized: " + bcast.getProtoName() + " " + bcast.getProtoId());
        estimator.init(props);
        System.out.println("Initialized: " + estimator.getProtoName() + " " + estimator.getProtoId());
        app.init(props);
        System.out.println("Initialized: " + app.getProtoName() + " " + app.getProtoId());

        System.out.println("Setup is complete.");

        // The exporter writes metrics to the working directory, using the INTERVAL setting given
        // here.
        Properties timedlogProperties = new Properties();
        timedlogProperties.setProperty("INTERVAL", "30");
        timedlogProperties.setProperty("LOG_PATH", "./");

        babel.registerExporters(new TimedLogExporter("LogExporter",timedlogProperties));
        babel.startMetrics();

        babel.start();
        System.out.println("System is running.");


        // POSIX signal handling is skipped on Windows, where these signals are not available.
        if (!System.getProperty("os.name").contains("Windows")) {
            POSIX posix = POSIXFactory.getJavaPOSIX();
            Main m = new Main(app);
            posix.signal(Signal.SIGUSR1, m);
            posix.signal(Signal.SIGUSR2, m);
        }

        // The hook only writes log lines; it does not change the app's state.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                logger.info("Received shutdown. Disabled data transmission.");
                logger.info("Shuting down now.");
            }
        });
    }

    @Override
    public void handle(int signal) {
        if (app.isTransmitting()) {
            try {
                app.disableTransmissions();

                logger.info("Received shutdown. Disabled data transmission.");
                logger.info("Shuting down in 60 seconds.");
                Thread.sleep(60000);
                System.exit(0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }

        } else {
            app.enableTransmission();
            logger.info("Starting to generate data.");
        }
    }
}
