/*
 * Builds an Orekit DSST semi-analytical propagator from Keplerian elements given in a Properties
 * object and samples the spacecraft position on a fixed time grid. The constructor loads
 * geophysical data and forms a UTC start date. It then builds an EME2000 Keplerian orbit with
 * angles read in degrees, derives integrator tolerances, and wraps a Dormand-Prince 5(4)
 * integrator in a DSSTPropagator. The two sampling methods share that propagator and walk the same
 * grid from 0 to propagationDuration seconds. One writes CSV rows and the other returns positions.
 */
package pt.unl.fct.di.novasys.orbit_propagation;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.hipparchus.ode.ODEIntegrator;
import org.hipparchus.ode.nonstiff.DormandPrince54Integrator;
import org.hipparchus.ode.sampling.ODEStateInterpolator;
import org.orekit.frames.Frame;
import org.orekit.frames.FramesFactory;
import org.orekit.orbits.KeplerianOrbit;
import org.orekit.orbits.OrbitType;
import org.orekit.orbits.PositionAngleType;
import org.orekit.propagation.SpacecraftState;
import org.orekit.propagation.numerical.NumericalPropagator;
import org.orekit.propagation.semianalytical.dsst.DSSTPropagator;
import org.orekit.time.AbsoluteDate;
import org.orekit.time.TimeScalesFactory;

import pt.unl.fct.di.novasys.data.DirectoryDataLoader;

public class DSSTOrbitPropagation implements IOrbitPropagation{
    // Earth's standard gravitational parameter (m^3/s^2)
    private static final double MU = 3.986004415E14;
    /**
     * The keys without the dsst_ prefix are the same names CowellOrbitPropagation reads, so one
     * Properties object can configure both classes.
     */
    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";

    private static final String INITIAL_YEAR_PROP = "dsst_initial_year";
    private static final String INITIAL_YEAR_DEFAULT = "2025";
    private static final String INITIAL_MONTH_PROP = "dsst_initial_month";
    private static final String INITIAL_MONTH_DEFAULT = "1";
    private static final String INITIAL_DAY_PROP = "dsst_initial_day";
    private static final String INITIAL_DAY_DEFAULT = "1";
    private static final String INITIAL_HOUR_PROP = "dsst_initial_hour";
    private static final String INITIAL_HOUR_DEFAULT = "0";
    private static final String INITIAL_MINUTE_PROP = "dsst_initial_minute";
    private static final String INITIAL_MINUTE_DEFAULT = "0";
    private static final String INITIAL_SECOND_PROP = "dsst_initial_second";
    private static final String INITIAL_SECOND_DEFAULT = "0.0";
    private static final String SEMI_MAJOR_AXIS_PROP = "dsst_semi_major_axis";
    /**
     * The default elements are a = 7000 km, e = 0.01, inclination 45°, argument of perigee 30°,
     * RAAN 60° and true anomaly 0°. The angles are given in degrees and converted in the
     * constructor.
     */
    private static final String SEMI_MAJOR_AXIS_DEFAULT = "7000e3";
    private static final String ECCENTRICITY_PROP = "dsst_eccentricity";
    private static final String ECCENTRICITY_DEFAULT = "0.01";
    private static final String INCLINATION_PROP = "dsst_inclination";
    private static final String INCLINATION_DEFAULT = "45";
    private static final String OMEGA_PROP = "dsst_omega";
    private static final String OMEGA_DEFAULT = "30";
    private static final String RAAN_PROP = "dsst_raan";
    private static final String RAAN_DEFAULT = "60";
    private static final String ANOMALY_PROP = "dsst_anomaly";
    private static final String ANOMALY_DEFAULT = "0";
    private static final String ORBIT_RESULTS_PATH_PROP = "orbit_results_path";
    private static final String ORBIT_RESULTS_PATH_DEFAULT = "./orbit_data.csv";
    private static final String PROPAGATION_DURATION_PROP = "propagation_duration";
    private static final String PROPAGATION_DURATION_DEFAULT = "6000";

