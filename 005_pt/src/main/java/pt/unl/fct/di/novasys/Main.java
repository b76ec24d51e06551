/*
 * Starts one node by registering the RestrictedTCPChannel initializer with the Babel singleton and
 * loading properties from the arguments, with config.properties as the default. It builds this
 * node's Host from the address and port properties, then creates an app, a dissemination protocol
 * and a membership protocol. It registers all three before initializing any of them, and only then
 * starts Babel.
 */
package pt.unl.fct.di.novasys;

import java.net.InetAddress;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.links.channels.RestrictedTCPChannelInitializer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.protocols.app.DisseminationApp;
import pt.unl.fct.di.novasys.protocols.dissemination.EpidemicDissemination;
import pt.unl.fct.di.novasys.protocols.membership.GossipFullMembership;
import pt.unl.fct.di.novasys.utils.NetworkInterfaceUtils;

public class Main {

    private static final String DEFAULT_CONFIG = "config.properties";
    private static final String LOG4J_CONFIG_PROP = "log4j.configurationFile";
    private static final String LOG4J_CONFIG = "log4j2.xml";

    static {
        //set java properties
        System.setProperty(LOG4J_CONFIG_PROP, LOG4J_CONFIG);
    }

    /**
     * Declared after the static block, so the log4j configuration property is already set when
     * this logger is created.
     */
    private final static Logger LOGGER = LogManager.getLogger(Main.class.getName());


    public static void main(String[] args) throws Exception {
        //Get the (singleton) babel instance
        Babel biel = Babel.getInstance();
        biel.registerChannelInitializer("RestrictedTCPChannel", new RestrictedTCPChannelInitializer());
        //Load babel configuration from file
        Properties props = Babel.loadConfig(args, DEFAULT_CONFIG);

        // Runs before the address and port properties are read below; a missing port property
        // makes Integer.parseInt throw.
        NetworkInterfaceUtils.addInterfaceIp(props);

        //A Babel host abstraction
        Host myself = new Host(InetAddress.getByName(props.getProperty("address")),
                Integer.parseInt(props.getProperty("port")));

        LOGGER.info("Hello, I am {}", myself);

        //create protocol instances
        DisseminationApp disseminationApp = new DisseminationApp(props, myself, (short) 200);
        EpidemicDissemination epidemicDissemination = new EpidemicDissemination(props, myself);
        GossipFullMembership gossipFullMembership = new GossipFullMembership(props, myself);

        //Register protocols
        biel.registerProtocol(disseminationApp);
        biel.registerProtocol(epidemicDissemination);
        biel.registerProtocol(gossipFullMembership);

        //Init the protocols
        disseminationApp.init(props);
        epidemicDissemination.init(props);
        gossipFullMembership.init(props);

        //Start Babel and protocol threads
        biel.start();

        // main returns right after registering this hook, which only logs when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> LOGGER.info("Goodbye")));
    }
}
