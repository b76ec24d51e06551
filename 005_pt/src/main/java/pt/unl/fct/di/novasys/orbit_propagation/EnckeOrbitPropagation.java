package pt.unl.fct.di.novasys.orbit_propagation;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.hipparchus.ode.nonstiff.DormandPrince853Integrator;
import org.orekit.bodies.CelestialBodyFactory;
import org.orekit.forces.gravity.HolmesFeatherstoneAttractionModel;
import org.orekit.forces.gravity.potential.GravityFieldFactory;
import org.orekit.forces.gravity.potential.NormalizedSphericalHarmonicsProvider;
import org.orekit.frames.Frame;
import org.orekit.frames.FramesFactory;
import org.orekit.orbits.CartesianOrbit;
import org.orekit.orbits.KeplerianOrbit;
import org.orekit.orbits.Orbit;
import org.orekit.orbits.OrbitType;
import org.orekit.propagation.SpacecraftState;
import org.orekit.propagation.numerical.NumericalPropagator;
import org.orekit.time.AbsoluteDate;
import org.orekit.utils.PVCoordinates;

import pt.unl.fct.di.novasys.data.DirectoryDataLoader;
import pt.unl.fct.di.novasys.utils.CSVRecord;
import pt.unl.fct.di.novasys.utils.CSVUtils;

// This class deals with the orbit propagation
public class EnckeOrbitPropagation implements IOrbitPropagation {

    // Default geophysical data path
    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    /**
     * Read first so that every later Orekit lookup in the constructor (frames, Earth GM, gravity
     * field) comes after this load.
     */
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";
    // Default results file path
    private static final String ORBIT_RESULTS_PATH_PROP = "orbit_results_path";
    private static final String ORBIT_RESULTS_PATH_DEFAULT = "./orbit_data.csv";
    // Default input orbit data path
    private static final String INPUT_ORBIT_DATA_PATH_PROP = "encke_input_orbit_data_path";
    /**
     * The default matches the results path. Inputs are read in the constructor, before any write,
     * so overwriting the same file later does not affect the loaded states.
     */
    private static final String INPUT_ORBIT_DATA_PATH_DEFAULT = "./orbit_data.csv";
    // Default velocity parameters
    private static final String VELOCITY_X_PROP = "encke_velocity_x";
    private static final String VELOCITY_X_DEFAULT = "0.001";
    private static final String VELOCITY_Y_PROP = "encke_velocity_y";
    private static final String VELOCITY_Y_DEFAULT = "0.002";
    private static final String VELOCITY_Z_PROP = "encke_velocity_z";
    private static final String VELOCITY_Z_DEFAULT = "-0.003";
    // Propagation scenario parameters
    private static final String PROPAGATION_TIME_STEP_PROP = "propagation_time_step";
    private static final String PROPAGATION_TIME_STEP_DEFAULT = "10";
    private static final  String INTEGRATION_MIN_STEP_PROP = "encke_integration_min_step";
    private static final  String INTEGRATION_MIN_STEP_DEFAULT = "0.001";
    private static final  String INTEGRATION_MAX_STEP_PROP = "encke_integration_max_step";
    private static final  String INTEGRATION_MAX_STEP_DEFAULT = "500.0";
    private static final  String POSITION_TOLERANCE_PROP = "encke_position_tolerance";
    private static final  String POSITION_TOLERANCE_DEFAULT = "1.0";
    // Default gravity field parameters
    private static final String GRAVITY_FIELD_DEGREE_PROP = "encke_gravity_field_degree";
    private static final String GRAVITY_FIELD_DEGREE_DEFAULT = "20";
    private static final String GRAVITY_FIELD_ORDER_PROP = "encke_gravity_field_order";
    private static final String GRAVITY_FIELD_ORDER_DEFAULT = "20";

    /**
     * This list is fixed at construction. Each call propagates the same states again from their
     * original dates.
     */
    private final List<SpacecraftState> inputStates;
    private final String orbitResultsPath;
    private final String inputOrbitDataPath;

    // Encke-specific properties
    private final Vector3D velocity; // Velocity vector components
    private final Frame inertialFrame; // Inertial frame

