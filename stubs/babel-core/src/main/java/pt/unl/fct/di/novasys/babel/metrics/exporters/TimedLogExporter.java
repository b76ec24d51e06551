// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics.exporters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import pt.unl.fct.di.novasys.babel.metrics.Metric;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Every INTERVAL seconds appends one line "epochMs registry metric value unit" per registered metric
 * to LOG_PATH/&lt;name&gt;.log.
 */
public class TimedLogExporter extends Exporter {

    private static final Logger logger = LogManager.getLogger(TimedLogExporter.class);

    public static final String INTERVAL_KEY = "INTERVAL";
    public static final String LOG_PATH_KEY = "LOG_PATH";

    private final long intervalMs;
    private final Path file;
    private ScheduledExecutorService executor;

    public TimedLogExporter(String name, Properties props) {
        super(name);
        this.intervalMs = (long) (Double.parseDouble(props.getProperty(INTERVAL_KEY, "30")) * 1000);
        this.file = Path.of(props.getProperty(LOG_PATH_KEY, "./"), name + ".log");
    }

    @Override
    public synchronized void start(Supplier<Map<String, List<Metric>>> source) {
        if (executor != null)
            return;
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TimedLogExporter-" + getName());
            t.setDaemon(true);
            return t;
        });
        executor.scheduleAtFixedRate(() -> export(source.get()), intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    private void export(Map<String, List<Metric>> registries) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        registries.forEach((registry, metrics) -> {
            for (Metric m : metrics)
                sb.append(now).append(' ').append(registry).append(' ').append(m.getName()).append(' ')
                        .append(m.getValue()).append(' ').append(m.getUnit() == null ? "" : m.getUnit())
                        .append(System.lineSeparator());
        });
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null)
                Files.createDirectories(parent);
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                w.write(sb.toString());
            }
        } catch (IOException e) {
            logger.error("Cannot write metrics to {}: {}", file, e.getMessage());
        }
    }
}
