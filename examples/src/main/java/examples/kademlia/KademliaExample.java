package examples.kademlia;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.Kademlia;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Starts one Kademlia node and a client that sends the requests given on the command line.
 *
 * <pre>
 * java -cp ... examples.kademlia.KademliaExample port=21000 [address=127.0.0.1]
 *      [Kademlia.Contact=127.0.0.1:21000] [Kademlia.k=20] [Kademlia.alpha=3] [delay=1000]
 *      [store KEY VALUE] [get KEY] [node KEY] ...
 * </pre>
 *
 * Arguments with '=' are settings; the rest are requests. The node id is the SHA-1 of
 * "address:port". The node keeps serving until the process is stopped.
 */
public class KademliaExample {

    public static void main(String[] args) throws Exception {
        List<String> settings = new ArrayList<>();
        List<String[]> actions = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].contains("=")) {
                settings.add(args[i]);
            } else if (args[i].equals("store") && i + 2 < args.length) {
                actions.add(new String[] { args[i], args[i + 1], args[i + 2] });
                i += 2;
            } else if ((args[i].equals("get") || args[i].equals("node")) && i + 1 < args.length) {
                actions.add(new String[] { args[i], args[i + 1] });
                i += 1;
            } else {
                System.err.println("Unknown request: " + String.join(" ", Arrays.copyOfRange(args, i, args.length)));
                System.exit(1);
            }
        }

        Properties props = new Properties();
        props.setProperty(Kademlia.PAR_K, "20");
        props.setProperty(Kademlia.PAR_ALPHA, "3");
        props.setProperty("address", "127.0.0.1");
        props.setProperty("delay", "1000");
        for (String s : settings) {
            String[] kv = s.split("=", 2);
            props.setProperty(kv[0], kv[1]);
        }
        if (!props.containsKey("port")) {
            System.err.println("Missing port=<port>");
            System.exit(1);
        }

        Host myself = new Host(InetAddress.getByName(props.getProperty("address")), Integer.parseInt(props.getProperty("port")));
        BigInteger nodeId = sha1(props.getProperty("address") + ":" + props.getProperty("port"));

        Babel babel = Babel.getInstance();
        Kademlia kademlia = new Kademlia("kademlia", props, myself, nodeId);
        KademliaClient client = new KademliaClient(actions, Long.parseLong(props.getProperty("delay")));

        babel.registerProtocol(kademlia);
        babel.registerProtocol(client);
        kademlia.init(props);
        client.init(props);
        babel.start();
        System.out.println("NODE " + nodeId.toString(16) + " " + myself);
    }

    /** 160-bit id of a string: its SHA-1 as a non-negative number. */
    static BigInteger sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return new BigInteger(1, md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
