package pt.unl.fct.di.novasys.sumo.edges.finder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

import pt.unl.fct.di.novasys.sumo.edges.EdgeData;
import pt.unl.fct.di.novasys.sumo.projection.CoordinateProjection;
import pt.unl.fct.di.novasys.sumo.utils.XmlStAXUtils;

/**
 * Brute-force search: every segment of every edge and lane is measured on each query.
 */
public final class EdgeFinder {

    private static final int DEFAULT_TOP_N = 1;  // Number of closest edges to return

    private EdgeFinder() {
    }

    public static void main(String[] args) {
        Map<String, EdgeData> edgeDataMap = XmlStAXUtils.getSumoNetworkCoords("monte_caparica.net.xml");
        ClosestEdge closestEdge = findClosestEdge("monte_caparica.net.xml", edgeDataMap, new Vector2D(-9.20098, 38.66222));
        System.out.println(closestEdge);
    }

    /**
     * Finds the single closest edge to the given geographic point.
     *
     * @param netFilePath Path to the network file used for projection.
     * @param edgeDataMap Map of edge IDs to EdgeData.
     * @param geoPoint    The geographic point (longitude, latitude) to find the closest edge to.
     * @return The closest edge to the given point.
     */
    public static ClosestEdge findClosestEdge(final String netFilePath, Map<String, EdgeData> edgeDataMap, Vector2D geoPoint) {
        // Throws IndexOutOfBoundsException when edgeDataMap is empty.
        return findClosestEdges(netFilePath, edgeDataMap, geoPoint, DEFAULT_TOP_N).get(0);
    }

    /**
     * Finds the top N closest edges to the given geographic point.
     *
     * @param netFilePath Path to the network file used for projection.
     * @param edgeDataMap Map of edge IDs to EdgeData.
     * @param geoPoint    The geographic point (longitude, latitude) to find the closest edges to.
     * @param topN        Number of closest edges to return.
     * @return A list of the top N closest edges to the given point.
     */
    private static List<ClosestEdge> findClosestEdges(final String netFilePath, Map<String, EdgeData> edgeDataMap, Vector2D geoPoint, final int topN) {
        // Min-heap on distance. The order among equal distances is unspecified.
        final PriorityQueue<ClosestEdge> queue = new PriorityQueue<>(Comparator.comparingDouble(ClosestEdge::getDistance));

        // Convert geographic point to network coordinates
        CoordinateProjection projection = new CoordinateProjection(netFilePath);
        // geoPoint x is longitude and y is latitude.
        Vector2D networkPoint = projection.convertLonLatToXY(geoPoint.getX(), geoPoint.getY());

        // Iterate over all edges and lanes to compute the distance
        for (Map.Entry<String, EdgeData> entry : edgeDataMap.entrySet()) {
            final String edgeId = entry.getKey();
            final EdgeData edgeData = entry.getValue();

            // The edge distance is the smallest over its own shape and all its lane shapes. Edges
            // without segments stay infinite and sort last.
            double minDistance = Double.POSITIVE_INFINITY;

            // Calculate the distance from the point to the edge shape
            minDistance = Math.min(minDistance, minDistanceToPolyline(networkPoint, edgeData.getEdgeShape()));

            // Calculate the distance from the point to all lane shapes associated with this edge
            for (List<Vector2D> laneShape : edgeData.getLanesShapes().values()) {
                minDistance = Math.min(minDistance, minDistanceToPolyline(networkPoint, laneShape));
            }

            queue.add(new ClosestEdge(edgeId, minDistance));
        }

        // Collect the top N closest edges
        final List<ClosestEdge> result = new ArrayList<>();
        // Returns fewer than topN entries when the map holds fewer edges.
        for (int i = 0; i < topN && !queue.isEmpty(); i++) {
            result.add(queue.poll());
        }

        return result;
    }

    /**
     * Computes the minimum distance from a point to a polyline.
     *
     * @param point    The point to measure the distance from.
     * @param polyline The list of vertices representing the polyline.
     * @return Minimum distance to the polyline.
     */
    private static double minDistanceToPolyline(Vector2D point, List<Vector2D> polyline) {
        double minDist = Double.POSITIVE_INFINITY;

        // Iterate over segments of the polyline
        for (int i = 0; i < polyline.size() - 1; i++) {
            Vector2D a = polyline.get(i);
            Vector2D b = polyline.get(i + 1);

            // Calculate the minimum distance to this segment
            double dist = pointToSegmentDistance(point, a, b);
            minDist = Math.min(minDist, dist);
        }

        return minDist;
    }

    /**
     * Computes the minimum distance from a point to a line segment.
     *
     * @param p  The point to measure the distance from.
     * @param a  The starting point of the line segment.
     * @param b  The ending point of the line segment.
     * @return Minimum distance from point p to the segment ab.
     */
    private static double pointToSegmentDistance(Vector2D p, Vector2D a, Vector2D b) {
        final Vector2D ab = b.subtract(a);
        final Vector2D ap = p.subtract(a);

        // Degenerate segment: both endpoints coincide
        final double lengthSquared = ab.dotProduct(ab);
        // Without this check, the division below would divide by zero.
        if (lengthSquared == 0) {
            return a.distance(p);
        }

        // t is the position of p's foot point along ab. E.g. a=(0,0), b=(4,0), p=(6,3):
        // t=24/16=1.5, clamped to 1, giving (4,0) at distance √13 ≈ 3.61.
        final double t = ap.dotProduct(ab) / lengthSquared;
        final double tClamped = Math.max(0, Math.min(1, t)); // Clamp t to [0, 1]

        final Vector2D projection = a.add(ab.scalarMultiply(tClamped));
        return projection.distance(p);
    }

}
