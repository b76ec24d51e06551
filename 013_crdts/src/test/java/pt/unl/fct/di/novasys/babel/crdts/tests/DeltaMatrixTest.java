/*
 * Exercises the delta-based replicated matrix with JUnit, where each cell is addressed by row and
 * column and holds a collection of values. Tests write cells, merge whole replicas or returned
 * deltas, and read back single cells, a row or the full grid. Concurrent writes to the same cell
 * from two replicas are expected to leave both values, while a write made after merging is
 * expected to replace them. Other tests cover bulk writes from nested lists, deltas against a
 * saved version vector, minimum deltas that omit what a receiver already holds, and a serializer
 * round trip.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMatrix;
import pt.unl.fct.di.novasys.babel.crdts.utils.Matrix;
import pt.unl.fct.di.novasys.babel.crdts.utils.MatrixResult;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaMatrixTest {

    ReplicaID replica1;
    ReplicaID replica2;
    ReplicaID replica3;
    /**
     * Shared sample values. Assertions compare them through `toString` against the first element
     * of a cell's value collection.
     */
    StringType s1 = new StringType("v1");
    StringType s2 = new StringType("v2");
    StringType s3 = new StringType("v3");

    public DeltaMatrixTest() {
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);
            Peer p2 = new Peer(InetAddress.getByName("10.0.0.1"), 3000);
            Peer p3 = new Peer(InetAddress.getByName("10.0.0.2"), 3000);
            replica1 = new ReplicaID(p1);
            replica2 = new ReplicaID(p2);
            replica3 = new ReplicaID(p3);
        } catch (UnknownHostException e) {
            // If a host lookup fails, the stack trace is printed and the unassigned replica fields
            // stay null, so later tests fail when they build matrices.
            e.printStackTrace();
        }
    }


    @Test
    public void testSetCell1(){
        DeltaMatrix matrix1 = new DeltaMatrix(replica1);
        // Cells are written sparsely at (0,0), (0,3), (2,3) and (3,3). Reads below target only
        // these coordinates.
        matrix1.setCell(0, 0, s1);
        matrix1.setCell(0, 3, s2);
        matrix1.setCell(2, 3, s2);
        matrix1.setCell(3, 3, s2);

        // `getCell` returns a collection of values. With a single writer, each written cell holds
        // one value, so the first element is the whole answer.
        Assertions.assertEquals(s1.toString(), matrix1.getCell(0, 0).iterator().next().toString());
        Assertions.assertEquals(s2.toString(), matrix1.getCell(2, 3).iterator().next().toString());

        // A second write to the same cell on the same replica is expected to replace s1 with s3.
        matrix1.setCell(0, 0, s3);
        Assertions.assertEquals(s3.toString(), matrix1.getCell(0, 0).iterator().next().toString());

        // Row 0 is checked by position in the returned list. Index 0 must hold s3 from (0,0), and
        // index 1 is expected to hold s2, the value written at (0,3).
        List<MatrixResult> row0 = matrix1.getRow(0);
        for(int i = 0; i < row0.size(); i++){
            if(i == 0){
                Assertions.assertEquals(s3.toString(), row0.get(i).getValues().iterator().next().toString());
            }
            if(i == 1){
                Assertions.assertEquals(s2.toString(), row0.get(i).getValues().iterator().next().toString());
            }
        }

        // The full grid is scanned and cells are matched by their own row and column, so the check
        // does not depend on the order of rows or cells.
        List<List<MatrixResult>> matrix = matrix1.get();
        for(List<MatrixResult> row: matrix){
            for(MatrixResult cell: row){
                if(cell.getRow() == 0 && cell.getCol() == 0){
                    Assertions.assertEquals(s3.toString(), cell.getValues().iterator().next().toString());
                }
                if(cell.getRow() == 0 && cell.getCol() == 3){
                    Assertions.assertEquals(s2.toString(), cell.getValues().iterator().next().toString());
                }
                if(cell.getRow() == 2 && cell.getCol() == 3){
                    Assertions.assertEquals(s2.toString(), cell.getValues().iterator().next().toString());
                }
                if(cell.getRow() == 3 && cell.getCol() == 3){
                    Assertions.assertEquals(s2.toString(), cell.getValues().iterator().next().toString());
                }
            }
        }
    }

    @Test
    public void testMerge1(){
        DeltaMatrix matrix1 = new DeltaMatrix(replica1);
        DeltaMatrix matrix2 = new DeltaMatrix(replica2);
        matrix1.setCell(0, 1, s1);
        matrix2.setCell(1, 0, s2);
        // Merging a whole replica acts as a delta: matrix1 gains matrix2's (1,0) while keeping its
        // own (0,1).
        matrix1.mergeDelta(matrix2);
        Assertions.assertEquals(s1.toString(), matrix1.getCell(0, 1).iterator().next().toString());
        Assertions.assertEquals(s2.toString(), matrix1.getCell(1, 0).iterator().next().toString());

        // `setCell` returns a delta for this write. Merging that delta alone is enough for matrix1
        // to gain (2,2) while keeping its earlier cells.
        DeltaMatrix delta1 = matrix2.setCell(2, 2, s3);

        matrix1.mergeDelta(delta1);
        Assertions.assertEquals(s1.toString(), matrix1.getCell(0, 1).iterator().next().toString());
        Assertions.assertEquals(s2.toString(), matrix1.getCell(1, 0).iterator().next().toString());
        Assertions.assertEquals(s3.toString(), matrix1.getCell(2, 2).iterator().next().toString());

        matrix2.mergeDelta(matrix1);
        Assertions.assertEquals(matrix2.getCell(0, 1).iterator().next().toString(),
                matrix1.getCell(0, 1).iterator().next().toString());
        Assertions.assertEquals(matrix2.getCell(2, 2).iterator().next().toString(),
                matrix1.getCell(2, 2).iterator().next().toString());

        // After the mutual sync, both replicas write (0,1) without seeing each other's write. The
        // merge is therefore expected to keep both s3 and s2, giving size 2.
        matrix1.setCell(0, 1, s3);
        matrix2.setCell(0, 1, s2);
        matrix1.mergeDelta(matrix2);
        Assertions.assertEquals(2, matrix1.getCell(0, 1).size());

        // matrix2 first learns both concurrent values, so its next write to (0,1) covers them.
        // After matrix1 merges only the returned delta, the check expects s1 as the cell's first
        // value.
        matrix2.mergeDelta(matrix1);
        DeltaMatrix delta2 = matrix2.setCell(0, 1, s1);

        matrix1.mergeDelta(delta2);
        Assertions.assertEquals(s1.toString(), matrix1.getCell(0, 1).iterator().next().toString());

    }

    @Test
    public void testMerge2(){

        DeltaMatrix matrix1 = new DeltaMatrix(replica1);
        DeltaMatrix matrix2 = new DeltaMatrix(replica2);
        matrix1.setCell(0, 1, s1);
        matrix2.setCell(1, 0, s2);
        matrix1.mergeDelta(matrix2);
        Assertions.assertEquals(s1.toString(), matrix1.getCell(0, 1).iterator().next().toString());
        Assertions.assertEquals(s2.toString(), matrix1.getCell(1, 0).iterator().next().toString());

        // The nested lists are read row by row. innerList1 becomes row 0, with s3 at (0,0) and s2
        // at (0,1). innerList2 becomes row 1, with s1 at (1,0), as the assertions below show.
        List<SerializableType> innerList1 = new LinkedList<>();
        innerList1.add(s3);
        innerList1.add(s2);

        List<SerializableType> innerList2 = new LinkedList<>();
        innerList2.add(s1);

        List<List<SerializableType>> listOfLists = new LinkedList<>();
        listOfLists.add(innerList1);
        listOfLists.add(innerList2);

        Matrix matrixData = new Matrix(listOfLists);
        // `setCells` rewrites (0,1) and (1,0), whose earlier values matrix1 had already seen. The
        // new values replace them, and the later merge carries the result to matrix2.
        matrix1.setCells(matrixData);

        Assertions.assertEquals(s3.toString(), matrix1.getCell(0, 0).iterator().next().toString());
        Assertions.assertEquals(s2.toString(), matrix1.getCell(0, 1).iterator().next().toString());
        Assertions.assertEquals(s1.toString(), matrix1.getCell(1, 0).iterator().next().toString());

        matrix2.mergeDelta(matrix1);

        Assertions.assertEquals(s3.toString(), matrix2.getCell(0, 0).iterator().next().toString());
        Assertions.assertEquals(s2.toString(), matrix2.getCell(0, 1).iterator().next().toString());
        Assertions.assertEquals(s1.toString(), matrix2.getCell(1, 0).iterator().next().toString());

    }


    @Test
    public void testGenerateDelta() {
        DeltaMatrix matrix1 = new DeltaMatrix(replica1);
        DeltaMatrix matrix2 = new DeltaMatrix(replica2);
        DeltaMatrix matrix3 = new DeltaMatrix(replica3);

        matrix1.setCell(0, 0, s1);
        // This version vector is saved after the (0,0) write. The delta that matrix2 generates
        // from it should therefore include the (1,1) write but not (0,0).
        VersionVector vv = matrix1.getCausalContext().getVVCopy();
        matrix1.setCell(1, 1, s2);

        matrix2.mergeDelta(matrix1);
        DeltaMatrix delta = matrix2.generateDelta(vv);
        matrix3.mergeDelta(delta);
        // A cell that never received a value reads back as null rather than an empty collection.
        Assertions.assertEquals(null, matrix3.getCell(0, 0));
        Assertions.assertEquals(s2.toString(), matrix3.getCell(1, 1).iterator().next().toString());
    }

    @Test
    public void testGenerateMinimumDelta() {
        DeltaMatrix matrix1 = new DeltaMatrix(replica1);
        DeltaMatrix matrix2 = new DeltaMatrix(replica2);
        DeltaMatrix matrix3 = new DeltaMatrix(replica3);

        DeltaMatrix d1 = matrix1.setCell(0, 0, s1);
        // The minimum delta is computed before matrix2 merges d1, so matrix2 lacks the write and
        // the result must not be bottom.
        DeltaCausalBasedCRDT d1Min = matrix2.generateMinimumDelta(d1);
        matrix2.mergeDelta(d1);
        Assertions.assertEquals(false, d1Min.isBottom());

        DeltaMatrix d2 = matrix2.setCell(1, 1, s2);
        // d2 is widened with d1, so it carries both (0,0) and (1,1). matrix3 already has (0,0)
        // from matrix1, so its minimum delta should keep only (1,1).
        d2.mergeDelta(d1);
        matrix3.mergeDelta(matrix1);
        DeltaMatrix d2Min = matrix3.generateMinimumDelta(d2);
        Assertions.assertEquals(s2.toString(), d2Min.getCell(1, 1).iterator().next().toString());
        Assertions.assertEquals(null, d2Min.getCell(0, 0));
    }

    @Test
    public void testSerialization() throws IOException {
        // Two cells are written, but the round trip checks only (1,0), confirming a value survives
        // serialization at its coordinates.
        DeltaMatrix matrix1 = new DeltaMatrix(replica1);
        matrix1.setCell(0, 0, s1);
        matrix1.setCell(1, 0, s2);
        ByteBuf buf = Unpooled.buffer();
        DeltaMatrix.serializer.serialize(matrix1, buf);

        DeltaMatrix serMatrix = (DeltaMatrix) DeltaMatrix.serializer.deserialize(buf);

        Assertions.assertEquals(s2.toString(), serMatrix.getCell(1, 0).iterator().next().toString());
    }
}
