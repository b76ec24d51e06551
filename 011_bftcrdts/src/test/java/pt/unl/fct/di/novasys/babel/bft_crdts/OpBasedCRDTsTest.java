package pt.unl.fct.di.novasys.babel.bft_crdts;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.labels.implementations.prime.PrimeLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.CRDTOp;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.OpBasedCRDT;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.awor_set.AWORSetCRDT;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.mv_register.MVRegisterCRDT;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map.CRDTSupplier;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map.ORMapCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.network.data.Bytes;

/**
 * Labelled operations travel as payload bytes and are applied by two replicas in two different
 * causal orders (concurrent operations swapped); both replicas end in the same state.
 */
public class OpBasedCRDTsTest {

    private record LabelledOp(CRDTOp op, Bytes id, CausalLabel label) {
    }

    private static LabelledOp op(CRDTOp op, int id, long prime) {
        return new LabelledOp(op, Bytes.of(new byte[] {(byte) id}), new PrimeLabel(BigInteger.valueOf(prime)));
    }

    private static void deliver(OpBasedCRDT crdt, List<LabelledOp> ops) throws IOException {
        for (LabelledOp l : ops) {
            byte[] payload = l.op().toPayloadOperation().getPayload();
            crdt.applyOperation(CRDTOp.fromBytes(payload), l.id(), l.label());
        }
    }

    private static final StringType X = new StringType("x");
    private static final StringType Y = new StringType("y");

    @Test
    public void testAWORSet() throws IOException {
        // add(x) 2 and add(y) 3 are concurrent; remove(x) 10 has seen only the first add of x.
        LabelledOp add1 = op(AWORSetCRDT.add(X), 1, 2);
        LabelledOp add2 = op(AWORSetCRDT.add(X), 2, 3);
        LabelledOp addY = op(AWORSetCRDT.add(Y), 3, 5);
        LabelledOp rem1 = op(AWORSetCRDT.remove(X), 4, 2 * 7);
        AWORSetCRDT<StringType> a = new AWORSetCRDT<>();
        AWORSetCRDT<StringType> b = new AWORSetCRDT<>();
        deliver(a, List.of(add1, add2, addY, rem1));
        deliver(b, List.of(addY, add2, add1, rem1));
        // Add wins: the concurrent add(x) 3 keeps x.
        Assertions.assertEquals(Set.of(X, Y), a.getElements());
        Assertions.assertEquals(a.getElements(), b.getElements());

        // A remove that follows every add of x drops it.
        LabelledOp rem2 = op(AWORSetCRDT.remove(X), 5, 2 * 3 * 7);
        deliver(a, List.of(rem2));
        deliver(b, List.of(rem2));
        Assertions.assertEquals(Set.of(Y), a.getElements());
        Assertions.assertEquals(Set.of(Y), b.getElements());

        // Merging a replica that added x again after that remove brings x back.
        LabelledOp add3 = op(AWORSetCRDT.add(X), 6, 2 * 3 * 7 * 11);
        AWORSetCRDT<StringType> c = new AWORSetCRDT<>();
        deliver(c, List.of(add1, add2, addY, rem1, rem2, add3));
        a.mergeCRDT(c);
        Assertions.assertEquals(Set.of(X, Y), a.getElements());
    }

    @Test
    public void testMVRegister() throws IOException {
        LabelledOp w1 = op(MVRegisterCRDT.write(X), 1, 2);
        LabelledOp w2 = op(MVRegisterCRDT.write(Y), 2, 3);
        MVRegisterCRDT a = new MVRegisterCRDT();
        MVRegisterCRDT b = new MVRegisterCRDT();
        deliver(a, List.of(w1, w2));
        deliver(b, List.of(w2, w1));
        // Concurrent writes are both kept.
        Assertions.assertEquals(Set.of(X, Y), a.read());
        Assertions.assertEquals(Set.of(X, Y), b.read());

        // A write that follows both supersedes them.
        LabelledOp w3 = op(MVRegisterCRDT.write(new StringType("z")), 3, 6);
        deliver(a, List.of(w3));
        Assertions.assertEquals(Set.of(new StringType("z")), a.read());
    }

    @Test
    public void testORMap() throws IOException {
        StringType keyA = new StringType("a");
        StringType keyB = new StringType("b");
        LabelledOp putA = op(ORMapCRDT.apply(keyA, AWORSetCRDT.add(X), CRDTSupplier.AWOR_SET), 1, 2);
        LabelledOp putB = op(ORMapCRDT.apply(keyB, MVRegisterCRDT.write(Y), CRDTSupplier.MV_REGISTER), 2, 3);
        LabelledOp removeA = op(ORMapCRDT.remove(keyA), 3, 2 * 5);
        ORMapCRDT a = new ORMapCRDT();
        ORMapCRDT b = new ORMapCRDT();
        deliver(a, List.of(putA, putB, removeA));
        deliver(b, List.of(putB, putA, removeA));

        for (ORMapCRDT map : List.of(a, b)) {
            Assertions.assertEquals(Set.of(keyB), map.getMap().keySet());
            Assertions.assertEquals(Set.of(Y), ((MVRegisterCRDT) map.get(keyB)).read());
        }

        // An update of a removed key that follows the removal brings the key back.
        LabelledOp putA2 = op(ORMapCRDT.apply(keyA, AWORSetCRDT.add(Y), CRDTSupplier.AWOR_SET), 4, 2 * 5 * 7);
        deliver(a, List.of(putA2));
        Assertions.assertTrue(((AWORSetCRDT<?>) a.get(keyA)).getElements().contains(Y));

        // A removal concurrent with the first update of a key ends the same in either order.
        StringType keyC = new StringType("c");
        LabelledOp putC = op(ORMapCRDT.apply(keyC, AWORSetCRDT.add(X), CRDTSupplier.AWOR_SET), 5, 11);
        LabelledOp removeC = op(ORMapCRDT.remove(keyC), 6, 13);
        deliver(a, List.of(putC, removeC));
        deliver(b, List.of(removeC, putC));
        Assertions.assertNull(a.get(keyC));
        Assertions.assertNull(b.get(keyC));
    }
}
