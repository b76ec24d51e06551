/*
 * Writes a vehicle properties file for tests and returns its path. Input paths point at files
 * shipped with the module, every generated or output path points into the caller's folder, and
 * overrides replace the defaults. PositionReplayTest passes the returned path as
 * vehicles_config_path.
 */
package pt.unl.fct.di.novasys.sumo;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * Writes a SUMO vehicle configuration into a temporary folder, reading the shipped map, vehicle
 * types and dataset from the module folder.
 */
public final class SumoTestFiles {

    private SumoTestFiles() {
    }

    public static Path shipped(String relative) {
        // Resolved against the JVM's working directory, so tests must run from the module folder
        // for the map, vehicle types and dataset to be found.
        return Path.of(relative).toAbsolutePath();
    }

    public static Path vehicleConfig(Path dir, Map<String, String> overrides) throws IOException {
        // statistics-output is created up front inside dir, next to the generated files.
        Files.createDirectories(dir.resolve("statistics-output"));
        Properties props = new Properties();
        props.setProperty("simulation_map_path", shipped("maps/monte_caparica.osm").toString());
        props.setProperty("simulation_vehicles_path", shipped("vtypes.add.xml").toString());
        props.setProperty("dataset_path", shipped("porto_trajectories_dataset.csv").toString());
        props.setProperty("simulation_net_path", dir.resolve("network.net.xml").toString());
        props.setProperty("simulation_routes_path", dir.resolve("routes.rou.xml").toString());
        props.setProperty("simulation_config_path", dir.resolve("test.sumocfg").toString());
        props.setProperty("simulation_trips_path", dir.resolve("trips.trips.xml").toString());
        props.setProperty("simulation_output_path", dir.resolve("positions.csv").toString());
        // Defaults are 30 simulated seconds, no delay between steps and departures that are not
        // all at the same time.
        props.setProperty("simulation_time", "30");
        props.setProperty("simulation_step_delay", "0");
        props.setProperty("same_departure_time", "false");
        // Applied after the defaults, so a key in overrides wins; e.g. same_departure_time set to
        // true by PositionReplayTest.
        overrides.forEach(props::setProperty);
        Path file = dir.resolve("config-vehicles.properties");
        try (Writer w = Files.newBufferedWriter(file)) {
            props.store(w, null);
        }
        return file;
    }
}
