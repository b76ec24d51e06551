/*
 * Runs a timed experiment in which this node repeatedly broadcasts a random satellite state
 * through a dissemination protocol and keeps the latest state received from each peer. Timers
 * drive the phases in order: init waits prepareTime seconds, StartTimer begins a periodic
 * DisseminationTimer and schedules StopTimer after runTime seconds, StopTimer cancels the periodic
 * timer and schedules ExitTimer after cooldownTime seconds, and ExitTimer writes the metrics and
 * ends the process. Sends and deliveries are timestamped in one MetricsCollector by message ID, so
 * sent and received entries can be matched.
 */
package pt.unl.fct.di.novasys.protocols.app;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.protocols.app.serialization.SerializationUtils;
import pt.unl.fct.di.novasys.protocols.app.state.SatelliteState;
import pt.unl.fct.di.novasys.protocols.app.timers.DisseminationTimer;
import pt.unl.fct.di.novasys.protocols.app.timers.ExitTimer;
import pt.unl.fct.di.novasys.protocols.app.timers.StartTimer;
import pt.unl.fct.di.novasys.protocols.app.timers.StopTimer;
import pt.unl.fct.di.novasys.protocols.dissemination.notifications.DeliverNotification;
import pt.unl.fct.di.novasys.protocols.dissemination.requests.DisseminationRequest;
import pt.unl.fct.di.novasys.protocols.metrics.MetricsCollector;

public class DisseminationApp extends GenericProtocol {

    public static final short PROTOCOL_ID = 300;
    public static final String PROTOCOL_NAME = "DisseminationApp";
    private static final Logger LOGGER = LogManager.getLogger(DisseminationApp.class.getName());

    private static final String PREPARE_TIME_PROP = "prepare_time";
    private static final String PREPARE_TIME_DEFAULT = "5";
    private static final String COOLDOWN_TIME_PROP = "cooldown_time";
    private static final String COOLDOWN_TIME_DEFAULT = "5";
    private static final String RUN_TIME_PROP = "run_time";
    private static final String RUN_TIME_DEFAULT = "30";
    private static final String DISSEMINATION_INTERVAL_PROP = "dissemination_interval";
    private static final String DISSEMINATION_INTERVAL_DEFAULT = "3000";
    private static final String METRICS_OUTPUT_DIR_PATH = "./metrics/";

    private final Host myself;
    private final short disseminationProtoId;

    /**
     * prepareTime, runTime and cooldownTime are in seconds and are multiplied by 1000L where used;
     * disseminationInterval is in milliseconds and is passed through unchanged.
     */
    private final int prepareTime;
    private final int runTime;
    private final int cooldownTime;
    private final int disseminationInterval;

    private final SatelliteState satelliteState;
    /**
     * Latest state per sender: a newer delivery from the same host overwrites the earlier entry.
     */
    private final Map<Host, SatelliteState> swarmData;

    private final MetricsCollector metricsCollector;

    /**
     * Assigned in uponStartTimer and read by uponStopTimer; StopTimer is only scheduled after the
     * assignment, so the right timer is cancelled.
     */
    private long disseminationTimerId;

    public DisseminationApp(Properties properties, Host myself, short disseminationProtoId) throws HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.disseminationProtoId = disseminationProtoId;
        this.myself = myself;
        this.satelliteState = SatelliteState.generateRandomSatelliteState();
        this.swarmData = new HashMap<>();

        // Initialize metrics collector with this node's ID
        this.metricsCollector = new MetricsCollector(myself.toString());

        // Read properties
        prepareTime = Integer.parseInt(properties.getProperty(PREPARE_TIME_PROP, PREPARE_TIME_DEFAULT));
        // A non-integer value makes parseInt throw NumberFormatException, so construction fails
        // instead of using the default.
        cooldownTime = Integer.parseInt(properties.getProperty(COOLDOWN_TIME_PROP, COOLDOWN_TIME_DEFAULT));
        runTime = Integer.parseInt(properties.getProperty(RUN_TIME_PROP, RUN_TIME_DEFAULT));
        disseminationInterval = Integer.parseInt(properties.getProperty(DISSEMINATION_INTERVAL_PROP, DISSEMINATION_INTERVAL_DEFAULT));

