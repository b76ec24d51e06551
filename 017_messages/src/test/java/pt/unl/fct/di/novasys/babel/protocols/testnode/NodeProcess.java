/*
 * Starts TestNode in a child JVM that uses the running JDK and the same classpath. The address,
 * port and settings go in as key=value arguments. A daemon thread copies the child's merged stdout
 * and stderr into a thread-safe line list. Tests query that list through count, neighbours and
 * polling awaits, and send commands through stdin. crash and close kill the process forcibly.
 */
package pt.unl.fct.di.novasys.babel.protocols.testnode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A TestNode running in a child JVM, with its stdout collected line by line.
 */
public class NodeProcess implements AutoCloseable {

    private final Process process;
    /**
     * Written by the reader thread while the test thread iterates over it. Copy-on-write iteration
     * works on a snapshot and does not throw ConcurrentModificationException.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final PrintWriter stdin;
    public final String address;

    public NodeProcess(String address, int port, String... settings) throws IOException {
        this.address = address;
        List<String> cmd = new ArrayList<>();
        // Uses the java binary of the running JDK, so the child runs on the same runtime as the
        // test.
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(TestNode.class.getName());
        cmd.add("babel.address=" + address);
        cmd.add("babel.port=" + port);
        cmd.addAll(List.of(settings));
        // Error output is merged into stdout, so stack traces also land in lines and appear in
        // failure messages.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Autoflush is on, so each println reaches the child at once rather than waiting in a
        // buffer.
        stdin = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        // Reads until end of stream, which comes when the child exits. A read error just ends the
        // thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null)
                    lines.add(l);
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader blocked on a live child does not keep the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    public void command(String c) {
        stdin.println(c);
    }

    /**
     * Counts lines equal to the whole argument, not lines that contain it.
     */
    public long count(String line) {
        return lines.stream().filter(line::equals).count();
    }

    public List<String> lines() {
        return lines;
    }

    /** The neighbours this node reports now, from its UP and DOWN lines. */
    public List<String> neighbours() {
        // Replays the history in order. For UP a, UP b, DOWN a the result is [b]. remove drops
        // only the first match, and a DOWN with no earlier UP changes nothing.
        List<String> n = new ArrayList<>();
        for (String l : lines) {
            if (l.startsWith("UP ")) n.add(l.substring(3));
            if (l.startsWith("DOWN ")) n.remove(l.substring(5));
        }
        return n;
    }

    /**
     * Polls every 50 ms until the deadline, then checks once more, so even a timeout of 0 tests
     * the condition a single time.
     */
    public boolean await(Predicate<NodeProcess> condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.test(this))
                return true;
            Thread.sleep(50);
        }
        return condition.test(this);
    }

    /**
     * The failure message includes the node address and all output captured so far.
     */
    public void awaitOrFail(Predicate<NodeProcess> condition, long timeoutMs, String what) throws InterruptedException {
        if (!await(condition, timeoutMs))
            throw new AssertionError(address + ": " + what + " not seen; output:\n" + String.join("\n", lines));
    }

    /** Kills the JVM at once, as a crash. */
    public void crash() throws InterruptedException {
        // Blocks until the child has really exited, so its ports are released before the next
        // step.
        process.destroyForcibly().waitFor();
    }

    @Override
    public void close() throws InterruptedException {
        // Skips an already crashed child, so calling close after crash does nothing more.
        if (process.isAlive())
            crash();
    }
}
