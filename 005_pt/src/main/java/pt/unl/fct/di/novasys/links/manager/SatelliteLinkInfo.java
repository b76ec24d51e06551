package pt.unl.fct.di.novasys.links.manager;

import java.util.Objects;

import org.hipparchus.geometry.euclidean.threed.Vector3D;

import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.utils.CoordinatesUtils;

/**
 * A configured satellite: its host, geographic position (degrees, altitude in kilometres),
 * antenna alignment (degrees) and maximum communication distance (kilometres).
 */
public class SatelliteLinkInfo {

    private static final int METERS_TO_KM = 1000;

    private final Host host;
    private double latitude;
    private double longitude;
    private double altitude;
    private final double azimuth;
    private final double elevation;
    private final double beamWidth;
    private final double maxCommDistance;

    public SatelliteLinkInfo(Host host, double latitude, double longitude, double altitude, double azimuth,
                             double elevation, double beamWidth, double maxCommDistance) {
        this.host = host;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.beamWidth = beamWidth;
        this.maxCommDistance = maxCommDistance;
    }

    /**
     * Sets the position from Cartesian coordinates in metres (as the orbit propagations give them).
     */
    public void setPosition(double x, double y, double z) {
        Vector3D geographic = CoordinatesUtils.cartesianToGeographic(new Vector3D(x, y, z));
        this.latitude = geographic.getX();
        this.longitude = geographic.getY();
        this.altitude = geographic.getZ() / METERS_TO_KM;
    }

    public Host getHost() {
        return host;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public double getElevation() {
        return elevation;
    }

    public double getBeamWidth() {
        return beamWidth;
    }

    public double getMaxCommDistance() {
        return maxCommDistance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SatelliteLinkInfo that)) return false;
        return Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host);
    }

    @Override
    public String toString() {
        return "SatelliteLinkInfo{" +
                "host=" + host +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", azimuth=" + azimuth +
                ", elevation=" + elevation +
                ", beamWidth=" + beamWidth +
                ", maxCommDistance=" + maxCommDistance +
                '}';
    }
}
