/*
 * Builds an Orekit numerical (Cowell) propagator from a Properties object and samples the
 * spacecraft position on a fixed time grid. The constructor does all setup in one pass: it loads
 * geophysical data, builds a UTC start date and a Cartesian EME2000 orbit from the configured
 * position and velocity, derives integrator tolerances, and then attaches gravity, drag, Sun and
 * Moon attraction and solar radiation pressure. Both sampling methods then reuse the single
 * propagator and walk the same grid from 0 to propagationDuration seconds in propagationTimeStep
 * steps. One writes CSV rows and the other returns a list.
 */
package pt.unl.fct.di.novasys.orbit_propagation;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.hipparchus.ode.nonstiff.DormandPrince853Integrator;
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

public class CowellOrbitPropagation implements IOrbitPropagation{
    /**
     * Every setting is a string key with a string default that the constructor parses. The keys
     * without the cowell_ prefix (data path, results path, duration and time step) are the same
     * names DSSTOrbitPropagation reads, so one Properties object configures both classes.
     */
    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";

    private static final String INITIAL_YEAR_PROP = "cowell_initial_year";
    private static final String INITIAL_YEAR_DEFAULT = "2025";
    private static final String INITIAL_MONTH_PROP = "cowell_initial_month";
    private static final String INITIAL_MONTH_DEFAULT = "1";
    private static final String INITIAL_DAY_PROP = "cowell_initial_day";
    private static final String INITIAL_DAY_DEFAULT = "1";
    private static final String INITIAL_HOUR_PROP = "cowell_initial_hour";
    private static final String INITIAL_HOUR_DEFAULT = "0";
    private static final String INITIAL_MINUTE_PROP = "cowell_initial_minute";
    private static final String INITIAL_MINUTE_DEFAULT = "0";
    private static final String INITIAL_SECOND_PROP = "cowell_initial_second";
    private static final String INITIAL_SECOND_DEFAULT = "0.0";
    private static final String ORBIT_RESULTS_PATH_PROP = "orbit_results_path";
    private static final String ORBIT_RESULTS_PATH_DEFAULT = "./orbit_data.csv";
    private static final String PROPAGATION_DURATION_PROP = "propagation_duration";
    /**
     * Duration and step are parsed as whole seconds. With the defaults, the grid is t = 0, 10,
     * ..., 6000, which gives 601 samples.
     */
    private static final String PROPAGATION_DURATION_DEFAULT = "6000";

    private static final String INITIAL_POSITION_X_PROP = "cowell_initial_position_x";
    /**
     * The default state is 7000 km from the centre along the EME2000 x axis, moving at 7.5 km/s
     * along y, so it describes an equatorial orbit. Position is in metres and velocity in metres
     * per second.
     */
    private static final String INITIAL_POSITION_X_DEFAULT = "7000e3";
    private static final String INITIAL_POSITION_Y_PROP = "cowell_initial_position_y";
    private static final String INITIAL_POSITION_Y_DEFAULT = "0";
    private static final String INITIAL_POSITION_Z_PROP = "cowell_initial_position_z";
    private static final String INITIAL_POSITION_Z_DEFAULT = "0";
    private static final String INITIAL_VELOCITY_X_PROP = "cowell_initial_velocity_x";
    private static final String INITIAL_VELOCITY_X_DEFAULT = "0";
    private static final String INITIAL_VELOCITY_Y_PROP = "cowell_initial_velocity_y";
    private static final String INITIAL_VELOCITY_Y_DEFAULT = "7.5e3";
    private static final String INITIAL_VELOCITY_Z_PROP = "cowell_initial_velocity_z";
    private static final String INITIAL_VELOCITY_Z_DEFAULT = "0";

    private static final String PROPAGATION_TIME_STEP_PROP = "propagation_time_step";
    private static final String PROPAGATION_TIME_STEP_DEFAULT = "10";
    private static final String INTEGRATION_MIN_STEP_PROP = "cowell_integration_min_step";
    /**
     * The min and max values bound the adaptive integrator step, in seconds. The position
     * tolerance is an error in metres, from which the constructor derives per-component absolute
     * and relative tolerances.
     */
    private static final String INTEGRATION_MIN_STEP_DEFAULT = "0.001";
    private static final String INTEGRATION_MAX_STEP_PROP = "cowell_integration_max_step";
    private static final String INTEGRATION_MAX_STEP_DEFAULT = "500.0";
    private static final String POSITION_TOLERANCE_PROP = "cowell_position_tolerance";
    private static final String POSITION_TOLERANCE_DEFAULT = "1.0";
    

