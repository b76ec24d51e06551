/*
 * Holds a causal context together with a map from dots to values. A stored dot is a live value,
 * while a dot the context has seen but the map lacks stands for a removed value. The add and
 * remove mutators change the local map and each returns a small delta kernel, which replicas apply
 * through merge. Deltas from removals carry only context dots and no values. The serializer writes
 * the context, then each dot with its data type tag and value.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.network.ISerializer;

public class CausalKernel {
    private static final Logger logger = LogManager.getLogger(CausalKernel.class);

    protected Map<Timestamp, SerializableType> dotStore; // - can be updated with the kernel
    protected final CausalContext ctx;

    public CausalKernel(ReplicaID replicaID){
        this.ctx = new CausalContext(replicaID);
        this.dotStore = new HashMap<>();
    }

    public CausalKernel(CausalContext c) {
        this.ctx = c;
        this.dotStore = new HashMap<>();
    }

    public CausalContext getCausalContext(){
        return this.ctx;
    }

    public int getDotStoreSize() {
        return this.dotStore.size();
    }

    public Iterator<Map.Entry<Timestamp, SerializableType>> getDotStore() {
        return this.dotStore.entrySet().iterator();
    }

    public Iterator<SerializableType> getIterator() {
        return this.dotStore.values().iterator();
    }

    public Collection<SerializableType> getValues() {
        return this.dotStore.values();
    }

    public Iterator<Timestamp> getDots() {
        return this.dotStore.keySet().iterator();
    }

    public boolean containsDot(final Timestamp dot) {
        return dotStore.containsKey(dot);
    }

    /**
     * CRDT auxiliary methods
     */

    public CausalKernel copy() {
        // The context is copied, but the new map holds the same value objects as this one.
        CausalKernel copy = new CausalKernel(this.ctx.copy());
        copy.dotStore.putAll(this.dotStore);
        return copy;
    }

    /**
     * Merge algorithm of causal kernels
     *
     * [ ............................. ] OTHER
     *   |                         |
     *   | - add new dots to themselves
     *       - possible extra dot added to the other VV
     *       - identity of the new dot is dot.replicaId
     *       - new dot is concurrent with every other individual
     *           - or present in the message context
     *   |                         |
     *   | - message context *dot being identical or a dominate*
     *         - except the ones learnt before arriving
     *   |                         |
     * [ ............................. ] THIS
     */
    public boolean merge(CausalKernel otherKernel) {
        boolean changed = false;
        // Both loops test the contexts as they were before merging. Merging ctx first would make
        // every incoming dot look seen, and none would be added.
        for (Map.Entry<Timestamp, SerializableType> otherPair: otherKernel.dotStore.entrySet()) {
            final Timestamp dot = otherPair.getKey();
            final SerializableType value = otherPair.getValue();

            // - every other individual
            if (!dotStore.containsKey(dot) && !ctx.contains(dot)) {
                dotStore.put(dot, value);
                changed = true;
            }
        }

        // - every other individual or vv
        Iterator<Timestamp> it = dotStore.keySet().iterator();
        while (it.hasNext()) {
            Timestamp dot = it.next();
            // Drops a local dot that the other side has seen but no longer stores, meaning it was
            // removed there.
            if (!otherKernel.dotStore.containsKey(dot) && otherKernel.ctx.contains(dot)) {
                it.remove();
                changed = true;
            }
        }

        this.ctx.merge(otherKernel.ctx);

        // Reports only changes to the dot store, not to the context.
        return changed;
    }

    /**
     * Mutators to change the dots inside the kernel
     */

    //Generate a Delta to add Element
    public CausalKernel add(ReplicaID replicaID, SerializableType value) {
        // The delta gets its own fresh context holding just the new dot, left uncompacted in its
        // cloud, so merging the delta elsewhere adds this value.
        CausalKernel kernel = new CausalKernel(replicaID);

        Timestamp ts = this.ctx.makeDot(replicaID);
        this.dotStore.put(ts, value);
        kernel.dotStore.put(ts, value);
        kernel.ctx.insertDot(ts, false);

        return kernel;
    }

    //Directly add Dot
    public boolean putDot(Timestamp dot, SerializableType value){
        // An existing dot keeps its value and the method returns false. Otherwise the dot is
        // recorded in the cloud without compaction.
        if (!this.dotStore.containsKey(dot)){
            this.dotStore.put(dot, value);
            this.ctx.insertDot(dot, false);
            return true;
        }
        return false;
    }

    public Timestamp addDot(ReplicaID replicaID, SerializableType value) {
        // Works like add, but builds no delta.
        Timestamp ts = this.ctx.makeDot(replicaID);
        this.dotStore.put(ts, value);
        return ts;
    }

    public CausalKernel removeDot(Timestamp dot) {
        // The delta carries the dot in its context and has an empty store, so a replica merging it
        // drops the dot through merge's second loop. An absent dot yields an empty delta.
        CausalKernel kernel = new CausalKernel(ctx.getReplicaID());
        SerializableType valueFound = this.dotStore.get(dot);
        if (valueFound != null) {
            kernel.ctx.insertDot(dot, false);
            this.dotStore.remove(dot);
        }
        return kernel;
    }

    public CausalKernel removeWithValue(SerializableType valueRem) {
        CausalKernel kernel = new CausalKernel(ctx.getReplicaID());
        Iterator<Map.Entry<Timestamp, SerializableType>> it = this.dotStore.entrySet().iterator();
        while (it.hasNext()) {
            var pair = it.next();
            Timestamp dot = pair.getKey();
            SerializableType value = pair.getValue();
            // Matching uses equals, so every dot holding an equal value is removed and goes into
            // the delta's context.
            if (value.equals(valueRem)) {
                kernel.ctx.insertDot(dot, false);
                it.remove();
            }
        }
        kernel.ctx.compact();
        return kernel;
    }
    
    public CausalKernel removeAll() {
        CausalKernel kernel = new CausalKernel(ctx.getReplicaID());
        // Every stored dot goes into the delta's context before the store is cleared.
        kernel.ctx.dotCloud.addAll(dotStore.keySet());
        kernel.ctx.compact();
        this.dotStore.clear();
        return kernel;
    }

    //Generate ISerializer
    public static ISerializer<CausalKernel> serializer = new ISerializer<>() {
        @Override
        public void serialize(CausalKernel kernel, ByteBuf out) throws IOException {
            CausalContext.serializer.serialize(kernel.ctx, out);

            out.writeInt(kernel.dotStore.size());

            for(var pair : kernel.dotStore.entrySet()) {
                Timestamp ts = pair.getKey();
                SerializableType value = pair.getValue();

                Timestamp.serializer.serialize(ts, out);

                DataTypes.serializer.serialize(value.getDataType(), out);
                value.serialize(out);
            }
        }

        @Override
        public CausalKernel deserialize(ByteBuf in) throws IOException {
            CausalContext cc = CausalContext.serializer.deserialize(in);

            int size = in.readInt();

            Map<Timestamp, SerializableType> map = new HashMap<>();
            for(int i = 0; i < size; i++) {
                Timestamp dot = Timestamp.serializer.deserialize(in);
                DataTypes dataType = DataTypes.serializer.deserialize(in);

                // The type tag read just before selects how the value is decoded, following the
                // order that serialize writes.
                SerializableType element = SerializableType.deserializeDataType(dataType, in);

                map.put(dot, element);
            }

            CausalKernel kernel = new CausalKernel(cc);
            kernel.dotStore.putAll(map);
            return kernel;
        }
    };
}
