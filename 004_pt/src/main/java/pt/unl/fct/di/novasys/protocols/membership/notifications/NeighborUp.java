/*
 * A notification that lists hosts reported as up. It starts with the host given to the
 * constructor, addNeighbor adds more, and the set drops repeats.
 */
package pt.unl.fct.di.novasys.protocols.membership.notifications;

import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class NeighborUp extends ProtoNotification {

    public static final short NOTIFICATION_ID = 104;
    private final Set<Host> neighbors;

    public NeighborUp(Host neighbor) {
        super(NOTIFICATION_ID);
        this.neighbors = new HashSet<>();
        this.neighbors.add(neighbor);
    }

    public void addNeighbor(Host neighbor) {
        this.neighbors.add(neighbor);
    }

    public Set<Host> getNeighbors() {
        // Hands out a fresh copy, so the notification's own set cannot be modified from outside;
        // getLength reports how many distinct hosts it holds.
        return new HashSet<>(neighbors);
    }

    public int getLength() {
        return neighbors.size();
    }

    @Override
    public String toString() {
        return "NeighborUp{" +
                "neighbors=" + neighbors +
                '}';
    }
}
