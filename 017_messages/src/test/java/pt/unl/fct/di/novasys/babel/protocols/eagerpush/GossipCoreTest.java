package pt.unl.fct.di.novasys.babel.protocols.eagerpush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.MissingIdentifiableMessageNotification;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.messages.GossipMessage;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.secure.IdentityStore;
import pt.unl.fct.di.novasys.babel.protocols.secure.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * The gossip rules, without a network: the owner's calls are recorded.
 */
class GossipCoreTest {

    /**
     * Each list is new per test instance and only grows, so the assertions count cumulative calls.
     */
    private final List<Host> sentTo = new ArrayList<>();
    private final List<ProtoNotification> triggered = new ArrayList<>();
    private final List<Host> closed = new ArrayList<>();

    /**
     * The fanout property key is built from the name passed as the first argument, so Test.Fanout
     * is what the core reads.
     */
    private GossipCore core(int fanout) throws Exception {
        Properties props = new Properties();
        props.setProperty("Test.Fanout", "" + fanout);
        return new GossipCore("Test", (short) 1600, props, host(1, 14901), new GossipCore.Owner() {
            public void send(ProtoMessage msg, Host to) { sentTo.add(to); }
            public void open(Host h) { }
            public void close(Host h) { closed.add(h); }
            public void trigger(ProtoNotification n) { triggered.add(n); }
        });
    }

    private static Host host(int i, int port) throws Exception {
        return new Host(InetAddress.getByName("127.0.0." + i), port);
    }

    /**
     * The round trip makes the message look as it would after arriving over the network. For
     * example, with a buffer ending at index 200 and a 70-byte signature, byte 200-2-2-70-1 = 125
     * is overwritten.
     */
    private static GossipMessage received(GossipMessage m, boolean tamper) throws Exception {
        ByteBuf buf = Unpooled.buffer();
        GossipMessage.serializer.serialize(m, buf);
        if (tamper) // the last byte of the payload, just before protoId, signature length and signature
            buf.setByte(buf.writerIndex() - 2 - 2 - m.getSignature().length - 1, '!');
        return GossipMessage.serializer.deserialize(buf);
    }

    private static GossipMessage signed(String payload) throws Exception {
        Peer origin = new Peer(IdentityStore.newIdentity(), host(9, 14901));
        return new GossipMessage(new Timestamp(System.currentTimeMillis()), origin, payload.getBytes(), (short) 1800);
    }

    @Test
    void deliversOnceAndPushesToFanoutNeighboursOtherThanTheSender() throws Exception {
        // Four neighbours with fanout 2: exactly two are pushed to, and never the sender, host 2.
        GossipCore core = core(2);
        for (int i = 2; i <= 5; i++)
            core.uponNeighborUp(new NeighborUp(host(i, 14000)), (short) 400);
        GossipMessage m = received(signed("data"), false);

        core.uponGossipMessage(m, host(2, 14901));
        assertEquals(2, triggered.size(), "one BroadcastDelivery and one IdentifiableMessageNotification");
        assertEquals(2, sentTo.size());
        assertFalse(sentTo.contains(host(2, 14901)), "pushed back to the sender");
        // NeighborUp announces port 14000, but the pushes go to port 14901, the gossip port.
        assertTrue(sentTo.stream().allMatch(h -> h.getPort() == 14901), "neighbours are reached at the gossip port");

        // A second round trip of the same message arrives from another neighbour. The lists must
        // stay at their earlier sizes.
        core.uponGossipMessage(received(m, false), host(3, 14901));
        assertEquals(2, triggered.size(), "duplicate delivered");
        assertEquals(2, sentTo.size(), "duplicate pushed on");
    }

    @Test
    void resendToANonNeighbourClosesItsConnectionOnceSent() throws Exception {
        // Host 2 is a neighbour and host 3 is not; both are asked to resend a message.
        GossipCore core = core(4);
        core.uponNeighborUp(new NeighborUp(host(2, 14000)), (short) 400);
        core.uponMissingMessage(new MissingIdentifiableMessageNotification(signed("data"), host(3, 14000)), (short) 1610);
        core.uponMissingMessage(new MissingIdentifiableMessageNotification(signed("data"), host(2, 14000)), (short) 1610);
        assertEquals(List.of(host(3, 14901), host(2, 14901)), sentTo);
        assertTrue(closed.isEmpty(), "closed before the message was sent");

        core.uponMessageSent(host(3, 14901));
        core.uponMessageSent(host(2, 14901));
        // Only the non-neighbour is closed, and only after uponMessageSent reports that its
        // message went out.
        assertEquals(List.of(host(3, 14901)), closed);
    }

    @Test
    void dropsMessageWhosePayloadWasChanged() throws Exception {
        // The tampered copy keeps its length of 4 bytes, and index 3 is the altered last byte.
        GossipCore core = core(4);
        core.uponNeighborUp(new NeighborUp(host(2, 14000)), (short) 400);
        GossipMessage tampered = received(signed("data"), true);
        assertEquals("data".length(), tampered.getPayload().length);
        assertEquals('!', tampered.getPayload()[3]);

        // Signature checking fails, so nothing is delivered or forwarded.
        core.uponGossipMessage(tampered, host(3, 14901));
        assertTrue(triggered.isEmpty());
        assertTrue(sentTo.isEmpty());
    }
}
