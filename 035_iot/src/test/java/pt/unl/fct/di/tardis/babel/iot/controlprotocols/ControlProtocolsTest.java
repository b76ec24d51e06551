/*
 * Starts one Babel with the digital output protocol, both I2C protocols and a client protocol, all
 * initialised with the same properties. It then drives them with requests and checks what reaches
 * Pi4J's mock GPIO lines and I2C devices. The client queues every reply and gesture notification,
 * and tests block on those queues for up to 5 s. BitStream decodes the chainable-LED lines;
 * written and lcdText drain mock I2C devices. The protocols and the context are static, so devices
 * registered in one test stay registered for the others.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pi4j.context.Context;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.io.i2c.I2C;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector.PAJ7620GestureType;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLcd;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.Threshold;
import pt.unl.fct.di.tardis.babel.iot.api.replies.ErrorCode;
import pt.unl.fct.di.tardis.babel.iot.api.replies.RegisterIoTDeviceReply;
import pt.unl.fct.di.tardis.babel.iot.api.requests.RegisterIoTDeviceRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.notifications.GestureNotification;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.replies.GestureInputReply;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.input.GetReactiveGestureRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ClearDisplayRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetChainableLEDColorRGBRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetDisplayColorRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetMultipleChainableLEDColorRGBRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowAnimationRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowDisplayRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowEmojiRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.ShowTextRequest;

/**
 * The three control protocols in one Babel, on pi4j's mock providers, driven by a client protocol
 * as the programs drive them; what reaches the devices is read back from the mock GPIO lines and I2C
 * devices.
 */
@Timeout(30)
class ControlProtocolsTest {

    /**
     * Uses protocol id 4999, so requests sent through send carry that id as their source and
     * replies come back here.
     */
    static class Client extends GenericProtocol {
        /**
         * Both reply types share one queue, so reply() takes whatever arrives next; a reply of an
         * unexpected class fails in type.cast with ClassCastException.
         */
        final LinkedBlockingQueue<ProtoReply> replies = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<GestureNotification> gestures = new LinkedBlockingQueue<>();

        Client() {
            super("TestClient", (short) 4999);
        }

        @Override
        public void init(Properties props) throws pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException {
            registerReplyHandler(RegisterIoTDeviceReply.REPLY_ID, (r, from) -> replies.add(r));
            registerReplyHandler(GestureInputReply.REPLY_ID, (r, from) -> replies.add(r));
            subscribeNotification(GestureNotification.NOTIFICATION_ID, (GestureNotification n, short from) -> gestures.add(n));
        }

        void send(ProtoRequest r, short to) {
            sendRequest(r, to);
        }

        <T extends ProtoReply> T reply(Class<T> type) throws InterruptedException {
            // Waits at most 5 s; a null result fails the test with "no reply".
            ProtoReply r = replies.poll(5, TimeUnit.SECONDS);
            assertNotNull(r, "no reply");
            return type.cast(r);
        }

        /**
         * Fails the test unless registration succeeded and the reply echoes the requested type and
         * alias.
         */
        DeviceHandle register(RegisterIoTDeviceRequest req, short to) throws InterruptedException {
            send(req, to);
            RegisterIoTDeviceReply rep = reply(RegisterIoTDeviceReply.class);
            assertTrue(rep.isSuccessful(), rep.getErrorMessage());
            assertEquals(req.getDeviceType(), rep.getDeviceType());
            assertEquals(req.getDeviceAlias(), rep.getDeviceHandle().getDeviceAlias());
            return rep.getDeviceHandle();
        }
    }

    static Client client;
    static Context pi4j;