    // File-based config parameters
    private final int propagationTimeStep; // Time step for the propagation
    private final double minStep;         // Minimum step for the integrator
    private final double maxStep;         // Maximum step for the integrator
    private final double positionTolerance; // Tolerance in position
    private final int gravityFieldDegree; // Gravity field: degree
    private final int gravityFieldOrder;  // Gravity field: order

    public EnckeOrbitPropagation(Properties props) {
        // Initialize the dataset paths
        new DirectoryDataLoader(props.getProperty(GEOPHYSICAL_DATA_PATH_PROP, GEOPHYSICAL_DATA_PATH_DEFAULT)).loadData();

        // Load inertial frame
        inertialFrame = FramesFactory.getEME2000();

        // Load input orbit data file
        inputOrbitDataPath = props.getProperty(INPUT_ORBIT_DATA_PATH_PROP, INPUT_ORBIT_DATA_PATH_DEFAULT);

        // Load propagation time step, min step, max step, and position tolerance
        propagationTimeStep = Integer.parseInt(props.getProperty(PROPAGATION_TIME_STEP_PROP, PROPAGATION_TIME_STEP_DEFAULT));
        // Integer.parseInt rejects values such as "10.5" for the time step, so the constructor
        // throws NumberFormatException. Min step must not exceed max step.
        minStep = Double.parseDouble(props.getProperty(INTEGRATION_MIN_STEP_PROP, INTEGRATION_MIN_STEP_DEFAULT));
        maxStep = Double.parseDouble(props.getProperty(INTEGRATION_MAX_STEP_PROP, INTEGRATION_MAX_STEP_DEFAULT));
        positionTolerance = Double.parseDouble(props.getProperty(POSITION_TOLERANCE_PROP, POSITION_TOLERANCE_DEFAULT));

        // Load gravity field degree and order
        gravityFieldDegree = Integer.parseInt(props.getProperty(GRAVITY_FIELD_DEGREE_PROP, GRAVITY_FIELD_DEGREE_DEFAULT));
        gravityFieldOrder = Integer.parseInt(props.getProperty(GRAVITY_FIELD_ORDER_PROP, GRAVITY_FIELD_ORDER_DEFAULT));

        // Load initial velocity components defined as properties
        double velocityX = Double.parseDouble(props.getProperty(VELOCITY_X_PROP, VELOCITY_X_DEFAULT));
        double velocityY = Double.parseDouble(props.getProperty(VELOCITY_Y_PROP, VELOCITY_Y_DEFAULT));
        double velocityZ = Double.parseDouble(props.getProperty(VELOCITY_Z_PROP, VELOCITY_Z_DEFAULT));
        // This must be set before getInputStates runs, because that method reads this field for
        // every record.
        velocity = new Vector3D(velocityX, velocityY, velocityZ);

        // Load input states
        inputStates = getInputStates();

        // Defines the file path that the orbit data to save
        orbitResultsPath = props.getProperty(ORBIT_RESULTS_PATH_PROP, ORBIT_RESULTS_PATH_DEFAULT);
    }

    /*
     This method obtains a List<SpacecraftState> containing inputStates from CSVRecord objects.
     Each inputState is created using a spacecraft's X, Y, and Z coordinates, its initial velocity,
     the Earth's gravitational parameter (GM), the Inertial Frame EME2000 and the corresponding time.
     */
    private List<SpacecraftState> getInputStates() {
        List<CSVRecord> records = CSVUtils.readOrbitData(inputOrbitDataPath);
        List<SpacecraftState> states = new ArrayList<>();

        for (CSVRecord csvRecord : records) {

            // The CSV supplies only position and time. Every record gets the same configured
            // velocity vector.
            PVCoordinates pvCoordinates = new PVCoordinates(
                    new Vector3D(csvRecord.getX(), csvRecord.getY(), csvRecord.getZ()),
                    velocity
            );

            // The record time is taken as seconds after J2000. For example, a time of 3600 gives a
            // date one hour after the epoch.
            AbsoluteDate currentDate = AbsoluteDate.J2000_EPOCH.shiftedBy(csvRecord.getTime());

            Orbit orbit = new CartesianOrbit(pvCoordinates,
                    FramesFactory.getEME2000(),
                    currentDate,
                    CelestialBodyFactory.getEarth().getGM()
            );

            states.add(new SpacecraftState(orbit));
        }
        return states;
    }

