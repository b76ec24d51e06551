/*
 * Holds the network offset and projection parameter string of a road network, parsing the offset
 * from "x,y" text into a vector once at construction so that coordinate conversions can subtract
 * or add it later.
 */
package pt.unl.fct.di.novasys.sumo.projection;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class ProjectionInfo {

    private static final String NET_OFFSET_DELIMITER = ",";
    private final Vector2D networkOffset;
    private final String projectionParameter;

    public ProjectionInfo(final String netOffset, final String projectionParameter) {
        // The comma is used as a regex: "12.5,-3" gives two parts and passes, while "1,2,3" or
        // "12" is rejected, and so is "1," because split drops the trailing empty part.
        final String[] parts = netOffset.split(NET_OFFSET_DELIMITER);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid network offset format. Expected 'x,y'.");
        }
        try {
            double x = Double.parseDouble(parts[0]);
            double y = Double.parseDouble(parts[1]);
            this.networkOffset = new Vector2D(x, y);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid network offset values. Expected numeric values.", e);
        }
        this.projectionParameter = projectionParameter;
    }

    public Vector2D getNetworkOffset() {
        return networkOffset;
    }

    public String getProjectionParameter() {
        return projectionParameter;
    }

    @Override
    public String toString() {
        return "ProjectionInfo{networkOffset=" + networkOffset +
                ", projectionParameter='" + projectionParameter + "'}";
    }

}