    @BeforeAll
    static void start() throws Exception {
        Properties props = new Properties();
        // Two LEDs, so every chainable-LED frame holds a start word, two LED words and an end
        // word.
        props.setProperty(DigitalOutputControlProtocol.PAR_CHAINABLE_LEDS, "2");
        // 20 ms polling keeps the gesture test's waits short.
        props.setProperty(I2CInputControlProtocol.PAR_POLL_PERIOD, "20");
        Babel babel = Babel.getInstance();
        GenericProtocol[] protocols = {new DigitalOutputControlProtocol(), new I2COutputControlProtocol(),
                new I2CInputControlProtocol(), client = new Client()};
        // Every protocol is registered before any init call, and Babel starts only after all of
        // them are initialised.
        for (GenericProtocol p : protocols)
            babel.registerProtocol(p);
        for (GenericProtocol p : protocols)
            p.init(props);
        babel.start();
        // The same context the protocols got from Pi4JContexts.get, so registry lookups find the
        // devices they created.
        pi4j = Pi4JContexts.get();
    }

    /** Decodes the P9813 stream: the data bit at each rising clock edge. */
    static class BitStream {
        final List<Integer> bits = new ArrayList<>();

        BitStream(DigitalOutput clock, DigitalOutput data) {
            // Samples the data line only when the clock goes HIGH. The list is synchronized
            // because this listener and frame() run on different threads.
            clock.addListener(e -> {
                if (e.state() == DigitalState.HIGH)
                    synchronized (bits) {
                        bits.add(data.isHigh() ? 1 : 0);
                    }
            });
        }

        /** Waits for a whole frame of n LEDs (start word, n words, end word) and returns its bytes. */
        byte[] frame(int leds) throws InterruptedException {
            // 32 bits per word across leds + 2 words; for 2 LEDs that is 128 bits, or 16 bytes.
            int n = 32 * (leds + 2);
            long end = System.currentTimeMillis() + 5000;
            while (true) {
                synchronized (bits) {
                    if (bits.size() >= n) {
                        byte[] out = new byte[n / 8];
                        for (int i = 0; i < n; i++)
                            out[i / 8] |= (byte) (bits.get(i) << (7 - i % 8));
                        // Removes the consumed bits so the next call decodes the following frame.
                        bits.subList(0, n).clear();
                        return out;
                    }
                }
                // Fails if a whole frame has not arrived within 5 s.
                assertTrue(System.currentTimeMillis() < end, "no P9813 frame");
                Thread.sleep(10);
            }
        }
    }

    static byte[] ledWord(int r, int g, int b) {
        // The flag byte starts with two 1 bits, followed by the inverted top two bits of blue,
        // green and red. For r=0xff, g=0x40, b=0 the parts are 3, 2 and 0, so flag = 0xC0 | 0x30 |
        // 0x08 = 0xF8.
        int flag = 0xC0 | ((~b >> 6 & 3) << 4) | ((~g >> 6 & 3) << 2) | (~r >> 6 & 3);
        return new byte[]{(byte) flag, (byte) b, (byte) g, (byte) r};
    }

