/*
 * Checks each keyspace and collection operation by the reply type and status it prints: create,
 * duplicate create, modify, config query and delete. The first test starts two nodes, with b
 * contacting a. Node b polls until the metadata gossip shows the collection, then polls again
 * until it shows the deletion; only a's own replies are asserted at once. The second test deletes
 * an AUTHORIZED keyspace on a single node.
 */
package examples.nimbus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Keyspace and collection lifecycle with the replies, and the metadata reaching another
 * node by gossip.
 */
class KeySpaceLifecycleTest {

    @Test
    @Timeout(90)
    void lifecycleRepliesAndGossip(@TempDir Path dir) throws Exception {
        try (NimbusNode a = new NimbusNode(dir.resolve("a"), "127.0.0.1", 23010);
             NimbusNode b = new NimbusNode(dir.resolve("b"), "127.0.0.2", 23010, "contact=127.0.0.1:23010")) {
            assertTrue(a.request("createks shop").startsWith("REPLY CreateKeySpaceReply OK"));
            // A second create of the same name gets CONFLICT rather than OK, so creation is not
            // silently repeated.
            assertTrue(a.request("createks shop").startsWith("REPLY CreateKeySpaceReply CONFLICT"));
            assertTrue(a.request("createcoll shop carts").startsWith("REPLY CreateCollectionReply OK"));
            // A collection in a keyspace that was never created is refused with CONFLICT as well.
            assertTrue(a.request("createcoll nowhere carts").startsWith("REPLY CreateCollectionReply CONFLICT"));
            assertTrue(a.request("modcoll shop carts read=LOCAL_READ").startsWith("REPLY ModifyCollectionReply OK"));
            assertTrue(a.request("modks shop").startsWith("REPLY ModifyKeySpaceReply OK"));
            assertTrue(a.request("ksconfig shop").contains("KeySpaceConfigReply OK owner="));
            // The new collection reports replicas=1 in its config.
            assertTrue(a.request("collconfig shop carts").contains("replicas=1"));

            // The other node learns the keyspace and the collection through the metadata gossip
            b.requestUntil("collconfig shop carts", "CollectionConfigReply OK owner=", 20000);

            assertTrue(a.request("delcoll shop carts").startsWith("REPLY DeleteCollectionReply OK"));
            // a sees the deletion at once, while b only sees it after gossip, hence the polling on
            // the next line.
            assertTrue(a.request("collconfig shop carts").startsWith("REPLY CollectionConfigReply CONFLICT"));
            b.requestUntil("collconfig shop carts", "CollectionConfigReply CONFLICT", 20000);

            // The collection is already gone here; the keyspace config then answers CONFLICT, as
            // for any unknown name.
            assertTrue(a.request("delks shop").startsWith("REPLY DeleteKeySpaceReply OK"));
            assertTrue(a.request("ksconfig shop").startsWith("REPLY KeySpaceConfigReply CONFLICT"));
        }
    }

    /**
     * The owner of a keyspace open to authorized nodes only can delete it.
     */
    @Test
    @Timeout(60)
    void authorizedKeySpaceIsDeletedByItsOwner(@TempDir Path dir) throws Exception {
        try (NimbusNode a = new NimbusNode(dir, "127.0.0.1", 23080)) {
            assertTrue(a.request("createks club access=AUTHORIZED").startsWith("REPLY CreateKeySpaceReply OK"));
            assertTrue(a.request("delks club").startsWith("REPLY DeleteKeySpaceReply OK"));
        }
    }
}
