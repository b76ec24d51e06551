/*
 * Writes aggregated broadcast statistics to a file as one JSON array, one record per line. The
 * constructor either starts a new array or reopens the array left by an earlier run by stripping
 * its closing bracket. A shutdown hook writes the bracket back when the JVM exits. Each
 * addStatistic call flushes its record at once, and any call after close fails on the closed
 * writer.
 */
package tardis.monitor.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import tardis.monitor.AggregatedBroadcastStatistics;

public class JSONStorage {

    private final ObjectMapper objectMapper;
    private final BufferedWriter writer;
    private boolean firstRecord;

    public JSONStorage(String filePath, boolean overwrite) throws IOException {
        this.objectMapper = new ObjectMapper();
        // Appends into the existing array unless overwriting, and only a fresh file gets the opening bracket.
        int existing = overwrite ? -1 : reopenArray(filePath);
        // The file is opened in append mode only when an array was found; otherwise FileWriter
        // truncates it, as it does for an empty or whitespace-only file.
        FileWriter fileWriter = new FileWriter(filePath, existing >= 0);
        this.writer = new BufferedWriter(fileWriter);
        // A value of 0 means the file holds only "[" with no records, so the first record written
        // needs no leading comma.
        this.firstRecord = existing <= 0;

        if (existing < 0) {
            this.writer.write("[");
        }

        // Close the JSON array when the JVM exits
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    JSONStorage.this.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void addStatistic(AggregatedBroadcastStatistics statistic) {
        try {
            if (!firstRecord) {
                writer.write(",");
            } else {
                firstRecord = false;
            }

            String json = objectMapper.writeValueAsString(statistic);
            writer.write(json);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() throws IOException {
        writer.write("]");
        writer.close();
    }

    // Removes a closing bracket left by an earlier run; returns -1 if empty, 0 if the array has no records, 1 otherwise.
    private static int reopenArray(String filePath) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
            // Trailing whitespace is skipped, so a newline after the closing bracket does not hide
            // it.
            long end = lastContent(file, file.length());
            if (end == 0) {
                return -1;
            }
            file.seek(end - 1);
            if (file.read() == ']') {
                file.setLength(end - 1);
                // After cutting the "]", the last non-whitespace byte is checked again: for
                // "[\n{...}\n]" this is "}", which gives 1, while for "[]" it is "[", which gives
                // 0.
                end = lastContent(file, end - 1);
            }
            if (end == 0) {
                return -1;
            }
            file.seek(end - 1);
            return file.read() == '[' ? 0 : 1;
        }
    }

    private static long lastContent(RandomAccessFile file, long end) throws IOException {
        while (end > 0) {
            file.seek(end - 1);
            if (!Character.isWhitespace(file.read())) {
                break;
            }
            end--;
        }
        return end;
    }
}
