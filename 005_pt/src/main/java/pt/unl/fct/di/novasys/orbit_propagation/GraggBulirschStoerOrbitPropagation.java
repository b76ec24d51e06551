/*
 * Propagates a single orbit, built from a configured Cartesian position and velocity at a
 * configured UTC date, with a numerical propagator driven by a Gragg-Bulirsch-Stoer integrator.
 * The constructor reads every setting from the Properties with string defaults, loads geophysical
 * data, and builds one propagator carrying Earth gravity-field, drag, Sun and Moon attraction and
 * solar radiation pressure forces. Both public methods share that propagator and sample it at
 * offsets 0, step, 2·step and so on up to the duration. propagateOrbitToFile writes the samples as
 * "Time,X,Y,Z" CSV rows, while propagateOrbit returns the positions.
 */
package pt.unl.fct.di.novasys.orbit_propagation;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.hipparchus.ode.nonstiff.GraggBulirschStoerIntegrator;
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
import pt.unl.fct.di.novasys.integration.GraggBulirschStoerUtils;

public class GraggBulirschStoerOrbitPropagation implements IOrbitPropagation {

    // Default geophysical data path
    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";

    // Default initial date parameters
    private static final String INITIAL_YEAR_PROP = "gbs_initial_year";
    private static final String INITIAL_YEAR_DEFAULT = "2025";
    private static final String INITIAL_MONTH_PROP = "gbs_initial_month";
    private static final String INITIAL_MONTH_DEFAULT = "1";
    private static final String INITIAL_DAY_PROP = "gbs_initial_day";
    private static final String INITIAL_DAY_DEFAULT = "1";
    private static final String INITIAL_HOUR_PROP = "gbs_initial_hour";
    private static final String INITIAL_HOUR_DEFAULT = "0";
    private static final String INITIAL_MINUTE_PROP = "gbs_initial_minute";
    private static final String INITIAL_MINUTE_DEFAULT = "0";
    private static final String INITIAL_SECOND_PROP = "gbs_initial_second";
    private static final String INITIAL_SECOND_DEFAULT = "0.0";

    // Default file configuration parameters
    private static final String ORBIT_RESULTS_PATH_PROP = "orbit_results_path";
    private static final String ORBIT_RESULTS_PATH_DEFAULT = "./orbit_data.csv";

    // Default scenario parameters
    private static final String PROPAGATION_DURATION_PROP = "propagation_duration";
    /**
     * Duration and step are whole seconds. With the defaults, 6000 s sampled every 10 s, the loops
     * visit t = 0, 10, …, 6000, which is 601 samples, because the end value is included.
     */
    private static final String PROPAGATION_DURATION_DEFAULT = "6000";

    // Default initial position parameters
    private static final String INITIAL_POSITION_X_PROP = "gbs_initial_position_x";
    /**
     * Orekit works in SI units, so the default start is 7,000 km from Earth's centre on the X
     * axis. The default velocity of 7.5 km/s along Y is a little below the circular speed of about
     * 7.55 km/s at that radius, so the default orbit is slightly eccentric.
     */
    private static final String INITIAL_POSITION_X_DEFAULT = "7000e3";
    private static final String INITIAL_POSITION_Y_PROP = "gbs_initial_position_y";
    private static final String INITIAL_POSITION_Y_DEFAULT = "0";
    private static final String INITIAL_POSITION_Z_PROP = "gbs_initial_position_z";
    private static final String INITIAL_POSITION_Z_DEFAULT = "0";

    // Default initial velocity parameters
    private static final String INITIAL_VELOCITY_X_PROP = "gbs_initial_velocity_x";
    private static final String INITIAL_VELOCITY_X_DEFAULT = "0";
    private static final String INITIAL_VELOCITY_Y_PROP = "gbs_initial_velocity_y";
    private static final String INITIAL_VELOCITY_Y_DEFAULT = "7.5e3";
    private static final String INITIAL_VELOCITY_Z_PROP = "gbs_initial_velocity_z";
    private static final String INITIAL_VELOCITY_Z_DEFAULT = "0";

    // Default scenario parameters
    private static final String PROPAGATION_TIME_STEP_PROP = "propagation_time_step";
    private static final String PROPAGATION_TIME_STEP_DEFAULT = "10";

