package pt.unl.fct.di.novasys.babel.adapters.c3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.api.querybuilder.SchemaBuilder;
import com.datastax.oss.driver.internal.core.type.PrimitiveType;
import com.google.gson.Gson;

import pt.unl.fct.di.novasys.babel.adapters.CassandraServer;
import pt.unl.fct.di.novasys.babel.adapters.StorageTestClient;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteJSONReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations.CassandraOperation;

/**
 * The C3_Cassandra adapter writes two rows and reads them back at its fixed LOCAL_QUORUM.
 * It has no DDL, so the test makes the key space and table with the driver; its reads return raw
 * column bytes (getByteBuffer), so the columns are blobs.
 */
class C3CassandraTest {

    /**
     * Protocol id every request here is sent to; it has to match the id C3_Cassandra registers
     * under.
     */
    private static final short C3 = 702;
    /**
     * Every value in an operation is tagged with this type, matching the all-blob table. The cast
     * is needed because CassandraOperation entries take a PrimitiveType, not the DataType
     * interface.
     */
    private static final PrimitiveType BLOB = (PrimitiveType) DataTypes.BLOB;
    /**
     * Dropped in stop(), so each run starts empty. The ifNotExists calls in start() also tolerate
     * a key space left over from a run that never reached stop().
     */
    private static final String KS = "adapters_c3";
    private static CqlSession session;
    private static StorageTestClient client;

    @BeforeAll
    static void start() throws Exception {
        CassandraServer.ensureRunning();
        // This reads the same driver.conf the adapter gets as CONFIG_FILE_PATH, so the test's DDL
        // and the adapter's queries reach the same cluster.
        session = CqlSession.builder().withConfigLoader(DriverConfigLoader.fromFile(new File("cassandra/driver.conf"))).build();
        // Replication factor 1 puts one replica on the single node. LOCAL_QUORUM then needs
        // floor(1/2)+1 = 1 replica, so the adapter's reads and writes can succeed.
        session.execute(SchemaBuilder.createKeyspace(KS).ifNotExists().withSimpleStrategy(1).build());
        // shelf is the partition key and pos the clustering column, so rows inside shelf "a" come
        // back ordered by pos bytes ("1" before "2"). The final assertion depends on that order,
        // since the test does not sort.
        session.execute(SchemaBuilder.createTable(KS, "items").ifNotExists().withPartitionKey("shelf", DataTypes.BLOB)
                .withClusteringColumn("pos", DataTypes.BLOB).withColumn("label", DataTypes.BLOB).build());
        Properties props = new Properties();
        props.setProperty("CONFIG_FILE_PATH", "cassandra/driver.conf");
        StorageTestClient.register(new C3_Cassandra(props));
        client = StorageTestClient.get();
    }

    @AfterAll
    static void stop() {
        session.execute(SchemaBuilder.dropKeyspace(KS).ifExists().build());
        session.close();
    }

    /**
     * "name=value" becomes a blob entry holding the UTF-8 bytes of value; a bare "name" gets a
     * null value, which READ uses to name a column to return. The split limit of 2 keeps any later
     * '=' in the value, so "label=a=b" stores "a=b".
     */
    private static CassandraOperation op(CommonOperationType type, String... columns) {
        Map<String, Map.Entry<PrimitiveType, Object>> values = new LinkedHashMap<>();
        for (String c : columns) {
            String[] nv = c.split("=", 2);
            values.put(nv[0], new AbstractMap.SimpleEntry<>(BLOB, nv.length > 1 ? ByteBuffer.wrap(nv[1].getBytes(StandardCharsets.UTF_8)) : null));
        }
        return new CassandraOperation(type, values);
    }

    @Test
    @SuppressWarnings("unchecked")
    void writeAndReadBackTwoRows() throws Exception {
        // Inserts go one after another with call, each waiting for its own reply, so a status
        // always belongs to the insert just sent.
        for (String pos : List.of("1", "2")) {
            ProtoReply reply = client.call(new ExecuteRequest(KS, "items", op(CommonOperationType.INSERT, "shelf=a", "pos=" + pos, "label=item" + pos)), C3);
            assertInstanceOf(ExecuteStatusReply.class, reply);
            assertEquals(CommonOperationStatus.OK, ((ExecuteStatusReply) reply).getStatus());
        }

        ExecuteJSONReply reply = assertInstanceOf(ExecuteJSONReply.class,
                client.call(new ExecuteRequest(KS, "items", op(CommonOperationType.READ, "shelf=a", "pos", "label")), C3));
        assertEquals(CommonOperationStatus.OK, reply.getStatus());
        // The result is a Java-serialised list of rows, each a map from column name to raw bytes.
        byte[] serialised = new Gson().fromJson(reply.getResult(), byte[].class);
        // The unchecked cast is not checked at runtime for element types; a row value of another
        // class would only fail when used as byte[].
        List<Map<String, byte[]>> rows;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialised))) {
            rows = (List<Map<String, byte[]>>) in.readObject();
        }
        List<String> read = new ArrayList<>();
        // Each row is rendered as "pos:label", so the expected list below also checks that both
        // columns are present and in clustering order.
        for (Map<String, byte[]> row : rows)
            read.add(new String(row.get("pos"), StandardCharsets.UTF_8) + ":" + new String(row.get("label"), StandardCharsets.UTF_8));
        assertEquals(List.of("1:item1", "2:item2"), read);
    }
}
