/*
 * Builds a two-body Keplerian orbit from configuration properties and samples the satellite's
 * position at evenly spaced times after a configured start date. The constructor loads Orekit
 * data, turns the date fields into a UTC date, converts the angle properties from degrees to
 * radians and wraps the resulting orbit in a KeplerianPropagator. propagateOrbitToFile and
 * propagateOrbit then run the same time loop over that shared propagator. The first writes
 * Time,X,Y,Z rows to the configured CSV path, and the second returns the positions as a list.
 */
package pt.unl.fct.di.novasys.orbit_propagation;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.orekit.frames.Frame;
import org.orekit.frames.FramesFactory;
import org.orekit.orbits.KeplerianOrbit;
import org.orekit.orbits.Orbit;
import org.orekit.orbits.PositionAngleType;
import org.orekit.propagation.SpacecraftState;
import org.orekit.propagation.analytical.KeplerianPropagator;
import org.orekit.time.AbsoluteDate;
import org.orekit.time.TimeScalesFactory;

import pt.unl.fct.di.novasys.data.DirectoryDataLoader;

public class KeplerianOrbitPropagation implements IOrbitPropagation {
    /**
     * Passed to KeplerianOrbit as the central body's gravitational parameter, and the propagator
     * takes it from that initial orbit.
     */
    private static final double MU = 3.986004415E14;
    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";
    private static final String INITIAL_YEAR_PROP = "kepler_initial_year";
    private static final String INITIAL_YEAR_DEFAULT = "2025";
    private static final String INITIAL_MONTH_PROP = "kepler_initial_month";
    private static final String INITIAL_MONTH_DEFAULT = "1";
    private static final String INITIAL_DAY_PROP = "kepler_initial_day";
    private static final String INITIAL_DAY_DEFAULT = "1";
    private static final String INITIAL_HOUR_PROP = "kepler_initial_hour";
    private static final String INITIAL_HOUR_DEFAULT = "0";
    private static final String INITIAL_MINUTE_PROP = "kepler_initial_minute";
    private static final String INITIAL_MINUTE_DEFAULT = "0";
    private static final String INITIAL_SECOND_PROP = "kepler_initial_second";
    private static final String INITIAL_SECOND_DEFAULT = "0.0";
    private static final String SEMI_MAJOR_AXIS_PROP = "kepler_semi_major_axis";
    /**
     * Parsed as a double, so scientific notation works: 7000e3 becomes 7,000,000, in the SI metres
     * Orekit uses.
     */
    private static final String SEMI_MAJOR_AXIS_DEFAULT = "7000e3";
    private static final String ECCENTRICITY_PROP = "kepler_eccentricity";
    private static final String ECCENTRICITY_DEFAULT = "0.01";
    private static final String INCLINATION_PROP = "kepler_inclination";
    /**
     * The angle defaults are in degrees, and the constructor converts them; for example, 45
     * becomes about 0.785 rad.
     */
    private static final String INCLINATION_DEFAULT = "45";
    private static final String OMEGA_PROP = "kepler_omega";
    private static final String OMEGA_DEFAULT = "30";
    private static final String RAAN_PROP = "kepler_raan";
    private static final String RAAN_DEFAULT = "60";
    private static final String ANOMALY_PROP = "kepler_anomaly";
    private static final String ANOMALY_DEFAULT = "0";
    private static final String ORBIT_RESULTS_PATH_PROP = "orbit_results_path";
    private static final String ORBIT_RESULTS_PATH_DEFAULT = "./orbit_data.csv";
    private static final String PROPAGATION_DURATION_PROP = "propagation_duration";
    /**
     * With these defaults, both loops sample t = 0, 10, ..., 6000 seconds, which gives 601
     * positions in all.
     */
    private static final String PROPAGATION_DURATION_DEFAULT = "6000";
    private static final String PROPAGATION_TIME_STEP_PROP = "propagation_time_step";
    private static final String PROPAGATION_TIME_STEP_DEFAULT = "10";
    private final Frame inertialFrame;
    /**
     * Reference epoch; every sample time is an offset in seconds from it.
     */
    private final AbsoluteDate initialDate;
    private final Orbit initialOrbit;
    /**
     * Built once from initialOrbit and reused by both sampling methods.
     */
    private final KeplerianPropagator propagator;
    private final String orbitResultsPath;
    private final int propagationTimeStep;
    private final int propagationDuration;

