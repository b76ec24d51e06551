/*
 * Estimates the number of nodes in the overlay by extrema propagation. Each node fills a vector
 * with exponential random values. In every round it sends its vector to all connected neighbors,
 * waits until each has replied or gone away, and then takes the pointwise minimum of its vector
 * and the replies. After `terminationThreshold` consecutive rounds with no change, the node is
 * converged, and a periodic timer announces `round((k-1)/sum)` as an `OverlaySize` notification.
 * The constructor either creates its own TCP channel or waits for another protocol to share one.
 * `init` must then run to fill the vector and schedule the first round after 60000 ms.
 */
package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.ExtremaPropagation;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.OverlaySize;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.ExtremaPropagation.messages.AggregatedMinimumsReply;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.ExtremaPropagation.messages.BroadcastAggregatedMinimums;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.ExtremaPropagation.timers.AnnounceOverlaySizeTimer;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.ExtremaPropagation.timers.ConvergenceTimeoutTimer;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

public class ExtremaPropagation extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(ExtremaPropagation.class);

    public static final short PROTOCOL_ID = 2528;
    public static final String PROTOCOL_NAME = "ExtremaPropagation";

    public static final String PAR_CHANNEL_ADDRESS = "ExtremaPropagation.Channel.Address";
    public static final String PAR_CHANNEL_PORT = "ExtremaPropagation.Channel.Port";
    public static final String PAR_AGGREGATED_MINIMUMS = "ExtremaPropagation.AggregatedMinimums";
    /**
     * Number of values per vector; the size estimate puts this count minus one in its numerator.
     */
    public static final String PAR_AGGREGATED_MINIMUMS_DEFAULT = "98";
    public static final String PAR_TERMINATION_THRESHOLD = "ExtremaPropagation.TerminationThreshold";
    /**
     * Number of consecutive unchanged rounds a node needs before it counts as converged.
     */
    public static final String PAR_TERMINATION_VALUE_DEFAULT = "5";
    public static final String PAR_CONVERGENCE_TIMEOUT = "ExtremaPropagation.ConvergenceTimeout";
    /**
     * Passed as the delay of the convergence timeout timer; 180000 is three minutes in
     * milliseconds.
     */
    public static final String PAR_CONVERGENCE_TIMEOUT_DEFAULT = "180000";

    /**
     * Neighbor hosts are rebuilt with this port, not with the port carried by the membership
     * notification.
     */
    public int networkPort;
    protected int channelId;
    protected Host myself;

    /**
     * True when this protocol created the TCP channel itself; it decides whether neighbors go
     * through `pending`/`openConnection` or straight into `connectedNeighbors`.
     */
    private boolean managingChannel;

    /**
     * The local vector, changed in place by `doPointWiseMin` and passed directly into outgoing
     * messages.
     */
    private final List<Double> aggregatedMinimums;
    /**
     * Vectors received as replies in the current round; they are merged only once every awaited
     * reply is in, and cleared when a new round starts.
     */
    private final List<List<Double>> storedReplies;
    private final int aggregatedMinimumsSize;
    private boolean converged;
    private boolean announceTimerIsSet;

    /**
     * Consecutive rounds without change, capped at `terminationThreshold`; any new information
     * resets it to 0.
     */
    private int nonews;

    private int terminationThreshold;

    private int convergenceTimeout;

    /**
     * Holds -1 while no convergence timeout is pending.
     */
    private long convergenceTimerId;

    /**
     * `nextExponential` draws exponential values with rate 1.
     */
    private final Random random;


    // Connections Management
    private Set<Host> pending;
    /**
     * Hosts whose outgoing connection is up; broadcasts go only to these. `pending` holds hosts
     * whose connection was opened but is not yet up.
     */
    private Set<Host> connectedNeighbors;
    /**
     * Neighbors sent this round's vector that have not replied yet; the round completes when this
     * set empties.
     */
    private Set<Host> missingReplies;

    public ExtremaPropagation(Properties properties, Host myself) throws HandlerRegistrationException, IOException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.myself = myself;
        // A non-numeric property value makes `parseInt` throw `NumberFormatException`, and
        // construction fails.
        terminationThreshold = Integer.parseInt(properties.getProperty(PAR_TERMINATION_THRESHOLD, PAR_TERMINATION_VALUE_DEFAULT));
        convergenceTimeout = Integer.parseInt(properties.getProperty(PAR_CONVERGENCE_TIMEOUT, PAR_CONVERGENCE_TIMEOUT_DEFAULT));
        convergenceTimerId = -1;

        // This only sets the capacity; the list stays empty until `init` fills it.
        aggregatedMinimumsSize = Integer.parseInt(properties.getProperty(PAR_AGGREGATED_MINIMUMS, PAR_AGGREGATED_MINIMUMS_DEFAULT));
        aggregatedMinimums = new ArrayList<>(aggregatedMinimumsSize);
        storedReplies = new LinkedList<>();

        converged = false;
        announceTimerIsSet = false;

        nonews = 0;

        // Connections Management
        pending = new HashSet<>();
        connectedNeighbors = new HashSet<>();
        missingReplies = new HashSet<>();

        random = new SecureRandom();

        String address = null;
        String port = null;
        // Explicit address and port properties take precedence. A `Host` passed in is only
        // replaced when it is null, but the channel then binds to the property values.
        if (properties.containsKey(PAR_CHANNEL_ADDRESS) && properties.containsKey(PAR_CHANNEL_PORT)) {
            address = properties.getProperty(PAR_CHANNEL_ADDRESS);
            port = properties.getProperty(PAR_CHANNEL_PORT);
            // The port is parsed as an int, so the whole port range is accepted here.
            networkPort = Integer.parseInt(port);
            if(this.myself == null)
                this.myself = new Host(InetAddress.getByName(address), networkPort);
        } else if(this.myself != null) {
            //If I received a host already created (i.e., was passed as parameter)
            address = myself.getAddress().getHostAddress();
            networkPort = myself.getPort();
            port = "" + networkPort;
        }

        //Abstract tcp channel
        channelId = -1;
        // A channel is created only when both an address and a port were resolved by one of the
        // two branches above.
        if(!(address == null || port == null)) {
            managingChannel = true;
            //Create a properties object to setup channel-specific properties. See the channel description for more details.
            Properties channelProps = new Properties();
            channelProps.setProperty("address", address); //The address to bind to
            channelProps.setProperty("port", port); //The port to bind to
            channelId = createChannel("TCPChannel", channelProps); //Create the channel with the given properties
            setDefaultChannel(channelId);

            subscribeNotifitcations();
            registerChannelEvents();
            registerMessages();
        } else {
            //If no address/port is provided, assume another protocol will manage the channel.
            managingChannel = false;
            // The handler for id 1 expects a `ChannelAvailableNotification`. Message, event and
            // neighbor handlers are registered only once that channel arrives.
            subscribeNotification((short) 1, this::uponChannelAvailableNotifiction);
        }

    }


    @Override
    public void init(Properties props) throws HandlerRegistrationException{
        logger.debug("Starting ExtremaPropagation protocol");

        // Register specific timers
        registerTimers();
        // The handler for the first round is registered here, not in `registerTimers`, because
        // only `init` schedules it.
        registerTimerHandler(StartProtocolTimer.TimerCode, (timer, timerId) -> broadcastAggregation());

        // The vector is filled before the first broadcast, which fires 60000 ms later.
        for(int i = 0; i < aggregatedMinimumsSize; i++) {
            aggregatedMinimums.add(random.nextExponential());
        }

        // Start the first round after a delay
        setupTimer(new StartProtocolTimer(),60000);
    }

    /**
     * Sends the local vector to each connected neighbor and marks each as awaited in
     * `missingReplies`.
     */
    private void broadcastAggregation() {
        logger.trace("Broadcasting aggregated minimums: {}",aggregatedMinimums);

        for(Host h : connectedNeighbors) {
            logger.trace("Sending aggregated minimums to {}", h);
            sendMessage(new BroadcastAggregatedMinimums(myself, aggregatedMinimums), h);
            missingReplies.add(h);
        }
        // With nobody to wait on, no reply would start the next round, so schedule it here.
        if (missingReplies.isEmpty())
            setupTimer(new RoundAfterConvergeTimer(), 60000);
    }

    /**
     * The receiver merges the sender's vector first and then replies with the merged vector, so
     * the sender gets back values no larger than its own. The receiver's own round state is
     * untouched.
     */
    private void uponBroadcastAggregatedMinimums(BroadcastAggregatedMinimums message, Host from, short sourceProto, int channelId){
        logger.debug("Received BroadcastAggregatedMinimums from {}", from);
        doPointWiseMin(message.getMinimums());

        sendMessage(new AggregatedMinimumsReply(myself, aggregatedMinimums), from);
    }

    private void uponAggregatedMinimumsReply(AggregatedMinimumsReply message, Host from, short sourceProto, int channelId) {
        logger.debug("Received AggregatedMinimumsReply from {}", from);
        // Replies from hosts not awaited are ignored. This covers duplicates and late replies from
        // neighbors already dropped from the set.
        if (!missingReplies.remove(from)) {
            logger.debug("Received a reply from a node that was not expected. Ignoring.");
            return;
        }

        storedReplies.add(message.getMinimums());
        completeRoundIfDone();
    }

    /**
     * Called after each awaited reply and whenever an awaited neighbor disappears. It acts only
     * once nobody is left to wait on.
     */
    private void completeRoundIfDone() {
        if (missingReplies.isEmpty()) {
            logger.debug("Received all expected replies. Starting point wise minimums.");
            // A snapshot taken before merging, so that the check below can detect whether any
            // value changed this round.
            List<Double> old = new ArrayList<>(aggregatedMinimums);

            for (List<Double> reply : storedReplies) {
                doPointWiseMin(reply);
            }

            // `List.equals` compares element by element, so one smaller value anywhere counts as
            // new information.
            if (old.equals(aggregatedMinimums)) {
                // The cap keeps `nonews` at most equal to the threshold. With a threshold of 5,
                // the fifth unchanged round in a row sets `converged`.
                if (nonews < terminationThreshold) {
                    nonews++;
                }
                logger.debug("No changes on current round. Set nonews counter to {}.",nonews);
                if (nonews >= terminationThreshold) {
                    logger.debug("Has converged. Canceling convergence timer.");
                    converged = true;

                    // If timer on, cancel it
                    cancelTimer(convergenceTimerId);
                    convergenceTimerId = -1;

                    if(!announceTimerIsSet){
                        // A periodic announcement with no initial delay and a 60000 ms period. The
                        // flag makes sure only one such timer is ever started.
                        setupPeriodicTimer(new AnnounceOverlaySizeTimer(), 0, 60000);
                        announceTimerIsSet = true;
                    }

                    // Start another round after a delay
                    setupTimer(new RoundAfterConvergeTimer(), 60000);
                    // Returning here skips `startNewRound`, so rounds pause for 60000 ms after
                    // convergence instead of continuing at once.
                    return;
                }
            } else {
                logger.debug("New information from current round.");
                nonews = 0;
                converged = false;
            }
            // Not converged yet, so the next round starts right away with a cleared reply list.
            startNewRound();
        }
    }

    private long estimateOverlaySize() {
        logger.debug("Estimating overlay size based on aggregated minimums {}", aggregatedMinimums);
        double sum = 0;
        for(double d : aggregatedMinimums) {
            sum += d;
        }
        // With k values summing to s, this returns `round((k-1)/s)`. For example, k=98 and s=0.97
        // give `round(97/0.97)` = 100. The division is done in double.
        return Math.round((aggregatedMinimums.size() - 1) / sum);
    }

    private void doPointWiseMin(List<Double> received) {
        // A vector of the wrong length is dropped whole, while null entries inside a valid vector
        // are skipped one by one.
        if (received == null || received.size() != aggregatedMinimums.size()) {
            logger.debug("Ignoring minimums list with unexpected size.");
            return;
        }
        for (int i = 0; i < aggregatedMinimums.size(); i++) {
            Double value = received.get(i);
            if (value == null)
                continue;
            // Keeping the smaller value at each index makes merges order-independent and
            // repeatable with the same result.
            aggregatedMinimums.set(i, Math.min(aggregatedMinimums.get(i), value));
        }
    }

    private void uponAnnounceOverlaySizeTimer(AnnounceOverlaySizeTimer timer, long timerID){
        logger.debug("Trying to announce overlay size. Converged: {}", converged);
        // If it has converged, announce overlay size
        if (converged) {
            triggerNotification(new OverlaySize(myself, estimateOverlaySize()));
            nonews = 0;
            converged = false;
        } else {
            // The timeout starts only once. If convergence is not reached before it fires, the
            // current estimate is announced anyway.
            if (convergenceTimerId == -1) {
                convergenceTimerId = setupTimer(new ConvergenceTimeoutTimer(), convergenceTimeout);
                logger.debug("Not converged yet. Setting up convergence timer {}.", convergenceTimerId);
            }
        }
    }

    private void uponConvergenceTimeoutTimer(ConvergenceTimeoutTimer timer, long timerID) {
        logger.debug("Convergence timeout. Announcing overlay size.");
        triggerNotification(new OverlaySize(myself, estimateOverlaySize()));
        // Clearing the id lets the next unconverged announcement tick start a fresh timeout.
        convergenceTimerId = -1;
    }

    private void startNewRound(){
        logger.debug("Starting new round of broadcasts.");
        // Replies are cleared before broadcasting so that vectors from the previous round are not
        // merged again.
        storedReplies.clear();
        broadcastAggregation();
    }

    /**
     * Timer handler for `RoundAfterConvergeTimer`; it ignores the timer and its id.
     */
    private void startNewRound(RoundAfterConvergeTimer timer, long timerID) {
        startNewRound();
    }

    /* --------------------------------- Notifications ---------------------------------------- */

    private void uponNeighborUp(NeighborUp up, short protoID) {
        // The peer's address combined with this node's own port.
        Host h = new Host(up.getPeer().getAddress(), networkPort);
        if (managingChannel) {
            // A connection is opened only if the host is not connected already; `pending.add`
            // returns false for a host already pending, which prevents a second open.
            if(!connectedNeighbors.contains(h))
                if (pending.add(h))
                    openConnection(h);
        } else {
            // When another protocol owns the channel, a neighbor is usable at once, without
            // tracking connections.
            connectedNeighbors.add(h);
        }
    }

    private void uponNeighborDown(NeighborDown down, short protoID) {
        Host h = new Host(down.getPeer().getAddress(), networkPort);
        if (managingChannel) {
            if (connectedNeighbors.remove(h)) //First remove from connected. If present (returns true), then close connection.
                closeConnection(h);
            else if (pending.remove(h)) //If not in first set, try to remove from pending. If present close connection.
                closeConnection(h);
        } else {
            connectedNeighbors.remove(h);
        }
        // If the round was only waiting on this neighbor, removing it lets the round finish
        // without its reply.
        if (missingReplies.remove(h))
            completeRoundIfDone();
    }

    private void uponChannelAvailableNotifiction(ChannelAvailableNotification event, short protoID) {
        // Only the first channel notification is used; the unsubscribe below stops any later ones.
        if (channelId == -1) {
            logger.debug("A channel became available from protocol {}", event.getProtoSourceName());

            myself = event.getChannelListenData();
            networkPort = myself.getPort();
            channelId = event.getChannelID();

            registerSharedChannel(channelId);
            try {
                subscribeNotifitcations();
                registerChannelEvents();
                registerMessages();
            } catch (HandlerRegistrationException e) {
                e.printStackTrace();
                // Without handlers the protocol cannot run, so the process exits.
                System.exit(-1);
            }
            unsubscribeNotification((short) 1);
        }
    }


    /* --------------------------------- Channel Events ---------------------------------------- */

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        // Only tracked hosts are retried. The host moves back to `pending`, any reply still
        // awaited from it is dropped, and the connection is reopened.
        if (connectedNeighbors.contains(h)||pending.contains(h)) {
            connectedNeighbors.remove(h);
            if (missingReplies.remove(h))
                completeRoundIfDone();
            pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        if (connectedNeighbors.contains(h)||pending.contains(h)) {
            connectedNeighbors.remove(h);
            if (missingReplies.remove(h))
                completeRoundIfDone();
            pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        // A connection that came up for a host no longer wanted, for example one removed by
        // `NeighborDown`, is closed at once.
        if (!connectedNeighbors.contains(h) && !pending.contains(h)) {
            closeConnection(h);
            return;
        }
        pending.remove(h);
        connectedNeighbors.add(h);
    }

    /**
     * Incoming connections are only logged; neighbor state follows outgoing connections alone.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }


    /* --------------------------------- Registrations ---------------------------------------- */

    private void registerMessages() throws HandlerRegistrationException{
        // Ids 2555 and 2556 each register both a handler and a serializer, so sending and
        // receiving use the same id.
        registerMessageHandler(channelId, (short) 2555,
                (message, from, sourceProto, channel) ->
                        uponBroadcastAggregatedMinimums((BroadcastAggregatedMinimums) message, from, sourceProto, channel) );
        registerMessageSerializer(channelId, (short) 2555, BroadcastAggregatedMinimums.serializer);

        registerMessageHandler(channelId, (short) 2556,
                (message, from, sourceProto, channel) ->
                        uponAggregatedMinimumsReply((AggregatedMinimumsReply) message, from, sourceProto, channel) );
        registerMessageSerializer(channelId, (short) 2556, AggregatedMinimumsReply.serializer);

    }

    private void subscribeNotifitcations() throws HandlerRegistrationException {
        // The casts tie id 401 to `NeighborUp` and id 402 to `NeighborDown`.
        subscribeNotification((short) 401, (event, protoID) -> uponNeighborUp((NeighborUp) event, protoID));
        subscribeNotification((short) 402, (event, protoID) -> uponNeighborDown((NeighborDown) event, protoID));
    }

    private void registerChannelEvents() throws HandlerRegistrationException{
        // Each event id is bound to the TCP event type its handler casts to.
        registerChannelEventHandler(channelId, (short) 3, (event, channel) -> uponOutConnectionDown((OutConnectionDown) event, channel));
        registerChannelEventHandler(channelId, (short) 4, (event, channel) -> uponOutConnectionFailed((OutConnectionFailed) event, channel));
        registerChannelEventHandler(channelId, (short) 5, (event, channel) -> uponOutConnectionUp((OutConnectionUp) event, channel));
        registerChannelEventHandler(channelId, (short) 2, (event, channel) -> uponInConnectionUp((InConnectionUp) event, channel));
        registerChannelEventHandler(channelId, (short) 1, (event, channel) -> uponInConnectionDown((InConnectionDown) event, channel));
    }

    private void registerTimers() throws HandlerRegistrationException{
        // These timer ids must match the timer types the casts expect.
        registerTimerHandler((short) 2319, (timer, timerID) -> uponAnnounceOverlaySizeTimer((AnnounceOverlaySizeTimer) timer, timerID));
        registerTimerHandler((short) 2318, (timer, timerID) -> uponConvergenceTimeoutTimer((ConvergenceTimeoutTimer) timer, timerID));
        registerTimerHandler(RoundAfterConvergeTimer.TimerCode, (timer, timerID) -> startNewRound((RoundAfterConvergeTimer) timer, timerID));
    }




    /**
     * Carries no state, so `clone` can return the same instance.
     */
    private class StartProtocolTimer extends ProtoTimer {
        final static short TimerCode = 6732;

        StartProtocolTimer(){
            super(TimerCode);
        }

        @Override
        public StartProtocolTimer clone() {
            return this;
        }
    }

    /**
     * Schedules the next round, both after convergence and when there are no neighbors; it carries
     * no state.
     */
    private class RoundAfterConvergeTimer extends ProtoTimer {
        final static short TimerCode = 6733;

        RoundAfterConvergeTimer(){
            super(TimerCode);
        }

        @Override
        public RoundAfterConvergeTimer clone() {
            return this;
        }
    }



}
