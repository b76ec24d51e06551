/*
 * Carries a delivered operation to listeners as raw bytes, together with the operation id and
 * causal label that identify it, on top of the type, keyspace and collection kept by
 * PayloadDataNotification.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.ipc;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.PayloadDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class DeliverLabeledOperationNotification extends PayloadDataNotification {

    private final Bytes opId;
    private final CausalLabel label;

    /**
     * The operation bytes go to the parent; only the id and label are stored here.
     */
    public DeliverLabeledOperationNotification(CommonOperationType type, String keySpace, String collection, Bytes opId,
                                               byte[] operation, CausalLabel label) {
        super(type, keySpace, collection, "", operation);
        this.opId = opId;
        this.label = label;
    }

    public Bytes getOpId() {
        return opId;
    }

    public CausalLabel getLabel() {
        return label;
    }
}
