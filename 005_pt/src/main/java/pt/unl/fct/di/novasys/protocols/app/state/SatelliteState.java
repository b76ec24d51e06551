/*
 * Holds a satellite's position and velocity vectors and derives orbital quantities from them;
 * generated states lie on circular orbits in the z = 0 plane. Random states use a uniform altitude
 * and angle, and update() swaps in a fresh draw rather than advancing along the orbit. Distances
 * are km and speeds km/s, as the toString labels show.
 */
package pt.unl.fct.di.novasys.protocols.app.state;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class SatelliteState {

    private static final double EARTH_RADIUS = 6378.0;
    private static final double EARTH_MU = 398600.0;
    private static final double CIRCULAR_ORBIT_ECCENTRICITY = 0.0;


    private Vector3D position;
    private Vector3D velocity;
    private long timestamp;
    private double altitude;

    /**
     * Leaves position and velocity null, so the derived getters work only once the fields are
     * filled, as when the object is read back from JSON.
     */
    public SatelliteState() {}

    public SatelliteState(Vector3D position, Vector3D velocity, long timestamp) {
        this.position = position;
        this.velocity = velocity;
        this.timestamp = timestamp;
        // Altitude above a spherical Earth: a position of norm 7000 km gives 622 km.
        this.altitude = position.getNorm() - EARTH_RADIUS;
    }

    public static SatelliteState generateRandomSatelliteState() {
        double altitude = ThreadLocalRandom.current().nextDouble(160.0, 2000.0);

        double orbitalRadius = EARTH_RADIUS + altitude;

        // Circular-orbit speed sqrt(mu / r): at r = 7000 km this is about 7.546 km/s.
        double velocity = Math.sqrt(EARTH_MU / orbitalRadius);

        double angle = ThreadLocalRandom.current().nextDouble(0.0, 2.0 * Math.PI);
        double x = orbitalRadius * Math.cos(angle);
        double y = orbitalRadius * Math.sin(angle);
        Vector3D position = new Vector3D(x, y, 0.0);

        // The position direction turned +90 degrees about z, so the velocity is perpendicular to
        // the radius and the motion runs counterclockwise seen from +z.
        Vector3D velocityVector = new Vector3D(-velocity * Math.sin(angle), velocity * Math.cos(angle), 0.0);

        long timestamp = System.currentTimeMillis();

        return new SatelliteState(position, velocityVector, timestamp);
    }

    public void update() {
        // Every field comes from an independent random state, so successive values do not continue
        // the previous orbit.
        SatelliteState newState = generateRandomSatelliteState();
        this.position = newState.getPosition();
        this.velocity = newState.getVelocity();
        this.timestamp = newState.getTimestamp();
        this.altitude = newState.getAltitude();
    }

    public Vector3D getPosition() {
        return position;
    }

    public Vector3D getVelocity() {
        return velocity;
    }

    public double getAltitude() {
        return altitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getEarthCenteredDistance() {
        return position.getNorm();
    }

    public double getSpeed() {
        return velocity.getNorm();
    }

    public double getOrbitalEnergy() {
        double r = getEarthCenteredDistance();
        double v = getSpeed();
        // Specific orbital energy; for a circular orbit it equals -mu / (2r), about -28.47
        // km^2/s^2 at r = 7000 km.
        return 0.5 * v * v - EARTH_MU / r;
    }

    public double getOrbitalPeriod() {
        // Kepler's period with the current distance as semi-major axis, which holds for the
        // circular case: r = 7000 km gives about 5828 s.
        return 2.0 * Math.PI * Math.sqrt(Math.pow(getEarthCenteredDistance(), 3) / EARTH_MU);
    }

    public double getOrbitalInclination() {
        Vector3D angularMomentum = position.crossProduct(velocity);
        // Angle between the orbital angular momentum r x v and the z axis; always 0 for generated
        // states since they orbit in the z = 0 plane.
        return Math.toDegrees(Vector3D.angle(angularMomentum, Vector3D.PLUS_K));
    }

    public double getTrueAnomaly() {
        // Angle of the position in the x-y plane, in (-pi, pi]; a generated angle above pi comes
        // back reduced by 2 pi.
        return Math.atan2(position.getY(), position.getX());
    }

    public double getEccentricity() {
        return CIRCULAR_ORBIT_ECCENTRICITY;
    }

    @Override
    public String toString() {
        return String.format(
                "+-----------------------------------------------------------------------+\n"
                + "| Position:               %s km             \n"
                + "| Velocity:               %s km/s           \n"
                + "| Altitude:               %.3f km           \n"
                + "| Speed:                  %.3f km/s         \n"
                + "| Orbital Energy:         %.3f km^2/s^2     \n"
                + "| Orbital Period:         %.3f s            \n"
                + "| Orbital Inclination:    %.3f degrees      \n"
                + "| True Anomaly:           %.3f radians      \n"
                + "| Eccentricity:           %.3f              \n"
                + "| Timestamp:              %d ms             \n"
                + "+-----------------------------------------------------------------------+\n",
                position, velocity, altitude, getSpeed(), getOrbitalEnergy(),
                getOrbitalPeriod(), getOrbitalInclination(), getTrueAnomaly(),
                getEccentricity(), timestamp
        );
    }
}
