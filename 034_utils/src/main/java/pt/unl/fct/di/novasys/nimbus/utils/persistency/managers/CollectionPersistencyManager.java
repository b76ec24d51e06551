/*
 * Stores the CRDT objects of one collection on disk, across numbered content files, an index file
 * of object pointers and a free index of reusable block ranges. It keeps in-memory mirrors of all
 * three, which the constructor loads. A flat object is serialized into whole blocks, while a
 * DOORMAP is stored as a block holding the serialized pointers of its children, each keyed by an
 * ID composed from the map's ID and its own key. Reads, updates and deletes recurse through those
 * pointer blocks, and changes to a child's pointer are copied into its parent's block. Every write
 * goes through writeInAvailableSpace, which reuses the smallest free range that fits or appends to
 * a content file; freed ranges are queued by block count, and the align methods compact the index
 * files or rebuild all storage.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.managers;

import static pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils.isCompositeID;
import static pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools.collectionFileContentPath;
import static pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools.collectionFreeIndexPath;
import static pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools.collectionIndexPath;
import static pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools.collectionMetadataPath;
import static pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools.deleteFile;
import static pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools.fill;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNonExistentException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.DiskFullException;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.FreePointer;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentCollection;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentPointer;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.BufWriteResult;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;

/**
 * One instance owns the index and free-index handles of a single keyspace and collection for its
 * lifetime, and its maps must stay in step with what those files hold.
 */
class CollectionPersistencyManager {

    private static final Logger logger = LogManager.getLogger(CollectionPersistencyManager.class);

    /**
     * Together with collectionID, selects the paths of every file this instance opens.
     */
    private String keySpaceID;
    private String collectionID;
    /**
     * Owner replica given to each DeltaOORMap rebuilt by scan.
     */
    private ReplicaID replicaID;

    /**
     * Maps content file index to the number of objects in it, mirroring each file's int header.
     * createFile takes the key after the highest one in use.
     */
    private SortedMap<Integer, Integer> fileIDs;
    /**
     * Every persisted object, top-level and composite child alike, mapped to its current pointer;
     * the index header stores its size.
     */
    private Map<CRDTTypeKeyPair, PersistentPointer> objectIDs;
    /**
     * Free ranges bucketed by block count, each bucket first-in first-out; kept sorted so
     * getFreePointer can find the smallest bucket that fits.
     */
    private SortedMap<Integer, Queue<FreePointer>> freePointers;
    /**
     * Total of queued free pointers across all buckets, written as the free index's int header.
     */
    private int freePointersSize;

    /**
     * Int object count, then pointer records, each at its pointer's indexOffset.
     */
    private RandomAccessFile index;
    /**
     * Int count of free pointers, then FreePointer records, each at its freeIndexOffset.
     */
    private RandomAccessFile freeIndex;

    /**
     * State is loaded from disk here, so a failure to read the index files surfaces from the
     * constructor as UncheckedIOException.
     */
    public CollectionPersistencyManager(ReplicaID replicaID, String keySpaceID, String collectionID) {
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.replicaID = replicaID;

        this.fileIDs = new TreeMap<>();
        this.objectIDs = new HashMap<>();
        this.freePointers = new TreeMap<>();
        this.freePointersSize = 0;

        initialize();
    }

    public String getCollectionID() {
        return this.collectionID;
    }

    public String getKeySpaceID() {
        return this.keySpaceID;
    }

    /**
     * A second create for an ID already present leaves the stored object unchanged; update is the
     * way to replace it.
     */
    public void create(CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) throws DiskFullException, IOException {
        if (objectIDs.containsKey(objectID)) {
            return;        //Does not allow duplicates
        }
        write(objectID, crdt);
    }

    /**
     * Returns null for unknown IDs; a map comes back rebuilt from its children by scan.
     */
    public DeltaCausalCRDT read(CRDTTypeKeyPair objectID) throws IOException {
        PersistentPointer pointer = objectIDs.get(objectID);
        if (pointer == null) {
            return null;
        }
        DeltaCausalCRDT crdt = scan(pointer);
        return crdt;
    }

