/*
 * Holds one nearest-edge answer as a mutable bean with a no-argument constructor, getters and
 * setters.
 */
package pt.unl.fct.di.novasys.sumo.edges.client;

/**
 * Body of a 200 answer of the edge locator service: {"edgeId": "...", "distance": metres}.
 */
public class NearestEdgeResponse {

    /**
     * These stay at their defaults, null and 0.0, until the setters are called.
     */
    private String edgeId;
    private double distance;

    public NearestEdgeResponse() {
    }

    public String getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(String edgeId) {
        this.edgeId = edgeId;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "NearestEdgeResponse{" +
                "edgeId='" + edgeId + '\'' +
                ", distance=" + distance +
                '}';
    }
}
