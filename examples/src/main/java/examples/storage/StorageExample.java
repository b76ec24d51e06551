/*
 * Runs one storage adapter together with a small client protocol and drives the adapter from the
 * command line. main loads the settings file, builds the adapter named by the first argument,
 * registers both protocols and starts the runtime, then splits the remaining arguments at "/" into
 * requests. For each one, run builds the request through request, operation and column, sends it
 * to the adapter and waits for the reply, which describe turns into text. The reply handler runs
 * on the runtime's side and the waiting happens on the main thread, so the two share the replies
 * queue and the late counter, both used only under the queue's lock.
 */
package examples.storage;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.datastax.oss.driver.api.core.type.DataType;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.internal.core.type.PrimitiveType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import pt.unl.fct.di.novasys.babel.adapters.arboreal.Arboreal;
import pt.unl.fct.di.novasys.babel.adapters.blockchain.HyperLedgerFabric;
import pt.unl.fct.di.novasys.babel.adapters.blockchain.utils.TransactionList;
import pt.unl.fct.di.novasys.babel.adapters.c3.C3_Cassandra;
import pt.unl.fct.di.novasys.babel.adapters.cassandra.Cassandra;
import pt.unl.fct.di.novasys.babel.adapters.engage.Engage;
import pt.unl.fct.di.novasys.babel.adapters.utils.ByteProtoPair;
import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.PayloadOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteJSONReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecutePayloadReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations.BlockchainOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations.CassandraOperation;

/**
 * Joins one storage adapter to the runtime with a small client protocol that sends the storage
 * requests given on the command line, one after the other, and prints each reply.
 *
 * <pre>
 * StorageExample cassandra|c3|fabric|arboreal|engage SETTINGS REQUEST [/ REQUEST ...]
 *   create-keyspace KS                       create-collection KS T PK CK [COLUMN ...]
 *   drop-collection KS T                     drop-keyspace KS
 *   insert|update|read|delete KS T [NAME[=VALUE] ...]
 * </pre>
 * Columns are NAME or NAME:TYPE (text, blob, int, bigint). For Cassandra the NAME=VALUE pairs are
 * text columns (blob for C3); a NAME without value is a column to read. For Fabric, T is the
 * transaction (CreateAsset, ReadAsset, ...) and the pairs are its arguments; insert, update and
 * delete submit it, read evaluates it. For Arboreal and Engage the argument of insert or update is
 * the value written.
 */
public class StorageExample extends GenericProtocol {

    /**
     * Type names accepted after the colon in a column spec; column casts the chosen value to
     * PrimitiveType.
     */
    private static final Map<String, DataType> TYPES = Map.of("text", DataTypes.TEXT, "blob", DataTypes.BLOB,
            "int", DataTypes.INT, "bigint", DataTypes.BIGINT);

    /**
     * Filled by the reply handler and drained by run, one reply per request.
     */
    private final BlockingQueue<ProtoReply> replies = new LinkedBlockingQueue<>();
    private int late; // replies still owed to requests that got none in time, guarded by replies

    public StorageExample() throws HandlerRegistrationException {
        // The client's own protocol id, 750.
        super("StorageExample", (short) 750);
        // One handler serves every reply id from 601 to 617, so a reply of any of them is handled
        // the same way.
        for (short id = 601; id <= 617; id++)
            registerReplyHandler(id, (reply, from) -> {
                // run increments late under this same lock after a timeout, so each reply either
                // reaches the queue for the request still waiting or is counted against one that
                // already gave up.
                synchronized (replies) {
                    if (late == 0) {
                        replies.add(reply);
                        return;
                    }
                    // Replies are assumed to come back in request order: the oldest timed-out
                    // request takes this one, and later replies go to the queue again once late is
                    // back to 0.
                    late--;
                }
                System.out.println("  (late reply: " + describe(reply) + ")");
            });
    }

    /**
     * Nothing to set up; the reply handlers are registered in the constructor.
     */
    @Override
    public void init(Properties props) {
    }

