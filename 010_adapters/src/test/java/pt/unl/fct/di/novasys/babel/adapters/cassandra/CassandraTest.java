/*
 * Makes sure a Cassandra server is up, builds the Cassandra adapter from cassandra.properties and
 * registers it on the shared runtime. Each test then drives the adapter through requests: create a
 * key space and table, insert, read, update, delete, and drop. Every reply is checked for its
 * class and its status. Reads return JSON text for a list of string-to-string maps, and rows()
 * decodes that and sorts it by "seq", so comparisons do not depend on the order the server returns
 * rows in. The second test uses its own key space and clears any leftover first.
 */
package pt.unl.fct.di.novasys.babel.adapters.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.internal.core.type.PrimitiveType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import pt.unl.fct.di.novasys.babel.adapters.CassandraServer;
import pt.unl.fct.di.novasys.babel.adapters.StorageTestClient;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.DeleteReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteJSONReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations.CassandraOperation;

/**
 * The Cassandra adapter against the real server (cassandra/start.sh), through a client
 * protocol on the runtime.
 */
class CassandraTest {

    /**
     * Protocol id every request is addressed to; the adapter has to register under it.
     */
    private static final short CASSANDRA = 704;
    /**
     * Cast to PrimitiveType because both CassandraOperation values and the table properties take
     * that class rather than the DataType interface.
     */
    private static final PrimitiveType TEXT = (PrimitiveType) DataTypes.TEXT;
    /**
     * The first test uses this key space; the second appends "_types", so the two tests never
     * touch each other's tables.
     */
    private static final String KS = "adapters_cassandra";
    private static StorageTestClient client;

    @BeforeAll
    static void start() throws Exception {
        // Starts the server through the script only when nothing answers on port 9042, and only
        // once per JVM.
        CassandraServer.ensureRunning();
        Properties props = new Properties();
        // The file is resolved against the working directory and read with the platform default
        // charset.
        try (Reader r = new FileReader("cassandra.properties")) {
            props.load(r);
        }
        StorageTestClient.register(new Cassandra(props));
        client = StorageTestClient.get();
    }

    /**
     * Builds text-typed entries: "name=value" carries value, and a bare "name" carries null, which
     * marks a column for READ to return. Splitting with limit 2 keeps any further '=' inside the
     * value.
     */
    private static CassandraOperation op(CommonOperationType type, String... columns) {
        Map<String, Map.Entry<PrimitiveType, Object>> values = new LinkedHashMap<>();
        for (String c : columns) {
            String[] nv = c.split("=", 2);
            values.put(nv[0], new AbstractMap.SimpleEntry<>(TEXT, nv.length > 1 ? nv[1] : null));
        }
        return new CassandraOperation(type, values);
    }

    /**
     * Works for every reply class used here because each is read as a CommonReply; any other class
     * would throw ClassCastException.
     */
    private static CommonOperationStatus status(ProtoReply reply) {
        return ((CommonReply) reply).getStatus();
    }

    /**
     * Fails unless the reply is an OK ExecuteJSONReply. Rows are sorted by "seq" as strings, so
     * "10" would sort before "2"; a row with no "seq" would make the comparator throw
     * NullPointerException.
     */
    private static List<Map<String, String>> rows(ProtoReply reply) {
        ExecuteJSONReply json = assertInstanceOf(ExecuteJSONReply.class, reply);
        assertEquals(CommonOperationStatus.OK, json.getStatus());
        Type type = new TypeToken<List<Map<String, String>>>() { }.getType();
        List<Map<String, String>> rows = new Gson().fromJson(json.getResult(), type);
        rows.sort(Comparator.comparing(row -> row.get("seq")));
        return rows;
    }

