/*
 * Runs VehicleSimulationMain end to end on the test config. It then checks the positions CSV: its
 * header, five fields per row, 30 distinct time steps, rows of both the pedestrian and passenger
 * types, and coordinates inside the network's extent. A second test gives
 * XmlStAXUtils.generateTripsFromNetFile a hand-written net where bus is allowed on a single
 * two-lane edge. It requires the call to finish within ten seconds and to write no trip.
 */
package pt.unl.fct.di.novasys.sumo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.unl.fct.di.novasys.sumo.SumoTestFiles;
import pt.unl.fct.di.novasys.sumo.utils.XmlStAXUtils;

class VehicleSimulationMainTest {

    @TempDir
    Path dir;

    @Test
    void writesVehicleAndPedestrianPositionsFromOsmMapThroughSumo() throws Exception {
        // An empty map keeps every setting of the test config unchanged.
        Path config = SumoTestFiles.vehicleConfig(dir, Map.of());

        VehicleSimulationMain.main(new String[]{config.toString()});

        // SUMO was started with the configured sumocfg, not ./sumo.sumocfg
        assertTrue(Files.exists(dir.resolve("test.sumocfg")));
        List<String> lines = Files.readAllLines(dir.resolve("positions.csv"));
        assertEquals("time,vehicle_id,type_id,x,y", lines.get(0));

        // The limit -1 keeps trailing empty fields, so "3,v0,passenger,1.0," splits into 5 fields,
        // not 4, and still passes the length check.
        List<String[]> rows = lines.stream().skip(1).map(l -> l.split(",", -1)).toList();
        assertTrue(rows.stream().allMatch(r -> r.length == 5));
        Set<Integer> steps = rows.stream().map(r -> Integer.parseInt(r[0])).collect(Collectors.toSet());
        // Counts distinct times, not rows, since several vehicles can share one step.
        assertEquals(30, steps.size());

        // NO_VEHICLE rows are left out of the type and coordinate checks.
        List<String[]> positioned = rows.stream().filter(r -> !r[1].equals("NO_VEHICLE")).toList();
        assertTrue(positioned.stream().anyMatch(r -> r[2].equals("pedestrian")));
        assertTrue(positioned.stream().anyMatch(r -> r[2].equals("passenger")));
        // positions lie on the ~450 m x 450 m network
        for (String[] r : positioned) {
            double x = Double.parseDouble(r[3]);
            double y = Double.parseDouble(r[4]);
            // Allows 20 m of slack on each side of the roughly 0 to 450 m extent.
            assertTrue(x > -20 && x < 480 && y > -20 && y < 480, String.join(",", r));
        }
    }

    @Test
    void aTypeAllowedOnOneTwoLaneEdgeOnlyGetsNoTrips() throws Exception {
        // Edge a has two lanes that both allow only bus, and b allows only passenger, so bus can
        // start and end only on a.
        Path net = dir.resolve("two-lanes.net.xml");
        Files.writeString(net, """
                <net>
                    <edge id="a"><lane id="a_0" allow="bus"/><lane id="a_1" allow="bus"/></edge>
                    <edge id="b"><lane id="b_0" allow="passenger"/></edge>
                </net>
                """);
        Path trips = dir.resolve("two-lanes.trips.xml");
        // Preemptive, so the test fails instead of hanging if generation is still running after
        // ten seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> XmlStAXUtils.generateTripsFromNetFile(
                net.toString(), trips.toString(), Map.of("bus", 3), 10, false));
        // Although Map.of("bus", 3) asks for bus trips, no trip element may appear.
        assertFalse(Files.readString(trips).contains("<trip"));
    }
}
