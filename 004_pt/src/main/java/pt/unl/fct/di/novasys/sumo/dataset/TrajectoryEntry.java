/*
 * An immutable value for one trajectory row: taxi and trajectory ids, a timestamp with no zone,
 * and source and target points. Timestamps are read as UTC to get epoch millis, which
 * getNormalizedTimestamp rescales onto a simulation time range. Equality and hashing cover all
 * five fields.
 */
package pt.unl.fct.di.novasys.sumo.dataset;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.function.Supplier;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.util.Pair;

public class TrajectoryEntry {

    private final String taxiId;
    private final String trajectoryId;
    private final LocalDateTime timestamp;
    private final Vector2D source;
    private final Vector2D target;

    public TrajectoryEntry(String taxiId, String trajectoryId, LocalDateTime timestamp, Vector2D source, Vector2D target) {
        this.taxiId = taxiId;
        this.trajectoryId = trajectoryId;
        this.timestamp = timestamp;
        this.source = source;
        this.target = target;
    }

    /**
     * Each call of the supplier builds a fresh entry marked by "__STOP__" ids, LocalDateTime.MIN
     * and zero points. Because equals compares fields, any two such entries are equal.
     */
    public static Supplier<TrajectoryEntry> getPoisonPill() {
        return () -> new TrajectoryEntry("__STOP__", "__STOP__", LocalDateTime.MIN, Vector2D.ZERO, Vector2D.ZERO);
    }

    public String getTaxiId() {
        return taxiId;
    }

    public String getTrajectoryId() {
        return trajectoryId;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    /**
     * The stored LocalDateTime is taken as UTC. Epoch millis for LocalDateTime.MIN overflow a
     * long, so calling this on the marker entry throws ArithmeticException.
     */
    public long getTimestampEpochMillis() {
        return this.timestamp.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /**
     * Maps the current timestamp linearly from [min,max] onto [0,simulationTime] and rounds. For
     * example, min 1000, max 5000, current 2000 and simulationTime 1000 give a ratio of 0.25 and a
     * result of 250. Timestamps outside the range give results below 0 or above simulationTime.
     */
    public long getNormalizedTimestamp(Pair<Long, Long> minMaxTimestamp, int simulationTime) {
        long min = minMaxTimestamp.getFirst();
        long max = minMaxTimestamp.getSecond();
        long current = getTimestampEpochMillis();

        // With a zero-width range, every timestamp, inside the range or not, maps to 0.
        if (max == min) return 0; // avoid division by zero

        double normalizedRatio = (double) (current - min) / (max - min);
        return Math.round(normalizedRatio * simulationTime);
    }

    public Vector2D getSource() {
        return source;
    }

    public Vector2D getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrajectoryEntry that = (TrajectoryEntry) o;

        // Any null field makes equals throw NullPointerException rather than return false, and the
        // same goes for hashCode below.
        if (!taxiId.equals(that.taxiId)) return false;
        if (!trajectoryId.equals(that.trajectoryId)) return false;
        if (!timestamp.equals(that.timestamp)) return false;
        if (!source.equals(that.source)) return false;
        return target.equals(that.target);
    }

    @Override
    public int hashCode() {
        int result = taxiId.hashCode();
        result = 31 * result + trajectoryId.hashCode();
        result = 31 * result + timestamp.hashCode();
        result = 31 * result + source.hashCode();
        result = 31 * result + target.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TrajectoryEntry{" +
                "taxiId='" + taxiId + '\'' +
                ", trajectoryId='" + trajectoryId + '\'' +
                ", timestamp=" + timestamp +
                ", source=" + source +
                ", target=" + target +
                '}';
    }
}
