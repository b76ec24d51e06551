/*
 * Reads a CSV of taxi trajectory rows into TrajectoryEntry objects and derives summaries from
 * them. The summaries are the min and max timestamp over a prefix of rows, and the axis-aligned
 * bounding box of all source and target points. Each summary method re-reads and re-parses the
 * whole file through parseDataset. main prints the timestamps of the first 500 rows, normalized to
 * 0..1000.
 */
package pt.unl.fct.di.novasys.sumo.dataset;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.util.Pair;

public class TrajectoryDatasetParser {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String CSV_DELIMITER = ",";
    private static final String LEFT_BRACKET = "(";
    private static final String RIGHT_BRACKET = ")";
    private static final String POINT_DELIMITER = " ";
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT);

    public static void main(String[] args) {
        Pair<Long, Long> minMaxTimestamp = getMinMaxTimestamp("./porto_trajectories_dataset.csv", 500);

        List<TrajectoryEntry> entries = parseDataset("./porto_trajectories_dataset.csv");

        for (int i = 0; i < 500; i++) {
            TrajectoryEntry entry = entries.get(i);
            System.out.println(entry.getNormalizedTimestamp(minMaxTimestamp, 1000));
        }
    }

    /**
     * numEntries counts data rows from the start of the file and must not exceed the number of
     * parsed rows, or get throws IndexOutOfBoundsException. With 0 rows, the pair stays
     * (Long.MAX_VALUE, Long.MIN_VALUE).
     */
    public static Pair<Long, Long> getMinMaxTimestamp(String filePath, int numEntries) {
        List<TrajectoryEntry> entries = parseDataset(filePath);

        long minTimestamp = Long.MAX_VALUE;
        long maxTimestamp = Long.MIN_VALUE;

        for (int i = 0; i < numEntries; i++) {
            TrajectoryEntry entry = entries.get(i);
            long timestamp = entry.getTimestampEpochMillis();
            if (timestamp < minTimestamp) {
                minTimestamp = timestamp;
            }
            if (timestamp > maxTimestamp) {
                maxTimestamp = timestamp;
            }
        }

        return new Pair<>(minTimestamp, maxTimestamp);
    }

    /**
     * Returns the corners in the order (minX,minY), (minX,maxY), (maxX,maxY), (maxX,minY). For
     * example, points (1,5) and (3,2) give (1,2), (1,5), (3,5), (3,2). With no rows, the corners
     * hold infinities.
     */
    public static List<Vector2D> getBoundingBox(String filePath) {
        List<TrajectoryEntry> entries = parseDataset(filePath);

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        for (TrajectoryEntry entry : entries) {
            Vector2D[] points = {entry.getSource(), entry.getTarget()};
            for (Vector2D point : points) {
                double x = point.getX();
                double y = point.getY();

                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }

        List<Vector2D> corners = new ArrayList<>();
        corners.add(new Vector2D(minX, minY));
        corners.add(new Vector2D(minX, maxY));
        corners.add(new Vector2D(maxX, maxY));
        corners.add(new Vector2D(maxX, minY));

        return corners;
    }

    /**
     * Each row is expected as taxi id, trajectory id, a timestamp in yyyy-MM-dd HH:mm:ss, a source
     * point and a target point, split on commas. A row with too few fields or a bad date throws an
     * unchecked exception out of this method, while an I/O error exits the process with status 1.
     */
    public static List<TrajectoryEntry> parseDataset(String filePath) {
        List<TrajectoryEntry> entries = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            reader.readLine(); // Skip the header line

            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(CSV_DELIMITER);

                String taxiId = parts[0];
                String trajectoryId = parts[1];
                LocalDateTime timestamp = LocalDateTime.parse(parts[2], DATE_TIME_FORMATTER);

                Vector2D source = parsePoint(parts[3]);
                Vector2D target = parsePoint(parts[4]);

                TrajectoryEntry entry = new TrajectoryEntry(taxiId, trajectoryId, timestamp, source, target);
                entries.add(entry);
            }
        } catch (IOException e) {
            System.err.println("Error reading the file: " + e.getMessage());
            System.exit(1);
        }

        return entries;
    }

    /**
     * Takes the text between the first '(' and the first ')', trims it and splits it on a single
     * space, so "(2.5 7.0)" yields x=2.5 and y=7.0. Two spaces between the numbers make the second
     * field empty, and parsing it fails.
     */
    private static Vector2D parsePoint(String point) {
        int start = point.indexOf(LEFT_BRACKET);
        int end = point.indexOf(RIGHT_BRACKET);

        String[] coords = point.substring(start + 1, end).trim().split(POINT_DELIMITER);

        return new Vector2D(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
    }
}
