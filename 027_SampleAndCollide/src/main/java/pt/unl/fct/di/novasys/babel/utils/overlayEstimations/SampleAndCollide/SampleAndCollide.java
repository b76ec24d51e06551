/*
 * Estimates overlay size by sample-and-collide. A periodic timer starts a random walk carrying a
 * walk time, which each hop lowers by a random amount scaled by that node's neighbor count. The
 * node where the walk time reaches zero sends its own address straight back to the origin. The
 * origin counts replies and repeat replies per host; once one host repeats targetCollisions times,
 * it bisects for a size estimate, keeps it in a bounded queue and, once that queue is full,
 * publishes the rounded average as an OverlaySize notification. Neighbor sets come from membership
 * notifications and track outgoing connection events, on a channel created here or one shared by
 * another protocol.
 */
package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.SampleAndCollide;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.OverlaySize;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.SampleAndCollide.messages.SCPeerSamplingMessage;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.SampleAndCollide.messages.SCPeerSamplingMessageReply;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.SampleAndCollide.timers.ContinuousTimeRandomWalkTimer;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

public class SampleAndCollide extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(SampleAndCollide.class);

    public static final short PROTOCOL_ID = 2398;
    public static final String PROTOCOL_NAME = "SampleAndCollide";

    //Parameters
    public static final String PAR_CHANNEL_ADDRESS = "SampleAndCollide.Channel.Address";
    public static final String PAR_CHANNEL_PORT = "SampleAndCollide.Channel.Port";
    public static final String PAR_TARGET_COLLISIONS = "SampleAndCollide.TargetCollisions";
    public static final String PAR_INITIAL_WALK_TIME = "SampleAndCollide.InitialWalkTime";
    public static final String PAR_ESTIMATION_TIMEOUT = "SampleAndCollide.EstimationTimeout";
    public static final String PAR_NUMBER_OF_RUNS = "SampleAndCollide.NumberOfRuns";

    //Own network port
    public int networkPort;
    //Channel Id
    protected int channelId;
    //My own address/port
    protected Host myself;
    //Managing channel
    private boolean managingChannel;


    /**
     * A round ends, and an estimate is computed, when one single host has replied this many times
     * beyond its first reply; the value also sets the bisection bounds.
     */
    private final int targetCollisions; // Collision lower bound
    /**
     * Walk time placed in each new sampling message; hops keep forwarding it until
     * decreaseWalkTime brings it to zero or below.
     */
    private final int initialWalkTime; // Initial time spend on random walk
    /**
     * Also the initial delay and period of the walk timer, so each tick launches one walk.
     */
    private final int estimationTimeout; // Estimation timeout in milliseconds
    /**
     * Sliding window of the last numberOfRuns rounded estimates: once full, each add evicts the
     * oldest, and the published size is the average of what remains.
     */
    private final CircularFifoQueue<Integer> estimations;
    private final Random random;

    /**
     * A host stays here from openConnection until uponOutConnectionUp moves it to
     * connectedNeighbors; connection loss or failure moves it back.
     */
    private Set<Host> pending; //Hosts with connection pending
    private Set<Host> connectedNeighbors; //Hosts with connection established
    /**
     * Maps each sampled host to its replies beyond the first, so a host's first reply stores 0.
     */
    private Map<Host, Integer> samples; //Samples collected


    // Replies received
    private int replyCounter;

    public SampleAndCollide(Properties properties, Host myself) throws HandlerRegistrationException, IOException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.myself = myself;
        targetCollisions = Integer.parseInt(properties.getProperty(PAR_TARGET_COLLISIONS, "100"));
        initialWalkTime = Integer.parseInt(properties.getProperty(PAR_INITIAL_WALK_TIME, "10"));
        estimationTimeout = Integer.parseInt(properties.getProperty(PAR_ESTIMATION_TIMEOUT, "10000"));
        int numberOfRuns = Integer.parseInt(properties.getProperty(PAR_NUMBER_OF_RUNS, "10"));
        pending = new HashSet<>();
        connectedNeighbors = new HashSet<>();
        samples = new HashMap<>();
        // Capacity is numberOfRuns; commons-collections rejects a size below 1, so that setting
        // must be at least 1.
        estimations = new CircularFifoQueue<>(numberOfRuns);
        replyCounter = 0;
        random = new Random();

        //Get some configurations from the Properties object
        String address = null, port = null;
        // Both keys are required; if either is missing, the passed host is used instead, and
        // myself is only built from these properties when no host was passed.
        if (properties.containsKey(PAR_CHANNEL_ADDRESS) && properties.containsKey(PAR_CHANNEL_PORT)) {
            address = properties.getProperty(PAR_CHANNEL_ADDRESS);
            port = properties.getProperty(PAR_CHANNEL_PORT);
            // The port is parsed as an int, so the full port range is accepted.
            networkPort = Integer.parseInt(port);
            if (this.myself == null)
                this.myself = new Host(InetAddress.getByName(address), networkPort);
        } else if (this.myself != null) {
            address = myself.getAddress().getHostAddress();
            networkPort = myself.getPort();
            port = "" + networkPort;
        }

        channelId = -1;
        //If a channel address and port are passed (or a custom address and port), create the channel
        if (address != null && port != null) {
            managingChannel = true;

            Properties channelProps = new Properties();
            channelProps.setProperty("address", address);
            channelProps.setProperty("port", port); //The port to bind to
            channelId = createChannel("TCPChannel", channelProps);

            //Set the default channel
            setDefaultChannel(channelId);
            // These registrations use channelId, so they must follow createChannel.
            subscribeNotifitcations();
            registerChannelEvents();
            registerMessages();

        } else {
            managingChannel = false;
            // Another protocol's channel announcement triggers uponChannelAvailableNotifiction,
            // which adopts the channel and registers the handlers.
            subscribeNotification((short) 1, this::uponChannelAvailableNotifiction);
        }


        /*---------------------- Register Timer Handler ------------------------------*/
        registerTimerHandler((short) 2401, this::uponContinuousTimeRandomWalkTimer);
    }

    @Override
    public void init(Properties props) {
        logger.debug("Starting SampleAndCollide protocol within {} seconds", estimationTimeout / 1000);
        // The first walk starts one timeout after init, then one per timeout; the log's integer
        // division turns 10000 ms into 10 seconds.
        setupPeriodicTimer(ContinuousTimeRandomWalkTimer.getInstance(), estimationTimeout, estimationTimeout);
    }

    /*--------------------------------- Messages ---------------------------------------- */

    /**
     * When PeerSamplingMessage is received, if the walkTime is not over, forward the message to
     * another random neighbor, if the walkTime has expired, send a PeerSamplingMessageReply
     * directly to the source of the initial PeerSamplingMessage
     */
    private void uponPeerSamplingMessage(SCPeerSamplingMessage message, Host from, short sourceProto, int channelId) {
        // Each hop lowers the walk time, e.g. 10 becomes 9.75 at a node with 4 neighbors that
        // draws 0.1.
        double newWalkTime = decreaseWalkTime(message.getWalkTime());
        logger.trace("Received PeerSamplingMessage from {} with T = {} and calculated T' = {}", from, message.getWalkTime(), newWalkTime);
        if (newWalkTime <= 0) {
            logger.debug("I am the sample. Replying to {}", message.getSource());
            // The reply goes directly to the walk's origin, not back along the path; for a
            // non-neighbor, a connection is opened just for the reply and closed by
            // uponSamplingReplySent once it is sent.
            if (connectedNeighbors.contains(message.getSource())) {
                sendMessage(new SCPeerSamplingMessageReply(myself), message.getSource());
            } else {
                logger.debug("Sample {} is not connected. Opening connection...", message.getSource());
                openConnection(message.getSource());
                sendMessage(new SCPeerSamplingMessageReply(myself), message.getSource());
            }
            return;
        }

        message.setWalkTime(newWalkTime);
        // Picks a uniformly random neighbor by skipping a random count into the set's iteration
        // order.
        Host next = connectedNeighbors.stream().skip(random.nextInt(connectedNeighbors.size())).findFirst().get();
        sendMessage(message, next);
        logger.trace("Forwarding PeerSamplingMessage {} to {}", message, next);
        return;
    }

    /**
     * Upon receiving a PeerSamplingMessageReply, add the sample to the list of samples.
     * When a target number of collisions is reached, start the estimation process.
     */
    private void uponPeerSamplingMessageReply(SCPeerSamplingMessageReply message, Host from, short sourceProto, int channelId) {
        logger.trace("Received PeerSamplingReply from {}", from);
        // Counts every reply in the current round, including first-time samples and the reply that
        // triggers the estimate.
        replyCounter++;
        Host sample = message.getSample();
        Integer sampleCollisions = samples.get(sample);

        // A host's first reply only records it as a sample; it is not a collision.
        if (sampleCollisions == null) {
            logger.debug("New sample found: {}", sample);
            samples.put(sample, 0);
            logger.trace("Current samples: {}", samples.entrySet());
            return;
        }

        // With targetCollisions 100, a host's 101st reply raises its count to 100 and falls
        // through to the estimate; earlier replies just store the new count.
        if (++sampleCollisions < targetCollisions) {
            logger.debug("Collision detected. Sample {} has {} collisions", sample, sampleCollisions);
            samples.put(sample, sampleCollisions);
            logger.trace("Current samples: {}", samples.entrySet());
            return;
        }

        // size() == 1 means that the current sample is the only one in the samples map
        // with the target number of collisions
        if (samples.size() == 1)
            return;

        logger.debug("Target collisions reached. Estimating overlay size...");
        logger.trace("Current samples: {}", samples.entrySet());
        // Bisection search for the overlay size estimate
        double delta = replyCounter - targetCollisions - 1;
        double lowerBound = (delta * (replyCounter - targetCollisions)) / (2 * targetCollisions),
                upperBound = lowerBound + delta;
        double estimate = (lowerBound + upperBound) / 2.0;
        logger.debug("Starting bisection search with lower bound: {}, upper bound: {} and the last collision was {}", lowerBound, upperBound, replyCounter);
        // For a candidate size N, the sum of i/(N-i) over i = 0..delta, minus targetCollisions, is
        // positive when N is too small, so the lower bound rises; otherwise the upper bound falls,
        // halving the interval until its width is at most 1.
        while ((upperBound - lowerBound) > 1) {
            double sum = 0.0;
            for (int i = 0; i <= delta; i++) {
                sum += (double) i / (estimate - (double) i);
            }
            sum -= (double) targetCollisions;
            if (sum > 0) {
                lowerBound = estimate;
            } else {
                upperBound = estimate;
            }
            estimate = (lowerBound + upperBound) / 2.0;
        }
        // Save the new estimation
        logger.debug("Storing new estimation: {}", estimate);
        estimations.add((int) Math.round(estimate));
        logger.debug("Current estimations: {}", estimations);
        // Once the window is full, every later round publishes a fresh average, e.g. with 10 runs
        // the 10th, 11th and later estimates each trigger a notification.
        if (estimations.isAtFullCapacity()) {
            double average = 0;
            for (int est : estimations) {
                average += (double) est;
            }
            average = average / estimations.size();
            logger.trace("Average overlay size: {}", average);
            triggerNotification(new OverlaySize(this.myself, Math.round(average)));
        } else {
            logger.debug("Waiting for more estimations. Only got {} out of {} required.", estimations.size(), estimations.maxSize());
        }

        // Prepare for the next round
        samples.clear();
        // Samples and the reply count reset for the next round; the estimation window is kept
        // across rounds.
        replyCounter = 0;

    }

    /**
     * Calculates a new walkTime for the PeerSamplingMessage
     */
    private double decreaseWalkTime(double walkTime) {
        // log10 of a draw in [0,1) is negative, or minus infinity at 0, so each hop subtracts;
        // dividing by the neighbor count makes nodes with more neighbors subtract less.
        return walkTime + (Math.log10(random.nextDouble()) / connectedNeighbors.size());
    }

    //Close the connection to a non-neighbor once the sample reply has been sent
    private void uponSamplingReplySent(SCPeerSamplingMessageReply msg, Host host, short destProto, int channelId) {
        // Only connections opened just to deliver a reply are closed; neighbor links stay open.
        if (!connectedNeighbors.contains(host)) {
            logger.debug("Disconnecting from {} after Sample reply", host);
            closeConnection(host);
        }
    }

    /*--------------------------------- Notifications ---------------------------------------- */
    //Upon establishment of a new link, add it to the memberships
    private void uponNeighborUp(NeighborUp up, short protoID) {
        // The peer's address is paired with this node's own port, so peers are reached on the same
        // port this node uses.
        Host h = new Host(up.getPeer().getAddress(), networkPort);
        if (managingChannel) {
            // The pending.add check stops a repeated NeighborUp for a pending or connected host
            // from opening a second connection; without a managed channel the host is marked
            // connected at once.
            if (!connectedNeighbors.contains(h) && pending.add(h)) {
                openConnection(h);
            }
        } else
            connectedNeighbors.add(h);
    }

    //Upon closing of a current membership, remove the neighbor and close the corresponding connection
    private void uponNeighborDown(NeighborDown down, short protoID) {
        Host h = new Host(down.getPeer().getAddress(), networkPort);
        if (managingChannel) {
            // The host is removed from whichever set held it, and the connection is closed only if
            // it was tracked.
            if (connectedNeighbors.remove(h)) {
                closeConnection(h);
            } else if (pending.remove(h)) {
                closeConnection(h);
            }
        } else
            connectedNeighbors.remove(h);
    }

    private void uponChannelAvailableNotifiction(ChannelAvailableNotification event, short protoID) {
        // Only the first announced channel is adopted; channelId is -1 until then.
        if (this.channelId == -1) {
            logger.debug("A channel became available from protocol {}", event.getProtoSourceName());
            // The listen address of the shared channel becomes this node's identity, and its port
            // is used when building neighbor hosts.
            this.myself = event.getChannelListenData();
            this.networkPort = this.myself.getPort();
            channelId = event.getChannelID();
            registerSharedChannel(this.channelId);
            try {
                subscribeNotifitcations();
                registerChannelEvents();
                registerMessages();
            } catch (HandlerRegistrationException e) {
                e.printStackTrace();
                // A failure to register handlers ends the process.
                System.exit(-1);
            }
            // Unsubscribing means later channel announcements are not handled.
            unsubscribeNotification((short) 1);
        }
    }

    /*--------------------------------- Timers ---------------------------------------- */
    private void uponContinuousTimeRandomWalkTimer(ContinuousTimeRandomWalkTimer timer, long time) {
        // The tick is skipped, but the periodic timer keeps firing.
        if (connectedNeighbors.isEmpty()) {
            logger.debug("No neighbors to start Continuous Time Random Walk");
            return;
        }
        Host next = connectedNeighbors.stream().skip(random.nextInt(connectedNeighbors.size())).findFirst().get();
        logger.debug("Starting Continuous Time Random Walk to {}", next);
        // Setting the origin to myself makes the sample reply come back to this node.
        sendMessage(new SCPeerSamplingMessage(myself, initialWalkTime), next);
    }


    //Upon out connection down, try to establish the connection again
    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        // Only tracked hosts are retried: the host moves back to pending and a new connection is
        // opened at once.
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    //Upon out connection failed, try to establish the connection again
    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        // Same handling as a dropped connection: a tracked host returns to pending and is
        // reconnected.
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    //Upon out connection established, mark the host as connected, or close it if unknown
    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        // Hosts in neither set, such as those connected only to deliver a sample reply, have the
        // connection closed here; tracked hosts move from pending to connected.
        if (!connectedNeighbors.contains(h) && !pending.contains(h))
            closeConnection(h);
        else {
            pending.remove(h);
            connectedNeighbors.add(h);
        }
    }

    //Called when a connection from another node is established
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        // Incoming connections are only logged; the neighbor sets track outgoing connections only.
        logger.trace("Host (in) {} is up", event.getNode());
    }

    //Called when a connection from another node goes down
    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    /*--------------------------------- Procedures ---------------------------------------- */

    private void registerMessages() throws HandlerRegistrationException {
        //Incoming messages
        registerMessageHandler(channelId, (short) 2399, this::uponPeerSamplingMessage);
        // The handler and serializer share one message id, so both ends must register the same id.
        registerMessageSerializer(channelId, (short) 2399, SCPeerSamplingMessage.serializer);
        //Sample response
        registerMessageHandler(channelId, (short) 2400, this::uponPeerSamplingMessageReply, this::uponSamplingReplySent);
        // The reply is registered with uponSamplingReplySent as its sent callback, which closes
        // reply-only connections.
        registerMessageSerializer(channelId, (short) 2400, SCPeerSamplingMessageReply.serializer);

    }

    private void subscribeNotifitcations() throws HandlerRegistrationException {
        // Neighbor notifications from membership fill and empty the neighbor sets used for walks.
        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);
    }

    private void registerChannelEvents() throws HandlerRegistrationException {
        // Outgoing-connection events keep pending and connectedNeighbors up to date, and incoming
        // ones are logged.
        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
    }

}
