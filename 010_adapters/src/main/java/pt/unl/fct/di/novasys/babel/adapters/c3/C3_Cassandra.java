/*
 * Babel protocol that serves storage requests against Cassandra through one CqlSession, built from
 * the driver config file named in the properties. Execute requests that carry a CassandraOperation
 * become INSERT, UPDATE or SELECT statements built with the query builder, then prepared, bound
 * from the operation's column map and run asynchronously. The driver's completion callback,
 * processExecuteRequests, sends the reply to the requesting protocol named in a TypeProtoPair.
 * Key-space and collection creation or deletion, and DELETE operations, get a NotSupportedReply.
 * Statement building reads key columns from the session's schema metadata, and write and update
 * empty the shared cache map before binding.
 */
package pt.unl.fct.di.novasys.babel.adapters.c3;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.DefaultConsistencyLevel;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.ColumnDefinitions;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.metadata.schema.ColumnMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.TableMetadata;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.insert.InsertInto;
import com.datastax.oss.driver.api.querybuilder.insert.RegularInsert;
import com.datastax.oss.driver.api.querybuilder.relation.Relation;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.select.SelectFrom;
import com.datastax.oss.driver.api.querybuilder.update.UpdateStart;
import com.datastax.oss.driver.api.querybuilder.update.UpdateWithAssignments;
import com.datastax.oss.driver.internal.core.type.PrimitiveType;
import com.datastax.oss.protocol.internal.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletionStage;

import pt.unl.fct.di.novasys.babel.adapters.utils.TypeProtoPair;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.DeleteReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteJSONReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecutePayloadReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.NotSupportedReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations.CassandraOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;

public class C3_Cassandra extends GenericProtocol {

    //Protocol information, to register in babel
    private static final String PROTOCOL_NAME = "C3_CassandraAdaptor";
    private static final short PROTOCOL_ID = 702;

    private CqlSession session;

    /**
     * These are static, so every instance shares them, and each constructor call resets both to
     * LOCAL_QUORUM. Every statement built afterwards copies its consistency level from here.
     */
    private static ConsistencyLevel readConsistencyLevel;
    private static ConsistencyLevel writeConsistencyLevel;

    /**
     * Property key whose value is the path of the driver config file that the constructor loads.
     */
    public static final String CONFIG_PATH = "CONFIG_FILE_PATH";
    public static final String READ_CONSISTENCY_LEVEL = "READ_CONSISTENCY";
    public static final String WRITE_CONSISTENCY_LEVEL = "WRITE_CONSISTENCY";

    public static final String DEFAULT_REPLICATION_FACTOR = "1";

    /**
     * write and update empty this map before binding their statements, and read looks in it before
     * executing.
     */
    private Map<BoundStatement, ExecutePayloadReply> cache;

