/*
 * Wraps a map from transaction ID to its argument list, supplied by the caller, and offers lookup,
 * membership checks and insert-once adds on it. The map is kept by reference, so the caller and
 * the getter see the same object.
 */
package pt.unl.fct.di.novasys.babel.adapters.blockchain.utils;

import java.util.List;
import java.util.Map;

public class TransactionList {
    private Map<String, List<String>> transactionList;

    public TransactionList(Map<String, List<String>> transactionList) {
        this.transactionList = transactionList;
    }

    public Map<String, List<String>> getTransactionList() {
        return transactionList;
    }

    public List<String> getTransactionArgs(String transactionID) {
        return this.transactionList.get(transactionID);
    }

    /**
     * A duplicate ID returns false and leaves the arguments already stored unchanged.
     */
    public boolean addTransaction(String transactionID, List<String> transactionArgs) {
        if (this.transactionList.containsKey(transactionID))
            return false;

        this.transactionList.put(transactionID, transactionArgs);

        return true;
    }

    public boolean containsTransaction(String transactionID) {
        return this.transactionList.containsKey(transactionID);
    }
}
