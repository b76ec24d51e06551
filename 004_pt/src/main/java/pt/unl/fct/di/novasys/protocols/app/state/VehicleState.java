/*
 * Mutable pair of a 2D position and a millisecond timestamp that DisseminationApp sends and
 * receives. generateRandomVehicleState draws a uniformly random longitude and latitude stamped
 * with the current time. update overwrites an existing instance with such a draw. Jackson builds
 * instances through the no-argument constructor.
 */
package pt.unl.fct.di.novasys.protocols.app.state;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class VehicleState {
    private static final double MIN_LATITUDE = -90.0;
    private static final double MAX_LATITUDE = 90.0;
    private static final double MIN_LONGITUDE = -180.0;
    private static final double MAX_LONGITUDE = 180.0;

    private Vector2D position; // longitude, latitude

    private long timestamp; // in milliseconds (since the epoch)

    public VehicleState() {
    }

    public VehicleState(final Vector2D position, final long timestamp) {
        this.position = position;
        this.timestamp = timestamp;
    }

    public static VehicleState generateRandomVehicleState() {
        // nextDouble(origin, bound) includes the origin and excludes the bound. The longitude
        // therefore falls in [-180, 180) and the latitude in [-90, 90).
        final double longitude = ThreadLocalRandom.current().nextDouble(MIN_LONGITUDE, MAX_LONGITUDE);
        final double latitude = ThreadLocalRandom.current().nextDouble(MIN_LATITUDE, MAX_LATITUDE);
        final Vector2D randomPosition = new Vector2D(longitude, latitude);

        final long timestamp = System.currentTimeMillis();

        return new VehicleState(randomPosition, timestamp);
    }

    public void update() {
        // The new position is drawn independently of the old one, so consecutive states are not a
        // continuous path.
        final VehicleState newState = generateRandomVehicleState();
        this.position = newState.getPosition();
        this.timestamp = newState.getTimestamp();
    }

    public Vector2D getPosition() {
        return position;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // The position is printed through Vector2D's own toString. DisseminationApp logs this box
        // for every delivered state.
        return String.format("+-----------------------------------------------------------------------+\n| Position:               %s km             \n| Timestamp:              %d ms             \n+-----------------------------------------------------------------------+\n",
                position, timestamp);
    }
}
