/*
 * Registers at most one LED matrix and one LCD, each built on the shared Pi4J context, and
 * forwards output requests to them. Registration replies always pass through reply(), which logs
 * failures before sending. Output requests get no reply: a handle that is not in the map is logged
 * and the request is dropped. Matrix requests look up their device through matrix(); text requests
 * look up lcds directly.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.pi4j.context.Context;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLcd;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.replies.ErrorCode;
import pt.unl.fct.di.tardis.babel.iot.api.replies.RegisterIoTDeviceReply;
import pt.unl.fct.di.tardis.babel.iot.api.requests.RegisterIoTDeviceRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ClearDisplayRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetDisplayColorRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowAnimationRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowDisplayRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowEmojiRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowTextRequest;

/**
 * Drives the I2C output devices (Grove LED matrix and LCD) registered with it. A device type has a
 * fixed I2C address, so each can be registered once; requests naming an unregistered handle are
 * dropped with a log line.
 */
public class I2COutputControlProtocol extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(I2COutputControlProtocol.class);

    /**
     * Clients address registrations and output requests to this id; the test sends them to 4000.
     */
    public static final short PROTO_ID = 4000;
    public static final String PROTO_NAME = "I2COutputControlProtocol";

    /**
     * Set in init; registration needs it to build the devices.
     */
    private Context pi4j;
    private final Map<DeviceHandle, GroveLedMatrix> matrices;
    private final Map<DeviceHandle, GroveLcd> lcds;

    public I2COutputControlProtocol() {
        super(PROTO_NAME, PROTO_ID);
        this.matrices = new HashMap<>();
        this.lcds = new HashMap<>();
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        pi4j = Pi4JContexts.get();

        registerRequestHandler(RegisterIoTDeviceRequest.REQUEST_ID, this::uponRegisterIoTDeviceRequest);
        registerRequestHandler(ShowTextRequest.REQUEST_ID, this::uponShowTextRequest);
        registerRequestHandler(ShowEmojiRequest.REQUEST_ID, this::uponShowEmojiRequest);
        registerRequestHandler(ShowAnimationRequest.REQUEST_ID, this::uponShowAnimationRequest);
        registerRequestHandler(SetDisplayColorRequest.REQUEST_ID, this::uponSetDisplayColorRequest);
        registerRequestHandler(ClearDisplayRequest.REQUEST_ID, this::uponClearDisplayRequest);
        registerRequestHandler(ShowDisplayRequest.REQUEST_ID, this::uponShowDisplayRequest);
    }

    private void uponRegisterIoTDeviceRequest(RegisterIoTDeviceRequest req, short sourceProto) {
        DeviceType type = req.getDeviceType();
        String alias = req.getDeviceAlias();
        // The handle is built before the switch but is stored and sent only when a device is
        // actually created.
        DeviceHandle handle = new DeviceHandle(type, alias, PROTO_ID);
        try {
            // A null type makes the enum switch throw NullPointerException, which the catch below
            // turns into DEVICE_INIT_FAILED.
            switch (type) {
                case GROVE_LED_MATRIX -> {
                    // Only one matrix is allowed; a second one is refused with the handle already
                    // stored.
                    if (!matrices.isEmpty()) {
                        reply(new RegisterIoTDeviceReply(type, alias, ErrorCode.DEVICE_ALREADY_REGISTERED,
                                "An LED matrix is already registered as " + matrices.keySet()), sourceProto);
                        return;
                    }
                    // put runs after the constructor succeeds, so a failed start leaves the map
                    // empty.
                    matrices.put(handle, new GroveLedMatrix(pi4j));
                }
                case GROVE_LCD -> {
                    // The same single-device rule as for the matrix; the test checks this with a
                    // second LCD.
                    if (!lcds.isEmpty()) {
                        reply(new RegisterIoTDeviceReply(type, alias, ErrorCode.DEVICE_ALREADY_REGISTERED,
                                "An LCD is already registered as " + lcds.keySet()), sourceProto);
                        return;
                    }
                    lcds.put(handle, new GroveLcd(pi4j));
                }
                // Any other type is refused here, for example a gesture detector.
                default -> {
                    reply(new RegisterIoTDeviceReply(type, alias, ErrorCode.UNSUPPORTED_DEVICE,
                            type + " is not an I2C output device"), sourceProto);
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Covers constructor failures as well as the null-type case; the early returns inside
            // the switch skip the success reply below.
            logger.error("Could not initialize {} ({})", type, alias, e);
            reply(new RegisterIoTDeviceReply(type, alias, ErrorCode.DEVICE_INIT_FAILED, String.valueOf(e.getMessage())),
                    sourceProto);
            return;
        }
        // Reached only after one of the two maps received the new device.
        logger.info("Registered {}", handle);
        reply(new RegisterIoTDeviceReply(handle), sourceProto);
    }

    /**
     * Every registration outcome is sent through here, so failures are logged in one place.
     */
    private void reply(RegisterIoTDeviceReply reply, short destination) {
        if (!reply.isSuccessful())
            logger.warn("Registration of {} ({}) failed: {}", reply.getDeviceType(), reply.getDeviceAlias(),
                    reply.getErrorMessage());
        sendReply(reply, destination);
    }

    /**
     * Returns null with a warning for an unknown handle; every matrix handler checks for null and
     * then does nothing.
     */
    private GroveLedMatrix matrix(DeviceHandle h) {
        GroveLedMatrix m = matrices.get(h);
        if (m == null)
            logger.warn("No LED matrix registered as {}", h);
        return m;
    }

    private void uponShowTextRequest(ShowTextRequest req, short sourceProto) {
        // A missing LCD is logged and the request dropped; the sender gets no reply.
        GroveLcd lcd = lcds.get(req.getDeviceHandle());
        if (lcd == null) {
            logger.warn("No LCD registered as {}", req.getDeviceHandle());
            return;
        }
        lcd.setText(req.getText());
        // Logs the text the LCD reports after setting it, with line breaks shown as " | ", so
        // "a\nb" is logged as "a | b".
        logger.info("LCD {} shows: {}", req.getDeviceHandle().getDeviceAlias(), lcd.getText().replace("\n", " | "));
    }

    private void uponShowEmojiRequest(ShowEmojiRequest req, short sourceProto) {
        GroveLedMatrix m = matrix(req.getDeviceHandle());
        if (m != null) {
            m.displayEmoji(req.getEmoji());
            logger.info("Matrix {} shows emoji {}", req.getDeviceHandle().getDeviceAlias(), req.getEmoji());
        }
    }

    private void uponShowAnimationRequest(ShowAnimationRequest req, short sourceProto) {
        GroveLedMatrix m = matrix(req.getDeviceHandle());
        if (m != null) {
            m.displayColorAnimation(req.getAnimation());
            logger.info("Matrix {} plays animation {}", req.getDeviceHandle().getDeviceAlias(), req.getAnimation());
        }
    }

    private void uponSetDisplayColorRequest(SetDisplayColorRequest req, short sourceProto) {
        GroveLedMatrix m = matrix(req.getDeviceHandle());
        if (m != null) {
            // The int-to-byte cast keeps only the low 8 bits (128 becomes -128, -1 becomes 0xff).
            // The log masks with 0xff, so it prints 0..255; -1 is logged as 255.
            m.setAllColor((byte) req.getRed(), (byte) req.getGreen(), (byte) req.getBlue());
            logger.info("Matrix {} filled with rgb({},{},{})", req.getDeviceHandle().getDeviceAlias(),
                    req.getRed() & 0xff, req.getGreen() & 0xff, req.getBlue() & 0xff);
        }
    }

    private void uponClearDisplayRequest(ClearDisplayRequest req, short sourceProto) {
        GroveLedMatrix m = matrix(req.getDeviceHandle());
        if (m != null) {
            m.clearDisplay();
            logger.info("Matrix {} cleared", req.getDeviceHandle().getDeviceAlias());
        }
    }

    private void uponShowDisplayRequest(ShowDisplayRequest req, short sourceProto) {
        GroveLedMatrix m = matrix(req.getDeviceHandle());
        if (m != null) {
            m.loadSnapshot(req.getDisplay());
            // Logs the matrix's own snapshot after loading, not the request's array.
            logger.info("Matrix {} shows frame {}", req.getDeviceHandle().getDeviceAlias(), Arrays.toString(m.getSnapshot()));
        }
    }
}
