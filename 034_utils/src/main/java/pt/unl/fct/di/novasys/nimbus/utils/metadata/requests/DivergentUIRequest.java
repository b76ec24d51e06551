/*
 * Request 639 that sends the peer of anti-entropy round mid the set of GenericMetadataState
 * entries found divergent; the UUID ties the set to that round, and both final fields are set only
 * in the constructor.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.requests;

import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;

/**
 * Sends the peer of anti-entropy round mid the information units found divergent.
 */
public class DivergentUIRequest extends ProtoRequest {

    public static final short REQUEST_ID = 639;

    private final Set<GenericMetadataState> divergentUIs;
    private final UUID mid;

    public DivergentUIRequest(Set<GenericMetadataState> divergentUIs, UUID mid) {
        super(REQUEST_ID);
        this.divergentUIs = divergentUIs;
        this.mid = mid;
    }

    public Set<GenericMetadataState> getDivergentUIs() {
        return divergentUIs;
    }

    public UUID getMID() {
        return mid;
    }
}
