/*
 * Reads a two-line element set from the configuration and samples the satellite's position over a
 * span of seconds starting at the TLE epoch. The constructor validates and parses the two lines
 * and lets Orekit's TLEPropagator select the extrapolator for them. Both sampling methods then
 * query that shared propagator on the same inclusive grid t = 0, step, 2·step and so on up to the
 * duration; one streams rows to a CSV file and the other collects positions in a list.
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
import org.orekit.propagation.SpacecraftState;
import org.orekit.propagation.analytical.tle.TLE;
import org.orekit.propagation.analytical.tle.TLEPropagator;
import org.orekit.time.AbsoluteDate;

import pt.unl.fct.di.novasys.data.DirectoryDataLoader;

public class WeightedLeastSquaresOrbitPropagation implements IOrbitPropagation {
    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";

    private static final String TLE_LINE1_PROP = "tle_line1";
    private static final String TLE_LINE2_PROP = "tle_line2";

    private static final String ORBIT_RESULTS_PATH_PROP = "orbit_results_path";
    private static final String ORBIT_RESULTS_PATH_DEFAULT = "./orbit_data.csv";

    private static final String PROPAGATION_DURATION_PROP = "propagation_duration";
    private static final String PROPAGATION_DURATION_DEFAULT = "6000";

    private static final String PROPAGATION_TIME_STEP_PROP = "propagation_time_step";
    private static final String PROPAGATION_TIME_STEP_DEFAULT = "10";

    private final Frame inertialFrame;
    private final AbsoluteDate initialDate;
    private final TLEPropagator propagator;

    private final String orbitResultsPath;
    private final int propagationDuration;
    private final int propagationTimeStep;

    public WeightedLeastSquaresOrbitPropagation(Properties props) {
        // Called first, because parsing the TLE epoch and propagating it need the time-scale and
        // frame data loaded from the configured directory (default ./geophysical-data).
        new DirectoryDataLoader(props.getProperty(GEOPHYSICAL_DATA_PATH_PROP, GEOPHYSICAL_DATA_PATH_DEFAULT)).loadData();
        inertialFrame = FramesFactory.getEME2000();

        String tle1 = props.getProperty(TLE_LINE1_PROP);
        String tle2 = props.getProperty(TLE_LINE2_PROP);

        // Neither TLE line has a default. A missing one prints to stderr and calls System.exit(1),
        // terminating the whole JVM instead of throwing to the caller.
        if (tle1 == null || tle2 == null) {
            System.err.println("TLE lines must be provided in the configuration file.");
            System.exit(1);
        }

        // The TLE constructor throws on a malformed line; selectExtrapolator returns SGP4 for
        // near-Earth orbits and SDP4 for periods of 225 minutes or more.
        TLE tle = new TLE(tle1, tle2);
        this.propagator = TLEPropagator.selectExtrapolator(tle);

        // t = 0 in every sample corresponds to this TLE epoch.
        this.initialDate = tle.getDate();

        this.orbitResultsPath = props.getProperty(ORBIT_RESULTS_PATH_PROP, ORBIT_RESULTS_PATH_DEFAULT);
        this.propagationDuration = Integer.parseInt(props.getProperty(PROPAGATION_DURATION_PROP, PROPAGATION_DURATION_DEFAULT));
        this.propagationTimeStep = Integer.parseInt(props.getProperty(PROPAGATION_TIME_STEP_PROP, PROPAGATION_TIME_STEP_DEFAULT));
    }

    @Override
    public void propagateOrbitToFile() {
        try (FileWriter fileWriter = new FileWriter(this.orbitResultsPath)) {
            fileWriter.write("Time,X,Y,Z\n");

            // With the defaults 6000 and 10 this writes 601 rows, t = 0 through 6000; a zero or
            // negative step would never move t past the duration.
            for (int t = 0; t <= this.propagationDuration; t += this.propagationTimeStep) {
                AbsoluteDate currentDate = this.initialDate.shiftedBy(t);
                SpacecraftState state = this.propagator.propagate(currentDate);

                // Positions are in metres in the frame of the TLE propagator's states (TEME).
                double x = state.getPVCoordinates().getPosition().getX();
                double y = state.getPVCoordinates().getPosition().getY();
                double z = state.getPVCoordinates().getPosition().getZ();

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

        // Same grid as the file output: element i is the position at epoch + i * step seconds, and
        // the list is empty when the duration is negative.
        for (int t = 0; t <= this.propagationDuration; t += this.propagationTimeStep) {
            AbsoluteDate currentDate = this.initialDate.shiftedBy(t);
            SpacecraftState state = this.propagator.propagate(currentDate);
            orbitData.add(state.getPVCoordinates().getPosition());
        }

        return orbitData;
    }
}
