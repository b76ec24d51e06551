/*
 * Steps satellite positions forward on demand instead of by clock. start propagates an orbit for
 * each configured satellite in a virtual-thread task and stores it in orbitData with a cursor at
 * index 0. Each call to advanceTimeStep then pushes the point at every cursor into
 * SatelliteLinksManager.updatePosition and moves that cursor on by one. When an orbit is used up,
 * a new orbit is propagated from its last point. The demo main calls advanceTimeStep every five
 * seconds, starting five seconds after start.
 */
package pt.unl.fct.di.novasys.links.manager.simulation;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.hipparchus.geometry.euclidean.threed.Vector3D;

import pt.unl.fct.di.novasys.links.manager.SatelliteLinksManager;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.orbit_propagation.RungeKuttaOrbitPropagation;
import pt.unl.fct.di.novasys.utils.CloningUtils;
import pt.unl.fct.di.novasys.utils.CoordinatesUtils;
import pt.unl.fct.di.novasys.utils.PropertiesLoader;

public class ManualOrbitPropagationSimulation implements OrbitPropagationSimulation {

    // Property keys.
    private static final String ORBIT_CONFIG_PATH_PROP = "orbit_config_path";
    private static final String ORBIT_CONFIG_PATH_DEFAULT = "./config-orbit.properties";

    private static final int KM_TO_METERS = 1000;
    private static final int INITIAL_EPOCH = 0;
    private static final int INITIAL_ORBIT_INDEX = 0;

    private final ExecutorService executorService;
    private final String orbitConfigPath;

    private final SatelliteLinksManager satelliteLinksManager;
    /**
     * Per host, the propagated points and the index of the next point to publish; only hosts whose
     * setup task has finished appear here.
     */
    private final Map<Host, Pair<List<Vector3D>, AtomicInteger>> orbitData;
    /**
     * Counts calls to advanceTimeStep and is used only in the log line.
     */
    private final AtomicInteger epoch;

    public ManualOrbitPropagationSimulation(Properties props, SatelliteLinksManager satelliteLinksManager) {
        this.executorService = Executors.newVirtualThreadPerTaskExecutor();

        this.orbitConfigPath = props.getProperty(ORBIT_CONFIG_PATH_PROP, ORBIT_CONFIG_PATH_DEFAULT);

        this.satelliteLinksManager = satelliteLinksManager;
        this.orbitData = new ConcurrentHashMap<>();
        this.epoch = new AtomicInteger(INITIAL_EPOCH);
    }

    public static void main(String[] args) {
        var simulation = new ManualOrbitPropagationSimulation(PropertiesLoader.load("./config.properties"), new SatelliteLinksManager("./config-links.json", VisibilityCalculatorType.LOS));
        simulation.start();

        var epochAdvancer = Executors.newSingleThreadScheduledExecutor();
        epochAdvancer.scheduleAtFixedRate(simulation::advanceTimeStep, 5, 5, TimeUnit.SECONDS);
    }

    @Override
    public void start() {
        var satellites = satelliteLinksManager.getSatellites();

        for (var entry : satellites.entrySet()) {
            var host = entry.getKey();
            var satelliteLinkInfo = entry.getValue();

            executorService.submit(() -> {
                try {
                    var cartesianPosition = CoordinatesUtils.geographicToCartesian(
                            satelliteLinkInfo.getLatitude(),
                            satelliteLinkInfo.getLongitude(),
                            satelliteLinkInfo.getAltitude() * KM_TO_METERS
                    );

                    // A fresh load and deep copy per task, so the position written for one
                    // satellite does not end up in another's properties.
                    var props = PropertiesLoader.overwritePosition(
                            CloningUtils.deepCopy(PropertiesLoader.load(orbitConfigPath), Properties.class),
                            cartesianPosition.getX(),
                            cartesianPosition.getY(),
                            cartesianPosition.getZ()
                    );
                    var orbit = new RungeKuttaOrbitPropagation(props).propagateOrbit();
                    // Written from several tasks at once, hence the concurrent map; a host whose
                    // propagation throws never gets an entry and is skipped by advanceTimeStep.
                    orbitData.put(host, Pair.of(orbit, new AtomicInteger(INITIAL_ORBIT_INDEX)));

                    System.out.println("Initial orbit data for host " + host);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Example: for an orbit of 3 points, calls publish index 0, 1 and 2; on the fourth call the
     * cursor is 3, so the orbit is repropagated from point 2, the cursor resets to 0, the new
     * orbit's point 0 is published and the cursor becomes 1. Hosts still propagating when this
     * runs are not updated in that step.
     */
    public void advanceTimeStep() {
        var currentEpoch = epoch.getAndIncrement();
        for (var entry : orbitData.entrySet()) {
            var host = entry.getKey();
            var orbitPair = entry.getValue();
            var orbit = orbitPair.getLeft();
            var currentIndex = orbitPair.getRight();

            if (currentIndex.get() >= orbit.size()) {
                var lastOrbitData = orbit.get(orbit.size() - 1);
                // Starts the new orbit from the last published position rather than the configured
                // one.
                orbit = repropagateOrbit(PropertiesLoader.load(orbitConfigPath), lastOrbitData);
                // Keep the stored index in sync with the one advanced below.
                currentIndex = new AtomicInteger(INITIAL_ORBIT_INDEX);
                orbitData.put(host, Pair.of(orbit, currentIndex));
            }

            var currentOrbitData = orbit.get(currentIndex.get());
            satelliteLinksManager.updatePosition(host, currentOrbitData);
            currentIndex.incrementAndGet();

            System.out.println("Updated position for host " + host + " at time step " + currentEpoch);
        }
    }

    /**
     * Propagates a fresh orbit whose starting position is the given point, with the other orbit
     * settings taken from the supplied properties.
     */
    private List<Vector3D> repropagateOrbit(Properties orbitProperties, Vector3D lastOrbitData) {
        var props = PropertiesLoader.overwritePosition(
                orbitProperties,
                lastOrbitData.getX(),
                lastOrbitData.getY(),
                lastOrbitData.getZ()
        );
        return new RungeKuttaOrbitPropagation(props).propagateOrbit();
    }

    @Override
    public void shutdown() {
        // Closing waits for submitted propagation tasks; the epoch advancer created in main is a
        // separate executor and is not stopped here.
        executorService.close();
    }
}
