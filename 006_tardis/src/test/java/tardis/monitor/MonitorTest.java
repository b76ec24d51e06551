/*
 * Registers a Monitor and three Node protocols in one Babel instance, talking TCP on loopback, and
 * has the nodes report receive records. It then calls the monitor's private aggregation handler
 * through reflection and checks the statistics appended to storage.json. With cutoff 1000 ms, a
 * message reported 2·cutoff + 200 ms before a tick is aggregated, while one reported just before
 * the tick is left for the following tick. A second test checks that a JSONStorage closed without
 * records holds an empty JSON array.
 */
package tardis.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.metrics.monitor.datalayer.LocalTextStorage;
import pt.unl.fct.di.novasys.babel.metrics.monitor.timers.AggregationTimer;
import pt.unl.fct.di.novasys.babel.utils.recordexporter.utils.ReceiveRecord;
import pt.unl.fct.di.novasys.babel.utils.recordexporter.utils.SendRecordMessage;
import pt.unl.fct.di.novasys.network.data.Host;
import tardis.monitor.storage.JSONStorage;

/**
 * Three nodes send receive records to the monitor over TCP, as 006 Main starts it; the aggregation
 * tick (five minutes in production) is invoked directly.
 */
class MonitorTest {

    /**
     * Passed as the "cutoff" property to every protocol, and used to size the test's waits.
     */
    static final long CUTOFF = 1000;

    /** A node that reports receive records to the monitor. */
    static class Node extends GenericProtocol {
        final Host self;
        final Host monitor;

        /**
         * The id is both the protocol id and the suffix of the protocol name.
         */
        Node(short id, Host self, Host monitor) {
            super("Node" + id, id);
            this.self = self;
            this.monitor = monitor;
        }

        @Override
        public void init(Properties props) throws java.io.IOException {
            Properties p = new Properties();
            p.setProperty("address", self.getAddress().getHostAddress());
            p.setProperty("port", "" + self.getPort());
            // Each node opens its own TCP channel on its own port and registers the
            // SendRecordMessage serializer on it, so that report can encode the record.
            int channel = createChannel("TCPChannel", p);
            registerMessageSerializer(channel, SendRecordMessage.MSG_ID, SendRecordMessage.serializer);
        }

        void connect() {
            // The connection is opened asynchronously, which is why the test sleeps before any
            // report.
            openConnection(monitor);
        }

        /**
         * The receive time is taken when report runs, and the reporting node is this node's own
         * host.
         */
        void report(UUID msg, long sent, int hops) {
            // the record travels to the monitor protocol's id
            sendMessage(new SendRecordMessage(new ReceiveRecord(msg, sent, System.currentTimeMillis(), hops, self)),
                    Monitor.PROTOCOL_ID, monitor);
        }
    }

    @Test
    void collectsRecordsAndKeepsYoungMessagesForTheNextRound() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        Host monitorHost = new Host(lo, 16001);
        // The monitor is given a LocalTextStorage under target, but the assertions read
        // storage.json from the working directory.
        Monitor monitor = new Monitor(monitorHost, new LocalTextStorage.Builder().setPath("target/MonitorTextStorage.txt").build());
        Node a = new Node((short) 16101, new Host(lo, 16002), monitorHost);
        Node b = new Node((short) 16102, new Host(lo, 16003), monitorHost);
        Node c = new Node((short) 16103, new Host(lo, 16004), monitorHost);
        Babel babel = Babel.getInstance();
        Properties props = new Properties();
        props.setProperty("cutoff", "" + CUTOFF);
        // Each protocol is registered and then initialised with the same cutoff properties, all
        // before babel.start.
        for (GenericProtocol p : new GenericProtocol[] { monitor, a, b, c }) {
            babel.registerProtocol(p);
            p.init(props);
        }
        babel.start();
        // the nodes connect at once: snapshots of the same millisecond each count
        a.connect();
        b.connect();
        c.connect();
        // 300 ms for the three connections to open before any record is sent.
        Thread.sleep(300);

        // an old message delivered by a and b, once twice over at b
        UUID old = UUID.randomUUID();
        long created = System.currentTimeMillis();
        // Node a reports once at hop 1 and node b twice, at hops 3 and 2. That is 2 distinct nodes
        // of 3, so reliability is 2/3, with 3 receptions, 1 duplicate, and highest hop 3 for this
        // single message.
        a.report(old, created, 1);
        b.report(old, created, 3);
        b.report(old, created, 2);
        // 2 × 1000 + 200 = 2200 ms, so the old message is well past the cutoff by the first tick.
        Thread.sleep(2 * CUTOFF + 200);
        // a young one, not stable yet at the next tick
        UUID young = UUID.randomUUID();
        a.report(young, System.currentTimeMillis(), 1);
        Thread.sleep(300);

        // The first tick aggregates only the old message, so storage holds a single entry.
        tick(monitor);
        JsonNode first = readStorage();
        assertEquals(1, first.size());
        JsonNode s = first.get(0);
        // nodes is 3, matching the three connected reporters a, b and c.
        assertEquals(3, s.get("nodes").asInt());
        assertEquals(2.0 / 3, s.get("averageReliability").asDouble(), 1e-6);
        assertEquals(3.0, s.get("averageHops").asDouble(), 1e-9);
        assertEquals(3, s.get("receivedMessages").asInt());
        assertEquals(1, s.get("duplicateMessages").asInt());
        assertTrue(s.get("averageLatency").asDouble() >= 0);

        // A further 2200 ms ages the young message past the cutoff. The second tick appends an
        // entry in which only a delivered it, which gives 1/3 reliability and one reception.
        Thread.sleep(2 * CUTOFF + 200);
        tick(monitor);
        JsonNode second = readStorage();
        assertEquals(2, second.size());
        assertEquals(1.0 / 3, second.get(1).get("averageReliability").asDouble(), 1e-6);
        assertEquals(1, second.get(1).get("receivedMessages").asInt());
    }

    @Test
    void storageWithoutRecordsIsAnEmptyArray() throws Exception {
        Path file = Path.of("target/EmptyStorage.json");
        // Closing right after construction writes nothing but the array brackets.
        new JSONStorage(file.toString(), true).close();
        assertEquals(0, new ObjectMapper().readTree(Files.readString(file)).size());
    }

    private static void tick(Monitor monitor) throws Exception {
        // The handler is private and takes an AggregationTimer and a long. It is invoked directly
        // with a fresh timer and 0 as the timer id, in place of the scheduled tick.
        Method m = Monitor.class.getDeclaredMethod("uponAggregationTimer", AggregationTimer.class, long.class);
        m.setAccessible(true);
        m.invoke(monitor, new AggregationTimer(), 0L);
    }

    private static JsonNode readStorage() throws Exception {
        // the file's array is closed only at exit
        String text = Files.readString(Path.of("storage.json")).trim();
        // Appending "]" closes the array so that Jackson can parse the entries written so far.
        return new ObjectMapper().readTree(text + "]");
    }
}
