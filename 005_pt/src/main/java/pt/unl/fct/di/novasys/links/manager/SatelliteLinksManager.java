/*
 * Loads satellite link settings from a JSON file into a map keyed by host, builds a visibility
 * calculator over that same map, and answers whether two hosts can communicate. Position updates
 * and visibility queries share one ReentrantLock, so a query never sees a position whose
 * coordinates are only partly written. After each update, registered listeners get the new
 * position outside the lock. computePossibleLinks repeats the pairwise check against every
 * configured host.
 */
package pt.unl.fct.di.novasys.links.manager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.hipparchus.geometry.euclidean.threed.Vector3D;

import pt.unl.fct.di.novasys.links.manager.listeners.PositionUpdateListener;
import pt.unl.fct.di.novasys.links.manager.parser.SatelliteLinksConfigParser;
import pt.unl.fct.di.novasys.links.manager.visibility.IVisibilityCalculator;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.network.data.Host;

public class SatelliteLinksManager {

    /**
     * Built once by the parser; this class adds no keys and only changes positions inside the
     * stored values through updatePosition.
     */
    private final Map<Host, SatelliteLinkInfo> satellites;
    private final IVisibilityCalculator visibilityCalculator;
    /**
     * Guards both setPosition in updatePosition and the calculator query in canCommunicate, so the
     * three coordinates are written as one step relative to readers.
     */
    private final ReentrantLock lock;
    /**
     * The copy-on-write list lets notifyPositionUpdate iterate without the lock while
     * registerListener adds concurrently; a loop sees the listeners present when it began.
     */
    private final List<PositionUpdateListener> positionUpdateListeners;

    public SatelliteLinksManager(String linksConfigPath, VisibilityCalculatorType visibilityCalculatorType) {
        // A missing or malformed file makes loadConfig throw IllegalArgumentException, so
        // construction fails at this point.
        this.satellites = SatelliteLinksConfigParser.loadConfig(linksConfigPath);
        // The calculator is handed the same map the manager updates, not a copy made here.
        this.visibilityCalculator = visibilityCalculatorType.getCalculator(satellites);
        this.lock = new ReentrantLock();
        this.positionUpdateListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Demo that reads ./config-links.json from the working directory and prints the result for
     * each ordered pair of five local hosts on ports 12345 to 12349, so both directions of every
     * pair are shown.
     */
    public static void main(String[] args) throws UnknownHostException {
        var manager = new SatelliteLinksManager("./config-links.json", VisibilityCalculatorType.LOS);

        var h1 = new Host(InetAddress.getByName("127.0.0.1"), 12345);
        var h2 = new Host(InetAddress.getByName("127.0.0.1"), 12346);
        var h3 = new Host(InetAddress.getByName("127.0.0.1"), 12347);
        var h4 = new Host(InetAddress.getByName("127.0.0.1"), 12348);
        var h5 = new Host(InetAddress.getByName("127.0.0.1"), 12349);

        System.out.println("Host 1 can communicate with host 2: " + manager.canCommunicate(h1, h2));
        System.out.println("Host 1 can communicate with host 3: " + manager.canCommunicate(h1, h3));
        System.out.println("Host 1 can communicate with host 4: " + manager.canCommunicate(h1, h4));
        System.out.println("Host 1 can communicate with host 5: " + manager.canCommunicate(h1, h5));
        System.out.println();

        System.out.println("Host 2 can communicate with host 1: " + manager.canCommunicate(h2, h1));
        System.out.println("Host 2 can communicate with host 3: " + manager.canCommunicate(h2, h3));
        System.out.println("Host 2 can communicate with host 4: " + manager.canCommunicate(h2, h4));
        System.out.println("Host 2 can communicate with host 5: " + manager.canCommunicate(h2, h5));
        System.out.println();

        System.out.println("Host 3 can communicate with host 1: " + manager.canCommunicate(h3, h1));
        System.out.println("Host 3 can communicate with host 2: " + manager.canCommunicate(h3, h2));
        System.out.println("Host 3 can communicate with host 4: " + manager.canCommunicate(h3, h4));
        System.out.println("Host 3 can communicate with host 5: " + manager.canCommunicate(h3, h5));
        System.out.println();

        System.out.println("Host 4 can communicate with host 1: " + manager.canCommunicate(h4, h1));
        System.out.println("Host 4 can communicate with host 2: " + manager.canCommunicate(h4, h2));
        System.out.println("Host 4 can communicate with host 3: " + manager.canCommunicate(h4, h3));
        System.out.println("Host 4 can communicate with host 5: " + manager.canCommunicate(h4, h5));
        System.out.println();

        System.out.println("Host 5 can communicate with host 1: " + manager.canCommunicate(h5, h1));
        System.out.println("Host 5 can communicate with host 2: " + manager.canCommunicate(h5, h2));
        System.out.println("Host 5 can communicate with host 3: " + manager.canCommunicate(h5, h3));
        System.out.println("Host 5 can communicate with host 4: " + manager.canCommunicate(h5, h4));
    }

    public void registerListener(PositionUpdateListener listener) {
        positionUpdateListeners.add(listener);
    }

    /**
     * Copies the vector's components into the stored info under the lock, then notifies listeners;
     * if the host is absent, the exception escapes after the finally unlocks and no listener is
     * called.
     */
    public void updatePosition(Host host, Vector3D position) {
        lock.lock();
        try {
            double x = position.getX();
            double y = position.getY();
            double z = position.getZ();

            // Throws a NullPointerException if the satellite is not in the config file.
            satellites.get(host).setPosition(x, y, z);
        } finally {
            lock.unlock();
        }
        // Runs after unlock, so other threads can update positions or query visibility while
        // listeners are running.
        notifyPositionUpdate(host, position);
    }

    private void notifyPositionUpdate(Host host, Vector3D position) {
        for (PositionUpdateListener pul : positionUpdateListeners) {
            pul.onPositionUpdated(host, position);
        }
    }

    /**
     * Holding the lock serialises the query with updatePosition, so the calculator reads positions
     * that are not half-written.
     */
    public boolean canCommunicate(Host senderHost, Host receiverHost) {
        lock.lock();
        try {
            return visibilityCalculator.canCommunicate(senderHost, receiverHost);
        } finally {
            lock.unlock();
        }
    }

    /**
     * A read-only view of the live map: callers cannot add or remove hosts, but the
     * SatelliteLinkInfo values they get are the same objects updatePosition changes.
     */
    public Map<Host, SatelliteLinkInfo> getSatellites() {
        return Collections.unmodifiableMap(satellites);
    }

    /**
     * Checks the given host against every configured host, itself included, taking the lock once
     * per check, so a position update can land between two checks. Example: with hosts A, B and C
     * configured and A passed in, canCommunicate runs for (A,A), (A,B) and (A,C) in whatever order
     * the map yields.
     */
    public List<Host> computePossibleLinks(Host host) {
        List<Host> possibleLinks = new ArrayList<>();
        satellites.keySet().forEach(h -> {
            if(canCommunicate(host, h)) {
                possibleLinks.add(h);
            }
        });
        return possibleLinks;
    }
}
