/*
 * Runs ByzMetadata example servers and clients as separate JVM processes, keeps every line each
 * one prints in a Node, and asserts on those lines (NODE, GROUP-UP, GROUP-DOWN, SAMPLE, DELIVERED,
 * EXECUTED, DROPPED, DONE and log messages). Key directories are filled once for the class by
 * make-keys.sh before any test runs. Each test starts its processes through node() or start(),
 * which record them in nodes, and stopNodes() ends them after the test. Each test uses its own
 * port, and later nodes are started only after earlier ones print their NODE line.
 */
package examples.byzmetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * ByzMetadata servers (HyParView + gossip + MultiHyParView + ServerProtocol + ByzMetadata) and
 * clients (ClientProtocol + ByzMetadata), each a separate JVM running the example on 127.0.0.x
 * (Babel holds one protocol per id, and the gossip protocol uses the same port on every node).
 * Key material is made with byzmetadata/make-keys.sh (openssl). Ports 20100-20699.
 */
@Timeout(90)
class ByzMetadataNodeTest {

    @TempDir
    static Path keys;
    /**
     * Filled under a separate CA; only the rogue node in
     * messagesOfANodeTheCaDidNotCertifyAreRefused uses it.
     */
    @TempDir
    static Path rogueKeys;
    /**
     * Per-test directory for the nodes' database files, so no test sees another's stored
     * operations.
     */
    @TempDir
    Path dbs;

    private final List<Node> nodes = new ArrayList<>();

    @BeforeAll
    static void makeKeys() throws Exception {
        // Generates the key material the example nodes load through keys=, for the listed
        // addresses.
        makeKeys(keys, "127.0.0.1+", "127.0.0.2", "127.0.0.3");
        // Another CA, which the nodes above do not trust.
        makeKeys(rogueKeys, "127.0.0.3");
    }