    public C3_Cassandra(Properties properties) {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        CqlSessionBuilder builder = CqlSession.builder();
        // getProperty returns null when CONFIG_PATH is absent, and new File(null) then throws
        // NullPointerException, so the property is required. build() connects to the cluster
        // before returning, so a connection failure is thrown out of the constructor.
        var cassandraConfigFile = DriverConfigLoader.fromFile(new File(properties.getProperty(CONFIG_PATH)));
        session = builder.withConfigLoader(cassandraConfigFile).build();

        readConsistencyLevel = DefaultConsistencyLevel.LOCAL_QUORUM;
        writeConsistencyLevel = DefaultConsistencyLevel.LOCAL_QUORUM;

        this.cache = new HashMap<>();

        // Each request ID is tied to a handler that casts the request to its expected type. A
        // failed registration ends the process with exit code 1.
        try {
            /*---------------------- Register Request Handlers --------------------------- */
            registerRequestHandler((short) 601, (request, protoID) -> uponCreateKeySpaceRequest((CreateKeySpaceRequest) request, protoID));
            registerRequestHandler((short) 602, (request, protoID) -> uponCreateCollectionRequest((CreateCollectionRequest) request, protoID));
            registerRequestHandler((short) 603, (request, protoID) -> uponExecuteRequest((ExecuteRequest) request, protoID));
            registerRequestHandler((short) 605, (request, protoID) -> uponDeleteKeySpaceRequest((DeleteKeySpaceRequest) request, protoID));
            registerRequestHandler((short) 604, (request, protoID) -> uponDeleteCollectionRequest((DeleteCollectionRequest) request, protoID));

        } catch (HandlerRegistrationException e) {
            e.printStackTrace();
            System.exit(1);
        }

    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {

    }

    private void uponCreateKeySpaceRequest(CreateKeySpaceRequest req, short protoID) {
        sendReply(new NotSupportedReply(), protoID);
    }

    private void uponCreateCollectionRequest(CreateCollectionRequest req, short protoID) {
        sendReply(new NotSupportedReply(), protoID);
    }

    /**
     * A statement that cannot be built or prepared (for example, for an unknown table) is answered
     * with ERROR.
     */
    private void uponExecuteRequest(ExecuteRequest req, short protoID) {
        CommonOperation op = req.getOperation();
        // Only RuntimeExceptions thrown on this thread while building, preparing or binding are
        // caught here. Failures of the asynchronous execution arrive instead as the exception
        // argument of processExecuteRequests.
        try {
            switch (op.getOperationType()) {
                case INSERT -> write(req, protoID);
                case UPDATE -> update(req, protoID);
                case READ -> read(req, protoID);
                case DELETE -> sendReply(new NotSupportedReply(), protoID);
            }
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), protoID);
        }
    }

    private void uponDeleteKeySpaceRequest(DeleteKeySpaceRequest req, short protoID) {
        sendReply(new NotSupportedReply(), protoID);
    }

    private void uponDeleteCollectionRequest(DeleteCollectionRequest req, short protoID) {
        sendReply(new NotSupportedReply(), protoID);
    }

    private void write(ExecuteRequest req, short protoID) {
        // Only a CassandraOperation supplies the typed column map used below, so any other
        // operation gets an ERROR status before any statement is built.
        if (!(req.getOperation() instanceof CassandraOperation)) {
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format."), protoID);
            return;
        }

        String keySpace = req.getKeySpace();
        String tableID = req.getCollection();
        CassandraOperation op = (CassandraOperation) req.getOperation();
        Map<String, Map.Entry<PrimitiveType, Object>> values = op.getTableColumns();

        InsertInto insertInto = QueryBuilder.insertInto(tableID);
        RegularInsert insert = null;

        // Each column becomes a value with a bind marker, so {id, name} gives INSERT INTO t
        // (id,name) VALUES (?,?). Values are bound by name, so the iteration order of the map does
        // not matter. With no columns, insert stays null, build throws NullPointerException, and
        // uponExecuteRequest answers with ERROR.
        for (String key : values.keySet()) {
            if (insert == null)
                insert = insertInto.value(key, QueryBuilder.bindMarker());
            else
                insert = insert.value(key, QueryBuilder.bindMarker());
        }

        SimpleStatement insertStatement = insert.build();
        // SimpleStatement setters return new instances, hence the reassignments. The keyspace goes
        // on the statement because the builder was given only the table name.
        insertStatement = insertStatement.setConsistencyLevel(writeConsistencyLevel);
        insertStatement = insertStatement.setKeyspace(keySpace);
        cache.clear();
        // bindStatementFields prepares synchronously, so a preparation error such as an unknown
        // column is thrown here, on the handler thread.
        BoundStatement boundStatement = bindStatementFields(insertStatement, values);

        // The completion callback gets the requester's pair directly, so concurrent requests
        // cannot take each other's reply.
        TypeProtoPair pair = new TypeProtoPair(req.getOperation().getOperationType(), protoID);
        // executeAsync returns at once, and the reply is sent later from the driver's callback.
        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(boundStatement);
        resultAsync.whenComplete((rs, exception) -> processExecuteRequests(rs, exception, pair));
    }

    /**
     * Selects the operation's columns, filtered on the table's partition key. The operation must
     * carry at least one column.
     */
    private void read(ExecuteRequest req, short protoID) {
        if (!(req.getOperation() instanceof CassandraOperation)) {
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format."), protoID);
            return;
        }

        String keySpace = req.getKeySpace();
        String tableID = req.getCollection();
        CassandraOperation op = (CassandraOperation) req.getOperation();
        Map<String, Map.Entry<PrimitiveType, Object>> values = op.getTableColumns();

        // Example: columns {id, name} on a table whose partition key is id give SELECT id,name
        // FROM t WHERE id=?. Only id is a bind variable, so only its value is bound, and it comes
        // from the same column map.
        SelectFrom selectFrom = QueryBuilder.selectFrom(tableID);
        Select select = null;
        for (String key : values.keySet()) {
            if (select == null)
                select = selectFrom.column(key);
            else
                select = select.column(key);
        }

        // keyColumns throws IllegalArgumentException for an unknown table, and uponExecuteRequest
        // answers that with ERROR.
        SimpleStatement selectStatement = select.where(keyRelations(keyColumns(keySpace, tableID, true))).build();
        selectStatement = selectStatement.setConsistencyLevel(readConsistencyLevel);
        selectStatement = selectStatement.setKeyspace(keySpace);

        BoundStatement boundStatement = bindStatementFields(selectStatement, values);

        var reply = this.cache.get(tableID);
        if (reply != null) {
            sendReply(reply, protoID);
        } else {
            TypeProtoPair pair = new TypeProtoPair(req.getOperation().getOperationType(), protoID);
            CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(boundStatement);
            resultAsync.whenComplete((rs, exception) -> processExecuteRequests(rs, exception, pair));
        }
    }

    /**
     * Builds UPDATE table SET c1 = ?, ... WHERE k1 = ? AND ..., with the table's primary-key
     * columns in the WHERE clause. The SET list needs at least one other column.
     */
    private void update(ExecuteRequest req, short protoID) {
        if (!(req.getOperation() instanceof CassandraOperation)) {
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format."), protoID);
            return;
        }

        String keySpace = req.getKeySpace();
        String tableID = req.getCollection();
        CassandraOperation op = (CassandraOperation) req.getOperation();
        Map<String, Map.Entry<PrimitiveType, Object>> values = op.getTableColumns();

        UpdateStart updateStart = QueryBuilder.update(tableID);
        // The whole primary key is fetched here, because Cassandra does not allow primary-key
        // columns to be assigned. Those columns are left out of SET and appear only in WHERE.
        // Example: values {id, name, age} with primary key [id] give UPDATE t SET name=?,age=?
        // WHERE id=?, and all three are bound by name.
        List<String> keys = keyColumns(keySpace, tableID, false);
        UpdateWithAssignments updateAssigns = null;
        for (String key : values.keySet()) {
            if (keys.contains(key))
                continue;
            if (updateAssigns == null)
                updateAssigns = updateStart.setColumn(key, QueryBuilder.bindMarker());
            else
                updateAssigns = updateAssigns.setColumn(key, QueryBuilder.bindMarker());
        }

        // If every supplied column is a key column, updateAssigns is still null here, and the
        // resulting NullPointerException is answered with ERROR.
        SimpleStatement updateStatement = updateAssigns.where(keyRelations(keys)).build();
        updateStatement = updateStatement.setConsistencyLevel(writeConsistencyLevel);
        updateStatement = updateStatement.setKeyspace(keySpace);

        cache.clear();
        BoundStatement boundStatement = bindStatementFields(updateStatement, values);

        TypeProtoPair pair = new TypeProtoPair(req.getOperation().getOperationType(), protoID);
        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(boundStatement);
        resultAsync.whenComplete((rs, exception) -> processExecuteRequests(rs, exception, pair));
    }

    /**
     * Completion handler for the requester in pair. When the statement was not applied, the reply
     * is NOT_APPLIED.
     */
    void processCreateRequests(AsyncResultSet rs, Throwable exception, TypeProtoPair pair) {
        if (exception != null) {
            System.err.println(exception.getMessage());
            sendReply(new CreateReply(CommonOperationStatus.ERROR), pair.getProtoID());
            return;
        }
        sendReply(new CreateReply(rs.wasApplied() ? CommonOperationStatus.OK : CommonOperationStatus.NOT_APPLIED), pair.getProtoID());
    }

    /**
     * Mirrors processCreateRequests but answers with a DeleteReply.
     */
    void processDeleteRequests(AsyncResultSet rs, Throwable exception, TypeProtoPair pair) {
        if (exception != null) {
            System.err.println(exception.getMessage());
            sendReply(new DeleteReply(CommonOperationStatus.ERROR), pair.getProtoID());
            return;
        }
        sendReply(new DeleteReply(rs.wasApplied() ? CommonOperationStatus.OK : CommonOperationStatus.NOT_APPLIED), pair.getProtoID());
    }

    /**
     * Completion callback for write, update and read, called on a driver thread with either a
     * result or an exception. For INSERT and UPDATE, a result that was not applied maps to ERROR,
     * not to the NOT_APPLIED used by processCreateRequests.
     */
    void processExecuteRequests(AsyncResultSet rs, Throwable exception, TypeProtoPair pair) {
        if (exception != null) {
            System.err.println(exception.getMessage());
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), pair.getProtoID());
            return;
        }

        switch (pair.getType()) {
            case INSERT -> {
                sendReply(new ExecuteStatusReply(rs.wasApplied() ? CommonOperationStatus.OK : CommonOperationStatus.ERROR), pair.getProtoID());
            }
            case UPDATE -> {
                sendReply(new ExecuteStatusReply(rs.wasApplied() ? CommonOperationStatus.OK : CommonOperationStatus.ERROR), pair.getProtoID());
            }
            case READ -> {
                // Both null cases of processSelectQueryResultAsByteArray become an ERROR reply,
                // and the return also stops fetching any further pages.
                byte[] queryProcessed = processSelectQueryResultAsByteArray(rs);
                if (queryProcessed == null) {
                    sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), pair.getProtoID());
                    return;
                }
                ExecuteJSONReply reply = new ExecuteJSONReply(CommonOperationStatus.OK, queryProcessed);
                sendReply(reply, pair.getProtoID());
                // The next page is answered to the same requester, each page as its own reply.
                if (rs.hasMorePages()) {
                    rs.fetchNextPage().whenComplete((next, nextException) -> processExecuteRequests(next, nextException, pair));
                }
            }
        }
    }

    /**
     * Builds the same list-of-maps shape as processSelectQueryResultAsByteArray, but reads each
     * column with getString, so it suits only text-typed columns. It returns null when the result
     * was not applied.
     */
    private List<Map<String, String>> processSelectQueryResultAsList(AsyncResultSet rs) {
        if (!rs.wasApplied())
            return null;

        List<Map<String, String>> queryResult = new LinkedList<>();

        for (Row row : rs.currentPage()) {
            ColumnDefinitions columnDefs = row.getColumnDefinitions();
            Map<String, String> buffer = new HashMap<>();
            queryResult.add(buffer);

            for (ColumnDefinition column : columnDefs) {
                String val = row.getString(column.getName());
                buffer.put(column.getName().toString(), val);
            }
        }
        return queryResult;
    }

    /**
     * Serializes the current page with Java serialization as a list of maps, one per row, from
     * column name to raw column bytes (a byte[], since ByteBuffer is not serializable). Returns
     * null when the statement was not applied or when serialization fails.
     */
    private byte[] processSelectQueryResultAsByteArray(AsyncResultSet rs) {
        if (!rs.wasApplied())
            return null;

        List<Map<String, byte[]>> queryResult = new LinkedList<>();

        AsyncResultSet aux = rs;

        // Only the current page is read; processExecuteRequests fetches later pages and sends each
        // one as its own reply.
        for (Row row : aux.currentPage()) {
            ColumnDefinitions columnDefs = row.getColumnDefinitions();
            Map<String, byte[]> buffer = new HashMap<>();
            queryResult.add(buffer);

            for (ColumnDefinition column : columnDefs) {
                ByteBuffer val = row.getByteBuffer(column.getName());
                // getByteBuffer returns the serialized column bytes whatever the CQL type, so the
                // receiver has to decode them by type. A null column is kept as a null entry, not
                // dropped.
                buffer.put(column.getName().toString(), val == null ? null : Bytes.getArray(val));
            }
        }

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(queryResult);
            return byteOut.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only when PARTITION_KEY and CLUSTER_KEY hold Map.Entry values and TABLE_COLUMNS holds a
     * Map. A missing property yields null, which fails instanceof.
     */
    private boolean verifyTableCreationProperties(Properties tableProps) {
        Object partitionKey = tableProps.get("PARTITION_KEY");
        Object clusterKey = tableProps.get("CLUSTER_KEY");
        Object tableColumns = tableProps.get("TABLE_COLUMNS");

        return partitionKey instanceof Map.Entry && clusterKey instanceof Map.Entry && tableColumns instanceof Map;
    }

    private BoundStatement bindStatementFields(SimpleStatement simpleStatement, Map<String, Map.Entry<PrimitiveType, Object>> values) {
        // prepare is a blocking round trip to the cluster, and a failure propagates to
        // uponExecuteRequest. bind() starts with no values set, and the loop fills the variables
        // one at a time by name.
        BoundStatement statement = session.prepare(simpleStatement).bind();

        for (Map.Entry<String, Map.Entry<PrimitiveType, Object>> entry : values.entrySet()) {
            String key = entry.getKey();
            // The PrimitiveType stored with each column selects the codec, from the statement's
            // registry, that serializes its value.
            PrimitiveType type = entry.getValue().getKey();
            Object value = entry.getValue().getValue();

            // Selected columns are no bind markers and are not bound.
            if (!statement.getPreparedStatement().getVariableDefinitions().contains(key))
                continue;
            // BoundStatement is immutable; set returns the updated copy
            statement = statement.set(key, value, statement.codecRegistry().codecFor(type));
        }
        return statement;
    }

    /**
     * The key columns of the table, from the driver's schema metadata: the partition key for
     * reads, the whole primary key otherwise. An unknown table throws IllegalArgumentException.
     */
    private List<String> keyColumns(String keySpace, String tableID, boolean partitionOnly) {
        // getKeyspace and getTable both return Optionals, so a missing keyspace and a missing
        // table both reach orElseThrow.
        TableMetadata table = session.getMetadata().getKeyspace(keySpace).flatMap(ks -> ks.getTable(tableID))
                .orElseThrow(() -> new IllegalArgumentException("Unknown table " + keySpace + "." + tableID));
        List<String> keys = new ArrayList<>();
        for (ColumnMetadata column : partitionOnly ? table.getPartitionKey() : table.getPrimaryKey())
            keys.add(column.getName().asInternal());
        return keys;
    }

    /**
     * One "key = ?" relation per key column, bound by the key's name.
     */
    private static List<Relation> keyRelations(List<String> keys) {
        List<Relation> relations = new ArrayList<>();
        // Example: keys [id, ts] give WHERE id=? AND ts=?. An empty list gives no relations.
        for (String key : keys)
            relations.add(Relation.column(key).isEqualTo(QueryBuilder.bindMarker()));
        return relations;
    }
}
