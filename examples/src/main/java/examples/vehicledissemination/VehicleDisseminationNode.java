package examples.vehicledissemination;

import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.protocols.app.DisseminationApp;
import pt.unl.fct.di.novasys.protocols.dissemination.EpidemicDissemination;
import pt.unl.fct.di.novasys.protocols.membership.GossipFullMembership;

/**
 * Example for 004_pt's vehicle DisseminationApp, which no Main starts: one vehicle node running the
 * app over EpidemicDissemination (200) and GossipFullMembership on a plain TCP channel on loopback.
 * Start one process per node, each on its own port, the later ones with contact=the first node:
 *
 * <pre>
 * java -cp ... examples.vehicledissemination.VehicleDisseminationNode port=24100
 * java -cp ... examples.vehicledissemination.VehicleDisseminationNode port=24101 contact=127.0.0.1:24100
 * </pre>
 *
 * Each node sends its vehicle state every dissemination_interval ms for run_time seconds, logs the
 * states it receives from the others ("Received data ... from host") and exits after
 * cooldown_time seconds. Any key=value argument overrides the defaults below.
 */
public class VehicleDisseminationNode {

    private static final Map<String, String> DEFAULTS = Map.of(
            "address", "127.0.0.1",
            "port", "24100",
            "channel_name", "TCPChannel",
            "sample_period", "500",
            "prepare_time", "3",
            "run_time", "5",
            "cooldown_time", "3",
            "dissemination_interval", "1000");

    public static void main(String[] args) throws Exception {
        Configurator.setRootLevel(Level.INFO);

        Properties props = Babel.loadConfig(args, null);
        DEFAULTS.forEach(props::putIfAbsent);

        Host myself = new Host(InetAddress.getByName(props.getProperty("address")),
                Integer.parseInt(props.getProperty("port")));

        Babel babel = Babel.getInstance();
        DisseminationApp app = new DisseminationApp(props, myself, EpidemicDissemination.PROTOCOL_ID);
        EpidemicDissemination dissemination = new EpidemicDissemination(props, myself);
        GossipFullMembership membership = new GossipFullMembership(props, myself);

        babel.registerProtocol(app);
        babel.registerProtocol(dissemination);
        babel.registerProtocol(membership);

        app.init(props);
        dissemination.init(props);
        membership.init(props);

        babel.start();
    }
}
