/*
 * Sets up an Orekit numerical orbit propagator from a Properties object and samples the
 * satellite's position on a fixed time grid. The constructor reads every setting, falling back to
 * a string default for each. It builds a Cartesian initial orbit in EME2000 at a UTC epoch. It
 * then attaches an integrator and gravity, drag, Sun and Moon attraction and solar radiation
 * pressure models to one NumericalPropagator. Both sampling methods walk t from 0 to the
 * configured duration in steps of the configured size and ask that shared propagator for the state
 * at initialDate + t. One streams the positions to a CSV file and the other returns them as a
 * list.
 */
package pt.unl.fct.di.novasys.orbit_propagation;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.hipparchus.ode.AbstractIntegrator;
import org.orekit.bodies.CelestialBody;
import org.orekit.bodies.CelestialBodyFactory;
import org.orekit.bodies.OneAxisEllipsoid;
import org.orekit.data.DataContext;
import org.orekit.data.DataProvidersManager;
import org.orekit.forces.drag.DragForce;
import org.orekit.forces.drag.IsotropicDrag;
import org.orekit.forces.gravity.HolmesFeatherstoneAttractionModel;
import org.orekit.forces.gravity.ThirdBodyAttraction;
import org.orekit.forces.gravity.potential.GravityFieldFactory;
import org.orekit.forces.gravity.potential.NormalizedSphericalHarmonicsProvider;
import org.orekit.forces.radiation.IsotropicRadiationSingleCoefficient;
import org.orekit.forces.radiation.SolarRadiationPressure;
import org.orekit.frames.Frame;
import org.orekit.frames.FramesFactory;
import org.orekit.models.earth.atmosphere.NRLMSISE00;
import org.orekit.models.earth.atmosphere.data.MarshallSolarActivityFutureEstimation;
import org.orekit.models.earth.atmosphere.data.MarshallSolarActivityFutureEstimationLoader;
import org.orekit.orbits.CartesianOrbit;
import org.orekit.orbits.Orbit;
import org.orekit.orbits.OrbitType;
import org.orekit.propagation.SpacecraftState;
import org.orekit.propagation.numerical.NumericalPropagator;
import org.orekit.time.AbsoluteDate;
import org.orekit.time.TimeScalesFactory;
import org.orekit.utils.Constants;
import org.orekit.utils.IERSConventions;
import org.orekit.utils.PVCoordinates;

import pt.unl.fct.di.novasys.data.DirectoryDataLoader;
import pt.unl.fct.di.novasys.integration.RungeKuttaMethodsUtils;

public class RungeKuttaOrbitPropagation implements IOrbitPropagation {
    /**
     * Each *_PROP key is looked up in the Properties passed to the constructor, and the paired
     * *_DEFAULT string is used when the key is absent. Defaults go through the same
     * Integer.parseInt or Double.parseDouble calls as user values, so a non-numeric user value
     * throws NumberFormatException from the constructor.
     */
    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";

    private static final String INTEGRATION_ALGORITHM_PROP = "rk_algorithm";
    private static final String INTEGRATION_ALGORITHM_DEFAULT = "DP853";

    private static final String INITIAL_YEAR_PROP = "rk_initial_year";
    private static final String INITIAL_YEAR_DEFAULT = "2025";

    private static final String INITIAL_MONTH_PROP = "rk_initial_month";
    private static final String INITIAL_MONTH_DEFAULT = "1";

    private static final String INITIAL_DAY_PROP = "rk_initial_day";
    private static final String INITIAL_DAY_DEFAULT = "1";

    private static final String INITIAL_HOUR_PROP = "rk_initial_hour";
    private static final String INITIAL_HOUR_DEFAULT = "0";

    private static final String INITIAL_MINUTE_PROP = "rk_initial_minute";
    private static final String INITIAL_MINUTE_DEFAULT = "0";

    private static final String INITIAL_SECOND_PROP = "rk_initial_second";
    private static final String INITIAL_SECOND_DEFAULT = "0.0";