    /**
     * Runs the script with bash, passing the directory first and then the addresses; the relative
     * script path is resolved against the working directory, and inheritIO shows the script's
     * output in the test log.
     */
    private static void makeKeys(Path dir, String... ips) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("bash", "byzmetadata/make-keys.sh", dir.toString()));
        cmd.addAll(Arrays.asList(ips));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The && makes exitValue() run only after waitFor() returned true; on a process still
        // running it would throw instead of failing the assertion.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, "make-keys.sh failed");
    }

    /** One example process; its output is kept for the test. */
    private static final class Node {
        final Process process;
        /**
         * Shared by the reader thread, which appends, and the test thread, which reads; every
         * access holds the list's own monitor.
         */
        final List<String> lines = new ArrayList<>();

        Node(Process process) {
            this.process = process;
            // Drains the merged stdout and stderr as the process writes, so output is kept even
            // for lines no test asks about.
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    // Ends when the process closes its output; an IOException ends the thread as
                    // well, without failing anything.
                    while ((line = r.readLine()) != null)
                        synchronized (lines) { lines.add(line); }
                } catch (IOException ignored) {
                }
            });
            // Daemon, so a reader still blocked on a live process does not keep the test JVM
            // running.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Looks only at lines already read and never waits, so a false result only means the text
         * has not appeared yet.
         */
        boolean has(String part) {
            synchronized (lines) { return lines.stream().anyMatch(l -> l.contains(part)); }
        }

        /** The first line starting with prefix and containing part, waiting at most 30 s. */
        String await(String prefix, String part) throws InterruptedException {
            // nanoTime gives a deadline unaffected by wall-clock changes.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (System.nanoTime() < end) {
                // Rescans from the first line on each pass, so the earliest matching line is
                // returned even if it was printed before the call; calling twice with the same
                // arguments returns the same line.
                synchronized (lines) {
                    for (String l : lines)
                        if (l.startsWith(prefix) && l.contains(part))
                            return l;
                }
                // Sleeps outside the lock so the reader thread can keep appending.
                Thread.sleep(100);
            }
            // Holds the lock while joining so the list does not change during the join.
            synchronized (lines) {
                throw new AssertionError("No '" + prefix + "..." + part + "' line; output:\n" + String.join("\n", lines));
            }
        }

        /**
         * An empty part matches any line, so only the prefix decides.
         */
        String await(String prefix) throws InterruptedException {
            return await(prefix, "");
        }
    }

    /**
     * Launches the same java binary as the test JVM, with the log level as a system property and
     * the classpath from surefire.test.class.path when set, else java.class.path.
     */
    private Node start(String logLevel, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dlog4j2.level=" + logLevel,
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                main.getName()));
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged into stdout so log messages land in the same line list.
        Node node = new Node(new ProcessBuilder(cmd).redirectErrorStream(true).start());
        // Recorded before any waiting, so stopNodes() also ends a process whose startup check
        // later fails.
        nodes.add(node);
        return node;
    }

    /** A server or client node of the example, with the settings every test shares. */
    private Node node(String logLevel, String mode, String ip, int port, boolean trusted, Path keyDir, String... args)
            throws Exception {
        List<String> all = new ArrayList<>(List.of(mode, "address=" + ip, "port=" + port, "keys=" + keyDir,
                "trusted=" + trusted, "ByzMetadata.TrustedHosts=127.0.0.1:" + port,
                "ByzMetadata.DB.Path=" + dbs.resolve(ip + "-" + port + "-" + nodes.size() + ".db"),
                "delay=300", "MultiHyParView.Shuffle.Period=1000", "MultiHyParView.CheckConnectivityPeriod=300"));
        if (mode.equals("server") && !ip.equals("127.0.0.1"))
            all.add("HyParView.Contact=127.0.0.1:" + port);
        all.addAll(Arrays.asList(args));
        Node node = start(logLevel, ByzMetadataNode.class, all.toArray(new String[0]));
        // Returns only after the process printed its NODE line.
        node.await("NODE ");
        return node;
    }

    @AfterEach
    void stopNodes() throws InterruptedException {
        // Asks every process to stop before waiting on any, so they shut down together; one still
        // running after 10 s is killed.
        for (Node n : nodes)
            n.process.destroy();
        for (Node n : nodes)
            if (!n.process.waitFor(10, TimeUnit.SECONDS))
                n.process.destroyForcibly();
    }

    /** Three servers of one topic become group neighbours; a leave is seen; a sample is answered. */
    @Test
    void groupNeighboursFormLeaveAndSample() throws Exception {
        int port = 20200;
        // Node a waits 4000 ms, then asks for a sample of 5 members of ks:c; node c waits 6000 ms,
        // then drops collection ks c.
        Node a = node("WARN", "server", "127.0.0.1", port, false, keys, "keyspace", "ks", "collection", "ks", "c",
                "wait", "4000", "sample", "ks:c", "5");
        Node b = node("WARN", "server", "127.0.0.2", port, false, keys, "keyspace", "ks", "collection", "ks", "c");
        Node c = node("WARN", "server", "127.0.0.3", port, false, keys, "keyspace", "ks", "collection", "ks", "c",
                "wait", "6000", "drop", "ks", "c");

        // Each of the three servers must report the other two as group neighbours.
        a.await("GROUP-UP ks:c 127.0.0.2:" + port);
        a.await("GROUP-UP ks:c 127.0.0.3:" + port);
        b.await("GROUP-UP ks:c 127.0.0.1:" + port);
        b.await("GROUP-UP ks:c 127.0.0.3:" + port);
        c.await("GROUP-UP ks:c 127.0.0.1:" + port);
        c.await("GROUP-UP ks:c 127.0.0.2:" + port);
        // The sample holds this node and every group neighbour it had then (5 asked, at most 3 exist).
        String sample = a.await("SAMPLE ks:c ");
        List<String> before;
        // Collects the neighbours a reported before its SAMPLE line: the third token of each
        // GROUP-UP line, cut at the first '['.
        synchronized (a.lines) { before = a.lines.subList(0, a.lines.indexOf(sample)).stream()
                .filter(l -> l.startsWith("GROUP-UP ks:c ")).map(l -> l.split(" ")[2].split("\\[")[0]).toList(); }
        // An empty list would make the loop below check nothing.
        assertFalse(before.isEmpty());
        assertTrue(sample.contains("127.0.0.1:" + port), sample);
        // Each earlier neighbour must appear in the sample followed by '[', the same form its
        // GROUP-UP token was cut from.
        for (String peer : before)
            assertTrue(sample.contains(peer + "["), sample + " lacks " + peer);

        // After c's drop succeeds, both remaining servers must see c leave the group.
        c.await("DROPPED ks c OK");
        a.await("GROUP-DOWN ks:c 127.0.0.3:" + port);
        b.await("GROUP-DOWN ks:c 127.0.0.3:" + port);
    }

    /** A node whose certificate another CA signed gets no group neighbour; its messages are refused. */
    @Test
    void messagesOfANodeTheCaDidNotCertifyAreRefused() throws Exception {
        int port = 20300;
        Node a = node("WARN", "server", "127.0.0.1", port, false, keys, "keyspace", "ks", "collection", "ks", "c");
        Node b = node("WARN", "server", "127.0.0.2", port, false, keys, "keyspace", "ks", "collection", "ks", "c");
        // The rogue node keeps the trusted CA certificate, but its own key material comes from
        // rogueKeys.
        Node rogue = node("WARN", "server", "127.0.0.3", port, false, rogueKeys,
                "Crypto.CACertificate=" + keys.resolve("ca.pem"), "keyspace", "ks", "collection", "ks", "c",
                "wait", "3000");

        a.await("GROUP-UP ks:c 127.0.0.2:" + port);
        b.await("GROUP-UP ks:c 127.0.0.1:" + port);
        // Waiting for the rogue's DONE gives the others time to receive its messages before the
        // checks below.
        rogue.await("DONE");
        // At least one honest server must have logged the refusal.
        assertTrue(a.has("Error checking message") || b.has("Error checking message"));
        assertFalse(a.has("GROUP-UP ks:c 127.0.0.3"));
        assertFalse(b.has("GROUP-UP ks:c 127.0.0.3"));
        assertFalse(rogue.has("GROUP-UP"));
    }

    /**
     * A client's operations reach every server replicating their collection, with the label
     * the client got; the trusted server issues the ticket that lets a server without c1 execute
     * the c2 operation that depends on the c1 one.
     */
    @Test
    void clientOperationsAreDeliveredWithTheirLabelsAndTicket() throws Exception {
        int port = 20100;
        // s1 is the trusted server and holds both collections; s2 holds only c2.
        Node s1 = node("INFO", "server", "127.0.0.1", port, true, keys,
                "keyspace", "ks", "collection", "ks", "c1", "collection", "ks", "c2");
        Node s2 = node("WARN", "server", "127.0.0.2", port, false, keys, "keyspace", "ks", "collection", "ks", "c2");
        // The client starts only after the c2 group has formed.
        s1.await("GROUP-UP ks:c2 127.0.0.2:" + port);
        Node client = node("WARN", "client", "127.0.0.3", port, false, keys,
                "ByzMetadata.Client.Contacts=127.0.0.1:" + port + ",127.0.0.2:" + port,
                "keyspace", "ks", "collection", "ks", "c1", "collection", "ks", "c2", "wait", "1500",
                "op", "ks", "c1", "hello", "op", "ks", "c2", "world");

        // The second and third tokens of each EXECUTED line must reappear as the fourth and fifth
        // tokens of the matching DELIVERED line.
        String[] first = client.await("EXECUTED ").split(" ");
        // A second await("EXECUTED ") would return the first line again, hence the separate
        // helper.
        String[] second = secondExecuted(client).split(" ");
        assertEquals("DELIVERED ks c1 " + first[1] + " " + first[2] + " hello",
                s1.await("DELIVERED ks c1 "));
        assertEquals("DELIVERED ks c2 " + second[1] + " " + second[2] + " world",
                s1.await("DELIVERED ks c2 "));
        assertEquals("DELIVERED ks c2 " + second[1] + " " + second[2] + " world",
                s2.await("DELIVERED ks c2 "));
        // s1 must log the ticket it made for the first operation's id.
        s1.await("", "Generated tickets [" + first[1] + "]");
        // s2 does not hold c1, so it delivers only the c2 operation.
        assertFalse(s2.has("DELIVERED ks c1"));
    }

    /**
     * Same polling as Node.await, but returns the second line starting with "EXECUTED " in print
     * order, waiting up to 30 s.
     */
    private static String secondExecuted(Node n) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            synchronized (n.lines) {
                List<String> ex = n.lines.stream().filter(l -> l.startsWith("EXECUTED ")).toList();
                if (ex.size() >= 2)
                    return ex.get(1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No second EXECUTED line");
    }

    /** A server that was down when the operations were made gets them by sync when it is back. */
    @Test
    void aServerThatWasDownSyncsTheOperationsItMissed() throws Exception {
        int port = 20400;
        Node s1 = node("WARN", "server", "127.0.0.1", port, true, keys, "keyspace", "ks", "collection", "ks", "c");
        Node s2 = node("WARN", "server", "127.0.0.2", port, false, keys, "keyspace", "ks", "collection", "ks", "c");
        s1.await("GROUP-UP ks:c 127.0.0.2:" + port);
        // s2 is stopped and its GROUP-DOWN awaited before the client exists, so both operations
        // are made while s2 is away.
        s2.process.destroy();
        assertTrue(s2.process.waitFor(10, TimeUnit.SECONDS));
        s1.await("GROUP-DOWN ks:c 127.0.0.2:" + port);

        Node client = node("WARN", "client", "127.0.0.3", port, false, keys,
                "ByzMetadata.Client.Contacts=127.0.0.1:" + port,
                "keyspace", "ks", "collection", "ks", "c", "wait", "1000", "op", "ks", "c", "hello", "op", "ks", "c", "again");
        String hello = s1.await("DELIVERED ks c ", " hello");
        String again = s1.await("DELIVERED ks c ", " again");
        // The fourth token of s1's DELIVERED line must appear in the client's first EXECUTED line.
        assertTrue(client.await("EXECUTED ").contains(hello.split(" ")[3]));

        // The restarted server reuses s2's address and port but gets a new database file, so it
        // starts with no stored operations.
        Node back = node("WARN", "server", "127.0.0.2", port, false, keys, "keyspace", "ks", "collection", "ks", "c");
        back.await("GROUP-UP ks:c 127.0.0.1:" + port);
        // The synced lines must match s1's exactly, fields included.
        assertEquals(hello, back.await("DELIVERED ks c ", " hello"));
        assertEquals(again, back.await("DELIVERED ks c ", " again"));
    }

    /** An operation whose signature does not match its sender key is not delivered. */
    @Test
    void anOperationWithABadSignatureIsNotDelivered() throws Exception {
        int port = 20500;
        Node s1 = node("WARN", "server", "127.0.0.1", port, true, keys, "keyspace", "ks", "collection", "ks", "c");
        s1.await("DONE");
        // Started with start() rather than node(), since this process prints no NODE line; its
        // arguments are its own address and port, then the server's, then the topic.
        Node forger = start("WARN", ForgedOperationSender.class, "127.0.0.3", "" + port, "127.0.0.1", "" + port, "ks", "c");
        // ids[1] is the forged operation's id and ids[2] the genuine one's.
        String[] ids = forger.await("SENT ").split(" ");

        // The genuine operation was sent after the forged one.
        s1.await("DELIVERED ks c " + ids[2]);
        s1.await("", "Error validating signature on operation " + ids[1]);
        assertFalse(s1.has("DELIVERED ks c " + ids[1]));
        // The forged payload text appears nowhere in s1's output.
        assertFalse(s1.has("forged"));
    }

    /**
     * A server that leaves a topic tells its clients with a DisconnectMessage (355); a client it
     * still serves for another topic keeps the connection and moves the topic to another server,
     * which then gets the client's next operation on it.
     */
    @Test
    void aClientDisconnectedFromATopicMovesItToAnotherServer() throws Exception {
        int port = 20600;
        // s1 is trusted and holds c and d, and drops c after waiting 5000 ms.
        Node s1 = node("WARN", "server", "127.0.0.1", port, true, keys, "keyspace", "ks", "collection", "ks", "c",
                "collection", "ks", "d", "wait", "5000", "drop", "ks", "c");
        Node s2 = node("WARN", "server", "127.0.0.2", port, false, keys, "keyspace", "ks", "collection", "ks", "c");
        s1.await("GROUP-UP ks:c 127.0.0.2:" + port);
        // The client knows only s1 and waits 6000 ms before its operation on ks c.
        Node client = node("INFO", "client", "127.0.0.3", port, false, keys,
                "ByzMetadata.Client.Contacts=127.0.0.1:" + port,
                "keyspace", "ks", "collection", "ks", "c", "collection", "ks", "d", "wait", "6000",
                "op", "ks", "c", "after");
        // The client logs a ConnectMessage to s1 for ks:d.
        client.await("", "Sent ConnectMessage to 127.0.0.1:" + port + " for topics [ks:d]");
        s1.await("DROPPED ks c OK");
        // After s1 drops c, the client must connect to s2 for ks:c.
        client.await("", "Sent ConnectMessage to 127.0.0.2:" + port + " for topics [ks:c]");
        String op = client.await("EXECUTED ").split(" ")[1];
        // The client's operation must be delivered on s2.
        s2.await("DELIVERED ks c " + op);
    }
}
