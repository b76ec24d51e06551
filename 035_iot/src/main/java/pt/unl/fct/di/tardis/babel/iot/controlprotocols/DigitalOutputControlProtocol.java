/*
 * A Babel protocol that keeps one GroveChainableRGB driver per registered device handle and sets
 * LED colours on request. init takes the shared Pi4J context and the chain length, then
 * registration checks the device type, line and duplicates before it builds the driver and
 * replies. Colour requests look up the driver by handle, check each LED index, and write. They get
 * no reply; failures are only logged.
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
import pt.unl.fct.di.novasys.iot.device.digital.GroveChainableRGB;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.replies.ErrorCode;
import pt.unl.fct.di.tardis.babel.iot.api.replies.RegisterIoTDeviceReply;
import pt.unl.fct.di.tardis.babel.iot.api.requests.RegisterIoTDeviceRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetChainableLEDColorRGBRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetMultipleChainableLEDColorRGBRequest;

/**
 * Drives the GPIO output devices (Grove chainable RGB LEDs) registered with it, each on the line its
 * registration names (clock on that line, data on the next).
 */
public class DigitalOutputControlProtocol extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(DigitalOutputControlProtocol.class);

    public static final short PROTO_ID = 4003;
    public static final String PROTO_NAME = "DigitalOutputControlProtocol";

    /**
     * How many LEDs a chainable RGB chain has.
     */
    public static final String PAR_CHAINABLE_LEDS = PROTO_NAME + ".ChainableLeds";
    /**
     * Parsed in init; every registered chain gets the same LED count.
     */
    public static final String DEFAULT_CHAINABLE_LEDS = "1";

    private Context pi4j;
    private int chainableLeds;
    /**
     * Filled only by successful registrations; colour requests for other handles are dropped.
     */
    private final Map<DeviceHandle, GroveChainableRGB> leds;

    public DigitalOutputControlProtocol() {
        super(PROTO_NAME, PROTO_ID);
        this.leds = new HashMap<>();
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // Pi4JContexts supplies the context, which every driver this protocol builds uses.
        pi4j = Pi4JContexts.get();
        // A non-numeric value throws NumberFormatException and init fails.
        chainableLeds = Integer.parseInt(props.getProperty(PAR_CHAINABLE_LEDS, DEFAULT_CHAINABLE_LEDS));

        registerRequestHandler(RegisterIoTDeviceRequest.REQUEST_ID, this::uponRegisterIoTDeviceRequest);
        registerRequestHandler(SetChainableLEDColorRGBRequest.REQUEST_ID, this::uponSetChainableLEDColorRGBRequest);
        registerRequestHandler(SetMultipleChainableLEDColorRGBRequest.REQUEST_ID,
                this::uponSetMultipleChainableLEDColorRGBRequest);
    }

    private void uponRegisterIoTDeviceRequest(RegisterIoTDeviceRequest req, short sourceProto) {
        DeviceType type = req.getDeviceType();
        String alias = req.getDeviceAlias();
        RegisterIoTDeviceReply reply;
        // Checks run in order — type, line, duplicate, construction — and each failure carries its
        // own ErrorCode.
        if (type != DeviceType.GROVE_CHAINABLE_RGB) {
            reply = new RegisterIoTDeviceReply(type, alias, ErrorCode.UNSUPPORTED_DEVICE, type + " is not a digital output device");
        } else if (req.getLine() < 0) {
            reply = new RegisterIoTDeviceReply(type, alias, ErrorCode.DEVICE_INIT_FAILED, "No GPIO line given for " + alias);
        } else {
            DeviceHandle handle = new DeviceHandle(type, alias, PROTO_ID);
            // A second registration under the same handle is refused, and the existing driver is
            // kept.
            if (leds.containsKey(handle)) {
                reply = new RegisterIoTDeviceReply(type, alias, ErrorCode.DEVICE_ALREADY_REGISTERED, alias + " is already registered");
            } else {
                // A RuntimeException from the driver becomes DEVICE_INIT_FAILED, and nothing is
                // stored for the handle.
                try {
                    leds.put(handle, new GroveChainableRGB(pi4j, alias, req.getLine(), req.getLine(), chainableLeds));
                    reply = new RegisterIoTDeviceReply(handle);
                    logger.info("Registered {} on line {} ({} LEDs)", handle, req.getLine(), chainableLeds);
                } catch (RuntimeException e) {
                    logger.error("Could not initialize {} on line {}", alias, req.getLine(), e);
                    // String.valueOf keeps the reply message non-null when the exception has none.
                    reply = new RegisterIoTDeviceReply(type, alias, ErrorCode.DEVICE_INIT_FAILED, String.valueOf(e.getMessage()));
                }
            }
        }
        // Every failure case is logged once here, whichever branch produced it.
        if (!reply.isSuccessful())
            logger.warn("Registration of {} ({}) failed: {}", type, alias, reply.getErrorMessage());
        sendReply(reply, sourceProto);
    }

    /**
     * Returns null for an unregistered handle, after a warning; callers then drop the request.
     */
    private GroveChainableRGB chain(DeviceHandle h) {
        GroveChainableRGB rgb = leds.get(h);
        if (rgb == null)
            logger.warn("No chainable RGB LED registered as {}", h);
        return rgb;
    }

    private void uponSetChainableLEDColorRGBRequest(SetChainableLEDColorRGBRequest req, short sourceProto) {
        GroveChainableRGB rgb = chain(req.getDeviceHandle());
        if (rgb != null)
            setColor(req.getDeviceHandle(), rgb, req.getLed(), req.getRed(), req.getGreen(), req.getBlue());
    }

    private void uponSetMultipleChainableLEDColorRGBRequest(SetMultipleChainableLEDColorRGBRequest req, short sourceProto) {
        GroveChainableRGB rgb = chain(req.getDeviceHandle());
        // Each entry maps an LED index to a colour array read as red, green, blue; entries are
        // checked one by one, so a bad index skips only that entry.
        if (rgb != null)
            req.getValues().forEach((led, c) -> setColor(req.getDeviceHandle(), rgb, led, c[0], c[1], c[2]));
    }

    private void setColor(DeviceHandle h, GroveChainableRGB rgb, byte led, byte red, byte green, byte blue) {
        // With a chain of 3 LEDs, indices 0 to 2 pass and 3 is rejected. Since led is a byte,
        // values above 127 arrive negative and are rejected too.
        if (led < 0 || led >= rgb.getNumLeds()) {
            logger.warn("{} has no LED {}", h, led);
            return;
        }
        rgb.setColorRGB(led, red, green, blue);
        // Masking with 0xff logs the bytes as 0 to 255: byte -1 shows as 255.
        logger.info("LED {}[{}] set to rgb({},{},{})", h.getDeviceAlias(), led, red & 0xff, green & 0xff, blue & 0xff);
    }
}
