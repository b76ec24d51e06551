package pt.unl.fct.di.novasys.sumo.simulation;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import kotlin.Triple;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.eclipse.sumo.libtraci.Person;
import org.eclipse.sumo.libtraci.StringVector;
import org.eclipse.sumo.libtraci.TraCIPosition;
import org.eclipse.sumo.libtraci.Vehicle;

import pt.unl.fct.di.novasys.sumo.projection.CoordinateProjection;
import pt.unl.fct.di.novasys.sumo.routes.PredictedRouteIterator;
import pt.unl.fct.di.novasys.sumo.routes.RouteInfo;
import pt.unl.fct.di.novasys.sumo.vehicle.VehicleDistribution;

public class VehicleSimulation implements IVehicleSimulation {
    static {
        // Forces a dot as the decimal separator, so the %.2f fields written by String.format
        // cannot add extra commas to the CSV. Under a comma-decimal default locale, 3.5 would
        // become "3,50" and shift every later column.
        Locale.setDefault(Locale.US);
    }

    // Simulation and Input File properties
    private static final String SIMULATION_OUTPUT_PATH_PROP = "simulation_output_path";
    private static final String SIMULATION_OUTPUT_PATH_DEFAULT = "./vehicle_positions.csv";
    private static final String SIMULATION_TIME_PROP = "simulation_time";
    private static final String SIMULATION_TIME_DEFAULT = "1000";
    private static final String SIMULATION_STEP_DELAY_PROP = "simulation_step_delay";
    private static final String SIMULATION_STEP_DELAY_DEFAULT = "100";

    // Simulation Output CSV
    private static final String SIMULATION_OUTPUT_CSV_HEADER = "time,vehicle_id,type_id,x,y\n";
    /**
     * Writes one placeholder row per empty step, with the same five columns as the header. This
     * keeps every step index present in the file.
     */
    private static final String SIMULATION_OUTPUT_CSV_NO_VEHICLE = "%d,NO_VEHICLE,,,\n";
    /**
     * Positions are rounded to two decimals, so x=12.345 is written as 12.35. The five fields
     * match the header order.
     */
    private static final String SIMULATION_OUTPUT_CSV_RECORD = "%d,%s,%s,%.2f,%.2f\n";

    // SUMO map path property
    private static final String SIMULATION_MAP_PATH_PROP = "simulation_map_path";
    private static final String SIMULATION_MAP_PATH_DEFAULT = "./maps/monte_caparica.osm";
    private static final String SIMULATION_NET_PATH_PROP = "simulation_net_path";
    private static final String SIMULATION_NET_PATH_DEFAULT = "./network.net.xml";

    // SUMO input files path properties
    private static final String SIMULATION_ROUTES_PATH_PROP = "simulation_routes_path";
    private static final String SIMULATION_ROUTES_PATH_DEFAULT = "./routes.rou.xml";
    private static final String SIMULATION_VEHICLES_PATH_PROP = "simulation_vehicles_path";
    private static final String SIMULATION_VEHICLES_PATH_DEFAULT = "./vtypes.add.xml";
    private static final String SIMULATION_CONFIG_PATH_PROP = "simulation_config_path";
    private static final String SIMULATION_CONFIG_PATH_DEFAULT = "./sumo.sumocfg";
    private static final String SIMULATION_TRIPS_PATH_PROP = "simulation_trips_path";
    private static final String SIMULATION_TRIPS_PATH_DEFAULT = "./trips.trips.xml";
    private static final int SIMULATION_INITIAL_STEP = 0;

    // Dataset properties
    private static final String DATASET_PATH_PROP = "dataset_path";
    private static final String DATASET_PATH_DEFAULT = "./porto_trajectories_dataset.csv";
    private static final String USE_DATASET_PROP = "use_dataset";
    private static final String USE_DATASET_DEFAULT = "false";
    private static final String DATASET_NUM_TRIPS_PROP = "dataset_num_trips";
    private static final String DATASET_NUM_TRIPS_DEFAULT = "500";
    private static final String CSV_DELIMITER = ",";
    private static final String NO_VEHICLE_ID = "NO_VEHICLE";

    // Dataset properties
    private static final String DATASET_USE_DIFFERENT_VEHICLE_TYPES_PROP = "dataset_use_different_vehicle_types";
    private static final String DATASET_USE_DIFFERENT_VEHICLE_TYPES_DEFAULT = "true";
    private static final String SIMULATION_SAME_DEPARTURE_TIME_PROP = "same_departure_time";
    private static final String SIMULATION_SAME_DEPARTURE_TIME_DEFAULT = "true";