    private static final String ORBIT_RESULTS_PATH_PROP = "orbit_results_path";
    private static final String ORBIT_RESULTS_PATH_DEFAULT = "./orbit_data.csv";

    private static final String PROPAGATION_DURATION_PROP = "propagation_duration";
    private static final String PROPAGATION_DURATION_DEFAULT = "6000";

    private static final String INITIAL_POSITION_X_PROP = "rk_initial_position_x";
    private static final String INITIAL_POSITION_X_DEFAULT = "7000e3";

    private static final String INITIAL_POSITION_Y_PROP = "rk_initial_position_y";
    private static final String INITIAL_POSITION_Y_DEFAULT = "0";

    private static final String INITIAL_POSITION_Z_PROP = "rk_initial_position_z";
    private static final String INITIAL_POSITION_Z_DEFAULT = "0";

    private static final String INITIAL_VELOCITY_X_PROP = "rk_initial_velocity_x";
    private static final String INITIAL_VELOCITY_X_DEFAULT = "0";

    private static final String INITIAL_VELOCITY_Y_PROP = "rk_initial_velocity_y";
    private static final String INITIAL_VELOCITY_Y_DEFAULT = "7.5e3";

    private static final String INITIAL_VELOCITY_Z_PROP = "rk_initial_velocity_z";
    private static final String INITIAL_VELOCITY_Z_DEFAULT = "0";

    private static final String PROPAGATION_TIME_STEP_PROP = "propagation_time_step";
    private static final String PROPAGATION_TIME_STEP_DEFAULT = "10";

    private static final String INTEGRATION_MIN_STEP_PROP = "rk_integration_min_step";
    private static final String INTEGRATION_MIN_STEP_DEFAULT = "0.001";

    private static final String INTEGRATION_MAX_STEP_PROP = "rk_integration_max_step";
    private static final String INTEGRATION_MAX_STEP_DEFAULT = "500.0";

    private static final String POSITION_TOLERANCE_PROP = "rk_position_tolerance";
    private static final String POSITION_TOLERANCE_DEFAULT = "1.0";

    private static final String GRAVITY_FIELD_DEGREE_PROP = "rk_gravity_field_degree";
    private static final String GRAVITY_FIELD_DEGREE_DEFAULT = "20";

    private static final String GRAVITY_FIELD_ORDER_PROP = "rk_gravity_field_order";
    private static final String GRAVITY_FIELD_ORDER_DEFAULT = "20";

    private static final String DRAG_COEFF_PROP = "rk_drag_coeff";
    private static final String DRAG_COEFF_DEFAULT = "2.2";

    private static final String CROSS_SECTION_DRAG_PROP = "rk_cross_section_drag";
    private static final String CROSS_SECTION_DRAG_DEFAULT = "10.0";

    private static final String CROSS_SECTION_RADIATION_PROP = "rk_cross_section_radiation";
    private static final String CROSS_SECTION_RADIATION_DEFAULT = "20.0";

    private static final String RADIATION_REFLECTIVITY_PROP = "rk_radiation_reflectivity";
    private static final String RADIATION_REFLECTIVITY_DEFAULT = "1.3";

    /**
     * EME2000 frame in which the initial orbit is defined; propagated states, and so every sampled
     * position, are expressed in it.
     */
    private final Frame inertialFrame;
    private final AbsoluteDate initialDate;
    /**
     * Single propagator shared by propagateOrbitToFile and propagateOrbit, fully configured in the
     * constructor.
     */
    private final NumericalPropagator propagator;

    private final String orbitResultsPath;
    /**
     * Sampling interval and total span, in seconds because they are passed to
     * AbsoluteDate.shiftedBy; they are parsed as int, so a value such as 2.5 throws
     * NumberFormatException.
     */
    private final int propagationTimeStep;
    private final int propagationDuration;

    private final Orbit initialOrbit;

    private final double minStep;
    private final double maxStep;
    private final double positionTolerance;
    private final int gravityFieldDegree;
    private final int gravityFieldOrder;

    private final double dragCoeff;
    private final double crossSectionDrag;
    private final double crossSectionRadiation;
    private final double radiationReflectivity;

