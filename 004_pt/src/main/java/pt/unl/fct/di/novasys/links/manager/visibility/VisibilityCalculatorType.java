/*
 * Names the visibility calculators by lowercase text id and builds the chosen one over a map from
 * host to vehicle link info.
 */
package pt.unl.fct.di.novasys.links.manager.visibility;

import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.links.manager.VehicleLinkInfo;
import pt.unl.fct.di.novasys.network.data.Host;

public enum VisibilityCalculatorType {
    SIMPLE("simple"),
    SIGNAL_AWARE("signal_aware");

    private final String id;

    VisibilityCalculatorType(String id) {
        this.id = id;
    }

    // Lookup map from id to calculator type
    private static final Map<String, VisibilityCalculatorType> LOOKUP = new HashMap<>();
    static {
        for (VisibilityCalculatorType type : values()) {
            LOOKUP.put(type.id, type);
        }
    }

    /**
     * The input is lowercased before lookup. An unknown id gives null, and a null id throws
     * NullPointerException.
     */
    public static VisibilityCalculatorType fromString(String identifier) {
        return LOOKUP.get(identifier.toLowerCase());
    }


    /**
     * Both calculators keep this map itself rather than a copy, so later changes to its entries
     * change their answers.
     */
    public IVisibilityCalculator getCalculator(Map<Host, VehicleLinkInfo> vehicles) {
        return switch (this) {
            case SIMPLE -> new SimpleVisibilityCalculator(vehicles);
            case SIGNAL_AWARE -> new SignalAwareVisibilityCalculator(vehicles);
        };
    }

}
