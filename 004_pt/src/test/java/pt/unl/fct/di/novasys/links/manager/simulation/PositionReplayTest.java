/*
 * Checks VehicleLinksManager with positions fed by SUMO replays and by hand. Two tests run
 * ManualPositionSimulation and DynamicPositionSimulation on input generated in a temporary folder
 * and check the predicted route and the positions. The third sets positions directly and compares
 * SIMPLE with SIGNAL_AWARE links. Each test reads the same three-vehicle links file, whose 200,
 * 200 and 100 metre ranges decide the expected results.
 */
package pt.unl.fct.di.novasys.links.manager.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.unl.fct.di.novasys.links.manager.VehicleLinkInfo;
import pt.unl.fct.di.novasys.links.manager.VehicleLinksManager;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.sumo.SumoTestFiles;
import pt.unl.fct.di.novasys.sumo.routes.RouteInfo;

class PositionReplayTest {

    /**
     * JUnit gives each test a fresh directory, so generated files are not shared between tests.
     */
    @TempDir
    Path dir;

    private Host host(int port) throws Exception {
        return new Host(InetAddress.getByName("127.0.0.1"), port);
    }

    private Path linksConfig() throws Exception {
        Path file = dir.resolve("config-links.json");
        // Ports 24001 to 24003 match the hosts built with host(...); the third vehicle's 100 m
        // range is what leaves c unreachable at 150 m.
        Files.writeString(file, """
                {"vehicles": [
                  {"host": "127.0.0.1:24001", "max_comm_distance": 200},
                  {"host": "127.0.0.1:24002", "max_comm_distance": 200},
                  {"host": "127.0.0.1:24003", "max_comm_distance": 100}
                ]}
                """);
        return file;
    }

    private Properties replayProps() throws Exception {
        Properties props = new Properties();
        // Only same_departure_time is overridden; every other vehicle setting comes from the
        // SumoTestFiles defaults.
        props.setProperty("vehicles_config_path", SumoTestFiles.vehicleConfig(dir,
                Map.of("same_departure_time", "true")).toString());
        // Each test asks for input generation with a 1 s time step starting at the current
        // instant.
        props.setProperty("generate_input_files", "true");
        props.setProperty("simulation_start_date", Instant.now().toString());
        props.setProperty("simulation_time_step", "1");
        return props;
    }

    private static void assertRouteInMonteCaparica(VehicleLinksManager manager) {
        assertNotNull(manager.getPredictedVehicleId());
        List<RouteInfo> route = manager.getPredictedRoute();
        assertFalse(route.isEmpty());
        for (RouteInfo r : route) {
            // Every route point must lie within 0.01 of x -9.201 and y 38.662, checked on each
            // coordinate separately.
            assertEquals(-9.201, r.getPoint().getX(), 0.01);
            assertEquals(38.662, r.getPoint().getY(), 0.01);
        }
        assertTrue(manager.getPredictedRouteIterator().hasNext());
    }

    @Test
    void manualReplayFeedsRouteAndPositionsAndLinksFollowDistance() throws Exception {
        var manager = new VehicleLinksManager(linksConfig().toString(), VisibilityCalculatorType.SIMPLE);
        var simulation = new ManualPositionSimulation(replayProps(), manager, host(24001));
        simulation.start();

        // i runs from 0 to 30 inclusive, so advanceTimeStep is called 31 times against a
        // simulation_time of 30.
        for (int i = 0; i <= 30; i++) {
            simulation.advanceTimeStep();
        }

        assertRouteInMonteCaparica(manager);
        Map<Host, VehicleLinkInfo> vehicles = manager.getVehicles();
        for (VehicleLinkInfo a : vehicles.values()) {
            assertNotNull(a.getPosition(), a.toString());
            for (VehicleLinkInfo b : vehicles.values()) {
                // Pairs include a vehicle with itself, where d is 0 and canCommunicate must be
                // true.
                double d = a.getPosition().distance(b.getPosition());
                // The shorter range of the pair decides; e.g. a 200 m and a 100 m vehicle 150 m
                // apart must not link.
                boolean inRange = d <= Math.min(a.getMaxCommDistance(), b.getMaxCommDistance());
                assertEquals(inRange, manager.canCommunicate(a.getHost(), b.getHost()), a + " / " + b);
            }
        }
    }

    @Test
    void dynamicReplayDeliversRouteAndPositionsOnQuartzTicks() throws Exception {
        var manager = new VehicleLinksManager(linksConfig().toString(), VisibilityCalculatorType.SIMPLE);
        var simulation = new DynamicPositionSimulation(replayProps(), manager, host(24002));
        try {
            simulation.start();
            // One 20 s deadline covers both waits, so time spent waiting for the route leaves less
            // for positions.
            long deadline = System.currentTimeMillis() + 20_000;
            while (manager.getPredictedRoute() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertRouteInMonteCaparica(manager);
            while (manager.getVehicles().values().stream().allMatch(v -> v.getPosition() == null)
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // Fails if the deadline passed with no vehicle holding a position.
            assertTrue(manager.getVehicles().values().stream().anyMatch(v -> v.getPosition() != null));
        } finally {
            // shutdown in finally stops the simulation even when an assertion fails.
            simulation.shutdown();
        }
    }

    @Test
    void signalAwareLinksNeedStrongEnoughSignalNotJustRange() throws Exception {
        var simple = new VehicleLinksManager(linksConfig().toString(), VisibilityCalculatorType.SIMPLE);
        var signal = new VehicleLinksManager(linksConfig().toString(), VisibilityCalculatorType.SIGNAL_AWARE);
        Host a = host(24001), b = host(24002), c = host(24003);

        // no positions yet: only a vehicle with itself
        assertFalse(signal.canCommunicate(a, b));
        // Even without positions, a vehicle can always reach itself.
        assertTrue(signal.canCommunicate(a, a));

        for (var m : List.of(simple, signal)) {
            m.updatePosition(a, new Vector2D(0, 0));
            m.updatePosition(b, new Vector2D(50, 0));
            m.updatePosition(c, new Vector2D(0, 150));
        }
        // b is 50 m from a, well inside both 200 m ranges and with a strong enough signal.
        assertTrue(signal.canCommunicate(a, b));
        // c's 100 m range is shorter than 150 m
        assertFalse(simple.canCommunicate(a, c));
        // 150 m exceeds min(200, 100) = 100, so both calculators refuse.
        assertFalse(signal.canCommunicate(a, c));

        // 190 m of 200 m: in range, but the signal has faded below the threshold
        for (var m : List.of(simple, signal)) {
            m.updatePosition(b, new Vector2D(190, 0));
        }
        assertTrue(simple.canCommunicate(a, b));
        // 190 m is within 200 m, so SIMPLE links a and b, while SIGNAL_AWARE does not.
        assertFalse(signal.canCommunicate(a, b));
        // a's only possible link is itself: b is lost to the weak signal, c to range.
        assertEquals(List.of(a), signal.computePossibleLinks(a));
    }
}
