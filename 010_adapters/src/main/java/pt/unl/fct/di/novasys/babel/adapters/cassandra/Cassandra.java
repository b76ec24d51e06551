/*
 * Serves Babel storage requests against a Cassandra cluster through one driver session. The
 * constructor opens the session from a driver config file, reads the read and write consistency
 * levels and registers a handler per storage request id. Each handler builds CQL with the schema
 * or query builder, runs it asynchronously, and passes a TypeProtoPair (operation type plus
 * requester id) to a completion callback that picks the reply. Data operations enter through
 * uponExecuteRequest, which dispatches to write, read, update or delete. These share
 * bindStatementFields to prepare and bind values, and they use keyColumns and keyRelations to turn
 * the table's key columns from schema metadata into WHERE relations.
 */
package pt.unl.fct.di.novasys.babel.adapters.cassandra;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.DefaultConsistencyLevel;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.data.ByteUtils;
import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.ColumnDefinitions;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.metadata.schema.ColumnMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.TableMetadata;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.SchemaBuilder;
import com.datastax.oss.driver.api.querybuilder.delete.Delete;
import com.datastax.oss.driver.api.querybuilder.delete.DeleteSelection;
import com.datastax.oss.driver.api.querybuilder.insert.InsertInto;
import com.datastax.oss.driver.api.querybuilder.insert.RegularInsert;
import com.datastax.oss.driver.api.querybuilder.relation.Relation;
import com.datastax.oss.driver.api.querybuilder.schema.CreateKeyspace;
import com.datastax.oss.driver.api.querybuilder.schema.CreateTable;
import com.datastax.oss.driver.api.querybuilder.schema.Drop;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.select.SelectFrom;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.datastax.oss.driver.api.querybuilder.update.UpdateStart;
import com.datastax.oss.driver.api.querybuilder.update.UpdateWithAssignments;
import com.datastax.oss.driver.internal.core.type.PrimitiveType;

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
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * Replies are sent with sendReply to the short protocol id that arrived with each request,
 * captured per request in its TypeProtoPair.
 */
public class Cassandra extends GenericProtocol {

    /**
     * Property key naming the driver configuration file passed to DriverConfigLoader.fromFile; the
     * constructor needs it, since a missing value makes new File(null) throw NullPointerException.
     */
    public static final String CONFIG_PATH = "CONFIG_FILE_PATH";
    /**
     * Values of these two keys must be DefaultConsistencyLevel constant names such as QUORUM or
     * LOCAL_ONE; Enum.valueOf throws IllegalArgumentException for other text and
     * NullPointerException when the key is absent.
     */
    public static final String READ_CONSISTENCY_LEVEL = "READ_CONSISTENCY";
    public static final String WRITE_CONSISTENCY_LEVEL = "WRITE_CONSISTENCY";
    /**
     * Used for SIMPLE keyspaces when the request has no REPLICATION_FACTOR; it is a string because
     * it serves as the Properties.getProperty default before Integer.parseInt.
     */
    public static final String DEFAULT_REPLICATION_FACTOR = "1";

    private final static String PROTOCOL_NAME = "CassandraAdaptor";
    private final static short PROTOCOL_ID = 704;

    /**
     * Single session shared by every handler and completion callback, used to prepare, execute and
     * read schema metadata.
     */
    private CqlSession session;
    /**
     * Static fields assigned by the constructor; reads use readConsistencyLevel, while insert,
     * update and delete use writeConsistencyLevel.
     */
    private static ConsistencyLevel readConsistencyLevel;
    private static ConsistencyLevel writeConsistencyLevel;

