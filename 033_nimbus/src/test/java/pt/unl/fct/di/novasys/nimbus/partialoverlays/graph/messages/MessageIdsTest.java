/*
 * Checks that three overlay replication messages report, through getId, the same code as their
 * class's MSG_CODE constant, each built with keyspace "ks", collection "c" and one loopback
 * sender.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

/**
 * The runtime picks a message's serializer by its id, so each message must carry its own code.
 */
class MessageIdsTest {

    @Test
    void overlayMessagesCarryTheirOwnCodes() throws Exception {
        // Any replica id serves as sender here; the port and UUID only make the peer concrete,
        // since the test reads back nothing but the id.
        ReplicaID sender = new ReplicaID(new Peer(InetAddress.getLoopbackAddress(), 23901, new UUID(0, 1)));
        assertEquals(ReplicationChecksumMessage.MSG_CODE, new ReplicationChecksumMessage("ks", "c", 7, sender).getId());
        assertEquals(ReplicationChecksumResponseMessage.MSG_CODE, new ReplicationChecksumResponseMessage("ks", "c", sender).getId());
        assertEquals(ReplicationModificiationMessage.MSG_CODE,
                new ReplicationModificiationMessage("ks", "c", new HashSet<>(), new HashSet<>(), sender).getId());
    }
}
