package examples.kademlia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Kademlia nodes on loopback, each a separate JVM running the example (Babel holds one protocol
 * per id, so one Kademlia per process). Ports 21000-21999.
 */
@Timeout(60)
class KademliaExampleTest {

    private final List<Node> nodes = new ArrayList<>();

    /** One example process; its stdout lines are queued for the test. */
    private static final class Node {
        final Process process;
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final StringBuilder all = new StringBuilder();

        Node(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        synchronized (all) { all.append(line).append('\n'); }
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** The first line starting with prefix, waiting at most 20 s. */
        String await(String prefix) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            while (System.nanoTime() < end) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line != null && line.startsWith(prefix))
                    return line;
            }
            synchronized (all) { throw new AssertionError("No '" + prefix + "' line; output:\n" + all); }
        }
    }

    private Node start(int port, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                KademliaExample.class.getName(), "port=" + port));
        cmd.addAll(Arrays.asList(args));
        Node node = new Node(new ProcessBuilder(cmd).redirectErrorStream(true).start());
        nodes.add(node);
        node.await("NODE ");
        return node;
    }

    @AfterEach
    void stopNodes() throws InterruptedException {
        for (Node n : nodes)
            n.process.destroyForcibly();
        for (Node n : nodes)
            n.process.waitFor(10, TimeUnit.SECONDS);
    }

    /** Joined nodes know each other; FIND_NODE returns the k closest in XOR order. */
    @Test
    void findNodeReturnsTheKClosestPeersInXorOrder() throws Exception {
        int[] ports = { 21001, 21002, 21003, 21004 };
        start(ports[0], "Kademlia.k=3");
        start(ports[1], "Kademlia.k=3", "Kademlia.Contact=127.0.0.1:" + ports[0]);
        start(ports[2], "Kademlia.k=3", "Kademlia.Contact=127.0.0.1:" + ports[0]);
        Node last = start(ports[3], "Kademlia.k=3", "Kademlia.Contact=127.0.0.1:" + ports[1],
                "delay=1500", "node", "some-key");

        BigInteger target = KademliaExample.sha1("some-key");
        List<String> expected = new ArrayList<>();
        for (int p : ports)
            expected.add(KademliaExample.sha1("127.0.0.1:" + p).toString(16) + "@127.0.0.1:" + p);
        expected.sort(Comparator.comparing(s -> new BigInteger(s.substring(0, s.indexOf('@')), 16).xor(target)));

        String reply = last.await("NODES ");
        List<String> got = Arrays.asList(reply.split(" "));
        assertEquals(target.toString(16), got.get(1));
        assertEquals(expected.subList(0, 3), got.subList(2, got.size()));
    }

    /** A node that knows no peer yet still answers each request, with no peers. */
    @Test
    void aNodeWithAnEmptyRoutingTableStillAnswers() throws Exception {
        Node alone = start(21005, "delay=200", "node", "some-key", "get", "some-key");
        assertEquals("NODES " + KademliaExample.sha1("some-key").toString(16), alone.await("NODES ").trim());
        assertEquals("VALUE " + KademliaExample.sha1("some-key").toString(16) + " <none>", alone.await("VALUE "));
    }

    /**
     * A value stored through one node of nine is found through each node that joins after it,
     * each joining through the one before, and a missing key is not; a node lookup from the last
     * lists all nine (fewer than k) in XOR order, and one that asks a stopped node still ends.
     */
    @Test
    void storedValueIsFoundFromEveryOtherNode() throws Exception {
        start(21011);
        Node writer = start(21012, "Kademlia.Contact=127.0.0.1:21011", "store", "greeting", "hello");
        assertNotNull(writer.await("STORED "));

        List<Node> readers = new ArrayList<>();
        for (int port = 21013; port <= 21018; port++)
            readers.add(start(port, "Kademlia.Contact=127.0.0.1:" + (port - 1), "get", "greeting"));
        Node last = start(21019, "Kademlia.Contact=127.0.0.1:21018", "get", "greeting", "get", "nobody-stored-this",
                "node", "greeting");
        readers.add(last);
        BigInteger key = KademliaExample.sha1("greeting");
        for (Node reader : readers)
            assertEquals("VALUE " + key.toString(16) + " hello", reader.await("VALUE "));
        assertEquals("VALUE " + KademliaExample.sha1("nobody-stored-this").toString(16) + " <none>", last.await("VALUE "));

        List<String> expected = new ArrayList<>();
        for (int p = 21011; p <= 21019; p++)
            expected.add(KademliaExample.sha1("127.0.0.1:" + p).toString(16) + "@127.0.0.1:" + p);
        expected.sort(Comparator.comparing(s -> new BigInteger(s.substring(0, s.indexOf('@')), 16).xor(key)));
        List<String> got = Arrays.asList(last.await("NODES ").split(" "));
        assertEquals(expected, got.subList(2, got.size()));

        // a node that is gone answers no query, and a lookup that asks it still ends
        readers.get(0).process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        assertNotNull(start(21020, "Kademlia.Contact=127.0.0.1:21019", "node", "greeting").await("NODES "));
    }
}
