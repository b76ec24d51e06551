package pt.unl.fct.di.novasys.babel.protocols.membership;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.network.data.Host;

class PeerTest {

    @Test
    void peerEqualsPlainHostButNotPeerWithOtherId() throws Exception {
        InetAddress addr = InetAddress.getByName("127.0.0.1");
        Peer p = new Peer(addr, 13000, UUID.randomUUID());
        Peer sameHostOtherId = new Peer(addr, 13000, UUID.randomUUID());
        Host h = new Host(addr, 13000);

        assertEquals(p, h);
        assertEquals(h, p);
        assertEquals(h.hashCode(), p.hashCode());
        // Two peers on one address are told apart by their IDs.
        assertNotEquals(p, sameHostOtherId);
        assertEquals(p, p.clone());
        assertNotEquals(p, new Peer(addr, 13001, p.getPeerID()));

        // A set of plain hosts finds a peer of the same address, as membership code looks them up.
        Set<Host> hosts = new HashSet<>(Set.of(h));
        assertTrue(hosts.contains(p));
    }
}