    public static void main(String[] args) throws Exception {
        // At least a kind, a settings file and one request word are needed.
        if (args.length < 3) {
            System.err.println("Usage: StorageExample cassandra|c3|fabric|arboreal|engage SETTINGS REQUEST [/ REQUEST ...]");
            System.exit(1);
        }
        String kind = args[0];
        Properties props = new Properties();
        // The settings file is read in Properties format and handed unchanged to the adapter.
        try (Reader r = new FileReader(args[1])) {
            props.load(r);
        }
        // An unknown kind throws here, before anything is registered or started.
        GenericProtocol adapter = switch (kind) {
            case "cassandra" -> new Cassandra(props);
            case "c3" -> new C3_Cassandra(props);
            case "fabric" -> new HyperLedgerFabric(basicChaincode(), props);
            case "arboreal" -> new Arboreal(props);
            case "engage" -> new Engage(props);
            default -> throw new IllegalArgumentException("Unknown adapter " + kind);
        };
        StorageExample client = new StorageExample();
        // Only the adapter is initialised, since the client's init does nothing.
        adapter.init(props);
        Babel babel = Babel.getInstance();
        babel.registerProtocol(adapter);
        babel.registerProtocol(client);
        babel.start();

        List<String> words = new ArrayList<>();
        // Arguments after the settings file form requests separated by "/"; for example
        // "create-keyspace ks / drop-keyspace ks" gives two requests.
        for (String arg : Arrays.copyOfRange(args, 2, args.length)) {
            if (!arg.equals("/")) {
                words.add(arg);
                continue;
            }
            // run blocks until a reply or the timeout, so requests are sent strictly one after
            // another; an empty group such as "/ /" is reported as an invalid request.
            client.run(kind, words, adapter.getProtoId());
            words.clear();
        }
        // The last request needs no trailing "/".
        if (!words.isEmpty())
            client.run(kind, words, adapter.getProtoId());
        // Ends the process once every request has been handled.
        System.exit(0);
    }

    /** The transactions of the "basic" asset chaincode, with their argument names in order. */
    private static TransactionList basicChaincode() {
        // Create and update take the same five arguments, in this order.
        List<String> asset = List.of("ID", "Color", "Size", "Owner", "AppraisedValue");
        return new TransactionList(new LinkedHashMap<>(Map.of("CreateAsset", asset, "UpdateAsset", asset,
                "ReadAsset", List.of("ID"), "DeleteAsset", List.of("ID"), "AssetExists", List.of("ID"),
                "TransferAsset", List.of("ID", "NewOwner"), "GetAllAssets", List.of())));
    }

    private void run(String kind, List<String> words, short adapter) throws InterruptedException {
        System.out.println("> " + String.join(" ", words));
        ProtoRequest request;
        try {
            // Missing words, an unknown verb or a Fabric argument without "=" throw here; the
            // request is printed as invalid and nothing is sent.
            request = request(kind, words);
        } catch (RuntimeException e) {
            System.out.println("  (invalid request: " + e + ")");
            return;
        }
        sendRequest(request, adapter);
        // Waits up to 30 s for the handler to queue a reply.
        ProtoReply reply = replies.poll(30, TimeUnit.SECONDS);
        if (reply == null) {
            // A reply queued between the timeout and taking the lock is still used; only if none
            // arrived is the request counted as owing one.
            synchronized (replies) {
                reply = replies.poll();
                if (reply == null)
                    late++;
            }
        }
        System.out.println(reply == null ? "  (no reply within 30 s)" : "  " + describe(reply));
    }

    /**
     * Every verb takes the keyspace as its second word.
     */
    private static ProtoRequest request(String kind, List<String> w) {
        String ks = w.get(1);
        switch (w.get(0)) {
            case "create-keyspace":
                Properties ksProps = new Properties();
                // Keyspaces are always created with simple replication and a factor of 1.
                ksProps.setProperty("REPLICATION_STRATEGY", "SIMPLE");
                ksProps.setProperty("REPLICATION_FACTOR", "1");
                return new CreateKeySpaceRequest(ks, ksProps);
            case "create-collection":
                Properties tableProps = new Properties();
                // For "create-collection ks t id:int ts:bigint name" this gives partition key (id,
                // INT), cluster key (ts, BIGINT) and columns {name: TEXT}.
                tableProps.put("PARTITION_KEY", column(w.get(3)));
                tableProps.put("CLUSTER_KEY", column(w.get(4)));
                Map<String, PrimitiveType> columns = new LinkedHashMap<>();
                // The LinkedHashMap keeps the columns in command-line order.
                for (String c : w.subList(5, w.size()))
                    columns.put(column(c).getKey(), column(c).getValue());
                tableProps.put("TABLE_COLUMNS", columns);
                return new CreateCollectionRequest(ks, w.get(2), tableProps);
            case "drop-collection":
                return new DeleteCollectionRequest(ks, w.get(2));
            case "drop-keyspace":
                return new DeleteKeySpaceRequest(ks);
            default:
                // The verb is upper-cased into the operation type, so insert becomes INSERT; any
                // other word throws IllegalArgumentException.
                CommonOperationType type = CommonOperationType.valueOf(w.get(0).toUpperCase());
                return new ExecuteRequest(ks, w.get(2), operation(kind, type, w.subList(3, w.size())));
        }
    }

