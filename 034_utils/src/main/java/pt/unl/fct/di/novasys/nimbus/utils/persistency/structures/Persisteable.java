/*
 * Lets a type write its state to a DataOutput, with helpers that frame a block of bytes as a
 * 4-byte length followed by the bytes and read such a frame back into a netty buffer.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.structures;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;

public interface Persisteable {

    void persist(DataOutput out) throws IOException;

    /**
     * outBuf is cleared after its bytes are written, so the same buffer can be reused for the next
     * frame.
     */
    default void write(DataOutput out, ByteBuf outBuf, byte[] buf) throws IOException {
        buf = PersistencyTools.extractReadableData(outBuf);
        out.writeInt(buf.length);
        out.write(buf);
        outBuf.clear();
    }

    static ByteBuf read(DataInput in) throws IOException {
        int size = in.readInt();
        byte[] buf = new byte[size];
        ByteBuf inBuf = Unpooled.wrappedBuffer(buf);
        in.readFully(inBuf.array());
        inBuf.readerIndex(0);
        inBuf.writerIndex(size);
        return inBuf;
    }
}