    /**
     * Combines the collection metadata with every top-level object; composite children are skipped
     * because each is already inside the map returned for its ancestor.
     */
    public PersistentCollection readAll() throws IOException {
        try {
            RandomAccessFile metadata = new RandomAccessFile(collectionMetadataPath(keySpaceID, collectionID), "rw");
            metadata.seek(0);
            PersistentCollection collection = PersistentCollection.unpersist(metadata);
            metadata.close();
            CRDTTypeKeyPair key;
            for (Iterator<CRDTTypeKeyPair> itPointers = objectIDs.keySet().iterator(); itPointers.hasNext();) {
                key = itPointers.next();
                if(!isCompositeID(key)) {
                    collection.putCRDT(key, read(key));
                }
            }
            return collection;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Unlike update, a missing ID raises CRDTNonExistentException. A map's children are erased
     * with it, and a deleted child is also removed from its parent's pointer block.
     */
    public void delete(CRDTTypeKeyPair objectID) throws IOException {
        PersistentPointer pointer = objectIDs.get(objectID);
        if (pointer == null) {
            throw new CRDTNonExistentException(objectID.toString());
        }
        erase(false, pointer);
    }

    /**
     * Unknown IDs are ignored silently; the object keeps its index record offset whatever its new
     * size.
     */
    public void update(CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) throws DiskFullException, IOException {
        PersistentPointer pointer = objectIDs.get(objectID);
        if (pointer == null) {
            return;
        }
        rewrite(pointer, crdt, false);
    }

    /**
     * Replaces an object's stored content and returns its new pointer, keeping the same index
     * offset. rewritingRecursive is true when the caller rewrites the parent's block itself, so
     * this call must not patch the ancestor too.
     */
    private PersistentPointer rewrite(PersistentPointer pointer, DeltaCausalCRDT crdt, boolean rewritingRecursive) throws IOException {

        if (pointer.isPointerOfPointers()) {
            if (crdt.getType() != CRDTsTypes.DOORMAP) {
                throw new IOException("CRDT type is not supported!");
            }

            // Current children as stored on disk, keyed by composed ID.
            Map<CRDTTypeKeyPair, PersistentPointer> pointers = getPointersOfPointer(pointer);

            Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> it = ((DeltaOORMap) crdt).iterator();
            List<PersistentPointer> newPointers = new LinkedList<>();
            while (it.hasNext()) {
                Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = it.next();
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT value = pair.getValue();
                CRDTTypeKeyPair composedKey = NimbusUtils.composeKey(pointer.getObjectID(), key);
                PersistentPointer newPointer = null;
                // Removing each match here leaves, after the loop, only the children absent from
                // the new map.
                PersistentPointer oldPointer = pointers.remove(composedKey);
                if (oldPointer == null) {
                    newPointer = write(composedKey, value);
                } else {
                    // Passing true stops the child from patching this map, whose block is
                    // rewritten in full below.
                    newPointer = rewrite(oldPointer, value, true);
                }
                newPointers.add(newPointer);
            }
            // Children missing from the new map are freed along with their content and index records.
            for (PersistentPointer removed : pointers.values()) {
                erase(true, removed);
            }
            // Rewrites the map's block from newPointers in one go and sets its child count to
            // their number.
            return writePointersCollection(pointer, newPointers);
        }

        ByteBuf buf = Unpooled.buffer();

        crdt.serialize(buf);
        // Only the serialized bytes are kept, and their length decides whether the old blocks
        // still suffice.
        byte buffer[] = PersistencyTools.extractReadableData(buf);

        PersistentPointer newPointer;
        // Example: if the old object had 2 blocks and the new bytes need 3, the content moves to
        // new space; if they still fit in 2, it is overwritten in place and the block count kept.
        if (!pointer.hasSpaceInBlocks(buffer.length)) {
            BufWriteResult bufWR = writeInAvailableSpace(buffer.length, buffer);

            // New location but the same indexOffset, so the index record is updated in place.
            newPointer = new PersistentPointer(pointer.getObjectID(), bufWR.getFileID(), 0,
                    bufWR.getOffset(), buffer.length, pointer.getIndexOffset(), bufWR.getNBlocks());

            // Freed only after the new copy is written; this returns the old range to the free
            // queues and lowers the old file's object count.
            freeContent(pointer);
        } else {
            // Bytes of the old content past the new length stay in the blocks; contentSize bounds
            // later reads.
            RandomAccessFile file = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, pointer.getFileIdx()), "rw");
            file.seek(pointer.getContentOffset());
            file.write(buffer);

            newPointer = new PersistentPointer(pointer.getObjectID(), pointer.getFileIdx(), 0,
                    pointer.getContentOffset(), buffer.length, pointer.getIndexOffset(), pointer.getNBlocks());

            file.close();
        }
        // Both the in-memory map and the index record at the unchanged offset get the new pointer.
        objectIDs.put(newPointer.getObjectID(), newPointer);
        index.seek(newPointer.getIndexOffset());
        index.write(newPointer.serialize());

        // A direct update of a child must also fix the copy of its pointer kept in the parent's
        // block, or scan would follow the old location.
        if (isCompositeID(pointer.getObjectID()) && !rewritingRecursive) {
            //Has ancestors
            CRDTTypeKeyPair anscestorID = NimbusUtils.extractAncestorID(pointer.getObjectID());

            PersistentPointer ancestorPointer = objectIDs.get(anscestorID);
            // Freshly deserialized copies; editing myPointer changes only this map until it is
            // written back below.
            Map<CRDTTypeKeyPair, PersistentPointer> ancestorPointers = getPointersOfPointer(ancestorPointer);

            //Replace myself's pointer
            PersistentPointer myPointer = ancestorPointers.get(pointer.getObjectID());
            myPointer.setFileIdx(newPointer.getFileIdx());
            myPointer.setContentOffset(newPointer.getContentOffset());
            myPointer.setContentSize(newPointer.getContentSize());
            myPointer.setNBlocks(newPointer.getNBlocks());

            // rewrite=true replaces the whole block, so the child count is set to the map's size.
            writeAncestors(ancestorPointer.getObjectID(), PersistentPointer.serialize(ancestorPointers.values()),
                    ancestorPointers.size(), true);
        }
        return newPointer;
    }

