package pt.unl.fct.di.novasys.integration;

import java.util.Properties;

import org.hipparchus.ode.nonstiff.GraggBulirschStoerIntegrator;

/**
 * A utility class for creating an instance of the Gragg-Bulirsch-Stoer integrator
 * with custom parameters loaded from a properties file. This class provides a
 * flexible way to configure the integrator by allowing users to specify parameters
 * such as step size control, interpolation settings, order control, and stability checks.
 *
 * The class retrieves these parameters from a {@link Properties} object and applies them
 * to the integrator instance. If specific parameters are not provided, default values are used.
 *
 */
public final class GraggBulirschStoerUtils {

    /**
     * Property key and default value for the first step size control factor.
     * This factor determines how the integration step size is adjusted.
     */
    private static final String STEP_SIZE_CONTROL1_PROP = "gbs_step_size_control1";
    /**
     * Defaults are strings so they go straight into getProperty and pass through the same parsing
     * as configured values. They equal the integrator's own defaults, so an empty configuration
     * behaves like an unconfigured integrator.
     */
    private static final String STEP_SIZE_CONTROL1_DEFAULT  = "0.65";

    /**
     * Property key and default value for the second step size control factor.
     * This factor helps refine step size adjustments.
     */
    private static final String STEP_SIZE_CONTROL2_PROP = "gbs_step_size_control2";
    private static final String STEP_SIZE_CONTROL2_DEFAULT  = "0.94";

    /**
     * Property key and default value for the third step size control factor.
     * This controls step size stability and reduction conditions.
     */
    private static final String STEP_SIZE_CONTROL3_PROP = "gbs_step_size_control3";
    private static final String STEP_SIZE_CONTROL3_DEFAULT  = "0.02";

    /**
     * Property key and default value for the fourth step size control factor.
     * Similar to control factor 3, this helps stabilize step size selection.
     */
    private static final String STEP_SIZE_CONTROL4_PROP = "gbs_step_size_control4";
    private static final String STEP_SIZE_CONTROL4_DEFAULT  = "4.0";

    /**
     * Property key and default value controlling whether interpolation error should be used.
     * If enabled, the integrator incorporates interpolation errors into the error estimation.
     */
    private static final String USE_INTERPOLATION_ERROR_PROP = "gbs_use_interpolation_error";
    private static final String USE_INTERPOLATION_ERROR_DEFAULT  = "true";

    /**
     * Property key and default value for the interpolation order.
     */
    private static final String INTERPOLATION_ORDER_PROP = "gbs_interpolation_order";
    private static final String INTERPOLATION_ORDER_DEFAULT  = "4";

    /**
     * Property key and default value for the maximum order allowed by the integrator.
     * Higher orders provide better accuracy but require more computation.
     */
    private static final String MAX_ORDER_PROP = "gbs_max_order";
    private static final String MAX_ORDER_DEFAULT  = "18";

    /**
     * Property key and default value for the first order control factor.
     * Helps in dynamically adjusting the used order during integration.
     */
    private static final String ORDER_CONTROL1_PROP = "gbs_order_control1";
    private static final String ORDER_CONTROL1_DEFAULT  = "0.8";

    /**
     * Property key and default value for the second order control factor.
     * Helps refine the order selection dynamically.
     */
    private static final String ORDER_CONTROL2_PROP = "gbs_order_control2";
    private static final String ORDER_CONTROL2_DEFAULT  = "0.9";

    /**
     * Property key and default value for enabling stability checks.
     * If enabled, the integrator performs stability checks based on the other control factors.
     */
    private static final String PERFORM_STABILITY_CHECK_PROP = "gbs_perform_stability_check";
    private static final String PERFORM_STABILITY_CHECK_DEFAULT  = "true";

    /**
     * Property key and default value for the maximum number of iterations allowed for stability checks.
     */
    private static final String MAX_NUM_ITERATION_PROP = "gbs_max_num_iter";
    private static final String MAX_NUM_ITERATION_DEFAULT  = "2";

    /**
     * Property key and default value for the maximum number of stability checks.
     */
    private static final String MAX_NUM_CHECKS_PROP = "gbs_max_num_checks";
    private static final String MAX_NUM_CHECKS_DEFAULT  = "1";

    /**
     * Property key and default value for the step size reduction factor.
     * When instability is detected, the step size is reduced by this factor.
     */
    private static final String STEP_SIZE_REDUCTION_FACTOR_PROP = "gbs_step_size_reduction_factor";
    private static final String STEP_SIZE_REDUCTION_FACTOR_DEFAULT  = "0.5";

