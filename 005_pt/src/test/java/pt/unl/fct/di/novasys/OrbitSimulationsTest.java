/*
 * Tests that both orbit propagation simulations move the satellites loaded from config-links.json.
 * settings writes a copy of the shipped orbit config with propagation_duration cut to 60 and
 * returns simulation properties that point at that copy. positions snapshots each satellite's
 * latitude, longitude and altitude, await polls a condition, and allMoved compares a snapshot with
 * the current positions. The dynamic test lets the simulation step by itself and checks that
 * latitude grows between two successive snapshots. The manual test drives each step through
 * advanceTimeStep and checks that positions hold still between calls.
 */
package pt.unl.fct.di.novasys;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

import pt.unl.fct.di.novasys.links.manager.SatelliteLinksManager;
import pt.unl.fct.di.novasys.links.manager.simulation.DynamicOrbitPropagationSimulation;
import pt.unl.fct.di.novasys.links.manager.simulation.ManualOrbitPropagationSimulation;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.network.data.Host;

/** The orbit simulations move every configured satellite step by step. */
class OrbitSimulationsTest {

    /** Simulation settings: the shipped config-orbit.properties, propagated for 60 s only. */
    private static Properties settings(int stepSeconds) throws IOException {
        // The edited copy goes under target/orbit-simulations, so the shipped file in the working
        // directory is only read. createDirectories does not fail when the folder already exists.
        Path dir = Files.createDirectories(Path.of("target", "orbit-simulations"));
        Properties orbit = new Properties();
        try (FileReader r = new FileReader("config-orbit.properties")) {
            orbit.load(r);
        }
        // Only the duration is overridden; every other orbit key keeps the value loaded from the
        // shipped file.
        orbit.setProperty("propagation_duration", "60");
        Path orbitConfig = dir.resolve("config-orbit.properties");
        try (FileWriter w = new FileWriter(orbitConfig.toFile())) {
            orbit.store(w, null);
        }
        Properties props = new Properties();
        props.setProperty("orbit_config_path", orbitConfig.toString());
        // The simulation starts at the current instant, written in Instant's ISO-8601 form.
        props.setProperty("simulation_start_date", Instant.now().toString());
        props.setProperty("simulation_time_step", String.valueOf(stepSeconds));
        return props;
    }

    /**
     * The Vector3D is used only as a triple, with x = latitude, y = longitude and z = altitude.
     * Distances between such triples mix degrees with altitude units, so they only tell whether a
     * position changed.
     */
    private static Map<Host, Vector3D> positions(SatelliteLinksManager manager) {
        Map<Host, Vector3D> positions = new HashMap<>();
        manager.getSatellites().forEach((h, s) ->
                positions.put(h, new Vector3D(s.getLatitude(), s.getLongitude(), s.getAltitude())));
        return positions;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 000 ms after the call. Once it passes, assertTrue fails the test with
        // "timed out" rather than looping forever.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }

    /** True when every satellite has left the position it had in before. */
    private static boolean allMoved(SatelliteLinksManager manager, Map<Host, Vector3D> before) {
        Map<Host, Vector3D> now = positions(manager);
        // Every host in before must have moved by more than 1e-6 in that mixed space, so a single
        // satellite that has not moved keeps await polling.
        return before.keySet().stream().allMatch(h -> now.get(h).distance(before.get(h)) > 1e-6);
    }

    @Test
    void dynamicSimulationMovesSatellitesEveryStep() throws Exception {
        var manager = new SatelliteLinksManager("./config-links.json", VisibilityCalculatorType.LOS);
        Map<Host, Vector3D> configured = positions(manager);
        // A one-second step. After start the test only observes positions; it never advances the
        // simulation itself.
        new DynamicOrbitPropagationSimulation(settings(1), manager).start();

        // The first step applies the first propagated point, the next ones move on along the orbit
        await(() -> allMoved(manager, configured));
        Map<Host, Vector3D> first = positions(manager);
        await(() -> allMoved(manager, first));
        // getX is latitude in these snapshots, so each satellite's second latitude must exceed its
        // first.
        Map<Host, Vector3D> second = positions(manager);
        // Northwards orbits: latitude grows
        first.forEach((h, p) -> assertTrue(second.get(h).getX() > p.getX(), h + " " + p + " -> " + second.get(h)));
    }

    @Test
    void manualSimulationMovesSatellitesOnEachAdvance() throws Exception {
        var manager = new SatelliteLinksManager("./config-links.json", VisibilityCalculatorType.LOS);
        // A ten-second step. The simulation is built before the configured positions are
        // snapshotted, and start is called only afterwards.
        var simulation = new ManualOrbitPropagationSimulation(settings(10), manager);
        Map<Host, Vector3D> configured = positions(manager);
        simulation.start();

        // Positions move only when a step is taken, once each satellite's orbit is propagated
        await(() -> {
            // Stepping inside the polled condition requests one step per poll, every 100 ms. Steps
            // keep being taken until every satellite has left its configured position.
            simulation.advanceTimeStep();
            return allMoved(manager, configured);
        });
        Map<Host, Vector3D> first = positions(manager);
        // Waiting 200 ms without calling advanceTimeStep and then finding identical positions
        // shows that the manual simulation does not move satellites by itself.
        Thread.sleep(200);
        assertTrue(positions(manager).equals(first));
        simulation.advanceTimeStep();
        Map<Host, Vector3D> second = positions(manager);
        // One advance must change the position of each host seen in the first snapshot.
        for (Host h : List.copyOf(first.keySet()))
            assertNotEquals(first.get(h), second.get(h));
        simulation.shutdown();
    }

    @AfterAll
    static void stopQuartz() throws SchedulerException {
        // Stops the process-wide default Quartz scheduler so that its threads do not outlive the
        // tests. With false, shutdown does not wait for running jobs to complete.
        StdSchedulerFactory.getDefaultScheduler().shutdown(false);
    }
}
