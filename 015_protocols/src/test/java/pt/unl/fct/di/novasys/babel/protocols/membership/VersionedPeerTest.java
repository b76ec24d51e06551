package pt.unl.fct.di.novasys.babel.protocols.membership;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.network.data.Host;

class VersionedPeerTest {

    @Test
    void versionsMovePastAnnouncementsAndSurviveTheWire() throws Exception {
        VersionedPeer me = VersionedPeer.fromHost(new Host(InetAddress.getByName("127.0.0.1"), 13010));
        assertEquals(0, me.getVersion());

        // A suspicion at a version ahead of ours is refuted by moving past it...
        me.incrementVersion(5);
        assertEquals(6, me.getVersion());
        // ...and an older one never moves the version back.
        me.incrementVersion(2);
        assertEquals(7, me.getVersion());

        VersionedPeer copy = me.clone();
        copy.setVersion(1);
        assertEquals(7, me.getVersion());
        // The version takes no part in equality: announcements of one peer match it at any version.
        assertEquals(me, copy);

        ByteBuf buf = Unpooled.buffer();
        VersionedPeer.serializer.serialize(me, buf);
        VersionedPeer back = VersionedPeer.serializer.deserialize(buf);
        assertEquals(me.getPeerID(), back.getPeerID());
        assertEquals(me, back);
        assertEquals(7, back.getVersion());
        assertEquals(0, buf.readableBytes());
    }
}
