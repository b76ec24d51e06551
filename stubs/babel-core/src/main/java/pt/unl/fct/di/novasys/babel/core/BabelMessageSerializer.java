// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.core;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.internal.BabelMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Wire format of a BabelMessage: [short sourceProto][short destProto][short msgId][body by the msgId's serializer]. */
public class BabelMessageSerializer implements ISerializer<BabelMessage> {

    private final Map<Short, ISerializer<? extends ProtoMessage>> serializers;

    public BabelMessageSerializer(Map<Short, ISerializer<? extends ProtoMessage>> serializers) {
        this.serializers = new ConcurrentHashMap<>(serializers);
    }

    public void registerProtoSerializer(short msgId, ISerializer<? extends ProtoMessage> serializer) {
        serializers.put(msgId, serializer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void serialize(BabelMessage msg, ByteBuf out) throws IOException {
        ProtoMessage m = msg.getMessage();
        ISerializer<ProtoMessage> s = (ISerializer<ProtoMessage>) serializers.get(m.getId());
        if (s == null)
            throw new IOException("No serializer registered for message id " + m.getId());
        out.writeShort(msg.getSourceProto());
        out.writeShort(msg.getDestProto());
        out.writeShort(m.getId());
        s.serialize(m, out);
    }

    @Override
    public BabelMessage deserialize(ByteBuf in) throws IOException {
        if (in.readableBytes() < 6)
            throw new IOException("Truncated Babel message");
        short source = in.readShort();
        short dest = in.readShort();
        short id = in.readShort();
        ISerializer<? extends ProtoMessage> s = serializers.get(id);
        if (s == null)
            throw new IOException("No serializer registered for message id " + id);
        ProtoMessage m = s.deserialize(in);
        return new BabelMessage(m, source, dest);
    }
}
