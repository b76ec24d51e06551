/*
 * Runs the whole vehicle position simulation at once, then drives link updates from its results on
 * a time schedule. The constructor starts a shared Quartz scheduler and reads its settings from
 * the given properties. start() runs the vehicle simulation and wraps its data store, the links
 * manager and the host in an UpdateRestrictionsScheduler, which is then scheduled on that
 * scheduler. shutdown() stops the scheduler, so it belongs at the end of the lifecycle.
 */
package pt.unl.fct.di.novasys.links.manager.simulation;

import java.net.InetAddress;
import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

import pt.unl.fct.di.novasys.links.manager.VehicleLinksManager;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.scheduler.UpdateRestrictionsScheduler;
import pt.unl.fct.di.novasys.sumo.simulation.IVehicleSimulation;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationDataStore;
import pt.unl.fct.di.novasys.sumo.simulation.VehicleSimulation;
import pt.unl.fct.di.novasys.sumo.utils.PropertiesLoader;

public class DynamicPositionSimulation implements PositionSimulation {

    /**
     * Property keys and their defaults. Each is read once in the constructor with
     * Properties.getProperty(key, default), so a missing key takes the default.
     */
    private static final String VEHICLES_CONFIG_PATH_PROP = "vehicles_config_path";
    private static final String VEHICLES_CONFIG_PATH_DEFAULT = "./config-vehicles.properties";

    private static final String SIMULATION_START_DATE_PROP = "simulation_start_date";
    private static final String SIMULATION_START_DATE_DEFAULT = "2025-03-26T22:58:00Z";

    private static final String SIMULATION_TIME_STEP_PROP = "simulation_time_step";
    /**
     * Parsed with Integer.parseInt, so the value must be a plain integer or construction fails
     * with NumberFormatException.
     */
    private static final String SIMULATION_TIME_STEP_DEFAULT = "10";

    private static final String GENERATE_INPUT_FILES_PROP = "generate_input_files";
    /**
     * Parsed with Boolean.parseBoolean: only "true", in any letter case, gives true; any other
     * value, including a misspelling, gives false.
     */
    private static final String GENERATE_INPUT_FILES_DEFAULT = "true";


    private final String vehiclesConfigPath;

    private final String simulationStartDate;
    private final int simulationTimeStep;

    private final VehicleLinksManager vehicleLinksManager;
    private final Scheduler scheduler;

    private final boolean generateInputFiles;
    private final Host host;

    public DynamicPositionSimulation(Properties props, VehicleLinksManager vehicleLinksManager, Host host) {
        try {
            // The scheduler is obtained and started before any property is read. A failure here
            // aborts construction, with the checked SchedulerException wrapped in a
            // RuntimeException.
            this.scheduler = StdSchedulerFactory.getDefaultScheduler();
            this.scheduler.start();
        } catch (SchedulerException e) {
            throw new RuntimeException("Failed to initialize Quartz Scheduler", e);
        }

        this.vehiclesConfigPath = props.getProperty(VEHICLES_CONFIG_PATH_PROP, VEHICLES_CONFIG_PATH_DEFAULT);

        this.simulationStartDate = props.getProperty(SIMULATION_START_DATE_PROP, SIMULATION_START_DATE_DEFAULT);
        this.simulationTimeStep = Integer.parseInt(props.getProperty(SIMULATION_TIME_STEP_PROP, SIMULATION_TIME_STEP_DEFAULT));

        this.generateInputFiles = Boolean.parseBoolean(props.getProperty(GENERATE_INPUT_FILES_PROP, GENERATE_INPUT_FILES_DEFAULT));

        this.vehicleLinksManager = vehicleLinksManager;
        this.host = host;
    }

    public static void main(String[] args) {
        var simulation = new DynamicPositionSimulation(PropertiesLoader.load("./config.properties"),
                new VehicleLinksManager("./config-links.json",
                        VisibilityCalculatorType.SIGNAL_AWARE),
                new Host(InetAddress.getLoopbackAddress(), 12345));
        simulation.start();
    }

    @Override
    public void start() {

        // The entire position simulation runs here, synchronously, before anything is scheduled.
        // The same simulation object goes to the scheduler along with the data store it produced.
        IVehicleSimulation vehicleSimulation = new VehicleSimulation(PropertiesLoader.load(vehiclesConfigPath), generateInputFiles);
        SimulationDataStore simulationDataStore = vehicleSimulation.simulatePosition();

        final var updateRestrictionsScheduler =
                new UpdateRestrictionsScheduler(
                        this.scheduler,
                        this.simulationStartDate,
                        this.simulationTimeStep,
                        simulationDataStore,
                        this.vehicleLinksManager,
                        this.host,
                        vehicleSimulation);

        // The job goes onto the scheduler started in the constructor, so start() has to come
        // before shutdown().
        updateRestrictionsScheduler.schedule();
        System.out.println("Scheduled update restrictions job for host " + this.host);
    }


    @Override
    public void shutdown() {
        try {
            // Stops the scheduler shared with the scheduled update job. The checked exception is
            // rethrown unchecked to fit the interface signature.
            this.scheduler.shutdown();
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }
}
