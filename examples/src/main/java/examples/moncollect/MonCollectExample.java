package examples.moncollect;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

import examples.overlay.Overlay;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.MonCollect;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.notifications.CollectDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.notifications.CollectNotification;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.notifications.ReceiveAggregatedDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.requests.AggregateDataRequest;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.requests.MonitorDataRequest;
import pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.requests.MonitorRequest;

/**
 * One node of MON-Collect (020) over HyParView, with the monitor protocol MON-Collect asks for
 * data: a node's data is the line data=TEXT (default: its address), and aggregating takes the
 * sorted union of the lines collected from a node and its subtree. On the root (Overlord=true),
 * monitor=ms sends a MonitorRequest every ms and each result is printed as "COLLECTED line;line;...".
 *
 * <pre>
 * java -cp ... examples.moncollect.MonCollectExample address=127.0.0.1 port=17000 Overlord=true monitor=3000
 * java -cp ... examples.moncollect.MonCollectExample address=127.0.0.2 port=17000 HyParView.Contact=127.0.0.1:17000
 *      [data=TEXT] [MON-Collect.timeout=10000] [time=ms]
 * </pre>
 * MON-Collect listens on port+1 unless MON-Collect.Channel.port says otherwise.
 */
public class MonCollectExample extends GenericProtocol {

    public static final short PROTO_ID = 7004;

    private final String data;

    public MonCollectExample(String data) throws HandlerRegistrationException {
        super("MonCollectMonitor", PROTO_ID);
        this.data = data;
        registerRequestHandler(MonitorDataRequest.REQUEST_ID, (MonitorDataRequest r, short from) ->
                triggerNotification(new CollectDataNotification(this.data.getBytes(StandardCharsets.UTF_8))));
        registerRequestHandler(AggregateDataRequest.REQUEST_ID, this::aggregate);
        subscribeNotification(CollectNotification.NOTIFICATION_ID, (CollectNotification n, short from) ->
                System.out.println("COLLECTED " + new String(n.getData(), StandardCharsets.UTF_8).replace('\n', ';')));
        registerTimerHandler(MonitorTimer.ID, (MonitorTimer t, long id) -> sendRequest(new MonitorRequest(), MonCollect.PROTO_ID));
    }

    private void aggregate(AggregateDataRequest r, short from) {
        TreeSet<String> lines = new TreeSet<>();
        for (byte[] d : r.getData())
            for (String l : new String(d, StandardCharsets.UTF_8).split("\n"))
                if (!l.isEmpty())
                    lines.add(l);
        triggerNotification(new ReceiveAggregatedDataNotification(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void init(Properties props) {
        if (props.containsKey("monitor")) {
            long period = Long.parseLong(props.getProperty("monitor"));
            setupPeriodicTimer(new MonitorTimer(), period, period);
        }
    }

    static class MonitorTimer extends ProtoTimer {
        static final short ID = 7004;

        MonitorTimer() {
            super(ID);
        }

        @Override
        public ProtoTimer clone() {
            return this;
        }
    }

    public static void main(String[] args) throws Exception {
        Properties p = Overlay.settings(args);
        p.putIfAbsent(MonCollect.MON_COLLECT_PORT, "" + Overlay.host(p, 1).getPort());
        Overlay.start(p, Overlay.membership(p), new MonCollect(Overlay.host(p, 0), PROTO_ID),
                new MonCollectExample(p.getProperty("data", p.getProperty("address"))));
    }
}
