/*
 * Checks that a receiver can trim an incoming delta down to what it lacks and still converge.
 * mergeTrimmed ships the delta as bytes, lets the receiver cut it with generateMinimumDelta
 * against its own state, ships the cut delta as bytes again and merges that. This way both the
 * full and the trimmed wire forms are decoded. Each case sends two deltas from the same sender, so
 * the second delta, once trimmed, must still carry whatever overwrites or cancels the first.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaEWFlag;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

/**
 * Deltas shipped as bytes and trimmed by the receiver with generateMinimumDelta before merging.
 */
public class MinimumDeltaTest {

    ReplicaID replica1;
    ReplicaID replica2;

    public MinimumDeltaTest() throws UnknownHostException {
        replica1 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.0"), 3000));
        replica2 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.1"), 3000));
    }

    private static GenericCRDT ship(GenericCRDT delta) throws IOException {
        ByteBuf buf = Unpooled.buffer();
        delta.serialize(buf);
        return GenericCRDT.deserializeDataType(delta.getType(), buf);
    }

    /**
     * The order of steps matters: trimming happens after the first decode and before the second,
     * so generateMinimumDelta works on a decoded delta rather than on the sender's own object.
     */
    private static void mergeTrimmed(DeltaCausalBasedCRDT replica, GenericCRDT delta) throws IOException {
        replica.mergeDelta((DeltaCausalBasedCRDT) ship(replica.generateMinimumDelta((DeltaCausalBasedCRDT) ship(delta))));
    }

    @Test
    public void testCounterInMapReplacesItsDot() throws IOException {
        CRDTTypeKeyPair key = new CRDTTypeKeyPair("n", CRDTsTypes.DCCOUNTER);
        DeltaOORMap map1 = new DeltaOORMap(replica1);
        DeltaOORMap map2 = new DeltaOORMap(replica2);
        // The counter's delta returned by map1.put is wrapped under the same key in a fresh map,
        // and that fresh map is what gets shipped.
        DeltaOORMap create = new DeltaOORMap(true, replica1);
        create.put(key, map1.put(key, new IntegerType(5)), true);
        mergeTrimmed(map2, create);
        // The counter was created with 5 on replica1, so map2 reads 5 after this single merge.
        Assertions.assertEquals(5, ((DeltaCausalCounter) map2.get(key)).value());

        // The increment supersedes replica1's dot holding 5, so 7 replaces it rather than adds.
        DeltaOORMap update = new DeltaOORMap(true, replica1);
        update.put(key, ((DeltaCausalCounter) map1.get(key)).increment(2), true);
        mergeTrimmed(map2, update);
        // If the incoming dot were added instead of replacing the old one, map2 would read 5 + 7 =
        // 12 rather than 7.
        Assertions.assertEquals(7, ((DeltaCausalCounter) map2.get(key)).value());
    }

    @Test
    public void testSetRemove() throws IOException {
        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        DeltaAWORSet set2 = new DeltaAWORSet(replica2);
        mergeTrimmed(set2, set1.add(new StringType("x")));
        // The remove delta must still cancel the add that set2 has already merged, even after
        // trimming against set2's state.
        mergeTrimmed(set2, set1.remove(new StringType("x")));
        Assertions.assertFalse(set2.lookup(new StringType("x")));
    }

    @Test
    public void testRegisterOverwrite() throws IOException {
        DeltaMVRegister reg1 = new DeltaMVRegister(replica1);
        DeltaMVRegister reg2 = new DeltaMVRegister(replica2);
        mergeTrimmed(reg2, reg1.assign(new StringType("v1")));
        // Both writes come from replica1 and the second has seen the first, so only one value is
        // left.
        mergeTrimmed(reg2, reg1.assign(new StringType("v2")));
        Assertions.assertEquals(Set.of(new StringType("v2")), reg2.get());
    }

    @Test
    public void testFlagDisable() throws IOException {
        DeltaEWFlag flag1 = new DeltaEWFlag(replica1);
        DeltaEWFlag flag2 = new DeltaEWFlag(replica2);
        mergeTrimmed(flag2, flag1.enable());
        // The disable has seen the only enable, so trimming must keep it, and the flag ends false.
        mergeTrimmed(flag2, flag1.disable());
        Assertions.assertFalse(flag2.readFlag());
    }
}
