package pt.unl.fct.di.novasys.custom.vehicle;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

import pt.unl.fct.di.novasys.custom.route.Route;
import pt.unl.fct.di.novasys.custom.utils.SplineUtils;

/**
 * A point vehicle that steers toward its current waypoint with a limited turn rate, bounded
 * acceleration and per-tick drag.
 */
public class Vehicle {

    private static final double MAX_SPEED = 10.0; // m/s
    private static final double MAX_ACCELERATION = 2.0; // m/s^2 (forward acceleration)
    private static final double MAX_BRAKING = 3.0; // m/s^2 (stronger braking for realism)
    private static final int WAYPOINT_OVERSHOOT_THRESHOLD = 0;
    private static final double DIRECTION_EPSILON = 1e-6; // avoid NaN heading
    private static final double MAX_TURN_RATE = Math.toRadians(45); // max yaw rate in radians/s (45°/s)
    private static final double INITIAL_HEADING = 0.0; // initial heading in radians (0 = facing right/east)
    private static final double DRAG_COEFFICIENT = 0.05; // drag coefficient (0-1)
    private static final int INTERPOLATION_WAYPOINTS_PER_SEGMENT = 10; // number of interpolation points between waypoints

    private final int id;
    private Vector2D position;
    private Vector2D velocity;
    private Vector2D acceleration;
    private double heading; // vehicle facing direction in radians

    private final Route route;

    public Vehicle(int id, Vector2D position, List<Vector2D> waypoints) {
        this.id = id;
        this.position = position;
        this.velocity = Vector2D.ZERO;
        this.acceleration = Vector2D.ZERO;
        // The route is built from the spline output, not directly from the given waypoints.
        route = new Route(SplineUtils.catmullRomSpline(waypoints, INTERPOLATION_WAYPOINTS_PER_SEGMENT));
        this.heading = INITIAL_HEADING; // Start facing east (right)
    }

    public Vehicle(int id, Vector2D position) {
        this(id, position, new ArrayList<>());
    }

    /**
     * One tick. While waypoints remain, it steers along the heading. After the last one, it eases
     * toward the final point until it is close and slow enough to snap.
     */
    public void update(double dt) {
        // Empty route: stop completely
        if (route.isEmpty()) {
            acceleration = Vector2D.ZERO;
            velocity = Vector2D.ZERO;
            return;
        }

        // If route is finished and we're close enough and slow enough, snap to the last waypoint
        if (route.isFinished()) {
            if (shouldSnapToLastWaypoint()) {
                // We're finished, close and slow - snap to last waypoint
                this.position = route.getLastWaypoint();
                this.velocity = Vector2D.ZERO;
                this.acceleration = Vector2D.ZERO;
                return;
            }
            // Otherwise, continue moving toward the last waypoint (fall through to physics)
        }

        if (!route.isFinished()) {
            // Movement to next waypoint
            Vector2D currentTarget = route.getCurrentWaypoint();
            Vector2D currentTargetDirection = currentTarget.subtract(position);
            computeHeading(currentTargetDirection, dt);
            // Heading: direction the vehicle is pointing (and will accelerate in)
            Vector2D currentDirection = new Vector2D(Math.cos(heading), Math.sin(heading));

            // The target velocity always points along the heading, not at the waypoint. The
            // vehicle therefore arcs around, turning at most 4.5° per tick at dt 0.1.
            Vector2D idealVelocity = currentDirection.scalarMultiply(MAX_SPEED);

            Vector2D steering = idealVelocity.subtract(velocity);

            clampAcceleration(steering);

            computeVelocity(dt);

            // Drag takes 5% of the speed per tick, whatever dt is. With dt 0.1 and acceleration
            // capped at 2 m/s², straight-line speed settles where v = 0.95(v + 0.2), about 3.8
            // m/s.
            applyDrag();

            Vector2D previousPosition = position;
            computePosition(dt);

            // Check if we've reached or passed the waypoint
            // Reached if: too close OR passed target (it was ahead before this step and is behind us now)
            if ((position.distance(currentTarget) < Route.WAYPOINT_DISTANCE_THRESHOLD)
                    || (currentTarget.subtract(previousPosition).dotProduct(velocity) > 0
                            && checkWaypointOvershoot(currentTarget))) {
                route.incrementWaypointIndex();
            }

        } else {
            // Route is finished but we need to continue moving toward the last waypoint
            // This handles the case where we advanced the waypoint index but haven't
            // reached it yet
            Vector2D finalTarget = route.getLastWaypoint();
            Vector2D finalTargetDirection = finalTarget.subtract(position);

            // Check if we're already very close (safety check)
            // Use squared distance for efficiency (avoid sqrt calculation)
            if (finalTargetDirection.getNormSq() < DIRECTION_EPSILON) {
                // Extremely close, just snap to target
                this.position = route.getLastWaypoint();
                this.velocity = Vector2D.ZERO;
                this.acceleration = Vector2D.ZERO;
                return;
            }

            // Move toward the final waypoint
            Vector2D idealVelocity = finalTargetDirection.normalize()
                    .scalarMultiply(Math.min(MAX_SPEED, finalTargetDirection.getNorm()));

            Vector2D steering = idealVelocity.subtract(velocity);

            clampAcceleration(steering);

            computeVelocity(dt);

            applyDrag();

            computePosition(dt);
        }
    }