    public Cassandra(Properties properties) {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        CqlSessionBuilder builder = CqlSession.builder();
        DriverConfigLoader cassandraConfigFile = DriverConfigLoader.fromFile(new File(properties.getProperty(CONFIG_PATH)));
        // build() blocks until the session has connected with the settings from the file.
        this.session = builder.withConfigLoader(cassandraConfigFile).build();

        readConsistencyLevel = DefaultConsistencyLevel.valueOf(properties.getProperty(READ_CONSISTENCY_LEVEL));
        writeConsistencyLevel = DefaultConsistencyLevel.valueOf(properties.getProperty(WRITE_CONSISTENCY_LEVEL));

        try {
            /* ----------------------- 601 : CreateKeySpaceRequest -> [CreateReply | NotSupportedReply] ----------------------- */
            registerRequestHandler((short) 601, (request, protoID) -> this.uponCreateKeySpaceRequest((CreateKeySpaceRequest) request, protoID));
            /* ----------------------- 602: CreateRequest -> [CreateReply | NotSupportedReply] ----------------------- */
            registerRequestHandler((short) 602, (request, protoID) -> this.uponCreateCollectionRequest((CreateCollectionRequest) request, protoID));
            /* ----------------------- 603: ExecuteRequest -> [ExecuteStatusReply | ExecuteJSONReply] ----------------------- */
            registerRequestHandler((short) 603, (request, protoID) -> this.uponExecuteRequest((ExecuteRequest) request, protoID));
            /* ----------------------- 605: DeleteKeySpaceRequest -> [DeleteReply] ----------------------- */
            registerRequestHandler((short) 605, (request, protoID) -> this.uponDeleteKeySpaceRequest((DeleteKeySpaceRequest) request, protoID));
            /* ----------------------- 604: DeleteCollectionRequest -> [DeleteReply] ----------------------- */
            registerRequestHandler((short) 604, (request, protoID) -> this.uponDeleteCollectionRequest((DeleteCollectionRequest) request, protoID));

        } catch (HandlerRegistrationException e) {
            // If any registration fails, the stack trace is printed and the JVM exits with status
            // 1, so the protocol never runs with only some handlers.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Session and handlers are all set up in the constructor, so nothing is left to do here.
     */
    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {

    }

    /* ---------------------------------------- Request Handlers ------------------------------- */

    private void uponCreateKeySpaceRequest(CreateKeySpaceRequest req, short protoID) {

        String keySpaceID = req.getKeySpace();
        Properties props = req.getProperties();

        /* Create KeySpace request configuration properties */
        String replicationStrategy = props.getProperty("REPLICATION_STRATEGY");

        CreateKeyspace keySpace = null;

        // REPLICATION_STRATEGY picks the replication. Any unrecognised value falls to a simple
        // strategy with factor 1, while a missing property gives null and the switch then throws
        // NullPointerException.
        switch (replicationStrategy) {
            case "SIMPLE":
                // For example REPLICATION_FACTOR=3 yields a SimpleStrategy keyspace with
                // replication_factor 3; a non-numeric value throws NumberFormatException.
                int replicationFactor = Integer.parseInt(props.getProperty("REPLICATION_FACTOR", DEFAULT_REPLICATION_FACTOR));
                // IF NOT EXISTS keeps an existing keyspace from being an execution error.
                keySpace = SchemaBuilder.createKeyspace(keySpaceID).ifNotExists().withSimpleStrategy(replicationFactor);
                break;
            case "NETWORK":
                // TODO: Check how to do NetworkTopology strategy
                Map<String, Integer> network = null;
                keySpace = SchemaBuilder.createKeyspace(keySpaceID).ifNotExists().withNetworkTopologyStrategy(network);
                break;
            case "OPTIONS":
                // TODO: Check how to do Options replication strategy
                Map<String, Object> options = null;
                keySpace = SchemaBuilder.createKeyspace(keySpaceID).ifNotExists().withReplicationOptions(options);
                break;
            default:
                keySpace = SchemaBuilder.createKeyspace(keySpaceID).ifNotExists().withSimpleStrategy(1);
                break;
        }

        // build() renders the CQL text, which is executed as a simple statement without preparing.
        SimpleStatement statement = keySpace.build();

        // The completion callback gets the requester's pair directly, so concurrent requests
        // cannot take each other's reply.
        TypeProtoPair pair = new TypeProtoPair(CommonOperationType.CREATE, protoID);
        // executeAsync returns at once; the reply is sent later by whichever thread completes the
        // stage, not by this handler.
        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(statement);
        resultAsync.whenComplete((rs, exception) -> processCreateRequests(rs, exception, pair));
    }

    private void uponCreateCollectionRequest(CreateCollectionRequest req, short protoID) {

        String tableID = req.getCollection();

        /* Validate the table creation properties */
        if (!verifyTableCreationProperties(req.getProperties())) {
            // Requests whose properties fail the shape check get a NotSupportedReply and no
            // statement is built.
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format."), protoID);
            return;
        }

        /* Make sure to test the nullable values of the keys */
        Map.Entry<String, PrimitiveType> partitionKey = (Map.Entry<String, PrimitiveType>) req.getProperties().get("PARTITION_KEY");
        // The casts are unchecked: the shape check confirmed Map.Entry and Map but not their key
        // and value types, so a wrong element type fails later with ClassCastException.
        Map.Entry<String, PrimitiveType> clusterKey = (Map.Entry<String, PrimitiveType>) req.getProperties().get("CLUSTER_KEY");
        Map<String, PrimitiveType> tableColumns = (Map<String, PrimitiveType>) req.getProperties().get("TABLE_COLUMNS");

        /* Prepare the creation of the table */
        CreateTable createTable = SchemaBuilder.createTable(tableID)
                .withPartitionKey(partitionKey.getKey(), partitionKey.getValue())
                .withClusteringColumn(clusterKey.getKey(), clusterKey.getValue());

        // The table gets exactly one partition key and one clustering column, then one regular
        // column per TABLE_COLUMNS entry in the map's iteration order.
        for (Map.Entry<String, PrimitiveType> column : tableColumns.entrySet()) {
            createTable = createTable.withColumn(column.getKey(), column.getValue());
        }

        SimpleStatement statement = createTable.build();
        // The keyspace is attached to the statement, so the CQL names the bare table and it is
        // created in req.getKeySpace().
        statement = statement.setKeyspace(req.getKeySpace());

        // Table creation shares processCreateRequests with keyspace creation, so both reply with
        // CreateReply.
        TypeProtoPair pair = new TypeProtoPair(CommonOperationType.CREATE, protoID);
        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(statement);
        resultAsync.whenComplete((rs, exception) -> processCreateRequests(rs, exception, pair));

    }

    /**
     * Operation types other than the four handled here get no reply at all. A statement that
     * cannot be built or prepared (for example, for an unknown table) is answered with ERROR.
     */
    private void uponExecuteRequest(ExecuteRequest req, short protoID) {
        CommonOperation op = req.getOperation();

        try {
            switch (op.getOperationType()) {
                case INSERT:
                    write(req, protoID);
                    break;
                case UPDATE:
                    update(req, protoID);
                    break;
                case READ:
                    read(req, protoID);
                    break;
                case DELETE:
                    delete(req, protoID);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // Only failures thrown while building, preparing or binding reach this catch, for
            // example the IllegalArgumentException from keyColumns; failures during execution
            // arrive later in the completion callback.
            System.err.println(e.getMessage());
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), protoID);
        }
    }

    private void uponDeleteKeySpaceRequest(DeleteKeySpaceRequest req, short protoID) {
        // IF EXISTS keeps dropping a missing keyspace from being an execution error.
        Drop drop = SchemaBuilder.dropKeyspace(req.getKeySpace()).ifExists();
        SimpleStatement simpleStatement = drop.build();
        // Unlike creation, the drop is prepared first; session.prepare is a blocking round trip
        // before the asynchronous execute.
        BoundStatement statement = session.prepare(simpleStatement).bind();
        TypeProtoPair pair = new TypeProtoPair(CommonOperationType.DROP, protoID);
        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(statement);
        resultAsync.whenComplete((rs, exception) -> processDeleteRequests(rs, exception, pair));
    }

    private void uponDeleteCollectionRequest(DeleteCollectionRequest req, short protoID) {
        Drop drop = SchemaBuilder.dropTable(req.getCollection()).ifExists();
        // The keyspace is set before preparing, so the bare table name resolves inside it.
        SimpleStatement simpleStatement = drop.build().setKeyspace(req.getKeySpace());
        BoundStatement statement = session.prepare(simpleStatement).bind();
        TypeProtoPair pair = new TypeProtoPair(CommonOperationType.DROP, protoID);
        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(statement);
        resultAsync.whenComplete((rs, exception) -> processDeleteRequests(rs, exception, pair));
    }

    private void write(ExecuteRequest req, short protoID) {

        // Each data operation needs a CassandraOperation, whose getTableColumns maps each column
        // name to its declared type and value.
        if (!(req.getOperation() instanceof CassandraOperation)) {
            /* Send Not Supported Reply. */
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format."), protoID);
            return;
        }

        String keySpace = req.getKeySpace();
        String tableID = req.getCollection();
        CassandraOperation op = (CassandraOperation) req.getOperation();
        Map<String, Map.Entry<PrimitiveType, Object>> values = op.getTableColumns();
        InsertInto insertInto = QueryBuilder.insertInto(tableID);

        RegularInsert insert = null;
        // One column with an anonymous marker per entry, in iteration order; e.g. columns id and
        // name give INSERT INTO t (id,name) VALUES (?,?). An empty map leaves insert null, so
        // build() throws NullPointerException, which uponExecuteRequest answers with ERROR.
        for (String key : values.keySet()) {
            if (insert == null)
                insert = insertInto.value(key, QueryBuilder.bindMarker());
            else
                insert = insert.value(key, QueryBuilder.bindMarker());
        }
        SimpleStatement insertStatement = insert.build();
        // Statement setters return new instances, which is why every result is reassigned.
        insertStatement = insertStatement.setConsistencyLevel(writeConsistencyLevel);
        insertStatement = insertStatement.setKeyspace(keySpace);

        // When prepared, anonymous markers take the name of the column they belong to, which lets
        // bindStatementFields bind each value by its column name.
        BoundStatement boundStatement = bindStatementFields(insertStatement, values);
        // The operation's own type goes into the pair so processExecuteRequests can tell a read
        // from a write.
        TypeProtoPair pair = new TypeProtoPair(req.getOperation().getOperationType(), protoID);
        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(boundStatement);
        resultAsync.whenComplete((rs, exception) -> processExecuteRequests(rs, exception, pair));
    }

    private void read(ExecuteRequest req, short protoID) {
        if (!(req.getOperation() instanceof CassandraOperation)) {
            /* Send Not Supported Reply. */
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format."), protoID);
            return;
        }

        String keySpace = req.getKeySpace();
        String tableID = req.getCollection();
        CassandraOperation op = (CassandraOperation) req.getOperation();
        Map<String, Map.Entry<PrimitiveType, Object>> values = op.getTableColumns();
        SelectFrom selectFrom = QueryBuilder.selectFrom(tableID);

        Select select = null;
        // Every name in values is selected, keys included; an empty map leaves select null and the
        // where call throws NullPointerException.
        for (String key : values.keySet()) {
            if (select == null)
                select = selectFrom.column(key);
            else
                select = select.column(key);
        }
        // One equality per partition key column, so the read covers a whole partition; e.g.
        // partition key id gives SELECT id,name FROM t WHERE id=?.
        Select columns = select.where(keyRelations(keyColumns(keySpace, tableID, true)));
        SimpleStatement selectStatement = columns.build();

        selectStatement = selectStatement.setConsistencyLevel(readConsistencyLevel);
        selectStatement = selectStatement.setKeyspace(keySpace);

        // Selected names that are not markers are skipped during binding; values must hold a value
        // for each partition key column, otherwise that marker stays unset.
        BoundStatement boundStatement = bindStatementFields(selectStatement, values);
        TypeProtoPair pair = new TypeProtoPair(req.getOperation().getOperationType(), protoID);

        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(boundStatement);
        resultAsync.whenComplete((rs, exception) -> processExecuteRequests(rs, exception, pair));
    }

    private void update(ExecuteRequest req, short protoID) {
        if (!(req.getOperation() instanceof CassandraOperation)) {
            /* Send Not Supported Reply. */
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format."), protoID);
            return;
        }

        String keySpace = req.getKeySpace();
        String tableID = req.getCollection();
        CassandraOperation op = (CassandraOperation) req.getOperation();
        Map<String, Map.Entry<PrimitiveType, Object>> values = op.getTableColumns();
        UpdateStart updateStart = QueryBuilder.update(tableID);

        // The full primary key (partition then clustering columns) is used, so the update
        // addresses one row.
        List<String> keys = keyColumns(keySpace, tableID, false);
        UpdateWithAssignments updateAssigns = null;
        for (String key : values.keySet()) {
            // Key columns are left out of SET because Cassandra does not allow assigning primary
            // key columns; their values bind the WHERE markers instead. E.g. keys [id, ts] with
            // values {id, ts, name} give UPDATE t SET name=? WHERE id=? AND ts=?. Values holding
            // only key columns leave updateAssigns null, and the where call then throws
            // NullPointerException.
            if (keys.contains(key))
                continue;
            if (updateAssigns == null)
                updateAssigns = updateStart.setColumn(key, QueryBuilder.bindMarker());
            else
                updateAssigns = updateAssigns.setColumn(key, QueryBuilder.bindMarker());
        }
        Update update = updateAssigns.where(keyRelations(keys));
        SimpleStatement updateStatement = update.build();
        updateStatement = updateStatement.setConsistencyLevel(writeConsistencyLevel);
        updateStatement = updateStatement.setKeyspace(keySpace);

        BoundStatement boundStatement = bindStatementFields(updateStatement, values);
        TypeProtoPair pair = new TypeProtoPair(req.getOperation().getOperationType(), protoID);
        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(boundStatement);
        resultAsync.whenComplete((rs, exception) -> processExecuteRequests(rs, exception, pair));
    }

    private void delete(ExecuteRequest req, short protoID) {
        if (!(req.getOperation() instanceof CassandraOperation)) {
            /* Send Not Supported Reply. */
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format."), protoID);
            return;
        }

        String keySpace = req.getKeySpace();
        String tableID = req.getCollection();
        CassandraOperation op = (CassandraOperation) req.getOperation();
        Map<String, Map.Entry<PrimitiveType, Object>> values = op.getTableColumns();
        List<String> keys = keyColumns(keySpace, tableID, false);
        DeleteSelection delete = QueryBuilder.deleteFrom(tableID);

        for (String key : values.keySet()) {
            // Non-key names become the deleted columns; e.g. keys [id, ts] with values {id, ts,
            // name} give DELETE name FROM t WHERE id=? AND ts=?. When every name is a key column
            // none are listed and the whole row is removed.
            if (!keys.contains(key))
                delete = delete.column(key);
        }
        Delete columns = delete.where(keyRelations(keys));

        SimpleStatement deleteStatement = columns.build();
        deleteStatement = deleteStatement.setConsistencyLevel(writeConsistencyLevel);
        deleteStatement = deleteStatement.setKeyspace(keySpace);

        // Only the key names match markers here, so the values given for deleted columns are not
        // bound.
        BoundStatement boundStatement = bindStatementFields(deleteStatement, values);
        TypeProtoPair pair = new TypeProtoPair(req.getOperation().getOperationType(), protoID);
        CompletionStage<AsyncResultSet> resultAsync = session.executeAsync(boundStatement);
        resultAsync.whenComplete((rs, exception) -> processExecuteRequests(rs, exception, pair));
    }


    /* ------------------------------------------ Response Handlers --------------------------- */

    void processCreateRequests(AsyncResultSet rs, Throwable exception, TypeProtoPair pair) {

        // An execution failure gives ERROR; otherwise wasApplied chooses between OK and
        // NOT_APPLIED.
        if (exception != null) {
            System.err.println(exception.getMessage());
            sendReply(new CreateReply(CommonOperationStatus.ERROR), pair.getProtoID());
            return;
        }

        sendReply(new CreateReply(rs.wasApplied() ? CommonOperationStatus.OK : CommonOperationStatus.NOT_APPLIED), pair.getProtoID());
    }

    /**
     * Same mapping as processCreateRequests, answered with DeleteReply.
     */
    void processDeleteRequests(AsyncResultSet rs, Throwable exception, TypeProtoPair pair) {

        if (exception != null) {
            System.err.println(exception.getMessage());
            sendReply(new DeleteReply(CommonOperationStatus.ERROR), pair.getProtoID());
            return;
        }

        sendReply(new DeleteReply(rs.wasApplied() ? CommonOperationStatus.OK : CommonOperationStatus.NOT_APPLIED), pair.getProtoID());
    }

    // TODO: Split the multiple execute operations if response on ExecuteJSONReply is too large
    void processExecuteRequests(AsyncResultSet rs, Throwable exception, TypeProtoPair pair) {

        // Any execution failure is answered with ERROR, whatever the operation type.
        if (exception != null) {
            System.err.println(exception.getMessage());
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), pair.getProtoID());
            return;
        }

