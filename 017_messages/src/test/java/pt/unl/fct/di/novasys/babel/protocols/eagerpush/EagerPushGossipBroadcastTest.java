package pt.unl.fct.di.novasys.babel.protocols.eagerpush;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pt.unl.fct.di.novasys.babel.protocols.testnode.NodeProcess;

class EagerPushGossipBroadcastTest {

    private final List<NodeProcess> nodes = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (NodeProcess n : nodes)
            n.close();
    }

    /**
     * Node 1 is the seed and gets no contact setting; every later node contacts it. The loop waits
     * for the seed's STARTED line before starting any joiner. With size 4 the seed must end up
     * with 3 neighbours.
     */
    private void startOverlay(int port, int size, String... settings) throws Exception {
        for (int i = 1; i <= size; i++) {
            List<String> s = new ArrayList<>(List.of(settings));
            if (i > 1)
                s.add("HyParView.Contact=127.0.0.1:" + port);
            NodeProcess n = new NodeProcess("127.0.0." + i, port, s.toArray(new String[0]));
            nodes.add(n);
            if (i == 1)
                n.awaitOrFail(x -> x.lines().stream().anyMatch(l -> l.startsWith("STARTED")), 10000, "start");
        }
        for (NodeProcess n : nodes)
            n.awaitOrFail(x -> !x.neighbours().isEmpty(), 15000, "a neighbour");
        // Stronger than the per-node check: a broadcast from the seed can only reach every node
        // directly if all joiners are its neighbours.
        nodes.get(0).awaitOrFail(x -> x.neighbours().size() == size - 1, 15000, "every joiner as neighbour");
    }

    /**
     * A broadcast over HyParView is delivered on every node, exactly once.
     */
    @Test
    @Timeout(60)
    void broadcastReachesEveryNodeOnce() throws Exception {
        startOverlay(14300, 4);
        // Sends from a joiner, index 1, rather than the seed.
        nodes.get(1).command("bcast hello");
        for (NodeProcess n : nodes)
            n.awaitOrFail(x -> x.count("DELIVER hello") >= 1, 10000, "delivery");
        // Gives any duplicate time to arrive before the exact-once count.
        Thread.sleep(1000);
        for (NodeProcess n : nodes)
            assertEquals(1, n.count("DELIVER hello"), n.address + " delivered a duplicate");
    }

    /**
     * The adaptive version pushes to as many neighbours as its fanout says, and the fanout
     * follows a Reconfigure: with fanout 0 a broadcast stays local; after "fanout=3" on the sender it
     * reaches every node exactly once.
     */
    @Test
    @Timeout(60)
    void adaptiveFanoutFollowsReconfigure() throws Exception {
        // Adaptive variant with fanout 0, so the sender pushes to no neighbour at first.
        startOverlay(14400, 4, "test.adaptive=true", "AdaptiveEagerPushGossipBroadcast.Fanout=0");
        NodeProcess sender = nodes.get(0);

        sender.command("bcast before");
        sender.awaitOrFail(x -> x.count("DELIVER before") == 1, 5000, "local delivery");
        // A pushed copy could still be in flight after the local delivery, so the test waits
        // before asserting that the other nodes got none.
        Thread.sleep(1000);
        for (NodeProcess n : nodes.subList(1, nodes.size()))
            assertEquals(0, n.count("DELIVER before"), n.address + " got a message pushed with fanout 0");

        // Parsed by TestNode into a Reconfigure with the map {fanout=3} and sent to the broadcast
        // protocol.
        sender.command("reconf fanout 3");
        sender.awaitOrFail(x -> x.lines().stream().anyMatch(l -> l.startsWith("RECONFIGURED")), 5000, "reconfiguration");
        sender.command("fields");
        // Matches the exact reply line, so it confirms that fanout is the only adaptive field
        // reported and that its value is 3.
        sender.awaitOrFail(x -> x.lines().contains("FIELDS {fanout=3}"), 5000, "fanout 3 reported");

        sender.command("bcast after");
        for (NodeProcess n : nodes)
            n.awaitOrFail(x -> x.count("DELIVER after") >= 1, 10000, "delivery");
        Thread.sleep(1000);
        for (NodeProcess n : nodes)
            assertEquals(1, n.count("DELIVER after"), n.address + " delivered a duplicate");
    }
}
