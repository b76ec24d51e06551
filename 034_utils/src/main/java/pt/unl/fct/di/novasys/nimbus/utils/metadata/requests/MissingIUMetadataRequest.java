/*
 * Request 634 for anti-entropy round mid, sending the peer the information units it lacks as
 * GenericMetadataState entries, along with the local root hash as raw bytes.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.requests;

import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;

/**
 * Sends the peer of anti-entropy round mid the information units it lacks, with the local root hash.
 */
public class MissingIUMetadataRequest extends ProtoRequest {

    public static final short REQUEST_ID = 634;

    private final byte[] rootHash;
    private final Set<GenericMetadataState> informationUnits;
    private final UUID mid;

    /**
     * Arguments are stored exactly as passed, with no copy and no null check, and all three fields
     * are final.
     */
    public MissingIUMetadataRequest(byte[] rootHash, Set<GenericMetadataState> informationUnits, UUID mid) {
        super(REQUEST_ID);
        this.rootHash = rootHash;
        this.informationUnits = informationUnits;
        this.mid = mid;
    }

    public byte[] getRootHash() {
        return rootHash;
    }

    public Set<GenericMetadataState> getInformationUnits() {
        return informationUnits;
    }

    public UUID getMID() {
        return mid;
    }
}
