/*
 * Describes one free region of a data file with four values: a file index, the byte offset where
 * the region starts, the offset of this pointer's own 16-byte entry in the free index, and a
 * length in 32768-byte blocks. Pointers are written as four ints in the order fileIdx, pointed
 * offset, free-index offset, nBlocks, either one at a time or as a list with a count in front. The
 * deserializers read that order and pass the values to the constructor, whose parameters come in a
 * different order.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.structures;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;

public class FreePointer extends Pointer {

    /**
     * Four ints of 4 bytes each, so every serialized pointer takes 16 bytes.
     */
    public static int BYTE_SIZE = 4 * Integer.BYTES;

    public FreePointer(int fileIdx, int freeIndexOffset, int pointerOffset, int nBlocks) {
        super(fileIdx, freeIndexOffset, pointerOffset, nBlocks);
    }

    public int getFreeIndexOffset() {
        return super.indexingOffset;
    }

    /**
     * Exclusive end of this pointer's own entry in the free index: an entry at offset 4 ends at 4
     * + 16 = 20.
     */
    public int getFreeIndexEndOffset() {
        return this.getFreeIndexOffset() + this.getPointerSize();
    }

    public void setFreeIndexOffset(int offset) {
        super.indexingOffset = offset;
    }

    public int getPointedOffset() {
        return super.pointingOffset;
    }

    /**
     * Exclusive end of the free region: a region starting at 65536 with 2 blocks ends at 65536 + 2
     * * 32768 = 131072.
     */
    public int getEndingPointedOffset() {
        return super.pointingOffset + this.nBlocks * 32768;
    }

    public int getPointerSize() {
        return BYTE_SIZE;
    }

    public int getBlockSize() {
        return this.nBlocks * 32768;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("(fID: " + super.fileIdx + " , pOffset:" + super.pointingOffset + ", pEOffset: " + this.getEndingPointedOffset() + ", nBlocks:" + this.nBlocks +
                ", fiOff: " + this.getFreeIndexOffset() + ", fiEOff: " + this.getFreeIndexEndOffset() + ", iSize: " + this.getPointerSize() + ")\n");
        return builder.toString();
    }

    @Override
    public byte[] serialize() {
        byte[] buf = new byte[this.getPointerSize()];
        // wrappedBuffer starts with its writer index at the end of the array, so it is reset to 0;
        // the writes then land in buf from the first byte instead of running past its end.
        ByteBuf out = Unpooled.wrappedBuffer(buf);

        out.writerIndex(0);
        out.writeInt(this.fileIdx);
        out.writeInt(this.pointingOffset);
        out.writeInt(this.indexingOffset);
        out.writeInt(this.nBlocks);
        return buf;
    }

    public void serialize(DataOutput out) throws IOException {
        out.writeInt(this.fileIdx);
        out.writeInt(this.pointingOffset);
        out.writeInt(this.indexingOffset);
        out.writeInt(this.nBlocks);
    }

    public static void serialize(DataOutput out, Collection<FreePointer> pPointers) throws IOException {
        out.writeInt(pPointers.size());
        for (FreePointer pPointer : pPointers) {
            pPointer.serialize(out);
        }
    }

    /**
     * Output is a 4-byte count followed by 16 bytes per pointer; the initial capacity leaves out
     * the count, and the heap buffer grows to fit it.
     */
    public static byte[] serialize(Collection<FreePointer> pPointers) throws IOException {
        ByteBuf out = Unpooled.buffer(FreePointer.BYTE_SIZE * pPointers.size());
        out.writeInt(pPointers.size());
        for (FreePointer pPointer : pPointers) {
            out.writeInt(pPointer.fileIdx);
            out.writeInt(pPointer.pointingOffset);
            out.writeInt(pPointer.indexingOffset);
            out.writeInt(pPointer.nBlocks);
        }

        return PersistencyTools.extractReadableData(out);
    }

    /**
     * Reads the pointed offset second, as serialize writes it, and passes it as the constructor's
     * third argument.
     */
    public static FreePointer deserialize(ByteBuf in) throws IOException {
        int fileIdx = in.readInt();
        int pointerOffset = in.readInt();
        int freeIndexOffset = in.readInt();
        int nBlocks = in.readInt();
        return new FreePointer(fileIdx, freeIndexOffset, pointerOffset, nBlocks);
    }

    public static FreePointer deserialize(DataInput in) throws IOException {
        int fileIdx = in.readInt();
        int pointerOffset = in.readInt();
        int freeIndexOffset = in.readInt();
        int nBlocks = in.readInt();
        return new FreePointer(fileIdx, freeIndexOffset, pointerOffset, nBlocks);
    }
}
