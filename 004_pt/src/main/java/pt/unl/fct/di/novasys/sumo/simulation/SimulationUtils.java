package pt.unl.fct.di.novasys.sumo.simulation;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.sumo.libtraci.Simulation;
import org.eclipse.sumo.libtraci.StringVector;

import pt.unl.fct.di.novasys.sumo.edges.EdgeLocatorService;
import pt.unl.fct.di.novasys.sumo.utils.FileUtils;
import pt.unl.fct.di.novasys.sumo.utils.ShellUtils;
import pt.unl.fct.di.novasys.sumo.utils.XmlStAXUtils;
import pt.unl.fct.di.novasys.sumo.vehicle.VehicleDistribution;

/**
 * Utility class for running the SUMO simulation.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class SimulationUtils {

    /**
     * The name of the native library loaded before starting the Traci Simulation.
     */
    private static final String LIBTRACI_LIBRARY = "libtracijni";

    /**
     * The base command to run the Simulation (SUMO Simulation = SUMO).
     */
    private static final String SUMO_EXEC = "sumo";

    /**
     * The flag to specify the sumo-cfg file.
     */
    private static final String SUMO_CONFIG_FLAG = "-c";

    /**
     * The base command to convert OSM to Net XML.
     */
    private static final String SUMO_NET_CONVERT = "netconvert";

    /**
     * The flag to specify the OSM file.
     */
    private static final String SUMO_OSM_FILES_FLAG = "--osm-files";

    /**
     * The flag to specify the output file.
     */
    private static final String SUMO_OUTPUT_FLAG = "-o";

    // Important note: The SUMO_HOME environment variable must be set before running the script

    /**
     * The name of the SUMO_HOME environment variable.
     */
    private static final String SUMO_HOME_KEY = "SUMO_HOME";

    /**
     * The value of the SUMO_HOME environment variable.
     */
    private static final String SUMO_HOME = System.getenv(SUMO_HOME_KEY);

    /**
     * The path to the randomTrips.py script.
     */
    private static final String SUMO_RANDOM_TRIPS_SCRIPT_PATH = SUMO_HOME + "/tools/randomTrips.py";

    /**
     * The path to the duarouter executable.
     */
    private static final String SUMO_DUAROUTER_EXEC_PATH = SUMO_HOME + "/bin/duarouter";

    /**
     * The base command to run the Python script.
     */
    private static final String PYTHON_EXEC = "python";

    /**
     * The flag to specify the net file.
     */
    private static final String SUMO_NETWORK_FILE_FLAG = "-n";

    /**
     * The flag to specify the route file.
     */
    private static final String SUMO_ROUTE_OUTPUT_FLAG = "-r";


    // commands to run the randomTrips.py script
    private static final String SUMO_SIMULATION_END_TIME_FLAG = "-e";
    private static final String SUMO_VALIDATE_ROUTES_FLAG = "--validate";
    /**
     * Only generateRandomRoutes uses this fixed path, and only to delete it. The other methods
     * take their trips path as a parameter.
     */
    private static final String SUMO_TRIPS_FILE_PATH = "./trips.trips.xml";

    /**
     * These three guess options are passed by osmToNetXml as flag/value pairs, each with an
     * explicit "true".
     */
    private static final String SUMO_TRAFFIC_LIGHT_SYSTEM_FLAG = "--tls.guess";
    private static final String SUMO_TRAFFIC_LIGHT_SYSTEM_ON = "true";
    private static final String SUMO_CROSSINGS_FLAG = "--crossings.guess";
    private static final String SUMO_CROSSINGS_ON = "true";
    private static final String SUMO_SIDEWALKS_FLAG = "--sidewalks.guess";
    private static final String SUMO_SIDEWALKS_ON = "true";

    /**
     * generateRandomRoutes creates this directory for per-type route files and deletes it as a
     * whole afterwards, so anything else stored in it is lost.
     */
    private static final String SUMO_TEMP_DIR_PATH = "./temp";
    /**
     * %s is filled with the vehicle type id, giving one file per type. Two types with the same
     * formatted name would write to the same file.
     */
    private static final String SUMO_TEMP_ROUTE_FILE_PATH = SUMO_TEMP_DIR_PATH + "/%s.rou.xml";

    private static final String SUMO_TRIP_ATTRIBUTES_FLAG = "--trip-attributes";
    /**
     * Passed as a single value of --trip-attributes; the single quotes enclose the type id inside
     * that attribute string.
     */
    private static final String SUMO_TRIP_ATTRIBUTES = "type='%s'";
    private static final String SUMO_SEED_FLAG = "--seed";
    /**
     * Base seed. Each vehicle type adds its enum ordinal, so types get different but reproducible
     * seeds: 42, 43, 44, and so on.
     */
    private static final int SUMO_SEED = 42;
    private static final String SUMO_EDGE_PERMISSION_FLAG = "--edge-permission";
    /**
     * Takes no value, unlike --edge-permission and --vclass, which are followed by the type id.
     */
    private static final String SUMO_ALLOW_FRINGE_FLAG = "--allow-fringe";
    private static final String SUMO_VCLASS_FLAG = "--vclass";


    // commands to run the duarouter executable
    private static final String SUMO_ROUTE_FILES_FLAG = "--route-files";
    private static final String SUMO_ADDITIONAL_FILES_FLAG = "--additional-files";
    private static final String SUMO_IGNORE_ERRORS_FLAG = "--ignore-errors";
    /**
     * convertTripsToRoutes uses these suffixes to find the .rou.alt.xml alternatives file that
     * duarouter writes next to the output, and deletes it.
     */
    private static final String SUMO_ROUTES_FILE_SUFFIX = ".rou.xml";
    private static final String SUMO_ROUTES_ALT_FILE_SUFFIX = ".rou.alt.xml";
    /**
     * No value follows --ignore-errors or --repair in the duarouter call.
     */
    private static final String SUMO_REPAIR_FLAG = "--repair";

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private SimulationUtils() {
    }

    /**
     * Initializes the Traci Simulation.
     *
     * @param configFilePath The path to the sumo-cfg file.
     */
    public static void init(final String configFilePath) {
        // Load the shared library
        System.loadLibrary(LIBTRACI_LIBRARY);

        // Traci Simulation = SUMO Simulation
        Simulation.start(new StringVector(new String[]{SUMO_EXEC, SUMO_CONFIG_FLAG, configFilePath}));
    }

    /**
     * Stops the Traci Simulation.
     */
    public static void stop() {
        // Closes the libtraci connection opened by init.
        Simulation.close();
    }

    /**
     * Advances the Traci Simulation by a certain number of steps.
     *
     * @param step The number of steps to advance the simulation.
     */
    public static void step(final int step) {
        // libtraci reads the argument as a target simulation time, with 0 meaning a single step,
        // rather than as a number of steps.
        Simulation.step(step);
    }

    /**
     * Converts an OSM file to a Net XML file.
     *
     * @param osmFilePath The path to the OSM file.
     * @param netFilePath The path to the Net XML file.
     */
    public static void osmToNetXml(final String osmFilePath, final String netFilePath) {
        // Runs netconvert with traffic-light, crossing and sidewalk guessing turned on.
        ShellUtils.run(SUMO_NET_CONVERT, SUMO_OSM_FILES_FLAG, osmFilePath, SUMO_OUTPUT_FLAG, netFilePath,
                SUMO_TRAFFIC_LIGHT_SYSTEM_FLAG, SUMO_TRAFFIC_LIGHT_SYSTEM_ON, SUMO_CROSSINGS_FLAG, SUMO_CROSSINGS_ON,
                SUMO_SIDEWALKS_FLAG, SUMO_SIDEWALKS_ON);
    }

    /**
     * Generates a random trips file from the Net XML file, sorted by departure time.
     *
     * @param netFilePath        The path to the Net XML file.
     * @param tripsFilePath      The path to the trips file.
     * @param simulationTime     The simulation time in seconds.
     * @param sameDepartureTime  A boolean indicating whether all vehicles should depart at the same time.
     */
    private static void generateTripsFromNetFile(final String netFilePath, final String tripsFilePath,
                                                 final int simulationTime, final boolean sameDepartureTime) {
        // Each type gets round(simulationTime × probability) trips. Example: 3600 s × 0.25 gives
        // 900 trips for that type. Rounding means the sum over all types can differ from
        // simulationTime.
        Map<String, Integer> vehicleCounts = new HashMap<>();
        for (VehicleDistribution vd : VehicleDistribution.values()) {
            vehicleCounts.put(vd.getFormattedName(), (int) Math.round(simulationTime * vd.getProbability()));
        }
        XmlStAXUtils.generateTripsFromNetFile(netFilePath, tripsFilePath, vehicleCounts, simulationTime,
                sameDepartureTime);
        // Sorting is the last step, after every trip has been written.
        XmlStAXUtils.sortTripsByDepartureTime(tripsFilePath);
    }

    /**
     * Generates a trips file from the Net XML file and the dataset, optionally assigning vehicle types
     * using the vehicle counts from the VehicleDistribution enum.
     *
     * @param netFilePath           The path to the Net XML file.
     * @param tripsFilePath         The path to the trips file.
     * @param datasetPath           The path to the dataset file.
     * @param datasetNumTrips       The number of trips to generate from the dataset.
     * @param simulationTime        The simulation time in seconds.
     * @param useRemoteService      A boolean indicating whether to use a remote service to open the .net file.
     * @param useDifferentVehicleTypes A boolean indicating whether to use different vehicle types for different vehicle classes.
     * @param sameDepartureTime     A boolean indicating whether all vehicles should depart at the same time.
     */
    private static void generateTripsFromNetFileAndDataset(final String netFilePath, final String tripsFilePath,
                                                           final String datasetPath, final int datasetNumTrips,
                                                           final int simulationTime, final boolean useRemoteService,
                                                           final boolean useDifferentVehicleTypes,
                                                           final boolean sameDepartureTime) {
        // The service object is always created, but it is started and stopped only when
        // useRemoteService is true.
        EdgeLocatorService edgeLocatorService = new EdgeLocatorService();
        if (useRemoteService) {
            // Host and port are fixed. Trip generation starts only after waitUntilReady returns
            // for the same address.
            edgeLocatorService.startService(netFilePath,"localhost", 9876);
            edgeLocatorService.waitUntilReady("localhost", 9876);
        }
        XmlStAXUtils.generateTripsFromNetFileAndDataset(netFilePath, tripsFilePath, datasetPath, datasetNumTrips,
                simulationTime, useRemoteService, sameDepartureTime);
        if (useDifferentVehicleTypes) {
            Map<String, Integer> vehicleCounts = new HashMap<>();
            for (VehicleDistribution vd : VehicleDistribution.values()) {
                // Counts here scale with datasetNumTrips, not with simulation time. Example: 200
                // trips × 0.25 gives 50 trips of that type.
                vehicleCounts.put(vd.getFormattedName(), (int) Math.round(datasetNumTrips * vd.getProbability()));
            }
            // Add the vehicle types to the trips file based on the vehicle counts
            XmlStAXUtils.addVehicleTypesToTrips(netFilePath, tripsFilePath, vehicleCounts);
        }
        // Runs after the vehicle types are added, so the final file is in departure order whether
        // or not types were assigned.
        XmlStAXUtils.sortTripsByDepartureTime(tripsFilePath);
        if (useRemoteService) {
            edgeLocatorService.stopService();
        }
    }

    /**
     * Converts a trips file to a routes file using the duarouter executable.
     *
     * @param netFilePath      The path to the Net XML file.
     * @param tripsFilePath    The path to the trips file.
     * @param vehiclesFilePath The path to the vehicles file.
     * @param outputRoutesFilePath The path to the output routes file.
     */
    private static void convertTripsToRoutes(final String netFilePath, final String tripsFilePath,
                                             final String vehiclesFilePath, final String outputRoutesFilePath) {
        // Any exception, including a wrong output suffix, is printed and rethrown, so the
        // public callers do not print their success line.
        try {
            // outputRoutesFilePath must end in .rou.xml. Otherwise deriving the alternatives path
            // throws, but only after duarouter has already run.
            ShellUtils.run(SUMO_DUAROUTER_EXEC_PATH, SUMO_NETWORK_FILE_FLAG, netFilePath,
                    SUMO_ROUTE_FILES_FLAG, tripsFilePath, SUMO_OUTPUT_FLAG, outputRoutesFilePath,
                    SUMO_ADDITIONAL_FILES_FLAG, vehiclesFilePath, SUMO_IGNORE_ERRORS_FLAG, SUMO_REPAIR_FLAG);

            // Delete the auxiliary file
            FileUtils.deleteFile(getAuxiliaryRoutesFilePath(outputRoutesFilePath));

            // Sort the routes file by departure time
            XmlStAXUtils.sortRoutesByDepartureTime(outputRoutesFilePath);

            System.out.println("Successfully ran duarouter, generated: " + outputRoutesFilePath);
        } catch (Exception e) {
            System.err.println("Error while running duarouter: " + e.getMessage());
            throw new RuntimeException("Error while running duarouter: " + e.getMessage(), e);
        }
    }

    /**
     * Example: "routes.rou.xml" becomes "routes.rou.alt.xml". String.replace changes every
     * occurrence, so a path containing .rou.xml earlier on is altered there too.
     */
    private static String getAuxiliaryRoutesFilePath(final String routesFilePath) {
        if (routesFilePath.endsWith(SUMO_ROUTES_FILE_SUFFIX)) {
            return routesFilePath.replace(SUMO_ROUTES_FILE_SUFFIX, SUMO_ROUTES_ALT_FILE_SUFFIX);
        } else {
            throw new IllegalArgumentException("Original filename must end with " + SUMO_ROUTES_FILE_SUFFIX);
        }
    }

    /**
     * Generates a routes file using a random distribution of vehicles based on the probabilities.
     *
     * @param netFilePath      The path to the Net XML file.
     * @param tripsFilePath    The path to the trips file.
     * @param vehiclesFilePath The path to the vehicles file.
     * @param rouFilePath      The path to the output routes file.
     * @param simulationTime   The simulation time in seconds.
     * @param sameDepartureTime  A boolean indicating whether all vehicles should depart at the same time.
     */
    public static void generateRandomRoutesFile(final String netFilePath, final String tripsFilePath,
                                                final String vehiclesFilePath, final String rouFilePath,
                                                final int simulationTime, final boolean sameDepartureTime) {
        // Both steps share tripsFilePath: the trips are written first, then duarouter reads them.
        generateTripsFromNetFile(netFilePath, tripsFilePath, simulationTime, sameDepartureTime);
        convertTripsToRoutes(netFilePath, tripsFilePath, vehiclesFilePath, rouFilePath);
        System.out.println("Generated random routes file: " + rouFilePath);
    }

    /**
     * Generates a routes file based on a dataset of trips.
     *
     * @param netFilePath           The path to the Net XML file.
     * @param tripsFilePath         The path to the trips file.
     * @param vehiclesFilePath      The path to the vehicles file.
     * @param datasetPath           The path to the dataset file.
     * @param rouFilePath           The path to the output routes file.
     * @param datasetNumTrips       The number of trips to generate from the dataset.
     * @param simulationTime        The simulation time in seconds.
     * @param useRemoteService      A boolean indicating whether to use a remote service to open the .net file.
     * @param useDifferentVehicleTypes A boolean indicating whether to use different vehicle types for different vehicle classes.
     * @param sameDepartureTime     A boolean indicating whether all vehicles should depart at the same time.
     */
    public static void generateRoutesBasedOnDataset(final String netFilePath, final String tripsFilePath,
                                                    final String vehiclesFilePath, final String datasetPath,
                                                    final String rouFilePath, final int datasetNumTrips,
                                                    final int simulationTime, final boolean useRemoteService,
                                                    final boolean useDifferentVehicleTypes,
                                                    final boolean sameDepartureTime) {
        generateTripsFromNetFileAndDataset(netFilePath, tripsFilePath, datasetPath, datasetNumTrips, simulationTime,
                useRemoteService, useDifferentVehicleTypes, sameDepartureTime);
        convertTripsToRoutes(netFilePath, tripsFilePath, vehiclesFilePath, rouFilePath);
        System.out.println("Generated routes based on dataset: " + rouFilePath);
    }

    /**
     * Generates a routes file using a random distribution of vehicles based on the probabilities.
     *
     * @param netFilePath    The path to the Net XML file.
     * @param rouFilePath    The path to the output routes file.
     * @param simulationTime The simulation time in seconds.
     */
    public static void generateRandomRoutes(final String netFilePath, final String rouFilePath,
                                            final int simulationTime) {

        // Each type's randomTrips output goes into this directory before the files are merged.
        FileUtils.createDirectoryIfNotExists(SUMO_TEMP_DIR_PATH);

        List<String> tempRouteFilePaths = new ArrayList<>();

        for (VehicleDistribution vd : VehicleDistribution.values()) {
            // A type whose rounded count is 0 gets no file and no randomTrips run. Example: 100 s
            // × 0.004 = 0.4 rounds to 0.
            int numOfTrips = (int) Math.round(simulationTime * vd.getProbability());
            if (numOfTrips == 0) continue;
            String vtypeId = vd.getFormattedName();
            String tempRouteFilePath = String.format(SUMO_TEMP_ROUTE_FILE_PATH, vtypeId);
            // The count is passed through -e, which randomTrips reads as its end time. With
            // randomTrips' default one-second period, that gives roughly numOfTrips trips.
            // --validate makes it route the trips, so this output is already a route file.
            tempRouteFilePaths.add(tempRouteFilePath);
            // python randomTrips.py -n <netFilePath> -r <tempRouteFilePath> -e <numOfTrips> --trip-attributes "type='vtypeId'" --allow-fringe --edge-permission vtypeId --vclass vtypeId --validate --seed <seed>
            ShellUtils.run(PYTHON_EXEC, SUMO_RANDOM_TRIPS_SCRIPT_PATH,
                    SUMO_NETWORK_FILE_FLAG, netFilePath,
                    SUMO_ROUTE_OUTPUT_FLAG, tempRouteFilePath,
                    SUMO_SIMULATION_END_TIME_FLAG, String.valueOf(numOfTrips),
                    SUMO_TRIP_ATTRIBUTES_FLAG, String.format(SUMO_TRIP_ATTRIBUTES, vtypeId),
                    SUMO_ALLOW_FRINGE_FLAG, SUMO_EDGE_PERMISSION_FLAG, vtypeId, SUMO_VCLASS_FLAG, vtypeId,
                    SUMO_VALIDATE_ROUTES_FLAG,
                    SUMO_SEED_FLAG, String.valueOf(SUMO_SEED + vd.ordinal()));
        }

        // merge the temporary route files into one
        XmlStAXUtils.mergeRouteFiles(tempRouteFilePaths, rouFilePath);

        // Uniquify the vehicle IDs in the merged routes file
        XmlStAXUtils.uniquifyVehicleIds(rouFilePath);

        // Sort the routes file by departure time
        XmlStAXUtils.sortRoutesByDepartureTime(rouFilePath);

        // Cleanup runs only after merging, uniquifying and sorting, because the merge reads the
        // temporary files.
        FileUtils.deleteDirectory(SUMO_TEMP_DIR_PATH);
        // Removes ./trips.trips.xml from the working directory, which randomTrips writes as its
        // trip output by default.
        FileUtils.deleteFile(SUMO_TRIPS_FILE_PATH);

        System.out.println("Generated merged route file: " + rouFilePath);
    }

    /**
     * Generates a sumo-cfg file.
     *
     * @param netFilePath The path to the Net XML file.
     * @param rouFilePath The path to the routes file.
     * @param cfgFilePath The path to the sumo-cfg file.
     * @param begin       The start time of the simulation.
     * @param end         The end time of the simulation.
     */
    public static void generateSumoConfig(final String netFilePath, final String rouFilePath,
                                          final String cfgFilePath, final int begin, final int end) {
        // Overwrites cfgFilePath. Write errors are printed and rethrown, so the success line below
        // prints only on success.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(cfgFilePath))) {
            writer.write("<configuration>\n");
            writer.write("    <input>\n");
            writer.write("        <net-file value=\"" + netFilePath + "\"/>\n");
            writer.write("        <route-files value=\"" + rouFilePath + "\"/>\n");
            writer.write("    </input>\n");
            writer.write("    <time>\n");
            writer.write("        <begin value=\"" + begin + "\"/>\n");
            writer.write("        <end value=\"" + end + "\"/>\n");
            writer.write("    </time>\n");
            writer.write("    <output>\n");
            // SUMO resolves these relative output paths against the config file's directory, so
            // statistics-output/ sits next to the generated config.
            writer.write("        <fcd-output value=\"statistics-output/fcd.xml\"/>\n");
            writer.write("        <tripinfo-output value=\"statistics-output/tripinfo.xml\"/>\n");
            writer.write("        <collision-output value=\"statistics-output/collisions.xml\"/>\n");
            writer.write("        <statistic-output value=\"statistics-output/statistics.xml\"/>\n");
            writer.write("    </output>\n");
            writer.write("</configuration>\n");
        } catch (IOException e) {
            System.err.println("Error writing to file: " + e.getMessage());
            throw new UncheckedIOException(e);
        }

        System.out.println("SUMO config generated: " + cfgFilePath);
    }

}
