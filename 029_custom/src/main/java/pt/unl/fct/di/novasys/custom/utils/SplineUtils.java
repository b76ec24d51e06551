package pt.unl.fct.di.novasys.custom.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

/**
 * Smooths waypoint lists into curves that pass through every waypoint.
 */
public final class SplineUtils {

    private SplineUtils() {
    }

    /**
     * Uniform Catmull-Rom spline through the waypoints. Each segment between two consecutive
     * waypoints is sampled pointsPerSegment times; the end points are repeated as the outer control
     * points. The result is a new mutable list ending at the last waypoint.
     */
    public static List<Vector2D> catmullRomSpline(List<Vector2D> waypoints, int pointsPerSegment) {
        List<Vector2D> result = new ArrayList<>();
        if (waypoints.size() < 2 || pointsPerSegment < 1) {
            result.addAll(waypoints);
            return result;
        }

        int last = waypoints.size() - 1;
        for (int i = 0; i < last; i++) {
            Vector2D p0 = waypoints.get(Math.max(i - 1, 0));
            Vector2D p1 = waypoints.get(i);
            Vector2D p2 = waypoints.get(i + 1);
            Vector2D p3 = waypoints.get(Math.min(i + 2, last));
            for (int j = 0; j < pointsPerSegment; j++) {
                result.add(interpolate(p0, p1, p2, p3, (double) j / pointsPerSegment));
            }
        }
        result.add(waypoints.get(last));
        return result;
    }

    private static Vector2D interpolate(Vector2D p0, Vector2D p1, Vector2D p2, Vector2D p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        double x = 0.5 * (2 * p1.getX() + (p2.getX() - p0.getX()) * t
                + (2 * p0.getX() - 5 * p1.getX() + 4 * p2.getX() - p3.getX()) * t2
                + (3 * p1.getX() - p0.getX() - 3 * p2.getX() + p3.getX()) * t3);
        double y = 0.5 * (2 * p1.getY() + (p2.getY() - p0.getY()) * t
                + (2 * p0.getY() - 5 * p1.getY() + 4 * p2.getY() - p3.getY()) * t2
                + (3 * p1.getY() - p0.getY() - 3 * p2.getY() + p3.getY()) * t3);
        return new Vector2D(x, y);
    }
}
