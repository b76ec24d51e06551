/*
 * Reply to a state request. It carries the requested NimbusID and a map from collection ID strings
 * to NimbusDelta. On the wire come the ID, an int count, and then that many pairs of a UTF-8 key
 * and a serialized delta. The reader trusts the count only after checking it is non-negative.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class RemoteStateResultMessage extends ProtoMessage {

    public static final short MSG_CODE = 6405;

    private NimbusID nimbusID;
    private Map<String, NimbusDelta> collections;

    public RemoteStateResultMessage(NimbusID nimbusID, Map<String, NimbusDelta> collections) {
        super(MSG_CODE);

        this.nimbusID = nimbusID;
        this.collections = collections;
    }

    public Map<String, NimbusDelta> getCollections() { return collections; }

    public NimbusID getNimbusID() { return nimbusID; }

    public static final ISerializer<RemoteStateResultMessage> serializer = new ISerializer<RemoteStateResultMessage>() {
        @Override
        public void serialize(RemoteStateResultMessage msg, ByteBuf out) throws IOException {
            NimbusID.serializer.serialize(msg.nimbusID, out);
            // The count is written from the map size before the entries, and the reader's loop
            // runs exactly that many times.
            out.writeInt(msg.collections.size());
            for(Map.Entry<String, NimbusDelta> pair : msg.collections.entrySet()) {
                String collectionID = pair.getKey();
                NimbusDelta collection = pair.getValue();

                Utils.encodeUTF8(collectionID, out);
                NimbusDelta.serializer.serialize(collection, out);
            }
        }

        @Override
        public RemoteStateResultMessage deserialize(ByteBuf in) throws IOException {
            NimbusID nimbusID = NimbusID.serializer.deserialize(in);
            int size = in.readInt();
            // A negative count can only come from bad input, so it fails with IOException rather
            // than looping zero times.
            if(size < 0)
                throw new IOException("Invalid number of collections: " + size);
            // The initial capacity is capped by the bytes left. For example, a count of 1,000,000
            // with 200 readable bytes sizes the table for 200, not for the count.
            Map<String, NimbusDelta> collections = new HashMap<>(Math.min(size, in.readableBytes()));
            for(int i=0; i<size; i++) {
                String collectionID = Utils.decodeUTF8(in);
                NimbusDelta delta = NimbusDelta.serializer.deserialize(in);
                // If a key repeats on the wire, the later delta replaces the earlier one.
                collections.put(collectionID, delta);
            }
            return new RemoteStateResultMessage(nimbusID, collections);
        }
    };
}
