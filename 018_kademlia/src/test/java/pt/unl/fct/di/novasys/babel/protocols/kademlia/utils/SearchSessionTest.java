package pt.unl.fct.di.novasys.babel.protocols.kademlia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;

/** The lookup rule: only new peers closer than the k held are searched, so a lookup ends. */
class SearchSessionTest {

    private static PeerInfo peer(long id) {
        return new PeerInfo(BigInteger.valueOf(id), InetAddress.getLoopbackAddress(), 21000 + (int) id);
    }

    @Test
    void onlyNewCloserPeersAreSearched() {
        SearchSession session = new SearchSession(BigInteger.ZERO, 2, r -> { });
        assertTrue(session.addClosest(peer(8)));
        // A peer listed again by another reply is not searched again, even while filling.
        assertFalse(session.addClosest(peer(8)));
        assertTrue(session.addClosest(peer(4)));
        // Full: a farther peer is refused, a closer one evicts the farthest.
        assertFalse(session.addClosest(peer(9)));
        assertTrue(session.addClosest(peer(1)));
        assertFalse(session.addClosest(peer(4)));
        assertEquals(List.of(peer(1), peer(4)), List.copyOf(session.getClosest()));
    }
}
