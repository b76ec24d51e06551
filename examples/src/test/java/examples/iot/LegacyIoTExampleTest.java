/*
 * Each test runs LegacyIoTExample in its own JVM with a protocol number and port 15500, waits for
 * DONE, then checks the lines it printed about the LCD, matrix or gestures.
 */
package examples.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import examples.overlay.ExampleProcess;

/**
 * The legacy IoT protocols (037 IoTControlProtocol, 035 IoTControlProtocolV2,
 * 038 IoTJediProtocol) handle their requests and gestures on the stand-ins, one JVM each (port 15500).
 */
@Timeout(60)
class LegacyIoTExampleTest {

    private final List<ExampleProcess> runs = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (ExampleProcess p : runs)
            p.close();
    }

    /**
     * Every run registers its process in runs so stop() closes it after the test.
     */
    private ExampleProcess run(String which) throws Exception {
        ExampleProcess p = ExampleProcess.start(runs, LegacyIoTExample.class, which, "port=15500");
        // Waits up to 10 s for DONE, so the checks after it read output that is already complete.
        p.awaitLine(l -> l.equals("DONE"), 10000, "DONE");
        return p;
    }

    @Test
    void controlProtocol037ShowsTextEmojiAnimationAndColour() throws Exception {
        ExampleProcess p = run("037");
        // Each expected line gets up to 1 s.
        p.awaitLine(l -> l.contains("LCD shows: Welcome to the T | aRDIS messaging"), 1000, "welcome text");
        p.awaitLine(l -> l.contains("LCD shows: Hello from 037"), 1000, "text");
        p.awaitLine(l -> l.contains("Matrix shows emoji HEART"), 1000, "emoji");
        p.awaitLine(l -> l.contains("Matrix plays animation FIRE"), 1000, "animation");
        p.awaitLine(l -> l.contains("Matrix filled with rgb(0,0,255)"), 1000, "colour");
    }

    @Test
    void controlProtocolV2DrivesTheMockMatrixAndLcd() throws Exception {
        ExampleProcess p = run("035");
        // The MATRIX lines must match in content and order.
        assertEquals(List.of("MATRIX 06", "MATRIX 0dff0000000001", "MATRIX 020a000001", "MATRIX 0c03000001",
                "MATRIX 0d0000ff000001", "MATRIX 0d0000ff000001"), p.lines("MATRIX "));
        assertEquals(List.of("LCD Hello from 035"), p.lines("LCD "));
    }

    @Test
    void jediProtocolBroadcastsTheGesturesItKnows() throws Exception {
        ExampleProcess p = run("038");
        // Exactly two gestures, up then push, from this node.
        assertEquals(List.of("GESTURE 127.0.0.1:15500 localhost up", "GESTURE 127.0.0.1:15500 localhost push"),
                p.lines("GESTURE "));
    }
}
