/*
 * Pairs an operation type with named string arguments, holding the caller's map itself rather than
 * a copy.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public class BlockchainOperation extends CommonOperation {

    private Map<String, String> args;

    public BlockchainOperation(CommonOperationType operationType, Map<String, String> args) {
        super(operationType);
        this.args = args;
    }

    public Map<String, String> getArgs() {
        return args;
    }

    /**
     * Live key view: removing a key here removes that argument from the operation.
     */
    public Set<String> getArgsIdentifiers() {
        return args.keySet();
    }

    /**
     * A new list in the map's iteration order; editing it leaves the arguments unchanged.
     */
    public List<String> getArgsValues() {
        return new ArrayList<>(args.values());
    }
}
