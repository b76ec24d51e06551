/*
 * Exercises a disk-backed CRDT store through NimbusPersistency by creating, updating, deleting and
 * reading sets, counters, registers and maps, then checking what comes back. Each test gets the
 * store from generatePersistency. That helper either wipes the ./storage directory and builds a
 * fixed layout of keyspaces and collections for replica1, or reopens whatever is already on disk.
 * Entries inside a stored map are reached with slash-joined keys such as "M1/SET", so several
 * tests check that a child written through its parent can be read alone, and the reverse. Restarts
 * are simulated by calling generatePersistency without wiping, or by re-initializing the instance
 * from getInstance with a second configuration. The store's checked exceptions are mostly caught
 * and printed, so a test fails on its assertions or on unchecked errors.
 */
package pt.unl.fct.di.novasys.nimbus.utils.tests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConfiguration;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CRDTAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.DiskFullException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.NimbusPersistency;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataMergePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusPersistencyPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationPoliciesTriplet;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplyFormatPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionCreationConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusKeySpaceCreationConfig;

/**
 * Tests share one on-disk directory and work on the object returned by
 * NimbusPersistency.getInstance. Any test that calls generatePersistency with deletePrevious true
 * starts from an empty store with the same keyspace and collection layout. Tests that reuse
 * storage first run another test to fill it.
 */
public class PersistencyTest {
    /**
     * Replica identities built in the constructor. replica1 owns every keyspace and collection and
     * is the identity the store is initialized with. replica2 and replica3 only author some CRDTs
     * or receive authorization. If an address fails to resolve, all three stay null.
     */
    ReplicaID replica1, replica2, replica3;
    /**
     * Keyspace identifiers. generatePersistency creates all three, and every store call in the
     * tests names one of them through these fields.
     */
    String K1 = "K1";
    String K2 = "K2";
    String K3 = "K3";
    /**
     * Collection identifiers. The same name is created under several keyspaces, so every store
     * call identifies a collection by a keyspace and collection pair, never by this name alone.
     */
    String C1 = "C1";
    String C2 = "C2";
    String C3 = "C3";

