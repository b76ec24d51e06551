/*
 * Runs one NimbusExample node as a child JVM, using the test's own java binary and class path and
 * the given working directory. The test writes request lines to the child's stdin, and a daemon
 * thread appends every output line to a shared list. The constructor returns only after a STARTED
 * line shows, so callers can send requests straight away. request matches replies only among lines
 * added after its own send, requestUntil repeats it, and await scans the whole output.
 */
package examples.nimbus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One NimbusExample node in a child JVM (Babel holds one protocol per id, so one node per
 * process), run in its own working directory (its ./storage), fed requests on standard input.
 */
class NimbusNode implements AutoCloseable {

    private final Process process;
    private final Writer in;
    /**
     * The reader thread appends to this list while the test thread polls it, and copy-on-write
     * lets both iterate without locking.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    NimbusNode(Path dir, String address, int port, String... settings) throws Exception {
        // The metadata service takes port + 1, so a node uses two consecutive ports; fixed timer
        // and reply-timeout settings go before the caller's settings.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NimbusExample.class.getName(),
                "address=" + address, "port=" + port, "metadataPort=" + (port + 1),
                "NimbusMetadata.antiEntropyTimer=500", "replyTimeout=5000"));
        cmd.addAll(List.of(settings));
        // ProcessBuilder.start fails if the working directory does not exist, so it is created
        // first.
        dir.toFile().mkdirs();
        // With stderr merged into stdout, one reader drains everything, so the child never blocks
        // on a full pipe.
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null)
                    lines.add(l);
            } catch (IOException ignored) {
            }
        });
        // As a daemon, the reader never keeps the test JVM alive after the child's stream stalls.
        reader.setDaemon(true);
        reader.start();
        await("STARTED", 30000);
    }

    /** Sends one request line. */
    void send(String request) throws IOException {
        in.write(request + "\n");
        in.flush();
    }

    /** Sends a request and returns the next reply line (REPLY, TIMEOUT or ERROR) it prints. */
    String request(String request) throws Exception {
        // The size is taken before sending, so a reply already printed for an earlier request is
        // never returned for this one.
        int seen = lines.size();
        send(request);
        // The 12 s wait exceeds the 5000 ms replyTimeout given to the node, so a node-side TIMEOUT
        // line arrives before this gives up.
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end) {
            for (int i = seen; i < lines.size(); i++) {
                String l = lines.get(i);
                if (l.startsWith("REPLY") || l.startsWith("TIMEOUT") || l.startsWith("ERROR"))
                    return l;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no reply to " + request + "; output:\n" + String.join("\n", lines));
    }

    /** Repeats a request until its reply contains the expected text, at most timeoutMs. */
    String requestUntil(String request, String expected, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        String reply;
        // The do-while sends at least once, even with a zero timeout; the last reply is kept for
        // the error message.
        do {
            reply = request(request);
            if (reply.contains(expected))
                return reply;
            Thread.sleep(250);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError(request + " never answered " + expected + ", last: " + reply);
    }

    /**
     * Lines are scanned from the start, so a matching line printed before the call is found too.
     */
    String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String l : lines)
                if (l.startsWith(prefix))
                    return l;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError(prefix + " not seen; output:\n" + String.join("\n", lines));
    }

    /** Kills the JVM at once. */
    @Override
    public void close() throws InterruptedException {
        // The kill gives no graceful shutdown; waitFor makes sure the process is gone, so its
        // ports and folder are free when the method returns.
        process.destroyForcibly().waitFor();
    }
}
