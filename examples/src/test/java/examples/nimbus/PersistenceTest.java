/*
 * Writes a counter, a set and a register that is then deleted, and kills the node. A second node
 * then starts on the same folder, address and port, and the test checks that the values came back,
 * the deleted register stayed gone and the keyspace still exists.
 */
package examples.nimbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A node restarted on the same ./storage folder finds its data.
 */
class PersistenceTest {

    @Test
    @Timeout(60)
    void restartedNodeFindsItsData(@TempDir Path dir) throws Exception {
        // close kills the process without a shutdown, so only what the node had already written to
        // disk can survive.
        try (NimbusNode a = new NimbusNode(dir, "127.0.0.1", 23050)) {
            a.request("createks ks");
            a.request("createcoll ks c");
            a.request("create ks c COUNTER n");
            a.request("update ks c n COUNTER_INC 6");
            a.request("create ks c SET s");
            a.request("update ks c s SET_ADD kept");
            a.request("create ks c REGISTER gone");
            a.request("delete ks c REGISTER gone");
        }
        // Data is laid out under storage/<keyspace>/<collection>, here storage/ks/c/index.
        assertTrue(dir.resolve("storage/ks/c/index").toFile().exists());
        try (NimbusNode a = new NimbusNode(dir, "127.0.0.1", 23050)) {
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=n result=6", a.request("read ks c n COUNTER_GET"));
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=s result=kept", a.request("read ks c s SET_ITERATOR"));
            assertTrue(a.request("read ks c gone REGISTER_GET").contains("msg=Object gone doesn't exist!"));
            // A CONFLICT here shows that the keyspace metadata was reloaded as well, not just the
            // objects.
            assertTrue(a.request("createks ks").startsWith("REPLY CreateKeySpaceReply CONFLICT"));
        }
    }
}