    /**
     * Write to any opened file available.
     * @param objectID Represents the Object ID
     * @param crdt CRDT to be written into the Collection File
     * @throws IOException
     */
    private PersistentPointer write(CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) throws IOException {
        //Collection pointers are only objects that have pointers pointing to them 
        //and that do not belong to a collection
        if (!isCompositeID(objectID)) {
            //Write the CRDT into an available file
            return createPointerFromCDRT(objectID, crdt);
        }

        //Has ancestors
        CRDTTypeKeyPair anscestorID = NimbusUtils.extractAncestorID(objectID);
        // A child can only be added under an ancestor already in objectIDs.
        PersistentPointer ancestorPointer = objectIDs.get(anscestorID);
        if (ancestorPointer == null) {
            throw new IOException("Ancestor doesn't exist");
        }

        // The child's content and index record are written first, so its final location is known
        // before it is appended to the parent.
        PersistentPointer newPointer = createPointerFromCDRT(objectID, crdt);

        byte[] pPointerBuffer = newPointer.serialize();
        // Appends one pointer record to the ancestor's block and raises its child count by one;
        // the returned object is the ancestor's live pointer from objectIDs.
        PersistentPointer updatedAncestor = writeAncestors(anscestorID, pPointerBuffer, 1, false);
        if (isCompositeID(anscestorID)) {
            // The outer map keeps its own copy of the ancestor's pointer, which must follow it.
            CRDTTypeKeyPair outerID = NimbusUtils.extractAncestorID(anscestorID);
            Map<CRDTTypeKeyPair, PersistentPointer> outerPointers = getPointersOfPointer(objectIDs.get(outerID));
            outerPointers.put(anscestorID, updatedAncestor);
            // Rewritten in full because the ancestor's pointer now has a different count, size or
            // location.
            writeAncestors(outerID, PersistentPointer.serialize(outerPointers.values()), outerPointers.size(), true);
        }

        return newPointer;
    }

