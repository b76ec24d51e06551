/*
 * Unit tests for a delta-based map whose entries are last-writer-wins registers, keyed by a name
 * plus CRDT type pair. They check put and get on one replica, a whole-map merge into a second
 * replica, merging only the delta one put returns, and a delta generated against a captured
 * version vector. Keys that a replica never received are expected to read back as null.
 */
package pt.unl.fct.di.novasys.babel.crdts.tests;

import java.net.InetAddress;
import java.net.UnknownHostException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaLWWCRDTMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.implementations.DeltaLWWRegister;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public class DeltaLWWCRDTMapTest {

    ReplicaID replica1;
    ReplicaID replica2;

    CRDTTypeKeyPair k1;
    CRDTTypeKeyPair k2;
    CRDTTypeKeyPair k3;
    CRDTTypeKeyPair k4;
    CRDTTypeKeyPair k5;

    DeltaLWWRegister v1;
    DeltaLWWRegister v2;
    DeltaLWWRegister v3;
    DeltaLWWRegister v4;
    DeltaLWWRegister v5;

    /**
     * Sets up five keys, all typed as delta LWW registers, and five registers on replica1 holding
     * a to e. JUnit Jupiter creates a new instance per test method by default, so each test gets
     * fresh registers. On UnknownHostException every field stays null.
     */
    public DeltaLWWCRDTMapTest(){
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);
            Peer p2 = new Peer(InetAddress.getByName("10.0.0.1"), 3000);

            replica1 = new ReplicaID(p1);
            replica2 = new ReplicaID(p2);

            k1 = new CRDTTypeKeyPair("k1", CRDTsTypes.DLWWREGISTER);
            k2 = new CRDTTypeKeyPair("k2", CRDTsTypes.DLWWREGISTER);
            k3 = new CRDTTypeKeyPair("k3", CRDTsTypes.DLWWREGISTER);
            k4 = new CRDTTypeKeyPair("k4", CRDTsTypes.DLWWREGISTER);
            k5 = new CRDTTypeKeyPair("k5", CRDTsTypes.DLWWREGISTER);

            v1 = new DeltaLWWRegister(replica1);
            v2 = new DeltaLWWRegister(replica1);
            v3 = new DeltaLWWRegister(replica1);
            v4 = new DeltaLWWRegister(replica1);
            v5 = new DeltaLWWRegister(replica1);

            v1.assign("a");
            v2.assign("b");
            v3.assign("c");
            v4.assign("d");
            v5.assign("e");

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testCreateGet1(){

        DeltaLWWCRDTMap map1 = new DeltaLWWCRDTMap(replica1);

        map1.put(k1, v1);
        map1.put(k2, v2);

        // get returns the stored CRDT, which is cast to read the register's value.
        assertEquals("a", ((DeltaLWWRegister) map1.get(k1)).get());
        assertEquals("b", ((DeltaLWWRegister) map1.get(k2)).get());
    }

    @Test
    public void testMerge1(){

        DeltaLWWCRDTMap map1 = new DeltaLWWCRDTMap(replica1);
        DeltaLWWCRDTMap map2 = new DeltaLWWCRDTMap(replica2);

        map1.put(k1, v1);
        map1.put(k2, v2);

        map2.mergeDelta(map1);
        assertEquals("a", ((DeltaLWWRegister) map2.get(k1)).get());
        assertEquals("b", ((DeltaLWWRegister) map2.get(k2)).get());
    }

    @Test
    public void testDelta1(){
        DeltaLWWCRDTMap map1 = new DeltaLWWCRDTMap(replica1);
        DeltaLWWCRDTMap map2 = new DeltaLWWCRDTMap(replica2);
        // put returns a delta with only the k1 entry. Merging just that delta gives map2 k1, while
        // k2 is absent and reads null.
        DeltaLWWCRDTMap d1 = map1.put(k1, v1);
        map1.put(k2, v2);

        map2.mergeDelta(d1);
        assertEquals("a", ((DeltaLWWRegister) map2.get(k1)).get());
        assertEquals(null, map2.get(k2));
    }

    @Test
    public void testDelta(){
        DeltaLWWCRDTMap map1 = new DeltaLWWCRDTMap(replica1);
        DeltaLWWCRDTMap map2 = new DeltaLWWCRDTMap(replica2);
        map1.put(k1, v1);
        map1.put(k2, v2);

        // The version vector comes from getReplicaState and is copied after k1 and k2 are put.
        VersionVector vv = map1.getReplicaState().getVVCopy();
        map1.put(k3, v3);
        // The delta holds only the k3 put made after vv, so map2 gets k3 but not k2.
        DeltaLWWCRDTMap delta = map1.generateDelta(vv);
        map2.mergeDelta(delta);
        assertEquals(null, map2.get(k2));
        assertEquals("c", ((DeltaLWWRegister) map2.get(k3)).get());
    }
}
