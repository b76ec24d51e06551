package pt.unl.fct.di.novasys.sumo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.unl.fct.di.novasys.sumo.SumoTestFiles;

class VehicleSimulationMainTest {

    @TempDir
    Path dir;

    @Test
    void writesVehicleAndPedestrianPositionsFromOsmMapThroughSumo() throws Exception {
        Path config = SumoTestFiles.vehicleConfig(dir, Map.of());

        VehicleSimulationMain.main(new String[]{config.toString()});

        // SUMO was started with the configured sumocfg, not ./sumo.sumocfg
        assertTrue(Files.exists(dir.resolve("test.sumocfg")));
        List<String> lines = Files.readAllLines(dir.resolve("positions.csv"));
        assertEquals("time,vehicle_id,type_id,x,y", lines.get(0));

        List<String[]> rows = lines.stream().skip(1).map(l -> l.split(",", -1)).toList();
        assertTrue(rows.stream().allMatch(r -> r.length == 5));
        Set<Integer> steps = rows.stream().map(r -> Integer.parseInt(r[0])).collect(Collectors.toSet());
        assertEquals(30, steps.size());

        List<String[]> positioned = rows.stream().filter(r -> !r[1].equals("NO_VEHICLE")).toList();
        assertTrue(positioned.stream().anyMatch(r -> r[2].equals("pedestrian")));
        assertTrue(positioned.stream().anyMatch(r -> r[2].equals("passenger")));
        // positions lie on the ~450 m x 450 m network
        for (String[] r : positioned) {
            double x = Double.parseDouble(r[3]);
            double y = Double.parseDouble(r[4]);
            assertTrue(x > -20 && x < 480 && y > -20 && y < 480, String.join(",", r));
        }
    }
}
