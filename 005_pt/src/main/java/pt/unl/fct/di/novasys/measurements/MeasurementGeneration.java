package pt.unl.fct.di.novasys.measurements;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.orekit.bodies.GeodeticPoint;
import org.orekit.bodies.OneAxisEllipsoid;
import org.orekit.estimation.measurements.AngularRaDec;
import org.orekit.estimation.measurements.GroundStation;
import org.orekit.estimation.measurements.ObservableSatellite;
import org.orekit.estimation.measurements.ObservedMeasurement;
import org.orekit.estimation.measurements.PV;
import org.orekit.estimation.measurements.Position;
import org.orekit.estimation.measurements.Range;
import org.orekit.estimation.measurements.RangeRate;
import org.orekit.estimation.measurements.gnss.AmbiguityCache;
import org.orekit.estimation.measurements.gnss.Phase;
import org.orekit.frames.Frame;
import org.orekit.frames.FramesFactory;
import org.orekit.frames.TopocentricFrame;
import org.orekit.propagation.SpacecraftState;
import org.orekit.propagation.analytical.tle.TLE;
import org.orekit.propagation.analytical.tle.TLEPropagator;
import org.orekit.time.AbsoluteDate;
import org.orekit.utils.IERSConventions;

import pt.unl.fct.di.novasys.data.DirectoryDataLoader;

/**
 * This class generates synthetic measurements for a satellite orbiting Earth. It uses the Orekit library to calculate
 * the satellite positions over time and generates measurements such as ranges, range rates, angles, and more.
 */
public class MeasurementGeneration {
    // Property keys for various configurations
    private static final String GEOPHYSICAL_DATA_PATH_PROP = "geophysical_data_path";
    /**
     * This relative default resolves against the process working directory.
     */
    private static final String GEOPHYSICAL_DATA_PATH_DEFAULT = "./geophysical-data";

    /**
     * TLE lines have no default; the constructor ends the process if either is absent.
     */
    private static final String TLE_LINE1_PROP = "measurements_tle_line1";
    private static final String TLE_LINE2_PROP = "measurements_tle_line2";
    private static final String MEASUREMENTS_RESULTS_PATH_PROP = "measurements_results_path";
    /**
     * Both writing methods open this path without append, so each run truncates the file, and a
     * later call overwrites an earlier one.
     */
    private static final String MEASUREMENTS_RESULTS_PATH_DEFAULT = "./measurements_data.csv";
    private static final String MEASUREMENTS_DURATION_PROP = "measurements_duration";
    /**
     * The duration is in seconds and the loop includes its end: 6000 s with a 10 s step gives 601
     * samples, t = 0, 10, ..., 6000.
     */
    private static final String MEASUREMENTS_DURATION_DEFAULT = "6000"; // seconds
    private static final String MEASUREMENTS_TIME_STEP_PROP = "measurements_time_step";
    /**
     * The step is in seconds and must be positive; with zero, t never grows and the sampling loops
     * never end.
     */
    private static final String MEASUREMENTS_TIME_STEP_DEFAULT = "10";
    private static final String GROUND_STATION_ID_PROP = "measurements_ground_station_id";
    private static final String GROUND_STATION_ID_DEFAULT = "SMA-AZORES";

