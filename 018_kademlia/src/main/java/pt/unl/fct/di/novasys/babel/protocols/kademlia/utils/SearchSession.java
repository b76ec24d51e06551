package pt.unl.fct.di.novasys.babel.protocols.kademlia.utils;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;
import pt.unl.fct.di.novasys.network.data.Host;

public class SearchSession {

    private UUID sessionId;
    private int k;
    private BigInteger maxDistance;
    private TreeSet<PeerInfo> closest;
    private BigInteger target;

    private Consumer<Object> callback;
    // true for a value lookup (FIND_VALUE messages), false for a node lookup (FIND_NODE messages)
    private final boolean findValue;
    // peers sent a lookup message that neither answered nor failed yet
    private final Set<Host> unanswered = new HashSet<>();

    public SearchSession(BigInteger target, int k, Consumer<Object> callback) {
        this(target, k, callback, false);
    }

    public SearchSession(BigInteger target, int k, Consumer<Object> callback, boolean findValue) {
        this.findValue = findValue;
        this.sessionId = UUID.randomUUID();
        this.target = target;
        this.k = k;
        // Peers ordered by distance to the target, closest first
        this.closest = new TreeSet<>(Comparator.comparing(info -> info.distance(target)));
        this.callback = callback;
    }

    public BigInteger getTarget() {
        return target;
    }


    public UUID getSessionId() {
        return sessionId;
    }

    /**
     * Keeps at most k peers nearest the target; maxDistance is the farthest kept distance.
     */
    public boolean addClosest(PeerInfo peer) {
        // A peer already held (equal distance means equal id) is not searched again.
        if (closest.contains(peer))
            return false;
        if (closest.size() < k) {
            closest.add(peer);
            maxDistance = closest.getLast().distance(target);
            return true;
        } else if (peer.distance(target).compareTo(maxDistance) < 0) {
            // Evicting the farthest first keeps the size at k.
            closest.removeLast();
            closest.add(peer);

            maxDistance = closest.getLast().distance(target);
            return true;
        }
        return false;
    }

    /**
     * Returns the live set, closest first.
     */
    public Set<PeerInfo> getClosest() {
        return closest;
    }

    public void queried(Host peer) {
        unanswered.add(peer);
    }

    /**
     * Counts the query to peer as answered (by its reply, or by the failure of its connection);
     * false when no query to peer was waiting.
     */
    public boolean answered(Host peer) {
        return unanswered.remove(peer);
    }

    public boolean allAnswered() {
        return unanswered.isEmpty();
    }

    public boolean isFindValue() {
        return findValue;
    }

    public Consumer<Object> getConsumer() {
        return callback;
    }
}
