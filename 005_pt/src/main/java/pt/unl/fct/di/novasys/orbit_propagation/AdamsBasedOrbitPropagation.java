/*
 * Numerically propagates one spacecraft's Cartesian orbit with Orekit and samples its position at
 * a fixed interval, with every setting read from a Properties object. The constructor reads all
 * settings, falling back to the string defaults, and loads geophysical data. It then builds the
 * initial orbit, an Adams-type integrator whose tolerances are derived from that orbit, and a
 * NumericalPropagator carrying gravity-field, drag, Sun and Moon attraction and
 * solar-radiation-pressure forces. Both sampling methods drive that one shared propagator to the
 * same absolute dates, each a whole number of steps after the initial date; one writes the
 * positions as CSV and the other returns them as a list.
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
import pt.unl.fct.di.novasys.integration.AdamsMethodsUtils;

/**
 * All configuration is fixed in the constructor and every field is final, so a different setup
 * needs a new instance.
 */
public class AdamsBasedOrbitPropagation implements IOrbitPropagation {
    // Properties:

    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    /**
     * Each *_PROP key is looked up in the constructor's Properties, and its paired *_DEFAULT
     * string is parsed only when the key is absent. A present but malformed value makes parseInt
     * or parseDouble throw NumberFormatException; for example, "10.5" fails for
     * propagation_time_step, which is parsed as an int.
     */
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";

    /**
     * Passed unchanged to AdamsMethodsUtils.createIntegrator, together with the step counts, step
     * sizes and tolerances.
     */
    private static final String INTEGRATION_ALGORITHM_PROP = "adams_algorithm";
    private static final String INTEGRATION_ALGORITHM_DEFAULT = "adams-bashforth";

    /**
     * The date fields are combined in the UTC time scale, and the second is the only fractional
     * field, so 30.5 is accepted there but not for the minute.
     */
    private static final String INITIAL_YEAR_PROP = "adams_initial_year";
    private static final String INITIAL_YEAR_DEFAULT = "2025";
    private static final String INITIAL_MONTH_PROP = "adams_initial_month";
    private static final String INITIAL_MONTH_DEFAULT = "1";
    private static final String INITIAL_DAY_PROP = "adams_initial_day";
    private static final String INITIAL_DAY_DEFAULT = "1";
    private static final String INITIAL_HOUR_PROP = "adams_initial_hour";
    private static final String INITIAL_HOUR_DEFAULT = "0";
    private static final String INITIAL_MINUTE_PROP = "adams_initial_minute";
    private static final String INITIAL_MINUTE_DEFAULT = "0";
    private static final String INITIAL_SECOND_PROP = "adams_initial_second";
    private static final String INITIAL_SECOND_DEFAULT = "0.0";

    /**
     * Target of propagateOrbitToFile; an existing file at this path is replaced, not appended to.
     */
    private static final String ORBIT_RESULTS_PATH_PROP = "orbit_results_path";
    private static final String ORBIT_RESULTS_PATH_DEFAULT = "./orbit_data.csv"; // Default

    private static final String PROPAGATION_DURATION_PROP = "propagation_duration";
    /**
     * Duration and time step are both whole seconds. With the defaults the sampling loops visit t
     * = 0, 10, …, 6000, which is 601 samples.
     */
    private static final String PROPAGATION_DURATION_DEFAULT = "6000"; // Default 6000 seconds

    private static final String INITIAL_POSITION_X_PROP = "adams_initial_position_x";
    /**
     * The default state is 7000 km from Earth's centre on X, moving at 7.5 km/s along Y. The
     * circular speed there is sqrt(GM/r) ≈ sqrt(3.986e14 / 7.0e6) ≈ 7546 m/s, so the default speed
     * is slightly below circular. The orbit is therefore mildly elliptical, with this starting
     * point as apoapsis.
     */
    private static final String INITIAL_POSITION_X_DEFAULT = "7000e3";

    private static final String INITIAL_POSITION_Y_PROP = "adams_initial_position_y";
    private static final String INITIAL_POSITION_Y_DEFAULT = "0";

    private static final String INITIAL_POSITION_Z_PROP = "adams_initial_position_z";
    private static final String INITIAL_POSITION_Z_DEFAULT = "0";

