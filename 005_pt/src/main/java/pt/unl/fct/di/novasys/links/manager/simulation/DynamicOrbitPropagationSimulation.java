/*
 * Drives satellite positions on a time schedule using a Quartz scheduler. start runs one
 * virtual-thread task per configured satellite: it converts the satellite's configured latitude,
 * longitude and altitude to Cartesian coordinates, propagates an orbit from a per-satellite copy
 * of the orbit properties, and hands the orbit data to UpdateRestrictionsScheduler along with the
 * shared scheduler and manager. The constructor starts the scheduler; shutdown waits for the setup
 * tasks and then stops it.
 */
package pt.unl.fct.di.novasys.links.manager.simulation;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

import pt.unl.fct.di.novasys.links.manager.SatelliteLinksManager;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.orbit_propagation.RungeKuttaOrbitPropagation;
import pt.unl.fct.di.novasys.scheduler.UpdateRestrictionsScheduler;
import pt.unl.fct.di.novasys.utils.CloningUtils;
import pt.unl.fct.di.novasys.utils.CoordinatesUtils;
import pt.unl.fct.di.novasys.utils.PropertiesLoader;

public class DynamicOrbitPropagationSimulation implements OrbitPropagationSimulation {

    // Property keys.
    private static final String ORBIT_CONFIG_PATH_PROP = "orbit_config_path";
    private static final String ORBIT_CONFIG_PATH_DEFAULT = "./config-orbit.properties";
    private static final String SIMULATION_START_DATE_PROP = "simulation_start_date";
    private static final String SIMULATION_START_DATE_DEFAULT = "2025-03-26T22:58:00Z";
    private static final String SIMULATION_TIME_STEP_PROP = "simulation_time_step";
    /**
     * Parsed with Integer.parseInt in the constructor, so a non-integer value makes construction
     * throw NumberFormatException.
     */
    private static final String SIMULATION_TIME_STEP_DEFAULT = "10";

    /**
     * Configured altitudes are taken as kilometres and multiplied into metres, e.g. 550 becomes
     * 550000 before the coordinate conversion.
     */
    private static final int KM_TO_METERS = 1000;
    private final ExecutorService executorService;
    private final String orbitConfigPath;
    private final String simulationStartDate;
    private final int simulationTimeStep;

    private final SatelliteLinksManager satelliteLinksManager;
    private final Scheduler scheduler;

    public DynamicOrbitPropagationSimulation(Properties props, SatelliteLinksManager satelliteLinksManager) {
        try {
            // Started here, before start() submits any job, so jobs run as soon as their triggers
            // fire.
            this.scheduler = StdSchedulerFactory.getDefaultScheduler();
            scheduler.start();
        } catch (SchedulerException e) {
            throw new RuntimeException("Failed to initialize Quartz Scheduler", e);
        }

        // Each submitted setup task gets its own virtual thread, so the satellites' orbit
        // propagations run concurrently.
        this.executorService = Executors.newVirtualThreadPerTaskExecutor();

        this.orbitConfigPath = props.getProperty(ORBIT_CONFIG_PATH_PROP, ORBIT_CONFIG_PATH_DEFAULT);
        this.simulationStartDate = props.getProperty(SIMULATION_START_DATE_PROP, SIMULATION_START_DATE_DEFAULT);
        this.simulationTimeStep = Integer.parseInt(props.getProperty(SIMULATION_TIME_STEP_PROP, SIMULATION_TIME_STEP_DEFAULT));

        this.satelliteLinksManager = satelliteLinksManager;
    }

    public static void main(String[] args) {
        var simulation = new DynamicOrbitPropagationSimulation(PropertiesLoader.load("./config.properties"), new SatelliteLinksManager("./config-links.json", VisibilityCalculatorType.LOS));
        simulation.start();
    }

    @Override
    public void start() {
        var satellites = satelliteLinksManager.getSatellites();

        for (var entry : satellites.entrySet()) {
            var host = entry.getKey();
            var satelliteLinkInfo = entry.getValue();

            // Failures are printed and swallowed inside the task, so one bad satellite does not
            // stop the others from being scheduled and start() returns without reporting it.
            executorService.submit(() -> {
                try {
                    var cartesianPosition = CoordinatesUtils.geographicToCartesian(
                            satelliteLinkInfo.getLatitude(),
                            satelliteLinkInfo.getLongitude(),
                            satelliteLinkInfo.getAltitude() * KM_TO_METERS
                    );

                    // Copy the properties for each thread, as one is modified by each thread.
                    var props = PropertiesLoader.overwritePosition(
                            CloningUtils.deepCopy(PropertiesLoader.load(orbitConfigPath), Properties.class),
                            cartesianPosition.getX(),
                            cartesianPosition.getY(),
                            cartesianPosition.getZ()
                    );

                    // The properties already hold this satellite's starting position, written by
                    // overwritePosition above.
                    var orbitData = new RungeKuttaOrbitPropagation(props).propagateOrbit();
                    var updateRestrictionsScheduler = new UpdateRestrictionsScheduler(scheduler, simulationStartDate, simulationTimeStep, orbitData, satelliteLinksManager, host, props);
                    updateRestrictionsScheduler.schedule();

                    System.out.println("Scheduled update restrictions job for host " + host);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void shutdown() {
        // close waits for every submitted setup task to finish, so no task is still scheduling
        // jobs when the scheduler shuts down.
        executorService.close();
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            throw new RuntimeException("Failed to shut down Quartz Scheduler", e);
        }
    }
}
