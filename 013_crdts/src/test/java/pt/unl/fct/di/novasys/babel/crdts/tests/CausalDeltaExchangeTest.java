/*
 * Checks that the deltas returned by the enable-wins flag and multi-value register mutators bring
 * replicas to the same reads after a byte round trip. Each mutator changes its own replica and
 * also returns a delta. ship serializes that delta and decodes it by its type, as another replica
 * would receive it. The assertions then check both the concurrent case and the causally ordered
 * case.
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

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaEWFlag;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

/**
 * The deltas returned by the flag and register mutators, shipped as bytes to the other replicas.
 */
public class CausalDeltaExchangeTest {

    ReplicaID replica1;
    ReplicaID replica2;
    ReplicaID replica3;

    public CausalDeltaExchangeTest() throws UnknownHostException {
        replica1 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.0"), 3000));
        replica2 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.1"), 3000));
        replica3 = new ReplicaID(new Peer(InetAddress.getByName("10.0.0.2"), 3000));
    }

    private static GenericCRDT ship(GenericCRDT delta) throws IOException {
        ByteBuf buf = Unpooled.buffer();
        delta.serialize(buf);
        // The CRDT type is passed in alongside the buffer to choose the decoder, so the sender's
        // type must match what was written.
        return GenericCRDT.deserializeDataType(delta.getType(), buf);
    }

    @Test
    public void testFlagEnableWinsAndObservedDisable() throws IOException {
        DeltaEWFlag flag1 = new DeltaEWFlag(replica1);
        DeltaEWFlag flag2 = new DeltaEWFlag(replica2);
        // flag2 has to see flag1's first enable here, so that its later disable covers this enable
        // but not the one flag1 makes next.
        flag2.mergeDelta((DeltaEWFlag) ship(flag1.enable()));

        // Concurrent: flag1 enables again while flag2 disables what it has seen; the enable wins.
        DeltaEWFlag enable = flag1.enable();
        DeltaEWFlag disable = flag2.disable();
        // Cross-merging leaves both flags true, because the disable never observed flag1's second
        // enable.
        flag1.mergeDelta((DeltaEWFlag) ship(disable));
        flag2.mergeDelta((DeltaEWFlag) ship(enable));
        Assertions.assertTrue(flag1.readFlag());
        Assertions.assertTrue(flag2.readFlag());

        // A disable that has seen every enable clears the flag everywhere.
        flag1.mergeDelta((DeltaEWFlag) ship(flag2.disable()));
        // flag2 had merged both enables before disabling, so its disable covers them. flag2 is
        // cleared by the call itself and flag1 by the merge.
        Assertions.assertFalse(flag1.readFlag());
        Assertions.assertFalse(flag2.readFlag());
    }

    @Test
    public void testRegisterDeltas() throws IOException {
        DeltaMVRegister reg1 = new DeltaMVRegister(replica1);
        DeltaMVRegister reg2 = new DeltaMVRegister(replica2);
        DeltaMVRegister reg3 = new DeltaMVRegister(replica3);

        reg2.mergeDelta((DeltaMVRegister) ship(reg1.assign(new StringType("v1"))));
        // reg2 has seen v1, so its write supersedes it; reg3 has not, so its write is concurrent.
        DeltaMVRegister later = reg2.assign(new StringType("v2"));
        DeltaMVRegister concurrent = reg3.assign(new StringType("v3"));

        // reg1 still holds its own v1, yet after this merge it reads only v2, because the write of
        // v2 had seen v1.
        reg1.mergeDelta((DeltaMVRegister) ship(later));
        Assertions.assertEquals(Set.of(new StringType("v2")), reg1.get());
        // v3 saw neither v1 nor v2, so it sits beside v2 instead of replacing it, and the register
        // reads two values.
        reg1.mergeDelta((DeltaMVRegister) ship(concurrent));
        Assertions.assertEquals(Set.of(new StringType("v2"), new StringType("v3")), reg1.get());
        Assertions.assertEquals(CRDTsTypes.DMVREGISTER, reg1.getType());
    }
}