    /*
     This method propagates each of the inputStates by one propagation time step and
     writes the resulting "Time, X, Y, Z" data to the file specified by "orbitResultsPath".
     Exits the program if there are no input states.
     */
    @Override
    public void propagateOrbitToFile() {
        // The exit happens before the FileWriter opens, so an existing results file is left
        // untruncated when there is nothing to write.
        if (inputStates.isEmpty()) {
            System.err.println("No input states found!");
            System.exit(1);
        }

        // FileWriter truncates the file. On IOException an UncheckedIOException is thrown and the file
        // keeps only the rows written so far.
        try (FileWriter fileWriter = new FileWriter(orbitResultsPath)) {
            fileWriter.write("Time,X,Y,Z\n");

            for (SpacecraftState state : inputStates) {

                // Propagate and write data points
                SpacecraftState finalState = propagateWithEncke(state);

                Vector3D position = finalState.getPVCoordinates().getPosition();
                // The written time is the input time plus one step, rounded to whole seconds since
                // J2000. For example, input 100 with step 10 writes 110.
                fileWriter.write(Math.round(finalState.getDate().durationFrom(AbsoluteDate.J2000_EPOCH)) + "," +
                        position.getX() + "," +
                        position.getY() + "," +
                        position.getZ() + "\n");

            }

            System.out.println("Orbit data saved to '" + orbitResultsPath + "' successfully!");
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save orbit data to '" + orbitResultsPath + "'", e);
        }
    }

    /*
      Uses Orekit's propagators (Encke's method) to predict orbital positions.
      Using an initial initialState, this method uses a reference orbit,
      the inertial frame previously defined, tolerances in position and a
      Dormand-Prince 853 integrator.
      Then, it computes the state propagated by one propagation time step.
     */
    private SpacecraftState propagateWithEncke(SpacecraftState initialState) {
        // Reference orbit for Encke
        KeplerianOrbit referenceOrbit = new KeplerianOrbit(
                initialState.getOrbit().getPVCoordinates(),
                inertialFrame,
                initialState.getDate(),
                CelestialBodyFactory.getEarth().getGM());

        // Tolerances
        double[][] tolerances = NumericalPropagator.tolerances(positionTolerance, referenceOrbit, OrbitType.CARTESIAN);
        // tolerances[0] holds the absolute tolerances and tolerances[1] the relative ones. Both
        // are scaled from this state's own orbit.
        DormandPrince853Integrator integrator = new DormandPrince853Integrator(minStep, maxStep, tolerances[0], tolerances[1]);

        // A fresh integrator and propagator are built per state, so no integration history carries
        // between input states.
        NumericalPropagator propagator = new NumericalPropagator(integrator);
        // This must match the CARTESIAN type passed to tolerances, since the tolerance arrays are
        // laid out per orbit component.
        propagator.setOrbitType(OrbitType.CARTESIAN);
        propagator.setInitialState(initialState);

        // Gravity model using Holmes-Featherstone
        NormalizedSphericalHarmonicsProvider gravityField = GravityFieldFactory.getNormalizedProvider(gravityFieldDegree, gravityFieldOrder);
        // The gravity field is truncated to the configured degree and order. Higher values add
        // cost to every integration step.
        HolmesFeatherstoneAttractionModel gravityModel = new HolmesFeatherstoneAttractionModel(inertialFrame, gravityField);
        propagator.addForceModel(gravityModel);

        // Propagate for one propagation time step
        return propagator.propagate(initialState.getDate().shiftedBy(propagationTimeStep));
    }

    /*
      Returns a list of position vectors by propagating each of the input states
      and storing the resulting positions.
    */
    @Override
    public List<Vector3D> propagateOrbit() {
        // An empty input gives an empty list here, unlike propagateOrbitToFile, which exits the
        // program.
        List<Vector3D> orbitData = new ArrayList<>();

        for (SpacecraftState state : inputStates) {
            // Propagate the state using Encke
            SpacecraftState finalState = propagateWithEncke(state);

            // Record the position
            Vector3D position = finalState.getPVCoordinates().getPosition();
            orbitData.add(position);
        }

        return orbitData;
    }
}
