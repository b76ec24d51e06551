package pt.unl.fct.di.novasys.integration;

import org.hipparchus.ode.AbstractIntegrator;
import org.hipparchus.ode.nonstiff.AdamsBashforthIntegrator;
import org.hipparchus.ode.nonstiff.AdamsIntegrator;
import org.hipparchus.ode.nonstiff.AdamsMoultonIntegrator;

/**
 * Builds Hipparchus Adams integrators from a configuration string.
 */
public final class AdamsMethodsUtils {

    private AdamsMethodsUtils() {}

    private static boolean isValidIntegrator(String identifier) {
        return AdamsAlgorithms.fromString(identifier) != null;
    }

    /**
     * Creates an Adams-based numerical integrator based on the specified algorithm identifier.
     * If the identifier is invalid, the program prints an error message and exits.
     *
     * @param identifier The string identifier of the integrator (e.g., "adams-bashforth" or "adams-moulton").
     * @param numSteps The number of previous steps to be used in the Adams method.
     * @param minStep The minimum step size allowed for the integrator.
     * @param maxStep The maximum step size allowed for the integrator.
     * @param tolerances A 2D array where:
     *                   - tolerances[0] contains absolute error tolerances for each state dimension.
     *                   - tolerances[1] contains relative error tolerances for each state dimension.
     * @return An instance of {@code AbstractIntegrator} corresponding to the specified method.
     */
    public static AbstractIntegrator createIntegrator(String identifier, int numSteps, double minStep, double maxStep, double[][] tolerances) {
        AdamsAlgorithms algorithm = AdamsAlgorithms.fromString(identifier);
        // An unknown id ends the process with status 1, so the switch below only ever sees a known
        // value.
        if (algorithm == null) {
            System.err.println("Invalid Adams-based integrator: " + identifier);
            System.exit(1);
        }

        // The switch covers every constant, so adding a constant without a case fails to compile.
        // tolerances needs at least two rows: absolute first, relative second.
        AdamsIntegrator integrator = switch (algorithm) {
            case ADAMS_BASHFORTH ->
                new AdamsBashforthIntegrator(numSteps, minStep, maxStep, tolerances[0], tolerances[1]);

            case ADAMS_MOULTON ->
                new AdamsMoultonIntegrator(numSteps, minStep, maxStep, tolerances[0], tolerances[1]);
        };

        return integrator;
    }

}