    /**
     * Rebuilds an object from its pointer: a flat one is deserialized by the type in its ID; a
     * map's block is read as pointsToN pointer records, each scanned recursively and stored under
     * its key decomposed back from the composed ID.
     */
    private DeltaCausalCRDT scan(PersistentPointer pointer) throws IOException {
        RandomAccessFile file = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, pointer.getFileIdx()), "r");
        if (!pointer.isPointerOfPointers()) {
            ByteBuf buf = PersistencyTools.readCRDT(file, pointer.getContentOffset(), pointer.getContentSize());
            DeltaCausalCRDT crdt = (DeltaCausalCRDT) GenericCRDT.deserializeDataType(pointer.getObjectID().getType(), buf);
            // The buffer from readCRDT is released once the object is deserialized.
            buf.release();
            file.close();
            return crdt;
        }
        DeltaOORMap crdtMap = new DeltaOORMap(replicaID);
        int contentOffset = pointer.getContentOffset();
        file.seek(contentOffset);
        // Reads exactly pointsToN records starting at the block's first byte, all before any
        // recursion.
        List<PersistentPointer> pointers = PersistentPointer.deserializePointers(file, pointer.getPointsToN());
        Map<CRDTTypeKeyPair, DeltaCausalCRDT> map = new HashMap<>();
        for(PersistentPointer pointerCRDT : pointers){
            DeltaCausalCRDT crdt = scan(pointerCRDT);
            CRDTTypeKeyPair key = NimbusUtils.decomposeKey(pointerCRDT.getObjectID());
            map.put(key, crdt);
        }
        crdtMap.putAll(map, true);
        file.close();
        return crdtMap;
    }

    /**
     * Frees an object and, for a map, all its descendants depth-first. erasingAncestor is true for
     * children whose parent is itself being erased or rewritten, so they skip editing that
     * parent's block.
     */
    private void erase(boolean erasingAncestor, PersistentPointer pointer) throws IOException {
        //Delete Content
        if (pointer.isPointerOfPointers()) {
            // Opened only to read the child records; each child frees its own content.
            RandomAccessFile file = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, pointer.getFileIdx()), "r");

            int contentOffset = pointer.getContentOffset();
            int numPointsTo = pointer.getPointsToN();
            file.seek(contentOffset);

            //Erase every child recursively
            for (int i = 0; i < numPointsTo; i++) {
                // Child pointers are read from the parent's block, not from objectIDs, and erased
                // with erasingAncestor set.
                PersistentPointer p = PersistentPointer.deserialize(file);
                erase(true, p);
            }
            file.close();
        }

        //Delete from Ancestor, if it has an ancestor
        if (isCompositeID(pointer.getObjectID()) && !erasingAncestor) {
            // Done before freeing, so the parent no longer lists a pointer to freed blocks.
            removeFromAncestor(pointer.getObjectID());
        }

        //Free from content and index
        freeContent(pointer);
        // Content goes first, then the index record; freeFromIndex also drops the pointer from
        // objectIDs.
        freeFromIndex(pointer);
    }

    /**
     * Zero-fills the pointer's index record in place rather than compacting the file; alignIndexes
     * later rewrites the index without those holes.
     */
    private void freeFromIndex(PersistentPointer pointerToFree) throws IOException {
        int indexOffset = pointerToFree.getIndexOffset();
        int indexSize = pointerToFree.getIndexSize();

        fill(index, indexOffset, indexSize);
        objectIDs.remove(pointerToFree.getObjectID());

        //Update objectSize
        index.seek(0);
        // The header tracks objectIDs.size(), which includes composite children.
        index.writeInt((int) objectIDs.size());
    }

    /**
     * Zero-fills the object's blocks, queues them for reuse, lowers the file's object count and
     * appends a record to the free index.
     */
    private void freeContent(PersistentPointer pointerToFree) throws IOException {
        RandomAccessFile fileToFree = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, pointerToFree.getFileIdx()), "rw");
        PersistencyTools.fillBlock(fileToFree, pointerToFree.getNBlocks(), pointerToFree.getContentOffset());

        // The record goes at the end of the free index, or right after the int header when the
        // file is still empty: length 0 gives offset 4.
        FreePointer fPointer = new FreePointer(pointerToFree.getFileIdx(), Math.max((int) freeIndex.length(), Integer.BYTES),
                pointerToFree.getContentOffset(), pointerToFree.getNBlocks());

        //free in Memory
        putFreePointer(fPointer);

        // Also rewrites the content file's int header with the lowered count.
        decrementFileObjects(fileToFree, pointerToFree.getFileIdx());

        // putFreePointer has already counted this record, so the header includes it.
        freeIndex.seek(0);
        freeIndex.writeInt(freePointersSize);
        freeIndex.seek(fPointer.getFreeIndexOffset());
        fPointer.serialize(freeIndex);
        fileToFree.close();
    }

    /**
     * A file with no entry counts from 0; returns the count after incrementing, e.g. 999 becomes
     * 1000, after which availableFile skips that file.
     */
    private int incFileObjects(int fileIdx) {
        Integer numFiles = fileIDs.get(fileIdx);
        if (numFiles == null) {
            numFiles = 0;
        }
        fileIDs.put(fileIdx, ++numFiles);
        return numFiles;
    }

    /**
     * Lowers the in-memory count of a tracked file and returns the new value.
     */
    private int decrementFileObjects(int fileIdx) {
        Integer numFiles = fileIDs.get(fileIdx);
        if (numFiles != null) {
            fileIDs.put(fileIdx, --numFiles);
        }
        return numFiles;
    }

    /**
     * Keeps the content file's int header equal to the in-memory count.
     */
    private int decrementFileObjects(RandomAccessFile file, int fileIdx) throws IOException {
        Integer numFiles = decrementFileObjects(fileIdx);
        file.seek(0);
        file.writeInt(numFiles);
        return numFiles;
    }

    /**
     * Groups free ranges by exact block count; a 3-block range joins the queue under key 3, which
     * is created on first use.
     */
    private void putFreePointer(FreePointer pointer) {
        Integer nBlocks = pointer.getNBlocks();
        Queue<FreePointer> queue = freePointers.get(nBlocks);

        if (queue == null) {
            queue = new LinkedList<>();
            freePointers.put(nBlocks, queue);
        }

        queue.add(pointer);
        ++freePointersSize;
    }

    /**
     * Best fit by bucket: tailMap(nBlocks) covers buckets of at least nBlocks in ascending order,
     * so the first non-empty one is the smallest that fits. Example: with {2:[x], 4:[], 5:[y]} a
     * request for 3 skips 2, finds 4 empty and returns y. Emptied queues stay in the map; returns
     * null when nothing fits.
     */
    private FreePointer getFreePointer(Integer nBlocks) {
        for (Iterator<Map.Entry<Integer, Queue<FreePointer>>> it = freePointers.tailMap(nBlocks).entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Queue<FreePointer>> pair = it.next();
            Queue<FreePointer> queue = pair.getValue();
            if (!queue.isEmpty()) {
                --freePointersSize;
                return queue.remove();
            }
        }
        return null;
    }

    /**
     * Reads a map's block into child pointers keyed by composed ID; the result is a detached copy,
     * so edits reach disk only when serialized and written back.
     */
    private Map<CRDTTypeKeyPair, PersistentPointer> getPointersOfPointer(PersistentPointer pointer) throws IOException {
        if (!pointer.isPointerOfPointers()) {
            throw new IOException("Incorrect type of persistent pointer!");
        }

        RandomAccessFile file = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, pointer.getFileIdx()), "r");
        int numPointers = pointer.getPointsToN();

        HashMap<CRDTTypeKeyPair, PersistentPointer> pointers = new HashMap<>(pointer.getPointsToN());

        file.seek(pointer.getContentOffset());
        PersistentPointer p;

        for (int i = 0; i < numPointers; i++) {
            p = PersistentPointer.deserialize(file);
            pointers.put(p.getObjectID(), p);
        }

        return pointers;
    }

    /**
     * Obtains the ID of the first available file, creating a new one if none is available
     * @param nBlocks Number of blocks needed
     * @return The file if available
     * @throws DiskFullException if no files are available and there is no free space
     */
    private Integer availableFile(int nBlocks) throws DiskFullException, IOException {
        Integer fileID;
        Integer objectsInFile;

        // Files are tried in ascending index order; a file is usable while it holds fewer than
        // 1000 objects, whatever its byte size.
        for (Map.Entry<Integer, Integer> pair : fileIDs.entrySet()) {
            fileID = pair.getKey();
            objectsInFile = pair.getValue();
            if (objectsInFile < 1000) {
                return fileID;
            }
        }

        //if there is still space
        if (PersistencyTools.hasFreeSpace(nBlocks)) {
            createFile(true);
            // The file just created has the highest key.
            return fileIDs.lastKey();
        }

        throw new DiskFullException();
    }

    /**
     * Each new file gets an index above every tracked one, e.g. tracked keys {0, 2} give 3, and
     * starts with a count of 0 in memory.
     */
    private void createFile(boolean updateIndex) throws IOException {
        int newFileIdx = fileIDs.isEmpty() ? 0 : fileIDs.lastKey() + 1;
        fileIDs.put(newFileIdx, 0);

        RandomAccessFile file = new RandomAccessFile(PersistencyTools.collectionFileContentPath(keySpaceID, collectionID, newFileIdx), "rw");
        // A fresh content file begins with an int header of 0 objects.
        file.seek(0);
        file.writeInt(0);

        if (updateIndex) {
            index.seek(0);
            index.writeInt(fileIDs.size() - 1);
        }
        file.close();
    }

    /**
     * Zeroes the record and rewrites the count header. I/O failures are printed and not propagated.
     */
    private void eraseFreePointer(FreePointer fPointer) throws IOException {
        // Runs after getFreePointer has already lowered freePointersSize, so the header written
        // here no longer counts the record being zeroed.
        try {
            freeIndex.seek(fPointer.getFreeIndexOffset());
            fill(freeIndex, fPointer.getFreeIndexOffset(), fPointer.getPointerSize());
            freeIndex.seek(0);
            freeIndex.writeInt(freePointersSize);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

////////////////////////////////
//FILES' INTEGRITY METHODS

    public void alignEmptyBlocks() {
        // Free index first, then index; each is rewritten compactly from memory without
        // zero-filled holes.
        alignFreeIndexes();
        alignIndexes();
    }
    /**
     * Rebuilds every content file, not just the index files.
     */
    public void alignCollection() {
        align();
    }

    /**
     * Rewrites the free index from the in-memory queues, ascending by block count and then in
     * queue order, recording each pointer's new offset so eraseFreePointer later zeroes the right
     * record.
     */
    private void alignFreeIndexes() {
        try {
            freeIndex.setLength(0);
            freeIndex.seek(0);
            freeIndex.writeInt(-1);     //placeholder for the pointer count, overwritten below
            int nPointers = 0;

            Queue<FreePointer> queue;
            FreePointer freePointer;

            for (Iterator<Queue<FreePointer>> it = freePointers.values().iterator(); it.hasNext();) {
                queue = it.next();
                nPointers += queue.size();
                for (Iterator<FreePointer> itQueue = queue.iterator(); itQueue.hasNext();) {
                    freePointer = itQueue.next();
                    // The offset is the current file length, so records sit back to back after the
                    // header.
                    freePointer.setFreeIndexOffset((int) freeIndex.length());
                    freeIndex.write(freePointer.serialize());
                }
            }

            freeIndex.seek(0);
            freeIndex.writeInt(nPointers);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the index from objectIDs, walking top-level entries only; for a map, rewriteIndexes
     * writes the children before the map's own record and updates the map's block with their new
     * offsets.
     */
    private void alignIndexes() {
        try {
            index.setLength(0);
            index.seek(0);
            // The count includes composite children, which are written through their ancestors.
            index.writeInt(objectIDs.size());
            int offsetIndex = (int) index.length();

            CRDTTypeKeyPair key;
            PersistentPointer pointer;
            for (Iterator<Map.Entry<CRDTTypeKeyPair, PersistentPointer>> it = objectIDs.entrySet().iterator(); it.hasNext();) {
                Map.Entry<CRDTTypeKeyPair, PersistentPointer> pair = it.next();
                key = pair.getKey();
                pointer = pair.getValue();
                if(NimbusUtils.isCompositeID(key)) {
                    continue; // children are rewritten through their ancestor
                }
                // A flat object's record goes at the current end of the file.
                if (!pointer.isPointerOfPointers()) {
                    offsetIndex = (int) index.length();
                } else {
                    Map<CRDTTypeKeyPair, PersistentPointer> pointers = getPointersOfPointer(pointer);
                    // Returns the file length after all descendants are written, which is where
                    // this map's own record lands.
                    offsetIndex = rewriteIndexes(key, pointer, pointers);
                }
                // The pointer held in objectIDs gets the new offset, so later in-place index
                // writes land on its record.
                pointer.setIndexOffset(offsetIndex);
                index.write(pointer.serialize());
            }
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Compacts all storage: reads every top-level object, deletes all content files, clears memory
     * and both index files, then recreates each object through create. Per-object failures are
     * logged and the first is rethrown unchecked after all are tried; other I/O failures are
     * printed.
     */
    private void align() {
        try {

            //Read everything
            Map<CRDTTypeKeyPair, DeltaCausalCRDT> collection = new HashMap<>();
            // Reading must finish before anything is deleted, since the content exists only in the
            // files.
            for (Iterator<CRDTTypeKeyPair> it = objectIDs.keySet().iterator(); it.hasNext();) {
                CRDTTypeKeyPair key = it.next();
                if(!isCompositeID(key)){
                    collection.put(key, read(key));
                }
            }

            //Delete everything
            File file;
            // Only files tracked in fileIDs are deleted.
            for (Iterator<Integer> it = fileIDs.keySet().iterator(); it.hasNext();) {
                Integer block = it.next();
                file = new File(collectionFileContentPath(keySpaceID, collectionID, block));
                deleteFile(file);
            }
            // Cleared so the first recreated object starts again from file index 0.
            fileIDs.clear();
            freePointers.clear();
            objectIDs.clear();
            freePointersSize = 0;

            // Both index files start empty, and the recreated objects append fresh records.
            index.setLength(0);
            freeIndex.setLength(0);

            // Keeps the first failure while the loop goes on, so one bad object does not stop the
            // rest.
            IOException failure = null;
            for (Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> it = collection.entrySet().iterator(); it.hasNext();) {
                Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = it.next();
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT value = pair.getValue();
                try {
                    create(key, value);
                } catch (IOException e) {
                    logger.error("Could not rewrite object " + key, e);
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
            if (failure != null) {
                throw new UncheckedIOException(failure);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens both index files, creating them if absent, and rebuilds memory from them; a file
     * shorter than an int header counts as empty. fileIDs is rebuilt only from pointers in the
     * index, so a content file with no live objects is not tracked after a restart.
     */
    private void initialize() {
        try {
            index = new RandomAccessFile(collectionIndexPath(keySpaceID, collectionID), "rw");
            freeIndex = new RandomAccessFile(collectionFreeIndexPath(keySpaceID, collectionID), "rw");
            freeIndex.seek(0);

            // The free index is loaded before the main index. Exceptions in this method are
            // rethrown unchecked.
            int sizeFreeIndex = freeIndex.length() < Integer.BYTES ? 0 : freeIndex.readInt();
            PersistentPointer p;
            FreePointer fPointer;
            for (int i = 0; i < sizeFreeIndex; i++) {
                PersistencyTools.skip(freeIndex);
                fPointer = FreePointer.deserialize(freeIndex);
                putFreePointer(fPointer);
            }

            index.seek(0);
            int sizeIndex = index.length() < Integer.BYTES ? 0 : index.readInt();

            for (int i = 0; i < sizeIndex; i++) {
                PersistencyTools.skip(index);
                p = PersistentPointer.deserialize(index);
                // Composite children have their own index records and are loaded into objectIDs
                // like top-level objects.
                objectIDs.put(p.getObjectID(), p);
                // Counts every object per file, children included, matching what
                // writeInAvailableSpace added.
                incFileObjects(p.getFileIdx());
            }

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes raw bytes to reused or appended space and appends a new index record for them at the
     * current end of the index; numPointers is 0 for flat objects and the child count for maps.
     */
    private PersistentPointer createPointerFromBuf(CRDTTypeKeyPair objectID, byte[] buffer, int numPointers) throws DiskFullException, IOException {
        //Write the CRDT into an available file
        BufWriteResult bufWR = writeInAvailableSpace(buffer.length, buffer);
 
        //Update the Index accordingly
        PersistentPointer pPointer = new PersistentPointer(objectID, bufWR.getFileID(), numPointers,
                bufWR.getOffset(), buffer.length, (int) index.length(), bufWR.getNBlocks());

        // Registered before its index record is written, so the header below counts it.
        objectIDs.put(objectID, pPointer);
        index.seek(pPointer.getIndexOffset());
        pPointer.serialize(index);

        index.seek(0);    //Update collection size
        index.writeInt(objectIDs.size());

        return pPointer;
    }

    /**
     * Writes a new object bottom-up: a non-recursive type is serialized directly; a DOORMAP first
     * writes each child under its composed key, depth-first, then stores the list of their
     * pointers as its own content. Any other recursive type is rejected.
     */
    private PersistentPointer createPointerFromCDRT(CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) throws IOException {
        if (!CRDTsTypes.isRecursiveCRDT(objectID.getType())) {

            ByteBuf buf = Unpooled.buffer();
            crdt.serialize(buf);
            byte[] buffer = PersistencyTools.extractReadableData(buf);

            // Zero child pointers marks a flat object.
            PersistentPointer pointer = createPointerFromBuf(objectID, buffer, 0);
            buf.release();
            return pointer;
        }

        if (crdt.getType() != CRDTsTypes.DOORMAP) {
            throw new IOException("CRDT type is not supported!");
        }

        Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> it = ((DeltaOORMap) crdt).iterator();
        Queue<PersistentPointer> pQueue = new LinkedList<>();
        while (it.hasNext()) {
            Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = it.next();
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT value = pair.getValue();
            CRDTTypeKeyPair composedKey = NimbusUtils.composeKey(objectID, key);
            // Children get their content and index records before the parent, so the parent's
            // block holds their final pointers.
            PersistentPointer pPointer = createPointerFromCDRT(composedKey, value);
            pQueue.add(pPointer);
        }

        // For a map with k children, pointsToN becomes k and the content is the k serialized
        // pointers.
        byte[] buffer = PersistentPointer.serialize(pQueue);
        PersistentPointer pointer = createPointerFromBuf(objectID, buffer, pQueue.size());
        return pointer;
    }

    /**
     * Replaces a map's whole pointer block and child count; flat pointers are rejected.
     */
    private PersistentPointer writePointersCollection(PersistentPointer pointer, Collection<PersistentPointer> pointers) throws IOException {
        if (!pointer.isPointerOfPointers()) {
            throw new IOException("Object is not pointer of pointers!");
        }

        byte[] pPointersBuffer = PersistentPointer.serialize(pointers);
        return writeAncestors(pointer.getObjectID(), pPointersBuffer, pointers.size(), true);
    }

    /**
     * Writes the content in a file, reusing free space when available. The buffers are written
     * in a pipeline format, meaning that they are written successively without others in between them.
     * @param size Total number of bytes to be written
     * @param buffers Buffers to be written
     * @return The file, offset and number of blocks where the object has been written
     * @throws DiskFullException
     * @throws IOException
     */
    private BufWriteResult writeInAvailableSpace(int size, byte[]... buffers) throws DiskFullException, IOException {
        int fileID;
        RandomAccessFile file;

        int offset;
        // Rounded up to whole blocks; the returned result carries this count, not the size of any
        // reused range.
        int nBlocks = PersistencyTools.calculateNBlocks(size);

        // A reused range comes first; otherwise the data is appended to a file that has room for
        // more objects.
        FreePointer fPointer = getFreePointer(nBlocks);
        if (fPointer != null) {
            fileID = fPointer.getFileIdx();
            file = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, fileID), "rw");
            offset = fPointer.getPointedOffset();
            // Its free index record is zeroed now that the range is taken.
            eraseFreePointer(fPointer);
        } else {
            fileID = availableFile(nBlocks);
            file = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, fileID), "rw");
            // When appending, the object starts at the current end of the chosen file.
            offset = (int) file.length();
        }
        // Counted before the header write below, so the file's int header matches fileIDs.
        Integer objectsInFile = incFileObjects(fileID);

        // fillBlock covers all nBlocks at the offset before the data is written over their start.
        PersistencyTools.fillBlock(file, nBlocks, offset);
        file.seek(offset);

        // Buffers are written back to back; writeAncestors relies on this to place a new pointer
        // record directly before the existing ones.
        for (byte[] buffer : buffers) {
            file.write(buffer);
        }

        file.seek(0);
        file.writeInt(objectsInFile);
        file.close();

        return new BufWriteResult(fileID, offset, nBlocks);
    }

    /**
     * Writes pointer records into a map's block. With rewrite=true the block is replaced and the
     * child count set to numPointers; with rewrite=false the bytes are appended as one more child
     * and numPointers is not used. Updates the live pointer in objectIDs and its index record, and
     * returns it.
     */
    private PersistentPointer writeAncestors(CRDTTypeKeyPair ancestorID, byte[] pointers,
                                   int numPointers, boolean rewrite) throws IOException {
        // Accepts a composite ID or any ID of a recursive type.
        if (!isCompositeID(ancestorID) && !CRDTsTypes.isRecursiveCRDT(ancestorID.getType())) {
            throw new IOException("Object ID was not of composite type!");
        }

        PersistentPointer ancestorPointer = objectIDs.get(ancestorID);
        if (ancestorPointer == null) {
            throw new IOException("Ancestor pointer doesn't exist!");
        }

        // Example: appending a record to a block that is already full moves the whole list to a
        // new range sized for the old plus the new bytes.
        if (!ancestorPointer.hasSpaceInBlocks(pointers.length)) {
            BufWriteResult bufWR;
            if(!rewrite){
                //Read ancestorPointer CRDT
                Map<CRDTTypeKeyPair, PersistentPointer> map = getPointersOfPointer(ancestorPointer);
                byte[] buf = PersistentPointer.serialize(map.values());
                // New record first, existing ones after, in one contiguous range; the old range is
                // freed below.
                bufWR = writeInAvailableSpace(buf.length + pointers.length, pointers, buf);
            } else {
                bufWR = writeInAvailableSpace(pointers.length, pointers);
            }

            //Free up previous space
            freeContent(ancestorPointer);
            // Only location fields change; indexOffset stays, so the index record below is
            // overwritten in place.
            ancestorPointer.setNBlocks(bufWR.getNBlocks());
            ancestorPointer.setFileIdx(bufWR.getFileID());
            ancestorPointer.setContentOffset(bufWR.getOffset());
        } else {
            RandomAccessFile file = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, ancestorPointer.getFileIdx()), "rw");
            if (rewrite) {
                file.seek(ancestorPointer.getContentOffset());
            } else {
                // Appending in place starts right after the current content.
                file.seek(ancestorPointer.getContentEndOffset());
            }
            file.write(pointers);
            file.close();
        }

        if(rewrite){
            ancestorPointer.setContentSize(pointers.length);
            ancestorPointer.setPointsToN(numPointers);
        } else {
            // One record was appended, so the size grows by its bytes and the count by one.
            ancestorPointer.incContentSize(pointers.length);
            ancestorPointer.incPointsToN();
        }
        byte[] pAncestorBuffer = ancestorPointer.serialize();
        index.seek(ancestorPointer.getIndexOffset());
        index.write(pAncestorBuffer);
        return ancestorPointer;
    }

    /**
     * Drops a child from its parent's block by rewriting the remaining pointers in place from the
     * block's start, without moving the block; bytes past the new contentSize are not read.
     */
    private PersistentPointer removeFromAncestor(CRDTTypeKeyPair objectID) throws IOException {
        if (!isCompositeID(objectID)) {
            throw new IOException("Object ID was not of composite type!");
        }

        CRDTTypeKeyPair anscestorID = NimbusUtils.extractAncestorID(objectID);
        PersistentPointer ancestorPointer = objectIDs.get(anscestorID);
        // The parent must still be in objectIDs, which erase guarantees by removing the child
        // before freeing it.
        Map<CRDTTypeKeyPair, PersistentPointer> map = getPointersOfPointer(ancestorPointer);

        //Remove myself
        map.remove(objectID);

        //Write on the same file the new map
        byte[] buf = PersistentPointer.serialize(map.values());
        RandomAccessFile file = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, ancestorPointer.getFileIdx()), "rw");
        file.seek(ancestorPointer.getContentOffset());
        file.write(buf);
        file.close();

        //Update the header of ancestorPointer
        ancestorPointer.setContentSize(buf.length);
        // One child fewer; the index record below carries the new size and count.
        ancestorPointer.decPointsToN();

        byte[] pAncestorBuffer = ancestorPointer.serialize();
        index.seek(ancestorPointer.getIndexOffset());
        index.write(pAncestorBuffer);
        return ancestorPointer;
    }

    /**
     * Writes the index records of a map's descendants depth-first at the end of the index and, in
     * the same order, overwrites the map's block with the updated pointers. Returns the end
     * offset, where the caller writes the map's own record. Example: with r-byte records and the
     * index at length L, children a and b land at L and L+r and the map's record at L+2r.
     */
    private int rewriteIndexes(CRDTTypeKeyPair ancestorKey, PersistentPointer ancestorPointer,
                              Map<CRDTTypeKeyPair, PersistentPointer> pointers) throws IOException {

        int offsetIndex = 0;
        byte[] buff = null;
        // Opened read-write so the block is overwritten record by record from its start.
        RandomAccessFile ancestorFile = new RandomAccessFile(collectionFileContentPath(keySpaceID, collectionID, ancestorPointer.getFileIdx()), "rw");
        ancestorFile.seek(ancestorPointer.getContentOffset());
        for (Iterator<Map.Entry<CRDTTypeKeyPair, PersistentPointer>> it = pointers.entrySet().iterator(); it.hasNext();) {
            Map.Entry<CRDTTypeKeyPair, PersistentPointer> pair = it.next();
            CRDTTypeKeyPair key = pair.getKey();
            PersistentPointer pointer = pair.getValue();

            if (!pointer.isPointerOfPointers()) {
                offsetIndex = (int) index.length();
            } else {
                Map<CRDTTypeKeyPair, PersistentPointer> childPointers = getPointersOfPointer(pointer);
                offsetIndex = rewriteIndexes(key, pointer, childPointers);
            }
            pointer.setIndexOffset(offsetIndex);
            // objectIDs now holds this copy carrying the new offset.
            objectIDs.replace(key, pointer);

            //Write to the index and the bufferred ancestor (to keep track of the new indexes)
            buff = pointer.serialize();
            index.write(buff);
            // Records go into the block in iteration order, so it lists the same children with
            // their new offsets.
            ancestorFile.write(buff);
        }
        ancestorFile.close();

        return (int) index.length();
    }

    /**
     * Closes both index file handles when the instance is garbage collected; content files are
     * opened per operation instead.
     */
    @Override
    protected void finalize() throws Throwable {
        index.close();
        freeIndex.close();
    }
}