    /**
     * Four zero bytes, then each word, then four zero bytes, matching the frames BitStream
     * decodes.
     */
    static byte[] frame(byte[]... words) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[4]);
        for (byte[] w : words)
            out.writeBytes(w);
        out.writeBytes(new byte[4]);
        return out.toByteArray();
    }

    @Test
    void chainableLedsGetTheP9813BitStream() throws Exception {
        // The third argument 16 is checked below as the address of the clock line; the protocol
        // with id 4003 handles chainable LEDs.
        DeviceHandle led = client.register(new RegisterIoTDeviceRequest(DeviceType.GROVE_CHAINABLE_RGB, "Led", 16), (short) 4003);
        // The line ids are the alias followed by "-clk" and "-data".
        BitStream stream = new BitStream(pi4j.registry().get("Led-clk"), pi4j.registry().get("Led-data"));
        assertEquals(16, ((DigitalOutput) pi4j.registry().get("Led-clk")).address());

        client.send(new SetChainableLEDColorRGBRequest(led, (byte) 1, (byte) 0xff, (byte) 0x40, (byte) 0x00), (short) 4003);
        // Setting only LED 1 still sends the whole chain, with LED 0 still off.
        assertArrayEquals(frame(ledWord(0, 0, 0), ledWord(0xff, 0x40, 0)), stream.frame(2));

        SetMultipleChainableLEDColorRGBRequest both = new SetMultipleChainableLEDColorRGBRequest(led);
        both.setValuesForPosition((byte) 0, (byte) 0x10, (byte) 0x20, (byte) 0x30);
        both.setValuesForPosition((byte) 1, (byte) 0, (byte) 0, (byte) 0x80);
        // Two positions produce two frames: the first changes LED 0 while LED 1 keeps its old
        // colour, and the second then changes LED 1.
        client.send(both, (short) 4003);
        assertArrayEquals(frame(ledWord(0x10, 0x20, 0x30), ledWord(0xff, 0x40, 0)), stream.frame(2));
        assertArrayEquals(frame(ledWord(0x10, 0x20, 0x30), ledWord(0, 0, 0x80)), stream.frame(2));
    }

    @Test
    void registrationFailuresAreReplied() throws Exception {
        // Without the line argument, registration fails with DEVICE_INIT_FAILED, and the reply
        // still carries the alias.
        client.send(new RegisterIoTDeviceRequest(DeviceType.GROVE_CHAINABLE_RGB, "NoLine"), (short) 4003);
        RegisterIoTDeviceReply noLine = client.reply(RegisterIoTDeviceReply.class);
        assertEquals(ErrorCode.DEVICE_INIT_FAILED, noLine.getErrorCode());
        assertEquals("NoLine", noLine.getDeviceAlias());

        // A gesture detector sent to the output protocol is refused and gets no handle.
        client.send(new RegisterIoTDeviceRequest(DeviceType.GROVE_GESTURE_DETECTOR, "Gesture"), (short) 4000);
        RegisterIoTDeviceReply wrong = client.reply(RegisterIoTDeviceReply.class);
        assertFalse(wrong.isSuccessful());
        assertEquals(ErrorCode.UNSUPPORTED_DEVICE, wrong.getErrorCode());
        assertNull(wrong.getDeviceHandle());
    }

    /** Bytes written to a mock I2C device so far, in order. */
    static byte[] written(String id, int expected) throws InterruptedException {
        // A negative read is taken as "nothing written yet"; the loop retries every 10 ms until it
        // has the expected number of bytes or 5 s have passed.
        I2C i2c = pi4j.registry().get(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        while (out.size() < expected) {
            int b = i2c.read();
            if (b >= 0) {
                out.write(b);
                continue;
            }
            assertTrue(System.currentTimeMillis() < end, "only " + out.size() + " of " + expected + " bytes written");
            Thread.sleep(10);
        }
        return out.toByteArray();
    }

    static String lcdText() {
        I2C i2c = pi4j.registry().get(GroveLcd.TEXT_I2C_ID);
        StringBuilder sb = new StringBuilder();
        while (true) {
            try {
                // Reads the register repeatedly; the IllegalStateException the mock throws once it
                // is empty ends the text.
                sb.append((char) i2c.readRegister(0x40));
            } catch (IllegalStateException empty) {
                return sb.toString();
            }
        }
    }

    @Test
    void matrixAndLcdShowWhatIsAsked() throws Exception {
        // Both devices are registered in this test; the extra LCD below is then refused.
        DeviceHandle matrix = client.register(new RegisterIoTDeviceRequest(DeviceType.GROVE_LED_MATRIX, "Matrix"), (short) 4000);
        DeviceHandle lcd = client.register(new RegisterIoTDeviceRequest(DeviceType.GROVE_LCD, "LCD"), (short) 4000);

        client.send(new RegisterIoTDeviceRequest(DeviceType.GROVE_LCD, "LCD2"), (short) 4000);
        assertEquals(ErrorCode.DEVICE_ALREADY_REGISTERED, client.reply(RegisterIoTDeviceReply.class).getErrorCode());

        // a request for a handle never registered reaches no device
        client.send(new ShowTextRequest(new DeviceHandle(DeviceType.GROVE_LCD, "Other", (short) 4000), "lost"), (short) 4000);
        // The request for the unregistered handle before this one is dropped, so the LCD shows
        // only this text.
        client.send(new ShowTextRequest(lcd, "All devices are ready"), (short) 4000);
        client.send(new ShowEmojiRequest(matrix, GroveLedMatrix.Emoji.HEART), (short) 4000);
        // Each call consumes the bytes it reads, so every later check sees only the newest
        // command.
        assertArrayEquals(new byte[]{0x02, 10, 0, 0, 1}, written(GroveLedMatrix.I2C_ID, 5));
        assertEquals("All devices are ready", lcdText());

        client.send(new ShowAnimationRequest(matrix, GroveLedMatrix.Animation.FIRE), (short) 4000);
        assertArrayEquals(new byte[]{0x0c, 3, 0, 0, 1}, written(GroveLedMatrix.I2C_ID, 5));

        byte[] pixels = new byte[64];
        // Pixel values 0, 4, ..., 252, stored as bytes; values from 128 on are negative.
        for (int i = 0; i < 64; i++)
            pixels[i] = (byte) (i * 4);
        client.send(new ShowDisplayRequest(matrix, pixels), (short) 4000);
        // 70 bytes: a 6-byte header followed by the 64 pixels.
        byte[] customFrame = written(GroveLedMatrix.I2C_ID, 70);
        assertArrayEquals(new byte[]{0x05, 0, 0, 1, 1, 0}, java.util.Arrays.copyOf(customFrame, 6));
        assertArrayEquals(pixels, java.util.Arrays.copyOfRange(customFrame, 6, 70));

        // 0, 128 and -1 reach the device as 0x00, 0x80 and 0xff.
        client.send(new SetDisplayColorRequest(matrix, 0, 128, -1), (short) 4000);
        assertArrayEquals(new byte[]{0x0d, 0, (byte) 128, (byte) 0xff, 0, 0, 1}, written(GroveLedMatrix.I2C_ID, 7));

        client.send(new ClearDisplayRequest(matrix), (short) 4000);
        assertArrayEquals(new byte[]{0x06}, written(GroveLedMatrix.I2C_ID, 1));
    }

    @Test
    void reactiveGestureRequestIsAnsweredByTheFirstAcceptedGestureThenNotifies() throws Exception {
        // An unregistered handle is answered at once with a failure.
        client.send(new GetReactiveGestureRequest(new DeviceHandle(DeviceType.GROVE_GESTURE_DETECTOR, "None", (short) 4001),
                Threshold.any(Set.of(PAJ7620GestureType.UP))), (short) 4001);
        GestureInputReply unknown = client.reply(GestureInputReply.class);
        assertFalse(unknown.isSuccessful());
        assertEquals(ErrorCode.UNKNOWN_DEVICE, unknown.getErrorCode());

        DeviceHandle gesture = client.register(new RegisterIoTDeviceRequest(DeviceType.GROVE_GESTURE_DETECTOR, "Gesture"), (short) 4001);
        client.send(new GetReactiveGestureRequest(gesture, Threshold.any(Set.of(PAJ7620GestureType.UP, PAJ7620GestureType.LEFT))), (short) 4001);
        // The request is answered only by a gesture, so nothing may arrive while the sensor is
        // idle.
        assertNull(client.replies.poll(300, TimeUnit.MILLISECONDS), "answered before any gesture");

        // Writing to this mock register is how the test makes the next poll read a gesture.
        I2C sensor = pi4j.registry().get(GroveGestureDetector.I2C_ID);
        sensor.writeRegister(0x43, (byte) 0x04); // up: the first accepted gesture answers the request
        GestureInputReply up = client.reply(GestureInputReply.class);
        assertTrue(up.isSuccessful());
        assertEquals(PAJ7620GestureType.UP, up.getGesture());
        assertEquals(gesture, up.getDeviceHandle());

        sensor.writeRegister(0x43, (byte) 0x10); // push: outside the threshold
        // 200 ms is about ten polls at 20 ms, so the rejected push is read before left is written.
        Thread.sleep(200);
        sensor.writeRegister(0x43, (byte) 0x02); // left
        // Left arrives as a notification and not as a reply, because the request was already
        // answered by up.
        GestureNotification next = client.gestures.poll(5, TimeUnit.SECONDS);
        assertNotNull(next);
        assertEquals(PAJ7620GestureType.LEFT, next.getValue());
        assertEquals(gesture, next.getDeviceHandle());
    }
}