    private static final String PROPAGATION_TIME_STEP_PROP = "propagation_time_step";
    private static final String PROPAGATION_TIME_STEP_DEFAULT = "10";
    private static final String INTEGRATION_MIN_STEP_PROP = "dsst_integration_min_step";
    private static final String INTEGRATION_MIN_STEP_DEFAULT = "0.001";
    private static final String INTEGRATION_MAX_STEP_PROP = "dsst_integration_max_step";
    private static final String INTEGRATION_MAX_STEP_DEFAULT = "500.0";
    private static final String POSITION_TOLERANCE_PROP = "dsst_position_tolerance";
    /**
     * The min and max values bound the adaptive step in seconds. The position tolerance, in
     * metres, is turned into absolute and relative tolerance vectors in the constructor.
     */
    private static final String POSITION_TOLERANCE_DEFAULT = "1.0";


    private final Frame inertialFrame;
    private final AbsoluteDate initialDate;
    private final DSSTPropagator propagator;
    private final String orbitResultsPath;
    private final int propagationTimeStep;
    private final int propagationDuration;
    private final double minStep;
    private final double maxStep;
    private final double positionTolerance;



    /**
     * Every value goes through Integer.parseInt or Double.parseDouble, so a malformed property
     * throws NumberFormatException and no object is built.
     */
    public DSSTOrbitPropagation(Properties props){
        // Load geophysical data
        DirectoryDataLoader dataLoader = new DirectoryDataLoader(props.getProperty(GEOPHYSICAL_DATA_PATH_PROP, GEOPHYSICAL_DATA_PATH_DEFAULT));
        // This runs before the Orekit lookups below that read data files, such as the UTC time
        // scale.
        dataLoader.loadData();

        this.inertialFrame = FramesFactory.getEME2000();

        // Initial orbit parameters
        int initialYear = Integer.parseInt(props.getProperty(INITIAL_YEAR_PROP, INITIAL_YEAR_DEFAULT));
        int initialMonth = Integer.parseInt(props.getProperty(INITIAL_MONTH_PROP, INITIAL_MONTH_DEFAULT));
        int initialDay = Integer.parseInt(props.getProperty(INITIAL_DAY_PROP, INITIAL_DAY_DEFAULT));
        int initialHour = Integer.parseInt(props.getProperty(INITIAL_HOUR_PROP, INITIAL_HOUR_DEFAULT));
        int initialMinute = Integer.parseInt(props.getProperty(INITIAL_MINUTE_PROP, INITIAL_MINUTE_DEFAULT));
        double initialSecond = Double.parseDouble(props.getProperty(INITIAL_SECOND_PROP, INITIAL_SECOND_DEFAULT));
        this.initialDate = new AbsoluteDate(
            initialYear,
            initialMonth,
            initialDay,
            initialHour,
            initialMinute,
            initialSecond,
            TimeScalesFactory.getUTC()
        );

        double semiMajorAxis = Double.parseDouble(props.getProperty(SEMI_MAJOR_AXIS_PROP, SEMI_MAJOR_AXIS_DEFAULT)); // Semi-major axis (m)
        double eccentricity = Double.parseDouble(props.getProperty(ECCENTRICITY_PROP, ECCENTRICITY_DEFAULT)); // Eccentricity
        // For example, the default inclination of 45° becomes about 0.785 rad.
        double inclination = Math.toRadians(Double.parseDouble(props.getProperty(INCLINATION_PROP, INCLINATION_DEFAULT))); // Inclination (rad)
        double omega = Math.toRadians(Double.parseDouble(props.getProperty(OMEGA_PROP, OMEGA_DEFAULT))); // Argument of perigee (rad)
        double raan = Math.toRadians(Double.parseDouble(props.getProperty(RAAN_PROP, RAAN_DEFAULT))); // Right ascension of ascending node (rad)
        double anomaly = Math.toRadians(Double.parseDouble(props.getProperty(ANOMALY_PROP, ANOMALY_DEFAULT))); // True anomaly (rad)

        // Create initial orbit
        KeplerianOrbit initialOrbit = new KeplerianOrbit(semiMajorAxis, eccentricity, inclination, omega, raan, anomaly, PositionAngleType.TRUE, inertialFrame, initialDate, MU);
        
        // Integration parameters
        minStep = Double.parseDouble(props.getProperty(INTEGRATION_MIN_STEP_PROP, INTEGRATION_MIN_STEP_DEFAULT));
        maxStep = Double.parseDouble(props.getProperty(INTEGRATION_MAX_STEP_PROP, INTEGRATION_MAX_STEP_DEFAULT));
        positionTolerance = Double.parseDouble(props.getProperty(POSITION_TOLERANCE_PROP, POSITION_TOLERANCE_DEFAULT));
        // Element [0] holds the absolute tolerances and element [1] the relative ones. They are
        // sized from the initial orbit for the configured position error in metres.
        double[][] tolerances = NumericalPropagator.tolerances(positionTolerance, initialOrbit, OrbitType.CARTESIAN);

        // Define integrator (adaptive step size for accuracy)
        final ODEIntegrator integrator = new DormandPrince54Integrator(minStep, maxStep, tolerances[0], tolerances[1]);

        // Define propagator (DSST: semi-analytical propagation), with a no-op step handler on the integrator
        integrator.addStepHandler((ODEStateInterpolator odeStateInterpolator) -> {});
        // The propagator takes ownership of the integrator configured above, including its step
        // bounds, tolerances and step handler.
        this.propagator = new DSSTPropagator(integrator);
        propagator.setInitialState(new SpacecraftState(initialOrbit));  // Set initial orbit

        this.orbitResultsPath = props.getProperty(ORBIT_RESULTS_PATH_PROP, ORBIT_RESULTS_PATH_DEFAULT);
        this.propagationDuration = Integer.parseInt(props.getProperty(PROPAGATION_DURATION_PROP, PROPAGATION_DURATION_DEFAULT));
        // The step must be positive for the sampling loops to end.
        this.propagationTimeStep = Integer.parseInt(props.getProperty(PROPAGATION_TIME_STEP_PROP, PROPAGATION_TIME_STEP_DEFAULT));
    }

