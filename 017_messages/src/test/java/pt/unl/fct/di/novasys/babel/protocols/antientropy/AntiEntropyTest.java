/*
 * Starts separate node JVMs through NodeProcess with AntiEntropy enabled at a 300 ms period, and
 * closes every started node after each test. The test brings up a two-node overlay, broadcasts
 * once, and only then starts a third node. It checks that the third node is delivered the earlier
 * broadcast and that a second delivery does not show up within another second.
 */
package pt.unl.fct.di.novasys.babel.protocols.antientropy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pt.unl.fct.di.novasys.babel.protocols.testnode.NodeProcess;

class AntiEntropyTest {

    /**
     * HyParView port of every node. Nodes differ by loopback address, and TestNode puts the gossip
     * channel on PORT+1.
     */
    private static final int PORT = 14500;
    private final List<NodeProcess> nodes = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (NodeProcess n : nodes)
            n.close();
    }

    private NodeProcess start(String address, String... extra) throws Exception {
        // Per-node settings are these defaults plus any extra ones, passed to the child as
        // key=value arguments.
        List<String> s = new ArrayList<>(List.of("test.antientropy=true", "AntiEntropy.Period=300"));
        s.addAll(List.of(extra));
        NodeProcess n = new NodeProcess(address, PORT, s.toArray(new String[0]));
        nodes.add(n);
        return n;
    }

    /**
     * A node that joins after a broadcast missed it; AntiEntropy on HyParView's channel gets
     * it resent by the eager push broadcast, and it is delivered once.
     */
    @Test
    @Timeout(60)
    void lateNodeReceivesMissedBroadcast() throws Exception {
        String contact = "HyParView.Contact=127.0.0.1:" + PORT;
        NodeProcess a = start("127.0.0.1");
        // The contact must be up before the others are started with it as their contact.
        a.awaitOrFail(x -> x.lines().stream().anyMatch(l -> l.startsWith("STARTED")), 10000, "start");
        NodeProcess b = start("127.0.0.2", contact);
        b.awaitOrFail(x -> !x.neighbours().isEmpty(), 15000, "a neighbour");

        a.command("bcast early");
        // The early broadcast must reach b before late exists, so late can only get it through the
        // resend path.
        b.awaitOrFail(x -> x.count("DELIVER early") == 1, 10000, "gossip delivery");

        NodeProcess late = start("127.0.0.3", contact);
        late.awaitOrFail(x -> x.count("DELIVER early") >= 1, 15000, "the missed broadcast");
        // Waits past the first delivery so that a late duplicate would be counted before the
        // exact-once check.
        Thread.sleep(1000);
        assertEquals(1, late.count("DELIVER early"));
    }
}
