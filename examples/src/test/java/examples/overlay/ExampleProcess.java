package examples.overlay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * An example's main class run in a child JVM (the runtime holds one protocol per id, so one node
 * per process), with its stdout kept line by line.
 */
public class ExampleProcess implements AutoCloseable {

    private final Process process;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public ExampleProcess(Class<?> main, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null)
                    lines.add(l);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the example and waits for its STARTED line. */
    public static ExampleProcess start(List<ExampleProcess> started, Class<?> main, String... args) throws Exception {
        ExampleProcess p = new ExampleProcess(main, args);
        started.add(p);
        p.awaitLine(l -> l.startsWith("STARTED"), 10000, "STARTED");
        return p;
    }

    public List<String> lines(String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /** The first line matching, waiting at most timeoutMs. */
    public String awaitLine(Predicate<String> match, long timeoutMs, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String l : lines)
                if (match.test(l))
                    return l;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError(what + " not seen; output:\n" + String.join("\n", lines));
    }

    /** Kills the JVM at once, as a node leaving without notice. */
    @Override
    public void close() throws InterruptedException {
        process.destroyForcibly().waitFor();
    }
}
