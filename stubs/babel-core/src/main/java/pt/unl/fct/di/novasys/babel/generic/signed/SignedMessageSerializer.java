// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.generic.signed;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.network.ISerializer;

import java.io.IOException;

/** Writes [int bodyLen][body][int sigLen][sig]; the body is what {@link #serializeBody} writes. */
public abstract class SignedMessageSerializer<T extends SignedProtoMessage> implements ISerializer<T> {

    public abstract void serializeBody(T msg, ByteBuf out) throws IOException;

    public abstract T deserializeBody(ByteBuf in) throws IOException;

    @Override
    public final void serialize(T msg, ByteBuf out) throws IOException {
        int lenIndex = out.writerIndex();
        out.writeInt(0);
        int start = out.writerIndex();
        serializeBody(msg, out);
        out.setInt(lenIndex, out.writerIndex() - start);
        byte[] sig = msg.signature;
        if (sig == null) {
            out.writeInt(0);
        } else {
            out.writeInt(sig.length);
            out.writeBytes(sig);
        }
    }

    @Override
    public final T deserialize(ByteBuf in) throws IOException {
        if (in.readableBytes() < 4)
            throw new IOException("Truncated signed message");
        int bodyLen = in.readInt();
        if (bodyLen < 0 || bodyLen > in.readableBytes())
            throw new IOException("Bad signed message body length " + bodyLen);
        byte[] body = new byte[bodyLen];
        in.getBytes(in.readerIndex(), body);
        T msg = deserializeBody(in.readSlice(bodyLen));
        if (in.readableBytes() < 4)
            throw new IOException("Truncated signed message signature");
        int sigLen = in.readInt();
        if (sigLen < 0 || sigLen > in.readableBytes())
            throw new IOException("Bad signature length " + sigLen);
        byte[] sig = new byte[sigLen];
        in.readBytes(sig);
        msg.serializedBody = body;
        msg.signature = sigLen == 0 ? null : sig;
        return msg;
    }
}
