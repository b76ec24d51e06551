package pt.unl.fct.di.novasys.orbit_propagation;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.hipparchus.util.Pair;
import org.orekit.bodies.CelestialBodyFactory;
import org.orekit.frames.Frame;
import org.orekit.frames.FramesFactory;
import org.orekit.orbits.CartesianOrbit;
import org.orekit.orbits.Orbit;
import org.orekit.orbits.OrbitHermiteInterpolator;
import org.orekit.propagation.SpacecraftState;
import org.orekit.time.AbsoluteDate;
import org.orekit.time.TimeInterpolator;
import org.orekit.time.TimeScalesFactory;
import org.orekit.utils.CartesianDerivativesFilter;
import org.orekit.utils.PVCoordinates;

import pt.unl.fct.di.novasys.data.DirectoryDataLoader;
import pt.unl.fct.di.novasys.utils.CSVRecord;
import pt.unl.fct.di.novasys.utils.CSVUtils;

/**
 * Implement space trajectory propagation
 * based upon the Hermite interpolation.
 * This algorithm uses the sampled data of the orbit, read by default
 * from orbit_data.csv, to generate the orbit's curve.
 */
public class HermiteInterpolationOrbitPropagation implements IOrbitPropagation {
    /**
     * Each setting below is a key with a string default that is parsed in the constructor. A
     * malformed number makes the constructor throw NumberFormatException.
     */
    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";
    private static final String INTERPOLATION_POINTS_PROP = "interpolation_points";
    private static final String INTERPOLATION_POINTS_DEFAULT = "10";
    private static final String EXTRAPOLATION_THRESHOLD_PROP = "extrapolation_threshold";
    private static final String EXTRAPOLATION_THRESHOLD_DEFAULT = "0.001";
    private static final String ORBIT_RESULTS_PATH_PROP = "orbit_results_path";
    private static final String ORBIT_RESULTS_PATH_DEFAULT = "./orbit_data.csv";
    private static final String INPUT_ORBIT_DATA_PATH_PROP = "hermite_input_orbit_data_path";
    private static final String INPUT_ORBIT_DATA_PATH_DEFAULT = "./orbit_data.csv";
    private static final String VELOCITY_X_PROP = "hermite_velocity_x";
    private static final String VELOCITY_X_DEFAULT = "0.001";
    private static final String VELOCITY_Y_PROP = "hermite_velocity_y";
    private static final String VELOCITY_Y_DEFAULT = "0.002";
    private static final String VELOCITY_Z_PROP = "hermite_velocity_z";
    private static final String VELOCITY_Z_DEFAULT = "-0.003";
    private static final String TARGET_YEAR_PROP = "target_year";
    private static final String TARGET_YEAR_DEFAULT = "2030";
    private static final String TARGET_MONTH_PROP = "target_month";
    private static final String TARGET_MONTH_DEFAULT = "1";
    private static final String TARGET_DAY_PROP = "target_day";
    private static final String TARGET_DAY_DEFAULT = "1";
    private static final String TARGET_HOUR_PROP = "target_hour";
    private static final String TARGET_HOUR_DEFAULT = "0";
    private static final String TARGET_MINUTE_PROP = "target_minute";
    private static final String TARGET_MINUTE_DEFAULT = "0";
    private static final String TARGET_SECOND_PROP = "target_second";
    private static final String TARGET_SECOND_DEFAULT = "0.0";
    /**
     * These signs multiply the absolute time gap in extrapolate, so the direction alone decides
     * whether the step goes back or forward in time.
     */
    private static final int BACKWARD_EXTRAPOLATION_DIRECTION = -1;
    private static final int FORWARD_EXTRAPOLATION_DIRECTION = 1;
    private final Pair<List<SpacecraftState>, List<Orbit>> inputStates;
    private final Frame inertialFrame;
    private final int interpolationPoints;
    private final double extrapolationThreshold;
    private final TimeInterpolator<Orbit> interpolator;
    private final String inputOrbitDataPath;
    private final String orbitResultsPath;
    private final Vector3D velocity;
    private final int targetYear;
    private final int targetMonth;
    private final int targetDay;
    private final int targetHour;
    private final int targetMinute;
    private final double targetSecond;

