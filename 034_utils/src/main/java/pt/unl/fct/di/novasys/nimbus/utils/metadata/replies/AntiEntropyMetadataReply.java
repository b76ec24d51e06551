/*
 * Reply 630 with the storage's metadata root hash as raw bytes and the set of NimbusIDs of its
 * information units; both fields are final, set in the constructor and returned by reference from
 * the getters.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.replies;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/**
 * The storage's metadata root hash and information-unit ids, answering AntiEntropyMetadataRequest.
 */
public class AntiEntropyMetadataReply extends ProtoReply {

    public static final short REPLY_ID = 630;

    private final byte[] root;
    private final Set<NimbusID> informationUnits;

    public AntiEntropyMetadataReply(byte[] root, Set<NimbusID> informationUnits) {
        super(REPLY_ID);
        this.root = root;
        this.informationUnits = informationUnits;
    }

    public byte[] getRoot() {
        return root;
    }

    public Set<NimbusID> getInformationUnits() {
        return informationUnits;
    }
}