    private static final String INITIAL_VELOCITY_X_PROP = "adams_initial_velocity_x";
    private static final String INITIAL_VELOCITY_X_DEFAULT = "0";

    private static final String INITIAL_VELOCITY_Y_PROP = "adams_initial_velocity_y";
    private static final String INITIAL_VELOCITY_Y_DEFAULT = "7.5e3";

    private static final String INITIAL_VELOCITY_Z_PROP = "adams_initial_velocity_z";
    private static final String INITIAL_VELOCITY_Z_DEFAULT = "0";

    private static final String PROPAGATION_TIME_STEP_PROP = "propagation_time_step";
    private static final String PROPAGATION_TIME_STEP_DEFAULT = "10"; // Default time step of 10 seconds

    /**
     * Forwarded to createIntegrator along with the minimum and maximum step sizes, which are in
     * seconds.
     */
    private static final String INTEGRATION_NUM_STEPS_PROP = "adams_integration_num_steps";
    private static final String INTEGRATION_NUM_STEPS_DEFAULT = "4"; // Default number of steps for integration

    private static final String INTEGRATION_MIN_STEP_PROP = "adams_integration_min_step";
    private static final String INTEGRATION_MIN_STEP_DEFAULT = "0.001"; // Default minimum step size for integration

    private static final String INTEGRATION_MAX_STEP_PROP = "adams_integration_max_step";
    private static final String INTEGRATION_MAX_STEP_DEFAULT = "500.0"; // Default maximum step size for integration

    /**
     * Position tolerance in metres, later expanded into per-component absolute and relative
     * tolerance arrays.
     */
    private static final String POSITION_TOLERANCE_PROP = "adams_position_tolerance";
    private static final String POSITION_TOLERANCE_DEFAULT = "1.0"; // Default position tolerance

    /**
     * Truncation degree and order of the spherical-harmonic field. A loaded gravity file must
     * support at least these values, or construction fails.
     */
    private static final String GRAVITY_FIELD_DEGREE_PROP = "adams_gravity_field_degree";
    private static final String GRAVITY_FIELD_DEGREE_DEFAULT = "20"; // Default degree of gravity field
    private static final String GRAVITY_FIELD_ORDER_PROP = "adams_gravity_field_order";
    private static final String GRAVITY_FIELD_ORDER_DEFAULT = "20"; // Default order of gravity field

    /**
     * The drag coefficient and drag area (m²) feed IsotropicDrag.
     */
    private static final String DRAG_COEFF_PROP = "adams_drag_coeff";
    private static final String DRAG_COEFF_DEFAULT = "2.2"; // Default drag coefficient

    private static final String CROSS_SECTION_DRAG_PROP = "adams_cross_section_drag";
    private static final String CROSS_SECTION_DRAG_DEFAULT = "10.0"; // Default cross-sectional area for drag
    /**
     * The radiation area (m²) and the reflectivity coefficient feed
     * IsotropicRadiationSingleCoefficient.
     */
    private static final String CROSS_SECTION_RADIATION_PROP = "adams_cross_section_radiation";
    private static final String CROSS_SECTION_RADIATION_DEFAULT = "20.0"; // Default cross-sectional area for radiation

    private static final String RADIATION_REFLECTIVITY_PROP = "adams_radiation_reflectivity";
    private static final String RADIATION_REFLECTIVITY_DEFAULT = "1.3"; // Default radiation reflectivity

    // Fields:

    // Inertial frame for the orbit - EME2000
    private final Frame inertialFrame;

    // Model

    private final AbsoluteDate initialDate;
    /**
     * Built once in the constructor with its initial state and every force model. Both sampling
     * methods call propagate on this same instance.
     */
    private final NumericalPropagator propagator;

    private final String orbitResultsPath;

    /**
     * Spacing in seconds between consecutive samples in both sampling loops.
     */
    private final int propagationTimeStep;
    private final int propagationDuration; // in seconds


    // Orbit
    private final Orbit initialOrbit;
    private final int numSteps; // Number of steps for integration
    private final double minStep; // Minimum step size for integration
    private final double maxStep; // Maximum step size for integration
    private final double positionTolerance; // Position tolerance for integration

