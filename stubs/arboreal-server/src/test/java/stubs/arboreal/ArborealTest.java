package stubs.arboreal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.adapters.arboreal.Arboreal;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.PayloadOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecutePayloadReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * The Arboreal adapter writes with persistence, gets the ack, reads the value back, and
 * takes the host list from the server's reconfiguration messages. The stand-in server listens on
 * 127.0.0.21:2400 (the adapter's fixed port).
 */
class ArborealTest {

    private static final short ARBOREAL = 701;
    private static ArborealServer server;
    private static StorageTestClient client;
    private static Host a, b, c;

    @BeforeAll
    static void start() throws Exception {
        InetAddress address = InetAddress.getByName("127.0.0.21");
        a = new Host(address, ArborealServer.PORT);
        b = new Host(InetAddress.getByName("127.0.0.23"), ArborealServer.PORT);
        c = new Host(InetAddress.getByName("127.0.0.24"), ArborealServer.PORT);
        server = new ArborealServer(address, List.of(a, b));
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.21");
        props.setProperty("timeout_millis", "2000");
        props.setProperty("persistence", "1");
        props.setProperty("max_retry", "1");
        StorageTestClient.register(new Arboreal(props));
        client = StorageTestClient.get();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static List<Host> currentHosts() throws Exception {
        Field f = Arboreal.class.getDeclaredField("currentHosts");
        f.setAccessible(true);
        return (List<Host>) f.get(null);
    }

    private static List<Host> awaitHosts(List<Host> expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(currentHosts()); i++)
            Thread.sleep(50);
        return currentHosts();
    }

    @Test
    void persistentWriteReadAndReconfiguration() throws Exception {
        byte[] value = "hello arboreal".getBytes(StandardCharsets.UTF_8);
        // With persistence 1 the reply comes only once the server's persistence ack arrived.
        ExecutePayloadReply reply = assertInstanceOf(ExecutePayloadReply.class,
                client.call(new ExecuteRequest("ks", "coll", new PayloadOperation(CommonOperationType.INSERT, value)), ARBOREAL));
        assertEquals(CommonOperationStatus.OK, reply.getStatus());

        reply = assertInstanceOf(ExecutePayloadReply.class,
                client.call(new ExecuteRequest("ks", "coll", new PayloadOperation(CommonOperationType.READ, new byte[0])), ARBOREAL));
        assertEquals(CommonOperationStatus.OK, reply.getStatus());
        assertArrayEquals(value, reply.getPayload());

        assertEquals(List.of(a, b), awaitHosts(List.of(a, b)));
        server.reconfigure(List.of(c, a));
        assertEquals(List.of(c, a), awaitHosts(List.of(c, a)));
    }
}
