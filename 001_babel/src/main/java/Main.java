/*
 * Starts one node. It reads tardis.conf plus any command-line overrides and works out the node's
 * address and port. It then builds the membership, gossip, anti-entropy, random-tour, IoT-control,
 * discovery and data-dissemination protocols, registers all of them with the Babel runtime,
 * initialises them in the same order and starts the runtime. After start-up, on systems whose
 * os.name lacks "Windows", SIGUSR1 and SIGUSR2 are routed to handle(), which toggles the app's
 * data transmission. A shutdown hook calls app.shutdown() whenever the JVM exits.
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

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.micro.protocols.discovery.MicroBabelDiscoveryProtocol;
import pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.IoTRemoteControlProtocol;
import pt.unl.fct.di.novasys.babel.protocols.antientropy.AntiEntropy;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.EagerPushGossipBroadcast;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.HyParView;
import pt.unl.fct.di.novasys.babel.utils.NetworkingUtilities;
import pt.unl.fct.di.novasys.babel.utils.memebership.monitor.MembershipMonitor;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.RandomTour.RandomTour;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.DigitalOutputControlProtocol;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.I2COutputControlProtocol;

import tardis.app.DataDisseminationApp;

/**
 * An instance exists only to carry the app into the POSIX signal callback; main creates it after
 * the runtime has started.
 */
public class Main implements SignalHandler {

    private static final Logger logger;

    static {
        // Both properties are set in the static block before the logger is created, so log4j reads
        // log4j2.xml and the IPv4 preference is in place before any socket is opened.
        System.setProperty("log4j.configurationFile", "log4j2.xml");
        System.setProperty("java.net.preferIPv4Stack", "true");
        logger = LogManager.getLogger(Main.class);
    }
    /**
     * The same DataDisseminationApp that main registered, so signals act on the running protocol.
     */
    private final DataDisseminationApp app;


    public Main(DataDisseminationApp app){
        this.app=app;
    }

    /**
     * A relative path, so it is resolved against the process working directory.
     */
    private static final String DEFAULT_CONF = "tardis.conf";


