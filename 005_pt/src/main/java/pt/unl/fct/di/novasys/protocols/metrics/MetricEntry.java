package pt.unl.fct.di.novasys.protocols.metrics;

import java.util.UUID;

/**
 * Represents a single metric entry for a message, capturing information
 * about its transmission or reception in the system.
 *
 * <p>Each {@code MetricEntry} contains details about the message ID, origin,
 * timestamp, the direction of the message (sent or received), and the
 * local host associated with the event.</p>
 *
 * <p>This class is immutable and provides methods to serialize its data
 * into a CSV-compatible format.</p>
 */
public class MetricEntry {
    /**
     * Fields are set once in the constructor and never change. The constructor takes localhost
     * before direction, which differs from the field order here.
     */
    private final UUID msgId;
    private final String origin;
    private final long timestamp;
    private final MessageDirection direction;
    private final String localhost;

    /**
     * Constructs a new MetricEntry with the specified details.
     *
     * @param msgId     The unique identifier of the message.
     * @param origin    The origin of the message.
     * @param timestamp The timestamp of the message event.
     * @param localhost The local host associated with the metric entry.
     * @param direction The direction of the message (sent or received).
     */
    public MetricEntry(UUID msgId, String origin, long timestamp, String localhost, MessageDirection direction) {
        // No argument is checked for null. A null direction only fails later, when toCSVLine calls
        // direction.name(). A null msgId or origin is written as the text "null".
        this.msgId = msgId;
        this.origin = origin;
        this.timestamp = timestamp;
        this.localhost = localhost;
        this.direction = direction;
    }

    /**
     * Gets the message ID.
     *
     * @return The unique identifier of the message.
     */
    public UUID getMsgId() {
        return msgId;
    }

    /**
     * Gets the message origin.
     *
     * @return The origin of the message.
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * Gets the timestamp of the metric entry.
     *
     * @return The timestamp of the message event.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the local host associated with the metric entry.
     *
     * @return The local host.
     */
    public String getLocalhost() {
        return localhost;
    }

    /**
     * Gets the direction of the message (sent or received).
     *
     * @return The direction of the message.
     */
    public MessageDirection getDirection() {
        return direction;
    }

    /**
     * Converts the metric entry to a CSV-compatible line.
     *
     * <p>The format of the CSV line is as follows:
     * <pre>
     * localhost,[SENT|RECEIVED],msgId,origin,timestamp
     * </pre>
     *
     * @return A string representing the metric entry in CSV format.
     */
    public String toCSVLine() {
        // The column order must match MetricsCollector.CSV_HEADER. Values are written as they are,
        // with no quoting. For example, host "a", SENT, origin "b" and timestamp 42 give
        // "a,SENT,<uuid>,b,42".
        return String.format("%s,%s,%s,%s,%d", localhost, direction.name(), msgId, origin, timestamp);
    }

    /**
     * Returns a string representation of the metric entry.
     *
     * @return A string describing the metric entry, with all its fields.
     */
    @Override
    public String toString() {
        return "MetricEntry{" +
                "msgId=" + msgId +
                ", origin='" + origin + '\'' +
                ", timestamp=" + timestamp +
                ", direction=" + direction +
                ", localhost='" + localhost + '\'' +
                '}';
    }
}
