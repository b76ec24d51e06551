/*
 * Announces a list of server hosts as message 404. The serializer writes an int count followed by
 * each host through Host.serializer, and deserialize reads them back in the same order. A count
 * that is negative or larger than the remaining bytes fails with an IOException before any list is
 * allocated.
 */
package pt.unl.fct.di.novasys.babel.adapters.arboreal.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Sent by the Arboreal server to announce the current list of server hosts.
 */
public class ReconfigurationMessage extends ProtoMessage {
    public static final short ID = 404;

    private final List<Host> hosts;

    public ReconfigurationMessage(List<Host> hosts) {
        super(ID);
        this.hosts = hosts;
    }

    public List<Host> getHosts() {
        return hosts;
    }

    public static ISerializer<? extends ProtoMessage> serializer = new ISerializer<ReconfigurationMessage>() {
        @Override
        public void serialize(ReconfigurationMessage msg, ByteBuf out) throws IOException {
            out.writeInt(msg.hosts.size());
            for (Host h : msg.hosts)
                Host.serializer.serialize(h, out);
        }

        @Override
        public ReconfigurationMessage deserialize(ByteBuf in) throws IOException {
            int size = in.readInt();
            // Bounding the count by the readable bytes keeps a corrupt value from sizing a huge
            // ArrayList; hosts still short of bytes fail inside Host.serializer.
            if (size < 0 || size > in.readableBytes())
                throw new IOException("Invalid host count: " + size);
            List<Host> hosts = new ArrayList<>(size);
            for (int i = 0; i < size; i++)
                hosts.add(Host.serializer.deserialize(in));
            return new ReconfigurationMessage(hosts);
        }
    };
}
