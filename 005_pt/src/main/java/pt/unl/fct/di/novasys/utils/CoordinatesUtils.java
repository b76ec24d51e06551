package pt.unl.fct.di.novasys.utils;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.orekit.bodies.GeodeticPoint;
import org.orekit.bodies.OneAxisEllipsoid;
import org.orekit.frames.Frame;
import org.orekit.frames.FramesFactory;
import org.orekit.frames.TopocentricFrame;
import org.orekit.time.AbsoluteDate;
import org.orekit.time.TimeScalesFactory;
import org.orekit.utils.IERSConventions;

/**
 * Utility class for converting between geographic and Cartesian coordinate systems.
 *
 * <p>This class provides methods to transform:
 * <ul>
 *   <li>Geographic coordinates (latitude, longitude, altitude) to Cartesian coordinates (X, Y, Z).</li>
 *   <li>Cartesian coordinates (X, Y, Z) to geographic coordinates (latitude, longitude, altitude).</li>
 * </ul>
 * The utility uses the ITRF (International Terrestrial Reference Frame) and Earth ellipsoid model.
 */
public final class CoordinatesUtils {

    /**
     * Orekit data must be available before this class loads. The ITRF frame and the UTC scale are
     * both built in static initializers, and any failure surfaces as ExceptionInInitializerError.
     */
    private static final OneAxisEllipsoid EARTH = generateEarth();
    private static final String POINT_NAME = "point";
    /**
     * Both conversions work entirely in the Earth-fixed ITRF frame, so the result does not depend
     * on this date. Any constant date works.
     */
    private static final AbsoluteDate REFERENCE_DATE =
            new AbsoluteDate(2000,1, 1, 0, 0, 0.0, TimeScalesFactory.getUTC());

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private CoordinatesUtils() {
    }

    /**
     * Generates the Earth ellipsoid model using the ITRF (International Terrestrial Reference Frame).
     *
     * @return A {@link OneAxisEllipsoid} object representing the Earth.
     */
    private static OneAxisEllipsoid generateEarth() {
        // The true flag ignores tidal effects when Earth orientation parameters are interpolated.
        // The same frame settings are used in both conversions below.
        final Frame earthFrame = FramesFactory.getITRF(IERSConventions.IERS_2010, true);
        // equatorial radius in meters and flattening of the ellipsoid
        return new OneAxisEllipsoid(6.378137E06, 0.0033528106647474805, earthFrame);
    }

    /**
     * Converts geographic coordinates (latitude, longitude, altitude) to Cartesian coordinates (X, Y, Z).
     *
     * @param latitude Latitude in degrees.
     * @param longitude Longitude in degrees.
     * @param altitude Altitude in meters.
     * @return A {@link Vector3D} object containing the Cartesian coordinates (X, Y, Z).
     */
    public static Vector3D geographicToCartesian(double latitude, double longitude, double altitude) {
        // Orekit expects radians. Altitude is in meters above the ellipsoid, not above sea level.
        GeodeticPoint geographicPoint = new GeodeticPoint(
                Math.toRadians(latitude),
                Math.toRadians(longitude),
                altitude
        );

        TopocentricFrame topocentricFrame = new TopocentricFrame(EARTH, geographicPoint, POINT_NAME);
        // The topocentric frame has its origin at the given point. Its position in ITRF is
        // therefore that point's Cartesian coordinates, in meters.
        return topocentricFrame.getPVCoordinates(REFERENCE_DATE, FramesFactory.getITRF(IERSConventions.IERS_2010, true))
                .getPosition();
    }

    /**
     * Converts Cartesian coordinates (X, Y, Z) to geographic coordinates (latitude, longitude, altitude).
     *
     * @param cartesianPosition A {@link Vector3D} object representing the Cartesian coordinates (X, Y, Z).
     * @return A {@link Vector3D} object containing the geographic coordinates (latitude, longitude, altitude).
     */
    public static Vector3D cartesianToGeographic(Vector3D cartesianPosition) {
        GeodeticPoint geographicPoint = EARTH.
                transform(cartesianPosition, FramesFactory.getITRF(IERSConventions.IERS_2010, true), REFERENCE_DATE);

        // The result is not a Cartesian vector. X holds latitude in degrees, Y holds longitude in
        // degrees and Z holds altitude in meters.
        return new Vector3D(
                Math.toDegrees(geographicPoint.getLatitude()),
                Math.toDegrees(geographicPoint.getLongitude()),
                geographicPoint.getAltitude()
        );
    }
}
