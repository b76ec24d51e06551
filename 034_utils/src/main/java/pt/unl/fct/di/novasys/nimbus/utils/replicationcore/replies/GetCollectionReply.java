/*
 * Reply that pairs an object identifier with a NimbusDelta holding that collection's contents,
 * sent under a fixed reply ID.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class GetCollectionReply extends ProtoReply {

    /**
     * Identifier handed to the ProtoReply constructor for every instance of this reply.
     */
    public static final short REPLY_ID = 627;

    private String objectID;
    private NimbusDelta collection;

    public GetCollectionReply(String objectID, NimbusDelta collection) {
        super(REPLY_ID);
        this.objectID = objectID;
        this.collection = collection;
    }

    public NimbusDelta getCollection() {
        return collection;
    }

    public String getObjectID() {
        return objectID;
    }
}