    /**
     * Splits at the first colon; without one the type is text, and a type name missing from TYPES
     * gives a null type.
     */
    private static Map.Entry<String, PrimitiveType> column(String spec) {
        String[] nt = spec.split(":", 2);
        return new AbstractMap.SimpleEntry<>(nt[0], (PrimitiveType) TYPES.get(nt.length > 1 ? nt[1] : "text"));
    }

    private static CommonOperation operation(String kind, CommonOperationType type, List<String> args) {
        switch (kind) {
            case "fabric":
                Map<String, String> txArgs = new LinkedHashMap<>();
                // Each argument must contain "="; otherwise indexing the split result throws.
                for (String a : args)
                    txArgs.put(a.split("=", 2)[0], a.split("=", 2)[1]);
                return new BlockchainOperation(type, txArgs);
            case "arboreal":
            case "engage":
                // All remaining words are joined with single spaces, so "insert ks k hello world"
                // writes the UTF-8 bytes of "hello world".
                return new PayloadOperation(type, String.join(" ", args).getBytes(StandardCharsets.UTF_8));
            // Cassandra and C3 both land here, since main only lets those five kinds through.
            default:
                Map<String, Map.Entry<PrimitiveType, Object>> values = new LinkedHashMap<>();
                for (String a : args) {
                    String[] nv = a.split("=", 2);
                    // A bare NAME gets a null value, marking a column to read; C3 values are
                    // wrapped as UTF-8 bytes, Cassandra values stay strings.
                    Object value = nv.length < 2 ? null
                            : kind.equals("c3") ? ByteBuffer.wrap(nv[1].getBytes(StandardCharsets.UTF_8)) : nv[1];
                    // Every column is typed BLOB for C3 and TEXT otherwise, whatever the table
                    // declares.
                    values.put(nv[0], new AbstractMap.SimpleEntry<>((PrimitiveType) (kind.equals("c3") ? DataTypes.BLOB : DataTypes.TEXT), value));
                }
                return new CassandraOperation(type, values);
        }
    }

    /**
     * The cast of the deserialised object to a list of row maps is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static String describe(ProtoReply reply) {
        // Status replies show their status and, when present, their message.
        String text = reply instanceof CommonReply r
                ? reply.getClass().getSimpleName() + " " + r.getStatus() + (r.getMessage() == null ? "" : " (" + r.getMessage() + ")")
                : reply.getClass().getSimpleName();
        // A payload reply with a payload shows it as UTF-8 text.
        if (reply instanceof ExecutePayloadReply p && p.getPayload() != null)
            return text + ": " + new String(p.getPayload(), StandardCharsets.UTF_8);
        if (!(reply instanceof ExecuteJSONReply json))
            return text;
        try {
            // The result type tells the format: a ByteProtoPair result holds a JSON object whose
            // "result" array lists the bytes, so [72, 105] prints as "Hi".
            if (json.getResultType() == ByteProtoPair.class) {
                // Fabric: the transaction's result bytes.
                JsonArray bytes = JsonParser.parseString(json.getResult()).getAsJsonObject().getAsJsonArray("result");
                byte[] result = new byte[bytes.size()];
                for (int i = 0; i < result.length; i++)
                    result[i] = bytes.get(i).getAsByte();
                return text + ": " + new String(result, StandardCharsets.UTF_8);
            }
            if (json.getResultType() == byte[].class) {
                // C3: a Java-serialised list of rows of raw column bytes.
                byte[] serialised = new Gson().fromJson(json.getResult(), byte[].class);
                List<Map<String, String>> rows = new ArrayList<>();
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialised))) {
                    for (Map<String, byte[]> row : (List<Map<String, byte[]>>) in.readObject()) {
                        Map<String, String> printable = new LinkedHashMap<>();
                        // Each column's bytes become UTF-8 text; null values stay null.
                        row.forEach((k, v) -> printable.put(k, v == null ? null : new String(v, StandardCharsets.UTF_8)));
                        rows.add(printable);
                    }
                }
                return text + ": " + rows;
            }
        } catch (Exception e) {
            // Any failure in decoding falls back to the raw JSON result, as do result types of any
            // other kind.
            return text + ": " + json.getResult();
        }
        return text + ": " + json.getResult();
    }
}
