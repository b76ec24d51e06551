/*
 * Extends the causality DAG by recording, for every operation it adds or executes, a
 * per-collection set of the latest dependencies it transitively depends on. The cache is filled in
 * the same order as operations enter the graph, because each entry is built from the entries of
 * the operation's direct dependencies. generateTicket later reads one entry, sorts it, and signs
 * it into a Ticket for a topic.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.dag;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.OpPayload;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Ticket;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Topic;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.ExecuteResult;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.OpWithLabel;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class TrustedCausalityDAG extends CausalityDAG {

    /**
     * Operation id to (collection to dependency ids): the op's direct dependencies plus the most
     * recent inherited dependencies in other collections, with entries that are ancestors of other
     * entries dropped.
     */
    private final Map<Bytes, Map<String, Set<Bytes>>> opCollectionDepsCache;

    public TrustedCausalityDAG() {
        super();
        opCollectionDepsCache = new HashMap<>();
    }

    @Override
    public OpWithLabel addLocalOperation(String keyspaceName, String collection, OpPayload payload, PublicKey publicKey, PrivateKey privateKey) {
        OpWithLabel res = super.addLocalOperation(keyspaceName, collection, payload, publicKey, privateKey);
        addOpToCache(res.getOperation());
        return res;
    }

    @Override
    public OpWithLabel addLocalOperation(String keyspaceName, String collection, OpPayload payload, Set<Bytes> dependencies, PublicKey publicKey, PrivateKey privateKey) {
        OpWithLabel res = super.addLocalOperation(keyspaceName, collection, payload, dependencies, publicKey, privateKey);
        addOpToCache(res.getOperation());
        return res;
    }

    @Override
    public ExecuteResult addRemoteOperation(Operation op) {
        ExecuteResult res = super.addRemoteOperation(op);
        // Only operations the parent reports as executed are cached; an operation still waiting
        // for dependencies gets its entry when a later call executes it.
        for (OpWithLabel executedOp : res.getExecutedOperations()) {
            addOpToCache(executedOp.getOperation());
        }
        return res;
    }

    public Ticket generateTicket(Bytes opId, Topic topic, PublicKey publicKey, PrivateKey privateKey) {
        // The operation must already have been added or executed here; otherwise cache is null and
        // the forEach below throws.
        Map<String, Set<Bytes>> cache = opCollectionDepsCache.get(opId);
        assert cache != null;
        // Tree collections give the ticket a deterministic order of collections and ids,
        // independent of hash order.
        TreeMap<String, SortedSet<Bytes>> lastConcurrentDepsPerCollection = new TreeMap<>();
        cache.forEach((coll, collDeps) -> {
            TreeSet<Bytes> sortedDeps = new TreeSet<>(collDeps);
            lastConcurrentDepsPerCollection.put(coll, sortedDeps);
        });
        return new Ticket(opId, topic, lastConcurrentDepsPerCollection, publicKey, privateKey);
    }

    /**
     * Example: op depends on a1 in A, and a1's entry is {A:{a0}, B:{b1}}. The result starts as
     * {A:{a1}}, inherited deps are {B:{b1}}, and nothing prunes b1, so the entry becomes {A:{a1},
     * B:{b1}}.
     */
    private void addOpToCache(Operation op) {
        HashMap<String, Set<Bytes>> lastConcurrentDepsPerCollection = new HashMap<>();
        Map<String, Set<Bytes>> depsOfDeps = calculateDepsOfDeps(op, lastConcurrentDepsPerCollection);
        //Drop deps of deps that are ancestors of other deps in the same collection
        depsOfDeps.forEach((coll, collDeps) -> {
            Set<Bytes> collLastConcurrentDeps = lastConcurrentDepsPerCollection.computeIfAbsent(coll, c -> new HashSet<>());
            // The snapshot is compared against, so removals made by removeIf do not change which
            // deps count as descendants.
            HashSet<Bytes> copy = new HashSet<>(collDeps);
            copy.addAll(collLastConcurrentDeps);
            collDeps.removeIf(dep -> copy.stream().anyMatch(dep2 -> !dep.equals(dep2) && localDepGraph.isAncestor(dep, dep2)));
            collLastConcurrentDeps.addAll(collDeps);
        });
        opCollectionDepsCache.put(op.getId(), lastConcurrentDepsPerCollection);
    }

    /**
     * Fills lastConcurrentDepsPerCollection with the direct dependencies and returns the inherited
     * entries of those dependencies, grouped by collection.
     */
    private Map<String, Set<Bytes>> calculateDepsOfDeps(Operation op, Map<String, Set<Bytes>> lastConcurrentDepsPerCollection) {
        SortedMap<String, SortedSet<Bytes>> deps = op.getDependencies();
        HashMap<String, Set<Bytes>> depsOfDeps = new HashMap<>();
        deps.forEach((coll, collDeps) -> collDeps.forEach(dep -> {
            lastConcurrentDepsPerCollection.computeIfAbsent(coll, c -> new HashSet<>()).addAll(collDeps);
            // Each dependency must already have a cache entry, or depCache is null and this
            // throws.
            Map<String, Set<Bytes>> depCache = opCollectionDepsCache.get(dep);
            depCache.forEach((cacheColl, cacheCollDeps) -> {
                // A dependency's own-collection history is skipped because the dependency itself
                // is the newer entry for that collection.
                if (!coll.equals(cacheColl))
                    depsOfDeps.computeIfAbsent(cacheColl, c -> new HashSet<>()).addAll(cacheCollDeps);
            });
        }));
        return depsOfDeps;
    }
}