        // The type stored in the pair picks the reply; for writes a result that is not applied is
        // reported as ERROR, not NOT_APPLIED as in create and delete.
        switch (pair.getType()) {
            case INSERT:
                sendReply(new ExecuteStatusReply(rs.wasApplied() ? CommonOperationStatus.OK : CommonOperationStatus.ERROR),
                        pair.getProtoID());
                break;
            case READ:
                // Each page gets its own ExecuteJSONReply, so a read that spans several pages
                // sends several replies to one requester.
                List<Map<String, String>> queryProcessed = processSelectQueryResultAsList(rs);

                if (queryProcessed == null) {
                    sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), pair.getProtoID());
                    return;
                }

                sendReply(new ExecuteJSONReply(CommonOperationStatus.OK, queryProcessed), pair.getProtoID());

                /* The next page is answered to the same requester */
                if (rs.hasMorePages()) {
                    // The next page is requested only after this page's reply has gone out, so
                    // replies follow page order. The recursion ends when hasMorePages is false,
                    // and a failure on a later page sends ERROR after the earlier OK replies.
                    rs.fetchNextPage().whenComplete((next, nextException) -> processExecuteRequests(next, nextException, pair));
                }

                break;
            case UPDATE:
                sendReply(new ExecuteStatusReply(rs.wasApplied() ? CommonOperationStatus.OK : CommonOperationStatus.ERROR),
                        pair.getProtoID());
                break;
            case DELETE:
                sendReply(new ExecuteStatusReply(rs.wasApplied() ? CommonOperationStatus.OK : CommonOperationStatus.ERROR),
                        pair.getProtoID());
                break;
            // Pairs are only created for the four types above, so this branch sends nothing.
            default:
                break;
        }
    }

    /**
     * Only the rows of the current page are converted, one map per row from column name to value.
     * Every column is read with getObject and kept in its string form (blobs as 0x hex). A null return tells the caller to reply ERROR.
     */
    private List<Map<String, String>> processSelectQueryResultAsList(AsyncResultSet rs) {
        // A result that is not applied makes the caller answer ERROR instead of sending rows.
        if (!rs.wasApplied())
            return null;

        List<Map<String, String>> queryResult = new LinkedList<>();
        AsyncResultSet aux = rs;

        for (Row row : aux.currentPage()) {

            ColumnDefinitions columnDefs = row.getColumnDefinitions();
            Map<String, String> buffer = new HashMap<>();

            // The map is added to the list before it is filled; the list holds a reference, so the
            // entries put afterwards are still part of the result.
            queryResult.add(buffer);

            for (ColumnDefinition column : columnDefs) {
                Object raw = row.getObject(column.getName());
                // A null column stays a null map value, a blob becomes a hex string such as
                // 0x01ff, and any other value uses its toString form.
                String val = raw == null ? null : raw instanceof ByteBuffer ? ByteUtils.toHexString((ByteBuffer) raw) : raw.toString();
                buffer.put(column.getName().toString(), val);
            }
        }

        return queryResult;
    }

    /**
     * Reads a synchronous ResultSet into a list of maps from column name to raw column bytes and
     * writes that list with Java serialization; returns null when the result is not applied or
     * writing fails.
     */
    private byte[] processSelectQueryResultAsByteArray(ResultSet rs) {
        if (!rs.wasApplied())
            return null;

        List<Map<String, ByteBuffer>> queryResult = new ArrayList<>(rs.all().size());
        for (Row row : rs.all()) {
            ColumnDefinitions columnDefs = row.getColumnDefinitions();
            Map<String, ByteBuffer> buffer = new HashMap<>();
            queryResult.add(buffer);
            for (ColumnDefinition column : columnDefs) {
                // getByteBuffer yields the column's serialized bytes in the driver's encoding, not
                // a decoded value.
                ByteBuffer val = row.getByteBuffer(column.getName());
                buffer.put(column.getName().toString(), val);
            }
        }

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(queryResult);
            return byteOut.toByteArray();
        } catch (IOException e) {
            // The IOException is only printed, and control falls through to the null return.
            e.printStackTrace();
        }

        return null;
    }

    private boolean verifyTableCreationProperties(Properties tableProps) {
        // Properties.get returns the stored object, which is how these non-string values are read;
        // missing entries are null and fail instanceof.
        Object partitionKey = tableProps.get("PARTITION_KEY");
        Object clusterKey = tableProps.get("CLUSTER_KEY");
        Object tableColumns = tableProps.get("TABLE_COLUMNS");

        // Only the runtime shape is checked: two Map.Entry values and one Map, without their
        // element types.
        return partitionKey instanceof Map.Entry && clusterKey instanceof Map.Entry && tableColumns instanceof Map;
    }

    /**
     * The statement is prepared again on every call. Each value is then bound by column name with
     * the codec the registry gives for its declared type. Names that are no bind marker of the
     * statement (the selected or deleted columns) are not bound.
     */
    private BoundStatement bindStatementFields(SimpleStatement simpleStatement, Map<String, Map.Entry<PrimitiveType, Object>> values) {
        BoundStatement statement = session.prepare(simpleStatement).bind();
        for (Map.Entry<String, Map.Entry<PrimitiveType, Object>> entry : values.entrySet()) {
            String key = entry.getKey();
            PrimitiveType type = entry.getValue().getKey();
            Object value = entry.getValue().getValue();
            // Variable names come from the columns the markers belong to, e.g. name in SET name=?,
            // so the map key must match that column name.
            if (!statement.getPreparedStatement().getVariableDefinitions().contains(key))
                continue;
            // set returns a new BoundStatement, so it is reassigned; codecFor(type) picks the
            // codec for the declared CQL type, and a value of a Java class that codec cannot
            // encode fails here.
            statement = statement.set(key, value, statement.codecRegistry().codecFor(type));
        }
        return statement;
    }

    /**
     * The key columns of the table, from the driver's schema metadata: the partition key for
     * reads, the whole primary key otherwise. An unknown table throws IllegalArgumentException.
     */
    private List<String> keyColumns(String keySpace, String tableID, boolean partitionOnly) {
        // Uses the session's cached schema metadata; the string names are parsed as CQL
        // identifiers, so unquoted names match case-insensitively.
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
        // Each key adds key = ?; e.g. [id, ts] gives WHERE id=? AND ts=?, and an empty list gives
        // no relations.
        List<Relation> relations = new ArrayList<>();
        for (String key : keys)
            relations.add(Relation.column(key).isEqualTo(QueryBuilder.bindMarker()));
        return relations;
    }


}
