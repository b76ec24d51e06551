/*
 * Wraps TCPChannel so that a satellite visibility model decides which peers this node may use.
 * Outgoing opens and sends are checked in the channel's overrides. Incoming messages and
 * InConnectionUp events are checked in VisibilityFilter, which the constructor puts between
 * TCPChannel and the caller's listener. The filter is attached only once the links manager exists.
 * After that, the links manager's position callbacks tear down lost links through the linked set.
 * In manual simulation mode a daemon thread also advances simulated time at a fixed rate.
 */
package pt.unl.fct.di.novasys.links.channels;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hipparchus.geometry.euclidean.threed.Vector3D;

import pt.unl.fct.di.links.channels.events.PossibleLinkChange;
import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.channel.ChannelListener;
import pt.unl.fct.di.novasys.channel.tcp.TCPChannel;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.links.manager.SatelliteLinksManager;
import pt.unl.fct.di.novasys.links.manager.simulation.ManualOrbitPropagationSimulation;
import pt.unl.fct.di.novasys.links.manager.simulation.OrbitPropagationSimulation;
import pt.unl.fct.di.novasys.links.manager.simulation.SimulationMode;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A TCP channel whose links follow the satellites' visibility. It builds a SatelliteLinksManager
 * from the links config and runs the configured orbit propagation simulation, which moves the
 * satellites. Messages and connections to a peer this node cannot reach are refused, and messages
 * and incoming connections from a peer that cannot reach this node are dropped. When a link is lost, its
 * outgoing connection is closed (OutConnectionDown). Each position update of this node raises a
 * {@link PossibleLinkChange} with the hosts it can reach.
 */
public class RestrictedTCPChannel<T> extends TCPChannel<T> {

    private static final Logger LOGGER = LogManager.getLogger(RestrictedTCPChannel.class);

    public static final String NAME = "RestrictedTCPChannel";
    /**
     * Property keys read by the constructor; each has a DEFAULT_ value below that is used when the
     * key is absent.
     */
    public static final String LINKS_CONFIG_PATH_KEY = "links_config_path";
    public static final String VISIBILITY_CALCULATOR_KEY = "visibility_calculator";
    public static final String SIMULATION_MODE_KEY = "simulation_mode";
    // Seconds between the steps of the manual simulation (the dynamic one reads it too).
    public static final String SIMULATION_TIME_STEP_KEY = "simulation_time_step";

    public static final String DEFAULT_LINKS_CONFIG_PATH = "./config-links.json";
    public static final String DEFAULT_VISIBILITY_CALCULATOR = "los";
    public static final String DEFAULT_SIMULATION_MODE = "dynamic";
    /**
     * Parsed with Long.parseLong as whole seconds and used both as the first delay and as the
     * period.
     */
    public static final String DEFAULT_SIMULATION_TIME_STEP = "10";

    /**
     * The caller's own listener, not the filter, so events this channel raises itself reach it
     * without any visibility check.
     */
    private final ChannelListener<T> listener;
    private final SatelliteLinksManager linksManager;
    private final OrbitPropagationSimulation simulation;
    /**
     * Null unless the simulation is manual.
     */
    private final ScheduledExecutorService stepper;
    // Peers this node opened a link to, closed again when they go out of sight
    private final Set<Host> linked;

    public RestrictedTCPChannel(ISerializer<T> serializer, ChannelListener<T> listener, Properties properties)
            throws IOException {
        // Wraps the listener before the superclass sees it, so every message and event TCPChannel
        // delivers passes through the filter.
        this(serializer, new VisibilityFilter<>(listener), properties);
    }

