/*
 * Drives three Nimbus nodes, each a child JVM, through text requests and checks the reply lines
 * they print. Node a creates a keyspace, a collection and one object of each CRDT type, updates
 * them and reads the values back, then asks for an unknown collection. Node b joins through a and
 * learns the collection by gossip before its requests, because they depend on that metadata. Node
 * c gets no contact and its own ports, and it builds its own copy of the data to show the PAYLOAD
 * reply format.
 */
package examples.nimbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Counter, set, register and map on a replicated collection, read in each reply format;
 * the delete policy of a node that does not hold the collection; an unknown collection.
 */
class CrdtOperationsTest {

    @Test
    @Timeout(90)
    void operationsFormatsAndPolicies(@TempDir Path dir) throws Exception {
        // The nodes share one temporary folder, but each gets a subfolder, so each node's
        // ./storage is kept apart.
        try (NimbusNode a = new NimbusNode(dir.resolve("a"), "127.0.0.1", 23020);
             NimbusNode b = new NimbusNode(dir.resolve("b"), "127.0.0.2", 23020, "contact=127.0.0.1:23020",
                     "NimbusConfig.policies.replyFormat=JSON");
             NimbusNode c = new NimbusNode(dir.resolve("c"), "127.0.0.3", 23120, "NimbusConfig.policies.replyFormat=PAYLOAD")) {
            a.request("createks ks");
            a.request("createcoll ks c");
            for (String create : new String[] { "COUNTER n", "SET s", "REGISTER r", "MAP m" })
                assertTrue(a.request("create ks c " + create).startsWith("REPLY ExecuteStatusReply OK"));
            // The counter ends at 5 - 2 = 3, the set holds only pear once apple is removed, and
            // the map gains a counter entry under visits; the reads below expect these values.
            a.request("update ks c n COUNTER_INC 5");
            a.request("update ks c n COUNTER_DEC 2");
            a.request("update ks c s SET_ADD apple");
            a.request("update ks c s SET_ADD pear");
            a.request("update ks c s SET_REMOVE apple");
            a.request("update ks c r REGISTER_ASSIGN bob");
            a.request("update ks c m MAP_PUT visits:COUNTER");
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=n result=3", a.request("read ks c n COUNTER_GET"));
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=s result=pear", a.request("read ks c s SET_ITERATOR"));
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=r result=[bob]", a.request("read ks c r REGISTER_GET"));
            // The counter inside the map was never updated, so its entry reads visits=0.
            assertEquals("REPLY ExecuteObjectReply OK ks=ks coll=c key=m result=visits=0", a.request("read ks c m MAP_ITERATOR"));

            // An unknown collection gives an ERROR with a message rather than a CONFLICT status,
            // so only that part of the reply is matched.
            assertTrue(a.request("read ks nope n COUNTER_GET").contains("ERROR ks=ks coll=nope key=n msg=Collection nope doesn't exist!"));

            // b does not hold the collection: its default LOCAL_DELETE refuses, REMOTE_DELETE forwards to a
            b.requestUntil("collconfig ks c", "CollectionConfigReply OK", 20000);
            assertTrue(b.request("read ks c n COUNTER_GET").startsWith("REPLY ExecuteJSONReply OK"), "remote read in JSON");
            // The refused delete must leave r on a, and the next line checks that.
            assertTrue(b.request("delete ks c REGISTER r").contains("ERROR ks=ks coll=c key=r msg=Operation wasn't applied!"));
            assertTrue(a.request("read ks c r REGISTER_GET").contains("result=[bob]"));
            // Once b's policy is switched, the same delete is forwarded and applied, so a then
            // reports r missing.
            assertTrue(b.request("modcoll ks c delete=REMOTE_DELETE").startsWith("REPLY ModifyCollectionReply OK"));
            assertTrue(b.request("delete ks c REGISTER r").startsWith("REPLY ExecuteStatusReply OK"));
            assertTrue(a.request("read ks c r REGISTER_GET").contains("msg=Object r doesn't exist!"));

            // c starts empty with no contact, so it creates everything it reads; only the reply
            // prefix is checked, because the rendered payload is not compared.
            c.request("createks ks");
            c.request("createcoll ks c");
            c.request("create ks c COUNTER n");
            c.request("update ks c n COUNTER_INC 4");
            assertTrue(c.request("read ks c n COUNTER_GET").startsWith("REPLY ExecutePayloadReply OK ks=ks coll=c key=n result="));
        }
    }
}