    /**
     * Construct the required atributes for interpolation
     * as well as retrieve the input orbit data
     *
     * @param props - configuration properties
     */
    public HermiteInterpolationOrbitPropagation(Properties props) {
        //load geophysical data so that input orbit data can be loaded
        DirectoryDataLoader loader = new DirectoryDataLoader(
                props.getProperty(GEOPHYSICAL_DATA_PATH_PROP,
                        GEOPHYSICAL_DATA_PATH_DEFAULT));
        // This must run before getInputStates, which needs the EME2000 frame and Earth's GM.
        loader.loadData();
        inputOrbitDataPath = props.getProperty(INPUT_ORBIT_DATA_PATH_PROP,
                INPUT_ORBIT_DATA_PATH_DEFAULT);
        //read constant velocity from configuration file
        double velocityX = Double.parseDouble(props.getProperty(VELOCITY_X_PROP,
                VELOCITY_X_DEFAULT));
        double velocityY = Double.parseDouble(props.getProperty(VELOCITY_Y_PROP,
                VELOCITY_Y_DEFAULT));
        double velocityZ = Double.parseDouble(props.getProperty(VELOCITY_Z_PROP,
                VELOCITY_Z_DEFAULT));
        // Every input sample gets this same velocity. Only positions come from the file, and
        // velocity must be assigned before getInputStates runs.
        velocity = new Vector3D(velocityX, velocityY, velocityZ);
        // interpolationPoints is not yet set here, so the sample count is checked later by
        // checkStates and not at construction.
        inputStates = getInputStates();
        inertialFrame = FramesFactory.getEME2000();
        //define Hermite interpolation points
        interpolationPoints = Integer.parseInt(props.getProperty(INTERPOLATION_POINTS_PROP,
                INTERPOLATION_POINTS_DEFAULT));
        extrapolationThreshold = Double.parseDouble(props.getProperty(EXTRAPOLATION_THRESHOLD_PROP,
                EXTRAPOLATION_THRESHOLD_DEFAULT));
        // USE_PV fits both the position and the velocity of each sample, with no acceleration.
        // interpolationPoints is the number of samples used per interpolated date.
        interpolator = new OrbitHermiteInterpolator(interpolationPoints, extrapolationThreshold,
                inertialFrame, CartesianDerivativesFilter.USE_PV);
        orbitResultsPath = props.getProperty(ORBIT_RESULTS_PATH_PROP,
                ORBIT_RESULTS_PATH_DEFAULT);
        targetYear = Integer.parseInt(props.getProperty(TARGET_YEAR_PROP,
                TARGET_YEAR_DEFAULT));
        targetMonth = Integer.parseInt(props.getProperty(TARGET_MONTH_PROP,
                TARGET_MONTH_DEFAULT));
        targetDay = Integer.parseInt(props.getProperty(TARGET_DAY_PROP,
                TARGET_DAY_DEFAULT));
        targetHour = Integer.parseInt(props.getProperty(TARGET_HOUR_PROP,
                TARGET_HOUR_DEFAULT));
        targetMinute = Integer.parseInt(props.getProperty(TARGET_MINUTE_PROP,
                TARGET_MINUTE_DEFAULT));
        targetSecond = Double.parseDouble(props.getProperty(TARGET_SECOND_PROP,
                TARGET_SECOND_DEFAULT));
    }

    /**
     * As an input, this method retrieves a set
     * of sampled data points (satellite's time and coordinates)
     * from a CSV file and, together with the configured constant velocity,
     * converts them into SpacecraftState and Orbit objects, which are then grouped
     * into a pair of lists. The first list contains SpacecraftState
     * objects, while the second contains corresponding Orbit
     * objects derived from the input data.
     *
     * @return a pair of lists containing SpacecraftState and Orbit objects.
     */
    private Pair<List<SpacecraftState>, List<Orbit>> getInputStates() {
        // List order is kept as read. extrapolateOrbit treats the first and last entries as the
        // earliest and latest, so records must be in ascending time.
        List<CSVRecord> records = CSVUtils.readOrbitData(inputOrbitDataPath);
        Pair<List<SpacecraftState>, List<Orbit>> statesPair = new Pair<>(new ArrayList<>(),
                new ArrayList<>());
        for (CSVRecord csvRecord : records) {
            PVCoordinates pvCoordinates = new PVCoordinates(new Vector3D(csvRecord.getX(),
                    csvRecord.getY(), csvRecord.getZ()), velocity);
            // The Time column is read as seconds after J2000_EPOCH, so 3600 means one hour after
            // the epoch.
            AbsoluteDate currentDate = AbsoluteDate.J2000_EPOCH.shiftedBy(csvRecord.getTime());
            // The same orbit object backs both the state and the orbit list entry, so index i in
            // both lists refers to one sample.
            Orbit orbit = new CartesianOrbit(pvCoordinates, FramesFactory.getEME2000(),
                    currentDate, CelestialBodyFactory.getEarth().getGM());
            statesPair.getFirst().add(new SpacecraftState(orbit));
            statesPair.getSecond().add(orbit);
        }
        return statesPair;
    }

