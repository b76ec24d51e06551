/*
 * Keeps a sparse two-dimensional grid as a delta-state causal CRDT. An outer DeltaOORMap, keyed by
 * the row index written as a decimal string, holds one inner DeltaOORMap per row, keyed by the
 * column index, whose values are DeltaMVRegister cells. Each write goes through setCell, which
 * changes local state and returns a small DeltaMatrix holding only the touched cell, so replicas
 * can ship it and apply it with mergeDelta. Merging, reset, causal context and delta generation
 * all delegate to the outer map. Readers turn the keys back into ints and sort the results before
 * returning them.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.Matrix;
import pt.unl.fct.di.novasys.babel.crdts.utils.MatrixResult;
import pt.unl.fct.di.novasys.babel.crdts.utils.MatrixTriple;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

public class DeltaMatrix extends DeltaCausalBasedCRDT {
	private static final Logger logger = LogManager.getLogger(DeltaMatrix.class);
	
	private static final CRDTsTypes TYPE = CRDTsTypes.DMATRIX;
	/**
	 * Outer map from row key to row map. It holds all replicated state and its causal context, and
	 * the deserializer replaces it wholesale.
	 */
	private DeltaOORMap matrix;
	
	/**
Constructors
	 */
	
	public DeltaMatrix(CausalContext state) {      
		super(TYPE, state);
        matrix = new DeltaOORMap(state);
    }
	
	public DeltaMatrix(ReplicaID replicaID) {      
		super(TYPE, replicaID);
        matrix = new DeltaOORMap(replicaID);
    }

    public DeltaMatrix(ReplicaID replicaID, Matrix matrix) {
        super(TYPE, replicaID);
        this.matrix = new DeltaOORMap(replicaID);
        setCells(matrix);
    }

    public DeltaMatrix(ReplicaID replicaID, MatrixTriple value) {
    	super(TYPE, replicaID);
        this.matrix = new DeltaOORMap(replicaID);
        setCell(value.getRow(), value.getCol(), value.getValue());
    }
    
    public DeltaMatrix(CausalContext state, MatrixTriple value) {
    	super(TYPE, state);
        this.matrix = new DeltaOORMap(state);
        setCell(value.getRow(), value.getCol(), value.getValue());
    }
    
    /**
     * Builds an empty matrix whose outer map is flagged as a delta; setCell, reset and
     * generateDelta use it to carry just their changes.
     */
    protected DeltaMatrix(boolean isDelta, ReplicaID replicaID) {
    	super(TYPE, replicaID);
        matrix = new DeltaOORMap(isDelta, replicaID);
    }
    
    protected DeltaMatrix(ReplicaID replicaID, boolean tombstone) {      
		super(TYPE, replicaID);
        matrix = new DeltaOORMap(replicaID);
        this.tombstone = tombstone;
    }
	
	protected DeltaMatrix(CausalContext state, boolean tombstone) {      
		super(TYPE, state);
        matrix = new DeltaOORMap(state);
        this.tombstone = tombstone;
    }

    protected DeltaMatrix(boolean isDelta, ReplicaID replicaID, boolean tombstone) {
    	super(TYPE, replicaID);
        matrix = new DeltaOORMap(isDelta, replicaID);
        this.tombstone = tombstone;
    }
    
    /**
Methods
    */
    
    public boolean containsCell(int row, int col) {
        // Row keys are tagged DOORMAP and column keys DMVREGISTER; a lookup key must use the same
        // type as setCell for it to match.
        CRDTTypeKeyPair rowKey = new CRDTTypeKeyPair(intToString(row), CRDTsTypes.DOORMAP);
        if (!matrix.contains(rowKey)) {
            return false;
        }
        CRDTTypeKeyPair colKey = new CRDTTypeKeyPair(intToString(col), CRDTsTypes.DMVREGISTER);
        DeltaOORMap crdtRow = (DeltaOORMap) matrix.get(rowKey);
        return crdtRow.contains(colKey);
    }
    
    /**
     * Writes value at (row, col), creating the row and then the cell first if either is absent,
     * then assigns the register. The returned delta nests the register's assign delta in a
     * one-entry delta row under the same keys. For example, setCell(2, 5, v) yields outer key "2",
     * inner key "5", and a register delta holding v; no other cells are included.
     */
    public DeltaMatrix setCell(int row, int col, SerializableType value) {
        DeltaMatrix delta = new DeltaMatrix(true, getReplicaID());
        
        CRDTTypeKeyPair rowKey = new CRDTTypeKeyPair(intToString(row), CRDTsTypes.DOORMAP);
        CRDTTypeKeyPair colKey = new CRDTTypeKeyPair(intToString(col), CRDTsTypes.DMVREGISTER);

        if (!matrix.contains(rowKey)) {
            // The row is created here so that the following get finds a row map to cast and write
            // into.
            matrix.put(rowKey, true);
        }
        
        DeltaOORMap crdtRow = (DeltaOORMap)matrix.get(rowKey);
        if (!crdtRow.contains(colKey)) {
        	crdtRow.put(colKey, true);
        }
        
        DeltaMVRegister crdtCol = (DeltaMVRegister)crdtRow.get(colKey);
        DeltaMVRegister cellDelta = crdtCol.assign(value);
        
        DeltaOORMap deltaRow = new DeltaOORMap(true, replicaID);
        deltaRow.put(colKey, cellDelta, true);
        delta.matrix.put(rowKey, deltaRow, true);
        
        return delta;
    }
    
    
    /**
     * Replaces the content. reset clears local state and its delta starts the result; then each
     * cell is written by position and its delta merged in, so one delta carries both the clearing
     * and all the writes. For a 2x3 input, cells (0,0) to (1,2) are set in row-major order; ragged
     * rows keep their own lengths.
     */
    public DeltaCausalCRDT setCells(Matrix matrix) {
        DeltaMatrix delta = reset();
        
        int rowID = 0;
		List<List<SerializableType>> list = matrix.getMatrix();
		for(List<SerializableType> row : list) {
			int colID = 0;
			for(SerializableType cell : row){
				delta.mergeDelta(setCell(rowID, colID, cell));
				colID++;
			}
			rowID++;
		}
		
		return delta;
    }
	
	/**
	 * Returns null, not an empty set, when the row or column is absent. A present cell may yield
	 * several values after concurrent assigns, as usual for a multi-value register.
	 */
	public Set<SerializableType> getCell(int row, int col) {
        CRDTTypeKeyPair rowKey = new CRDTTypeKeyPair(intToString(row), CRDTsTypes.DOORMAP);
        CRDTTypeKeyPair colKey = new CRDTTypeKeyPair(intToString(col), CRDTsTypes.DMVREGISTER);
        
        if (!matrix.contains(rowKey)) {
            return null;
        }
        
        DeltaOORMap crdtRow = (DeltaOORMap) matrix.get(rowKey);
        if (!crdtRow.contains(colKey)) {
            return null;
        }
        
        return ((DeltaMVRegister) crdtRow.get(colKey)).get();
        
    }
    
	public List<MatrixResult> getRow(int row){
		CRDTTypeKeyPair rowKey = new CRDTTypeKeyPair(intToString(row), CRDTsTypes.DOORMAP);
        
        if (!matrix.contains(rowKey)) {
            // A missing row yields an empty list rather than null, unlike getCell.
            return new LinkedList<MatrixResult>();
        }
        
        DeltaOORMap crdtRow = (DeltaOORMap) matrix.get(rowKey);
        List<MatrixResult> list = new ArrayList<MatrixResult>(crdtRow.size());
        Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> it = crdtRow.iterator();
        while(it.hasNext()) {
            Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> innerPair = it.next();
            int colID = stringToInt(innerPair.getKey().getKey());
            DeltaMVRegister cell = (DeltaMVRegister)innerPair.getValue();
            list.add(new MatrixResult(row, colID, cell.get()));
        }
        // The iteration order of the row map is not relied on; results are ordered by
        // MatrixResult's own comparison.
        Collections.sort(list);
        return list;
	}
	
	/**
	 * Returns one list per stored row, each sorted, with the outer list sorted by row index
	 * through ListComparator. Absent rows leave no gap, so a list's position need not match its
	 * row index.
	 */
	public List<List<MatrixResult>> get(){
		List<List<MatrixResult>> list = new ArrayList<List<MatrixResult>>(matrix.size());
        Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> rows = matrix.iterator();
        while(rows.hasNext()) {
            Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> outerPair = rows.next();
            int rowID = stringToInt(outerPair.getKey().getKey());
            DeltaOORMap row = (DeltaOORMap)outerPair.getValue();
            
            List<MatrixResult> innerList = new ArrayList<MatrixResult>(row.size());
            Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> cols = row.iterator();
            while(cols.hasNext()) {
            	Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> innerPair = cols.next();
            	int colID = stringToInt(innerPair.getKey().getKey());
                DeltaMVRegister cell = (DeltaMVRegister)innerPair.getValue();
                innerList.add(new MatrixResult(rowID, colID, cell.get()));
            }
            Collections.sort(innerList);
            list.add(innerList);
        }
        Collections.sort(list, new ListComparator<MatrixResult>());
        return list;
	}
    
    @Override
    public DeltaMatrix reset() {
        DeltaMatrix delta = new DeltaMatrix(true, getReplicaID());
        
        DeltaCausalCRDT reset = matrix.reset();
        delta.matrix.getCausalContext().merge(reset.getCausalContext());
        
        return delta;
    }
	
	@Override
	public CausalContext getCausalContext() {
		// The matrix has no context of its own; the outer map's context is reported instead.
		return matrix.getCausalContext();
	}
	
	@Override
	public boolean isBottom() {
	    // Counts rows only; a matrix is bottom once it has no row entries.
	    return matrix.size() == 0;
	}
	
	@Override
	public DeltaMatrix copy() {
		// Builds a non-delta matrix with the same replica and tombstone flag, and fills it by
		// merging this outer map into it as a delta.
		DeltaMatrix delta = new DeltaMatrix(getReplicaID(), tombstone);
        delta.matrix.mergeDelta(matrix);
        return delta;		
    }
	
	@Override
	public void serialize(ByteBuf in) throws IOException {
		serializer.serialize(this, in);
	}

	@Override
	public DeltaMatrix generateDelta(VersionVector vv) {
		DeltaMatrix delta = new DeltaMatrix(true, getReplicaID());
        
        Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> it = matrix.iterator();
        while (it.hasNext()) {
            Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = it.next();
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT row = pair.getValue();
            DeltaOORMap innerRowDelta = (DeltaOORMap) row.generateDelta(vv);
            
            if (innerRowDelta.getCausalContext().getDotCloud().hasNext() ||
            		innerRowDelta.getCausalContext().getVV().hasEntries()) {
            	delta.matrix.put(key, innerRowDelta, true);
            }
        }
        
        return delta;
	}

	@Override
	public DeltaMatrix generateMinimumDelta(DeltaCausalBasedCRDT delta) {
		if (!(delta instanceof DeltaMatrix))
            throw new CRDTNotValidException(delta.getType().toString());
        
		DeltaMatrix crdt = (DeltaMatrix) delta;
        DeltaMatrix minimalDelta = new DeltaMatrix(true, delta.getReplicaID(), delta.hasTombstone());
        
        Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> outIt = crdt.matrix.iterator();
        while (outIt.hasNext()) {
            Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> outPair = outIt.next();
            CRDTTypeKeyPair outKey = outPair.getKey();
            DeltaOORMap outCRDT = (DeltaOORMap) outPair.getValue();
            
            Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> inIt = outCRDT.iterator();
            while (inIt.hasNext()) {
            	Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> inPair = inIt.next();
            	CRDTTypeKeyPair inKey = inPair.getKey();
            	DeltaMVRegister inCRDT = (DeltaMVRegister) inPair.getValue();
            	
            	DeltaMVRegister regEmptyDelta = new DeltaMVRegister(getCausalContext());
            	DeltaMVRegister regMinDelta = regEmptyDelta.generateMinimumDelta(inCRDT);
            	
            	if (regMinDelta.getCausalContext().getDotCloud().hasNext() ||
            			regMinDelta.getCausalContext().getVV().hasEntries()) {    		
            		
            		// A row entry is created lazily for the first kept cell, so rows whose cells
            		// are all already known do not appear.
            		DeltaOORMap row = (DeltaOORMap) minimalDelta.matrix.get(outKey);
            		if(row == null) {
            			DeltaOORMap newRow = new DeltaOORMap(replicaID);
            			newRow.put(inKey, regMinDelta, true);
            			minimalDelta.matrix.put(outKey, newRow, true);
            			continue;
            		}
            		
                    row.put(inKey, regMinDelta, true);
            	}
            }
        }
        
        return minimalDelta;
	}

	@Override
	public boolean mergeDelta(DeltaBasedCRDT delta) {		
		if (!(delta instanceof DeltaMatrix))
            throw new CRDTNotValidException(delta.getType().toString());
		
        DeltaMatrix crdt = (DeltaMatrix) delta;
				
		boolean changes = matrix.mergeDelta(crdt.matrix);
		
	    return changes;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a key that is not a decimal int; every key
	 * written by this class comes from intToString.
	 */
	private int stringToInt(String value) {
        return Integer.parseInt(value);
    }
    
    private String intToString(int value) {
        return Integer.toString(value);
    }
	
    /**
     * Orders row lists by the row of their first entry; every entry in one list shares a row, so
     * the first entry stands for the whole list.
     */
    private class ListComparator<T extends Comparable<MatrixResult>> implements Comparator<List<MatrixResult>> {
        public int compare(List<MatrixResult> o1, List<MatrixResult> o2) {
            return Integer.compare(o1.getFirst().getRow(), o2.getFirst().getRow());
        }
    }

	/*
	 * Serializer
	 */
    
	public static ISerializer<DeltaMatrix> serializer = new ISerializer<DeltaMatrix>() {
		@Override
		public void serialize(DeltaMatrix map, ByteBuf out) throws IOException {
			out.writeBoolean(map.tombstone);
            ReplicaID.serializer.serialize(map.getReplicaID(), out);
            CRDTsTypes.serializer.serialize(map.getType(), out);
            DeltaOORMap.serializer.serialize(map.matrix, out);	
		}

		@Override
		public DeltaMatrix deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
			boolean tombstone = in.readBoolean();
			ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
			CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            // Rejects bytes written for another CRDT type before reading the map.
            if (type != TYPE){
            	throw new CRDTNotValidException(type.toString());
            }
            DeltaOORMap matrix = DeltaOORMap.serializer.deserialize(in);
            
			// The map built by this constructor is discarded and replaced by the decoded one, and
			// the decoded tombstone flag is set as well.
			DeltaMatrix matrixCRDT = new DeltaMatrix(replicaID);
			matrixCRDT.matrix = matrix;
			matrixCRDT.tombstone = tombstone;

			return matrixCRDT;
		}
	};
}
