/*
 * Describes one stored object and converts that description to and from a fixed-layout index
 * record. The key is serialized once at construction, so the record size stays fixed while
 * offsets, sizes and child counts change through the setters. serialize and deserialize handle one
 * record in the same field order; the collection form concatenates records that
 * deserializePointers reads back given their count.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.structures;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;

/**
 * Index record of one stored object: its key, the content file, the offset and size of its content
 * inside nBlocks blocks, where the record sits in the index, and, for a recursive CRDT, the number
 * of child pointers its content lists. A record is the length-prefixed key followed by six ints, so
 * its size is fixed for a given object.
 */
public class PersistentPointer extends Pointer {

    private final CRDTTypeKeyPair objectID;
    /**
     * Key bytes cached at construction; the key never changes, so getIndexSize can rely on this
     * length.
     */
    private final byte[] serializedKey;
    private int pointsToN;
    private int contentSize;

    public PersistentPointer(CRDTTypeKeyPair objectID, int fileIdx, int pointsToN, int contentOffset,
                             int contentSize, int indexOffset, int nBlocks) {
        // The super call reorders arguments into Pointer's order of fileIdx, indexing offset,
        // pointing offset, nBlocks; swapping the two offsets here would mix up index and content
        // positions.
        super(fileIdx, indexOffset, contentOffset, nBlocks);
        this.objectID = objectID;
        this.serializedKey = serializeKey(objectID);
        this.pointsToN = pointsToN;
        this.contentSize = contentSize;
    }

    /**
     * Serializes the key into a temporary buffer; an IOException becomes an
     * IllegalArgumentException, and the finally releases the buffer only after the bytes have been
     * extracted.
     */
    private static byte[] serializeKey(CRDTTypeKeyPair objectID) {
        ByteBuf buf = Unpooled.buffer();
        try {
            objectID.serialize(buf);
            return PersistencyTools.extractReadableData(buf);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        } finally {
            buf.release();
        }
    }

    public CRDTTypeKeyPair getObjectID() {
        return objectID;
    }

    public int getIndexOffset() {
        return indexingOffset;
    }

    public void setIndexOffset(int offset) {
        this.indexingOffset = offset;
    }

    /**
     * Length prefix plus key bytes plus six ints; a 20-byte key gives 4 + 20 + 24 = 48 bytes,
     * matching what write emits.
     */
    public int getIndexSize() {
        return Integer.BYTES + serializedKey.length + 6 * Integer.BYTES;
    }

    public int getContentOffset() {
        return pointingOffset;
    }

    public void setContentOffset(int offset) {
        this.pointingOffset = offset;
    }

    public int getContentSize() {
        return contentSize;
    }

    public void setContentSize(int size) {
        this.contentSize = size;
    }

    public void incContentSize(int size) {
        this.contentSize += size;
    }

    /**
     * Offset 100 with size 30 gives 130, the first byte after the content.
     */
    public int getContentEndOffset() {
        return pointingOffset + contentSize;
    }

    public int getPointsToN() {
        return pointsToN;
    }

    public void setPointsToN(int n) {
        this.pointsToN = n;
    }

    public void incPointsToN() {
        this.pointsToN++;
    }

    public void decPointsToN() {
        this.pointsToN--;
    }

    /**
     * Counts at or below zero read as a plain object pointer.
     */
    public boolean isPointerOfPointers() {
        return pointsToN > 0;
    }

    /**
     * Whether size more bytes fit in the allocated blocks after the current content.
     */
    public boolean hasSpaceInBlocks(int size) {
        // With nBlocks 2 the capacity is two blocks of BLOCK_SIZE bytes; size fits when the
        // current content plus it stays within that.
        return contentSize + size <= nBlocks * PersistencyTools.BLOCK_SIZE;
    }

    @Override
    public byte[] serialize() {
        // The buffer is sized for exactly one record, and the bytes are copied into an array
        // before release so the result stays valid afterwards.
        ByteBuf out = Unpooled.buffer(getIndexSize());
        write(out);
        byte[] data = new byte[out.readableBytes()];
        out.readBytes(data);
        out.release();
        return data;
    }

    /**
     * Field order here must match deserialize exactly; changing either side alone would misread
     * every stored record.
     */
    private void write(ByteBuf out) {
        out.writeInt(serializedKey.length);
        out.writeBytes(serializedKey);
        out.writeInt(fileIdx);
        out.writeInt(pointsToN);
        out.writeInt(pointingOffset);
        out.writeInt(contentSize);
        out.writeInt(indexingOffset);
        out.writeInt(nBlocks);
    }

    public void serialize(DataOutput out) throws IOException {
        out.write(serialize());
    }

    public void serialize(RandomAccessFile out) throws IOException {
        out.write(serialize());
    }

    /**
     * Records are concatenated with no count or separator, so a reader must know how many follow,
     * as deserializePointers does.
     */
    public static byte[] serialize(Collection<PersistentPointer> pointers) {
        ByteBuf out = Unpooled.buffer();
        for (PersistentPointer pointer : pointers) {
            pointer.write(out);
        }
        byte[] data = new byte[out.readableBytes()];
        out.readBytes(data);
        out.release();
        return data;
    }

    /**
     * Reads the key length, key bytes and six ints in write's order, then rebuilds the pointer;
     * the constructor serializes the key again from the decoded id.
     */
    public static PersistentPointer deserialize(DataInput in) throws IOException {
        int keySize = in.readInt();
        byte[] key = new byte[keySize];
        in.readFully(key);
        CRDTTypeKeyPair objectID = CRDTTypeKeyPair.serializer.deserialize(Unpooled.wrappedBuffer(key));
        int fileIdx = in.readInt();
        int pointsToN = in.readInt();
        int contentOffset = in.readInt();
        int contentSize = in.readInt();
        int indexOffset = in.readInt();
        int nBlocks = in.readInt();
        return new PersistentPointer(objectID, fileIdx, pointsToN, contentOffset, contentSize, indexOffset, nBlocks);
    }

    public static PersistentPointer deserialize(RandomAccessFile in) throws IOException {
        return deserialize((DataInput) in);
    }

    /**
     * Reads n consecutive records from the file's current position; a file that ends early makes
     * the reads throw an IOException.
     */
    public static List<PersistentPointer> deserializePointers(RandomAccessFile in, int n) throws IOException {
        List<PersistentPointer> pointers = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            pointers.add(deserialize(in));
        }
        return pointers;
    }

    @Override
    public String toString() {
        return "(" + objectID + ", fID: " + fileIdx + ", cOff: " + pointingOffset + ", cSize: " + contentSize
                + ", iOff: " + indexingOffset + ", nBlocks: " + nBlocks + ", pointsTo: " + pointsToN + ")";
    }
}
