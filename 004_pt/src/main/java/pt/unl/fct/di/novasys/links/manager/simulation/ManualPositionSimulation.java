/*
 * Replays a precomputed vehicle position simulation, one timestep per call, and pushes each mapped
 * vehicle's position to the links manager. start() runs the vehicle simulation and keeps both the
 * resulting data store and the simulation object. advanceTimeStep() must only be called after
 * start(); in main it is called from a periodic executor. It walks the sorted timesteps through an
 * atomic counter. The first step also computes the predicted route of the vehicle mapped to this
 * host and delivers it.
 */
package pt.unl.fct.di.novasys.links.manager.simulation;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pt.unl.fct.di.novasys.links.manager.VehicleLinksManager;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.sumo.routes.PredictedRouteIterator;
import pt.unl.fct.di.novasys.sumo.routes.RouteInfo;
import pt.unl.fct.di.novasys.sumo.simulation.IVehicleSimulation;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationDataStore;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationEntry;
import pt.unl.fct.di.novasys.sumo.simulation.VehicleSimulation;
import pt.unl.fct.di.novasys.sumo.utils.PropertiesLoader;
import pt.unl.fct.di.novasys.utils.VehicleToHostMapperUtils;

public class ManualPositionSimulation implements PositionSimulation {

    private static final String VEHICLES_CONFIG_PATH_PROP = "vehicles_config_path";
    private static final String VEHICLES_CONFIG_PATH_DEFAULT = "./config-vehicles.properties";

    private static final String GENERATE_INPUT_FILES_PROP = "generate_input_files";
    private static final String GENERATE_INPUT_FILES_DEFAULT = "true";

    /**
     * Index of the first timestep; the predicted route is delivered only on that step.
     */
    private static final int INITIAL_EPOCH = 0;


    private final String vehiclesConfigPath;
    private final boolean generateInputFiles;

    private final VehicleLinksManager vehicleLinksManager;
    /**
     * Index, in the sorted timestep list, of the next step to play. It is atomic, so each call
     * takes a distinct index even when calls come from different threads.
     */
    private final AtomicInteger index;
    private final Host host;

    /**
     * Set only by start() and null before it, so advanceTimeStep() depends on start() having run.
     */
    private SimulationDataStore simulationDataStore;
    private IVehicleSimulation vehicleSimulation;

    public ManualPositionSimulation(Properties props, VehicleLinksManager vehicleLinksManager, Host host) {
        this.vehiclesConfigPath = props.getProperty(VEHICLES_CONFIG_PATH_PROP, VEHICLES_CONFIG_PATH_DEFAULT);
        this.generateInputFiles = Boolean.parseBoolean(props.getProperty(GENERATE_INPUT_FILES_PROP, GENERATE_INPUT_FILES_DEFAULT));
        this.vehicleLinksManager = vehicleLinksManager;
        this.index = new AtomicInteger(0);
        this.host = host;
    }

    public static void main(String[] args) {
        // Initialize vehicle network simulation with configuration properties
        var props = PropertiesLoader.load("./config.properties");
        var links = "./config-links.json";

        var vehicleLinksManager = new VehicleLinksManager(links, VisibilityCalculatorType.SIGNAL_AWARE);
        var host = new Host(InetAddress.getLoopbackAddress(), 12345);
        var simulation = new ManualPositionSimulation(props, vehicleLinksManager, host);
        simulation.start();

        // Advances one timestep every 5 seconds, the first after 5 seconds. Once the data runs
        // out, each later run only prints the finished message.
        ScheduledExecutorService epochAdvancer = Executors.newSingleThreadScheduledExecutor();
        epochAdvancer.scheduleAtFixedRate(simulation::advanceTimeStep, 5, 5, TimeUnit.SECONDS);

    }

    @Override
    public void start() {
        this.vehicleSimulation = new VehicleSimulation(PropertiesLoader.load(vehiclesConfigPath), generateInputFiles);
        this.simulationDataStore = this.vehicleSimulation.simulatePosition();
        System.out.println("Simulation data store generated with " + simulationDataStore.size() + " timesteps.");
    }

    public void advanceTimeStep() {
        int currentIndex = index.getAndIncrement();
        // The counter grows on every call, even past the end. Example: with 3 timesteps, calls get
        // indices 0, 1 and 2 and play them; the fourth call gets 3 and stops here.
        if (currentIndex >= this.simulationDataStore.size()) {
            System.out.println("Simulation finished. Stopping job...");
            return;
        }

        // The index is mapped to a simulation time through the sorted list, so steps play in
        // ascending time order even if the stored times have gaps.
        int currentTime = this.simulationDataStore.getSortedTimesteps().get(currentIndex);
        List<SimulationEntry> currentSimulationEntries =
                this.simulationDataStore.getEntriesAtTime(currentTime).stream().toList();

        // The vehicle-to-host mapping is rebuilt from the data store on every step.
        Map<String, Host> vehicleToHostMapper = vehicleLinksManager.getVehicleToHostMapper(this.simulationDataStore);

        if (currentIndex == INITIAL_EPOCH) {
            // In the first iteration, we deliver the predicted route to the current host
            String vehicleId = VehicleToHostMapperUtils.mapHostToVehicle(vehicleToHostMapper, host);
            List<RouteInfo> predictedRoute =
                    this.vehicleSimulation.computeRouteForVehicle(this.simulationDataStore, vehicleId);
            PredictedRouteIterator predictedRouteIterator = this.vehicleSimulation.getPredictedRouteIterator(predictedRoute);
            this.vehicleLinksManager.deliverPredictedRoute(vehicleId, predictedRoute, predictedRouteIterator);
        }

        for (SimulationEntry entry : currentSimulationEntries) {
            String vehicleId = entry.getVehicleId();
            // Vehicles absent from the mapping get no position update.
            var vehicleHost = vehicleToHostMapper.get(vehicleId);
            if (vehicleHost != null) {
                // This vehicle is mapped to a host
                this.vehicleLinksManager.updatePosition(vehicleHost, entry.getPosition());
            } else {
                // Vehicles without a host are NPCs
                System.out.println("Vehicle " + vehicleId + " is controlled by the computer (NPC). Ignoring...");
            }
        }
    }


    @Override
    public void shutdown() {
        System.out.println("Manual position simulation shutdown.");
    }
}