    // Services Properties
    private static final boolean USE_REMOTE_EDGE_LOCATOR_SERVICE = false;

    // Simulation paths
    private final String simulationOutputPath; // Output CSV file path
    private final String simulationNetPath; // Network file path

    // Simulation time
    private final int simulationTime; // Simulation time in steps
    private final int simulationStepDelay; // Delay between steps in milliseconds

    // Dataset properties
    private final String datasetPath; // Dataset file path
    private final boolean useDataset; // Flag to indicate if dataset is used
    private final int datasetNumTrips; // Number of trips to generate from dataset

    // Dataset properties
    private final boolean datasetUseDifferentVehicleTypes; // Flag to indicate if different vehicle types are used
    private final boolean simulationSameDepartureTime; // Flag to indicate if vehicles depart at same time

    /**
     * Constructor for VehicleSimulation.
     * Initializes the simulation with parameters from the properties file and
     * optionally generates input files if `generateInputFiles` is true.
     *
     * @param props              Properties object containing simulation settings.
     * @param generateInputFiles Whether to generate input files.
     */
    public VehicleSimulation(Properties props, boolean generateInputFiles) {
        // Load simulation output paths from properties
        this.simulationOutputPath = props.getProperty(SIMULATION_OUTPUT_PATH_PROP, SIMULATION_OUTPUT_PATH_DEFAULT);
        // The net path is kept as a field because computeRouteForVehicle needs it later for the
        // coordinate projection.
        this.simulationNetPath = props.getProperty(SIMULATION_NET_PATH_PROP, SIMULATION_NET_PATH_DEFAULT);
        // Integer.parseInt throws NumberFormatException for a non-numeric value, so a bad property
        // stops construction.
        this.simulationTime = Integer.parseInt(props.getProperty(SIMULATION_TIME_PROP, SIMULATION_TIME_DEFAULT));
        this.simulationStepDelay = Integer.parseInt(
                props.getProperty(SIMULATION_STEP_DELAY_PROP, SIMULATION_STEP_DELAY_DEFAULT));

        // Load dataset properties
        this.datasetPath = props.getProperty(DATASET_PATH_PROP, DATASET_PATH_DEFAULT);
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other value,
        // including a typo, gives false.
        this.useDataset = Boolean.parseBoolean(props.getProperty(USE_DATASET_PROP, USE_DATASET_DEFAULT));
        this.datasetNumTrips = Integer.parseInt(props.getProperty(DATASET_NUM_TRIPS_PROP, DATASET_NUM_TRIPS_DEFAULT));

        // Load dataset properties
        this.datasetUseDifferentVehicleTypes = Boolean
                .parseBoolean(props.getProperty(DATASET_USE_DIFFERENT_VEHICLE_TYPES_PROP,
                        DATASET_USE_DIFFERENT_VEHICLE_TYPES_DEFAULT));
        this.simulationSameDepartureTime = Boolean
                .parseBoolean(props.getProperty(SIMULATION_SAME_DEPARTURE_TIME_PROP,
                        SIMULATION_SAME_DEPARTURE_TIME_DEFAULT));

        // Generate input files if required
        if (generateInputFiles && useDataset) {
            String simulationMapPath = props.getProperty(SIMULATION_MAP_PATH_PROP, SIMULATION_MAP_PATH_DEFAULT);
            String simulationRoutesPath = props.getProperty(SIMULATION_ROUTES_PATH_PROP,
                    SIMULATION_ROUTES_PATH_DEFAULT);
            String simulationVehiclesPath = props.getProperty(SIMULATION_VEHICLES_PATH_PROP,
                    SIMULATION_VEHICLES_PATH_DEFAULT);
            String simulationConfigPath = props.getProperty(SIMULATION_CONFIG_PATH_PROP,
                    SIMULATION_CONFIG_PATH_DEFAULT);
            String simulationTripsPath = props.getProperty(SIMULATION_TRIPS_PATH_PROP, SIMULATION_TRIPS_PATH_DEFAULT);

            // Generate network file
            SimulationUtils.osmToNetXml(simulationMapPath, simulationNetPath);

            // Generate route based on dataset
            SimulationUtils.generateRoutesBasedOnDataset(
                    simulationNetPath,
                    simulationTripsPath,
                    simulationVehiclesPath,
                    datasetPath,
                    simulationRoutesPath,
                    datasetNumTrips,
                    simulationTime,
                    false,
                    datasetUseDifferentVehicleTypes,
                    simulationSameDepartureTime);

            // Generate SUMO configuration
            SimulationUtils.generateSumoConfig(simulationNetPath, simulationRoutesPath, simulationConfigPath,
                    SIMULATION_INITIAL_STEP, simulationTime);

        } else if (generateInputFiles) {
            String simulationMapPath = props.getProperty(SIMULATION_MAP_PATH_PROP, SIMULATION_MAP_PATH_DEFAULT);
            String simulationRoutesPath = props.getProperty(SIMULATION_ROUTES_PATH_PROP,
                    SIMULATION_ROUTES_PATH_DEFAULT);
            String simulationVehiclesPath = props.getProperty(SIMULATION_VEHICLES_PATH_PROP,
                    SIMULATION_VEHICLES_PATH_DEFAULT);
            String simulationConfigPath = props.getProperty(SIMULATION_CONFIG_PATH_PROP,
                    SIMULATION_CONFIG_PATH_DEFAULT);
            String simulationTripsPath = props.getProperty(SIMULATION_TRIPS_PATH_PROP, SIMULATION_TRIPS_PATH_DEFAULT);

            // Generate network file
            SimulationUtils.osmToNetXml(simulationMapPath, simulationNetPath);

            // Generate random routes
            SimulationUtils.generateRandomRoutesFile(simulationNetPath, simulationTripsPath, simulationVehiclesPath,
                    simulationRoutesPath, simulationTime, simulationSameDepartureTime);

            // Generate SUMO configuration
            SimulationUtils.generateSumoConfig(simulationNetPath, simulationRoutesPath, simulationConfigPath,
                    SIMULATION_INITIAL_STEP, simulationTime);
        }

        // Initialize SUMO simulation
        SimulationUtils.init(props.getProperty(SIMULATION_CONFIG_PATH_PROP, SIMULATION_CONFIG_PATH_DEFAULT));
    }

