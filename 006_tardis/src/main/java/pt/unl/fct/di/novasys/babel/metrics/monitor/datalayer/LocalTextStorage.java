package pt.unl.fct.di.novasys.babel.metrics.monitor.datalayer;

import java.io.FileWriter;
import java.io.IOException;

import pt.unl.fct.di.novasys.babel.metrics.MultiRegistryEpochSample;
import pt.unl.fct.di.novasys.babel.metrics.formatting.SimpleFormatter;
import pt.unl.fct.di.novasys.babel.metrics.monitor.NodeSampleFormatter;

/**
 * A storage solution that stores monitor samples in a local file.
 */
public class LocalTextStorage implements Storage {

    private final NodeSampleFormatter formatter;
    private final FileWriter writer;

    /**
     * Builder for the local text storage. Contains the default values for the local text storage configuration.
     */
    public static class Builder {
        private NodeSampleFormatter formatter = new SimpleFormatter();
        private String path = "MonitorTextStorage.txt";

        /**
         * Sets the formatter class responsible for transforming raw metrics into textual format.
         */
        public LocalTextStorage.Builder setFormatter(NodeSampleFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        /**
         * Sets the path to the file where the monitor data is stored.
         */
        public LocalTextStorage.Builder setPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * Creates the local text storage instance.
         */
        public LocalTextStorage build() {
            return new LocalTextStorage(formatter, path);
        }
    }

    private LocalTextStorage(NodeSampleFormatter formatter, String path) {
        this.formatter = formatter;
        try {
            // Opened in append mode, so an existing file keeps its content and new samples follow
            // it. The file is opened once here and held for the instance's lifetime; an open
            // failure surfaces as an unchecked RuntimeException from build().
            this.writer = new FileWriter(path, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void store(String host, MultiRegistryEpochSample mres) {
        try {
            // Text is written exactly as formatted with no separator added, so the formatter must
            // supply any line breaks.
            writer.write(formatter.format(host, mres));
            // Flushing per sample pushes each one to the file immediately instead of leaving it
            // buffered.
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void clear() {
    }
}