    @Test
    void keyspaceTableRowsAndMissingTable() throws Exception {
        Properties ksProps = new Properties();
        // One replica, so a single-node server can satisfy the key space's writes.
        ksProps.setProperty("REPLICATION_STRATEGY", "SIMPLE");
        ksProps.setProperty("REPLICATION_FACTOR", "1");
        ProtoReply reply = client.call(new CreateKeySpaceRequest(KS, ksProps), CASSANDRA);
        assertInstanceOf(CreateReply.class, reply);
        assertEquals(CommonOperationStatus.OK, status(reply));

        Properties tableProps = new Properties();
        // Properties extends Hashtable<Object,Object>, so put can store entries and maps;
        // getProperty would return null for these non-string values.
        tableProps.put("PARTITION_KEY", new AbstractMap.SimpleEntry<>("id", TEXT));
        tableProps.put("CLUSTER_KEY", new AbstractMap.SimpleEntry<>("seq", TEXT));
        // Map.of has no defined iteration order, so the order of the non-key columns in the
        // created table is not fixed.
        tableProps.put("TABLE_COLUMNS", Map.of("name", TEXT, "city", TEXT));
        reply = client.call(new CreateCollectionRequest(KS, "users", tableProps), CASSANDRA);
        assertInstanceOf(CreateReply.class, reply);
        assertEquals(CommonOperationStatus.OK, status(reply));

        // Two inserts in flight at once: each gets its own reply.
        client.send(new ExecuteRequest(KS, "users", op(CommonOperationType.INSERT, "id=u1", "seq=1", "name=Ana", "city=Lisboa")), CASSANDRA);
        client.send(new ExecuteRequest(KS, "users", op(CommonOperationType.INSERT, "id=u1", "seq=2", "name=Rui", "city=Porto")), CASSANDRA);
        // The two replies are not matched to their requests; the loop only checks that two OK
        // status replies arrive, in either order.
        for (int i = 0; i < 2; i++) {
            reply = client.next();
            assertInstanceOf(ExecuteStatusReply.class, reply);
            assertEquals(CommonOperationStatus.OK, status(reply));
        }

        // id=u1 selects the partition, and the bare names list the columns each returned row
        // should contain.
        List<Map<String, String>> rows = rows(client.call(new ExecuteRequest(KS, "users", op(CommonOperationType.READ, "id=u1", "seq", "name", "city")), CASSANDRA));
        // List equality is order-sensitive, which is why rows() sorts by seq before this
        // comparison.
        assertEquals(List.of(Map.of("id", "u1", "seq", "1", "name", "Ana", "city", "Lisboa"),
                Map.of("id", "u1", "seq", "2", "name", "Rui", "city", "Porto")), rows);

        // Only name is given besides the keys, so city keeps "Porto", as the read after the delete
        // shows.
        reply = client.call(new ExecuteRequest(KS, "users", op(CommonOperationType.UPDATE, "id=u1", "seq=2", "name=Bia")), CASSANDRA);
        assertEquals(CommonOperationStatus.OK, status(reply));
        // With both key columns given, only the row with seq "1" is removed, and the other row in
        // partition u1 stays.
        reply = client.call(new ExecuteRequest(KS, "users", op(CommonOperationType.DELETE, "id=u1", "seq=1")), CASSANDRA);
        assertEquals(CommonOperationStatus.OK, status(reply));

        rows = rows(client.call(new ExecuteRequest(KS, "users", op(CommonOperationType.READ, "id=u1", "seq", "name", "city")), CASSANDRA));
        assertEquals(List.of(Map.of("id", "u1", "seq", "2", "name", "Bia", "city", "Porto")), rows);

        reply = client.call(new DeleteCollectionRequest(KS, "users"), CASSANDRA);
        assertInstanceOf(DeleteReply.class, reply);
        assertEquals(CommonOperationStatus.OK, status(reply));

        // The table is gone: a request for it is answered with an error.
        reply = client.call(new ExecuteRequest(KS, "users", op(CommonOperationType.READ, "id=u1", "name")), CASSANDRA);
        // A failure here comes back as an ExecuteStatusReply, not an ExecuteJSONReply, so rows()
        // could not be used for it.
        assertInstanceOf(ExecuteStatusReply.class, reply);
        assertEquals(CommonOperationStatus.ERROR, status(reply));

        reply = client.call(new DeleteKeySpaceRequest(KS), CASSANDRA);
        assertEquals(CommonOperationStatus.OK, status(reply));
    }

    @Test
    void readsNonTextColumnsAsStrings() throws Exception {
        String ks = KS + "_types";
        // The reply is not checked, so an error for a key space that does not exist does not fail
        // the test.
        client.call(new DeleteKeySpaceRequest(ks), CASSANDRA); // left over from an interrupted run, if any
        Properties ksProps = new Properties();
        ksProps.setProperty("REPLICATION_STRATEGY", "SIMPLE");
        ksProps.setProperty("REPLICATION_FACTOR", "1");
        assertEquals(CommonOperationStatus.OK, status(client.call(new CreateKeySpaceRequest(ks, ksProps), CASSANDRA)));
        Properties tableProps = new Properties();
        tableProps.put("PARTITION_KEY", new AbstractMap.SimpleEntry<>("id", TEXT));
        tableProps.put("CLUSTER_KEY", new AbstractMap.SimpleEntry<>("seq", TEXT));
        // total is an INT column, so the table holds a non-text value.
        tableProps.put("TABLE_COLUMNS", Map.of("total", (PrimitiveType) DataTypes.INT));
        assertEquals(CommonOperationStatus.OK, status(client.call(new CreateCollectionRequest(ks, "counts", tableProps), CASSANDRA)));

        Map<String, Map.Entry<PrimitiveType, Object>> values = new LinkedHashMap<>();
        values.put("id", new AbstractMap.SimpleEntry<>(TEXT, "c1"));
        values.put("seq", new AbstractMap.SimpleEntry<>(TEXT, "1"));
        // Built by hand because op() only makes TEXT entries with String values; here an Integer 7
        // goes with the INT type.
        values.put("total", new AbstractMap.SimpleEntry<>((PrimitiveType) DataTypes.INT, 7));
        assertEquals(CommonOperationStatus.OK, status(client.call(new ExecuteRequest(ks, "counts", new CassandraOperation(CommonOperationType.INSERT, values)), CASSANDRA)));

        List<Map<String, String>> rows = rows(client.call(new ExecuteRequest(ks, "counts", op(CommonOperationType.READ, "id=c1", "seq", "total")), CASSANDRA));
        // The INT value 7 comes back as the string "7" in the JSON rows.
        assertEquals(List.of(Map.of("id", "c1", "seq", "1", "total", "7")), rows);

        assertEquals(CommonOperationStatus.OK, status(client.call(new DeleteKeySpaceRequest(ks), CASSANDRA)));
    }
}
