/*
 * Maps a configuration string to one of two simulation kinds and builds the matching
 * OrbitPropagationSimulation for a given manager.
 */
package pt.unl.fct.di.novasys.links.manager.simulation;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import pt.unl.fct.di.novasys.links.manager.SatelliteLinksManager;

public enum SimulationMode {
    DYNAMIC("dynamic"),
    MANUAL("manual");

    private static final Map<String, SimulationMode> LOOKUP = new HashMap<>();

    static {
        for (SimulationMode type : SimulationMode.values()) {
            LOOKUP.put(type.id, type);
        }
    }

    private final String id;

    SimulationMode(String id) {
        this.id = id;
    }

    /**
     * Lowercases before lookup, so "Manual" and "MANUAL" both give MANUAL; an unknown string
     * returns null and a null one throws NullPointerException.
     */
    public static SimulationMode fromString(String identifier) {
        return LOOKUP.get(identifier.toLowerCase());
    }

    /**
     * DYNAMIC starts its Quartz scheduler during this call; MANUAL only creates its executor and
     * maps.
     */
    public OrbitPropagationSimulation getSimulation(Properties props, SatelliteLinksManager satelliteLinksManager) {
        OrbitPropagationSimulation simulation;
        switch (this) {
            case DYNAMIC -> {
                simulation = new DynamicOrbitPropagationSimulation(props, satelliteLinksManager);
            }
            case MANUAL -> {
                simulation = new ManualOrbitPropagationSimulation(props, satelliteLinksManager);
            }
            default -> throw new MatchException(null, null);
        }
        return simulation;
    }
}