    // Noise standard deviations for various measurement types
    private static final String RANGE_NOISE_PROP = "measurements_range_noise";
    /**
     * The range noise is in meters. It is used both to scale the Gaussian draw and as the declared
     * sigma, so the measurement weighting matches the injected noise.
     */
    private static final String RANGE_NOISE_DEFAULT = "10.0";
    private static final String ANGLE_NOISE_PROP = "measurements_angle_noise";
    /**
     * This is 0.1 degree in radians: 0.1 * π / 180 ≈ 0.001745 rad.
     */
    private static final double ANGLE_NOISE_DEFAULT_VALUE = 0.1 * Math.toRadians(1.0);
    /**
     * Properties defaults must be strings, so the value is formatted here and parsed back in the
     * constructor.
     */
    private static final String ANGLE_NOISE_DEFAULT = Double.toString(ANGLE_NOISE_DEFAULT_VALUE);
    private static final String RANGE_RATE_NOISE_PROP = "measurements_range_rate_noise";
    /**
     * The range-rate noise is in m/s.
     */
    private static final String RANGE_RATE_NOISE_DEFAULT = "0.1";
    private static final String POSITION_NOISE_PROP = "measurements_position_noise";
    private static final String POSITION_NOISE_DEFAULT = "1.0";
    private static final String VELOCITY_NOISE_PROP = "measurements_velocity_noise";
    private static final String VELOCITY_NOISE_DEFAULT = "0.1";
    private static final String BASE_WEIGHT_PROP = "measurements_base_weight";
    private static final String BASE_WEIGHT_DEFAULT = "1.0";

    // Noise parameters for phase measurements
    private static final String PHASE_SIGMA_PROP = "measurements_phase_sigma";
    /**
     * The phase sigma feeds the Phase measurement as its theoretical standard deviation.
     */
    private static final String PHASE_SIGMA_DEFAULT = "0.001";
    private static final String PHASE_WAVELENGTH_PROP = "measurements_phase_wavelength";
    /**
     * The wavelength is in meters.
     */
    private static final String PHASE_WAVELENGTH_DEFAULT = "0.3";

    // General variables used throughout the class
    private final Frame inertialFrame;
    /**
     * This is the TLE epoch; every sample time is an offset of t seconds from it.
     */
    private final AbsoluteDate initialDate;
    private final TLEPropagator propagator;
    private final String measurementsResultsPath;
    private final int measurementsDuration;
    private final int measurementsTimeStep;
    /**
     * The Earth model uses the WGS84 equatorial radius and flattening on ITRF (IERS 2010).
     */
    private final OneAxisEllipsoid earth;
    private final GroundStation station;

    // Noise parameters for the measurements
    private final double rangeNoise;
    private final double angleNoise;
    private final double rangeRateNoise;
    private final double positionNoise;
    private final double velocityNoise;
    private final double baseWeight;
    private final double phaseSigma;
    private final double phaseWavelength;

