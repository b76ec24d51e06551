package pt.unl.fct.di.novasys.integration;

import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration representing different Adams-based algorithms.
 *
 * Adams methods are multi-step numerical methods used for solving ordinary differential equations (ODEs).
 * This enum includes two commonly used variants:
 * - Adams-Bashforth: An explicit method for predicting values based on previous steps.
 * - Adams-Moulton: An implicit method that improves accuracy by using both previous and predicted values.
 */
public enum AdamsAlgorithms {

    /** The Adams-Bashforth method identifier. */
    ADAMS_BASHFORTH("adams-bashforth"),

    /** The Adams-Moulton method identifier. */
    ADAMS_MOULTON("adams-moulton");

    /** A lookup map for quick identification of algorithms by their identifier. */
    private static final Map<String, AdamsAlgorithms> LOOKUP = new HashMap<>();

    /** A unique identifier for the algorithm. */
    private final String id;

    // Static initializer to populate the lookup map
    static {
        // Keys are the lowercase ids, which is why fromString lowercases its input. An id declared
        // with capitals could never be found.
        for (var type : values()) {
            LOOKUP.put(type.id, type);
        }
    }

    /**
     * Constructor for initializing an enum value with an identifier.
     *
     * @param identifier The string identifier for the algorithm.
     */
    AdamsAlgorithms(String identifier) {
        this.id = identifier;
    }

    /**
     * Returns the corresponding {@code AdamsAlgorithms} enum value based on a string identifier.
     * This allows for easy conversion from a configuration string to an enum.
     *
     * @param identifier The string representation of the Adams method.
     * @return The corresponding {@link AdamsAlgorithms} value, or {@code null} if no match is found.
     */
    public static AdamsAlgorithms fromString(String identifier) {
        // Matching ignores case, so "Adams-Moulton" gives ADAMS_MOULTON. Unknown names give null.
        // A null identifier throws NullPointerException.
        return LOOKUP.get(identifier.toLowerCase());
    }
}
