/*
 * Drives a Grove LED matrix and LCD from Babel requests and notifications on a Pi4J context, and
 * polls an I2C scanner on a background thread. The constructor builds the context, tries to open
 * each device, and registers handlers only for the devices that opened, so each handler can use
 * its device without a null check. init reads the polling rate and starts the listener thread,
 * which calls the scanner and sleeps in a loop until something throws. Whole-display handlers
 * repaint the matrix directly. Each identifiable message instead restores a saved snapshot, paints
 * one more pixel along an 8 by 8 walk and saves the result, so the pixel trail survives between
 * messages.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.exception.Pi4JException;
import com.pi4j.library.pigpio.PiGpio;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.pigpio.provider.gpio.digital.PiGpioDigitalInputProvider;
import com.pi4j.plugin.pigpio.provider.gpio.digital.PiGpioDigitalOutputProvider;
import com.pi4j.plugin.pigpio.provider.pwm.PiGpioPwmProvider;
import com.pi4j.plugin.pigpio.provider.serial.PiGpioSerialProvider;
import com.pi4j.plugin.pigpio.provider.spi.PiGpioSpiProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.IdentifiableMessageNotification;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLcd;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.SetDisplayColorRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowAnimationRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowEmojiRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowGestureRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowTextRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.utils.I2CScanner;

public class IoTControlProtocolV2 extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(IoTControlProtocolV2.class);

    public final static short PROTO_ID = 8000;
    public final static String PROTO_NAME = "IoTControlProtocolV2";

    /**
     * Property key read by init; its value is the pause between scans in milliseconds, as passed
     * to Thread.sleep.
     */
    public final static String IOT_POLLING_RATE = "iot.polling.rate";
    /**
     * Used when the key is absent: one second between scans. It is kept as text because it goes
     * through the same parseInt as a configured value.
     */
    public final static String IOT_DEFAULT_POLLING_RATE = "1000";

    // PI4J Handler
    private final Context pi4j;
    /**
     * Null when opening failed; the matrix handlers are registered only when this is non-null.
     */
    private GroveLedMatrix matrix;
    /**
     * Null when opening failed; the text handler is registered only when this is non-null.
     */
    private GroveLcd lcd;
    /**
     * Matrix contents restored before, and saved after, each message pixel. It is first taken
     * after clearing but before the red fill, so the first message restores a cleared display.
     */
    private byte[] lastState;

    /**
     * Palette indexed by the message hash in handleIdentifiableMessageNotification; each entry is
     * one byte passed to setPixelColor, and the array length (nine) is the modulus of that hash.
     */
    private byte[] colors = {
            (byte)82, (byte)0, (byte)127,
            (byte)-61, (byte)24, (byte)-36,
            (byte)-86, (byte)18, (byte)-2};

    /**
     * Position of the next message pixel; Y advances first and carries into X, and both stay from
     * 0 to maxCoordinate minus one.
     */
    private int currentX;
    private int currentY;
    /**
     * Side of the pixel walk, set to 8 in the constructor, so the walk covers 8 × 8 = 64 positions
     * before it returns to (0,0).
     */
    private int maxCoordinate;

    // Needed for keeping track of device activity detection thread
    private long thread_id;
    /**
     * Milliseconds between scans, set by init; it is zero until then.
     */
    private int polling_rate;
    private I2CScanner scanner;

    /**
     * Only the handler registrations can make this throw; a device that fails to open is logged
     * and leaves its field null.
     */
    public IoTControlProtocolV2() throws HandlerRegistrationException {
        super(PROTO_NAME, PROTO_ID);

        // Initialize pigpio
        PiGpio piGpio = PiGpio.newNativeInstance();

        // Init PI4J (off a Raspberry Pi, the JVM's shared context with pi4j's mock providers)
        this.pi4j = !Pi4JContexts.isRaspberryPi() ? Pi4JContexts.get() : Pi4J.newContextBuilder()
                .noAutoDetect()
                .add(
                        new RaspberryPiPlatform() {
                            @Override
                            protected String[] getProviders() {
                                return new String[] {}; // do not load default pi4j providers
                            }
                        }
                )
                .add(PiGpioDigitalInputProvider.newInstance(piGpio),
                        PiGpioDigitalOutputProvider.newInstance(piGpio),
                        PiGpioPwmProvider.newInstance(piGpio),
                        PiGpioSerialProvider.newInstance(piGpio),
                        PiGpioSpiProvider.newInstance(piGpio),
                        LinuxFsI2CProvider.newInstance())
                .build();


        scanner = I2CScanner.getInstance();

        // Initialize LedMatrix
        try {
            // Both IOException and Pi4JException are caught, so a matrix that cannot be reached
            // leaves matrix null instead of aborting construction.
            matrix = new GroveLedMatrix(pi4j);
        } catch (IOException e) {
            logger.error("Could not initialize the LedMatrix: ", e);
            matrix = null;
        } catch (Pi4JException pe) {
            logger.error("Could not initialize the LedMatrix: ", pe);
            matrix = null;
        }

        // Initialize LCD
        try {
            lcd = new GroveLcd(pi4j);
        } catch (IOException e) {
            logger.error("Could not initialize the LCD: ", e);
            lcd = null;
        } catch (Pi4JException pe) {
            logger.error("Could not initialize the LCD: ", pe);
            lcd = null;
        }

        if (matrix != null) {
            matrix.clearDisplay();
            // This snapshot, taken before the red fill below, is what the first identifiable
            // message restores.
            lastState = matrix.getSnapshot();
            matrix.setAllColor((byte)255, (byte)0, (byte)0);
            // Register matrix methods
            registerMatrixMethods();
        }
        if(lcd != null) {
            // Register LCD methods
            registerLCDMethods();
        }

        currentX = 0;
        currentY = 0;
        maxCoordinate = 8;

        this.thread_id = 0;
    }

    // Initialization of the protocol
    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {

        // A missing key falls back to 1000; a non-numeric value makes parseInt throw
        // NumberFormatException out of init.
        String polling_rate_str = props.getProperty(IOT_POLLING_RATE, IOT_DEFAULT_POLLING_RATE);
        this.polling_rate = Integer.parseInt(polling_rate_str);

        Thread listener_thread = new Thread(this::deviceListener);
        // The id is read before start, which works because a thread gets its id when it is
        // created.
        this.thread_id = listener_thread.threadId();
        listener_thread.start();

    }

    private void deviceListener() {
        try {
            // The loop ends only on an exception. An InterruptedException from sleep or any
            // scanner failure logs its message and ends the thread, and nothing here restarts it.
            while (true) {
                scanner.detectDeviceActivity();
                Thread.sleep(this.polling_rate);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    private void registerMatrixMethods() throws HandlerRegistrationException {
        // Register matrix requests and notifications
        // Register Request Handlers
        registerRequestHandler(ShowAnimationRequest.REQUEST_ID, (r, h) -> this.handleShowAnimationRequest((ShowAnimationRequest)r, h));
        registerRequestHandler(ShowGestureRequest.REQUEST_ID, (r, h) -> this.handleShowGestureRequest((ShowGestureRequest)r, h));
        registerRequestHandler(ShowEmojiRequest.REQUEST_ID, (r, h) -> this.handleShowEmojiRequest((ShowEmojiRequest)r, h));
        // Registered by a literal id and cast to SetDisplayColorRequest, so a request of another
        // type under this id would fail the cast.
        registerRequestHandler((short) 8004, (r, h) -> this.handleSetDisplayRequest((SetDisplayColorRequest)r, h));

        // Register Notification interests
        subscribeNotification((short) 1, (r, h) -> this.handleChannelAvailableNotificaiton((ChannelAvailableNotification)r, h));
        // The casts in these two subscriptions assume that each id delivers the notification type
        // named in its lambda.
        subscribeNotification((short) 502, (r, h) -> this.handleIdentifiableMessageNotification((IdentifiableMessageNotification)r, h));
    }

    private void registerLCDMethods() throws HandlerRegistrationException {
        // Register LCD requests and notifications
        // Register Request Handlers
        registerRequestHandler(ShowTextRequest.REQUEST_ID, (r, h) -> this.handleShowTextRequest((ShowTextRequest)r, h));
    }

    // Handle requests from applications
    private void handleShowAnimationRequest(ShowAnimationRequest req, short protoId) {
        // Start animation
        matrix.displayColorAnimation(req.getAnimation());
    }

    private void handleShowEmojiRequest(ShowEmojiRequest req, short protoId) {
        matrix.displayEmoji(req.getEmoji());
    }

    private void handleShowGestureRequest(ShowGestureRequest req, short protoId) {
        GroveGestureDetector.PAJ7620GestureType gesture = req.getGesture();

        // Each listed gesture prints its name and fills the whole matrix with one colour; any
        // other value leaves the display as it was.
        switch (gesture) {
            case UP:
                System.out.println("up");
                matrix.setAllColor((byte)255, (byte)0, (byte)0);
                break;
            case DOWN:
                System.out.println("down");
                matrix.setAllColor((byte)0, (byte)255, (byte)0);
                break;
            case LEFT:
                System.out.println("left");
                matrix.setAllColor((byte)0, (byte)0, (byte)255);
                break;
            case RIGHT:
                System.out.println("right");
                matrix.setAllColor((byte)255, (byte)0, (byte)255);
                break;
            case PUSH:
                System.out.println("push");
                matrix.setAllColor((byte)255, (byte)255, (byte)0);
                break;
            case PULL:
                System.out.println("pull");
                matrix.setAllColor((byte)0, (byte)255, (byte)255);
                break;
        }
    }

    private void handleShowTextRequest(ShowTextRequest req, short protoId) {
        lcd.setText(req.getText());
    }

    // Handle notifications from applications and other protocols
    private void handleChannelAvailableNotificaiton(ChannelAvailableNotification not, short protoId) {
        matrix.setAllColor((byte)0, (byte)255, (byte)0);
    }

    private void handleSetDisplayRequest(SetDisplayColorRequest req, short protoId) {
        // Each component is cast to byte, so an int 255 becomes -1, the same byte pattern the
        // constructor's (byte)255 gives.
        matrix.setAllColor((byte)req.getRed(), (byte)req.getGreen(), (byte)req.getBlue());
    }

    private void handleIdentifiableMessageNotification(IdentifiableMessageNotification not, short portoId) {
        // Each half of the MID is reduced mod 16000 and the sum is reduced mod 9. A negative
        // remainder is turned positive by abs, giving an index from 0 to 8. For example, halves
        // giving 5 and 7 make 12 % 9 = 3, and halves giving -5 and 2 make -3 % 9 = -3, so abs
        // gives 3.
        int color = Math.abs((((int)(not.getMessage().getMID().getMostSignificantBits()%16000)) + ((int)(not.getMessage().getMID().getLeastSignificantBits()%16000))) % colors.length);

        // Restoring first discards whatever other handlers painted since the last message, such as
        // a gesture colour, so only the pixel trail persists.
        matrix.loadSnapshot(lastState);

        try {
            // A failure on one pixel is printed and skipped, and the position still advances.
            matrix.setPixelColor(currentX, currentY, colors[color]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        currentY++;

        // For example, from (0,7) Y reaches 8, resets to 0 and X becomes 1; from (7,7) both wrap,
        // back to (0,0).
        if(currentY == maxCoordinate) {
            currentY = 0;
            currentX++;

            if(currentX == maxCoordinate) {
                currentX = 0;
            }
        }

        // Saved after painting so the next message restores this pixel too.
        lastState = matrix.getSnapshot();
    }

}