    /**
     * Order matters here: geophysical data is loaded first, the date exists before the orbit, and
     * the orbit exists before the tolerances and the initial state, because each later step takes
     * the earlier object as an argument.
     */
    public RungeKuttaOrbitPropagation(Properties props) {
        // Runs before any frame, time-scale, gravity-field or celestial-body lookup below, since
        // those need the geophysical data read from the configured directory.
        new DirectoryDataLoader(props.getProperty(GEOPHYSICAL_DATA_PATH_PROP, GEOPHYSICAL_DATA_PATH_DEFAULT)).loadData();
        inertialFrame = FramesFactory.getEME2000();

        String integrationAlgorithm = props.getProperty(INTEGRATION_ALGORITHM_PROP, INTEGRATION_ALGORITHM_DEFAULT);

        int initialYear = Integer.parseInt(props.getProperty(INITIAL_YEAR_PROP, INITIAL_YEAR_DEFAULT));
        int initialMonth = Integer.parseInt(props.getProperty(INITIAL_MONTH_PROP, INITIAL_MONTH_DEFAULT));
        int initialDay = Integer.parseInt(props.getProperty(INITIAL_DAY_PROP, INITIAL_DAY_DEFAULT));
        int initialHour = Integer.parseInt(props.getProperty(INITIAL_HOUR_PROP, INITIAL_HOUR_DEFAULT));
        int initialMinute = Integer.parseInt(props.getProperty(INITIAL_MINUTE_PROP, INITIAL_MINUTE_DEFAULT));
        double initialSecond = Double.parseDouble(props.getProperty(INITIAL_SECOND_PROP, INITIAL_SECOND_DEFAULT));

        // The parsed components are combined in UTC, and every sample time t is an offset in
        // seconds from this epoch; out-of-range components such as month 13 make the AbsoluteDate
        // constructor throw.
        this.initialDate = new AbsoluteDate(initialYear, initialMonth, initialDay, initialHour, initialMinute, initialSecond, TimeScalesFactory.getUTC());

        double initialPositionX = Double.parseDouble(props.getProperty(INITIAL_POSITION_X_PROP, INITIAL_POSITION_X_DEFAULT));
        double initialPositionY = Double.parseDouble(props.getProperty(INITIAL_POSITION_Y_PROP, INITIAL_POSITION_Y_DEFAULT));
        double initialPositionZ = Double.parseDouble(props.getProperty(INITIAL_POSITION_Z_PROP, INITIAL_POSITION_Z_DEFAULT));

        Vector3D initialPosition = new Vector3D(initialPositionX, initialPositionY, initialPositionZ);

        double initialVelocityX = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_X_PROP, INITIAL_VELOCITY_X_DEFAULT));
        double initialVelocityY = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_Y_PROP, INITIAL_VELOCITY_Y_DEFAULT));
        double initialVelocityZ = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_Z_PROP, INITIAL_VELOCITY_Z_DEFAULT));

        Vector3D initialVelocity = new Vector3D(initialVelocityX, initialVelocityY, initialVelocityZ);

        // Position and velocity are in metres and metres per second in EME2000, with Earth's GM as
        // the central attraction. With the defaults, r = 7000 km on the x axis and v = 7.5 km/s
        // along y, which is slightly below the circular speed sqrt(GM/r) ≈ 7.55 km/s. The orbit
        // therefore starts in the equatorial plane at its farthest point.
        this.initialOrbit = new CartesianOrbit(new PVCoordinates(initialPosition, initialVelocity), inertialFrame, initialDate, CelestialBodyFactory.getEarth().getGM());

        this.minStep = Double.parseDouble(props.getProperty(INTEGRATION_MIN_STEP_PROP, INTEGRATION_MIN_STEP_DEFAULT));
        this.maxStep = Double.parseDouble(props.getProperty(INTEGRATION_MAX_STEP_PROP, INTEGRATION_MAX_STEP_DEFAULT));
        this.positionTolerance = Double.parseDouble(props.getProperty(POSITION_TOLERANCE_PROP, POSITION_TOLERANCE_DEFAULT));
        // Turns the single position tolerance (default 1.0 m) into the absolute and relative
        // tolerance arrays the integrator needs, scaled to initialOrbit's Cartesian state. This
        // matches the CARTESIAN type later set on the propagator.
        double[][] tolerances = NumericalPropagator.tolerances(positionTolerance, initialOrbit, OrbitType.CARTESIAN);

        this.gravityFieldDegree = Integer.parseInt(props.getProperty(GRAVITY_FIELD_DEGREE_PROP, GRAVITY_FIELD_DEGREE_DEFAULT));
        this.gravityFieldOrder = Integer.parseInt(props.getProperty(GRAVITY_FIELD_ORDER_PROP, GRAVITY_FIELD_ORDER_DEFAULT));
        // Spherical-harmonics Earth field truncated at the configured degree and order, 20 by 20
        // by default.
        NormalizedSphericalHarmonicsProvider gravityField = GravityFieldFactory.getNormalizedProvider(gravityFieldDegree, gravityFieldOrder);

        this.dragCoeff = Double.parseDouble(props.getProperty(DRAG_COEFF_PROP, DRAG_COEFF_DEFAULT));
        this.crossSectionDrag = Double.parseDouble(props.getProperty(CROSS_SECTION_DRAG_PROP, CROSS_SECTION_DRAG_DEFAULT));
        this.crossSectionRadiation = Double.parseDouble(props.getProperty(CROSS_SECTION_RADIATION_PROP, CROSS_SECTION_RADIATION_DEFAULT));
        this.radiationReflectivity = Double.parseDouble(props.getProperty(RADIATION_REFLECTIVITY_PROP, RADIATION_REFLECTIVITY_DEFAULT));

        // Integrator built from the algorithm name (default DP853), the step bounds in seconds and
        // the tolerances above.
        AbstractIntegrator integrator = RungeKuttaMethodsUtils.createIntegrator(integrationAlgorithm, minStep, maxStep, tolerances);

        this.propagator = new NumericalPropagator(integrator);
        propagator.setOrbitType(OrbitType.CARTESIAN);
        propagator.setInitialState(new SpacecraftState(initialOrbit));

        // Gravity is evaluated in the Earth-fixed ITRF (IERS 2010 conventions, simplified EOP),
        // because spherical-harmonic coefficients are tied to the rotating Earth.
        propagator.addForceModel(new HolmesFeatherstoneAttractionModel(FramesFactory.getITRF(IERSConventions.IERS_2010, true), gravityField));

        // Solar activity input for the NRLMSISE00 atmosphere built below.
        MarshallSolarActivityFutureEstimation msafe = loadAtmosphericData();

        // WGS84 ellipsoid rotating with ITRF; the atmosphere model uses it for altitude, and solar
        // radiation pressure uses it to detect Earth's shadow.
        OneAxisEllipsoid earth = new OneAxisEllipsoid(Constants.WGS84_EARTH_EQUATORIAL_RADIUS, Constants.WGS84_EARTH_FLATTENING, FramesFactory.getITRF(IERSConventions.IERS_2010, true));
        CelestialBody sun = CelestialBodyFactory.getSun();
        CelestialBody moon = CelestialBodyFactory.getMoon();
        NRLMSISE00 atmosphere = new NRLMSISE00(msafe, sun, earth);

        // IsotropicDrag takes the area first (crossSectionDrag, default 10 m²) and the coefficient
        // second (dragCoeff, default 2.2).
        propagator.addForceModel(new DragForce(atmosphere, new IsotropicDrag(this.crossSectionDrag, this.dragCoeff)));
        propagator.addForceModel(new ThirdBodyAttraction(sun));
        propagator.addForceModel(new ThirdBodyAttraction(moon));
        // Radiation pressure has its own cross section (default 20 m²) and reflectivity
        // coefficient (default 1.3), independent of the drag area.
        propagator.addForceModel(new SolarRadiationPressure(sun, earth, new IsotropicRadiationSingleCoefficient(this.crossSectionRadiation, this.radiationReflectivity)));

        this.orbitResultsPath = props.getProperty(ORBIT_RESULTS_PATH_PROP, ORBIT_RESULTS_PATH_DEFAULT);
        // These three values are read only by the sampling methods, so they do not affect
        // propagator setup; propagation_time_step must be positive for the sampling loops to end.
        this.propagationDuration = Integer.parseInt(props.getProperty(PROPAGATION_DURATION_PROP, PROPAGATION_DURATION_DEFAULT));
        this.propagationTimeStep = Integer.parseInt(props.getProperty(PROPAGATION_TIME_STEP_PROP, PROPAGATION_TIME_STEP_DEFAULT));
    }

    /**
     * Builds the solar-activity source at AVERAGE strength. The default DataProvidersManager then
     * feeds each data file whose name matches msafe's supported-names pattern to a loader created
     * at that same strength level.
     */
    private MarshallSolarActivityFutureEstimation loadAtmosphericData(){
        MarshallSolarActivityFutureEstimation msafe = new MarshallSolarActivityFutureEstimation("\\p{Alpha}\\p{Lower}\\p{Lower}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}(?:f|F)10(?:[-_]prd)?\\.(?:txt|TXT)",
                MarshallSolarActivityFutureEstimation.StrengthLevel.AVERAGE);

        MarshallSolarActivityFutureEstimationLoader msafeLoader = new MarshallSolarActivityFutureEstimationLoader(msafe.getStrengthLevel());
        DataProvidersManager manager = DataContext.getDefault().getDataProvidersManager();
        manager.feed(msafe.getSupportedNames(), msafeLoader);

        return msafe;
    }

    @Override
    public void propagateOrbitToFile() {
        // FileWriter truncates any existing file. An IOException is rethrown as an
        // UncheckedIOException, which can leave a partial CSV. Propagation exceptions are not
        // caught here, though the writer is still closed.
        try (FileWriter fileWriter = new FileWriter(this.orbitResultsPath)) {
            // Header row; each following row holds the offset t in seconds and the position
            // components in metres in EME2000.
            fileWriter.write("Time,X,Y,Z\n");

            // The bound is inclusive: with the defaults 6000 and 10 the loop samples t = 0, 10,
            // ..., 6000, giving 601 rows. With duration 95 and step 10 the last row is t = 90, and
            // the end time itself is not sampled.
            for (int t = 0; t <= this.propagationDuration; t += this.propagationTimeStep) {
                AbsoluteDate currentDate = this.initialDate.shiftedBy(t);
                // Each call targets an absolute date, so t = 0 yields the initial state at
                // initialDate.
                SpacecraftState state = this.propagator.propagate(currentDate);

                double x = state.getPVCoordinates().getPosition().getX();
                double y = state.getPVCoordinates().getPosition().getY();
                double z = state.getPVCoordinates().getPosition().getZ();

                // Java's default double-to-string conversion is used, so components of magnitude
                // 10^7 or more appear in exponent form such as 1.2E7.
                fileWriter.write(t + "," + x + "," + y + "," + z + "\n");
            }
            System.out.println("Orbit data saved to '" + this.orbitResultsPath + "' successfully!");
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write orbit data to '" + this.orbitResultsPath + "'", e);
        }
    }

    @Override
    public List<Vector3D> propagateOrbit() {
        List<Vector3D> orbitData = new ArrayList<>();

        // Same grid as propagateOrbitToFile, so element i is the position at initialDate + i *
        // propagationTimeStep seconds; the defaults give 601 vectors.
        for (int t = 0; t <= this.propagationDuration; t += this.propagationTimeStep) {
            AbsoluteDate currentDate = this.initialDate.shiftedBy(t);
            SpacecraftState state = this.propagator.propagate(currentDate);
            orbitData.add(state.getPVCoordinates().getPosition());
        }

        // Mutable ArrayList, empty only when propagationDuration is negative, because t = 0 then
        // already fails the loop test.
        return orbitData;
    }
}
