package pt.unl.fct.di.novasys.integration;

import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration of various Runge-Kutta numerical integration algorithms.
 * This enum provides a set of standard Runge-Kutta methods used for solving ordinary
 * differential equations (ODEs). Each algorithm is associated with a unique identifier
 * that can be used to map configuration values to specific implementations.
 *
 */
public enum RungeKuttaAlgorithms {

    /** The classical fourth-order Runge-Kutta (RK4) method. */
    RK4("rk4"),

    /** The three-eighths rule variation of the Runge-Kutta method. */
    RK38("rk38"),

    /** The fifth-order Dormand-Prince (DP54) method, commonly used in adaptive step-size solvers. */
    DP54("dp54"),

    /** The eighth-order Dormand-Prince (DP853) method, designed for high-accuracy solutions. */
    DP853("dp853"),

    /** The fifth-order Higham-Hall variation of Runge-Kutta. */
    HH54("hh54"),

    /** The Euler method, the simplest explicit Runge-Kutta approach. */
    EULER("euler"),

    /** The Gill’s modification of the fourth-order Runge-Kutta method. */
    GILL("gill"),

    /** The midpoint method, which approximates the solution using an intermediate midpoint value. */
    MIDPOINT("midpoint"),

    /** Luther’s variant of the Runge-Kutta method. */
    LUTHER("luther");

    /** Lookup map for quick retrieval of enum values by identifier. */
    private static final Map<String, RungeKuttaAlgorithms> LOOKUP = new HashMap<>();

    /** The unique identifier for each algorithm. */
    private final String id;

    static {
        // Populate the lookup map for fast enum retrieval from string identifiers
        for (var type : RungeKuttaAlgorithms.values()) {
            // Keys are the lowercase ids, which is why fromString lowercases its input. An id
            // declared with capitals could never be found.
            LOOKUP.put(type.id, type);
        }
    }

    /**
     * Constructor for initializing an enum value with an identifier.
     * @param identifier The unique string identifier for the algorithm.
     */
    RungeKuttaAlgorithms(String identifier) {
        this.id = identifier;
    }

    /**
     * Retrieves an {@code RungeKuttaAlgorithms} enum value from a given string identifier.
     * The lookup is case-insensitive and may return {@code null} if no match is found.
     * @param identifier The string representation of the Runge-Kutta algorithm.
     * @return The corresponding {@code RungeKuttaAlgorithms} value, or {@code null} if no match exists.
     */
    public static RungeKuttaAlgorithms fromString(String identifier) {
        // Matching ignores case, so "DP853" and "dp853" both give DP853. Unknown names give null.
        // A null identifier throws NullPointerException.
        return LOOKUP.get(identifier.toLowerCase());
    }

}
