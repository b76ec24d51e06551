/*
 * Starts a local Fabric gateway server on a fixed port, passing it the JUnit temporary directory,
 * then sets up the HyperLedgerFabric adapter with endpoint and certificate settings that point at
 * the same port and directory. The adapter is registered on the shared runtime through
 * StorageTestClient. The test then runs a create, a read and a repeated create as request/reply
 * round trips. A successful read comes back as JSON whose "result" array holds the transaction's
 * output bytes, and result() turns those bytes back into the asset's own JSON text.
 */
package pt.unl.fct.di.novasys.babel.adapters.blockchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pt.unl.fct.di.novasys.babel.adapters.StorageTestClient;
import pt.unl.fct.di.novasys.babel.adapters.blockchain.utils.TransactionList;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteJSONReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations.BlockchainOperation;
import stubs.fabric.FabricGatewayServer;

/**
 * The HyperLedgerFabric adapter against the Fabric Gateway stand-in over TLS, with crypto
 * material made for the test.
 */
class HyperLedgerFabricTest {

    /**
     * Every request in this class is addressed to this protocol id, so it has to be the id the
     * adapter registers under; otherwise no reply is queued and next() fails after 30 s.
     */
    private static final short FABRIC = 703;
    /**
     * Both the gateway's listen address and the adapter's PEER_ENDPOINT are built from this
     * constant, so the two always agree.
     */
    private static final int PORT = 19310;
    @TempDir
    static Path crypto;
    private static FabricGatewayServer gateway;
    private static StorageTestClient client;

    @BeforeAll
    static void start() throws Exception {
        // The server is created before the adapter, so it is already listening on PORT when
        // fabric.init runs below.
        gateway = new FabricGatewayServer(new InetSocketAddress("127.0.0.1", PORT), crypto, "ORG1MSP", "mychannel", "basic");
        Properties props = new Properties();
        props.setProperty("PEER_ENDPOINT", "127.0.0.1:" + PORT);
        props.setProperty("CRYPTO_PATH", crypto.toString());
        // These three paths are relative strings; only CRYPTO_PATH is absolute.
        props.setProperty("PEER_TLS_CERT_PATH", "peer/tls/server.crt");
        props.setProperty("USER_CERT_PATH", "user/signcerts/cert.pem");
        props.setProperty("USER_KEY_DIR_PATH", "user/keystore");
        // Each transaction maps to its argument names in positional order, so CreateAsset expects
        // ID, Color, Size, Owner, AppraisedValue in that sequence. The LinkedHashMap copy keeps
        // whatever order Map.of iterates in, which is unspecified, so only the order inside each
        // list is fixed.
        TransactionList transactions = new TransactionList(new LinkedHashMap<>(Map.of(
                "CreateAsset", List.of("ID", "Color", "Size", "Owner", "AppraisedValue"),
                "ReadAsset", List.of("ID"))));
        HyperLedgerFabric fabric = new HyperLedgerFabric(transactions, props);
        // init is called here with the same properties, before the adapter joins the runtime, so
        // it is set up before any request can reach it.
        fabric.init(props);
        // register first calls get(), which creates the client and starts the runtime on first
        // use, and only then adds the adapter.
        StorageTestClient.register(fabric);
        client = StorageTestClient.get();
    }

    @AfterAll
    static void stop() {
        // Only the gateway is closed; the runtime and its protocols belong to the whole JVM and
        // stay registered.
        gateway.close();
    }

    /** The result bytes carried in the reply's JSON. */
    private static String result(ExecuteJSONReply reply) {
        // The array holds one JSON number per byte, and getAsByte keeps each value signed
        // (-128..127), so multi-byte UTF-8 survives the round trip. For example, [123,125] becomes
        // "{}".
        JsonArray bytes = JsonParser.parseString(reply.getResult()).getAsJsonObject().getAsJsonArray("result");
        byte[] result = new byte[bytes.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = bytes.get(i).getAsByte();
        return new String(result, StandardCharsets.UTF_8);
    }

    @Test
    void submitEvaluateAndFailedTransaction() throws Exception {
        // Arguments are given by name, in any order.
        Map<String, String> asset = new LinkedHashMap<>();
        asset.put("Owner", "Tom");
        asset.put("ID", "asset1");
        asset.put("Size", "5");
        asset.put("Color", "blue");
        asset.put("AppraisedValue", "300");
        // The map is filled in the order Owner, ID, Size, Color, AppraisedValue, and the adapter
        // has to rearrange it into the ID, Color, Size, Owner, AppraisedValue order declared in
        // the TransactionList.
        ProtoReply reply = client.call(new ExecuteRequest("ledger", "CreateAsset", new BlockchainOperation(CommonOperationType.INSERT, asset)), FABRIC);
        // assertInstanceOf both checks the reply class and returns it cast, so getStatus can be
        // read in the same expression.
        assertEquals(CommonOperationStatus.OK, assertInstanceOf(ExecuteJSONReply.class, reply).getStatus());

        reply = client.call(new ExecuteRequest("ledger", "ReadAsset", new BlockchainOperation(CommonOperationType.READ, Map.of("ID", "asset1"))), FABRIC);
        ExecuteJSONReply read = assertInstanceOf(ExecuteJSONReply.class, reply);
        assertEquals(CommonOperationStatus.OK, read.getStatus());
        // The decoded bytes are themselves a JSON object: the asset as the chaincode stored it.
        JsonObject stored = JsonParser.parseString(result(read)).getAsJsonObject();
        assertEquals("blue", stored.get("Color").getAsString());
        assertEquals("Tom", stored.get("Owner").getAsString());
        // getAsInt accepts both the number 300 and the string "300", so this passes whichever form
        // the value was stored in.
        assertEquals(300, stored.get("AppraisedValue").getAsInt());

        // The asset exists already: endorsement fails and the requester gets an error reply.
        reply = client.call(new ExecuteRequest("ledger", "CreateAsset", new BlockchainOperation(CommonOperationType.INSERT, asset)), FABRIC);
        // A failed transaction is answered with an ExecuteStatusReply rather than an
        // ExecuteJSONReply, so the class check is part of what is tested.
        assertEquals(CommonOperationStatus.ERROR, assertInstanceOf(ExecuteStatusReply.class, reply).getStatus());
    }
}
