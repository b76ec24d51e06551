package pt.unl.fct.di.novasys.nimbus.utils.persistency.utils;

/**
 * Where a buffer was written: content file, offset and number of blocks taken.
 */
public class BufWriteResult {

    private final int fileID;
    private final int offset;
    private final int nBlocks;

    public BufWriteResult(int fileID, int offset, int nBlocks) {
        this.fileID = fileID;
        this.offset = offset;
        this.nBlocks = nBlocks;
    }

    public int getFileID() {
        return fileID;
    }

    public int getOffset() {
        return offset;
    }

    public int getNBlocks() {
        return nBlocks;
    }
}
