/*
 * Runs a timed experiment that broadcasts a local vehicle state and collects the states that other
 * hosts send. init schedules a StartTimer. Its handler starts a periodic DisseminationTimer and a
 * one-shot StopTimer. StopTimer cancels the periodic timer and schedules an ExitTimer, which logs
 * the collected data and ends the process. Each send serializes vehicleState to JSON bytes, hands
 * it to the protocol identified by disseminationProtoId, then randomizes the state. Each delivery
 * is decoded back into a VehicleState and stored in swarmData under its sender.
 */
package pt.unl.fct.di.novasys.protocols.app;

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
import pt.unl.fct.di.novasys.protocols.app.state.VehicleState;
import pt.unl.fct.di.novasys.protocols.app.timers.DisseminationTimer;
import pt.unl.fct.di.novasys.protocols.app.timers.ExitTimer;
import pt.unl.fct.di.novasys.protocols.app.timers.StartTimer;
import pt.unl.fct.di.novasys.protocols.app.timers.StopTimer;
import pt.unl.fct.di.novasys.protocols.dissemination.notifications.DeliverNotification;
import pt.unl.fct.di.novasys.protocols.dissemination.requests.DisseminationRequest;

public class DisseminationApp extends GenericProtocol {

    public static final short PROTOCOL_ID = 300;
    public static final String PROTOCOL_NAME = "DisseminationApp";

    private static final Logger LOGGER = LogManager.getLogger(DisseminationApp.class.getName());

    /**
     * The three phase times are multiplied by 1000L before reaching the timer calls. The
     * dissemination interval is passed to setupPeriodicTimer unscaled.
     */
    private static final String PREPARE_TIME_PROP = "prepare_time";
    private static final String PREPARE_TIME_DEFAULT = "5";

    private static final String COOLDOWN_TIME_PROP = "cooldown_time";
    private static final String COOLDOWN_TIME_DEFAULT = "5";

    private static final String RUN_TIME_PROP = "run_time";
    private static final String RUN_TIME_DEFAULT = "30";

    private static final String DISSEMINATION_INTERVAL_PROP = "dissemination_interval";
    private static final String DISSEMINATION_INTERVAL_DEFAULT = "3000";

    private final Host myself;
    private final short disseminationProtoId;

    private final int prepareTime;
    private final int runTime;
    private final int cooldownTime;
    private final int disseminationInterval;

    private final VehicleState vehicleState;
    /**
     * Keyed by sender, so a later delivery from the same host replaces its earlier state. The map
     * holds at most one entry per sender.
     */
    private final Map<Host, VehicleState> swarmData;

    /**
     * Set only in uponStartTimer and read only in uponStopTimer, so the periodic timer can be
     * cancelled.
     */
    private long disseminationTimerId;

    public DisseminationApp(Properties properties, Host myself, short disseminationProtoId) throws HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.disseminationProtoId = disseminationProtoId;
        this.myself = myself;

        this.vehicleState = VehicleState.generateRandomVehicleState();
        this.swarmData = new HashMap<>();

        // Integer.parseInt throws NumberFormatException on a non-numeric property value, which
        // makes construction fail.
        this.prepareTime = Integer.parseInt(properties.getProperty(PREPARE_TIME_PROP, PREPARE_TIME_DEFAULT));
        this.cooldownTime = Integer.parseInt(properties.getProperty(COOLDOWN_TIME_PROP, COOLDOWN_TIME_DEFAULT));
        this.runTime = Integer.parseInt(properties.getProperty(RUN_TIME_PROP, RUN_TIME_DEFAULT));
        this.disseminationInterval = Integer.parseInt(properties.getProperty(DISSEMINATION_INTERVAL_PROP, DISSEMINATION_INTERVAL_DEFAULT));

        // Deliver notification of the dissemination protocol
        subscribeNotification((short) 202, this::uponDeliver);

        // Handlers are registered here, before init schedules the first timer, so every timer in
        // the chain has a handler when it fires.
        registerTimerHandler(DisseminationTimer.TIMER_ID, this::uponDisseminationTimer);
        registerTimerHandler(StartTimer.TIMER_ID, this::uponStartTimer);
        registerTimerHandler(StopTimer.TIMER_ID, this::uponStopTimer);
        registerTimerHandler(ExitTimer.TIMER_ID, this::uponExitTimer);
    }

    @Override
    public void init(Properties props) {
        LOGGER.info("Waiting...");

        // With the default prepare_time of 5, the start fires 5 * 1000 = 5000 after init.
        setupTimer(new StartTimer(), prepareTime * 1000L);
    }

    private void uponStartTimer(StartTimer startTimer, long timerId) {
        LOGGER.info("Starting...");

        // The initial delay of 0 makes the first send happen at once. Later sends repeat every
        // disseminationInterval, 3000 by default. The StopTimer is scheduled in the same step, so
        // the run length counts from this moment.
        disseminationTimerId = setupPeriodicTimer(new DisseminationTimer(), 0, disseminationInterval);
        setupTimer(new StopTimer(), runTime * 1000L);
    }

    private void uponDisseminationTimer(DisseminationTimer disseminationTimer, long timerId) {
        try {
            // The state is serialized before update runs, so the first message carries the state
            // created in the constructor.
            var payload = SerializationUtils.serializeToByteArray(vehicleState);
            var request = new DisseminationRequest(UUID.randomUUID(), myself, payload);
            LOGGER.info("Sending data: msgId={} ({} bytes)", request.getMsgId(), payload.length);

            sendRequest(request, disseminationProtoId);

            // Runs only after the request was sent without an exception. It replaces both position
            // and timestamp, so the next tick sends new values.
            vehicleState.update();
        }
        catch (Exception e) {
            // Failures are only logged; the periodic timer keeps firing and the next tick tries
            // again.
            LOGGER.error("Error: {}", e.getMessage());
        }
    }

    private void uponDeliver(DeliverNotification reply, short sourceProto) {
        try {
            LOGGER.info("Received data: msgId={} ({} bytes) from {}", reply.getMsgId(), reply.getMsg().length, reply.getSender());

            // This local variable shadows the field, so the decoded remote state is stored and the
            // own state is left untouched.
            var vehicleState = SerializationUtils.deserializeFromByteArray(reply.getMsg(), VehicleState.class);
            swarmData.put(reply.getSender(), vehicleState);

            LOGGER.info("Data: \n{}", vehicleState);
        }
        catch (Exception e) {
            LOGGER.error("Error: {}", e.getMessage());
        }
    }

    private void uponStopTimer(StopTimer stopTimer, long timerId) {
        LOGGER.info("Stopping...");

        // Only the sending stops; the delivery subscription stays active, so states arriving
        // during the cooldown are still decoded and stored.
        cancelTimer(disseminationTimerId);

        setupTimer(new ExitTimer(), cooldownTime * 1000L);
    }

    private void uponExitTimer(ExitTimer exitTimer, long timerId) {
        LOGGER.info("Exiting...");
        LOGGER.info("Swarm data: {}", swarmData);

        // Ends the whole JVM, including every other protocol running in it.
        System.exit(0);
    }
}
