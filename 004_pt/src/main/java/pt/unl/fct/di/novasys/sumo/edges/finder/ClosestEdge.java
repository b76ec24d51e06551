package pt.unl.fct.di.novasys.sumo.edges.finder;

/**
 * Data class to store edge information and its distance to a given point.
 */
public class ClosestEdge {

    private final String edgeId;
    /**
     * In projected network units, not degrees. It is infinite when the edge has no segment at all.
     */
    private final double distance;

    public ClosestEdge(String edgeId, double distance) {
        this.edgeId = edgeId;
        this.distance = distance;
    }

    public String getEdgeId() {
        return edgeId;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return "ClosestEdge{" +
                "edgeId='" + edgeId + '\'' +
                ", distance=" + distance +
                '}';
    }

}
