package pt.unl.fct.di.novasys.nimbus.utils.persistency.structures;

import java.io.IOException;

/**
 * A run of nBlocks blocks in content file fileIdx, starting at pointingOffset; indexingOffset is
 * where the pointer's own record sits in its index file.
 */
public abstract class Pointer {

    protected int fileIdx;
    protected int indexingOffset;
    protected int pointingOffset;
    protected int nBlocks;

    public Pointer(int fileIdx, int indexingOffset, int pointingOffset, int nBlocks) {
        this.fileIdx = fileIdx;
        this.indexingOffset = indexingOffset;
        this.pointingOffset = pointingOffset;
        this.nBlocks = nBlocks;
    }

    public int getFileIdx() {
        return fileIdx;
    }

    public void setFileIdx(int fileIdx) {
        this.fileIdx = fileIdx;
    }

    public int getNBlocks() {
        return nBlocks;
    }

    public void setNBlocks(int nBlocks) {
        this.nBlocks = nBlocks;
    }

    public abstract byte[] serialize() throws IOException;
}
