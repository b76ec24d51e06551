package examples.byzmetadata;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.crypto.PeerCryptoProfile;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ByzMetadata;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.client.ClientProtocol;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.server.ServerProtocol;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.MapStorageDB;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.EagerPushGossipBroadcast;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.HyParView;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.MultiHyParView;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Starts one ByzMetadata node and sends it the requests given on the command line.
 *
 * <pre>
 * java -cp ... examples.byzmetadata.ByzMetadataNode server|client address=IP [port=20100] [keys=DIR]
 *      [trusted=true] [ByzMetadata.TrustedHosts=IP:PORT,...] [HyParView.Contact=IP:PORT]
 *      [ByzMetadata.Client.Contacts=IP:PORT,...] [delay=1000] [other.Setting=value ...]
 *      [keyspace KS] [collection KS COLL] [op KS COLL TEXT] [drop KS COLL] [sample KS:COLL N] [wait MS] ...
 * </pre>
 *
 * A server runs HyParView (global membership, its TCP channel on address:port) with
 * EagerPushGossipBroadcast (on address:gossip.port, the same port on every node), MultiHyParView,
 * ServerProtocol and ByzMetadata. A client runs ClientProtocol (its channel on address:port) and
 * ByzMetadata. The key material comes from keys/: ca.pem, IP.key (PKCS#8 DER), IP.pem (certificate
 * with L=IP) and trusted/ (certificates of the trusted servers); byzmetadata/make-keys.sh makes it.
 */
public class ByzMetadataNode {

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !(args[0].equals("server") || args[0].equals("client"))) {
            System.err.println("Usage: ByzMetadataNode server|client key=value... [request args...]");
            System.exit(1);
        }
        boolean server = args[0].equals("server");
        List<String> settings = new ArrayList<>();
        List<String[]> actions = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            int n = ByzMetadataApp.arity(args[i]);
            if (args[i].contains("=")) {
                settings.add(args[i]);
            } else if (n > 0 && i + n < args.length) {
                actions.add(Arrays.copyOfRange(args, i, i + n + 1));
                i += n;
            } else {
                System.err.println("Unknown request: " + String.join(" ", Arrays.copyOfRange(args, i, args.length)));
                System.exit(1);
            }
        }

        Properties props = new Properties();
        props.setProperty("port", "20100");
        props.setProperty("keys", "keys");
        props.setProperty("trusted", "false");
        props.setProperty("delay", "1000");
        for (String s : settings) {
            String[] kv = s.split("=", 2);
            props.setProperty(kv[0], kv[1]);
        }
        String address = props.getProperty("address");
        if (address == null) {
            System.err.println("Missing address=<ip>");
            System.exit(1);
        }
        int port = Integer.parseInt(props.getProperty("port"));
        props.putIfAbsent("gossip.port", "" + (port + 1));
        Path keys = Path.of(props.getProperty("keys"));
        props.putIfAbsent("Crypto.PrivateKey", keys.resolve(address + ".key").toString());
        props.putIfAbsent("Crypto.Certificate", keys.resolve(address + ".pem").toString());
        props.putIfAbsent("Crypto.CACertificate", keys.resolve("ca.pem").toString());
        props.putIfAbsent("ByzMetadata.TrustedCertificates", keys.resolve("trusted").toString());
        props.putIfAbsent("ByzMetadata.DB.Path", "byz-" + address + "-" + port + ".db");
        if (!props.containsKey("ByzMetadata.TrustedHosts")) {
            System.err.println("Missing ByzMetadata.TrustedHosts=<ip:port>,...");
            System.exit(1);
        }

        Host myself = new Host(InetAddress.getByName(address), port);
        PeerCryptoProfile profile = new PeerCryptoProfile(myself, props);
        Babel babel = Babel.getInstance();
        long delay = Long.parseLong(props.getProperty("delay"));
        List<pt.unl.fct.di.novasys.babel.core.GenericProtocol> protocols = new ArrayList<>();

        if (server) {
            HyParView hyParView = new HyParView("hyparview", props, myself);
            EagerPushGossipBroadcast gossip = new EagerPushGossipBroadcast("gossip", props,
                    new Host(myself.getAddress(), Integer.parseInt(props.getProperty("gossip.port"))));
            GlobalServices global = new GlobalServices(HyParView.PROTOCOL_ID, EagerPushGossipBroadcast.PROTOCOL_ID);
            MultiHyParView multiHyParView = new MultiHyParView(props, profile, GlobalServices.PROTOCOL_ID);
            ServerProtocol serverProtocol = new ServerProtocol(props, profile, MultiHyParView.PROTOCOL_ID,
                    HyParView.PROTOCOL_ID, ByzMetadata.PROTOCOL_ID);
            ByzMetadata byzMetadata = new ByzMetadata(props, profile, ServerProtocol.PROTOCOL_ID,
                    Boolean.parseBoolean(props.getProperty("trusted")));
            ByzMetadataApp app = new ByzMetadataApp(actions, delay, null);
            protocols.addAll(List.of(hyParView, gossip, global, multiHyParView, serverProtocol, byzMetadata, app));
        } else {
            props.putIfAbsent("ByzMetadata.Client.Channel.Address", address);
            props.putIfAbsent("ByzMetadata.Client.Channel.Port", "" + port);
            ClientProtocol clientProtocol = new ClientProtocol(props, profile, ByzMetadata.PROTOCOL_ID);
            ByzMetadata byzMetadata = new ByzMetadata(props, profile, ClientProtocol.PROTOCOL_ID, false);
            // The client protocol's channel is the first (id 0) channel of this process; ByzMetadata
            // learns it from this announcement, as a server's protocols learn HyParView's.
            ByzMetadataApp app = new ByzMetadataApp(actions, delay,
                    ByzMetadataApp.clientChannel(ClientProtocol.PROTOCOL_ID, ClientProtocol.PROTOCOL_NAME, 0, myself));
            protocols.addAll(List.of(clientProtocol, byzMetadata, app));
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> MapStorageDB.getInstance().close()));
        for (var p : protocols)
            babel.registerProtocol(p);
        for (var p : protocols)
            p.init(props);
        babel.start();
        System.out.println("NODE " + args[0] + " " + myself);
    }
}