    private static final String GRAVITY_FIELD_DEGREE_PROP = "cowell_gravity_field_degree";
    /**
     * These are the degree and order of the spherical-harmonics gravity field, 20 by 20 by
     * default. The order is expected to be no larger than the degree.
     */
    private static final String GRAVITY_FIELD_DEGREE_DEFAULT = "20";
    private static final String GRAVITY_FIELD_ORDER_PROP = "cowell_gravity_field_order";
    private static final String GRAVITY_FIELD_ORDER_DEFAULT = "20";
    private static final String DRAG_COEFF_PROP = "cowell_drag_coeff";
    /**
     * Drag uses coefficient 2.2 on a 10 m² area. Radiation pressure uses a 20 m² area with
     * reflection coefficient 1.3.
     */
    private static final String DRAG_COEFF_DEFAULT = "2.2";
    private static final String CROSS_SECTION_DRAG_PROP = "cowell_cross_section_drag";
    private static final String CROSS_SECTION_DRAG_DEFAULT = "10.0";
    private static final String CROSS_SECTION_RADIATION_PROP = "cowell_cross_section_radiation";
    private static final String CROSS_SECTION_RADIATION_DEFAULT = "20.0";
    private static final String RADIATION_REFLECTIVITY_PROP = "cowell_radiation_reflectivity";
    private static final String RADIATION_REFLECTIVITY_DEFAULT = "1.3";


