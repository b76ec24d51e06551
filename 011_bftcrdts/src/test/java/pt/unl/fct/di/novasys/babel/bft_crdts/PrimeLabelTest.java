/*
 * Exercises PrimeLabel's causal comparison and its total order on small integer labels. It then
 * feeds labels into one LabelContext and checks how its set of latest concurrent update ids, and
 * its two novelty tests, change as labels arrive.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts;

import java.math.BigInteger;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.LabelContext;
import pt.unl.fct.di.novasys.babel.bft_crdts.labels.implementations.prime.PrimeLabel;
import pt.unl.fct.di.novasys.network.data.Bytes;

/**
 * Causal order of prime labels, and the frontier of concurrent labels a LabelContext keeps.
 */
public class PrimeLabelTest {

    /**
     * Wraps a long as the BigInteger a PrimeLabel is built from.
     */
    private static PrimeLabel label(long n) {
        return new PrimeLabel(BigInteger.valueOf(n));
    }

    @Test
    public void testCausalRelationAndFrontier() {
        Assertions.assertEquals(1, label(6).causalRelation(label(3)));
        Assertions.assertEquals(-1, label(3).causalRelation(label(6)));
        // 6 and 10 each have a factor the other lacks, and the test expects 0 here, the same
        // result it expects for two equal labels on the next line.
        Assertions.assertEquals(0, label(6).causalRelation(label(10)));
        Assertions.assertEquals(0, label(6).causalRelation(label(6)));
        // The total order is numeric, whatever the causal relation.
        Assertions.assertTrue(label(10).compareTo(label(6)) > 0);

        LabelContext ctx = new LabelContext();
        Bytes id2 = Bytes.of(new byte[] {2});
        Bytes id3 = Bytes.of(new byte[] {3});
        Bytes id6 = Bytes.of(new byte[] {6});
        ctx.insertUpdate(id2, label(2));
        ctx.insertUpdate(id3, label(3));
        Assertions.assertEquals(Set.of(id2, id3), ctx.getLastConcurrentUpdatesIds());
        Assertions.assertTrue(ctx.isCompletelyNew(label(6)));
        // Against the frontier {2, 3}, 10 is expected not to be completely new, while 6, a
        // multiple of both, is; 10 still counts as at least concurrent, and 1 does not.
        Assertions.assertFalse(ctx.isCompletelyNew(label(10)));
        Assertions.assertTrue(ctx.isAtLeastConcurrent(label(10)));
        Assertions.assertFalse(ctx.isAtLeastConcurrent(label(1)));

        // 6 follows both, so it replaces them in the frontier.
        ctx.insertUpdate(id6, label(6));
        Assertions.assertEquals(Set.of(id6), ctx.getLastConcurrentUpdatesIds());
    }
}