    /**
     * Constructor for MeasurementGeneration.
     *
     * @param props Properties object containing configuration settings.
     */
    public MeasurementGeneration(Properties props) {
        // Load geophysical data required for accurate simulations
        DirectoryDataLoader dataLoader = new DirectoryDataLoader(props.getProperty(GEOPHYSICAL_DATA_PATH_PROP, GEOPHYSICAL_DATA_PATH_DEFAULT));
        // This must run before any frame, TLE or date is built, since those need the Orekit data
        // set, such as time scales and Earth orientation.
        dataLoader.loadData();

        // Use the Earth-Centered Inertial (ECI) frame, specifically the Mean of J2000 epoch
        this.inertialFrame = FramesFactory.getEME2000();

        // Read TLE lines from properties
        String tleLine1 = props.getProperty(TLE_LINE1_PROP);
        // Both lines are required; a missing one ends the process below.
        String tleLine2 = props.getProperty(TLE_LINE2_PROP);

        // Ensure that TLE lines are provided
        if (tleLine1 == null || tleLine2 == null) {
            System.err.println("TLE lines must be provided in the configuration file.");
            // This ends the whole JVM with status 1 instead of throwing, so a caller cannot
            // recover.
            System.exit(1);
        }

        // Create a TLE object with the given lines
        TLE tle = new TLE(tleLine1, tleLine2);
        // Initialize the propagator with the TLE
        this.propagator = TLEPropagator.selectExtrapolator(tle);
        // Set the initial date to the TLE's epoch
        this.initialDate = tle.getDate();

        // Initialize noise parameters with default values or properties
        this.rangeNoise = Double.parseDouble(props.getProperty(RANGE_NOISE_PROP, RANGE_NOISE_DEFAULT));
        // A non-numeric value in any of these properties throws NumberFormatException from the
        // constructor.
        this.angleNoise = Double.parseDouble(props.getProperty(ANGLE_NOISE_PROP, ANGLE_NOISE_DEFAULT));
        this.rangeRateNoise = Double.parseDouble(props.getProperty(RANGE_RATE_NOISE_PROP, RANGE_RATE_NOISE_DEFAULT));
        this.positionNoise = Double.parseDouble(props.getProperty(POSITION_NOISE_PROP, POSITION_NOISE_DEFAULT));
        this.velocityNoise = Double.parseDouble(props.getProperty(VELOCITY_NOISE_PROP, VELOCITY_NOISE_DEFAULT));
        // This weight applies to every generated measurement except PV, which is built with a
        // fixed weight of 1.0.
        this.baseWeight = Double.parseDouble(props.getProperty(BASE_WEIGHT_PROP, BASE_WEIGHT_DEFAULT));
        this.phaseSigma = Double.parseDouble(props.getProperty(PHASE_SIGMA_PROP, PHASE_SIGMA_DEFAULT));
        this.phaseWavelength = Double.parseDouble(props.getProperty(PHASE_WAVELENGTH_PROP, PHASE_WAVELENGTH_DEFAULT));

        // Initialize variables
        this.earth = generateEarth();
        // The ground station ID is read but not used
        String groundStationId = props.getProperty(GROUND_STATION_ID_PROP, GROUND_STATION_ID_DEFAULT);
        // Create the ground station (latitude and longitude in degrees, altitude in meters)
        this.station = generateStation(this.earth, 37.7419, -25.6756, 0);

        this.measurementsResultsPath = props.getProperty(MEASUREMENTS_RESULTS_PATH_PROP, MEASUREMENTS_RESULTS_PATH_DEFAULT);
        // Duration and step must be whole numbers; a value like "6000.5" makes parseInt throw.
        this.measurementsDuration = Integer.parseInt(props.getProperty(MEASUREMENTS_DURATION_PROP, MEASUREMENTS_DURATION_DEFAULT));
        this.measurementsTimeStep = Integer.parseInt(props.getProperty(MEASUREMENTS_TIME_STEP_PROP, MEASUREMENTS_TIME_STEP_DEFAULT));
    }

    /**
     * Helper method to generate the Earth model.
     *
     * @return A OneAxisEllipsoid instance representing the Earth.
     */
    private OneAxisEllipsoid generateEarth() {
        // Equatorial radius of Earth in meters
        final double equatorialRadius = 6_378_137.0;
        // Flattening factor of Earth's ellipsoid
        final double flattening = 1 / 298.257223563;
        // Define the Earth's rotating frame using the International Terrestrial Reference Frame (ITRF)
        Frame earthFrame = FramesFactory.getITRF(IERSConventions.IERS_2010, true);
        // Create the Earth ellipsoid model
        return new OneAxisEllipsoid(equatorialRadius, flattening, earthFrame);
    }

    /**
     * Helper method to generate a ground station.
     *
     * @param earth     The Earth model.
     * @param latitude  The latitude of the ground station in degrees.
     * @param longitude The longitude of the ground station in degrees.
     * @param altitude  The altitude of the ground station in meters.
     * @return A GroundStation instance representing the ground station.
     */
    private GroundStation generateStation(OneAxisEllipsoid earth, double latitude, double longitude, double altitude) {
        // GeodeticPoint takes radians, so degrees are converted here; the altitude is in meters
        // above the ellipsoid. The topocentric frame is named "GS1".
        GeodeticPoint stationGeodeticPoint = new GeodeticPoint(Math.toRadians(latitude), Math.toRadians(longitude), altitude);
        // Create a topocentric frame for the station using the geodetic point
        TopocentricFrame stationFrame = new TopocentricFrame(earth, stationGeodeticPoint, "GS1");
        return new GroundStation(stationFrame);
    }

