package tardis.monitor.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import tardis.monitor.AggregatedBroadcastStatistics;

/**
 * Writes statistics as one JSON array, with one record per line.
 */
public class JSONStorage {

    private final ObjectMapper objectMapper;
    private final BufferedWriter writer;
    private boolean firstRecord;

    public JSONStorage(String filePath, boolean overwrite) throws IOException {
        this.objectMapper = new ObjectMapper();
        // Appends unless overwriting, and only a fresh file gets the opening bracket.
        FileWriter fileWriter = new FileWriter(filePath, !overwrite);
        this.writer = new BufferedWriter(fileWriter);
        this.firstRecord = true;

        if (overwrite) {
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
            // Every record after the first in this instance gets a leading comma, which keeps the
            // array elements separated.
            if (!firstRecord) {
                writer.write(",");
            } else {
                firstRecord = false;
            }

            String json = objectMapper.writeValueAsString(statistic);
            writer.write(json);
            writer.newLine();
            // Flushing each record puts it in the file even if close never runs.
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() throws IOException {
        if (firstRecord) {
            writer.write("[]");
        } else {
            writer.write("]");
        }
        writer.close();
    }
}
