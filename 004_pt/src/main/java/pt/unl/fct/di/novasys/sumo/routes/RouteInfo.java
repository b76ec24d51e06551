/*
 * Pairs a timestamp with a 2D point as one step of a route; both fields are fixed at construction
 * and only read back through getters.
 */
package pt.unl.fct.di.novasys.sumo.routes;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class RouteInfo {

    private final long timestamp;
    private final Vector2D point;

    public RouteInfo(final long timestamp, final Vector2D point) {
        this.timestamp = timestamp;
        this.point = point;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Vector2D getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return "RouteInfo{timestamp=" + timestamp + ", point=" + point + '}';
    }

}