    /**
     * Generates measurements over a defined duration using the propagator.
     * The measurements include range, range rate, angular (RA/Dec), satellite position, and more.
     * If the satellite is visible from the ground station, measurements are generated and added to a list.
     * Only a CSV header is written to the results file.
     *
     * @return A list of generated observed measurements.
     */
    private List<ObservedMeasurement<?>> generateMeasurements() {
        // Random number generator for adding noise to measurements
        Random random = new Random();
        // List to store generated measurements
        List<ObservedMeasurement<?>> measurements = new ArrayList<>();

        // Index 0 is shared by every measurement, so all of them refer to one spacecraft.
        ObservableSatellite sat = new ObservableSatellite(0);

        // Opening the file truncates it; this method writes only the header line.
        try (FileWriter writer = new FileWriter(measurementsResultsPath)) {
            // Write CSV header
            writer.write("Time,Station ID,Type,Value,Sigma\n");

            // Propagate the satellite over time and collect measurements at regular intervals
            for (int t = 0; t <= measurementsDuration; t += measurementsTimeStep) {
                // Calculate the current simulation date by adding `t` seconds to the initial date
                final AbsoluteDate currentDate = this.initialDate.shiftedBy(t);
                // Predict the satellite's state at the current date
                final SpacecraftState currentState = propagator.propagate(currentDate);

                // Filter out measurements for satellites without line of sight with our ground station.
                if (!isSatelliteVisible(currentState, currentDate)) {
                    // Samples at or below the horizon are skipped. If the satellite is never above
                    // it, the returned list is empty.
                    continue;
                }

                // Generate and add range measurement to the list
                double trueRange = this.station.getBaseFrame().getRange(currentState.getPVCoordinates().getPosition(), currentState.getFrame(),
                        currentDate);
                // Zero-mean Gaussian noise scaled by the sigma; the true flag selects a two-way
                // range.
                double noisyRange = trueRange + rangeNoise * random.nextGaussian();
                measurements.add(new Range(this.station, true, currentDate, noisyRange, rangeNoise, baseWeight, sat));

                // Generate and add range rate measurement to the list
                double trueRangeRate = this.station.getBaseFrame().getRangeRate(currentState.getPVCoordinates(), currentState.getFrame(), currentDate);
                double noisyRangeRate = trueRangeRate + rangeRateNoise * random.nextGaussian();
                // The true flag marks the range rate as two-way.
                measurements.add(new RangeRate(this.station, currentDate, noisyRangeRate, rangeRateNoise, baseWeight, true, sat));

                // Generate and add angular measurement (RA/Dec) to the list
                final Vector3D lineOfSight = currentState.getPVCoordinates(FramesFactory.getICRF()).getPosition()
                        .subtract(this.station.getBaseFrame().getPVCoordinates(currentDate, FramesFactory.getICRF()).getPosition());
                double ra = lineOfSight.getAlpha() + angleNoise * random.nextGaussian();
                double dec = lineOfSight.getDelta() + angleNoise * random.nextGaussian();
                // Angles refer to ICRF. Sigma and weight arrays hold one entry per component, RA
                // then Dec.
                measurements.add(new AngularRaDec(this.station, FramesFactory.getICRF(), currentDate, new double[] {ra, dec},
                        new double[] {angleNoise, angleNoise}, new double[] {baseWeight, baseWeight}, sat));

                // Generate and add satellite position measurement to the list
                measurements.add(new Position(currentDate, currentState.getPVCoordinates().getPosition().add(new Vector3D(
                        positionNoise * random.nextGaussian(), positionNoise * random.nextGaussian(), positionNoise * random.nextGaussian())),
                        new double[] {positionNoise, positionNoise, positionNoise}, baseWeight, sat));

                // Generate and add satellite PV measurement to the list
                measurements.add(new PV(currentDate, currentState.getPVCoordinates().getPosition().add(new Vector3D(
                        positionNoise * random.nextGaussian(), positionNoise * random.nextGaussian(), positionNoise * random.nextGaussian())),
                        currentState.getPVCoordinates().getVelocity().add(new Vector3D(
                        velocityNoise * random.nextGaussian(), velocityNoise * random.nextGaussian(), velocityNoise * random.nextGaussian())),
                        new double[] {positionNoise, positionNoise, positionNoise},
                        new double[] {velocityNoise, velocityNoise, velocityNoise}, 1.0, sat));

                // Generate and add phase measurement to the list
                double phase = trueRange / phaseWavelength + phaseSigma * random.nextGaussian();
                // The phase is the range in cycles plus Gaussian noise. Each measurement gets its own
                // AmbiguityCache.
                measurements.add(new Phase(this.station, currentDate, phase, phaseWavelength, phaseSigma, baseWeight, sat,
                        new AmbiguityCache()));

            }
        } catch (IOException e) {
            // If opening or writing the header fails, the loop never runs and an empty list is
            // returned. A failure on close comes after the loop, so the list is still complete.
            e.printStackTrace();
        }

        // The result is never null.
        return measurements;
    }