    public static void main(String[] args) throws Exception {

        logger.info("Starting...");

        //Get the (singleton) babel instance
        Babel babel = Babel.getInstance();

        // Checked before loadConfig so a missing file ends the process with exit code 1 and a
        // clear message.
        if(!new File(DEFAULT_CONF).exists()){
            System.err.println("The config file: " + DEFAULT_CONF + " is not accessible.");
            System.exit(1);
        }

        //Loads properties from the configuration file, and the ones supplied in runtime as system properties (-Dkey=value)
        Properties props = Babel.loadConfig(args, DEFAULT_CONF);


        // ====== Create peer stuff

        String address = null;
        // When both keys are present, babel.interface wins and babel.address is ignored.
        if(props.containsKey("babel.interface"))
            address = NetworkingUtilities.getAddress(props.getProperty("babel.interface"));
        else if(props.containsKey("babel.address"))
            address = props.getProperty("babel.address");

        // -1 marks "no port configured" for the check below.
        int port = -1;

        if(props.containsKey("babel.port"))
            port = Integer.parseInt(props.getProperty("babel.port"));

        Host h = null;

        // Both an address and a port are required; if either is missing the process exits with
        // code 1 before any protocol is built.
        if(address == null || port == -1){
            System.err.println("Configuration must contain one of 'babel.interface' or 'babel.address' and the 'babel.port'");
            System.exit(1);
        }

        // getByName accepts either a host name or a literal IP address.
        h = new Host(InetAddress.getByName(address), port);


        //================================== HYPARVIEW =============================================

        HyParView hyparview = new HyParView("channel.hyparview", props, h);

        //Create membership monitor to print membership events
        MembershipMonitor mm = new MembershipMonitor();

        //============================ GOSSIP BROADCAST===========================================

        //The gossip broadcast uses the port right after the membership port. Host is just a convenience class.

        Host gossipHost = new Host(h.getAddress(), h.getPort()+1);
        // For example, babel.port=10000 puts HyParView on 10000 and gossip on 10001.
        EagerPushGossipBroadcast bcast = new EagerPushGossipBroadcast("channel.gossip", props, gossipHost);

        // ================ Anti-Entropy protocol ======================================

        AntiEntropy at = new AntiEntropy(props, null);

        // ===================== Random tour algorithm ================================
        RandomTour randomTour = new RandomTour(props, null);


        //============================= GPIO Island =======================================

        // We create the generic handler so we can then use that protocol at runtime
        DigitalOutputControlProtocol diot = new DigitalOutputControlProtocol();

        // We create the protocol
        I2COutputControlProtocol iot = new I2COutputControlProtocol();

        // The remote-control protocol and the app are both given the gossip host, not the
        // membership host.
        IoTRemoteControlProtocol iotRemote = new IoTRemoteControlProtocol(gossipHost);

        MicroBabelDiscoveryProtocol mbd = new MicroBabelDiscoveryProtocol();


        // Same gossipHost as the broadcast protocol above.
        DataDisseminationApp app = new DataDisseminationApp(gossipHost);

        // Set before app.init(props) runs, so the app sees 1600 unless the config or a -D override
        // already supplied a value.
        props.putIfAbsent("app.bcast.id","1600");

        //Two required operations. First we register the protocol (and this can fail due to protocol conflicts on ids)
        babel.registerProtocol(hyparview);
        // Each line prints the name and numeric id that Babel now holds for the protocol.
        System.out.println("Loaded: " + hyparview.getProtoName() + " " + hyparview.getProtoId());

        babel.registerProtocol(mm);
        System.out.println("Loaded: " + mm.getProtoName() + " " + mm.getProtoId());

        babel.registerProtocol(bcast);
        System.out.println("Loaded: " + bcast.getProtoName() + " " + bcast.getProtoId());


        babel.registerProtocol(at);
        System.out.println("Loaded: " + at.getProtoName() + " " + at.getProtoId());

        babel.registerProtocol(randomTour);
        System.out.println("Loaded: " + randomTour.getProtoName() + " " + randomTour.getProtoId());

        babel.registerProtocol(iot);
        System.out.println("Loaded: " + iot.getProtoName() + " " + iot.getProtoId());

        babel.registerProtocol(diot);
        System.out.println("Loaded: " + diot.getProtoName() + " " + diot.getProtoId());

        babel.registerProtocol(iotRemote);
        System.out.println("Loaded: " + iotRemote.getProtoName() + " " + iotRemote.getProtoId());

        babel.registerProtocol(mbd);
        System.out.println("Loaded: " + mbd.getProtoName() + " " + mbd.getProtoId());


        babel.registerProtocol(app);
        System.out.println("Loaded: " + app.getProtoName() +" " + app.getProtoId());


        //Then we initialize the protocol, do any required pre-initializations here
        hyparview.init(props);
        // init runs only after every protocol is registered, in the same order as registration,
        // and before babel.start().
        mm.init(props);
        bcast.init(props);
        at.init(props);
        randomTour.init(props);
        iot.init(props);
        diot.init(props);
        iotRemote.init(props);
        mbd.init(props);

        // The app is initialised last, after putIfAbsent has placed its broadcast id in props.
        app.init(props);

        System.out.println("Setup is complete.");

        //Setup is completed, we start babel which will enable all the created stuff
        babel.start();

        System.out.println("System is running.");


        // jnr-posix signal handling is installed only on non-Windows systems; on Windows the only
        // stop path is the shutdown hook.
        if(!System.getProperty("os.name").contains("Windows")) {
            final POSIX posix = POSIXFactory.getJavaPOSIX();
            // Both signals share one handler, so either one toggles the same state.
            Main m = new Main(app);
            posix.signal(Signal.SIGUSR1, m);
            posix.signal(Signal.SIGUSR2, m);
        }
        // The hook also runs on System.exit(0) from handle(), so app.shutdown() is reached on that
        // path too.
        Runtime.getRuntime().addShutdownHook(new Thread(){
            public void run(){

                app.shutdown();
                logger.info("Received shutdown. Disabled data transmission.");
                logger.info("Shuting down now.");
            }
        });

    }

    /**
     * Toggles the app's transmission. A first signal while idle enables data generation. A signal
     * while transmitting disables it, waits 60 seconds on the calling thread and then exits the
     * JVM.
     */
    public void handle(int signal) {
        if (app.isTransmitting()) {
            try {
                app.disableTransmissions();
                logger.info("Received shutdown. Disabled data transmission.");
                logger.info("Shuting down in 60 seconds.");
                // The 60-second pause gives peers time before System.exit(0) fires the shutdown
                // hook.
                Thread.sleep(60_000);
                System.exit(0);
            } catch (InterruptedException e) {
                // If interrupted, the interrupt flag is restored and exit is skipped, so the
                // process keeps running with transmission disabled.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        } else {
            app.enableTransmission();
            logger.info("Starting to generate data.");
        }
    }
}
