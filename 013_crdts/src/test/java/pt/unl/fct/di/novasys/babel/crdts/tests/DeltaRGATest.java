/*
 * Unit tests for DeltaRGA, a sequence addressed by index. They cover local insertAt, removeAt and
 * getAt, iteration through get(), how mergeDelta orders elements from two or three replicas, and a
 * delta built with generateDelta from a version vector. Each test starts from fresh instances, and
 * the expected orders fix where one replica's elements land relative to another's after a merge.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaRGA;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaRGATest {

    ReplicaID replica1;
    ReplicaID replica2;
    ReplicaID replica3;

    /**
     * A third replica ID is needed for the three-way merge in testMerge6; if a lookup throws, the
     * fields stay null.
     */
    public DeltaRGATest() {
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

    /**
     * Single-letter payloads, compared by equals against getAt and iterator results.
     */
    StringType a = new StringType("A");
    StringType b = new StringType("B");
    StringType c = new StringType("C");
    StringType d = new StringType("D");
    StringType e = new StringType("E");
    StringType f = new StringType("F");

    @Test
    public void testCreateGet1() {
        DeltaRGA rga = new DeltaRGA(replica1);

        rga.insertAt(0,a);
        Assertions.assertEquals(a, rga.getAt(0));
        rga.insertAt(0,b);
        Assertions.assertEquals(b, rga.getAt(0));
        rga.insertAt(1,b);
        Assertions.assertEquals(b, rga.getAt(1));
    }

    @Test
    public void testCreateGet2() {
        DeltaRGA rga = new DeltaRGA(replica1);

        rga.insertAt(0,a);
        rga.insertAt(1,b);
        Assertions.assertEquals(a, rga.getAt(0));
        Assertions.assertEquals(b, rga.getAt(1));

    }

    @Test
    public void testCreateDelete1() {
        DeltaRGA rga = new DeltaRGA(replica1);

        rga.insertAt(0,a);
        rga.insertAt(0,b);

        rga.removeAt(0);
        rga.removeAt(0);

        // After both removals get() yields nothing, so removed elements are not returned by the
        // iterator.
        Assertions.assertEquals(false, rga.get().hasNext());
    }

    @Test
    public void testCreateDelete2() {
        DeltaRGA rga = new DeltaRGA(replica1);

        rga.insertAt(0,a);
        rga.insertAt(1,b);
        rga.removeAt(0);
        // Removing a leaves b at 0, so index 1 is the end and c is appended, giving b, c.
        rga.insertAt(1,c);

        Assertions.assertEquals(b, rga.getAt(0));
        Assertions.assertEquals(c, rga.getAt(1));
    }

    @Test
    public void testMerge1() {
        DeltaRGA rga1 = new DeltaRGA(replica1);
        DeltaRGA rga2 = new DeltaRGA(replica2);

        rga1.insertAt(0,a);
        rga1.insertAt(1,b);
        rga1.insertAt(2,c);

        rga2.mergeDelta(rga1);

        Iterator<SerializableType> it = rga2.get();
        Assertions.assertEquals(a, it.next());
        Assertions.assertEquals(b, it.next());
        // On the merged copy, iterator order and getAt agree.
        Assertions.assertEquals(b, rga2.getAt(1));
        Assertions.assertEquals(c, rga2.getAt(2));
    }

    @Test
    public void testMerge2() {
        DeltaRGA rga1 = new DeltaRGA(replica1);
        DeltaRGA rga2 = new DeltaRGA(replica2);

        rga1.insertAt(0,b);
        // Inserting a in front of b locally must give the same a, b order on the replica that
        // merges it.
        rga1.insertAt(0,a);

        rga2.mergeDelta(rga1);

        Assertions.assertEquals(a, rga2.getAt(0));
        Assertions.assertEquals(b, rga2.getAt(1));
    }

    @Test
    public void testMerge3() {
        DeltaRGA rga1 = new DeltaRGA(replica1);
        DeltaRGA rga2 = new DeltaRGA(replica2);

        rga1.insertAt(0,d);
        rga1.insertAt(0,b);

        rga2.insertAt(0,c);
        rga2.insertAt(0,a);

        // Each replica built its pair by inserting at the head (rga1: b, d; rga2: a, c). The merge
        // interleaves them as a, b, c, d and keeps each replica's own order.
        rga2.mergeDelta(rga1);

        Assertions.assertEquals(a, rga2.getAt(0));
        Assertions.assertEquals(b, rga2.getAt(1));
        Assertions.assertEquals(c, rga2.getAt(2));
        Assertions.assertEquals(d, rga2.getAt(3));
    }

    @Test
    public void testMerge4() {
        DeltaRGA rga1 = new DeltaRGA(replica1);
        DeltaRGA rga2 = new DeltaRGA(replica2);

        rga1.insertAt(0,c);
        rga1.insertAt(1,d);

        rga2.insertAt(0,a);
        rga2.insertAt(1,b);

        // Merging in either direction must give both replicas the same a, b, c, d, with replica2's
        // pair placed ahead of replica1's.
        rga1.mergeDelta(rga2);

        Assertions.assertEquals(a, rga1.getAt(0));
        Assertions.assertEquals(b, rga1.getAt(1));
        Assertions.assertEquals(c, rga1.getAt(2));
        Assertions.assertEquals(d, rga1.getAt(3));

        rga2.mergeDelta(rga1);

        Assertions.assertEquals(a, rga2.getAt(0));
        Assertions.assertEquals(b, rga2.getAt(1));
        Assertions.assertEquals(c, rga2.getAt(2));
        Assertions. assertEquals(d, rga2.getAt(3));
    }

    @Test
    public void testMerge5() {
        DeltaRGA rga1 = new DeltaRGA(replica1);
        DeltaRGA rga2 = new DeltaRGA(replica2);

        rga1.insertAt(0,a);
        rga1.insertAt(1,b);
        rga1.insertAt(2,c);
        rga1.insertAt(3,d);

        rga2.mergeDelta(rga1);

        // rga1 drops b (index 1) and rga2 drops c (index 2) concurrently; after the merge both
        // removals hold, leaving a, d.
        rga1.removeAt(1);
        rga2.removeAt(2);

        rga2.mergeDelta(rga1);

        Assertions.assertEquals(a, rga2.getAt(0));
        Assertions.assertEquals(d, rga2.getAt(1));
    }

    @Test
    public void testMerge6() {
        DeltaRGA rga1 = new DeltaRGA(replica1);
        DeltaRGA rga2 = new DeltaRGA(replica2);
        DeltaRGA rga3 = new DeltaRGA(replica3);

        rga3.insertAt(0,a);
        rga3.insertAt(1,b);
        rga2.insertAt(0,c);
        rga2.insertAt(1,d);
        rga1.insertAt(0,e);
        rga1.insertAt(1,f);

        // After both merges, rga1 must show replica3's pair first, then replica2's, then its own.
        rga1.mergeDelta(rga3);
        rga1.mergeDelta(rga2);

        Assertions.assertEquals(a, rga1.getAt(0));
        Assertions.assertEquals(b, rga1.getAt(1));
        Assertions.assertEquals(c, rga1.getAt(2));
        Assertions.assertEquals(d, rga1.getAt(3));
        Assertions.assertEquals(e, rga1.getAt(4));
        Assertions.assertEquals(f, rga1.getAt(5));
    }

    @Test
    public void testGenerateDelta() {
        VersionVector vv = new VersionVector();
        DeltaRGA rga1 = new DeltaRGA(replica1);
        DeltaRGA rga2 = new DeltaRGA(replica2);

        rga1.insertAt(0,a);
        rga1.insertAt(0,b);
        // The timestamp returned by incClock after the first two inserts is recorded in vv and
        // marks the point the delta is taken from.
        vv.updateTs(rga1.getReplicaState().incClock());

        rga1.insertAt(0,c);
        rga1.insertAt(0,d);

        // Locally the list is now d, c, b, a; rga2 must receive the two later inserts at its
        // front.
        DeltaRGA delta = rga1.generateDelta(vv);

        rga2.mergeDelta(delta);

        Assertions.assertEquals(d, rga2.getAt(0));
        Assertions.assertEquals(c, rga2.getAt(1));
    }
}
