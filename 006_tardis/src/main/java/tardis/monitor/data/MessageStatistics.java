package tardis.monitor.data;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Delivery statistics of one broadcast message, built from the receive records the nodes report.
 */
public class MessageStatistics {

    private final UUID msgID;
    private final long creationTime;
    private long lastReceiveTime;
    private int highestHop;
    private int receiveCount;
    private final Set<Host> deliveredAt;
    private double reliability;

    public MessageStatistics(UUID msgID, long creationTime, long receiveTime, int hop, Host node) {
        this.msgID = msgID;
        this.creationTime = creationTime;
        this.lastReceiveTime = receiveTime;
        this.highestHop = hop;
        this.receiveCount = 1;
        this.deliveredAt = new HashSet<>();
        this.deliveredAt.add(node);
        this.reliability = 0;
    }

    public void updateStatistics(long receiveTime, int hop, Host node) {
        receiveCount++;
        deliveredAt.add(node);
        lastReceiveTime = Math.max(lastReceiveTime, receiveTime);
        highestHop = Math.max(highestHop, hop);
    }

    /**
     * Reliability is the share of the given number of nodes that delivered the message.
     */
    public void computeReliability(int nodes) {
        reliability = nodes == 0 ? 0 : (double) deliveredAt.size() / nodes;
    }

    public double getReliability() {
        return reliability;
    }

    /**
     * Time from creation until the last node received the message, in milliseconds.
     */
    public long getLatency() {
        return lastReceiveTime - creationTime;
    }

    public UUID getMsgID() {
        return msgID;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public int getHighestHop() {
        return highestHop;
    }

    public int getReceiveCount() {
        return receiveCount;
    }

    public int getDeliveryCount() {
        return deliveredAt.size();
    }
}