    public KeplerianOrbitPropagation(Properties props) {
        //load the geophysical data that will be required
        DirectoryDataLoader loader = new DirectoryDataLoader(
                props.getProperty(GEOPHYSICAL_DATA_PATH_PROP, GEOPHYSICAL_DATA_PATH_DEFAULT));
        // Must run before the frame and UTC lookups below, which draw on the data this loader
        // provides.
        loader.loadData();
        inertialFrame = FramesFactory.getEME2000();
        int initialYear = Integer.parseInt(props.getProperty(INITIAL_YEAR_PROP,
                INITIAL_YEAR_DEFAULT));
        int initialMonth = Integer.parseInt(props.getProperty(INITIAL_MONTH_PROP,
                INITIAL_MONTH_DEFAULT));
        int initialDay = Integer.parseInt(props.getProperty(INITIAL_DAY_PROP,
                INITIAL_DAY_DEFAULT));
        int initialHour = Integer.parseInt(props.getProperty(INITIAL_HOUR_PROP,
                INITIAL_HOUR_DEFAULT));
        int initialMinute = Integer.parseInt(props.getProperty(INITIAL_MINUTE_PROP,
                INITIAL_MINUTE_DEFAULT));
        double initialSecond = Double.parseDouble(props.getProperty(INITIAL_SECOND_PROP,
                INITIAL_SECOND_DEFAULT));
        // The six date fields are interpreted in UTC, so the epoch is a UTC calendar time.
        initialDate = new AbsoluteDate(initialYear, initialMonth, initialDay, initialHour,
                initialMinute, initialSecond, TimeScalesFactory.getUTC());
        double semiMajorAxis = Double.parseDouble(props.getProperty(SEMI_MAJOR_AXIS_PROP,
                SEMI_MAJOR_AXIS_DEFAULT));
        double eccentricity = Double.parseDouble(props.getProperty(ECCENTRICITY_PROP,
                ECCENTRICITY_DEFAULT));
        double inclination = Math.toRadians(Double.parseDouble(props.getProperty(INCLINATION_PROP,
                INCLINATION_DEFAULT)));
        double omega = Math.toRadians(Double.parseDouble(props.getProperty(OMEGA_PROP,
                OMEGA_DEFAULT)));
        double raan = Math.toRadians(Double.parseDouble(props.getProperty(RAAN_PROP,
                RAAN_DEFAULT)));
        double anomaly = Math.toRadians(Double.parseDouble(props.getProperty(ANOMALY_PROP,
                ANOMALY_DEFAULT)));
        // The arguments go in the order a, e, i, then omega in the perigee-argument slot, then
        // raan. PositionAngleType.TRUE makes anomaly a true anomaly, so the default 0 starts the
        // satellite at perigee.
        initialOrbit = new KeplerianOrbit(semiMajorAxis, eccentricity, inclination, omega, raan,
                anomaly, PositionAngleType.TRUE, inertialFrame, initialDate, MU);
        this.propagator = new KeplerianPropagator(initialOrbit);
        // Shares its property name and default with the Hermite propagator, so both write to
        // ./orbit_data.csv unless configured otherwise.
        orbitResultsPath = props.getProperty(ORBIT_RESULTS_PATH_PROP, ORBIT_RESULTS_PATH_DEFAULT);
        propagationDuration = Integer.parseInt(props.getProperty(PROPAGATION_DURATION_PROP,
                PROPAGATION_DURATION_DEFAULT));
        propagationTimeStep = Integer.parseInt(props.getProperty(PROPAGATION_TIME_STEP_PROP,
                PROPAGATION_TIME_STEP_DEFAULT));
    }

    /**
     * will propagate orbit data to a CSV file declared in the configuration
     */
    @Override
    public void propagateOrbitToFile() {
        try (FileWriter fileWriter = new FileWriter(orbitResultsPath)) {
            fileWriter.write("Time,X,Y,Z\n");
            // t runs from 0 through propagationDuration inclusive. If the duration is not a
            // multiple of the step, for example 25 with step 10, the last row is t = 20 and the
            // end time is never sampled. A negative duration leaves only the header.
            for (int t = 0; t <= propagationDuration; t += propagationTimeStep) {
                AbsoluteDate currentDate = initialDate.shiftedBy(t);
                // Each date goes straight to the analytical propagator, so each row is the
                // two-body solution at that time rather than a step from the previous row.
                SpacecraftState state = propagator.propagate(currentDate);
                // Positions are in the orbit's frame, EME2000, in metres.
                double x = state.getPVCoordinates().getPosition().getX();
                double y = state.getPVCoordinates().getPosition().getY();
                double z = state.getPVCoordinates().getPosition().getZ();
                // The time column is the integer offset in seconds from initialDate, not an
                // absolute date.
                fileWriter.write(t + "," + x + "," + y + "," + z + "\n");
            }
            System.out.println("Orbit data saved to '" + orbitResultsPath + "' successfully!");
        } catch (IOException e) {
            // The error is rethrown, and rows written before it remain in the file.
            throw new UncheckedIOException("Failed to write orbit data to '" + orbitResultsPath + "'", e);
        }
    }

    /**
     * will propagate the orbit in memory
     *
     * @return a list of vectors where each vector holds the satellite's
     * position at one propagation time step
     */
    @Override
    public List<Vector3D> propagateOrbit() {
        List<Vector3D> orbitData = new ArrayList<>();
        // Uses the same sampling as propagateOrbitToFile, so element k matches the CSV row with t
        // = k * propagationTimeStep. A negative duration yields an empty list.
        for (int t = 0; t <= propagationDuration; t += propagationTimeStep) {
            AbsoluteDate currentDate = initialDate.shiftedBy(t);
            SpacecraftState state = propagator.propagate(currentDate);
            orbitData.add(state.getPVCoordinates().getPosition());
        }
        return orbitData;
    }
}
