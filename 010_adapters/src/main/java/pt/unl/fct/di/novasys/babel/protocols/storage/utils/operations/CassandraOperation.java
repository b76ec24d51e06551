package pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations;

import java.util.Map;

import com.datastax.oss.driver.internal.core.type.PrimitiveType;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * An operation on one Cassandra table: each column name maps to its CQL type and its value.
 */
public class CassandraOperation extends CommonOperation {

    private final Map<String, Map.Entry<PrimitiveType, Object>> tableColumns;

    public CassandraOperation(CommonOperationType operationType, Map<String, Map.Entry<PrimitiveType, Object>> tableColumns) {
        super(operationType);
        this.tableColumns = tableColumns;
    }

    public Map<String, Map.Entry<PrimitiveType, Object>> getTableColumns() {
        return tableColumns;
    }
}
