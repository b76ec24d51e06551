package stubs.engage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.adapters.engage.Engage;
import pt.unl.fct.di.novasys.babel.adapters.engage.utils.Clock;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.PayloadOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecutePayloadReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;

/**
 * The Engage adapter writes and reads back, merging the server's clocks into its own and
 * sending its clock with each write. The stand-in server listens on 127.0.0.22:2400 (the adapter's
 * fixed port).
 */
class EngageTest {

    private static final short ENGAGE = 700;
    private static EngageServer server;
    private static Engage engage;
    private static StorageTestClient client;

    @BeforeAll
    static void start() throws Exception {
        server = new EngageServer(InetAddress.getByName("127.0.0.22"));
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.22");
        props.setProperty("timeout_millis", "2000");
        props.setProperty("max_retry", "1");
        engage = new Engage(props);
        StorageTestClient.register(engage);
        client = StorageTestClient.get();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static Clock localClock() throws Exception {
        Field f = Engage.class.getDeclaredField("localClock");
        f.setAccessible(true);
        return (Clock) f.get(engage);
    }

    private static ExecutePayloadReply call(String collection, CommonOperationType type, byte[] payload) throws Exception {
        ExecutePayloadReply reply = assertInstanceOf(ExecutePayloadReply.class,
                client.call(new ExecuteRequest("ks", collection, new PayloadOperation(type, payload)), ENGAGE));
        assertEquals(CommonOperationStatus.OK, reply.getStatus());
        return reply;
    }

    @Test
    void writeThenReadWithClocksMerged() throws Exception {
        byte[] first = "first".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second".getBytes(StandardCharsets.UTF_8);
        call("a", CommonOperationType.INSERT, first);
        assertEquals(1, localClock().get(server.getId()));
        // The second write, to another collection, carries the merged clock: the server's entry
        // for it advances past the first write's.
        call("b", CommonOperationType.UPDATE, second);
        assertEquals(2, localClock().get(server.getId()));

        assertArrayEquals(second, call("b", CommonOperationType.READ, new byte[0]).getPayload());
        assertArrayEquals(first, call("a", CommonOperationType.READ, new byte[0]).getPayload());
        assertEquals(2, localClock().get(server.getId()));
    }
}
