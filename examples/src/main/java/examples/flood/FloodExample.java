/*
 * Runs one flood broadcast node on an overlay and acts as its application: it prints each delivery
 * and each new neighbour, and, when given a text, asks the broadcast protocol for a single
 * broadcast after a delay. The constructor registers every handler, init arms the one-shot timer
 * only when there is a text, and the timer handler sends the request. main gives the broadcast
 * channel the node's address and the port of the second overlay host, unless those settings are
 * already present.
 */
package examples.flood;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import examples.overlay.Overlay;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.dii.novasys.babel.protocols.floodbcast.FloodBroadcast;

/**
 * One node of a flood broadcast (039) over HyParView. With broadcast=TEXT it asks FloodBroadcast to
 * broadcast TEXT after delay ms; every node prints "DELIVER origin TEXT" for each delivery, and
 * "UP neighbour" for each neighbour HyParView gives it.
 *
 * <pre>
 * java -cp ... examples.flood.FloodExample address=127.0.0.2 port=17000 HyParView.Contact=127.0.0.1:17000
 *      [broadcast=TEXT] [delay=3000] [FloodBroadcast.DeliveredTimeout=600000] [time=ms]
 * </pre>
 */
public class FloodExample extends GenericProtocol {

    public static final short PROTO_ID = 7003;

    private final String text;

    public FloodExample(Host myself, String text) throws HandlerRegistrationException {
        super("FloodExample", PROTO_ID);
        this.text = text;
        // Payload bytes are decoded as UTF-8, which matches how the timer handler encodes the
        // text.
        subscribeNotification(BroadcastDelivery.NOTIFICATION_ID, (BroadcastDelivery d, short from) ->
                System.out.println("DELIVER " + d.getSender() + " " + new String(d.getPayload(), StandardCharsets.UTF_8)));
        subscribeNotification((short) 401, (NeighborUp n, short from) -> System.out.println("UP " + n.getPeer()));
        registerTimerHandler(BroadcastTimer.ID, (BroadcastTimer t, long id) ->
                sendRequest(new BroadcastRequest(myself, text.getBytes(StandardCharsets.UTF_8), PROTO_ID), FloodBroadcast.PROTOCOL_ID));
    }

    @Override
    public void init(Properties props) {
        // Without broadcast=TEXT the node only listens. The delay defaults to 3000 ms, and a
        // non-numeric delay throws NumberFormatException from init.
        if (text != null)
            setupTimer(new BroadcastTimer(), Long.parseLong(props.getProperty("delay", "3000")));
    }

    static class BroadcastTimer extends ProtoTimer {
        static final short ID = 7003;

        BroadcastTimer() {
            super(ID);
        }

        @Override
        public ProtoTimer clone() {
            return this;
        }
    }

    public static void main(String[] args) throws Exception {
        Properties p = Overlay.settings(args);
        Host flood = Overlay.host(p, 1);
        // putIfAbsent keeps any channel address or port given on the command line. Otherwise the
        // channel binds to the node's address and the port of host index 1.
        p.putIfAbsent("FloodBroadcast.Channel.Address", p.getProperty("address"));
        p.putIfAbsent("FloodBroadcast.Channel.Port", "" + flood.getPort());
        Overlay.start(p, Overlay.membership(p), new FloodBroadcast("flood", p, flood),
                new FloodExample(flood, p.getProperty("broadcast")));
    }
}
