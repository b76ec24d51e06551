package examples.crdts;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.implementations.prime.PrimeLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.CRDTOp;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.awor_set.AWORSetCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaEWFlag;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Bytes;

/**
 * Two replicas of a few delta CRDTs (013_crdts) are updated apart; each keeps the deltas its
 * updates return, ships them as bytes through the CRDT serializers, and the other merges them.
 * Both end in the same state. Then one op-based BFT set (011_bftcrdts) applies labelled
 * operations received as payload bytes, in two causal orders, with the same result.
 * Nothing goes over the network: the peers are only identities.
 */
public class CRDTsExample {

    /** The bytes a replica would send: the delta written by its own serializer. */
    static byte[] send(GenericCRDT delta) throws IOException {
        ByteBuf buf = Unpooled.buffer();
        delta.serialize(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    /** The receiving replica reads the delta back by its type and merges it. */
    static void receive(DeltaBasedCRDT replica, byte[] bytes) throws IOException {
        replica.mergeDelta((DeltaBasedCRDT) GenericCRDT.deserializeDataType(replica.getType(), Unpooled.wrappedBuffer(bytes)));
    }

    public static void main(String[] args) throws Exception {
        ReplicaID r1 = new ReplicaID(new Peer(InetAddress.getByName("127.0.0.1"), 18000));
        ReplicaID r2 = new ReplicaID(new Peer(InetAddress.getByName("127.0.0.1"), 18001));

        DeltaAWORSet set1 = new DeltaAWORSet(r1), set2 = new DeltaAWORSet(r2);
        DeltaCausalCounter cnt1 = new DeltaCausalCounter(r1), cnt2 = new DeltaCausalCounter(r2);
        DeltaMVRegister reg1 = new DeltaMVRegister(r1), reg2 = new DeltaMVRegister(r2);
        DeltaEWFlag flag1 = new DeltaEWFlag(r1), flag2 = new DeltaEWFlag(r2);

        // Updates made apart; each delta's bytes are queued for the other replica's copy.
        List<Map.Entry<DeltaBasedCRDT, byte[]>> inFlight = new ArrayList<>();
        inFlight.add(Map.entry(set2, send(set1.add(new StringType("apple")))));
        inFlight.add(Map.entry(set2, send(set1.add(new StringType("pear")))));
        inFlight.add(Map.entry(cnt2, send(cnt1.increment(5))));
        inFlight.add(Map.entry(reg2, send(reg1.assign(new StringType("red")))));
        inFlight.add(Map.entry(flag2, send(flag1.enable())));

        inFlight.add(Map.entry(set1, send(set2.add(new StringType("plum")))));
        inFlight.add(Map.entry(set1, send(set2.remove(new StringType("plum")))));
        inFlight.add(Map.entry(cnt1, send(cnt2.decrement(2))));
        inFlight.add(Map.entry(reg1, send(reg2.assign(new StringType("blue")))));
        inFlight.add(Map.entry(flag1, send(flag2.disable())));

        for (Map.Entry<DeltaBasedCRDT, byte[]> delta : inFlight)
            receive(delta.getKey(), delta.getValue());

        System.out.println("replica 1: set=" + set1.values() + " counter=" + cnt1.value() + " register=" + reg1.get()
                + " flag=" + flag1.readFlag());
        System.out.println("replica 2: set=" + set2.values() + " counter=" + cnt2.value() + " register=" + reg2.get()
                + " flag=" + flag2.readFlag());
        boolean converged = set1.values().containsAll(set2.values()) && set2.values().containsAll(set1.values())
                && cnt1.value() == cnt2.value() && reg1.get().equals(reg2.get()) && flag1.readFlag() == flag2.readFlag();
        System.out.println("delta CRDTs converged: " + converged);

        // Op-based BFT set: labels are primes' products, a label follows those that divide it.
        CRDTOp addX = AWORSetCRDT.add(new StringType("x"));
        CRDTOp addY = AWORSetCRDT.add(new StringType("y"));
        CRDTOp removeX = AWORSetCRDT.remove(new StringType("x"));
        byte[][] payloads = {addX.toPayloadOperation().getPayload(), addY.toPayloadOperation().getPayload(),
                removeX.toPayloadOperation().getPayload()};
        long[] labels = {2, 3, 6}; // remove(x) follows both adds
        AWORSetCRDT<StringType> bft1 = new AWORSetCRDT<>(), bft2 = new AWORSetCRDT<>();
        for (int i : new int[] {0, 1, 2})
            bft1.applyOperation(CRDTOp.fromBytes(payloads[i]), Bytes.of(new byte[] {(byte) i}),
                    new PrimeLabel(BigInteger.valueOf(labels[i])));
        for (int i : new int[] {1, 0, 2})
            bft2.applyOperation(CRDTOp.fromBytes(payloads[i]), Bytes.of(new byte[] {(byte) i}),
                    new PrimeLabel(BigInteger.valueOf(labels[i])));
        System.out.println("BFT op-based set: replica 1 " + bft1 + ", replica 2 " + bft2);
    }
}