    /**
     * These fields are set once in the constructor. Both sampling methods read the same
     * propagator, start date, duration and step.
     */
    private final Frame inertialFrame;
    private final AbsoluteDate initialDate;
    private final NumericalPropagator propagator;
    private final String orbitResultsPath;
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
     * Each value goes through Integer.parseInt or Double.parseDouble, so a malformed property
     * throws NumberFormatException and no object is built.
     */
    public CowellOrbitPropagation(Properties props){
        // Load geophysical data
        DirectoryDataLoader dataLoader = new DirectoryDataLoader(props.getProperty(GEOPHYSICAL_DATA_PATH_PROP, GEOPHYSICAL_DATA_PATH_DEFAULT));
        // This runs before the Orekit lookups below that read data files: the UTC scale, ITRF, the
        // gravity field, Earth's GM and solar activity.
        dataLoader.loadData();

        // EME2000 is the frame of the initial orbit, so every position the sampling methods return
        // or write is expressed in it.
        this.inertialFrame = FramesFactory.getEME2000();

        // Initial orbit parameters
        int initialYear = Integer.parseInt(props.getProperty(INITIAL_YEAR_PROP, INITIAL_YEAR_DEFAULT));
        int initialMonth = Integer.parseInt(props.getProperty(INITIAL_MONTH_PROP, INITIAL_MONTH_DEFAULT));
        int initialDay = Integer.parseInt(props.getProperty(INITIAL_DAY_PROP, INITIAL_DAY_DEFAULT));
        int initialHour = Integer.parseInt(props.getProperty(INITIAL_HOUR_PROP, INITIAL_HOUR_DEFAULT));
        int initialMinute = Integer.parseInt(props.getProperty(INITIAL_MINUTE_PROP, INITIAL_MINUTE_DEFAULT));
        double initialSecond = Double.parseDouble(props.getProperty(INITIAL_SECOND_PROP, INITIAL_SECOND_DEFAULT));
        // The calendar fields are read in the UTC time scale. The seconds field is a double, so
        // fractional seconds such as 30.5 are accepted.
        this.initialDate = new AbsoluteDate(
            initialYear,
            initialMonth,
            initialDay,
            initialHour,
            initialMinute,
            initialSecond,
            TimeScalesFactory.getUTC()
        );

        double initialPositionX = Double.parseDouble(props.getProperty(INITIAL_POSITION_X_PROP, INITIAL_POSITION_X_DEFAULT));
        double initialPositionY = Double.parseDouble(props.getProperty(INITIAL_POSITION_Y_PROP, INITIAL_POSITION_Y_DEFAULT));
        double initialPositionZ = Double.parseDouble(props.getProperty(INITIAL_POSITION_Z_PROP, INITIAL_POSITION_Z_DEFAULT));
        // The position vector is in metres in EME2000. The default is (7000000, 0, 0).
        Vector3D initialPosition = new Vector3D(initialPositionX, initialPositionY, initialPositionZ);

        double initialVelocityX = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_X_PROP, INITIAL_VELOCITY_X_DEFAULT));
        double initialVelocityY = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_Y_PROP, INITIAL_VELOCITY_Y_DEFAULT));
        double initialVelocityZ = Double.parseDouble(props.getProperty(INITIAL_VELOCITY_Z_PROP, INITIAL_VELOCITY_Z_DEFAULT));
        Vector3D initialVelocity = new Vector3D(initialVelocityX, initialVelocityY, initialVelocityZ);

        // Create initial orbit
        initialOrbit = new CartesianOrbit(new PVCoordinates(initialPosition, initialVelocity), inertialFrame, initialDate, CelestialBodyFactory.getEarth().getGM());
        
        // Integration parameters
        minStep = Double.parseDouble(props.getProperty(INTEGRATION_MIN_STEP_PROP, INTEGRATION_MIN_STEP_DEFAULT));
        maxStep = Double.parseDouble(props.getProperty(INTEGRATION_MAX_STEP_PROP, INTEGRATION_MAX_STEP_DEFAULT));
        positionTolerance = Double.parseDouble(props.getProperty(POSITION_TOLERANCE_PROP, POSITION_TOLERANCE_DEFAULT));
        // Element [0] holds the absolute tolerances and element [1] the relative ones, one per
        // state component. They are built for CARTESIAN to match setOrbitType below, so the
        // tolerance vectors line up with the integrated position and velocity components.
        double[][] tolerances = NumericalPropagator.tolerances(positionTolerance, initialOrbit, OrbitType.CARTESIAN);

        // Force model parameters
        gravityFieldDegree = Integer.parseInt(props.getProperty(GRAVITY_FIELD_DEGREE_PROP, GRAVITY_FIELD_DEGREE_DEFAULT));
        // With the defaults of degree 20 and order 20, the provider supplies coefficients up to
        // that size. The Holmes-Featherstone model below evaluates them.
        gravityFieldOrder = Integer.parseInt(props.getProperty(GRAVITY_FIELD_ORDER_PROP, GRAVITY_FIELD_ORDER_DEFAULT));
        // Spherical harmonics gravity field of the configured degree and order
        final NormalizedSphericalHarmonicsProvider gravityField = GravityFieldFactory.getNormalizedProvider(gravityFieldDegree, gravityFieldOrder);

        dragCoeff = Double.parseDouble(props.getProperty(DRAG_COEFF_PROP, DRAG_COEFF_DEFAULT));
        crossSectionDrag = Double.parseDouble(props.getProperty(CROSS_SECTION_DRAG_PROP, CROSS_SECTION_DRAG_DEFAULT));
        crossSectionRadiation = Double.parseDouble(props.getProperty(CROSS_SECTION_RADIATION_PROP, CROSS_SECTION_RADIATION_DEFAULT));
        // The area and coefficient pairs are passed to IsotropicDrag and
        // IsotropicRadiationSingleCoefficient in the order (area, coefficient).
        radiationReflectivity = Double.parseDouble(props.getProperty(RADIATION_REFLECTIVITY_PROP, RADIATION_REFLECTIVITY_DEFAULT));


        // Define integrator (adaptive step size for accuracy)
        final DormandPrince853Integrator integrator = new DormandPrince853Integrator(minStep, maxStep, tolerances[0], tolerances[1]);

        // Define propagator (Cowell: handles full force model with numerical integration)
        this.propagator = new NumericalPropagator(integrator);
        propagator.setOrbitType(OrbitType.CARTESIAN);             // Cartesian (inertial) frame
        propagator.setInitialState(new SpacecraftState(initialOrbit));  // Set initial orbit

        // Add gravitational force model
        propagator.addForceModel(new HolmesFeatherstoneAttractionModel(FramesFactory.getITRF(IERSConventions.IERS_2010, true), gravityField));

        // Add atmospheric drag force model
        MarshallSolarActivityFutureEstimation msafe = loadAtmosphericData();
        // Earth is modelled as a WGS84 ellipsoid fixed in ITRF. The same instance serves as the
        // body shape for the atmosphere model and as the occulting body for solar radiation
        // pressure.
        OneAxisEllipsoid earth = new OneAxisEllipsoid(Constants.WGS84_EARTH_EQUATORIAL_RADIUS, Constants.WGS84_EARTH_FLATTENING, FramesFactory.getITRF(IERSConventions.IERS_2010, true));
        CelestialBody sun       = CelestialBodyFactory.getSun();
        CelestialBody moon      = CelestialBodyFactory.getMoon();
        // NRLMSISE00 computes density from the solar activity data, the Sun's position and the
        // spacecraft's position over the Earth ellipsoid.
        NRLMSISE00 atmosphere   = new NRLMSISE00(msafe, sun, earth);

        // The atmosphere model supplies the density, and IsotropicDrag turns it into an
        // acceleration using the 10 m² area and coefficient 2.2 by default.
        propagator.addForceModel(new DragForce(atmosphere, new IsotropicDrag(crossSectionDrag, dragCoeff)));        
        
        // Add Third-Body Attraction (Sun)
        propagator.addForceModel(new ThirdBodyAttraction(sun));

        // Add Third-Body Attraction (Moon)
        propagator.addForceModel(new ThirdBodyAttraction(moon));

        // Add Solar Radiation Pressure
        propagator.addForceModel(new SolarRadiationPressure(sun, earth, new IsotropicRadiationSingleCoefficient(crossSectionRadiation, radiationReflectivity)));

        // These output settings have no dependency on the propagator and could be read at any
        // point in the constructor.
        this.orbitResultsPath = props.getProperty(ORBIT_RESULTS_PATH_PROP, ORBIT_RESULTS_PATH_DEFAULT);
        this.propagationDuration = Integer.parseInt(props.getProperty(PROPAGATION_DURATION_PROP, PROPAGATION_DURATION_DEFAULT));
        // The step must be positive for the sampling loops to end.
        this.propagationTimeStep = Integer.parseInt(props.getProperty(PROPAGATION_TIME_STEP_PROP, PROPAGATION_TIME_STEP_DEFAULT));
    }

    /**
     * Creates the solar activity source used by NRLMSISE00 with the AVERAGE strength level. The
     * regular expression passed to it selects which data file names the provider accepts. A
     * separate loader with the same strength level is then fed every matching file from the
     * default DataContext.
     */
    private MarshallSolarActivityFutureEstimation loadAtmosphericData() {
        final MarshallSolarActivityFutureEstimation msafe =
            new MarshallSolarActivityFutureEstimation(
                "\\p{Alpha}\\p{Lower}\\p{Lower}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}(?:f|F)10(?:[-_]prd)?\\.(?:txt|TXT)",
                MarshallSolarActivityFutureEstimation.StrengthLevel.AVERAGE);
        final MarshallSolarActivityFutureEstimationLoader msafeLoader =
            new MarshallSolarActivityFutureEstimationLoader(msafe.getStrengthLevel());

        // Add the loader to the context. This is done via the DataContext
        final DataProvidersManager manager = DataContext.getDefault().getDataProvidersManager();
        // The feed call goes through the default DataContext's providers manager, which is where
        // the directory loading in the constructor registers its data.
        manager.feed(msafe.getSupportedNames(), msafeLoader);
        return msafe;
    }

    @Override
    public void propagateOrbitToFile() {
        // The file is truncated and rewritten on each call. An IOException is rethrown as an
        // UncheckedIOException and may leave a partial file. Columns are seconds since
        // initialDate and the EME2000 position in metres.
        try (FileWriter fileWriter = new FileWriter(orbitResultsPath)) {
            fileWriter.write("Time,X,Y,Z\n");
            // If the duration is not a multiple of the step, the last sample falls short of it.
            // For example, a duration of 6005 with step 10 ends at t = 6000.
            for(int t = 0; t <= propagationDuration; t+=propagationTimeStep){
                AbsoluteDate currentDate = initialDate.shiftedBy(t);
                // Each call targets an absolute date, initialDate plus t seconds, rather than an
                // increment from the previous sample.
                SpacecraftState state = propagator.propagate(currentDate);
                double x = state.getPVCoordinates().getPosition().getX();
                double y = state.getPVCoordinates().getPosition().getY();
                double z = state.getPVCoordinates().getPosition().getZ();
                // The numbers are written with Java's default double formatting. Values of 10^7 or
                // more come out in exponent form, such as 1.2E7.
                fileWriter.write(t + "," + x + "," + y + "," + z + "\n");
            }
            // This message prints only after every row has been written, just before
            // try-with-resources closes the writer.
            System.out.println("Orbit data saved to '" + orbitResultsPath + "' successfully!");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<Vector3D> propagateOrbit() {
        // Element i of the list is the position at t = i × propagationTimeStep seconds. This is
        // the same grid as the CSV file.
        List<Vector3D> orbitData = new ArrayList<>();
        for(int t = 0; t <= propagationDuration; t+=propagationTimeStep){
            AbsoluteDate currentDate = initialDate.shiftedBy(t);
            SpacecraftState state = propagator.propagate(currentDate);
            // The position is in EME2000, the frame of the initial orbit, and is in metres.
            orbitData.add(state.getPVCoordinates().getPosition());
        }
        return orbitData;
    }
}
