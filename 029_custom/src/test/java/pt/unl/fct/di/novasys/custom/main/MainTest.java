/*
 * Runs the vehicle simulation end to end by capturing what Main prints and parsing each vehicle's
 * positions, then checks the per-tick movement limits. A second test drives one Vehicle directly
 * to check that it does not skip waypoints lying behind it.
 */
package pt.unl.fct.di.novasys.custom.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.custom.vehicle.Vehicle;


class MainTest {

    /**
     * Captures the vehicle id and its x and y coordinates. The coordinates only match with '.' as
     * the decimal separator, which is why the test forces Locale.US.
     */
    private static final Pattern POSITION = Pattern.compile("Vehicle (\\d+) at \\((-?[\\d.]+), (-?[\\d.]+)\\)");

    @Test
    void vehiclesMoveAlongSmoothedRoutesAndPrintPositions() {
        Locale previous = Locale.getDefault();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Locale.setDefault(Locale.US);
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            // 300 s of 0.1 s ticks: bounded, about 21 000 lines
            Main.main(new String[0]);
        } finally {
            // Restored in finally, so a failing main still leaves stdout and the default locale as
            // they were for other tests.
            System.setOut(out);
            Locale.setDefault(previous);
        }

        String printed = buffer.toString(StandardCharsets.UTF_8);
        // 3000 ticks counted from 0 end at 299.9, so this checks that the run reached its last
        // tick.
        assertTrue(printed.contains("Time 299.9"));
        Map<Integer, List<Vector2D>> tracks = new HashMap<>();
        Matcher m = POSITION.matcher(printed);
        while (m.find()) {
            tracks.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new ArrayList<>())
                    .add(new Vector2D(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))));
        }
        assertEquals(5, tracks.size());
        for (List<Vector2D> track : tracks.values()) {
            // one position per tick, moving at most MAX_SPEED (10 m/s) per 0.1 s tick
            assertTrue(track.size() >= 3000);
            double travelled = 0;
            for (int i = 1; i < track.size(); i++) {
                double step = track.get(i).distance(track.get(i - 1));
                assertTrue(step <= 1.0 + 0.02, "step " + step);
                travelled += step;
            }
            assertTrue(travelled > 50, "travelled " + travelled);
        }
    }

    @Test
    void waypointsBehindTheStartingHeadingAreNotSkipped() {
        // Facing east, with the route 10 m to 60 m west: turning around alone takes 4 s
        Vehicle vehicle = new Vehicle(1, Vector2D.ZERO, List.of(new Vector2D(-10, 0), new Vector2D(-60, 0)));
        // 30 ticks of 0.1 s give 3 s, less than the 4 s needed just to turn around, so the vehicle
        // can only be finished here if it skipped the westward waypoints.
        for (int tick = 0; tick < 30; tick++) {
            vehicle.update(0.1);
        }
        assertFalse(vehicle.isFinished());
    }
}
