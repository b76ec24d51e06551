package pt.unl.fct.di.novasys.protocols.metrics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Collects and exports metrics related to message transmission and reception
 * in the system.
 *
 * <p>The {@code MetricsCollector} stores metrics as {@link MetricEntry} objects
 * and provides methods to log sent and received messages and export the data
 * to a CSV file.</p>
 *
 * <p>The collector is associated with a specific local host, which is included
 * in the exported data.</p>
 *
 * <p>This class is not thread-safe and is intended to be used in single-threaded
 * environments or with external synchronization.</p>
 */
public class MetricsCollector {

    private static final String FILENAME_REGEX = "[^a-zA-Z0-9.-]";
    private static final String FILENAME_REPLACEMENT = "_";
    private static final String FILENAME_FORMAT = "metrics_%s.csv";
    /**
     * This must list the same columns, in the same order, as MetricEntry.toCSVLine.
     */
    private static final String CSV_HEADER = "localhost,direction,msgId,origin,timestamp";

    /**
     * Entries are kept in logging order and never removed. Each export writes everything logged so
     * far, not just what was added since the last export.
     */
    private final List<MetricEntry> metrics;
    private final String localhost;

    /**
     * Constructs a new MetricsCollector for the specified local host.
     *
     * @param localhost The name or identifier of the local host.
     */
    public MetricsCollector(String localhost) {
        this.localhost = localhost;
        this.metrics = new ArrayList<>();
    }

    /**
     * Logs a metric entry for a message sent from the local host.
     *
     * @param msgId     The unique identifier of the message.
     * @param origin    The origin of the message.
     * @param timestamp The timestamp when the message was sent.
     */
    public void logSent(UUID msgId, String origin, long timestamp) {
        metrics.add(new MetricEntry(msgId, origin, timestamp, localhost, MessageDirection.SENT));
    }

    /**
     * Logs a metric entry for a message received by the local host.
     *
     * @param msgId     The unique identifier of the message.
     * @param origin    The origin of the message.
     * @param timestamp The timestamp when the message was received.
     */
    public void logReceived(UUID msgId, String origin, long timestamp) {
        metrics.add(new MetricEntry(msgId, origin, timestamp, localhost, MessageDirection.RECEIVED));
    }

    /**
     * Exports the collected metrics to a CSV file in the specified output directory.
     *
     * <p>The file is named using the local hostname, with characters other than
     * letters, digits, dots and hyphens replaced by underscores. The CSV file
     * contains the following columns: {@code localhost,direction,msgId,origin,timestamp}.</p>
     *
     * @param outputDirectoryPath The path to the directory where the CSV file will be saved.
     * @throws IOException If an error occurs while creating the directory or writing the file.
     */
    public void exportToFile(String outputDirectoryPath) throws IOException {
        File dir = new File(outputDirectoryPath);
        // If the path already exists as a regular file, no directory is created. Opening the CSV
        // inside it then fails with an IOException.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed to create output directory: " + outputDirectoryPath);
        }

        File filename = new File(dir,
                String.format(FILENAME_FORMAT, localhost.replaceAll(FILENAME_REGEX, FILENAME_REPLACEMENT)));

        // FileWriter without append replaces any earlier export for this host. PrintWriter does
        // not throw on write errors, so only opening the file raises IOException here. The writer
        // is closed even if a line fails.
        try (PrintWriter writer = new PrintWriter(new FileWriter(filename))) {
            writer.println(CSV_HEADER);
            for (MetricEntry entry : metrics) {
                writer.println(entry.toCSVLine());
            }
        }
    }
}
