/*
 * Holds an ordered list of points plus a cursor naming the point currently being approached. The
 * cursor only moves forward, through incrementWaypointIndex, which Vehicle calls when it reaches
 * or passes a point. Once the cursor equals the list size the route counts as finished, and
 * getCurrentWaypoint returns null. The list passed in is kept as is, so later changes by its owner
 * show up here.
 */
package pt.unl.fct.di.novasys.custom.route;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class Route {

    private final List<Vector2D> waypoints;
    private int currentWaypointIndex;
    /**
     * Vehicle treats a point as reached within 1 m, and snaps to the last point only when it is
     * also below 0.1 m/s.
     */
    public static final double WAYPOINT_DISTANCE_THRESHOLD = 1.0; // meters, how close to consider waypoint reached
    public static final double WAYPOINT_SPEED_THRESHOLD = 0.1; // m/s, maximum speed to consider final waypoint reached
    private static final int INITIAL_WAYPOINT_INDEX = 0;

    public Route(List<Vector2D> waypoints) {
        this.waypoints = waypoints;
        this.currentWaypointIndex = INITIAL_WAYPOINT_INDEX; // Start at the beginning
    }

    public Route() {
        this(new ArrayList<>());
    }

    public List<Vector2D> getWaypoints() {
        return waypoints;
    }

    public int getCurrentWaypointIndex() {
        return currentWaypointIndex;
    }

    public Vector2D getLastWaypoint() {
        return waypoints.isEmpty() ? null : waypoints.get(waypoints.size() - 1);
    }

    public Vector2D getCurrentWaypoint() {
        return !isFinished() ? waypoints.get(currentWaypointIndex) : null;
    }

    /**
     * Adding to a finished route makes it unfinished again: with 3 points and the cursor at 3,
     * adding one makes the size 4, so the new point becomes current.
     */
    public void addWaypoint(Vector2D waypoint) {
        this.waypoints.add(waypoint);
    }

    /**
     * No bound check; the cursor can exceed the size, and isFinished still holds because it tests
     * >=.
     */
    public void incrementWaypointIndex() {
        this.currentWaypointIndex++;
    }

    public boolean isFinished() {
        return currentWaypointIndex >= waypoints.size();
    }

    public boolean isEmpty() {
        return waypoints.isEmpty();
    }

    @Override
    public String toString() {
        return "Route{" +
                "waypoints=" + waypoints +
                ", currentWaypointIndex=" + currentWaypointIndex +
                '}';
    }
}
