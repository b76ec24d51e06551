package examples.nimbus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * An update on one replica reaches the others through the replication core and merges,
 * and a node made a replica later fetches the state.
 */
class ReplicationTest {

    @Test
    @Timeout(90)
    void updatesReachReplicasAndLateReplicaFetchesState(@TempDir Path dir) throws Exception {
        // The periodic state propagation also runs, pushing whole objects to the replicas
        try (NimbusNode a = new NimbusNode(dir.resolve("a"), "127.0.0.1", 23030, "NimbusConfig.core.periodicStatePropagationTimer=700");
             NimbusNode b = new NimbusNode(dir.resolve("b"), "127.0.0.2", 23030, "contact=127.0.0.1:23030",
                     "NimbusConfig.core.periodicStatePropagationTimer=700")) {
            a.request("createks ks");
            a.request("createcoll ks c");
            a.request("create ks c COUNTER n");
            a.request("update ks c n COUNTER_INC 5");
            a.request("modcoll ks c addReplicas=127.0.0.2:23030");
            b.requestUntil("read ks c n COUNTER_GET", "result=5", 20000);

            a.request("update ks c n COUNTER_INC 2");
            b.requestUntil("read ks c n COUNTER_GET", "result=7", 10000);
            // concurrent increments on both replicas merge
            a.request("update ks c n COUNTER_INC 1");
            b.request("update ks c n COUNTER_INC 10");
            a.requestUntil("read ks c n COUNTER_GET", "result=18", 10000);
            b.requestUntil("read ks c n COUNTER_GET", "result=18", 10000);
            Thread.sleep(1500);
            assertTrue(a.request("read ks c n COUNTER_GET").endsWith("result=18"));
            assertTrue(b.request("read ks c n COUNTER_GET").endsWith("result=18"));

            try (NimbusNode late = new NimbusNode(dir.resolve("c"), "127.0.0.3", 23030, "contact=127.0.0.1:23030")) {
                late.requestUntil("collconfig ks c", "CollectionConfigReply OK", 20000);
                a.request("modcoll ks c addReplicas=127.0.0.3:23030");
                late.requestUntil("read ks c n COUNTER_GET", "result=18", 20000);
            }
        }
    }
}