    /**
     * Computes the elevation angle of this satellite from the ground station.
     *
     * @return The elevation angle in radians.
     */
    private double computeElevation(SpacecraftState currentState, final AbsoluteDate currentDate) {
        // Get the position of the satellite in the state's frame
        Vector3D satellitePos = currentState.getPosition();
        // The elevation is in radians above the station's local horizon. Passing the state's frame
        // lets Orekit convert the position into the topocentric frame.
        return this.station.getBaseFrame().getElevation(satellitePos, currentState.getFrame(), currentDate);
    }

    /**
     * Determines if the satellite is visible from the ground station.
     *
     * @param state The current state of the spacecraft.
     * @return True if the satellite is visible, false otherwise.
     */
    private boolean isSatelliteVisible(SpacecraftState state, final AbsoluteDate currentDate) {
        // The test is strictly greater than zero, so a satellite exactly on the horizon is not
        // visible; no elevation mask is applied.
        return computeElevation(state, currentDate) > 0;
    }

    /**
     * Generates and saves orbit data to a CSV file.
     * The data includes the satellite's position at defined time intervals, specifically in the X, Y, and Z
     * coordinates of the Cartesian coordinate system.
     */
    public void measure() {
        // Try to open a file writer for the given file path
        try (FileWriter writer = new FileWriter(this.measurementsResultsPath)) {
            // Write CSV header
            writer.write("Time,X,Y,Z\n");

            // Propagate the satellite over time and collect data at regular intervals
            for (int t = 0; t <= this.measurementsDuration; t += measurementsTimeStep) {
                // Calculate the current simulation date by adding `t` seconds to the initial date
                final AbsoluteDate currentDate = this.initialDate.shiftedBy(t);
                // Predict the satellite's state at the current date
                final SpacecraftState currentState = this.propagator.propagate(currentDate);

                // Extract Cartesian coordinates (X, Y, Z) from the satellite's position vector
                final double x = currentState.getPVCoordinates().getPosition().getX();
                // Coordinates are in meters, in the propagator's output frame (TEME for TLE
                // propagation), not converted to inertialFrame.
                final double y = currentState.getPVCoordinates().getPosition().getY();
                final double z = currentState.getPVCoordinates().getPosition().getZ();

                // Write the time and Cartesian coordinates to the CSV file
                writer.write(t + "," + x + "," + y + "," + z + "\n");
            }

            // If all data writing is successful, print a success message to the console
            System.out.println("Orbit data saved to '" + this.measurementsResultsPath + "' successfully!");
        } catch (IOException e) {
            // Catch any IO exceptions that may occur during file operations and rethrow them
            throw new UncheckedIOException("Failed to write orbit data to '" + this.measurementsResultsPath + "'", e);
        }
    }
}
