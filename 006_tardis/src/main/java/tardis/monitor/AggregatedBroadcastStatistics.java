/*
 * Holds network-wide broadcast statistics for the span between start and end: message counters,
 * duplication rates and averages of latency, reliability and hops. It can be built empty, folded
 * from per-replica BroadcastStatistics, or filled from totals already computed by the caller, as
 * the Monitor does at each aggregation tick. Ratios are stored as fractions and toString prints
 * them as percentages.
 */
package tardis.monitor;

public class AggregatedBroadcastStatistics {
    
    private long start;
    private long end;

    private int nodes;

    private int receivedMessages; 
    private int duplicateMessages; 
    private int sentMessages;

    /**
     * averageDuplicationRate is the mean of each node's own duplicate/received ratio, while
     * globalDuplicationRate divides summed duplicates by summed receptions; both stay 0.0 when
     * there is nothing to divide by.
     */
    private double averageDuplicationRate;
    private double globalDuplicationRate;


    private double averageLatency;
    private double averageReliability;
    private double averageHops;

    /**
     * Sets every counter and average to zero; the other constructors call it first and then
     * overwrite what they know.
     */
    public AggregatedBroadcastStatistics(long start, long end) {
        this.start = start;
        this.end = end;

        this.nodes = 0;
        this.receivedMessages = 0;
        this.duplicateMessages = 0;
        this.sentMessages = 0;

        this.averageDuplicationRate = 0.0;
        this.averageHops = 0.0;
        this.averageLatency = 0.0;
        this.averageReliability = 0.0;
    }

    public AggregatedBroadcastStatistics(Iterable<BroadcastStatistics> statistics, long start, long end, double averageLatency, double averageReliability) {
        this(start, end);

        for (BroadcastStatistics broadcastStatistics : statistics) {
            receivedMessages += broadcastStatistics.getReceivedMessages();
            duplicateMessages += broadcastStatistics.getDuplicateMessages();
            sentMessages += broadcastStatistics.getSentMessages();
            // A node with no received messages adds 0 to the rate sum but is still counted in
            // nodes, so it lowers the average: A with 2 duplicates of 10 received (0.2) and B with
            // 0 received give (0.2 + 0) / 2 = 0.1, while the global rate is 2 / 10 = 0.2.
            if (broadcastStatistics.getReceivedMessages() != 0)
                averageDuplicationRate += broadcastStatistics.getDuplicateMessages()/(1.0 * broadcastStatistics.getReceivedMessages());

            nodes++;
        }

        if (nodes != 0)
            averageDuplicationRate /= nodes;
        if (receivedMessages != 0)
            globalDuplicationRate = duplicateMessages / (1.0 * receivedMessages);

        // averageHops is not set on this path and stays 0.0.
        this.averageLatency = averageLatency;
        this.averageReliability = averageReliability;
    }

    public AggregatedBroadcastStatistics(long start, long end, int nodes, double averageLatency, double averageReliability, double averageHops, int receivedMessages, int duplicateMessages, int sentMessages) {
        this(start, end);

        this.receivedMessages = receivedMessages;
        this.duplicateMessages = duplicateMessages;
        this.sentMessages = sentMessages;

        this.nodes = nodes;
        
        if (this.receivedMessages != 0)
            this.globalDuplicationRate = this.duplicateMessages / (1.0 * this.receivedMessages);

        // No per-node ratios exist here, so the average rate is set to -1.0, which toString prints
        // as -100.00%.
        this.averageDuplicationRate = -1.0;
        this.averageHops = averageHops;
        this.averageLatency = averageLatency;
        this.averageReliability = averageReliability;
    }

    public int getNodes() {
        return nodes;
    }

    public long getStart() {
        return this.start;
    }
    public long getEnd() {
        return this.end;
    }

    public int getReceivedMessages() {
        return receivedMessages;
    }
    /**
     * The increment methods change only the counters, not the rates the constructors derived from
     * them.
     */
    public void incrementReceivedMessages(int n) {
        this.receivedMessages += n;
    }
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

    public double getAverageDuplicationRate() {
        return this.averageDuplicationRate;
    }
    public double getGlobalDuplicationRate() {
        return this.globalDuplicationRate;
    }

    public double getAverageLatency() {
        return this.averageLatency;
    }
    public double getAverageReliability() {
        return this.averageReliability;
    }
    public double getAverageHops() {
        return this.averageHops;
    }

    @Override
    public String toString() {
        return String.format("BroadcastStatistics {\n  Nodes: %d,\n  Start: %d,\n  End: %d,\n  Received Messages: %d,\n  Duplicate Messages: %d,\n  Global Duplication Rate: %.2f%%,\n  Average Duplication Rate: %.2f%%,\n  Sent Messages: %d,\n  Average Hops: %.2f,\n  Average Latency: %.2f ms,\n  Average Reliability: %.2f%%\n}",
        this.nodes,
        this.start,
        this.end,
        this.receivedMessages,
        this.duplicateMessages,
        globalDuplicationRate*100,
        averageDuplicationRate*100,
        this.sentMessages,
        this.averageHops,
        this.averageLatency,
        this.averageReliability*100);
    }
}