    /**
     * Runs the SUMO simulation and writes vehicle data to a CSV file.
     * Each simulation step records vehicles' positions and types, appending them to
     * the output file.
     */
    @Override
    public void simulatePositionToFile() {
        // FileWriter truncates any existing file at this path. The try-with-resources block closes
        // and flushes the writer before the finally block stops SUMO.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(simulationOutputPath))) {
            writer.write(SIMULATION_OUTPUT_CSV_HEADER);

            // Steps run from 0 to simulationTime - 1, so the default of 1000 gives 1000 steps. A
            // value of zero or less writes only the header.
            for (int step = 0; step < simulationTime; step++) {
                // The simulation must advance before the ID lists are read, so the lists reflect
                // the state after this step.
                SimulationUtils.step(step);

                // Get vehicles and persons in simulation
                StringVector vehicleIds = Vehicle.getIDList();
                StringVector personIds = Person.getIDList();

                // Handle case when no vehicles or persons are present
                if (vehicleIds.isEmpty() && personIds.isEmpty()) {
                    // A step is treated as empty only when there are no vehicles and no persons.
                    // The continue also skips the Thread.sleep below, so empty steps run without
                    // delay.
                    writer.write(String.format(SIMULATION_OUTPUT_CSV_NO_VEHICLE, step));
                    continue;
                }

                // Write vehicle data
                for (String vid : vehicleIds) {
                    String typeId = Vehicle.getTypeID(vid);
                    TraCIPosition position = Vehicle.getPosition(vid);
                    writer.write(String.format(
                            SIMULATION_OUTPUT_CSV_RECORD,
                            step, vid, typeId,
                            position.getX(), position.getY()));
                }

                // Write person data
                for (String pid : personIds) {
                    // The person's type is not queried. Every person is recorded with the
                    // PEDESTRIAN type name.
                    String typeId = VehicleDistribution.PEDESTRIAN.getFormattedName();
                    TraCIPosition position = Person.getPosition(pid);
                    writer.write(String.format(
                            SIMULATION_OUTPUT_CSV_RECORD,
                            step, pid, typeId,
                            position.getX(), position.getY()));
                }

                // Delay for simulation step
                Thread.sleep(this.simulationStepDelay);
            }

            System.out.println("Vehicle positions written to: '" + this.simulationOutputPath + "' successfully!");
        } catch (IOException | InterruptedException e) {
            // The output file may hold only the steps written before the failure, so the error is
            // rethrown to the caller after the interrupt status is restored.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            System.err.println("Error during simulation or file writing: " + e.getMessage());
            throw new RuntimeException("Error during simulation or file writing", e);
        } finally {
            // This runs after both success and caught errors.
            SimulationUtils.stop();
        }
    }

    /**
     * Runs the SUMO simulation and stores vehicle data.
     * Each simulation step records vehicles' positions and types.
     * Returns a SimulationDataStore holding the entries of all simulation steps.
     */
    @Override
    public SimulationDataStore simulatePosition() {
        // If any exception occurs, the method ends in System.exit(1). Because exit does not
        // return, the finally block and SimulationUtils.stop() do not run on that path.
        try {
            SimulationDataStore simulationData = new SimulationDataStore();
            for (int step = 0; step < this.simulationTime; step++) {
                SimulationUtils.step(step);

                // Get vehicles and persons in simulation
                StringVector vehicleIds = Vehicle.getIDList();
                StringVector personIds = Person.getIDList();

                // Handle case when no vehicles or persons are present
                if (vehicleIds.isEmpty() && personIds.isEmpty()) {
                    // Unlike the file variant, nothing is stored for an empty step. The store
                    // keeps no record of the steps in which nothing was present.
                    System.out.println("NO_VEHICLE at time: " + step);
                    continue;
                }

                // Store vehicle data

                for (String vid : vehicleIds) {
                    String typeId = Vehicle.getTypeID(vid);
                    TraCIPosition position = Vehicle.getPosition(vid);

                    // The step index is stored as the time, so timestamps count steps, not
                    // seconds.
                    SimulationEntry entry = new SimulationEntry(step, vid, typeId, position.getX(), position.getY());
                    simulationData.addEntry(entry);
                }

                // Store person data
                for (String pid : personIds) {
                    String typeId = VehicleDistribution.PEDESTRIAN.getFormattedName();
                    TraCIPosition position = Person.getPosition(pid);

                    SimulationEntry entry = new SimulationEntry(step, pid, typeId, position.getX(), position.getY());
                    simulationData.addEntry(entry);
                }

                // Delay for simulation step
                Thread.sleep(this.simulationStepDelay);

            }
            System.out.println("Simulation completed successfully!");

            return simulationData;
        } catch (Exception e) {
            System.err.println("Unexpected error during simulation: " + e.getMessage());
            e.printStackTrace();

            System.exit(1);
        } finally {
            SimulationUtils.stop();
        }

        // This line is reached only for compilation. The catch path calls System.exit, which never
        // returns, and the try path returns earlier.
        return null;
    }

    @Override
    public List<RouteInfo> computeRouteForVehicle(SimulationDataStore simulationData, String vehicleId) {
        List<RouteInfo> route = new ArrayList<>();

        // The projection is loaded from the network file. That file must exist at
        // simulationNetPath, which the constructor writes when it generates input files.
        CoordinateProjection converter = new CoordinateProjection(this.simulationNetPath);

        // Get flattened entries from the simulation data store
        List<Triple<Integer, String, SimulationEntry>> entries = simulationData.getFlattenedEntries();

        // This scans every stored entry. The route keeps the order of the flattened entries, and
        // an ID that never appears gives an empty list.
        for (Triple<Integer, String, SimulationEntry> triple : entries) {
            int timestamp = triple.getFirst();
            String vid = triple.getSecond();
            SimulationEntry entry = triple.getThird();
            Vector2D currentPosition = entry.getPosition();

            // The match must be exact. Person IDs are in the same store, so a person ID also
            // yields a route.
            if (vid.equals(vehicleId)) {

                // Add the current position to the route with the corresponding timestamp
                route.add(new RouteInfo(timestamp, converter.convertXYToLonLat(
                        currentPosition.getX(),
                        currentPosition.getY())));
            }
        }
        return route;
    }

    /**
     * Creates a new PredictedRouteIterator for the given predicted route.
     * 
     * @param predictedRoute The list of timestamped positions representing the
     *                       predicted route.
     * @return A new PredictedRouteIterator instance.
     */
    @Override
    public PredictedRouteIterator getPredictedRouteIterator(List<RouteInfo> predictedRoute) {
        return new PredictedRouteIterator(predictedRoute);
    }
}
