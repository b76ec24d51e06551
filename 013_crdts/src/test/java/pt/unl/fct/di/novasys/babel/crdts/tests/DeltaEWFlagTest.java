/*
 * Unit tests for a delta-based enable-wins flag. They cover a single replica toggling, merges
 * where an enable on one replica meets a disable on another, a delta cut against a version vector,
 * and a serializer round trip. Three replica IDs are built from fixed addresses in the
 * constructor; if resolution throws, they stay null.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaEWFlag;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaEWFlagTest {

    ReplicaID replica1;
    ReplicaID replica2;
    ReplicaID replica3;

    public DeltaEWFlagTest(){
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);
            Peer p2 = new Peer(InetAddress.getByName("10.0.0.1"), 3000);
            Peer p3 = new Peer(InetAddress.getByName("10.0.0.2"), 3000);

            replica1 = new ReplicaID(p1);
            replica2 = new ReplicaID(p2);
            replica3 = new ReplicaID(p3);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testEnable1(){
        DeltaEWFlag flag1 = new DeltaEWFlag(replica1);

        flag1.enable();
        // A repeated enable leaves the flag true, and a later disable still clears it.
        flag1.enable();
        assertEquals(true, flag1.readFlag());
        flag1.disable();
        assertEquals(false, flag1.readFlag());
        flag1.enable();
        assertEquals(true, flag1.readFlag());
    }

    @Test
    public void testMerge1(){
        DeltaEWFlag flag1 = new DeltaEWFlag(replica1);
        DeltaEWFlag flag2 = new DeltaEWFlag(replica2);

        flag1.enable();
        flag2.enable();
        flag1.mergeDelta(flag2);
        assertEquals(true, flag1.readFlag());
    }

    @Test
    public void testMerge2(){
        DeltaEWFlag flag1 = new DeltaEWFlag(replica1);
        DeltaEWFlag flag2 = new DeltaEWFlag(replica2);

        flag1.enable();
        flag2.disable();
        // flag1's enable and flag2's disable are concurrent, and the merge keeps true, so enable
        // wins.
        flag1.mergeDelta(flag2);
        assertEquals(true, flag1.readFlag());
    }

    @Test
    public void testMerge3(){
        DeltaEWFlag flag1 = new DeltaEWFlag(replica1);
        DeltaEWFlag flag2 = new DeltaEWFlag(replica2);

        // A disable on a fresh flag leaves it false, and merging two such flags stays false.
        flag1.disable();
        flag2.disable();
        flag1.mergeDelta(flag2);
        assertEquals(false, flag1.readFlag());

        flag1.enable();
        flag2.disable();
        // The new enable on flag1 beats flag2's second disable when merged into flag2.
        flag2.mergeDelta(flag1);
        assertEquals(true, flag2.readFlag());
    }

    @Test
    public void testGenerateDelta(){
        DeltaEWFlag flag1 = new DeltaEWFlag(replica1);
        DeltaEWFlag flag2 = new DeltaEWFlag(replica2);
        DeltaEWFlag flag3 = new DeltaEWFlag(replica3);

        flag1.enable();
        // vv is copied after flag1's enable, so that enable counts as already seen.
        VersionVector vv = flag1.getCausalContext().getVVCopy();
        flag2.disable();
        flag2.mergeDelta(flag1);
        // The delta leaves out the enable that vv covers, so flag3 stays false after merging it.
        DeltaEWFlag delta = flag2.generateDelta(vv);
        flag3.mergeDelta(delta);
        assertEquals(false, flag3.readFlag());
    }

    @Test
    public void testSerialization() throws IOException {
        DeltaEWFlag flag1 = new DeltaEWFlag(replica1);
        flag1.enable();
        flag1.enable();
        ByteBuf buf = Unpooled.buffer();
        // The flag is serialized into a new buffer and read back from it, and the copy must read
        // true.
        DeltaEWFlag.serializer.serialize(flag1, buf);
        DeltaEWFlag serFlag = (DeltaEWFlag) DeltaEWFlag.serializer.deserialize(buf);
        assertEquals(true, serFlag.readFlag());
    }
}