    // Default integration parameters
    private static final  String INTEGRATION_MIN_STEP_PROP = "gbs_integration_min_step";
    private static final  String INTEGRATION_MIN_STEP_DEFAULT = "0.001";
    private static final  String INTEGRATION_MAX_STEP_PROP = "gbs_integration_max_step";
    private static final  String INTEGRATION_MAX_STEP_DEFAULT = "500.0";
    private static final  String POSITION_TOLERANCE_PROP = "gbs_position_tolerance";
    private static final  String POSITION_TOLERANCE_DEFAULT = "1.0";
    /**
     * Degree and order set where the spherical-harmonics expansion of Earth's gravity field is
     * truncated. The defaults keep terms up to 20×20.
     */
    private static final String GRAVITY_FIELD_DEGREE_PROP = "gbs_gravity_field_degree";
    private static final String GRAVITY_FIELD_DEGREE_DEFAULT = "20";
    private static final String GRAVITY_FIELD_ORDER_PROP = "gbs_gravity_field_order";
    private static final String GRAVITY_FIELD_ORDER_DEFAULT = "20";

    // Default drag and radiation parameters
    private static final String DRAG_COEFF_PROP = "gbs_drag_coeff";
    /**
     * The drag coefficient has no unit and the two cross sections are areas in m². Drag and
     * radiation pressure each use their own area, 10 m² and 20 m² by default.
     */
    private static final String DRAG_COEFF_DEFAULT = "2.2";
    private static final String CROSS_SECTION_DRAG_PROP = "gbs_cross_section_drag";
    private static final String CROSS_SECTION_DRAG_DEFAULT = "10.0";
    private static final String CROSS_SECTION_RADIATION_PROP = "gbs_cross_section_radiation";
    private static final String CROSS_SECTION_RADIATION_DEFAULT = "20.0";
    /**
     * This is the single reflectivity coefficient given to IsotropicRadiationSingleCoefficient in
     * the solar radiation pressure model.
     */
    private static final String RADIATION_REFLECTIVITY_PROP = "gbs_radiation_reflectivity";
    private static final String RADIATION_REFLECTIVITY_DEFAULT = "1.3";

    private final Frame inertialFrame;
    private final AbsoluteDate initialDate;
    private final NumericalPropagator propagator;
    private final String orbitResultsPath;
    private final int propagationTimeStep;
    private final int propagationDuration;
    private final Orbit initialOrbit;

    // File-based config parameters
    private final double minStep;
    private final double maxStep;
    private final double positionTolerance;
    private final int gravityFieldDegree;
    private final int gravityFieldOrder;

    // Atmospheric parameters
    private final double dragCoeff;
    private final double crossSectionDrag;
    private final double crossSectionRadiation;
    private final double radiationReflectivity;

