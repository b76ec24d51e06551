/*
 * Estimates the overlay size with random tours. On each timer tick a token leaves this node
 * towards a random neighbor, and each node that receives it forwards it to another random
 * neighbor, after updating it with the previous hop and its own degree. When the token returns to
 * its source, the counter times the local degree gives one estimate. The last numberOfRuns
 * estimates are kept in a circular queue, and once it is full their average is published as an
 * OverlaySize notification. The protocol either owns a TCP channel or waits for another protocol
 * to share one; message, neighbor and channel handlers are registered only once a channel id is
 * known.
 */
package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.RandomTour;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.OverlaySize;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.handlers.MessageFailedHandler;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.RandomTour.messages.RandomTourMessage;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.RandomTour.timers.RandomTourTimer;
import pt.unl.fct.di.novasys.channel.tcp.TCPChannel;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

public class RandomTour extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(RandomTour.class);
    private static final String LOGGER_SINGLE_ESTIMATION_TAG = "SINGLE_ESTIMATION";
    private static final String LOGGER_AVERAGE_ESTIMATION_TAG = "AVERAGE_ESTIMATION";
    private static final String LOGGER_MISSING_ESTIMATIONS_TAG = "MISSING_ESTIMATIONS";
    private static final String LOGGER_STARTING_TOUR_TAG = "STARTING_TOUR";

    public static final short PROTOCOL_ID = 2398;
    public static final String PROTOCOL_NAME = "RandomTour";

    public static final String PAR_CHANNEL_ADDRESS = "RandomTour.Channel.Address";
    public static final String PAR_CHANNEL_PORT = "RandomTour.Channel.Port";
    public static final String PAR_ESTIMATION_TIMEOUT = "RandomTour.EstimationTimeout";
    public static final String PAR_NUMBER_OF_RUNS = "RandomTour.NumberOfRuns";


    /**
     * Neighbor hosts are rebuilt from the peer's address and this port, so neighbors are expected
     * to listen for this protocol on the same port as this node.
     */
    public int networkPort;
    protected int channelId;
    protected Host myself;
    /**
     * True when this protocol created its own channel and must open and close connections itself;
     * false when it uses a shared channel.
     */
    private boolean managingChannel;
    /**
     * Milliseconds; used both as the first delay and as the period of the tour timer (default
     * 300000, i.e. 5 minutes).
     */
    private final int estimationTimeout;

    private final Random random;

    /**
     * Hosts for which a connection was requested but no OutConnectionUp has arrived yet; they are
     * not used as tour destinations.
     */
    private Set<Host> pending;
    /**
     * Hosts to which tours are sent and forwarded.
     */
    private Set<Host> connectedNeighbors;

    /**
     * Sliding window of the latest estimates; once at capacity, each add evicts the oldest entry.
     */
    private final CircularFifoQueue<Integer> estimations;


    public RandomTour(Properties properties, Host myself) throws HandlerRegistrationException, IOException {
        super(RandomTour.PROTOCOL_NAME, RandomTour.PROTOCOL_ID);
        this.myself = myself;
        this.estimationTimeout = Integer.parseInt(properties.getProperty(PAR_ESTIMATION_TIMEOUT, "300000"));
        this.pending = new HashSet<>();
        this.connectedNeighbors = new HashSet<>();
        int numberOfRuns = Integer.parseInt(properties.getProperty(PAR_NUMBER_OF_RUNS, "10"));
        this.estimations = new CircularFifoQueue<>(numberOfRuns);

        random = new Random();
        String address = null;
        String port = null;


        // Explicit address and port properties take precedence over the given host; myself is only
        // built from them when it was null.
        if(properties.containsKey(PAR_CHANNEL_ADDRESS) && properties.containsKey(PAR_CHANNEL_PORT)) {
            address = properties.getProperty(PAR_CHANNEL_ADDRESS);
            port = properties.getProperty(PAR_CHANNEL_PORT);
            // The port is parsed as an int, so the whole valid port range is accepted.
            networkPort = Integer.parseInt(port);
            if(myself == null) this.myself = new Host(InetAddress.getByName(address), networkPort);
        }else if(myself != null) {
            address = myself.getAddress().getHostAddress();
            networkPort = myself.getPort();
            port = networkPort + "";
        }

        // -1 marks "no channel yet"; uponChannelAvailableNotifiction checks this to accept only
        // the first shared channel.
        this.channelId = -1;

        if(address != null && port != null) {
            managingChannel = true;

            Properties channelProps = new Properties();
            channelProps.setProperty(TCPChannel.ADDRESS_KEY, address);
            channelProps.setProperty(TCPChannel.PORT_KEY, port);

            this.channelId = createChannel(TCPChannel.NAME, channelProps);

            // With its own channel, all handlers can be registered immediately.
            this.setDefaultChannel(channelId);

            subscribeNotifitcations();
            registerChannelEvents();
            registerMessages();
        } else {
            managingChannel = false;
            // Wait for another protocol to share its channel (ChannelAvailableNotification)
            subscribeNotification((short) 1, this::uponChannelAvailableNotifiction);
        }

        // RandomTourTimer
        registerTimerHandler((short) 2401, this::uponRandomTourTimer);


    }

    @Override
    public void init(Properties props) {
        // The log shows the delay in whole seconds, because of integer division.
        logger.debug("Starting {} protocol within {} seconds", PROTOCOL_NAME, (estimationTimeout / 1000));

        // Periodically start a new random tour
        setupPeriodicTimer(RandomTourTimer.getInstance(), estimationTimeout, estimationTimeout);
    }

    /* --------------------------------- Messages --------------------------------------- */

    private void uponRandomTourMessageFailedSend(RandomTourMessage message, Host to, short sourceProto, Throwable e, int channelId) {
        logger.debug("Failed to send RandomTourMessage issued by " + message.getSource() + " to " + to + " due to: " + e.getMessage());

        // A failed send is retried towards a random connected neighbor other than the last hop,
        // unchanged. It falls back to the last hop only if that hop is still connected, and is
        // dropped otherwise.
        Set<Host> destinations = new HashSet<>(connectedNeighbors);
        destinations.remove(message.getLastHop());

        Host dest = connectedNeighbors.contains(message.getLastHop()) ? message.getLastHop() : null;

        if (destinations.size() > 0) {
            dest = destinations.toArray(new Host[destinations.size()])[random.nextInt(destinations.size())];
        }

        if (dest != null)
            sendMessage(message, dest);
    }

    private void uponRandomTourMessage(RandomTourMessage message, Host from, short sourceProto, int channelId) {

        logger.trace("Received RandomTourMessage from {}",from);

        // A tour arriving at a node with no connected neighbors is dropped, even at its source, so
        // no estimate is produced for it.
        if(connectedNeighbors.isEmpty()) {
            logger.debug("No neighbors to forward the message to...");
            return;
        }

        // Not back at the source: forward to a random neighbor other than the sender. If the
        // sender is the only neighbor, the token goes back to it.
        if(!message.getSource().equals(myself)) {
            logger.debug("Set counter to {}",message.getCounter());
            Set<Host> destinations = new HashSet<>(connectedNeighbors);
            destinations.remove(from);
            Host dest = from;
            if (destinations.size() > 0) {
                // Indexing the array with nextInt(size) gives each candidate the same chance.
                dest = destinations.toArray(new Host[destinations.size()])[random.nextInt(destinations.size())];
            }

            sendMessage(message.updateMessage(from, connectedNeighbors.size()), dest);
        } else {
            logger.trace("Message returned to source");
            // Estimate is the returned counter times this node's degree, e.g. counter 25 with 4
            // neighbors gives 100.
            double estimation = message.getCounter() * connectedNeighbors.size();
            logger.info("{} {}", LOGGER_SINGLE_ESTIMATION_TAG, estimation);

            // The cast truncates any fraction before storing.
            estimations.add((int) estimation);
            // Nothing is published until the window fills. After that, every returning tour
            // publishes a new average over the latest numberOfRuns estimates, e.g. ten estimates
            // summing to 1004 publish round(100.4) = 100.
            if (estimations.isAtFullCapacity()) {
                double average = 0;
                for (int est : estimations)
                    average += (double) est;

                average /= estimations.size();
                logger.debug("{} {}", LOGGER_AVERAGE_ESTIMATION_TAG, average);
                triggerNotification(new OverlaySize(myself, Math.round(average)));

            } else {
                logger.debug("Waiting for more estimations. Only got {} out of {} required.",estimations.size(), estimations.maxSize());
                logger.debug("{} {}", LOGGER_MISSING_ESTIMATIONS_TAG, estimations.maxSize() - estimations.size());
            }
        }
    }


    /* --------------------------------- Notifications --------------------------------------- */

    private void uponNeighborUp(NeighborUp up, short protoID) {
        // With its own channel, a new neighbor only becomes usable after its outgoing connection
        // comes up; with a shared channel it is usable immediately.
        Host h = new Host(up.getPeer().getAddress(), networkPort);
        if(managingChannel) {
            if(connectedNeighbors.contains(h))
                return;
            // add returns false for a host already pending, so a connection is opened only once
            // per host.
            if(pending.add(h))
                openConnection(h);
        } else {
            connectedNeighbors.add(h);
        }

    }

    private void uponNeighborDown(NeighborDown down, short protoID) {
        Host h = new Host(down.getPeer().getAddress(), networkPort);

        if (managingChannel) {
            // A host is closed whether it was connected or still pending; an unknown host is
            // ignored.
            if (connectedNeighbors.remove(h))
                closeConnection(h);
            else if (pending.remove(h))
                closeConnection(h);
        } else {
            connectedNeighbors.remove(h);
        }

    }

    private void uponChannelAvailableNotifiction(ChannelAvailableNotification event, short protoID) {
        // Only the first announced channel is adopted. The listen address and port come from the
        // sharing protocol, and the subscription is dropped afterwards so later announcements are
        // ignored.
        if(this.channelId == -1) {
            logger.debug("A channel became available from protocol {}", event.getProtoSourceName());
            myself = event.getChannelListenData();
            networkPort = myself.getPort();
            this.channelId = event.getChannelID();
            registerSharedChannel(channelId);
            try {
                subscribeNotifitcations();
                registerChannelEvents();
                registerMessages();
            } catch (HandlerRegistrationException e) {
                e.printStackTrace();
                // Failing to register handlers on the shared channel terminates the process.
                System.exit(-1);
            }
            unsubscribeNotification((short) 1);
        }
    }



    /* --------------------------------- Timer --------------------------------------- */

    private void uponRandomTourTimer(RandomTourTimer timer, long timerId) {
        // Without neighbors the tick is skipped. Each tick starts a fresh token with counter 1 and
        // this node as source, and earlier tours are not tracked, so several may be in flight at
        // once.
        if(connectedNeighbors.size() > 0) {
            logger.debug(LOGGER_STARTING_TOUR_TAG);
            // skip(nextInt(size)).findFirst() picks a uniformly random element of the set; get
            // cannot fail since the set is non-empty.
            Host next = connectedNeighbors.stream().skip(random.nextInt(connectedNeighbors.size())).findFirst().get();
            RandomTourMessage message = new RandomTourMessage(myself, 1);
            sendMessage(message, next);
        }
    }

    /* --------------------------------- TCPChannel Events ---------------------------- */
    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        // A known neighbor whose outgoing connection dropped goes back to pending and is
        // reconnected at once. Hosts that were removed by NeighborDown are not retried.
        if(connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    /**
     * Same handling as a dropped connection: known hosts are retried indefinitely until a
     * NeighborDown removes them.
     */
    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        // A pending host becomes a tour destination here. A connection to a host that is neither
        // pending nor connected (for example, removed by NeighborDown meanwhile) is closed.
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            pending.remove(h);
            connectedNeighbors.add(h);
        } else {
            closeConnection(h);
        }
    }

    /**
     * Incoming connections are only logged; the neighbor set depends on outgoing connections
     * alone.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    /* --------------------------------- Auxiliar ------------------------------------- */
	private void registerMessages() throws HandlerRegistrationException {
		// RandomTourMessage
		registerMessageHandler(channelId, (short) 2399,
				this::uponRandomTourMessage,
				(MessageFailedHandler<RandomTourMessage>) this::uponRandomTourMessageFailedSend);

		// The serializer must be registered under the same message id, 2399, as the handler above,
		// on the same channel.
		registerMessageSerializer(channelId, (short) 2399, RandomTourMessage.serializer);
	}

    /**
     * In the shared-channel case these subscriptions start only after a channel is adopted, so
     * neighbor changes announced before that are not seen.
     */
    private void subscribeNotifitcations() throws HandlerRegistrationException {
        // NeighborUp
        subscribeNotification((short) 401, this::uponNeighborUp);
        // NeighborDown
        subscribeNotification((short) 402, this::uponNeighborDown);
    }

    /**
     * Handlers are bound to channelId, so this must run only after the field holds the created or
     * shared channel id.
     */
    private void registerChannelEvents() throws HandlerRegistrationException {
        registerChannelEventHandler(channelId, OutConnectionDown.EVENT_ID, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, OutConnectionFailed.EVENT_ID, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, OutConnectionUp.EVENT_ID, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, InConnectionUp.EVENT_ID, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, InConnectionDown.EVENT_ID, this::uponInConnectionDown);
    }
}