    private final int gravityFieldDegree;
    private final int gravityFieldOrder;

    private final double dragCoeff;
    private final double crossSectionDrag;
    private final double crossSectionRadiation; // Cross-sectional area for radiation
    private final double radiationReflectivity; // Radiation reflectivity for propagation


    /**
     * Order matters here. Geophysical data is loaded first, because the UTC scale, the ITRF frame,
     * the celestial bodies and the gravity field are all built from Orekit data. The initial orbit
     * must exist before the tolerances, which are scaled to it, and the integrator needs those
     * tolerances.
     */
    public AdamsBasedOrbitPropagation(Properties props) {
        // Load geophysical data
        DirectoryDataLoader directoryDataLoader = new DirectoryDataLoader(props.getProperty(GEOPHYSICAL_DATA_PATH_PROP, GEOPHYSICAL_DATA_PATH_DEFAULT));
        directoryDataLoader.loadData();

        // Inertial frame
        inertialFrame = FramesFactory.getEME2000();

        // Adams integration algorithm
        String integrationAlgorithm = props.getProperty(INTEGRATION_ALGORITHM_PROP, INTEGRATION_ALGORITHM_DEFAULT);
        // Initial UTC date fields.
        int initialYear = Integer.parseInt(props.getProperty(INITIAL_YEAR_PROP, INITIAL_YEAR_DEFAULT));
        int initialMonth = Integer.parseInt(props.getProperty(INITIAL_MONTH_PROP, INITIAL_MONTH_DEFAULT));
        int initialDay = Integer.parseInt(props.getProperty(INITIAL_DAY_PROP, INITIAL_DAY_DEFAULT));
        int initialHour = Integer.parseInt(props.getProperty(INITIAL_HOUR_PROP, INITIAL_HOUR_DEFAULT));
        int initialMinute = Integer.parseInt(props.getProperty(INITIAL_MINUTE_PROP, INITIAL_MINUTE_DEFAULT));
        double initialSecond = Double.parseDouble(props.getProperty(INITIAL_SECOND_PROP, INITIAL_SECOND_DEFAULT));
        // An out-of-range field, such as month 13, makes the AbsoluteDate constructor throw.
        initialDate = new AbsoluteDate(initialYear, initialMonth, initialDay, initialHour, initialMinute, initialSecond, TimeScalesFactory.getUTC());

        double initialPositionX = Double.parseDouble(props.getProperty(INITIAL_POSITION_X_PROP, INITIAL_POSITION_X_DEFAULT));
        double initialPositionY = Double.parseDouble(props.getProperty(INITIAL_POSITION_Y_PROP, INITIAL_POSITION_Y_DEFAULT));
        double initialPositionZ = Double.parseDouble(props.getProperty(INITIAL_POSITION_Z_PROP, INITIAL_POSITION_Z_DEFAULT));
        Vector3D initialPosition = new Vector3D(initialPositionX, initialPositionY, initialPositionZ); // Position vector (in meters)
        double initialVelocityX = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_X_PROP, INITIAL_VELOCITY_X_DEFAULT));
        double initialVelocityY = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_Y_PROP, INITIAL_VELOCITY_Y_DEFAULT));
        double initialVelocityZ = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_Z_PROP, INITIAL_VELOCITY_Z_DEFAULT));
        Vector3D initialVelocity = new Vector3D(initialVelocityX, initialVelocityY, initialVelocityZ); // Velocity vector (in meters per second)

        // PVCoordinates
        // Gravitational parameter for Earth (in meters^3 per second^2)
        initialOrbit = new CartesianOrbit(
                new PVCoordinates(initialPosition, initialVelocity),
                inertialFrame,
                initialDate,
                CelestialBodyFactory.getEarth().getGM()
        );

        // Initialize orbit and propagator
        // - Integrator (using Adams Method Integrator API).
        numSteps = Integer.parseInt(props.getProperty(INTEGRATION_NUM_STEPS_PROP, INTEGRATION_NUM_STEPS_DEFAULT));
        minStep = Double.parseDouble(props.getProperty(INTEGRATION_MIN_STEP_PROP, INTEGRATION_MIN_STEP_DEFAULT));
        maxStep = Double.parseDouble(props.getProperty(INTEGRATION_MAX_STEP_PROP, INTEGRATION_MAX_STEP_DEFAULT));
        positionTolerance = Double.parseDouble(props.getProperty(POSITION_TOLERANCE_PROP, POSITION_TOLERANCE_DEFAULT));
        // Builds absolute and relative tolerance arrays with one entry per Cartesian state
        // component, sized from positionTolerance and the initial orbit. They are computed for
        // OrbitType.CARTESIAN to match setOrbitType below, so changing one requires changing the
        // other.
        double[][] tolerances = NumericalPropagator.tolerances(positionTolerance, initialOrbit, OrbitType.CARTESIAN);
        // passed to integrators for error control

        // - Gravity field
        gravityFieldDegree = Integer.parseInt(props.getProperty(GRAVITY_FIELD_DEGREE_PROP, GRAVITY_FIELD_DEGREE_DEFAULT));
        gravityFieldOrder = Integer.parseInt(props.getProperty(GRAVITY_FIELD_ORDER_PROP, GRAVITY_FIELD_ORDER_DEFAULT));
        NormalizedSphericalHarmonicsProvider gravityField = GravityFieldFactory.getNormalizedProvider(gravityFieldDegree, gravityFieldOrder);

        // - Drag and radiation parameters
        dragCoeff = Double.parseDouble(props.getProperty(DRAG_COEFF_PROP, DRAG_COEFF_DEFAULT));
        crossSectionDrag = Double.parseDouble(props.getProperty(CROSS_SECTION_DRAG_PROP, CROSS_SECTION_DRAG_DEFAULT));
        crossSectionRadiation = Double.parseDouble(props.getProperty(CROSS_SECTION_RADIATION_PROP, CROSS_SECTION_RADIATION_DEFAULT));
        radiationReflectivity = Double.parseDouble(props.getProperty(RADIATION_REFLECTIVITY_PROP, RADIATION_REFLECTIVITY_DEFAULT));

        // The same tolerances control the step-size error estimate, with steps kept between
        // minStep and maxStep.
        AbstractIntegrator integrator = AdamsMethodsUtils.createIntegrator(integrationAlgorithm, numSteps, minStep, maxStep, tolerances);
        propagator = new NumericalPropagator(integrator);
        propagator.setOrbitType(OrbitType.CARTESIAN); // Using Cartesian coordinates
        // No mass is given, so SpacecraftState uses Orekit's default mass. That mass scales the
        // drag and radiation accelerations through the area-to-mass ratio.
        propagator.setInitialState(new SpacecraftState(initialOrbit));

        // Gravity harmonics are evaluated in the rotating ITRF frame (IERS 2010 conventions,
        // simplified EOP) because the coefficients are body-fixed.
        propagator.addForceModel(new HolmesFeatherstoneAttractionModel(FramesFactory.getITRF(IERSConventions.IERS_2010, true), gravityField));

        // Atmospheric drag force model needed data
        MarshallSolarActivityFutureEstimation msafe = loadAtmosphericData();

        // Earth shape model (WGS84)
        OneAxisEllipsoid earth = new OneAxisEllipsoid(
                Constants.WGS84_EARTH_EQUATORIAL_RADIUS,
                Constants.WGS84_EARTH_FLATTENING,
                FramesFactory.getITRF(IERSConventions.IERS_2010, true)
        );

        // Atmosphere model
        CelestialBody sun = CelestialBodyFactory.getSun();
        CelestialBody moon = CelestialBodyFactory.getMoon();

        // NRLMSISE00 reads solar and geomagnetic activity from msafe and uses the Sun position and
        // the WGS84 ellipsoid to compute density at the spacecraft.
        NRLMSISE00 atmosphere = new NRLMSISE00(msafe, sun, earth);

        // The drag acceleration depends on the atmosphere density, the drag area and the
        // coefficient, relative to the spacecraft mass.
        propagator.addForceModel(new DragForce(atmosphere, new IsotropicDrag(crossSectionDrag, dragCoeff)));
        // Third-body attraction and solar radiation pressure
        propagator.addForceModel(new ThirdBodyAttraction(sun));
        propagator.addForceModel(new ThirdBodyAttraction(moon));
        // Earth is passed as the occulting body, so the radiation pressure is reduced while the
        // spacecraft is in its shadow.
        propagator.addForceModel(new SolarRadiationPressure(
                sun,
                earth,
                new IsotropicRadiationSingleCoefficient(crossSectionRadiation, radiationReflectivity)));

        // Set up paths and other parameters
        orbitResultsPath = props.getProperty(ORBIT_RESULTS_PATH_PROP, ORBIT_RESULTS_PATH_DEFAULT);
        propagationDuration = Integer.parseInt(props.getProperty(PROPAGATION_DURATION_PROP, PROPAGATION_DURATION_DEFAULT));
        propagationTimeStep = Integer.parseInt(props.getProperty(PROPAGATION_TIME_STEP_PROP, PROPAGATION_TIME_STEP_DEFAULT));
    }

    /**
     * Builds the MSAFE activity model at AVERAGE strength with the given file-name pattern, and
     * returns it as the activity source for NRLMSISE00.
     */
    private MarshallSolarActivityFutureEstimation loadAtmosphericData() {
        // MSAFE AVERAGE prediction
        final MarshallSolarActivityFutureEstimation msafe =
                new MarshallSolarActivityFutureEstimation(
                        "\\p{Alpha}\\p{Lower}\\p{Lower}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}(?:f|F)10(?:[-_]prd)?\\.(?:txt|TXT)",
                        MarshallSolarActivityFutureEstimation.StrengthLevel.AVERAGE
                );
        final MarshallSolarActivityFutureEstimationLoader msafeLoader =
                new MarshallSolarActivityFutureEstimationLoader(msafe.getStrengthLevel());
        final DataProvidersManager manager = DataContext.getDefault().getDataProvidersManager();
        // Hands every file that the default data context's providers find matching msafe's
        // supported names to msafeLoader.
        manager.feed(msafe.getSupportedNames(), msafeLoader);
        return msafe;
    }

    @Override
    public void propagateOrbitToFile() {
        // An existing file at this path is overwritten. An IOException is rethrown as an
        // UncheckedIOException, and a partial file may remain. Exceptions thrown by propagate are not caught here.
        try (FileWriter fileWriter = new FileWriter(orbitResultsPath)) {
            // Write the header of the file
            fileWriter.write("Time,X,Y,Z\n");

            // Offsets t are whole seconds from initialDate and include propagationDuration when it
            // is a multiple of the step. For example, duration 95 with step 10 gives t = 0 to 90,
            // ten rows. A negative duration writes only the header.
            for (int t = 0; t <= propagationDuration; t += propagationTimeStep) {
                AbsoluteDate currentDate = initialDate.shiftedBy(t);
                // Each target is an absolute date derived from initialDate, so row t holds the
                // state at initialDate plus t seconds; t = 0 targets the initial date itself.
                SpacecraftState state = propagator.propagate(currentDate);

                // Extract coordinates
                double x = state.getPVCoordinates().getPosition().getX();
                // Each row holds the offset in seconds and the position in metres in EME2000, the
                // initial orbit's frame. Doubles are written with Double.toString, so magnitudes
                // of 1e7 m or more appear in E notation, for example 4.2164E7.
                double y = state.getPVCoordinates().getPosition().getY();
                double z = state.getPVCoordinates().getPosition().getZ();

                // Write the data to the file
                fileWriter.write(t + "," + x + "," + y + "," + z + "\n");
            }

            // Printed only after every row is written, before the try block closes the writer.
            System.out.println("Orbit data saved to '" + orbitResultsPath + "' successfully!");

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<Vector3D> propagateOrbit() {
        List<Vector3D> orbitData = new ArrayList<>();

        // Uses the same sampling as propagateOrbitToFile, so list index i corresponds to t = i
        // times the step; the defaults give 601 entries.
        for (int t = 0; t <= propagationDuration; t += propagationTimeStep) {
            AbsoluteDate currentDate = initialDate.shiftedBy(t);
            SpacecraftState state = propagator.propagate(currentDate);
            // Position in metres in EME2000, the frame of the initial orbit.
            Vector3D position = state.getPVCoordinates().getPosition();

            // Store the position in the list
            orbitData.add(position);
        }

        // Empty when propagationDuration is negative.
        return orbitData;
    }
}
