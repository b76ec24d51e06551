/*
 * Per-replica counters that start at zero and grow only through the increment methods;
 * AggregatedBroadcastStatistics sums a collection of them and derives duplication rates from the
 * totals.
 */
package tardis.monitor;

/**
 * This class stores the number of received broadcast messages, duplicate messages and sent messages by a replica.
 */
public class BroadcastStatistics {
    
    private int receivedMessages; 
    private int duplicateMessages; 
    private int sentMessages;

    public BroadcastStatistics () {
        this.receivedMessages = 0;
        this.duplicateMessages = 0;
        this.sentMessages = 0;
    }

    public int getReceivedMessages() {
        return receivedMessages;
    }
    /**
     * n is added as given, with no check for negative values or int overflow.
     */
    public void incrementReceivedMessages(int n) {
        this.receivedMessages += n;
    }
    /**
     * Kept apart from receivedMessages; AggregatedBroadcastStatistics divides it by that count to
     * get this node's duplication ratio.
     */
    public int getDuplicateMessages() {
        return duplicateMessages;
    }
    public void incrementDuplicateMessages(int n) {
        this.duplicateMessages += n;
    }
    public int getSentMessages() {
        return sentMessages;
    }
    public void incrementSentMessages(int n) {
        this.sentMessages += n;
    }

    @Override
    public String toString() {
        return String.format("BroadcastStatistics {\n  Received Messages: %d,\n  Duplicate Messages: %d,\n  Sent Messages: %d,\n}",
        this.receivedMessages,
        this.duplicateMessages,
        this.sentMessages);
    }
}
