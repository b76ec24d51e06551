/*
 * Exercises the delta-based multi-value register with JUnit. Each test builds registers bound to
 * distinct replica identifiers, applies local `assign` calls and pairwise `mergeDelta` calls, then
 * checks which values `get()` reports. Assignments from registers that have not seen each other
 * are expected to survive a merge side by side. An assignment made after seeing a value is
 * expected to replace that value. Further tests cover extracting a delta against a saved version
 * vector and a serializer round trip through a Netty buffer.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaMVRegisterTest {

    /**
     * Each register gets its own replica identifier, so writes from different registers count as
     * concurrent unless one has merged the other first.
     */
    ReplicaID replica1;
    ReplicaID replica2;
    ReplicaID replica3;

    public DeltaMVRegisterTest() {
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);
            Peer p2 = new Peer(InetAddress.getByName("10.0.0.1"), 3000);
            Peer p3 = new Peer(InetAddress.getByName("10.0.0.2"), 3000);
            replica1 = new ReplicaID(p1);
            replica2 = new ReplicaID(p2);
            replica3 = new ReplicaID(p3);
        } catch (UnknownHostException e) {
            // If a host lookup fails, the stack trace is printed and the fields not yet assigned
            // stay null, so later tests fail when they build registers.
            e.printStackTrace();
        }
    }

    @Test
    public void testCreateGet1() {
        DeltaMVRegister reg = new DeltaMVRegister(replica1, new StringType("v1"));
        Assertions.assertEquals(true, reg.get().contains(new StringType("v1")));
        // An `assign` on the same replica supersedes the initial value, so only v2 should remain.
        reg.assign(new StringType("v2"));
        Assertions.assertEquals(true, reg.get().contains(new StringType("v2")));
        Assertions.assertEquals(false, reg.get().contains(new StringType("v1")));
    }

    @Test
    public void testMVReg1() {
        DeltaMVRegister reg1 = new DeltaMVRegister(replica1, new StringType("v1"));
        DeltaMVRegister reg2 = new DeltaMVRegister(replica2, new StringType("v2"));
        // Neither register has seen the other's write, so after merging both ways each one holds
        // v1 and v2 as concurrent values.
        reg2.mergeDelta(reg1);
        reg1.mergeDelta(reg2);
        Assertions.assertEquals(true, reg2.get().contains(new StringType("v2")));
        Assertions.assertEquals(true, reg2.get().contains(new StringType("v1")));
        Assertions.assertEquals(true, reg1.get().contains(new StringType("v2")));
        Assertions.assertEquals(true, reg1.get().contains(new StringType("v1")));
    }

    @Test
    public void testMVReg2() {
        DeltaMVRegister reg1 = new DeltaMVRegister(replica1, new StringType("v1"));
        DeltaMVRegister reg2 = new DeltaMVRegister(replica2, new StringType("v2"));
        // reg1 learns v2 first, and reg2 then assigns v3 over v2. The second merge should replace
        // v2 with v3, while v1 stays because reg2 never saw it.
        reg1.mergeDelta(reg2);
        reg2.assign(new StringType("v3"));
        reg1.mergeDelta(reg2);
        Assertions.assertEquals(true, reg1.get().contains(new StringType("v3")));
        Assertions.assertEquals(false, reg1.get().contains(new StringType("v2")));
        Assertions.assertEquals(true, reg1.get().contains(new StringType("v1")));
    }

    @Test
    public void testMVReg3() {
        DeltaMVRegister reg1 = new DeltaMVRegister(replica1, new StringType("v1"));
        DeltaMVRegister reg2 = new DeltaMVRegister(replica2, new StringType("v2"));
        reg2.mergeDelta(reg1);
        reg1.mergeDelta(reg2);
        Assertions.assertEquals(true, reg2.get().contains(new StringType("v2")));
        Assertions.assertEquals(true, reg2.get().contains(new StringType("v1")));
        // reg2 has already observed v1 and v2, so assigning v3 is expected to drop v2, both on
        // reg2 and, after the merge below, on reg1.
        reg2.assign(new StringType("v3"));
        Assertions.assertEquals(true, reg2.get().contains(new StringType("v3")));
        Assertions.assertEquals(false, reg2.get().contains(new StringType("v2")));
        reg1.mergeDelta(reg2);
        Assertions.assertEquals(true, reg1.get().contains(new StringType("v3")));
        Assertions.assertEquals(false, reg1.get().contains(new StringType("v2")));
    }

    @Test
    public void testMVReg4() {
        DeltaMVRegister reg1 = new DeltaMVRegister(replica1, new StringType("v1"));
        DeltaMVRegister reg2 = new DeltaMVRegister(replica2, new StringType("v2"));
        DeltaMVRegister reg3 = new DeltaMVRegister(replica3, new StringType("v3"));
        // The merges chain v3 into reg2, then v1 into reg3, then reg2 into reg3. No register
        // assigns after merging, so all three values are concurrent and must all be present at
        // reg3.
        reg2.mergeDelta(reg3);
        reg3.mergeDelta(reg1);
        reg3.mergeDelta(reg2);
        Assertions.assertEquals(true,
                reg3.get().contains(new StringType("v3")) &&
                        reg3.get().contains(new StringType("v2")) &&
                        reg3.get().contains(new StringType("v1")));
    }

    @Test
    public void testMVReg5() {
        DeltaMVRegister reg1 = new DeltaMVRegister(replica1, new StringType("v1"));
        // reg2 starts with no value and absorbs v3 before assigning v2, so v2 supersedes v3 there.
        // The assertion checks only that v2 and v1 reach reg3.
        DeltaMVRegister reg2 = new DeltaMVRegister(replica2);
        DeltaMVRegister reg3 = new DeltaMVRegister(replica3, new StringType("v3"));
        reg2.mergeDelta(reg3);
        reg2.assign(new StringType("v2"));
        reg3.mergeDelta(reg1);
        reg3.mergeDelta(reg2);
        Assertions.assertEquals(true,
                reg3.get().contains(new StringType("v2")) &&
                        reg3.get().contains(new StringType("v1")));
    }

    @Test
    public void testGenerateDelta() {
        DeltaMVRegister reg1 = new DeltaMVRegister(replica1, new StringType("v1"));
        DeltaMVRegister reg2 = new DeltaMVRegister(replica2, new StringType("v2"));
        DeltaMVRegister reg3 = new DeltaMVRegister(replica3);
        // Saved before reg2 learns v1, so the delta generated below is expected to carry what reg2
        // gained since then: v1, but not reg2's own v2, as reg3's check confirms.
        VersionVector vv = reg2.getCausalContext().getVVCopy();
        reg2.mergeDelta(reg1);
        DeltaMVRegister delta = reg2.generateDelta(vv);
        reg3.mergeDelta(delta);
        Assertions.assertEquals(true,
                !reg3.get().contains(new StringType("v2")) &&
                        reg3.get().contains(new StringType("v1")));
    }

    @Test
    public void testSerialization() throws IOException {
        // Two consecutive assigns on one replica leave only v2. The round trip must preserve that,
        // and v3, never assigned, must be absent.
        DeltaMVRegister reg = new DeltaMVRegister(replica1);
        reg.assign(new StringType("v1"));
        reg.assign(new StringType("v2"));
        ByteBuf buf = Unpooled.buffer();
        // `serialize` writes into `buf` and `deserialize` reads from the same buffer, so the
        // register is rebuilt from exactly the bytes just written.
        DeltaMVRegister.serializer.serialize(reg, buf);

        DeltaMVRegister serReg = (DeltaMVRegister) DeltaMVRegister.serializer.deserialize(buf);
        Assertions.assertEquals(false, serReg.get().contains(new StringType("v1")));
        Assertions.assertEquals(true, serReg.get().contains(new StringType("v2")));
        Assertions.assertEquals(false, serReg.get().contains(new StringType("v3")));
    }

}
