/*
 * Announces, under notification id 502, that causal labels in one keyspace were replaced; the
 * labels are grouped first by a String key and then by operation id.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.ipc;

import java.util.Map;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class LabelUpdateNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 502;

    private final String keyspace;
    /**
     * Each inner map has the shape that LabelContext.updateLabels and OpBasedCRDT.updateLabels
     * take; the map is held as passed, not copied.
     */
    private final Map<String, Map<Bytes, CausalLabel>> updatedLabels;

    public LabelUpdateNotification(String keyspace, Map<String, Map<Bytes, CausalLabel>> updatedLabels) {
        super(NOTIFICATION_ID);
        this.keyspace = keyspace;
        this.updatedLabels = updatedLabels;
    }

    public String getKeyspace() {
        return keyspace;
    }

    public Map<String, Map<Bytes, CausalLabel>> getUpdatedLabels() {
        return updatedLabels;
    }
}
