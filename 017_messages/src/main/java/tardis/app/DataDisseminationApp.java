/*
 * Registers a periodic timer in init that fires every app.period ms, starting after one period.
 * Each tick checks the transmitting flag. When the flag is set, the tick builds a numbered text
 * payload, pads it with spaces to app.payload.size bytes and sends it as a BroadcastRequest to the
 * configured protocol. Incoming BroadcastDelivery notifications are decoded, trimmed and logged
 * with their latency. The two volatile flags are the only state shared with callers outside the
 * protocol's own handlers. After shutdown, enableTransmission has no effect.
 */
package tardis.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Data generator and sink. While transmission is enabled it broadcasts a payload every period
 * through the broadcast protocol named by app.bcast.id; every delivery is logged.
 * isTransmitting, enableTransmission, disableTransmissions and shutdown only touch a volatile
 * flag, so they are safe to call from the signal thread.
 */
public class DataDisseminationApp extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(DataDisseminationApp.class);

    /**
     * Ids this protocol registers under and stamps on its BroadcastRequests.
     */
    public static final short PROTO_ID = 1800;
    public static final String PROTO_NAME = "DataDisseminationApp";

    /**
     * Read with no default, so if it is missing Short.parseShort gets null and init fails with
     * NumberFormatException.
     */
    public static final String PAR_BCAST_PROTOCOL_ID = "app.bcast.id";
    public static final String PAR_PERIOD = "app.period";
    public static final String DEFAULT_PERIOD = "5000";
    public static final String PAR_PAYLOAD_SIZE = "app.payload.size";
    public static final String DEFAULT_PAYLOAD_SIZE = "64";

    private final Host myself;
    private short bcastProtoId;
    private int payloadSize;
    /**
     * Touched only by the timer handler. It starts at 0, so the first payload is numbered 1.
     */
    private int sequenceNumber;

    /**
     * Volatile so that writes from another thread are seen by the next timer tick.
     */
    private volatile boolean transmitting;
    private volatile boolean shutdown;

    public DataDisseminationApp(Host myself) throws HandlerRegistrationException {
        super(PROTO_NAME, PROTO_ID);
        this.myself = myself;
        this.transmitting = false;
        this.shutdown = false;
        this.sequenceNumber = 0;

        registerTimerHandler(TransmissionTimer.TIMER_ID, this::uponTransmissionTimer);
        subscribeNotification(BroadcastDelivery.NOTIFICATION_ID, this::uponBroadcastDelivery);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // Period and payload size fall back to 5000 ms and 64 bytes. A non-numeric value throws
        // NumberFormatException here, before the timer is set up.
        bcastProtoId = Short.parseShort(props.getProperty(PAR_BCAST_PROTOCOL_ID));
        payloadSize = Integer.parseInt(props.getProperty(PAR_PAYLOAD_SIZE, DEFAULT_PAYLOAD_SIZE));
        long period = Long.parseLong(props.getProperty(PAR_PERIOD, DEFAULT_PERIOD));
        // The timer always runs; it only sends while the transmitting flag is set.
        setupPeriodicTimer(new TransmissionTimer(), period, period);
        logger.info("Data dissemination through protocol {} every {} ms", bcastProtoId, period);
    }

    public boolean isTransmitting() {
        return transmitting;
    }

    /**
     * Has no effect once shutdown has been called, and nothing clears the shutdown flag, so
     * stopping is permanent.
     */
    public void enableTransmission() {
        if (!shutdown)
            transmitting = true;
    }

    public void disableTransmissions() {
        transmitting = false;
    }

    /**
     * Sets shutdown before clearing transmitting. A concurrent enableTransmission that runs after
     * this point sees shutdown and does nothing.
     */
    public void shutdown() {
        shutdown = true;
        transmitting = false;
    }

    /**
     * Returns at once while the flag is clear, so the counter advances only for payloads that are
     * actually sent.
     */
    private void uponTransmissionTimer(TransmissionTimer t, long timerId) {
        if (!transmitting)
            return;
        sequenceNumber++;
        String data = myself + " #" + sequenceNumber;
        byte[] text = data.getBytes(StandardCharsets.UTF_8);
        // The text is padded with spaces up to the payload size.
        byte[] payload = Arrays.copyOf(text, Math.max(payloadSize, text.length));
        Arrays.fill(payload, text.length, payload.length, (byte) ' ');
        sendRequest(new BroadcastRequest(myself, payload, PROTO_ID), bcastProtoId);
        logger.info("Sent data {}", data);
    }

    /**
     * trim removes the space padding added on the sending side.
     */
    private void uponBroadcastDelivery(BroadcastDelivery d, short sourceProto) {
        String data = new String(d.getPayload(), StandardCharsets.UTF_8).trim();
        // Latency is local time minus the delivery's timestamp, so it is only as accurate as the
        // agreement between the two clocks.
        long latency = System.currentTimeMillis() - d.getTimestamp().getTime();
        logger.info("Received data {} from {} (latency {} ms)", data, d.getSender(), latency);
    }

    /**
     * Has no fields, so clone hands back the same instance.
     */
    private static class TransmissionTimer extends ProtoTimer {
        static final short TIMER_ID = 1801;

        TransmissionTimer() {
            super(TIMER_ID);
        }

        @Override
        public ProtoTimer clone() {
            return this;
        }
    }
}
