package examples.nimbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A read on a node that does not replicate the collection is forwarded and answered, and
 * under CACHE_REMOTE_READ the answer is cached.
 */
class RemoteReadTest {

    @Test
    @Timeout(90)
    void remoteReadIsForwardedAndCached(@TempDir Path dir) throws Exception {
        try (NimbusNode a = new NimbusNode(dir.resolve("a"), "127.0.0.1", 23040);
             NimbusNode b = new NimbusNode(dir.resolve("b"), "127.0.0.2", 23040, "contact=127.0.0.1:23040")) {
            a.request("createks ks");
            a.request("createcoll ks c");
            a.request("create ks c COUNTER n");
            a.request("update ks c n COUNTER_INC 5");
            b.requestUntil("collconfig ks c", "CollectionConfigReply OK", 20000);
            assertTrue(b.request("modcoll ks c read=CACHE_REMOTE_READ").startsWith("REPLY ModifyCollectionReply OK"));

            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=n result=5", b.request("read ks c n COUNTER_GET"));
            a.request("update ks c n COUNTER_INC 2");
            assertTrue(a.request("read ks c n COUNTER_GET").endsWith("result=7"));
            // b answers from its cache, so it still sees the value it fetched
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=n result=5", b.request("read ks c n COUNTER_GET"));
        }
    }
}
