/*
 * Picks a position simulation by its lowercase text id and builds the matching implementation from
 * the given properties, links manager and host.
 */
package pt.unl.fct.di.novasys.links.manager.simulation;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import pt.unl.fct.di.novasys.links.manager.VehicleLinksManager;
import pt.unl.fct.di.novasys.network.data.Host;

public enum SimulationMode {
    DYNAMIC("dynamic"),
    MANUAL("manual");

    private final String id;

    SimulationMode(String id) {
        this.id = id;
    }

    // Lookup map from id to mode
    private static final Map<String, SimulationMode> LOOKUP = new HashMap<>();
    static {
        for (SimulationMode type : values()) {
            LOOKUP.put(type.id, type);
        }
    }

    /**
     * The input is lowercased first, so "Manual" and "MANUAL" both give MANUAL. An unknown id
     * returns null, and a null id throws NullPointerException.
     */
    public static SimulationMode fromString(String identifier) {
        return LOOKUP.get(identifier.toLowerCase());
    }


    public PositionSimulation getSimulation(Properties props, VehicleLinksManager vehicleLinksManager, Host host) {
        return switch (this) {
            case DYNAMIC -> new DynamicPositionSimulation(props, vehicleLinksManager, host);
            case MANUAL -> new ManualPositionSimulation(props, vehicleLinksManager, host);
        };
    }

}