    // Private constructor to prevent instantiation
    private GraggBulirschStoerUtils() {}

    /**
     * Creates a {@code GraggBulirschStoerIntegrator} instance configured with parameters
     * from the provided properties file. If parameters are missing, default values are applied.
     *
     * @param props      Properties file containing user-defined integrator settings.
     * @param minStep    Minimum allowable step size.
     * @param maxStep    Maximum allowable step size.
     * @param tolerances A 2D array containing:
     *                   - tolerances[0]: Absolute error tolerances for each state variable.
     *                   - tolerances[1]: Relative error tolerances for each state variable.
     * @return A configured {@code GraggBulirschStoerIntegrator} instance.
     */
    public static GraggBulirschStoerIntegrator createIntegrator(Properties props, double minStep, double maxStep, double[][] tolerances) {

        // Retrieve properties from the provided file or use default values
        double stepSizeControl1 = Double.parseDouble(props.getProperty(STEP_SIZE_CONTROL1_PROP, STEP_SIZE_CONTROL1_DEFAULT));
        // Each key falls back to its default only when absent. A key that is present but blank or
        // malformed throws NumberFormatException instead of using the default. Double.parseDouble
        // ignores surrounding spaces and accepts forms like "2e-2".
        double stepSizeControl2 = Double.parseDouble(props.getProperty(STEP_SIZE_CONTROL2_PROP, STEP_SIZE_CONTROL2_DEFAULT));
        double stepSizeControl3 = Double.parseDouble(props.getProperty(STEP_SIZE_CONTROL3_PROP, STEP_SIZE_CONTROL3_DEFAULT));
        double stepSizeControl4 = Double.parseDouble(props.getProperty(STEP_SIZE_CONTROL4_PROP, STEP_SIZE_CONTROL4_DEFAULT));
        // Boolean.parseBoolean never throws. Only "true", in any case, gives true, so "yes", "1"
        // or a typo quietly turn interpolation error off.
        boolean useInterpolationError = Boolean.parseBoolean(props.getProperty(USE_INTERPOLATION_ERROR_PROP, USE_INTERPOLATION_ERROR_DEFAULT));
        // Integer.parseInt does not trim and rejects decimals, so "4 " or "4.0" throws where the
        // double keys would accept them. The same holds for the other int keys.
        int interpolationOrder = Integer.parseInt(props.getProperty(INTERPOLATION_ORDER_PROP, INTERPOLATION_ORDER_DEFAULT));
        int maxOrder = Integer.parseInt(props.getProperty(MAX_ORDER_PROP, MAX_ORDER_DEFAULT));
        double orderControl1 = Double.parseDouble(props.getProperty(ORDER_CONTROL1_PROP, ORDER_CONTROL1_DEFAULT));
        double orderControl2 = Double.parseDouble(props.getProperty(ORDER_CONTROL2_PROP, ORDER_CONTROL2_DEFAULT));
        // Same boolean rule: a misspelt value disables the stability check without any error.
        boolean performStabilityCheck = Boolean.parseBoolean(props.getProperty(PERFORM_STABILITY_CHECK_PROP, PERFORM_STABILITY_CHECK_DEFAULT));
        int maxNumIter = Integer.parseInt(props.getProperty(MAX_NUM_ITERATION_PROP, MAX_NUM_ITERATION_DEFAULT));
        int maxNumChecks = Integer.parseInt(props.getProperty(MAX_NUM_CHECKS_PROP, MAX_NUM_CHECKS_DEFAULT));
        double stepSizeReductionFactor = Double.parseDouble(props.getProperty(STEP_SIZE_REDUCTION_FACTOR_PROP, STEP_SIZE_REDUCTION_FACTOR_DEFAULT));

        // Create integrator instance
        GraggBulirschStoerIntegrator integrator = new GraggBulirschStoerIntegrator(minStep, maxStep, tolerances[0], tolerances[1]);

        // Apply the configured parameters
        integrator.setControlFactors(stepSizeControl1, stepSizeControl2, stepSizeControl3, stepSizeControl4);
        // These setters run after construction, so they replace the integrator's built-in
        // settings. The tolerance rows were already bound above and must each hold one entry per
        // state variable.
        integrator.setInterpolationControl(useInterpolationError, interpolationOrder);
        integrator.setOrderControl(maxOrder, orderControl1, orderControl2);
        // With the default reduction factor, a failed check halves the step, for example 60 s to
        // 30 s.
        integrator.setStabilityCheck(performStabilityCheck, maxNumIter, maxNumChecks, stepSizeReductionFactor);

        return integrator;
    }

}
