package pt.unl.fct.di.novasys.integration;

import org.hipparchus.ode.AbstractIntegrator;
import org.hipparchus.ode.nonstiff.ClassicalRungeKuttaIntegrator;
import org.hipparchus.ode.nonstiff.DormandPrince54Integrator;
import org.hipparchus.ode.nonstiff.DormandPrince853Integrator;
import org.hipparchus.ode.nonstiff.EulerIntegrator;
import org.hipparchus.ode.nonstiff.GillIntegrator;
import org.hipparchus.ode.nonstiff.HighamHall54Integrator;
import org.hipparchus.ode.nonstiff.LutherIntegrator;
import org.hipparchus.ode.nonstiff.MidpointIntegrator;
import org.hipparchus.ode.nonstiff.ThreeEighthesIntegrator;

/**
 * Builds Hipparchus Runge-Kutta integrators from a configuration string.
 */
public final class RungeKuttaMethodsUtils {

    private RungeKuttaMethodsUtils() {}

    private static boolean isValidIntegrator(String identifier) {
        return RungeKuttaAlgorithms.fromString(identifier) != null;
    }

    /**
     * Creates a Runge-Kutta integrator based on the specified algorithm identifier.
     * If the identifier is invalid, the program prints an error message and exits.
     *
     * @param identifier The string identifier of the integrator (e.g., "rk4", "dp54", "euler").
     * @param minStep The minimum step size allowed for the integrator.
     * @param maxStep The maximum step size allowed for the integrator.
     * @param tolerances A 2D array where:
     *                   - tolerances[0] contains absolute error tolerances for each state dimension.
     *                   - tolerances[1] contains relative error tolerances for each state dimension.
     * @return An instance of {@code AbstractIntegrator} corresponding to the specified method.
     */
    public static AbstractIntegrator createIntegrator(String identifier, double minStep, double maxStep, double[][] tolerances) {
        RungeKuttaAlgorithms algorithm = RungeKuttaAlgorithms.fromString(identifier);
        // An unknown id ends the process with status 1, so the switch below only ever sees a known
        // value.
        if (algorithm == null) {
            System.err.println("Invalid Runge-Kutta integrator: " + identifier);
            System.exit(1);
        }

        // The switch covers every constant, so a new constant without a case fails to compile.
        AbstractIntegrator integrator = switch (algorithm) {
            // Fixed-step methods receive only minStep, used as their one step size, and never see
            // maxStep or tolerances. For example, RK4 with minStep 60 always steps 60.
            case RK4 -> new ClassicalRungeKuttaIntegrator(minStep);
            case RK38 -> new ThreeEighthesIntegrator(minStep);
            // Only the three adaptive methods read tolerances, which then need two rows: absolute
            // first, relative second.
            case DP54 -> new DormandPrince54Integrator(minStep, maxStep, tolerances[0], tolerances[1]);
            case DP853 -> new DormandPrince853Integrator(minStep, maxStep, tolerances[0], tolerances[1]);
            case HH54 -> new HighamHall54Integrator(minStep, maxStep, tolerances[0], tolerances[1]);
            case EULER -> new EulerIntegrator(minStep);
            case GILL -> new GillIntegrator(minStep);
            case MIDPOINT -> new MidpointIntegrator(minStep);
            case LUTHER -> new LutherIntegrator(minStep);
        };

        return integrator;
    }

}
