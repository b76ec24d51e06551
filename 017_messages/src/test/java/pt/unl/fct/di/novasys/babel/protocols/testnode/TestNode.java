/*
 * Entry point of a node JVM. main loads the key=value arguments as properties. It builds HyParView
 * on babel.port, the plain or adaptive eager-push broadcast on babel.port+1, optional AntiEntropy
 * and this driver. Every protocol is registered before any is initialised, and Babel is started
 * before STARTED is printed. The driver turns membership, delivery, reconfiguration and field
 * replies into prefixed stdout lines, which NodeProcess parses. It then feeds each non-blank stdin
 * line to command until stdin ends, and exits with status 0.
 */
package pt.unl.fct.di.novasys.babel.protocols.testnode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.ReconfigurationSucceeded;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsReply;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsRequest;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.Reconfigure;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.antientropy.AntiEntropy;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.AdaptiveEagerPushGossipBroadcast;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.EagerPushGossipBroadcast;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.HyParView;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * One node of the multi-node tests, run in its own JVM (the Babel singleton allows one protocol
 * per id): HyParView on babel.port, (Adaptive)EagerPushGossipBroadcast on babel.port+1, optionally
 * AntiEntropy on HyParView's channel, and this driver. Arguments are key=value settings. The driver
 * prints membership events and deliveries on stdout and reads commands on stdin:
 * "bcast TEXT", "reconf FIELD INT", "fields".
 */
public class TestNode extends GenericProtocol {

    /**
     * Id under which the driver registers with Babel; it is also put into each BroadcastRequest it
     * sends.
     */
    static final short PROTO_ID = 9400;

    /**
     * Host placed into each BroadcastRequest, which is the gossip address rather than the
     * HyParView address.
     */
    private final Host gossipHost;
    private final short bcastId;

    TestNode(Host gossipHost, short bcastId) throws HandlerRegistrationException {
        super("TestNode", PROTO_ID);
        this.gossipHost = gossipHost;
        this.bcastId = bcastId;
        // Each subscription pairs a numeric id with the type its handler takes. The UP, DOWN and
        // DELIVER prefixes are what NodeProcess.neighbours and the tests' count calls look for.
        subscribeNotification((short) 401, (NeighborUp n, short p) -> out("UP " + n.getPeer()));
        subscribeNotification((short) 402, (NeighborDown n, short p) -> out("DOWN " + n.getPeer()));
        subscribeNotification((short) 501, (BroadcastDelivery d, short p) ->
                out("DELIVER " + new String(d.getPayload(), StandardCharsets.UTF_8)));
        subscribeNotification((short) 702, (ReconfigurationSucceeded n, short p) -> out("RECONFIGURED " + n));
        registerReplyHandler((short) 706, (GetAdaptiveFieldsReply r, short p) -> out("FIELDS " + r.getFields()));
    }

    @Override
    public void init(Properties props) {
    }

    /**
     * Static and synchronized so that lines from handlers and from main are never interleaved. The
     * flush makes each line reach the parent's reader right away.
     */
    private static synchronized void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private void command(String line) {
        // Splits at the first space only: "bcast hello world" gives the text "hello world". A verb
        // with no argument leaves parts[1] missing, and bcast or reconf then throw
        // ArrayIndexOutOfBoundsException.
        String[] parts = line.trim().split(" ", 2);
        switch (parts[0]) {
            case "bcast" -> sendRequest(new BroadcastRequest(gossipHost, parts[1].getBytes(StandardCharsets.UTF_8), PROTO_ID), bcastId);
            case "reconf" -> {
                String[] f = parts[1].split(" ");
                // "reconf fanout 3" becomes the map {fanout=3}. A non-numeric value throws
                // NumberFormatException from Integer.valueOf.
                sendRequest(new Reconfigure(Map.of(f[0], Integer.valueOf(f[1]))), bcastId);
            }
            case "fields" -> sendRequest(new GetAdaptiveFieldsRequest(), bcastId);
            default -> out("UNKNOWN " + line);
        }
    }

    public static void main(String[] args) throws Exception {
        // Set before any socket is created, so the loopback addresses the tests pass resolve as
        // IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
        Properties props = Babel.loadConfig(args, "none.conf");
        Host h = new Host(InetAddress.getByName(props.getProperty("babel.address")), Integer.parseInt(props.getProperty("babel.port")));
        // The gossip channel always listens one port above HyParView on the same address.
        Host gossipHost = new Host(h.getAddress(), h.getPort() + 1);
        boolean adaptive = Boolean.parseBoolean(props.getProperty("test.adaptive", "false"));
        boolean antiEntropy = Boolean.parseBoolean(props.getProperty("test.antientropy", "false"));

        Babel babel = Babel.getInstance();
        HyParView hyparview = new HyParView("channel.hyparview", props, h);
        GenericProtocol bcast = adaptive ? new AdaptiveEagerPushGossipBroadcast("channel.gossip", props, gossipHost)
                : new EagerPushGossipBroadcast("channel.gossip", props, gossipHost);
        AntiEntropy ae = antiEntropy ? new AntiEntropy(props, null) : null;
        // The driver sends its requests to whichever broadcast protocol was built, through that
        // protocol's id.
        TestNode driver = new TestNode(gossipHost, bcast.getProtoId());

        // All protocols are registered before any init runs, and babel.start comes only after
        // every init.
        babel.registerProtocol(hyparview);
        babel.registerProtocol(bcast);
        if (ae != null) babel.registerProtocol(ae);
        babel.registerProtocol(driver);
        hyparview.init(props);
        bcast.init(props);
        if (ae != null) ae.init(props);
        driver.init(props);
        babel.start();
        // Printed only after start returns, so a test waiting for STARTED knows that the node's
        // protocols are running.
        out("STARTED " + h);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Runs until stdin reaches end of stream, then the JVM exits with status 0.
        while ((line = in.readLine()) != null)
            if (!line.isBlank())
                driver.command(line);
        System.exit(0);
    }
}