    @Override
    public void propagateOrbitToFile() {
        //ensure there are enough input states for the interpolator
        if (!checkStates()) {
            System.err.println("Not enough states for interpolation");
            // This ends the whole JVM with status 1 instead of throwing. Only this method checks
            // the count; propagateOrbit does not.
            System.exit(1);
        }
        // The default output path equals the default input path. The input was already read in the
        // constructor, so truncating it here does not affect this run.
        try (FileWriter fileWriter = new FileWriter(orbitResultsPath)) {
            fileWriter.write("Time,X,Y,Z\n");
            //interpolate the orbit at the date of each input state
            List<SpacecraftState> spacecraftStates = inputStates.getFirst();
            List<Orbit> orbits = inputStates.getSecond();
            for (SpacecraftState state : spacecraftStates) {
                AbsoluteDate targetDate = state.getDate();
                // Only the sample dates themselves are evaluated, so the output has exactly one
                // row per input record.
                Orbit interpolatedOrbit = interpolator.interpolate(targetDate, orbits);
                Vector3D interpolatedPos = interpolatedOrbit.getPVCoordinates().getPosition();
                // Time is written as whole seconds from J2000, using the same convention as the
                // input. For example, 12.6 s is written as 13.
                fileWriter.write(Math.round(targetDate.durationFrom(AbsoluteDate.J2000_EPOCH))
                        + "," + interpolatedPos.getX()
                        + "," + interpolatedPos.getY()
                        + "," + interpolatedPos.getZ() + "\n");
            }
            System.out.println("Orbit data saved to '" + orbitResultsPath + "' successfully!");
        } catch (IOException e) {
            // The error is rethrown, and the file may be left with part of its rows.
            throw new UncheckedIOException("Failed to write orbit data to '" + orbitResultsPath + "'", e);
        }
    }

    private boolean checkStates() {
        // The rule is at least interpolationPoints samples. With the default of 10, nine records
        // fail.
        return inputStates.getFirst().size() >= interpolationPoints;
    }

    /**
     * Extrapolates an orbit at a specified date if the date
     * is outside the range of input orbit states.
     *
     * @return the extrapolated orbit at the specified date, or null if the
     * date is within the input range.
     */
    public Orbit extrapolateOrbit() {
        // Configured fields are taken as a UTC calendar date.
        AbsoluteDate targetDate = new AbsoluteDate(targetYear, targetMonth, targetDay,
                targetHour, targetMinute, targetSecond,
                TimeScalesFactory.getUTC());
        List<Orbit> orbits = inputStates.getSecond();
        // An empty input list throws here, because this method does no count check.
        Orbit firstOrbit = orbits.get(0);
        Orbit lastOrbit = orbits.get(orbits.size() - 1);
        // A target equal to the first or last date, or lying between them, falls through to return
        // null.
        if (targetDate.isBefore(firstOrbit.getDate())) {
            return extrapolate(firstOrbit, targetDate, BACKWARD_EXTRAPOLATION_DIRECTION);
        } else if (targetDate.isAfter(lastOrbit.getDate())) {
            return extrapolate(lastOrbit, targetDate, FORWARD_EXTRAPOLATION_DIRECTION);
        }
        return null;
    }

    /**
     * Extrapolates an orbit from a reference orbit to a target date.
     *
     * @param referenceOrbit the orbit to extrapolate a position from.
     * @param targetDate     the absolute date for which to calculate the extrapolated orbit.
     * @param direction      the direction of extrapolation:
     *                       {@link #BACKWARD_EXTRAPOLATION_DIRECTION} for backward extrapolation and
     *                       {@link #FORWARD_EXTRAPOLATION_DIRECTION} for forward extrapolation.
     * @return the extrapolated orbit at the target date.
     */
    private Orbit extrapolate(Orbit referenceOrbit, AbsoluteDate targetDate, int direction) {
        // timeDelta is negative for backward targets. abs() times direction restores the sign: a
        // target 100 s before the first sample gives -100, so position = p - 100·v.
        double timeDelta = targetDate.durationFrom(referenceOrbit.getDate());
        PVCoordinates referencePV = referenceOrbit.getPVCoordinates();
        Vector3D extrapolatedPos = referencePV.getPosition()
                .add(referencePV.getVelocity().scalarMultiply(Math.abs(timeDelta) * direction));
        // This is a straight-line step with no gravity. Velocity is copied unchanged to the new
        // date.
        PVCoordinates extrapolatedPV = new PVCoordinates(extrapolatedPos, referencePV.getVelocity());
        // This uses Earth's GM from the loaded data, whereas the Keplerian propagator uses a fixed
        // MU.
        return new CartesianOrbit(extrapolatedPV, FramesFactory.getEME2000(), targetDate,
                CelestialBodyFactory.getEarth().getGM());
    }

    @Override
    public List<Vector3D> propagateOrbit() {
        List<Vector3D> orbitData = new ArrayList<>();
        List<SpacecraftState> spacecraftStates = inputStates.getFirst();
        List<Orbit> orbits = inputStates.getSecond();
        for (SpacecraftState state : spacecraftStates) {
            AbsoluteDate targetDate = state.getDate();
            // These are the same dates and interpolation as propagateOrbitToFile, returned in
            // memory without a header or rounding.
            Orbit interpolatedOrbit = interpolator.interpolate(targetDate, orbits);
            orbitData.add(interpolatedOrbit.getPVCoordinates().getPosition());
        }
        return orbitData;
    }
}