        // Subscribe to deliver notifications
        subscribeNotification((short) 202, this::uponDeliver);

        // Register timer handlers
        registerTimerHandler((short) 301, this::uponDisseminationTimer);
        registerTimerHandler((short) 303, this::uponStartTimer);
        registerTimerHandler((short) 304, this::uponStopTimer);
        registerTimerHandler((short) 302, this::uponExitTimer);
    }

    @Override
    public void init(Properties props) {
        LOGGER.info("Waiting...");
        // The long literal keeps large second counts from overflowing int.
        setupTimer(new StartTimer(), prepareTime * 1000L);
    }

    private void uponStartTimer(StartTimer startTimer, long timerId) {
        LOGGER.info("Starting...");
        // Zero initial delay sends the first broadcast at once, then one every
        // disseminationInterval ms; with the defaults, 3000 ms over 30 s, that is about ten
        // broadcasts.
        disseminationTimerId = setupPeriodicTimer(new DisseminationTimer(), 0, disseminationInterval);
        // Set up stop timer
        setupTimer(new StopTimer(), runTime * 1000L);
    }

    /**
     * Sends a JSON snapshot of the state under a fresh random UUID, records it as sent, then swaps
     * in a new random state for the next tick. Exceptions are logged by message only, and a
     * failure before update() leaves the state unchanged.
     */
    private void uponDisseminationTimer(DisseminationTimer disseminationTimer, long timerId) {
        try {
            // Serialize satellite state
            byte[] payload = SerializationUtils.serializeToByteArray(satelliteState);

            // Create dissemination request
            DisseminationRequest request = new DisseminationRequest(UUID.randomUUID(), myself, payload);

            LOGGER.info("Sending data: msgId={} ({} bytes)", request.getMsgId(), payload.length);

            // Send request
            sendRequest(request, disseminationProtoId);

            // Log message sent to metrics collector
            metricsCollector.logSent(request.getMsgId(), myself.toString(), System.currentTimeMillis());

            satelliteState.update();
        } catch (Exception e) {
            LOGGER.error("Error: {}", e.getMessage());
        }
    }

    /**
     * Decoding precedes the metrics call and the map update, so an undecodable payload ends in the
     * error log and is neither recorded as received nor stored.
     */
    private void uponDeliver(DeliverNotification reply, short sourceProto) {
        try {
            LOGGER.info("Received data: msgId={} ({} bytes) from {}", reply.getMsgId(), reply.getMsg().length, reply.getSender());
            SatelliteState ss = SerializationUtils.deserializeFromByteArray(reply.getMsg(), SatelliteState.class);

            // Log message received to metrics collector
            metricsCollector.logReceived(reply.getMsgId(), reply.getSender().toString(), System.currentTimeMillis());

            swarmData.put(reply.getSender(), ss);
            LOGGER.info("Data: \n{}", ss);
        } catch (Exception e) {
            LOGGER.error("Error: {}", e.getMessage());
        }
    }

    private void uponStopTimer(StopTimer stopTimer, long timerId) {
        LOGGER.info("Stopping...");
        // Only sending stops; deliveries are still handled during the cooldown until ExitTimer
        // fires.
        cancelTimer(disseminationTimerId);
        // Set up exit timer
        setupTimer(new ExitTimer(), cooldownTime * 1000L);
    }

    private void uponExitTimer(ExitTimer exitTimer, long timerId) {
        LOGGER.info("Exiting...");
        LOGGER.info("Swarm data: {}", swarmData);

        // Export metrics to file
        try {
            // Path is relative to the process working directory.
            metricsCollector.exportToFile(METRICS_OUTPUT_DIR_PATH);
            LOGGER.info("Metrics exported to {}", METRICS_OUTPUT_DIR_PATH);
        } catch (IOException e) {
            LOGGER.error("Failed to export metrics: {}", e.getMessage());
        }

        // Exit status is 0 whether or not the export succeeded.
        System.exit(0);
    }
}
