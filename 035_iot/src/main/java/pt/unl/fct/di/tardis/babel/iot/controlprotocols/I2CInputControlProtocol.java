/*
 * Registers at most one gesture detector, on the shared Pi4J context, and polls it on a periodic
 * timer once a reactive request watches it. A registration always gets a reply, either a handle or
 * an error code. A watch request is answered at once only when it fails; otherwise its threshold
 * goes into watched and its sender into unanswered. On each timer tick every watched detector is
 * read. An accepted gesture becomes a reply if that device still has a pending requester, and a
 * notification if it does not. All three maps are shared by the handlers and the timer callback.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.pi4j.context.Context;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.Threshold;
import pt.unl.fct.di.tardis.babel.iot.api.replies.ErrorCode;
import pt.unl.fct.di.tardis.babel.iot.api.replies.RegisterIoTDeviceReply;
import pt.unl.fct.di.tardis.babel.iot.api.requests.RegisterIoTDeviceRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.notifications.GestureNotification;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.replies.GestureInputReply;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.input.GetReactiveGestureRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.timers.PollInputTimer;

/**
 * Reads the I2C input devices (Grove gesture sensor) registered with it. After a reactive gesture
 * request, the detector is polled every period: the first gesture the request's threshold accepts
 * answers the request with a GestureInputReply, and each one after it is announced with a
 * GestureNotification.
 */
public class I2CInputControlProtocol extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(I2CInputControlProtocol.class);

    public static final short PROTO_ID = 4001;
    public static final String PROTO_NAME = "I2CInputControlProtocol";

    /**
     * Milliseconds between two reads of a watched device.
     */
    public static final String PAR_POLL_PERIOD = PROTO_NAME + ".PollPeriod";
    /**
     * Parsed with Long.parseLong in init, so a non-numeric value makes init throw
     * NumberFormatException.
     */
    public static final String DEFAULT_POLL_PERIOD = "100";

    private Context pi4j;
    private long pollPeriod;
    /**
     * Null until the first accepted watch request; once set, it stops a second periodic timer from
     * being created.
     */
    private Long pollTimer;
    /**
     * Registration keeps at most one entry here, because a second gesture detector is refused.
     */
    private final Map<DeviceHandle, GroveGestureDetector> detectors;
    /**
     * Only handles found in detectors are added, and a later watch of the same handle replaces its
     * threshold.
     */
    private final Map<DeviceHandle, Threshold<GroveGestureDetector.PAJ7620GestureType>> watched;
    // the protocol whose watch request still waits for its first gesture, by device
    private final Map<DeviceHandle, Short> unanswered;

    public I2CInputControlProtocol() {
        super(PROTO_NAME, PROTO_ID);
        this.detectors = new HashMap<>();
        this.watched = new HashMap<>();
        this.unanswered = new HashMap<>();
        this.pollTimer = null;
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // The same context is used when the detector is constructed at registration.
        pi4j = Pi4JContexts.get();
        // For example, the test sets "20", which gives a read every 20 ms.
        pollPeriod = Long.parseLong(props.getProperty(PAR_POLL_PERIOD, DEFAULT_POLL_PERIOD));

        registerRequestHandler(RegisterIoTDeviceRequest.REQUEST_ID, this::uponRegisterIoTDeviceRequest);
        registerRequestHandler(GetReactiveGestureRequest.REQUEST_ID, this::uponGetReactiveGestureRequest);
        registerTimerHandler(PollInputTimer.TIMER_ID, this::uponPollInputTimer);
    }

    private void uponRegisterIoTDeviceRequest(RegisterIoTDeviceRequest req, short sourceProto) {
        DeviceType type = req.getDeviceType();
        String alias = req.getDeviceAlias();
        RegisterIoTDeviceReply reply;
        // The type is checked first, so any other device type gets UNSUPPORTED_DEVICE even when a
        // detector is already registered.
        if (type != DeviceType.GROVE_GESTURE_DETECTOR) {
            reply = new RegisterIoTDeviceReply(type, alias, ErrorCode.UNSUPPORTED_DEVICE, type + " is not an I2C input device");
        } else if (!detectors.isEmpty()) {
            reply = new RegisterIoTDeviceReply(type, alias, ErrorCode.DEVICE_ALREADY_REGISTERED,
                    "A gesture detector is already registered as " + detectors.keySet());
        } else {
            DeviceHandle handle = new DeviceHandle(type, alias, PROTO_ID);
            try {
                // put runs only after the constructor returns, so a detector that fails to start
                // is never stored and a later registration can try again.
                detectors.put(handle, new GroveGestureDetector(pi4j));
                reply = new RegisterIoTDeviceReply(handle);
                logger.info("Registered {}", handle);
            } catch (RuntimeException e) {
                logger.error("Could not initialize {} ({})", type, alias, e);
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                reply = new RegisterIoTDeviceReply(type, alias, ErrorCode.DEVICE_INIT_FAILED, String.valueOf(e.getMessage()));
            }
        }
        // Every branch reaches this point, so each registration is answered exactly once and each
        // failure is also logged.
        if (!reply.isSuccessful())
            logger.warn("Registration of {} ({}) failed: {}", type, alias, reply.getErrorMessage());
        sendReply(reply, sourceProto);
    }

    private void uponGetReactiveGestureRequest(GetReactiveGestureRequest req, short sourceProto) {
        DeviceHandle h = req.getDeviceHandle();
        // A null handle, an unregistered handle and a null threshold all get UNKNOWN_DEVICE; type
        // and alias are null in the reply when the handle itself is null.
        if (h == null || !detectors.containsKey(h) || req.getThreshold() == null) {
            sendReply(new GestureInputReply(h == null ? null : h.getDeviceType(), h == null ? null : h.getDeviceAlias(),
                    ErrorCode.UNKNOWN_DEVICE, "No gesture detector registered as " + h), sourceProto);
            return;
        }
        watched.put(h, req.getThreshold());
        // The first successful watch starts one timer, with both the initial delay and the period
        // set to pollPeriod; later watches reuse it.
        if (pollTimer == null)
            pollTimer = setupPeriodicTimer(new PollInputTimer(), pollPeriod, pollPeriod);
        logger.info("Watching gestures of {}", h);
        // A second watch of the same handle before any gesture replaces the stored requester, so
        // only the later sender receives the reply.
        unanswered.put(h, sourceProto);
    }

    /**
     * Runs every pollPeriod ms once the timer exists, and reads each watched device once per tick.
     */
    private void uponPollInputTimer(PollInputTimer t, long timerId) {
        watched.forEach((h, threshold) -> {
            // get cannot return null here, because watched only holds handles checked against
            // detectors. A null gesture means nothing was read this tick.
            GroveGestureDetector.PAJ7620GestureType gesture = detectors.get(h).getGesture();
            if (gesture == null)
                return;
            if (threshold.test(gesture)) {
                logger.info("Gesture {} from {}", gesture, h.getDeviceAlias());
                // remove makes only the first accepted gesture a reply. For example, with
                // threshold {UP, LEFT}: UP answers the request, PUSH is only logged, and LEFT
                // later becomes a notification.
                Short requester = unanswered.remove(h);
                if (requester != null)
                    sendReply(new GestureInputReply(h, gesture), requester);
                else
                    triggerNotification(new GestureNotification(h, gesture));
            } else {
                // A rejected gesture neither answers the pending request nor clears it.
                logger.debug("Gesture {} from {} is outside the threshold", gesture, h.getDeviceAlias());
            }
        });
    }
}