    /**
     * Builds the three replica identities from peers on the same port with distinct literal
     * addresses. InetAddress.getByName parses a literal address string without a name lookup.
     */
    public PersistencyTest() {
        try {
            Peer p1 = new Peer(InetAddress.getByName("10.0.0.0"), 3000);
            Peer p2 = new Peer(InetAddress.getByName("10.0.0.1"), 3000);
            Peer p3 = new Peer(InetAddress.getByName("10.0.0.2"), 3000);
            replica1 = new ReplicaID(p1);
            replica2 = new ReplicaID(p2);
            replica3 = new ReplicaID(p3);
        } catch (UnknownHostException e) {
            // On failure the error is only printed, and the replica fields keep their default
            // null.
            e.printStackTrace();
        } catch (KeyspaceAlreadyExistsException | KeyspaceNotFoundException | CollectionAlreadyExistsException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns the store initialized for replica1. isBatch selects the BATCH persistency policy
     * instead of INSTANT. deletePrevious chooses between a fresh store and reopening the existing
     * ./storage contents. Keyspaces and collections are created only when deletePrevious is true,
     * so a reopening call relies on the metadata already on disk. Layout after a fresh call: K1
     * holds C1, C2 and C3; K2 holds C1 and C3; K3 holds C2 and C1.
     */
    private NimbusPersistency generatePersistency(boolean isBatch, boolean deletePrevious) throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException{
        File file = new File("./storage");
        // Removes the files of any previous run before initialization, so the reads and creates
        // that follow see only what the current test writes.
        if (deletePrevious)
            PersistencyTools.deleteDirRecursively(file);

        // Only the persistency policy varies between calls; every other argument is fixed. The
        // align tests build the same INSTANT configuration with one argument changed when they
        // re-initialize.
        NimbusConfiguration config = new NimbusConfiguration(
                0,
                0L,
                1,
                NimbusDeletePolicies.REMOVE_AS_RESET,
                (isBatch) ? NimbusPersistencyPolicies.BATCH : NimbusPersistencyPolicies.INSTANT,
                NimbusReplyFormatPolicies.OBJECT,
                3,
                1000,
                false,
                1000L,
                1000,
                1000L,
                1000L,
                false );

        // The store comes from getInstance rather than a constructor. initialize runs before any
        // keyspace or collection call, binding the store to replica1 and the configuration above.
        NimbusPersistency persistency = NimbusPersistency.getInstance();
        persistency.initialize(this.replica1, config);
        if (deletePrevious) {

            // Every collection created here gets local-only replication policies for read, write
            // and delete. testModifyPermissions1 later reads LOCAL_READ back from a collection.
            var policies = new NimbusReplicationPoliciesTriplet(
                    NimbusReplicationReadPolicies.LOCAL_READ,
                    NimbusReplicationUpWritePolicies.LOCAL_WRITE,
                    NimbusReplicationDeletePolicies.LOCAL_DELETE);

            // One creation config is shared by all three keyspaces, with replica1 as owner,
            // AUTHORIZED access and OWNER replication.
            NimbusKeySpaceCreationConfig configK = new NimbusKeySpaceCreationConfig(
                    replica1,
                    NimbusAccessPolicies.AUTHORIZED,
                    NimbusReplicationAccessPolicies.OWNER
            );

            NimbusKeyspaceMetadata kR = new NimbusKeyspaceMetadata(K1, replica1, configK);
            // Each keyspace metadata carries its own keyspace id, which matches the id passed to
            // createKeyspace a few lines below.
            NimbusKeyspaceMetadata kMetadata1 = new NimbusKeyspaceMetadata(K1, replica1, configK);
            NimbusKeyspaceMetadata kMetadata2 = new NimbusKeyspaceMetadata(K2, replica1, configK);
            NimbusKeyspaceMetadata kMetadata3 = new NimbusKeyspaceMetadata(K3, replica1, configK);
            // createCollection declares KeyspaceNotFoundException, so all keyspaces are created
            // before any collection is added to them.
            persistency.createKeyspace(K1, kMetadata1);
            persistency.createKeyspace(K2, kMetadata2);
            persistency.createKeyspace(K3, kMetadata3);

            // Collection metadata uses the NO_CONFLICT merge policy with the same owner, access
            // policy and replication policy as the keyspaces. testModifyPermissions1 checks for
            // these same values after its rewrite.
            NimbusCollectionCreationConfig configC = new NimbusCollectionCreationConfig(
                    replica1,
                    NimbusMetadataMergePolicies.NO_CONFLICT,
                    NimbusAccessPolicies.AUTHORIZED,
                    NimbusReplicationAccessPolicies.OWNER
            );
            // Each collection metadata repeats its keyspace and collection ids, matching the
            // arguments of its createCollection call below.
            NimbusCollectionMetadata cMetadata1 = new NimbusCollectionMetadata(K1, C1, replica1, configC);
            NimbusCollectionMetadata cMetadata2 = new NimbusCollectionMetadata(K1, C2, replica1, configC);
            NimbusCollectionMetadata cMetadata3 = new NimbusCollectionMetadata(K1, C3, replica1, configC);

            NimbusCollectionMetadata cMetadata4 = new NimbusCollectionMetadata(K2, C1, replica1, configC);
            NimbusCollectionMetadata cMetadata5 = new NimbusCollectionMetadata(K2, C3, replica1, configC);

            NimbusCollectionMetadata cMetadata6 = new NimbusCollectionMetadata(K3, C2, replica1, configC);
            NimbusCollectionMetadata cMetadata7 = new NimbusCollectionMetadata(K3, C1, replica1, configC);

            // These calls set the layout the tests depend on. K1/C1 and K2/C1 hold most single
            // objects and maps. K3/C2 receives the bulk counters of the align and batch tests.
            persistency.createCollection(K1, C1, cMetadata1, policies);
            persistency.createCollection(K1, C2, cMetadata2, policies);
            persistency.createCollection(K1, C3, cMetadata3, policies);

            persistency.createCollection(K2, C1, cMetadata4, policies);
            persistency.createCollection(K2, C3, cMetadata5, policies);

            persistency.createCollection(K3, C2, cMetadata6, policies);
            persistency.createCollection(K3, C1, cMetadata7, policies);
        }
        return persistency;
    }

    /**
     * Compares the serialized sizes of a set and a counter given the same 700 operations, without
     * using the store.
     */
    @Test
    public void testSizeStructures() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        DeltaCausalCounter counter = new DeltaCausalCounter(replica1);

        // Counter increments run from 0 to 699, so the counter's value is 699 * 700 / 2 = 244650.
        // The set ends with 700 distinct elements.
        for (int i = 0; i < 700; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
            counter.increment(i);
        }

        // Unpooled heap buffers start small and grow as serialize writes into them, so their
        // backing arrays get larger with the data written.
        ByteBuf buffer = Unpooled.buffer();
        ByteBuf buffer2 = Unpooled.buffer();

        try {
            counter.serialize(buffer2);
            set1.serialize(buffer);
            // array() returns the whole backing array, so this compares capacities after growth,
            // not exact byte counts. The set is expected to need the larger array.
            Assertions.assertTrue(buffer.array().length > buffer2.array().length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both buffers are reference counted, and release drops the count taken when they were
        // allocated.
        buffer.release();
        buffer2.release();

    }

    /**
     * Writes a set into K1/C1 and a counter into K2/C1 under different names. There are no
     * assertions, so the test passes when neither create raises an error that escapes the catch.
     */
    @Test
    public void testCreate() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);

        DeltaCausalCounter counter = new DeltaCausalCounter(replica1);

        // A key pairs an object name with its CRDT type. Every test reads an object back with a
        // key built from the same name and type it was written with.
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("O1", set1.getType());
        CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("O2", counter.getType());

        // The set gets elements 0 to 9, and the counter is incremented by each of them, for a
        // total of 45.
        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
            counter.increment(i);

        }

        try {
            persistency.create(K1, C1, keySet1, set1);
            persistency.create(K2, C1, keyCounter, counter);
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Round-trips a counter through K2/C1 and checks both its type and its value.
     */
    @Test
    public void testCreateReadCounter() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaCausalCounter counter = new DeltaCausalCounter(replica1);

        CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("O2", counter.getType());

        // Increments 0 through 9 add up to 45, the value asserted after the read.
        for (int i = 0; i < 10; i++) {
            counter.increment(i);
        }

        try {
            persistency.create(K2, C1, keyCounter, counter);

            // read returns a general CRDT, so the cast relies on the stored type matching the
            // DCCOUNTER type carried by the key.
            DeltaCausalCounter readCounter = (DeltaCausalCounter) persistency.read(K2, C1, keyCounter);
            Assertions.assertEquals(readCounter.getType(), CRDTsTypes.DCCOUNTER);
            Assertions.assertEquals(readCounter.value(), 45);
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Round-trips a set through K2/C1 and checks its contents by summing the elements.
     */
    @Test
    public void testCreateReadSet() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);

        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("O1", set1.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);

        }

        try {
            persistency.create(K2, C1, keySet1, set1);

            DeltaAWORSet readSet = (DeltaAWORSet) persistency.read(K2, C1, keySet1);
            Assertions.assertEquals(readSet.getType(), CRDTsTypes.DAWORSET);
            // Summing the elements checks that all ten came back: 0 + 1 + ... + 9 = 45. A missing
            // element would lower the sum.
            Iterator<SerializableType> it = readSet.iterator();
            int result = 0;
            while (it.hasNext()) {
                result += ((IntegerType) it.next()).getValue();
            }
            Assertions.assertEquals(result, 45);
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a map holding a set and a counter as a single object, then reads each child alone
     * through a slash-joined key.
     */
    @Test
    public void testCreateReadMapDirectly() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        // The counter is created for replica2, while the map and set are created for replica1, so
        // the stored map holds children from two replicas.
        DeltaCausalCounter counter = new DeltaCausalCounter(replica2);
        CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("COUNTER", counter.getType());

        DeltaOORMap map = new DeltaOORMap(replica1);
        CRDTTypeKeyPair keyMap = new CRDTTypeKeyPair("M1", map.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            counter.increment(i);
            set1.add(iT);
        }
        // The children are placed in the map before the single create call for M1. Neither child
        // is created on its own.
        map.put(keySet1, set1);
        map.put(keyCounter, counter);

        try {
            persistency.create(K2, C1, keyMap, map);

            // "M1/SET" addresses the SET entry inside the object stored as M1. The type given is
            // the child's DAWORSET, not the map's type.
            CRDTTypeKeyPair composedSetKey1 = new CRDTTypeKeyPair("M1/SET", set1.getType());
            DeltaAWORSet readSet = (DeltaAWORSet) persistency.read(K2, C1, composedSetKey1);
            Assertions.assertEquals(readSet.getType(), CRDTsTypes.DAWORSET);
            Iterator<SerializableType> it = readSet.iterator();
            int result = 0;
            while (it.hasNext()) {
                result += ((IntegerType) it.next()).getValue();
            }
            Assertions.assertEquals(45, result);


            CRDTTypeKeyPair composedCounterKey1 = new CRDTTypeKeyPair("M1/COUNTER", counter.getType());

            // The counter child is read the same way, and its value must still be 45 after passing
            // through the map.
            DeltaCausalCounter readCounter = (DeltaCausalCounter) persistency.read(K2, C1, composedCounterKey1);
            Assertions.assertEquals(readCounter.getType(), CRDTsTypes.DCCOUNTER);
            Assertions.assertEquals(45, readCounter.value());
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks that a map child can be read both alone and through its parent. Then checks that a
     * child created alone under the map's path shows up as an entry of the map.
     */
    @Test
    public void testCreateReadMapRecursive() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        DeltaOORMap map = new DeltaOORMap(replica1);
        CRDTTypeKeyPair keyMap = new CRDTTypeKeyPair("M1", map.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
        }
        map.put(keySet1, set1);

        try {
            persistency.create(K1, C1, keyMap, map);

            CRDTTypeKeyPair composedSetKey1 = new CRDTTypeKeyPair("M1/SET", set1.getType());
            DeltaAWORSet readSet = (DeltaAWORSet) persistency.read(K1, C1, composedSetKey1);
            Assertions.assertEquals(readSet.getType(), CRDTsTypes.DAWORSET);
            Iterator<SerializableType> it = readSet.iterator();
            int result = 0;
            while (it.hasNext()) {
                result += ((IntegerType) it.next()).getValue();
            }
            Assertions.assertEquals(result, 45);

            // Reading the parent rebuilds the map with its single entry, the set, whose elements
            // again sum to 45.
            DeltaOORMap readMap = (DeltaOORMap) persistency.read(K1, C1, keyMap);
            Assertions.assertEquals(readMap.size(), 1);

            // The child is looked up with the original unprefixed key, because inside the map the
            // set is keyed by SET, not by M1/SET.
            DeltaAWORSet setMap = (DeltaAWORSet) readMap.get(keySet1);
            Iterator<SerializableType> it2 = setMap.iterator();
            int result2 = 0;
            while (it2.hasNext()) {
                result2 += ((IntegerType) it2.next()).getValue();
            }
            Assertions.assertEquals(result2, 45);

            // Creating "M1/COUNTER" adds a second entry to the stored map without the test
            // rewriting M1 as a whole. The new counter's value is 5.
            DeltaCausalCounter counter = new DeltaCausalCounter(replica1);
            counter.increment(5);
            CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("M1/COUNTER", counter.getType());
            persistency.create(K1, C1, keyCounter, counter);
            DeltaCausalCounter readCounter = (DeltaCausalCounter) persistency.read(K1, C1, keyCounter);
            Assertions.assertEquals(readCounter.getType(), CRDTsTypes.DCCOUNTER);
            Assertions.assertEquals(readCounter.value(), 5);

            // Re-reading the parent must now show two entries. This confirms the child create went
            // into the map rather than into a separate top-level object.
            readMap = (DeltaOORMap) persistency.read(K1, C1, keyMap);
            Assertions.assertEquals(2, readMap.size());
            Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> itCRDTs = readMap.iterator();
            while (itCRDTs.hasNext()) {
                Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = itCRDTs.next();
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT crdt = pair.getValue();

                // Entries are matched on the type of both key and value, so the checks hold
                // whatever order the iterator returns them in.
                if (crdt.getType() == CRDTsTypes.DAWORSET && key.getType() == CRDTsTypes.DAWORSET) {
                    set1 = (DeltaAWORSet) crdt;
                    it = set1.iterator();
                    result = 0;
                    while (it.hasNext()) {
                        result += ((IntegerType) it.next()).getValue();
                    }
                    Assertions.assertEquals(45, result);
                }

                if (crdt.getType() == CRDTsTypes.DCCOUNTER && key.getType() == CRDTsTypes.DCCOUNTER) {
                    Assertions.assertEquals(crdt.getType(), CRDTsTypes.DCCOUNTER);
                    Assertions.assertEquals(((DeltaCausalCounter) crdt).value(), 5);
                }
            }
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates ten single-element sets under keys "0" through "9" in one collection, then reads
     * each one back.
     */
    @Test
    public void testMultipleCreates() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        // The Integer loop variable supplies both the key name, through toString, and the single
        // element stored in that set.
        for (Integer i = 0; i < 10; i++) {
            DeltaAWORSet set1 = new DeltaAWORSet(replica1);
            CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair(i.toString(), set1.getType());

            IntegerType iT = new IntegerType(i);
            set1.add(iT);
            persistency.create(K1, C1, keySet1, set1);
        }

        for (Integer i = 0; i < 10; i++) {
            // The key is rebuilt from a name and the DAWORSET constant, with no CRDT instance, so
            // a read needs only the key's name and type.
            CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair(i.toString(), CRDTsTypes.DAWORSET);
            DeltaAWORSet readSet = (DeltaAWORSet) persistency.read(K1, C1, keySet1);
            Assertions.assertEquals(readSet.getType(), CRDTsTypes.DAWORSET);
            IntegerType iT = new IntegerType(i);
            // Set i must contain its own element i, so a mix-up between stored objects would fail
            // this lookup.
            Assertions.assertEquals(readSet.lookup(iT), true);
        }
    }

    /**
     * Creates, reads, deletes and re-reads a set, expecting null once it has been deleted.
     */
    @Test
    public void testeDelete() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);

        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("O1", set1.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
        }

        try {
            persistency.create(K2, C1, keySet1, set1);

            DeltaAWORSet readSet = (DeltaAWORSet) persistency.read(K2, C1, keySet1);
            Assertions.assertEquals(readSet.getType(), CRDTsTypes.DAWORSET);
            persistency.delete(K2, C1, keySet1);
            // After the delete, a read of the same key returns null rather than throwing.
            Assertions.assertEquals(persistency.read(K2, C1, keySet1), null);
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one child of a stored map through its composite key, checks that the parent shrank,
     * then deletes the parent.
     */
    @Test
    public void testDeleteMap() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        DeltaCausalCounter counter = new DeltaCausalCounter(replica2);
        CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("COUNTER", counter.getType());

        DeltaOORMap map = new DeltaOORMap(replica1);
        CRDTTypeKeyPair keyMap = new CRDTTypeKeyPair("M1", map.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            counter.increment(i);
            set1.add(iT);
        }
        map.put(keySet1, set1);
        map.put(keyCounter, counter);
        try {
            persistency.create(K2, C1, keyMap, map);
            CRDTTypeKeyPair composedKeyCounter = new CRDTTypeKeyPair("M1/COUNTER", counter.getType());
            // Deleting "M1/COUNTER" removes only that entry, and the map itself stays stored.
            persistency.delete(K2, C1, composedKeyCounter);
            Assertions.assertEquals(persistency.read(K2, C1, composedKeyCounter), null);

            DeltaOORMap readMap = (DeltaOORMap) persistency.read(K2, C1, keyMap);
            // Of the two entries only the set is left, so the size is 1 and its elements still sum
            // to 45.
            Assertions.assertEquals(1, readMap.size());

            Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> itCRDTs = readMap.iterator();
            while (itCRDTs.hasNext()) {
                Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = itCRDTs.next();
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT crdt = pair.getValue();

                if (crdt.getType() == CRDTsTypes.DAWORSET && key.getType() == CRDTsTypes.DAWORSET) {
                    set1 = (DeltaAWORSet) crdt;
                    Iterator<SerializableType> it = set1.iterator();
                    int result = 0;
                    while (it.hasNext()) {
                        result += ((IntegerType) it.next()).getValue();
                    }
                    Assertions.assertEquals(45, result);
                }
            }
            // After the parent is deleted, both the map key and a top-level SET key read as null.
            // The SET key was never created at top level.
            persistency.delete(K2, C1, keyMap);
            Assertions.assertEquals(persistency.read(K2, C1, keySet1), null);
            Assertions.assertEquals(persistency.read(K2, C1, keyMap), null);
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a counter and an empty set at top level in K2/C1, deletes the counter, then creates
     * and reads a register in the same collection.
     */
    @Test
    public void testDeleteMapRecursive() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        DeltaCausalCounter counter = new DeltaCausalCounter(replica2);
        CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("COUNTER", counter.getType());

        try {
            persistency.create(K2, C1, keyCounter, counter);
            persistency.create(K2, C1, keySet1, set1);
            persistency.delete(K2, C1, keyCounter);

            DeltaMVRegister reg = new DeltaMVRegister(replica2);
            CRDTTypeKeyPair keyReg = new CRDTTypeKeyPair("REG", reg.getType());
            reg.assign(new IntegerType(10));
            // This create follows a delete in the same collection, so it writes after an object
            // has been removed there.
            persistency.create(K2, C1, keyReg, reg);
            DeltaMVRegister readReg = (DeltaMVRegister) persistency.read(K2, C1, keyReg);
            // get() returns the register's collection of values. After a single assign it holds
            // one value, whose getValue is compared with a boxed 10.
            Assertions.assertEquals(Integer.valueOf(10), ((SerializableType) readReg.get().iterator().next()).getValue());
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one child of a stored map, adds another child under the same map path, and checks
     * which children remain.
     */
    @Test
    public void testCreateDeleteFreeSpace() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        DeltaCausalCounter counter = new DeltaCausalCounter(replica2);
        CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("COUNTER", counter.getType());

        DeltaOORMap map = new DeltaOORMap(replica1);
        CRDTTypeKeyPair keyMap = new CRDTTypeKeyPair("M1", map.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
        }
        map.put(keySet1, set1);
        map.put(keyCounter, counter);
        try {
            persistency.create(K2, C1, keyMap, map);
            CRDTTypeKeyPair composedCounterKey = new CRDTTypeKeyPair("M1/COUNTER", counter.getType());
            persistency.delete(K2, C1, composedCounterKey);

            DeltaMVRegister reg = new DeltaMVRegister(replica2);
            CRDTTypeKeyPair keyReg = new CRDTTypeKeyPair("M1/REG", reg.getType());
            reg.assign(new IntegerType(10));
            // "M1/REG" adds the register to the stored map in the same collection where the
            // counter child was just deleted.
            persistency.create(K2, C1, keyReg, reg);
            DeltaMVRegister readReg = (DeltaMVRegister) persistency.read(K2, C1, keyReg);
            Assertions.assertEquals(Integer.valueOf(10), ((SerializableType) readReg.get().iterator().next()).getValue());

            CRDTTypeKeyPair composedKeySet = new CRDTTypeKeyPair("M1/SET", set1.getType());
            DeltaAWORSet readSet = (DeltaAWORSet) persistency.read(K2, C1, composedKeySet);
            // The set must be unchanged by the delete and the create that followed, so element 0
            // is still present.
            Assertions.assertEquals(true, readSet.lookup(new IntegerType(0)));

            DeltaCausalCounter readCounter = (DeltaCausalCounter) persistency.read(K2, C1, composedCounterKey);
            // The deleted counter must stay absent even after another child was written to the
            // same map.
            Assertions.assertEquals(null, readCounter);
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a ten-element set, changes its contents in memory, and stores the new state with
     * update.
     */
    @Test
    public void testCreateDeleteMultipleFreeSpaces() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
        }

        try {
            persistency.create(K2, C1, keySet1, set1);
            // Removing 0, 1 and 2 and adding 100 leaves the elements 3 through 9 plus 100, so
            // eight elements replace the original ten.
            set1.remove(new IntegerType(0));
            set1.remove(new IntegerType(1));
            set1.remove(new IntegerType(2));
            set1.add(new IntegerType(100));

            // update writes the changed state under the key the set was created with.
            persistency.update(K2, C1, keySet1, set1);

            DeltaAWORSet readSet = (DeltaAWORSet) persistency.read(K2, C1, keySet1);
            Assertions.assertEquals(readSet.getType(), CRDTsTypes.DAWORSET);
            IntegerType i = new IntegerType(1);
            // The removed elements 1 and 2 must be absent, while the untouched 5 and the added 100
            // must be present.
            Assertions.assertEquals(readSet.lookup(i), false);
            i = new IntegerType(2);
            Assertions.assertEquals(readSet.lookup(i), false);
            i = new IntegerType(5);
            Assertions.assertEquals(readSet.lookup(i), true);
            i = new IntegerType(100);
            Assertions.assertEquals(readSet.lookup(i), true);
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks that an object written before a slot was freed and reused can still be read after the
     * store is reopened.
     */
    @Test
    public void testReusedFreeSpaceSurvivesRestart() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaCausalCounter counter = new DeltaCausalCounter(replica2);
        // A is the only counter given a value, 7. B and C are new counters left in their initial
        // state.
        counter.increment(7);
        CRDTTypeKeyPair keyA = new CRDTTypeKeyPair("A", counter.getType());
        CRDTTypeKeyPair keyB = new CRDTTypeKeyPair("B", counter.getType());
        CRDTTypeKeyPair keyC = new CRDTTypeKeyPair("C", counter.getType());
        persistency.create(K2, C1, keyA, counter);
        // B is created only so it can be deleted, which frees its slot for C.
        persistency.create(K2, C1, keyB, new DeltaCausalCounter(replica2));
        persistency.delete(K2, C1, keyB);
        // C takes the slot B freed, which empties the free index again.
        persistency.create(K2, C1, keyC, new DeltaCausalCounter(replica2));

        // A restart reloads the collection from its index files.
        persistency = generatePersistency(false, false);
        // Only A is checked: its value of 7 must survive both the slot reuse and the reload.
        DeltaCausalCounter readA = (DeltaCausalCounter) persistency.read(K2, C1, keyA);
        Assertions.assertNotNull(readA);
        Assertions.assertEquals(7, readA.value());
    }

    /**
     * Updates a map child through its composite key, then checks the change through both the child
     * key and the parent map.
     */
    @Test
    public void testUpdate() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        DeltaCausalCounter counter = new DeltaCausalCounter(replica2);
        CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("COUNTER", counter.getType());
        // The counter starts at 5 before it is placed in the map.
        counter.increment(5);

        DeltaOORMap map = new DeltaOORMap(replica1);
        CRDTTypeKeyPair keyMap = new CRDTTypeKeyPair("M1", map.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
        }
        map.put(keySet1, set1);
        map.put(keyCounter, counter);
        try {
            persistency.create(K2, C1, keyMap, map);

            // The in-memory counter goes from 5 to 5 + 100 = 105, and update writes that state
            // over the stored child.
            counter.increment(100);
            CRDTTypeKeyPair composedKeyCounter = new CRDTTypeKeyPair("M1/COUNTER", counter.getType());
            persistency.update(K2, C1, composedKeyCounter, counter);

            DeltaCausalCounter counterRead = (DeltaCausalCounter) persistency.read(K2, C1, composedKeyCounter);
            Assertions.assertEquals(105, counterRead.value());

            // The parent read must show the same 105, so a child update made through the composite
            // key is visible through the map.
            DeltaOORMap readMap = (DeltaOORMap) persistency.read(K2, C1, keyMap);
            Assertions.assertEquals(2, readMap.size());

            Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> itCRDTs = readMap.iterator();
            while (itCRDTs.hasNext()) {
                Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = itCRDTs.next();
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT crdt = pair.getValue();

                if (crdt.getType() == CRDTsTypes.DAWORSET && key.getType() == CRDTsTypes.DAWORSET) {
                    set1 = (DeltaAWORSet) crdt;
                    Iterator<SerializableType> it = set1.iterator();
                    int result = 0;
                    while (it.hasNext()) {
                        result += ((IntegerType) it.next()).getValue();
                    }
                    Assertions.assertEquals(45, result);
                }

                if (crdt.getType() == CRDTsTypes.DCCOUNTER && key.getType() == CRDTsTypes.DCCOUNTER) {
                    Assertions.assertEquals(crdt.getType(), CRDTsTypes.DCCOUNTER);
                    Assertions.assertEquals(((DeltaCausalCounter) crdt).value(), 105);
                }
            }
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the whole map first after changing a child and then after adding a new child,
     * checking the stored data each time.
     */
    @Test
    public void testUpdateRecursive() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        DeltaCausalCounter counter = new DeltaCausalCounter(replica2);
        CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("COUNTER", counter.getType());
        counter.increment(5);

        DeltaOORMap map = new DeltaOORMap(replica1);
        CRDTTypeKeyPair keyMap = new CRDTTypeKeyPair("M1", map.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
        }
        map.put(keySet1, set1);
        map.put(keyCounter, counter);
        try {
            persistency.create(K2, C1, keyMap, map);
            // The counter is fetched from the map and incremented by 100, from 5 to 105. update
            // then writes the whole map, and the composite-key read expects 105.
            DeltaCausalCounter mapCounter = (DeltaCausalCounter) map.get(keyCounter);
            mapCounter.increment(100);
            persistency.update(K2, C1, keyMap, map);
            CRDTTypeKeyPair composedKeyCounter = new CRDTTypeKeyPair("M1/COUNTER", counter.getType());
            DeltaCausalCounter counterRead = (DeltaCausalCounter) persistency.read(K2, C1, composedKeyCounter);
            Assertions.assertEquals(105, counterRead.value());

            DeltaMVRegister reg = new DeltaMVRegister(replica3);
            CRDTTypeKeyPair keyReg = new CRDTTypeKeyPair("REG", reg.getType());
            reg.assign(new IntegerType(10));
            // The register is added to the map only in memory. The second update must carry it
            // into the stored map, bringing its size to 3.
            map.put(keyReg, reg);
            persistency.update(K2, C1, keyMap, map);

            DeltaOORMap readMap = (DeltaOORMap) persistency.read(K2, C1, keyMap);
            Assertions.assertEquals(3, readMap.size());

            Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> itCRDTs = readMap.iterator();
            while (itCRDTs.hasNext()) {
                Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = itCRDTs.next();
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT crdt = pair.getValue();

                if (crdt.getType() == CRDTsTypes.DAWORSET && key.getType() == CRDTsTypes.DAWORSET) {
                    set1 = (DeltaAWORSet) crdt;
                    Iterator<SerializableType> it = set1.iterator();
                    int result = 0;
                    while (it.hasNext()) {
                        result += ((IntegerType) it.next()).getValue();
                    }
                    Assertions.assertEquals(45, result);
                }
                if (crdt.getType() == CRDTsTypes.DMVREGISTER && key.getType() == CRDTsTypes.DMVREGISTER) {
                    Assertions.assertEquals(crdt.getType(), CRDTsTypes.DMVREGISTER);
                    Assertions.assertEquals(((SerializableType) ((DeltaMVRegister) crdt).get().iterator().next()).getValue(), Integer.valueOf(10));
                }

                if (crdt.getType() == CRDTsTypes.DCCOUNTER && key.getType() == CRDTsTypes.DCCOUNTER) {
                    Assertions.assertEquals(crdt.getType(), CRDTsTypes.DCCOUNTER);
                    Assertions.assertEquals(((DeltaCausalCounter) crdt).value(), 105);
                }
            }
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grows a stored set well beyond the size it had at its first write, then stores it with
     * update.
     */
    @Test
    public void testNoSpaceLeftContent() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
        }
        try {
            persistency.create(K2, C1, keySet1, set1);
            // The loop adds 0 through 999. The first ten values are already in the set, so it ends
            // with 1000 distinct elements, not 1010.
            for (int i = 0; i < 1000; i++) {
                IntegerType iT = new IntegerType(i);
                set1.add(iT);
            }

            persistency.update(K2, C1, keySet1, set1);

            var readSet = (DeltaAWORSet) persistency.read(K2, C1, keySet1);
            var it = readSet.iterator();
            int count = 0;
            while (it.hasNext()) {
                it.next(); count++;
            }
            // Counting the elements checks that none were lost when the larger state was written
            // over the smaller one.
            Assertions.assertEquals(1000, count);
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same growth as the previous test, but the set is a child of a stored map, and the parent map
     * is what gets updated.
     */
    @Test
    public void testNoSpaceLeftContentRecursive() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        DeltaCausalCounter counter = new DeltaCausalCounter(replica2);
        CRDTTypeKeyPair keyCounter = new CRDTTypeKeyPair("COUNTER", counter.getType());
        counter.increment(5);

        DeltaOORMap map = new DeltaOORMap(replica1);
        CRDTTypeKeyPair keyMap = new CRDTTypeKeyPair("M1", map.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
        }
        map.put(keySet1, set1);
        map.put(keyCounter, counter);

        try {
            persistency.create(K2, C1, keyMap, map);
            // The set held in the map grows to 1000 distinct elements, while the counter keeps its
            // value of 5.
            DeltaAWORSet mapSet = (DeltaAWORSet) map.get(keySet1);

            for (int i = 0; i < 1000; i++) {
                IntegerType iT = new IntegerType(i);
                mapSet.add(iT);
            }
            persistency.update(K2, C1, keyMap, map);

            // Despite its variable name, this key addresses the set child M1/SET.
            CRDTTypeKeyPair composedKeyCounter = new CRDTTypeKeyPair("M1/SET", set1.getType());
            DeltaAWORSet readSet = (DeltaAWORSet) persistency.read(K2, C1, composedKeyCounter);
            var it = readSet.iterator();
            int count = 0;
            while (it.hasNext()) {
                it.next(); count++;
            }
            Assertions.assertEquals(1000, count);

            DeltaOORMap readMap = (DeltaOORMap) persistency.read(K2, C1, keyMap);
            // The parent still has two entries: the grown set with 1000 elements and the unchanged
            // counter.
            Assertions.assertEquals(2, readMap.size());

            Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> itCRDTs = readMap.iterator();
            while (itCRDTs.hasNext()) {
                Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = itCRDTs.next();
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT crdt = pair.getValue();

                if (crdt.getType() == CRDTsTypes.DAWORSET && key.getType() == CRDTsTypes.DAWORSET) {
                    set1 = (DeltaAWORSet) crdt;
                    it = set1.iterator();
                    count = 0;
                    while (it.hasNext()) {
                        it.next(); count++;
                    }
                    Assertions.assertEquals(1000, count);
                }

                if (crdt.getType() == CRDTsTypes.DCCOUNTER && key.getType() == CRDTsTypes.DCCOUNTER) {
                    Assertions.assertEquals(crdt.getType(), CRDTsTypes.DCCOUNTER);
                    Assertions.assertEquals(((DeltaCausalCounter) crdt).value(), 5);
                }
            }
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps every child small but adds 1000 counters to a stored map, so the update writes far
     * more entries than the create did.
     */
    @Test
    public void testNoSpaceLeftPointers() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        DeltaAWORSet set1 = new DeltaAWORSet(replica1);
        CRDTTypeKeyPair keySet1 = new CRDTTypeKeyPair("SET", set1.getType());

        DeltaOORMap map = new DeltaOORMap(replica1);
        CRDTTypeKeyPair keyMap = new CRDTTypeKeyPair("M1", map.getType());

        for (int i = 0; i < 10; i++) {
            IntegerType iT = new IntegerType(i);
            set1.add(iT);
        }
        map.put(keySet1, set1);

        try {
            persistency.create(K2, C1, keyMap, map);

            for (int i = 0; i < 1000; i++) {
                // Keys COUNTER0 through COUNTER999 are new entries that sit alongside SET in the
                // map.
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter c = new DeltaCausalCounter(replica2);
                c.increment(1);
                map.put(key, c);
            }
            persistency.update(K2, C1, keyMap, map);

            DeltaOORMap readMap = (DeltaOORMap) persistency.read(K2, C1, keyMap);
            // 1000 counters plus the original set give 1001 entries.
            Assertions.assertEquals(1001, readMap.size());

            Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> itCRDTs = readMap.iterator();
            while (itCRDTs.hasNext()) {
                Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = itCRDTs.next();
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT crdt = pair.getValue();

                if (crdt.getType() == CRDTsTypes.DAWORSET && key.getType() == CRDTsTypes.DAWORSET) {
                    set1 = (DeltaAWORSet) crdt;
                    Iterator<SerializableType> it = set1.iterator();
                    int count = 0;
                    while (it.hasNext()) {
                        it.next(); count++;
                    }
                    Assertions.assertEquals(10, count);
                }

                // Counters are only type-checked here. Each one was incremented by 1 before the
                // update.
                if (crdt.getType() == CRDTsTypes.DCCOUNTER && key.getType() == CRDTsTypes.DCCOUNTER) {
                    Assertions.assertEquals(crdt.getType(), CRDTsTypes.DCCOUNTER);
                }
            }
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every tenth of 1000 counters, compacts the collection with alignEmptyBlocks,
     * re-initializes the store, and checks that the number of missing counters matches the number
     * deleted.
     */
    @Test
    public void testAlignPeriodically1() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        try {
            for (int i = 0; i < 1000; i++) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter c = new DeltaCausalCounter(replica2);
                persistency.create(K3, C2, key, c);
            }
            int deleted = 0;
            // i takes the values 1, 11, 21, ..., 991, so 100 counters are deleted and deleted ends
            // at 100.
            for (int i = 1; i < 1000; i+=10) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("COUNTER" + i, CRDTsTypes.DCCOUNTER);
                persistency.delete(K3, C2, key);
                deleted++;
            }
            // This overload aligns only collection C2 of keyspace K3, which is where the counters
            // were written.
            persistency.alignEmptyBlocks(K3, C2);
            // Same as the INSTANT configuration in generatePersistency, except that the seventh
            // argument is -1 instead of 3.
            NimbusConfiguration config = new NimbusConfiguration(
                    0,
                    0L,
                    1,
                    NimbusDeletePolicies.REMOVE_AS_RESET,
                    NimbusPersistencyPolicies.INSTANT,
                    NimbusReplyFormatPolicies.OBJECT,
                    -1,
                    1000,
                    false,
                    1000L,
                    1000,
                    1000L,
                    1000L,
                    false);

            NimbusPersistency persistencyAux = NimbusPersistency.getInstance();
            // Re-initializing the instance returned by getInstance means the reads below run after
            // a restart, as with the reopening call of generatePersistency.
            persistencyAux.initialize(this.replica1, config);

            int count = 0;
            for (int i = 0; i < 1000; i++) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter deletedCounter = (DeltaCausalCounter) persistencyAux.read(K3, C2, key);
                // Null means the counter is absent. Any counter that is found must be an untouched
                // bottom counter, since none was ever incremented.
                if (deletedCounter == null)
                    count++;
                else {
                    Assertions.assertEquals(deletedCounter.getType(), CRDTsTypes.DCCOUNTER);
                    Assertions.assertEquals(deletedCounter.isBottom(), true);
                }
            }

            // The number of null reads must equal the 100 deletions.
            Assertions.assertEquals(deleted, count);

        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same check as testAlignPeriodically1, but the counters live inside a stored map and are
     * deleted through MAP1/ composite keys.
     */
    @Test
    public void testAlignPeriodically2() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        try {
            CRDTTypeKeyPair keyMap = new CRDTTypeKeyPair("MAP1", CRDTsTypes.DOORMAP);
            DeltaOORMap map1 = new DeltaOORMap(replica1);

            for (int i = 0; i < 10; i++) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter c = new DeltaCausalCounter(replica2);
                map1.put(key, c);
            }

            persistency.create(K3, C2, keyMap, map1);

            int deleted = 0;
            // i takes the values 1, 3, 5, 7 and 9, so five of the ten map entries are deleted.
            for (int i = 1; i < 10; i+=2) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("MAP1/COUNTER" + i, CRDTsTypes.DCCOUNTER);
                persistency.delete(K3, C2, key);
                deleted++;
            }

            // This overload takes no keyspace or collection, unlike the call in
            // testAlignPeriodically1.
            persistency.alignEmptyBlocks();
            NimbusConfiguration config = new NimbusConfiguration(
                    0,
                    0L,
                    1,
                    NimbusDeletePolicies.REMOVE_AS_RESET,
                    NimbusPersistencyPolicies.INSTANT,
                    NimbusReplyFormatPolicies.OBJECT,
                    -1,
                    1000,
                    false,
                    1000L,
                    1000,
                    1000L,
                    1000L,
                    false);

            NimbusPersistency persistencyAux = NimbusPersistency.getInstance();
            persistencyAux.initialize(this.replica1, config);

            int count = 0;
            for (int i = 0; i < 10; i++) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("MAP1/COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter deletedCounter = (DeltaCausalCounter) persistencyAux.read(K3, C2, key);
                if (deletedCounter == null)
                    count++;
                else {
                    Assertions.assertEquals(deletedCounter.getType(), CRDTsTypes.DCCOUNTER);
                    Assertions.assertEquals(deletedCounter.isBottom(), true);
                }
            }

            // The five deleted entries must be the only ones that read as null, so the count is 5.
            Assertions.assertEquals(deleted, count);

        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a map with a nested map, deletes part of it, aligns, and reopens. It then keeps
     * writing and aligning, and checks entry counts at each level of nesting.
     */
    @Test
    public void testAlignPeriodically3() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(false, true);

        try {
            // CREATE MAP1
            CRDTTypeKeyPair keyMap1 = new CRDTTypeKeyPair("MAP1", CRDTsTypes.DOORMAP);
            DeltaOORMap map1 = new DeltaOORMap(replica1);
            // CREATE MAP2
            CRDTTypeKeyPair keyMap2 = new CRDTTypeKeyPair("MAP2", CRDTsTypes.DOORMAP);
            DeltaOORMap map2 = new DeltaOORMap(replica1);

            // ADD MAP2 TO MAP1
            map1.put(keyMap2, map2);

            // ADD 10 COUNTERS TO MAP2
            for (int i = 0; i < 10; i++) {
                // These puts on map1 use MAP2/ keys and rely on the map to place each counter
                // inside the nested MAP2. The later read of MAP1/MAP2 expects to find them there.
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("MAP2/COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter c = new DeltaCausalCounter(replica1);
                map1.put(key, c);
            }

            // ADD 10 MORE COUNTERS TO MAP1
            for (int i = 0; i < 10; i++) {
                // Ten counters, COUNTER0 through COUNTER9, are placed directly in map1.
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter c = new DeltaCausalCounter(replica1);
                map1.put(key, c);
            }

            // WRITE TO DISK
            persistency.create(K3, C2, keyMap1, map1);

            int deleted = 0;
            // Deletes MAP1/COUNTER1, 3, 5, 7 and 9 from the stored map, for five deletions.
            for (int i = 1; i < 10; i += 2) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("MAP1/COUNTER" + i, CRDTsTypes.DCCOUNTER);
                persistency.delete(K3, C2, key);
                deleted++;
            }

            persistency.alignEmptyBlocks();
            NimbusConfiguration config = new NimbusConfiguration(
                    0,
                    0L,
                    1,
                    NimbusDeletePolicies.REMOVE_AS_RESET,
                    NimbusPersistencyPolicies.INSTANT,
                    NimbusReplyFormatPolicies.OBJECT,
                    -1,
                    1000,
                    false,
                    1000L,
                    1000,
                    1000L,
                    1000L,
                    false);

            NimbusPersistency persistencyAux = NimbusPersistency.getInstance();
            persistencyAux.initialize(this.replica1, config);

            int count = 0;
            for (int i = 0; i < 10; i++) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("MAP1/COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter deletedCounter = (DeltaCausalCounter) persistencyAux.read(K3, C2, key);
                if (deletedCounter == null)
                    count++;
                else {
                    Assertions.assertEquals(deletedCounter.getType(), CRDTsTypes.DCCOUNTER);
                    Assertions.assertEquals(deletedCounter.isBottom(), true);
                }
            }

            // Five direct counters must read as null after the restart.
            Assertions.assertEquals(deleted, count);

            // ADD MORE CONTENT

            CRDTTypeKeyPair keyMap3 = new CRDTTypeKeyPair("MAP3", CRDTsTypes.DOORMAP);
            DeltaOORMap map3 = new DeltaOORMap(replica1);
            map3.put(new CRDTTypeKeyPair("COUNTER1", CRDTsTypes.DCCOUNTER), new DeltaCausalCounter(replica1));
            map3.put(new CRDTTypeKeyPair("COUNTER2", CRDTsTypes.DCCOUNTER), new DeltaCausalCounter(replica1));

            // MAP3 is a new top-level object holding two counters, written after the reload.
            persistency.create(K3, C2, keyMap3, map3);

            // ADD CONTENT
            for (int i = 10; i < 15; i++) {
                // Adds MAP2/COUNTER10 through MAP2/COUNTER14, so in map1's in-memory state MAP2
                // grows from 10 to 15 entries.
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("MAP2/COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter c = new DeltaCausalCounter(replica1);
                map1.put(key, c);
            }

            // update writes map1's in-memory state. Because the deletes above went only to the
            // store, this state still holds all ten direct counters, including the five deleted
            // from disk.
            persistency.update(K3, C2, keyMap1, map1);
            persistency.alignEmptyBlocks();

            // Reads now go through persistencyAux, the re-initialized instance, after the writes
            // made through persistency.
            var map3Read = (DeltaOORMap) persistencyAux.read(K3, C2, keyMap3);
            var it = map3Read.iterator();
            int map3Count = 0;
            while (it.hasNext()) {
                it.next();
                map3Count++;
            }

            Assertions.assertEquals(2, map3Count);

            int countP = 0;
            // Probes MAP1/COUNTER0 through MAP1/COUNTER14. Only 0 through 9 were ever placed
            // directly in map1, and the update rewrote them, so the expected count is 10.
            for (int i = 0; i < 15; i++) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("MAP1/COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter deletedCounter = (DeltaCausalCounter) persistencyAux.read(K3, C2, key);
                if (deletedCounter != null)
                    countP++;
            }
            Assertions.assertEquals(10, countP);

            countP = 0;
            var map2Read = (DeltaOORMap) persistencyAux.read(K3, C2, new CRDTTypeKeyPair("MAP1/MAP2", CRDTsTypes.DOORMAP));
            var itMap2 = map2Read.iterator();
            int map2count = 0;
            while (itMap2.hasNext()) {
                itMap2.next();
                map2count++;
            }

            // MAP2 must hold its 10 original counters plus the 5 added ones, for 15 entries.
            Assertions.assertEquals(15, map2count);


            countP = 0;
            // Counts each direct counter of map1 plus each entry of any nested map, one level
            // deep. 10 direct counters plus 15 in MAP2 give 25.
            var map1Read = (DeltaOORMap) persistencyAux.read(K3, C2, keyMap1);
            var itMap1 = map1Read.iterator();
            int map1Count = 0;
            while (itMap1.hasNext()) {
                var k = itMap1.next();
                var crdt = k.getValue();
                if (crdt instanceof DeltaCausalCounter)
                    map1Count++;
                if (crdt instanceof DeltaOORMap) {
                    var auxIt = ((DeltaOORMap) crdt).iterator();
                    while (auxIt.hasNext()) {
                        auxIt.next();
                        map1Count++;
                    }
                }
            }

            Assertions.assertEquals(25, map1Count);

        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs another test to fill the store, reopens it without wiping, and walks everything
     * readStorage returns. There are no assertions, so it passes when the walk raises no error.
     */
    @Test
    public void testReadStorage1() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        this.testCreateReadMapRecursive();

        NimbusPersistency persistency = generatePersistency(false, false);
        // readStorage returns a map from keyspace metadata to maps of collections, and each
        // collection exposes its CRDTs through getCRDTs.
        var storage = persistency.readStorage();
        for (var keySpacePairs: storage.entrySet()) {
            var collections = keySpacePairs.getValue();
            for (var collectionPair: collections.entrySet()) {
                var collection = collectionPair.getValue();
                // Null collection entries are skipped before getCRDTs is called on them.
                if (collection == null)
                    continue;
                for (var crdtPair: collection.getCRDTs().entrySet()) {
                    var crdt = (GenericCRDT) crdtPair.getValue();
                    if (crdt.getType() == CRDTsTypes.DOORMAP) {
                        var map = (DeltaOORMap) crdt;
                        // Iterating each stored map visits every entry, and the loop body discards
                        // them.
                        var it = map.iterator();
                        while (it.hasNext()) {
                            it.next();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as testReadStorage1, this time over the store left by testAlignPeriodically1 after
     * its alignment and restart.
     */
    @Test
    public void testReadStorage2() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        this.testAlignPeriodically1();

        NimbusPersistency persistency = generatePersistency(false, false);
        var storage = persistency.readStorage();
        for (var keySpacePairs: storage.entrySet()) {
            var collections = keySpacePairs.getValue();
            for (var collectionPair: collections.entrySet()) {
                var collection = collectionPair.getValue();
                if (collection == null)
                    continue;
                for (var crdtPair: collection.getCRDTs().entrySet()) {
                    var crdt = (GenericCRDT) crdtPair.getValue();
                    if (crdt.getType() == CRDTsTypes.DOORMAP) {
                        var map = (DeltaOORMap) crdt;
                        var it = map.iterator();
                        while (it.hasNext()) {
                            it.next();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces K1's keyspace metadata and K1/C1's collection metadata on a reopened store, then
     * checks that readStorage reflects the new values.
     */
    @Test
    public void testModifyPermissions1() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        this.testAlignPeriodically1();

        NimbusPersistency persistency = generatePersistency(false, false);

        NimbusKeySpaceCreationConfig configK = new NimbusKeySpaceCreationConfig(
                replica1,
                NimbusAccessPolicies.AUTHORIZED,
                NimbusReplicationAccessPolicies.OWNER
        );

        NimbusKeyspaceMetadata kMetadata = new NimbusKeyspaceMetadata(K1, replica1, configK);
        // replica2 is added to the keyspace authorizations, and the check below expects two
        // authorized entries for K1.
        kMetadata.addAuthorization(replica2);

        // Two tags, EXPIRE_ENTRIES and PRIORITY, are passed through the collection config, and the
        // loop at the end checks both by value.
        Map<NimbusMetadataTags, String> tags = new HashMap<>();
        tags.put(NimbusMetadataTags.EXPIRE_ENTRIES, "10");
        tags.put(NimbusMetadataTags.PRIORITY, "high");



        NimbusCollectionCreationConfig configC = new NimbusCollectionCreationConfig(
                replica1,
                NimbusMetadataMergePolicies.NO_CONFLICT,
                NimbusAccessPolicies.AUTHORIZED,
                NimbusReplicationAccessPolicies.OWNER,
                tags
        );
        NimbusCollectionMetadata cMetadata = new NimbusCollectionMetadata(K1, C1, replica1, configC);
        // Two object ids give the expected objectIDs size of 2.
        cMetadata.addObject("objectA");
        cMetadata.addObject("objectB");

        var policies = new NimbusReplicationPoliciesTriplet(
                NimbusReplicationReadPolicies.LOCAL_READ,
                NimbusReplicationUpWritePolicies.LOCAL_WRITE,
                NimbusReplicationDeletePolicies.LOCAL_DELETE);

        // The keyspace metadata is replaced before the collection inside it is modified.
        persistency.modifyKeySpaceMetadata(K1, kMetadata);

        persistency.modifyCollection(K1, C1, cMetadata, policies);

        var storage = persistency.readStorage();
        for (var keySpacePairs: storage.entrySet()) {
            var keySpace = keySpacePairs.getKey();
            var collections = keySpacePairs.getValue();
            // The storage map is keyed by keyspace metadata objects, and only keyspace K1 is
            // checked.
            if (keySpace.getKeySpaceID().equals(K1)) {
                Assertions.assertEquals(2, keySpace.getAuthorized().values().size());
                Assertions.assertEquals(NimbusAccessPolicies.AUTHORIZED, keySpace.getAccessPolicy());
                Assertions.assertEquals(NimbusReplicationAccessPolicies.OWNER, keySpace.getReplicationPolicy());
            }

            for (var collectionPair: collections.entrySet()) {
                var collection = collectionPair.getValue();
                if (keySpace.getKeySpaceID().equals(K1) && collection.getCollectionID().equals(C1)) {
                    // The collection expects one authorized entry, since replica2 was added only
                    // to the keyspace metadata.
                    Assertions.assertEquals(1, collection.getAuthorized().values().size());
                    Assertions.assertEquals(2, collection.getObjectIDs().values().size());
                    Assertions.assertEquals(NimbusMetadataMergePolicies.NO_CONFLICT, collection.getMergePolicy());
                    Assertions.assertEquals(NimbusAccessPolicies.AUTHORIZED, collection.getAccessPolicy());
                    Assertions.assertEquals(NimbusReplicationAccessPolicies.OWNER, collection.getReplicationPolicy());
                    // The read policy comes from the policies triplet passed to modifyCollection,
                    // not from the collection metadata.
                    Assertions.assertEquals(NimbusReplicationReadPolicies.LOCAL_READ, collection.getReplicationReadPolicy());

                    Assertions.assertEquals(2, collection.getMetadataTags().size());

                    for (var pair: collection.getMetadataTags().entrySet()) {
                        if (pair.getKey() == NimbusMetadataTags.EXPIRE_ENTRIES)
                            Assertions.assertEquals("10", pair.getValue());
                        if (pair.getKey() == NimbusMetadataTags.PRIORITY)
                            Assertions.assertEquals("high", pair.getValue());
                    }

                }
            }
        }


    }

    /**
     * Creates 1001 untouched counters under the BATCH policy and reads them back from the same
     * instance, with no restart in between.
     */
    @Test
    public void testBatch() throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException {
        NimbusPersistency persistency = generatePersistency(true, true);

        try {
            for (int i = 0; i < 1001; i++) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter c = new DeltaCausalCounter(replica2);
                persistency.create(K3, C2, key, c);
            }

            int count = 0;
            for (int i = 0; i < 1001; i++) {
                CRDTTypeKeyPair key = new CRDTTypeKeyPair("COUNTER" + i, CRDTsTypes.DCCOUNTER);
                DeltaCausalCounter deletedCounter = (DeltaCausalCounter) persistency.read(K3, C2, key);
                // Any counter that is found must be bottom, since none was incremented.
                if (deletedCounter != null) {
                    count++;
                    Assertions.assertEquals(deletedCounter.getType(), CRDTsTypes.DCCOUNTER);
                    Assertions.assertEquals(deletedCounter.isBottom(), true);
                }

            }

            // Of the 1001 counters created, the test expects 999 to be readable at this point.
            Assertions.assertEquals(999, count);

        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTAlreadyExistsException |
                 DiskFullException e) {
            e.printStackTrace();
        }
    }
}