    /**
     * Takes the filter as a parameter so the one instance can be handed to super and also kept for
     * attach; delegating through this() is the only way to do both before super runs.
     */
    private RestrictedTCPChannel(ISerializer<T> serializer, VisibilityFilter<T> filter, Properties properties)
            throws IOException {
        // Until attach below, the filter drops every message and InConnectionUp it gets, because
        // hidden treats a missing channel as not in sight.
        super(serializer, filter, properties);
        this.listener = filter.listener;
        this.linked = ConcurrentHashMap.newKeySet();

        String calculator = properties.getProperty(VISIBILITY_CALCULATOR_KEY, DEFAULT_VISIBILITY_CALCULATOR);
        VisibilityCalculatorType calculatorType = VisibilityCalculatorType.fromString(calculator);
        String mode = properties.getProperty(SIMULATION_MODE_KEY, DEFAULT_SIMULATION_MODE);
        SimulationMode simulationMode = SimulationMode.fromString(mode);
        // fromString gave null for an unknown name; the already-built superclass is shut down
        // before throwing.
        if (calculatorType == null || simulationMode == null) {
            shutdown();
            throw new IllegalArgumentException("Unknown " + (calculatorType == null ? VISIBILITY_CALCULATOR_KEY + ": "
                    + calculator : SIMULATION_MODE_KEY + ": " + mode));
        }

        try {
            this.linksManager = new SatelliteLinksManager(
                    properties.getProperty(LINKS_CONFIG_PATH_KEY, DEFAULT_LINKS_CONFIG_PATH), calculatorType);
        } catch (Exception e) {
            // A failure while building the links manager also shuts the superclass down and
            // rethrows the same exception.
            shutdown();
            throw e;
        }
        // Every visibility check uses getSelf() as one end, so this node must be among the
        // config's satellites.
        if (!linksManager.getSatellites().containsKey(getSelf())) {
            shutdown();
            throw new IllegalArgumentException(getSelf() + " is not a satellite of the links config");
        }
        // Attached only after linksManager is assigned, since hidden reads c.linksManager.
        filter.attach(this);
        // Registered before the simulation starts, so the first position updates already reach
        // onPositionUpdated.
        linksManager.registerListener(this::onPositionUpdated);

        this.simulation = simulationMode.getSimulation(properties, linksManager);
        simulation.start();
        // In manual mode advanceTimeStep runs every step seconds, starting after one step: the
        // default 10 calls it at 10 s, 20 s, 30 s and so on.
        if (simulation instanceof ManualOrbitPropagationSimulation manual) {
            long step = Long.parseLong(properties.getProperty(SIMULATION_TIME_STEP_KEY, DEFAULT_SIMULATION_TIME_STEP));
            // A daemon thread, so a channel that is never shut down does not keep the JVM running.
            stepper = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, NAME + "-step");
                t.setDaemon(true);
                return t;
            });
            stepper.scheduleAtFixedRate(manual::advanceTimeStep, step, step, TimeUnit.SECONDS);
        } else {
            stepper = null;
        }
    }

    @Override
    public void openConnection(Host peer, int connection) {
        // A refused open is reported as OutConnectionFailed straight to the caller's listener, and
        // no TCP connection is attempted.
        if (!linksManager.canCommunicate(getSelf(), peer)) {
            LOGGER.debug("Refusing connection to {}: not in sight", peer);
            listener.deliverEvent(new OutConnectionFailed<T>(peer, new LinkedList<>(), notInSight(peer)));
            return;
        }
        // Recorded before opening, so onPositionUpdated can close the connection if this peer
        // later goes out of sight.
        linked.add(peer);
        super.openConnection(peer, connection);
    }

    @Override
    public void sendMessage(T msg, Host peer, int connection) {
        if (!linksManager.canCommunicate(getSelf(), peer)) {
            LOGGER.debug("Refusing message to {}: not in sight", peer);
            listener.messageFailed(msg, peer, notInSight(peer));
            return;
        }
        // Sending records the peer too, so a peer reached only through sendMessage is also closed
        // when sight is lost.
        linked.add(peer);
        super.sendMessage(msg, peer, connection);
    }

    @Override
    public void closeConnection(Host peer, int connection) {
        // Removed before closing, so a concurrent position update sees it gone and neither closes
        // it again nor reports OutConnectionDown.
        linked.remove(peer);
        super.closeConnection(peer, connection);
    }

    @Override
    public void shutdown() {
        // The null checks are needed because the constructor calls shutdown on its failure paths
        // before these fields are set.
        if (stepper != null)
            stepper.shutdownNow();
        if (simulation != null)
            simulation.shutdown();
        super.shutdown();
    }

    /**
     * Checks every linked peer on every position update, whichever host moved, since the peer's
     * own movement can break a link as well.
     */
    private void onPositionUpdated(Host host, Vector3D position) {
        for (Host peer : linked) {
            // linked.remove returning true means only one caller handles a given lost link, even
            // when updates and closeConnection run at the same time.
            if (!linksManager.canCommunicate(getSelf(), peer) && linked.remove(peer)) {
                LOGGER.info("Link to {} lost", peer);
                // Calls super.closeConnection with connection 0, skipping this class's override,
                // which would try to remove the peer from linked a second time.
                super.closeConnection(peer, 0);
                listener.deliverEvent(new OutConnectionDown(peer, notInSight(peer)));
            }
        }
        // Only this node's own moves raise PossibleLinkChange, and the event carries its new
        // position.
        if (host.equals(getSelf())) {
            List<Host> possibleLinks = linksManager.computePossibleLinks(getSelf());
            // This node is removed from its own list of reachable hosts if the list contains it.
            possibleLinks.remove(getSelf());
            listener.deliverEvent(new PossibleLinkChange(getSelf(), position, possibleLinks));
        }
    }

    /**
     * The same IOException cause is used for refused opens, refused sends and lost links.
     */
    private static IOException notInSight(Host peer) {
        return new IOException(peer + " is not in sight");
    }

    /**
     * Passes the channel's messages and events on, except those from peers that cannot reach this
     * node.
     */
    private static final class VisibilityFilter<T> implements ChannelListener<T> {
        private final ChannelListener<T> listener;
        private volatile RestrictedTCPChannel<T> channel;

        VisibilityFilter(ChannelListener<T> listener) {
            this.listener = listener;
        }

        void attach(RestrictedTCPChannel<T> channel) {
            this.channel = channel;
        }

        /**
         * Checks the direction from → self, not self → from, so a sender that this node can see
         * but that cannot see this node is still hidden.
         */
        private boolean hidden(Host from) {
            RestrictedTCPChannel<T> c = channel;
            return c == null || !c.linksManager.canCommunicate(from, c.getSelf());
        }

        @Override
        public void deliverMessage(T msg, Host from) {
            if (hidden(from)) {
                LOGGER.debug("Dropping message from {}: not in sight", from);
                return;
            }
            listener.deliverMessage(msg, from);
        }

        @Override
        public void messageSent(T msg, Host to) {
            // Send outcomes pass through unfiltered, because outgoing traffic is already checked
            // by the channel itself.
            listener.messageSent(msg, to);
        }

        @Override
        public void messageFailed(T msg, Host to, Throwable cause) {
            listener.messageFailed(msg, to, cause);
        }

        @Override
        public void deliverEvent(ChannelEvent evt) {
            // Only InConnectionUp from a hidden node is dropped; every other event, disconnects
            // included, passes on.
            if (evt instanceof InConnectionUp up && hidden(up.getNode())) {
                LOGGER.debug("Dropping {}: not in sight", evt);
                return;
            }
            listener.deliverEvent(evt);
        }
    }
}
