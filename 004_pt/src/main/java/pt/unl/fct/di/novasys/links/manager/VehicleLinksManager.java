/*
 * Loads the configured vehicles into a concurrent map keyed by host, then answers link queries
 * from the positions written into those entries. The constructor hands the same map instance to
 * the visibility calculator, so the positions set through updatePosition are what canCommunicate
 * and computePossibleLinks evaluate. Separately, it keeps the predicted route of this node's
 * vehicle, which deliverPredictedRoute sets and the getters read back.
 */
package pt.unl.fct.di.novasys.links.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

import pt.unl.fct.di.novasys.links.manager.visibility.IVisibilityCalculator;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.sumo.routes.PredictedRouteIterator;
import pt.unl.fct.di.novasys.sumo.routes.RouteInfo;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationDataStore;
import pt.unl.fct.di.novasys.utils.VehicleToHostMapperUtils;

/**
 * Holds the vehicles configured in config-links.json ({"vehicles": [{"host": "ip:port",
 * "max_comm_distance": metres}]}) and answers link queries from their latest positions. Position
 * writes and visibility checks are serialised by one lock.
 */
public class VehicleLinksManager {

    // Json keys
    private static final String VEHICLES_KEY = "vehicles";
    private static final String HOST_KEY = "host";
    private static final String MAX_COMM_DISTANCE_KEY = "max_comm_distance";
    private static final String HOST_DELIMITER = ":";

    private final Map<Host, VehicleLinkInfo> vehicles;
    private final IVisibilityCalculator visibilityCalculator;
    private final ReentrantLock lock;

    private volatile String predictedVehicleId;
    private volatile List<RouteInfo> predictedRoute;
    private volatile PredictedRouteIterator predictedRouteIterator;

    /**
     * A bad or missing config file fails here with IllegalArgumentException.
     */
    public VehicleLinksManager(String linksConfigPath, VisibilityCalculatorType visibilityCalculatorType) {
        this.vehicles = loadConfig(linksConfigPath);
        // The calculator is built after loading and receives the live map, so the config must be
        // loaded first.
        this.visibilityCalculator = visibilityCalculatorType.getCalculator(vehicles);
        this.lock = new ReentrantLock();
    }

    private static Map<Host, VehicleLinkInfo> loadConfig(String linksConfigPath) {
        // A host listed twice keeps only its last entry, since put replaces the earlier one.
        var vehicles = new ConcurrentHashMap<Host, VehicleLinkInfo>();
        try {
            JsonNode root = new ObjectMapper().readTree(new File(linksConfigPath));
            for (JsonNode node : root.get(VEHICLES_KEY)) {
                var parts = node.get(HOST_KEY).asText().split(HOST_DELIMITER);
                // The host must split into exactly an address and a port; an IPv6 literal, with
                // its colons, is rejected here.
                if (parts.length != 2) {
                    throw new IllegalArgumentException("Invalid host format: " + node.get(HOST_KEY).asText());
                }
                var host = new Host(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
                vehicles.put(host, new VehicleLinkInfo(host, node.get(MAX_COMM_DISTANCE_KEY).asDouble()));
            }
            return vehicles;
        } catch (Exception e) {
            // Every failure is rethrown as IllegalArgumentException carrying only the original
            // message: a missing file, a missing vehicles or max_comm_distance key (a null node),
            // or a bad port number.
            throw new IllegalArgumentException("Error parsing configuration file: " + e.getMessage());
        }
    }

    /**
     * Pairs every configured host with one simulated vehicle; the other vehicles stay unmapped.
     */
    public Map<String, Host> getVehicleToHostMapper(SimulationDataStore simulationDataStore) {
        // The host list is a copy of the configured keys.
        return VehicleToHostMapperUtils.mapHostsToVehicles(new ArrayList<>(vehicles.keySet()), simulationDataStore);
    }

    /**
     * Keeps the route this node's vehicle will follow, as timestamped lon/lat points.
     */
    public void deliverPredictedRoute(String vehicleId, List<RouteInfo> predictedRoute,
                                      PredictedRouteIterator predictedRouteIterator) {
        this.predictedVehicleId = vehicleId;
        this.predictedRoute = predictedRoute;
        this.predictedRouteIterator = predictedRouteIterator;
    }

    public String getPredictedVehicleId() {
        return predictedVehicleId;
    }

    public List<RouteInfo> getPredictedRoute() {
        return predictedRoute;
    }

    public PredictedRouteIterator getPredictedRouteIterator() {
        return predictedRouteIterator;
    }

    /**
     * The host must be a key from the config; otherwise a NullPointerException is thrown.
     */
    public void updatePosition(Host host, Vector2D position) {
        lock.lock();
        try {
            // The shared lock orders position writes with visibility checks, so a check runs
            // either wholly before or wholly after a given update.
            vehicles.get(host).setPosition(position);
        } finally {
            lock.unlock();
        }
    }

    public boolean canCommunicate(Host senderHost, Host receiverHost) {
        lock.lock();
        try {
            return visibilityCalculator.canCommunicate(senderHost, receiverHost);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Read-only view of the live map.
     */
    public Map<Host, VehicleLinkInfo> getVehicles() {
        // Callers cannot add or remove vehicles, but the entries are the live objects, so their
        // positions still change after the call.
        return Collections.unmodifiableMap(vehicles);
    }

    /**
     * The configured hosts host can currently reach (itself included).
     */
    public List<Host> computePossibleLinks(Host host) {
        List<Host> possibleLinks = new ArrayList<>();
        // Each pair takes the lock separately, so positions may change between checks; n
        // configured vehicles means n checks, and the result follows the map's iteration order.
        vehicles.keySet().forEach(h -> {
            if (canCommunicate(host, h)) {
                possibleLinks.add(h);
            }
        });
        return possibleLinks;
    }
}
