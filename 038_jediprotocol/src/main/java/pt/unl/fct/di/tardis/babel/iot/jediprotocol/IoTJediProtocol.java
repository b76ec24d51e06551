/*
 * Polls a Grove gesture sensor on a background thread and broadcasts each recognized gesture as a
 * UserMessage. The constructor builds the pi4j context and gesture detector, and init starts the
 * polling thread. Each UP, DOWN, LEFT, RIGHT, PUSH or PULL reading becomes a lowercase gesture
 * name, which is sent as a BroadcastRequest to protocol 1600. If the detector could not be
 * created, the thread ends at once.
 */
package pt.unl.fct.di.tardis.babel.iot.jediprotocol;

import com.github.yafna.raspberry.grovepi.pi4j.GroveGestureDetector;
import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.plugin.gpiod.provider.gpio.digital.GpioDDigitalInputProvider;
import com.pi4j.plugin.gpiod.provider.gpio.digital.GpioDDigitalOutputProvider;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.tardis.babel.iot.jediprotocol.messages.UserMessage;

public class IoTJediProtocol extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(IoTJediProtocol.class);

    public final static short PROTO_ID = 9001;
    public final static String PROTO_NAME = "IoTJediProtocol";

    private final Host myself;

    /**
     * Holds the id of the gesture thread; it stays 0 until init creates that thread.
     */
    private long thread_id;

    private final Context pi4j;

    /**
     * Left null when construction fails, which makes gesture() return on its first pass.
     */
    private GroveGestureDetector gestureDetector;

    public IoTJediProtocol(Host host) throws HandlerRegistrationException {
        super(PROTO_NAME, PROTO_ID);

        myself = host;

        // Auto-detection is off, so only the gpiod digital input/output and Linux-fs I2C providers
        // are available.
        // Off a Raspberry Pi the JVM's shared context with pi4j's mock providers is used instead.
        this.pi4j = !Pi4JContexts.isRaspberryPi() ? Pi4JContexts.get() : Pi4J.newContextBuilder()
                .noAutoDetect()
                // platform registers no providers of its own; they are added explicitly below
                .add(new RaspberryPiPlatform() {
                    @Override
                    protected String[] getProviders() {
                        return new String[0];
                    }
                })
                .add(GpioDDigitalInputProvider.newInstance(),
                        GpioDDigitalOutputProvider.newInstance(), LinuxFsI2CProvider.newInstance())
                .build();

        // A failing detector is logged rather than thrown, so the protocol can still be
        // constructed without a working sensor.
        try {

            gestureDetector = new GroveGestureDetector(pi4j);
        } catch (Exception e) {
            logger.error("Could not initialize the gesture detector: ", e);
            gestureDetector = null;
        }

        this.thread_id = 0L;

    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        Thread gesture_thread = new Thread(this::gesture);
        // The id is read before start(); a Thread has its id from construction, so this value is
        // already final.
        this.thread_id = gesture_thread.threadId();
        gesture_thread.start();
    }

    /**
     * Runs on its own thread and uses the host name of this node's address as the alias in every
     * message.
     */
    private void gesture() {
        String alias = myself.getAddress().getHostName();
        try {
            while (true) {
                if (gestureDetector == null)
                    return;

                final GroveGestureDetector.PAJ7620GestureType ges = gestureDetector.getGesture();
                // A null reading means no gesture, and the loop polls again straight away.
                if (ges == null)
                    continue;

                // Any gesture type not matched below leaves this null, so nothing is broadcast for
                // it.
                String g_id = null;
                switch (ges) {
                    case UP -> {
                        g_id = "up";
                    }
                    case DOWN -> {
                        g_id = "down";
                    }
                    case LEFT -> {
                        g_id = "left";
                    }
                    case RIGHT -> {
                        g_id = "right";
                    }
                    case PUSH -> {
                        g_id = "push";
                    }
                    case PULL -> {
                        g_id = "pull";
                    }
                }

                if (g_id != null) {
                    // The message carries the host's string form, its host name and the gesture
                    // name, for example "left".
                    byte[] buf = new UserMessage(this.myself.toString(), alias, g_id).toByteArray();
                    // The request names this protocol's id as its sender.
                    sendRequest(new BroadcastRequest(myself, buf, PROTO_ID), (short) 1600);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop and the thread; only the message is logged, not the
            // stack trace.
            logger.error("Exception caught in gesture: " + e.getMessage());
        }
    }

    /**
     * Returns 0 if init has not yet run.
     */
    public long getThreadID() {
        return this.thread_id;
    }

}
