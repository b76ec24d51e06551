package examples.nimbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entries of a collection tagged to expire are evicted after their time-to-live, not
 * before.
 */
class ExpiryTest {

    @Test
    @Timeout(60)
    void expiredEntriesAreEvictedAfterTheirTtlOnly(@TempDir Path dir) throws Exception {
        try (NimbusNode a = new NimbusNode(dir, "127.0.0.1", 23060, "NimbusConfig.core.cacheEvictionTimeout=300")) {
            a.request("createks ks");
            a.request("createcoll ks c expire=6000");
            long created = System.currentTimeMillis();
            a.request("create ks c COUNTER n");
            a.request("update ks c n COUNTER_INC 1");
            // the eviction timer has run several times by now (first after 3 s, then every 300 ms)
            Thread.sleep(Math.max(0, created + 4000 - System.currentTimeMillis()));
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=n result=1", a.request("read ks c n COUNTER_GET"));
            Thread.sleep(Math.max(0, created + 7500 - System.currentTimeMillis()));
            assertTrue(a.request("read ks c n COUNTER_GET").contains("msg=Object n doesn't exist!"));
        }
    }

    /**
     * A replica that learnt the collection through the metadata evicts its expired entries too.
     */
    @Test
    @Timeout(90)
    void replicaEvictsExpiredEntries(@TempDir Path dir) throws Exception {
        try (NimbusNode a = new NimbusNode(dir.resolve("a"), "127.0.0.1", 23090, "NimbusConfig.core.cacheEvictionTimeout=300");
             NimbusNode b = new NimbusNode(dir.resolve("b"), "127.0.0.2", 23090, "contact=127.0.0.1:23090",
                     "NimbusConfig.core.cacheEvictionTimeout=300")) {
            a.request("createks ks");
            a.request("createcoll ks c expire=10000");
            b.requestUntil("collconfig ks c", "CollectionConfigReply OK", 20000);
            // b answers reads only from what it holds itself
            assertTrue(b.request("modcoll ks c read=LOCAL_READ").startsWith("REPLY ModifyCollectionReply OK"));
            a.request("create ks c COUNTER n");
            long created = System.currentTimeMillis();
            a.request("modcoll ks c addReplicas=127.0.0.2:23090");
            b.requestUntil("read ks c n COUNTER_GET", "result=0", 8000);
            Thread.sleep(Math.max(0, created + 11500 - System.currentTimeMillis()));
            assertTrue(b.request("read ks c n COUNTER_GET").contains("msg=Object n doesn't exist!"));
        }
    }

    /**
     * The query filter of a collection tagged with stale entries hides entries older than the
     * given age from reads.
     */
    @Test
    @Timeout(60)
    void staleEntriesAreHiddenFromReads(@TempDir Path dir) throws Exception {
        try (NimbusNode a = new NimbusNode(dir, "127.0.0.1", 23070)) {
            a.request("createks ks");
            a.request("createcoll ks c stale=1500");
            a.request("create ks c COUNTER n");
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=n result=0", a.request("read ks c n COUNTER_GET"));
            Thread.sleep(2500);
            assertTrue(a.request("read ks c n COUNTER_GET").contains("msg=Object n doesn't exist!"));
        }
    }

    /**
     * An update renews the entry's age, so an entry that is still being updated is not hidden
     * as stale.
     */
    @Test
    @Timeout(60)
    void updatedEntriesAreNotHiddenAsStale(@TempDir Path dir) throws Exception {
        try (NimbusNode a = new NimbusNode(dir, "127.0.0.1", 23080)) {
            a.request("createks ks");
            a.request("createcoll ks c stale=2000");
            a.request("create ks c COUNTER n");
            long created = System.currentTimeMillis();
            Thread.sleep(1200);
            a.request("update ks c n COUNTER_INC 1");
            Thread.sleep(Math.max(0, created + 2600 - System.currentTimeMillis()));
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=n result=1", a.request("read ks c n COUNTER_GET"));
        }
    }
}