    @Override
    public void propagateOrbitToFile() {
        // Truncates and rewrites the file on each call. An IOException is rethrown as an
        // UncheckedIOException, which may leave a partial file.
        try (FileWriter fileWriter = new FileWriter(orbitResultsPath)) {
            fileWriter.write("Time,X,Y,Z\n");
            // With the defaults, t runs 0, 10, ..., 6000, which gives 601 rows after the header. A
            // duration that is not a multiple of the step ends at the last multiple below it.
            for(int t = 0; t <= propagationDuration; t+=propagationTimeStep){
                AbsoluteDate currentDate = initialDate.shiftedBy(t);
                // Each call targets initialDate plus t seconds as an absolute date, so rows are
                // independent of the order in which they were reached.
                SpacecraftState state = propagator.propagate(currentDate);
                double x = state.getPVCoordinates().getPosition().getX();
                double y = state.getPVCoordinates().getPosition().getY();
                double z = state.getPVCoordinates().getPosition().getZ();
                fileWriter.write(t + "," + x + "," + y + "," + z + "\n");
            }
            System.out.println("Orbit data saved to '" + orbitResultsPath + "' successfully!");
        } catch (IOException e) {
            // The message names the target path, so a failure can be traced to the configured
            // orbit_results_path.
            throw new UncheckedIOException("Failed to write orbit data to '" + orbitResultsPath + "'", e);
        }
    }

    @Override
    public List<Vector3D> propagateOrbit() {
        List<Vector3D> orbitData = new ArrayList<>();
        // Element i of the list is the position at t = i × propagationTimeStep seconds, matching
        // the rows written by propagateOrbitToFile.
        for(int t = 0; t <= propagationDuration; t+=propagationTimeStep){
            AbsoluteDate currentDate = initialDate.shiftedBy(t);
            SpacecraftState state = propagator.propagate(currentDate);
            // The position is expressed in EME2000, the frame of the initial orbit, in metres.
            orbitData.add(state.getPVCoordinates().getPosition());
        }
        return orbitData;
    }
}
