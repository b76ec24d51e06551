package pt.unl.fct.di.novasys.links.manager;

import java.util.Objects;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

import pt.unl.fct.di.novasys.network.data.Host;

/**
 * One configured vehicle: its host, its radio range in metres and its last known position in the
 * SUMO network's x/y metres (null until the first update).
 */
public class VehicleLinkInfo {

    private final Host host;
    private final double maxCommDistance;
    private volatile Vector2D position;

    public VehicleLinkInfo(Host host, double maxCommDistance) {
        this.host = host;
        this.maxCommDistance = maxCommDistance;
        this.position = null;
    }

    public Host getHost() {
        return host;
    }

    public double getMaxCommDistance() {
        return maxCommDistance;
    }

    public Vector2D getPosition() {
        return position;
    }

    public void setPosition(Vector2D position) {
        this.position = position;
    }

    /**
     * Two entries are the same vehicle when they belong to the same host.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VehicleLinkInfo that)) return false;
        return Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(host);
    }

    @Override
    public String toString() {
        return "VehicleLinkInfo{" +
                "host=" + host +
                ", maxCommDistance=" + maxCommDistance +
                ", position=" + position +
                '}';
    }
}
