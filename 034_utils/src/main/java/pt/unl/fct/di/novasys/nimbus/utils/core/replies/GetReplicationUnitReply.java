/*
 * Carries, under reply id 641, a replica id and a map from collection id to that collection's
 * NimbusDelta. One constructor takes a ready map for a whole keyspace, the other wraps a single
 * collection into a new one-entry HashMap.
 */
package pt.unl.fct.di.novasys.nimbus.utils.core.replies;

import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

/**
 * State of a keyspace (every collection) or of one collection, answering
 * GetReplicationUnitRequest.
 */
public class GetReplicationUnitReply extends ProtoReply {

    public static final short REPLY_ID = 641;

    private NimbusID nimbusID;
    private Map<String, NimbusDelta> collections;

    /**
     * Keeps the caller's map object itself, not a copy, so later changes to that map show in
     * getCollections.
     */
    public GetReplicationUnitReply(NimbusID nimbusID, Map<String, NimbusDelta> collections) {
        super(REPLY_ID);
        this.nimbusID = nimbusID;
        this.collections = collections;
    }

    public GetReplicationUnitReply(NimbusID nimbusID, String collectionID, NimbusDelta collection) {
        super(REPLY_ID);
        this.nimbusID = nimbusID;
        this.collections = new HashMap<>();
        this.collections.put(collectionID, collection);
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public Map<String, NimbusDelta> getCollections() {
        return collections;
    }
}
