package pt.unl.fct.di.novasys.sumo.projection;

import java.util.Locale;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import pt.unl.fct.di.novasys.sumo.utils.XmlStAXUtils;

/**
 * Converts between network x/y and WGS84 lon/lat using the projection string and offset read once
 * from a .net.xml file. Each conversion call rebuilds both CRS objects and the transform, so
 * repeated calls repeat that setup.
 */
public class CoordinateProjection {

    // Named constants for configuration
    private static final String UTM_CRS_NAME = "UTM";
    /**
     * EPSG:4326 is WGS84 geographic degrees. ProjCoordinate carries longitude in x and latitude in
     * y.
     */
    private static final String WGS84_CRS_NAME = "epsg:4326";

    private final ProjectionInfo projectionInfo;

    /**
     * Constructor that initializes the class with a path to the network file.
     *
     * @param netFilePath Path to the .net.xml file.
     */
    public CoordinateProjection(final String netFilePath) {
        // Changes the default locale for the whole JVM, not just this class. From here on,
        // default-locale formatting such as the printf calls below uses '.' as the decimal
        // separator.
        Locale.setDefault(Locale.US); // Global default change

        // Parse projection information from the provided network file
        projectionInfo = XmlStAXUtils.parseProjectionInfo(netFilePath);
    }

    /**
     * Round-trip demo: converts a sample point to lon/lat and back, then reports whether both axes
     * return within 0.01 network units. It reads network.net.xml from the working directory.
     */
    public static void main(String[] args) {
        CoordinateProjection coordinateProjection = new CoordinateProjection("network.net.xml");

        // Example conversion from XY to Lon/Lat
        Vector2D geoCoord = coordinateProjection.convertXYToLonLat(2637.61, 1737.35); // x, y -> lon, lat
        System.out.printf("Lon: %.6f, Lat: %.6f%n", geoCoord.getX(), geoCoord.getY());

        // Example conversion from Lon/Lat to XY
        Vector2D xyCoord = coordinateProjection.convertLonLatToXY(geoCoord.getX(), geoCoord.getY()); // lon, lat -> x, y
        System.out.printf("X: %.2f, Y: %.2f%n", xyCoord.getX(), xyCoord.getY());

        // Verify that inverse conversion is correct
        System.out.println("Is inverse conversion correct? " +
                ((Math.abs(xyCoord.getX() - 2637.61) < 0.01 && Math.abs(xyCoord.getY() - 1737.35) < 0.01) ? "Yes" : "No")
                + "\n");

    }


    /**
     * Converts x/y coordinates to latitude/longitude using the network's projection parameters.
     *
     * @param x X coordinate in the network file.
     * @param y Y coordinate in the network file.
     * @return An instance of Vector2D containing (longitude, latitude).
     */
    public Vector2D convertXYToLonLat(double x, double y) {
        // Retrieve the CRS from projectionInfo
        CRSFactory crsFactory = new CRSFactory();
        // "UTM" is only a label for the CRS; the projection actually applied comes from the
        // parameter string in the network file.
        CoordinateReferenceSystem utmCRS = crsFactory.createFromParameters(UTM_CRS_NAME, projectionInfo.getProjectionParameter());
        CoordinateReferenceSystem wgs84CRS = crsFactory.createFromName(WGS84_CRS_NAME);
        CoordinateTransformFactory ctFactory = new CoordinateTransformFactory();
        CoordinateTransform coordinateTransform = ctFactory.createTransform(utmCRS, wgs84CRS);

        // Adjust XY coordinates based on network offset
        Vector2D netOffset = projectionInfo.getNetworkOffset();
        // Network x/y equal projected x/y plus the network offset, so the offset is subtracted
        // first. Example: with offset (-480000, -4290000), x = 2637.61 becomes 482637.61 before
        // projecting.
        x -= netOffset.getX();
        y -= netOffset.getY();

        // Perform the transformation
        ProjCoordinate utmCoord = new ProjCoordinate(x, y);
        ProjCoordinate geoCoord = new ProjCoordinate();
        // The result has longitude in x and latitude in y, both in degrees.
        coordinateTransform.transform(utmCoord, geoCoord);

        // Return (x, y) as (lon, lat)
        return new Vector2D(geoCoord.x, geoCoord.y);
    }

    /**
     * Converts latitude/longitude to x/y coordinates using the projection method.
     *
     * @param lon Longitude.
     * @param lat Latitude.
     * @return An instance of Vector2D containing (x, y).
     */
    public Vector2D convertLonLatToXY(double lon, double lat) {
        // Retrieve the CRS from projectionInfo
        CRSFactory crsFactory = new CRSFactory();
        CoordinateReferenceSystem utmCRS = crsFactory.createFromParameters(UTM_CRS_NAME, projectionInfo.getProjectionParameter());
        CoordinateReferenceSystem wgs84CRS = crsFactory.createFromName(WGS84_CRS_NAME);
        CoordinateTransformFactory ctFactory = new CoordinateTransformFactory();
        CoordinateTransform coordinateTransform = ctFactory.createTransform(wgs84CRS, utmCRS);

        // Perform the transformation
        ProjCoordinate geoCoord = new ProjCoordinate(lon, lat);
        ProjCoordinate netCoord = new ProjCoordinate();
        coordinateTransform.transform(geoCoord, netCoord);

        // Adjust coordinates by undoing the network offset
        Vector2D netOffset = projectionInfo.getNetworkOffset();
        // Adding the offset undoes the subtraction in convertXYToLonLat, so a round trip returns
        // the original x/y up to projection rounding.
        return new Vector2D(netCoord.x + netOffset.getX(), netCoord.y + netOffset.getY());
    }

}
