/*
 * Runs player A of the reaction game in this JVM and player B in a child JVM, then follows A's
 * devices through their log lines. capture copies every log message into a shared list, and await
 * polls that list for a line. startPlayerB launches B in a temp folder with A as its contact.
 * Suspecter queues peers reported by protocol 450 and broadcasts a SUSPECT announcement through
 * protocol 1600. The single test depends on this order: devices ready, gestures, B joins, then B
 * is suspected and lost.
 */
package pt.unl.fct.di.novasys.babel.iot.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.pi4j.io.i2c.I2C;

import pt.unl.fct.di.novalincs.babel.protocols.epidemicglobalview.pseudoMessage.ControlInformation;
import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.VersionedPeer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.novasys.iot.device.i2c.utils.LedMatrixUtils;

/**
 * Two players of the reaction game on 127.0.0.1 and 127.0.0.2: player A runs in this JVM
 * (BabelReactionGame.main, so its mock devices can be reached), player B in a child JVM. What A's
 * LCD (16x2, so texts are cut), matrix and LED show is read from the control protocols' log. A node
 * suspecting B is played by a small protocol that gossips the global view's SUSPECT announcement.
 */
class BabelReactionGameTest {

    static {
        // Set in the static initializer, before the test touches Log4j, so that log4j2.xml from
        // the working directory configures logging.
        System.setProperty("log4j.configurationFile", "log4j2.xml");
    }

    private static final int PORT = 15400, GAME_PORT = 15409;
    /**
     * Logging threads append to this list while the test thread streams over it, and copy-on-write
     * iteration never sees a concurrent change.
     */
    private static final List<String> log = new CopyOnWriteArrayList<>();
    private static Process playerB;

    @TempDir
    static Path dir;

    /** Gossips a SUSPECT announcement about the first peer the global view reports. */
    static class Suspecter extends GenericProtocol {
        /**
         * Hands peers from Babel's handler thread to the test thread, which polls with a timeout.
         */
        final LinkedBlockingQueue<VersionedPeer> peers = new LinkedBlockingQueue<>();

        Suspecter() {
            super("Suspecter", (short) 5999);
        }

        @Override
        public void init(Properties props) throws pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException {
            // Subscribes to notification 401 as NeighborUp and queues only those sent by protocol
            // 450.
            subscribeNotification((short) 401, (NeighborUp up, short from) -> {
                if (from == 450)
                    peers.add((VersionedPeer) up.getPeer());
            });
        }

        void suspect(VersionedPeer p) throws IOException {
            // Asks protocol 1600 to broadcast the encoded SUSPECT announcement about p, with this
            // protocol as the sender.
            sendRequest(new BroadcastRequest(p, ControlInformation.createSuspectAnnouncement(p).toByteArray(), getProtoId()), (short) 1600);
        }
    }

    static void capture() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // Has no filter and no layout, and ignores exceptions; it only records the formatted
        // message text.
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                log.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        config.addAppender(appender);
        // Attached to the root logger at INFO, so INFO and higher from any logger reach the list
        // once updateLoggers applies the change.
        config.getRootLogger().addAppender(appender, Level.INFO, null);
        ctx.updateLoggers();
    }

    static long count(String text) {
        // Counts every line containing text, including lines logged earlier, so await(text, n)
        // waits until the nth match overall.
        return log.stream().filter(l -> l.contains(text)).count();
    }

    static void await(String text, long atLeast) throws InterruptedException {
        // Waits up to 15 s. On timeout, the error includes the whole captured log.
        long end = System.currentTimeMillis() + 15000;
        while (count(text) < atLeast) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for '" + text + "'; log:\n" + String.join("\n", log));
            Thread.sleep(50);
        }
    }

    static Process startPlayerB() throws IOException {
        Path folder = dir.resolve("b");
        Files.createDirectories(folder);
        Files.copy(Path.of("tardis.props"), folder.resolve("tardis.props"));
        Files.copy(Path.of("log4j2.xml"), folder.resolve("log4j2.xml"));
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), BabelReactionGame.class.getName()));
        cmd.addAll(List.of(settings("127.0.0.2")));
        // B joins the game by contacting A's address and port.
        cmd.add("HyParView.Contact=127.0.0.1:" + PORT);
        Process p = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).start();
        // Drains B's merged output so that a full pipe cannot stall B. The thread is a daemon, so
        // it never keeps the JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                while (r.readLine() != null) {
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    static String[] settings(String address) {
        return new String[]{"babel.address=" + address, "babel.port=" + PORT, "BabelReactionDemo.port=" + GAME_PORT,
                "EpidemicGlobalView.InitializeDelay=300", "I2CInputControlProtocol.PollPeriod=50"};
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // playerB is null if the test failed before starting it. destroyForcibly is followed by a
        // wait of at most 5 s.
        if (playerB != null)
            playerB.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
    }

    @Test
    @Timeout(60)
    void devicesGesturesAndNeighboursShowOnTheDevices() throws Exception {
        capture();
        // Starts player A inside this JVM, which lets the test reach its mock devices through
        // Pi4JContexts. Suspecter is initialised and registered afterwards, on the running Babel
        // instance.
        BabelReactionGame.main(settings("127.0.0.1"));
        Suspecter suspecter = new Suspecter();
        suspecter.init(new Properties());
        Babel.getInstance().registerProtocol(suspecter);

        await("LED Led[0] set to rgb(0,0,0)", 1);
        await("LCD LCD shows: All devices are  | ready", 1);
        await("Watching gestures of GROVE_GESTURE_DETECTOR(Gesture)@4001", 1);
        Thread.sleep(500);
        // After 500 ms, no blue fill may have appeared yet, because no gesture has been written.
        assertEquals(0, count("Matrix Matrix filled with rgb(0,0,255)"), "a gesture shown before any was made");

        // the first gesture answers the watch request (a blue flash), the next ones show as arrows
        I2C sensor = Pi4JContexts.get().registry().get(GroveGestureDetector.I2C_ID);
        sensor.writeRegister(0x43, (byte) 0x04); // up
        // The first gesture answers the watch request with a blue fill, and the matrix is then
        // cleared.
        await("Matrix Matrix filled with rgb(0,0,255)", 1);
        await("Matrix Matrix cleared", 1);
        sensor.writeRegister(0x43, (byte) 0x04); // up
        await("Matrix Matrix shows frame " + Arrays.toString(LedMatrixUtils.encodeArrow(LedMatrixUtils.Arrow.ARROW_UP)), 1);
        // The second "cleared" line follows the arrow frame.
        await("Matrix Matrix cleared", 2);

        playerB = startPlayerB();
        // Waits up to 20 s for the global view to report a peer; poll returns null on timeout.
        VersionedPeer b = suspecter.peers.poll(20, TimeUnit.SECONDS);
        assertTrue(b != null && b.getAddress().getHostAddress().equals("127.0.0.2"), "global view reported " + b);
        await("LCD LCD shows: New Neighbor: 12 | 7.0.0.2:" + GAME_PORT, 1);
        // The counts rise from 2 to 3 because await counts every "ready" line logged since the
        // start.
        await("LCD LCD shows: All devices are  | ready", 2);

        suspecter.suspect(b);
        await("LCD LCD shows: Lost Neighbor: 1 | 27.0.0.2:" + GAME_PORT, 1);
        await("LCD LCD shows: All devices are  | ready", 3);
    }
}
