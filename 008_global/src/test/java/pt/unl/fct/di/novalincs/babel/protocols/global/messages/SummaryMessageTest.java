package pt.unl.fct.di.novalincs.babel.protocols.global.messages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import pt.unl.fct.di.novasys.network.data.Host;

class SummaryMessageTest {

    private static SummaryMessage roundTrip(SummaryMessage m) throws Exception {
        ByteBuf buf = Unpooled.buffer();
        SummaryMessage.serializer.serialize(m, buf);
        return SummaryMessage.serializer.deserialize(buf);
    }

    /**
     * The empty summary a joiner sends carries no filter: a receiver asking it about its members must
     * get "unknown" (so it answers with MissingPeers) instead of a NullPointerException.
     */
    @Test
    void emptySummaryKnowsNoPeer() throws Exception {
        Host sender = new Host(InetAddress.getByName("127.0.0.2"), 14100);
        Host member = new Host(InetAddress.getByName("127.0.0.3"), 14100);
        SummaryMessage received = roundTrip(new SummaryMessage(sender, null, 0));
        assertFalse(received.contains(member));
        assertFalse(received.contains(member.toString()));

        BloomFilter<String> bf = BloomFilter.create(Funnels.unencodedCharsFunnel(), 1, 0.0001);
        bf.put(member.toString());
        assertTrue(roundTrip(new SummaryMessage(sender, bf, 1)).contains(member));
    }
}
