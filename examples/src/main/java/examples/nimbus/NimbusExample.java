package examples.nimbus;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.HyParView;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.Nimbus;
import pt.unl.fct.di.novasys.nimbus.metadata.partial.PartialMetadataGossip;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.PartialOverlays;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.NimbusDeltaReplicationCore;

/**
 * Starts one Nimbus storage node: HyParView (membership, its channel shared with the overlay and
 * replication protocols), Nimbus (750), PartialMetadataGossip (751), PartialOverlays (753) and the
 * delta replication core (760), plus a client that sends the storage requests given on the
 * command line, then those typed on standard input, one per line, printing each reply.
 *
 * <pre>
 * java -cp ... examples.nimbus.NimbusExample address=127.0.0.1 [port=23000] [metadataPort=23100]
 *      [contact=127.0.0.2:23000] [key=value ...] ["createks ks1" "createcoll ks1 c1" ...]
 * </pre>
 *
 * Arguments of the form key=value (no spaces) are settings; every other argument is one request
 * (see NimbusClient). Several nodes on one machine use different 127.0.0.x addresses with the same
 * ports, because the metadata gossip reaches a neighbour on its address and this node's port.
 * Data is kept under ./storage of the working directory.
 */
public class NimbusExample {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.setProperty("address", "127.0.0.1");
        props.setProperty("port", "23000");
        props.setProperty("metadataPort", "23100");
        props.setProperty("NimbusConfig.policies.persistencyPolicy", "INSTANT");
        List<String> commands = new ArrayList<>();
        for (String arg : args) {
            if (arg.matches("[A-Za-z][A-Za-z0-9_.]*=\\S*")) {
                String[] kv = arg.split("=", 2);
                props.setProperty(kv[0], kv[1]);
            } else {
                commands.add(arg);
            }
        }
        String address = props.getProperty("address");
        int port = Integer.parseInt(props.getProperty("port"));
        props.setProperty("NimbusMetadata.channel.port", props.getProperty("metadataPort"));
        props.setProperty("NimbusMetadata.channel.address", address);
        props.setProperty(HyParView.PAR_CONTACT, props.getProperty("contact", "none"));

        Peer myself = peer(address, port);

        Babel babel = Babel.getInstance();
        HyParView membership = new HyParView("channel", props, myself);
        Nimbus nimbus = new Nimbus(myself, props);
        PartialMetadataGossip metadata = new PartialMetadataGossip(props, myself);
        PartialOverlays overlays = new PartialOverlays(props, myself);
        NimbusDeltaReplicationCore core = new NimbusDeltaReplicationCore(props, myself);
        NimbusClient client = new NimbusClient(myself, commands, Long.parseLong(props.getProperty("replyTimeout", "10000")));

        babel.registerProtocol(membership);
        babel.registerProtocol(nimbus);
        babel.registerProtocol(metadata);
        babel.registerProtocol(overlays);
        babel.registerProtocol(core);
        babel.registerProtocol(client);

        nimbus.init(props);
        metadata.init(props);
        overlays.init(props);
        core.init(props);
        client.init(props);
        // Last, so the protocols that share its channel have subscribed to ChannelAvailableNotification
        membership.init(props);

        babel.start();
        System.out.println("STARTED " + address + ":" + port);
        client.run();
    }

    /**
     * The identity of the node listening on address:port. Its id is derived from both, so a node
     * keeps it across restarts and every node names it alike.
     */
    static Peer peer(String address, int port) throws Exception {
        UUID id = UUID.nameUUIDFromBytes((address + ":" + port).getBytes(StandardCharsets.UTF_8));
        return new Peer(InetAddress.getByName(address), port, id);
    }
}
