/*
 * Reply carrying a NimbusID and a map from string keys to NimbusDelta values, under a fixed reply
 * ID.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies;

import java.util.Map;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class RemoteStateReply extends ProtoReply {

    public static final short REPLY_ID = 622;

    private NimbusID nimbusID;
    private Map<String, NimbusDelta> collections;

    /**
     * The map is stored as given and not copied here, so later changes by the caller show through
     * getCollections.
     */
    public RemoteStateReply(NimbusID nimbusID, Map<String, NimbusDelta> collections) {
        super(REPLY_ID);
        this.nimbusID = nimbusID;
        this.collections = collections;
    }

    public Map<String, NimbusDelta> getCollections() {
        return collections;
    }
    public NimbusID getNimbusID() { return nimbusID; }
}
