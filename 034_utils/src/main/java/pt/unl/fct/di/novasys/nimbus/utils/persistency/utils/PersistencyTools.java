/*
 * Stateless static helpers for the storage code. String path builders all derive from
 * keyspaceFolderPath, so changing STORAGE_PATH moves the whole tree. Block arithmetic and a
 * disk-space check serve content allocation, fill blanks freed ranges with FILLER and skip steps
 * over them while scanning, and the remaining helpers copy bytes between files and Netty buffers.
 * Callers own opening, positioning and closing every RandomAccessFile handed in.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Paths and file helpers of the on-disk layout: ./storage/<keyspace>/ holds the keyspace metadata
 * file and one folder per collection, which holds its metadata, index, free index and numbered
 * content files. Content is allocated in blocks of BLOCK_SIZE bytes; freed bytes are overwritten
 * with FILLER, a byte no index record starts with.
 */
public class PersistencyTools {

    public static final String STORAGE_PATH = "./storage";

    public static final Integer BATCH_SIZE = 10;
    public static final Integer PERSISTENCY_TIMEOUT = 60000;
    public static final long INITIAL_DELAY = 60000;

    /**
     * 32768 bytes, so offsets of block starts are multiples of 32 KiB within a content file.
     */
    public static final int BLOCK_SIZE = 32768;
    public static final byte FILLER = (byte) 0xFF;

    private static final String METADATA_FILE = "metadata";
    private static final String INDEX_FILE = "index";
    private static final String FREE_INDEX_FILE = "freeindex";
    private static final String CONTENT_FILE = "content_";

    /**
     * Copies the readable bytes with an absolute getBytes, so the buffer's readerIndex is left
     * where it was and the caller can still read the same bytes.
     */
    public static byte[] extractReadableData(ByteBuf buf) throws IOException {
        byte[] data = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), data);
        return data;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; listFiles
     * returns null for a plain file, which ends the recursion there.
     */
    public static void deleteDirRecursively(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirRecursively(file);
            }
        }
        deleteFile(dir);
    }

    /**
     * The boolean result of delete is dropped, so a failed deletion passes unnoticed.
     */
    public static void deleteFile(File file) {
        file.delete();
    }

    public static String keyspaceFolderPath(String keySpaceID) {
        return STORAGE_PATH + "/" + keySpaceID;
    }

    public static String keyspaceMetadataPath(String keySpaceID) {
        return keyspaceFolderPath(keySpaceID) + "/" + METADATA_FILE;
    }

    public static String collectionFolderPath(String keySpaceID, String collectionID) {
        return keyspaceFolderPath(keySpaceID) + "/" + collectionID;
    }

    public static String collectionMetadataPath(String keySpaceID, String collectionID) {
        return collectionFolderPath(keySpaceID, collectionID) + "/" + METADATA_FILE;
    }

    public static String collectionIndexPath(String keySpaceID, String collectionID) {
        return collectionFolderPath(keySpaceID, collectionID) + "/" + INDEX_FILE;
    }

    public static String collectionFreeIndexPath(String keySpaceID, String collectionID) {
        return collectionFolderPath(keySpaceID, collectionID) + "/" + FREE_INDEX_FILE;
    }

    /**
     * The index is appended as a decimal number, e.g. fileIdx 3 gives .../content_3.
     */
    public static String collectionFileContentPath(String keySpaceID, String collectionID, int fileIdx) {
        return collectionFolderPath(keySpaceID, collectionID) + "/" + CONTENT_FILE + fileIdx;
    }

    /**
     * False when the folder already exists or cannot be made.
     */
    public static boolean createCollectionDir(String keySpaceID, String collectionID) {
        File dir = new File(collectionFolderPath(keySpaceID, collectionID));
        if (dir.exists())
            return false;
        return dir.mkdirs();
    }

    public static void fill(RandomAccessFile file, int offset, int length) throws IOException {
        // The whole run is built in memory at once, so length bytes are allocated per call.
        byte[] filler = new byte[length];
        Arrays.fill(filler, FILLER);
        file.seek(offset);
        file.write(filler);
    }

    /**
     * Note the argument order differs from fill: block count first, then byte offset; 2 blocks
     * blank 65536 bytes.
     */
    public static void fillBlock(RandomAccessFile file, int nBlocks, int offset) throws IOException {
        fill(file, offset, nBlocks * BLOCK_SIZE);
    }

    /**
     * Rounds up to whole blocks and never returns less than one: size 0 gives max(1, 0) = 1, size
     * 32769 gives (32769 + 32767) / 32768 = 2.
     */
    public static int calculateNBlocks(int size) {
        return Math.max(1, (size + BLOCK_SIZE - 1) / BLOCK_SIZE);
    }

    /**
     * Before the storage folder exists, the current directory's volume is checked instead; the
     * long cast keeps nBlocks * BLOCK_SIZE from overflowing int once nBlocks exceeds 65535.
     */
    public static boolean hasFreeSpace(int nBlocks) {
        File root = new File(STORAGE_PATH);
        if (!root.exists())
            root = new File(".");
        return root.getUsableSpace() >= (long) nBlocks * BLOCK_SIZE;
    }

    /**
     * Moves the file pointer past a run of FILLER bytes left by fill.
     */
    public static void skip(RandomAccessFile file) throws IOException {
        long pos = file.getFilePointer();
        long length = file.length();
        file.seek(pos);
        // Stops at end of file or at the first byte that is not FILLER; readByte has already moved
        // past that byte, so the final seek rewinds onto it.
        while (pos < length && file.readByte() == FILLER) {
            pos++;
        }
        file.seek(pos);
    }

    /**
     * readFully throws EOFException when fewer than size bytes remain after offset; the returned
     * buffer wraps the freshly read array.
     */
    public static ByteBuf readCRDT(RandomAccessFile file, int offset, int size) throws IOException {
        byte[] data = new byte[size];
        file.seek(offset);
        file.readFully(data);
        return Unpooled.wrappedBuffer(data);
    }
}