    /**
     * The UTC scale, the ITRF frame, the celestial bodies, the gravity field and the solar
     * activity files all come from Orekit's data context. For that reason the directory loader
     * must run first, before any of them is requested.
     */
    public GraggBulirschStoerOrbitPropagation(Properties props) {
        // Load geophysical data
        new DirectoryDataLoader(props.getProperty(GEOPHYSICAL_DATA_PATH_PROP, GEOPHYSICAL_DATA_PATH_DEFAULT)).loadData();

        // Define the inertial frame
        inertialFrame = FramesFactory.getEME2000();

        // Define the initial date
        int initialYear = Integer.parseInt(props.getProperty(INITIAL_YEAR_PROP, INITIAL_YEAR_DEFAULT));
        int initialMonth = Integer.parseInt(props.getProperty(INITIAL_MONTH_PROP, INITIAL_MONTH_DEFAULT));
        int initialDay = Integer.parseInt(props.getProperty(INITIAL_DAY_PROP, INITIAL_DAY_DEFAULT));
        int initialHour = Integer.parseInt(props.getProperty(INITIAL_HOUR_PROP, INITIAL_HOUR_DEFAULT));
        int initialMinute = Integer.parseInt(props.getProperty(INITIAL_MINUTE_PROP, INITIAL_MINUTE_DEFAULT));
        double initialSecond = Double.parseDouble(props.getProperty(INITIAL_SECOND_PROP, INITIAL_SECOND_DEFAULT));

        // Every date component is read in UTC, so a date such as 2025-01-01T00:00:00.0 becomes an
        // absolute instant through UTC's leap-second table.
        initialDate = new AbsoluteDate(initialYear, initialMonth, initialDay,
                initialHour, initialMinute, initialSecond, TimeScalesFactory.getUTC());

        // Initial orbit parameters
        double initialPositionX = Double.parseDouble(props.getProperty(INITIAL_POSITION_X_PROP, INITIAL_POSITION_X_DEFAULT));
        double initialPositionY = Double.parseDouble(props.getProperty(INITIAL_POSITION_Y_PROP, INITIAL_POSITION_Y_DEFAULT));
        double initialPositionZ = Double.parseDouble(props.getProperty(INITIAL_POSITION_Z_PROP, INITIAL_POSITION_Z_DEFAULT));
        Vector3D initialPosition = new Vector3D(initialPositionX, initialPositionY, initialPositionZ);

        double initialVelocityX = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_X_PROP, INITIAL_VELOCITY_X_DEFAULT));
        double initialVelocityY = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_Y_PROP, INITIAL_VELOCITY_Y_DEFAULT));
        double initialVelocityZ = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_Z_PROP, INITIAL_VELOCITY_Z_DEFAULT));
        Vector3D initialVelocity = new Vector3D(initialVelocityX, initialVelocityY, initialVelocityZ);

        // The initial orbit is expressed in EME2000 and uses Earth's GM. Every position produced
        // later is therefore in that inertial frame and in metres.
        initialOrbit = new CartesianOrbit(
                new PVCoordinates(initialPosition, initialVelocity),
                inertialFrame,
                initialDate,
                CelestialBodyFactory.getEarth().getGM()
        );

        // Configure integration parameters
        minStep = Double.parseDouble(props.getProperty(INTEGRATION_MIN_STEP_PROP, INTEGRATION_MIN_STEP_DEFAULT));
        maxStep = Double.parseDouble(props.getProperty(INTEGRATION_MAX_STEP_PROP, INTEGRATION_MAX_STEP_DEFAULT));
        positionTolerance = Double.parseDouble(props.getProperty(POSITION_TOLERANCE_PROP, POSITION_TOLERANCE_DEFAULT));
        // The tolerance arrays are computed for Cartesian elements. They only fit the integrator
        // because the propagator below is also set to OrbitType.CARTESIAN. Changing one orbit type
        // without the other would give absolute and relative tolerances for a different state
        // representation.
        double[][] tolerances = NumericalPropagator.tolerances(positionTolerance, initialOrbit, OrbitType.CARTESIAN);

        // Set up numerical propagator
        gravityFieldDegree = Integer.parseInt(props.getProperty(GRAVITY_FIELD_DEGREE_PROP, GRAVITY_FIELD_DEGREE_DEFAULT));
        gravityFieldOrder = Integer.parseInt(props.getProperty(GRAVITY_FIELD_ORDER_PROP, GRAVITY_FIELD_ORDER_DEFAULT));
        NormalizedSphericalHarmonicsProvider gravityField = GravityFieldFactory.getNormalizedProvider(gravityFieldDegree, gravityFieldOrder);

        // Setup atmospheric parameters
        dragCoeff = Double.parseDouble(props.getProperty(DRAG_COEFF_PROP, DRAG_COEFF_DEFAULT));
        crossSectionDrag = Double.parseDouble(props.getProperty(CROSS_SECTION_DRAG_PROP, CROSS_SECTION_DRAG_DEFAULT));
        crossSectionRadiation = Double.parseDouble(props.getProperty(CROSS_SECTION_RADIATION_PROP, CROSS_SECTION_RADIATION_DEFAULT));
        radiationReflectivity = Double.parseDouble(props.getProperty(RADIATION_REFLECTIVITY_PROP, RADIATION_REFLECTIVITY_DEFAULT));

        // The full Properties object is passed along with the step bounds and tolerances, so the
        // helper can read any settings of its own when it builds the integrator.
        GraggBulirschStoerIntegrator integrator = GraggBulirschStoerUtils.createIntegrator(props, minStep, maxStep, tolerances);
        propagator = new NumericalPropagator(integrator);
        // The orbit type must be set before the initial state so that the state is integrated as
        // Cartesian position and velocity, matching the tolerances computed above.
        propagator.setOrbitType(OrbitType.CARTESIAN);
        propagator.setInitialState(new SpacecraftState(initialOrbit));

        // Add force models
        propagator.addForceModel(new HolmesFeatherstoneAttractionModel(FramesFactory.getITRF(IERSConventions.IERS_2010, true), gravityField));

        // Setup atmospheric forces
        MarshallSolarActivityFutureEstimation msafe = loadAtmosphericData();

        // The WGS84 ellipsoid rotates with Earth in ITRF. It is shared by the atmosphere model,
        // which needs geodetic altitude, and by the solar radiation pressure model, which uses
        // Earth's shape as the occulting body.
        var wgs84Ellipsoid = new OneAxisEllipsoid(Constants.WGS84_EARTH_EQUATORIAL_RADIUS,
                Constants.WGS84_EARTH_FLATTENING,
                FramesFactory.getITRF(IERSConventions.IERS_2010, true));

        // The same Sun instance serves three models: the atmosphere's solar input, third-body
        // attraction and radiation pressure.
        final CelestialBody sun = CelestialBodyFactory.getSun();
        final CelestialBody moon = CelestialBodyFactory.getMoon();

        // Instantiate the NRLMSISE00 model
        var atmosphere = new NRLMSISE00(msafe, sun, wgs84Ellipsoid);

        // Add drag force
        propagator.addForceModel(new DragForce(atmosphere, new IsotropicDrag(crossSectionDrag, dragCoeff)));

        // Add third body attraction
        propagator.addForceModel(new ThirdBodyAttraction(sun));
        propagator.addForceModel(new ThirdBodyAttraction(moon));

        // Add Solar Radiation Pressure
        propagator.addForceModel(new SolarRadiationPressure(sun, wgs84Ellipsoid, new IsotropicRadiationSingleCoefficient(crossSectionRadiation, radiationReflectivity)));

        // Output configuration
        orbitResultsPath = props.getProperty(ORBIT_RESULTS_PATH_PROP, ORBIT_RESULTS_PATH_DEFAULT);

        // Scenario configuration
        propagationDuration = Integer.parseInt(props.getProperty(PROPAGATION_DURATION_PROP, PROPAGATION_DURATION_DEFAULT));
        propagationTimeStep = Integer.parseInt(props.getProperty(PROPAGATION_TIME_STEP_PROP, PROPAGATION_TIME_STEP_DEFAULT));
    }

    /**
     * Creates a solar activity data holder for the default file-name pattern at average strength.
     * It then has Orekit's data providers manager feed every matching file through a loader into
     * that holder. The method depends on the geophysical directory already being registered by the
     * constructor's first step.
     */
    private MarshallSolarActivityFutureEstimation loadAtmosphericData() {
        MarshallSolarActivityFutureEstimation msafe =
                new MarshallSolarActivityFutureEstimation(
                        MarshallSolarActivityFutureEstimation.DEFAULT_SUPPORTED_NAMES,
                        MarshallSolarActivityFutureEstimation.StrengthLevel.AVERAGE);
        final MarshallSolarActivityFutureEstimationLoader msafeLoader =
                new MarshallSolarActivityFutureEstimationLoader(msafe.getStrengthLevel());

        // feed parses every file whose name matches the supported pattern with msafeLoader. The
        // loaded values then become available to the NRLMSISE00 atmosphere through the returned
        // msafe.
        DataProvidersManager manager = DataContext.getDefault().getDataProvidersManager();
        manager.feed(msafe.getSupportedNames(), msafeLoader);
        return msafe;
    }

    @Override
    public void propagateOrbitToFile() {
        // Opening the FileWriter creates or truncates the results file. If a write fails, the
        // IOException is rethrown unchecked, and the file keeps whatever rows were already
        // flushed.
        try (FileWriter fileWriter = new FileWriter(orbitResultsPath)) {
            fileWriter.write("Time,X,Y,Z\n");

            // t is an offset in seconds from initialDate, stepped by propagationTimeStep. For
            // example, with a duration of 25 and a step of 10, rows are written for t = 0, 10 and
            // 20, and 30 is skipped because it passes the duration.
            for (int t = 0; t <= propagationDuration; t += propagationTimeStep) {
                AbsoluteDate currentDate = initialDate.shiftedBy(t);
                // Each call propagates to an absolute target date computed from initialDate. The
                // loop therefore targets fixed instants rather than adding a step to the previous
                // result.
                SpacecraftState state = propagator.propagate(currentDate);

                double x = state.getPVCoordinates().getPosition().getX();
                double y = state.getPVCoordinates().getPosition().getY();
                double z = state.getPVCoordinates().getPosition().getZ();

                // The Time column holds the integer offset t, not seconds since any fixed epoch.
                // Coordinates are written in metres with Java's default double formatting.
                fileWriter.write(t + "," + x + "," + y + "," + z + "\n");
            }
            System.out.println("Orbit data saved to '" + orbitResultsPath + "' successfully!");
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write orbit data to '" + orbitResultsPath + "'", e);
        }
    }

    @Override
    public List<Vector3D> propagateOrbit() {
        List<Vector3D> orbitData = new ArrayList<>();

        // The sample times are the same as in propagateOrbitToFile, so the list holds
        // duration/step + 1 positions when the duration is a multiple of the step.
        for (int t = 0; t <= propagationDuration; t += propagationTimeStep) {
            AbsoluteDate currentDate = initialDate.shiftedBy(t);
            SpacecraftState state = propagator.propagate(currentDate);

            // Extract position vector (x, y, z)
            Vector3D position = state.getPVCoordinates().getPosition();

            // Add position to the orbitData list
            orbitData.add(position);
        }

        // The positions are in the frame of the initial orbit's state, EME2000, and in metres, in
        // the same order as the sample times.
        return orbitData;
    }
}