    /**
     * Computes the desired heading toward the target direction, respecting
     * maximum turning rate.
     */
    private void computeHeading(Vector2D currentTargetDirection, double dt) {
        double desiredAngle = Math.atan2(currentTargetDirection.getY(), currentTargetDirection.getX());
        double angleDiff = normalizeAngle(desiredAngle - heading);

        // Limit turning rate: can only turn MAX_TURN_RATE * dt per step
        double maxTurnThisStep = MAX_TURN_RATE * dt;
        // At dt 0.1 this bound is 4.5° per tick.
        double turn = Math.max(-maxTurnThisStep, Math.min(maxTurnThisStep, angleDiff));
        heading = normalizeAngle(heading + turn);
    }

    /**
     * Normalizes angle to [-PI, PI] range.
     */
    private double normalizeAngle(double angle) {
        // Inputs here lie within [-2π, 2π], so each loop runs at most once.
        while (angle > Math.PI)
            angle -= 2 * Math.PI;
        while (angle < -Math.PI)
            angle += 2 * Math.PI;
        return angle;
    }

    private void applyDrag() {
        velocity = velocity.scalarMultiply(1 - DRAG_COEFFICIENT);
    }

    private boolean shouldSnapToLastWaypoint() {
        if (route.isEmpty())
            return false;

        Vector2D lastWaypoint = route.getLastWaypoint();
        double distanceToFinalWaypoint = position.distance(lastWaypoint);
        double speed = velocity.getNorm();
        // Both bounds are strict: less than 1 m away and slower than 0.1 m/s.
        return distanceToFinalWaypoint < Route.WAYPOINT_DISTANCE_THRESHOLD && speed < Route.WAYPOINT_SPEED_THRESHOLD;
    }

    private void clampAcceleration(Vector2D steering) {
        acceleration = steering;

        double magnitude = steering.getNorm();

        // Use stronger braking force if deceleration is involved
        // If steering is anti-parallel to velocity, it's braking
        double limit = steering.dotProduct(velocity) < 0 ? MAX_BRAKING : MAX_ACCELERATION;

        // normalize() runs only when the magnitude exceeds a positive limit, so never on a zero
        // vector.
        if (magnitude > limit) {
            acceleration = acceleration.normalize().scalarMultiply(limit);
        }
    }

    private void computeVelocity(double dt) {
        velocity = velocity.add(acceleration.scalarMultiply(dt));

        // Speed clamp
        if (velocity.getNorm() > MAX_SPEED) {
            velocity = velocity.normalize().scalarMultiply(MAX_SPEED);
        }
    }

    private void computePosition(double dt) {
        position = position.add(velocity.scalarMultiply(dt));
    }

    /**
     * Checks if the vehicle has overshot the target waypoint.
     * Returns true if the target is behind the vehicle's velocity direction.
     */
    private boolean checkWaypointOvershoot(Vector2D currentTarget) {
        // True when the waypoint lies behind the velocity. At zero velocity the product is 0, so
        // it is never behind.
        return currentTarget.subtract(position).dotProduct(velocity) < WAYPOINT_OVERSHOOT_THRESHOLD;
    }

    public boolean isFinished() {
        return route.isFinished();
    }

    public Vector2D getLastWaypoint() {
        return route.getLastWaypoint();
    }

    @Override
    public String toString() {
        return String.format("Vehicle %d at (%.2f, %.2f)", id, position.getX(), position.getY());
    }
}
