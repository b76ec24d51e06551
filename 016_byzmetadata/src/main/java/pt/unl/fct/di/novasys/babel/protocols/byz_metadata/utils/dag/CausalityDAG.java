/*
 * Tracks causal dependencies for a replica that holds some collections, using a DAG of operation
 * and ticket nodes to decide when each operation may execute. Local operations enter through
 * addLocalOperation and are placed on the current heads. Remote operations and tickets enter
 * through addRemoteOperation and addTicket; each one then executes, waits in pendingOperations or
 * pendingTickets indexed by missingDependencies, or, for tickets nobody needs, waits as hanging
 * until deleteHangingTickets expires it. Every execution calls resolveDependants, which
 * reprocesses its waiters recursively. addCollection and removeCollection change which collections
 * count as local. A newly added collection stays pending, buffering its operations, until every id
 * in opsNeededForPending and ticketsNeededForPending has arrived, and then all pending collections
 * are released together in causal order.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.dag;

import com.datastax.oss.driver.shaded.guava.common.collect.Sets;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.OpPayload;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Ticket;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Topic;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.dag.ds.DAGDataStructure;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.dag.ds.Node;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.ExecuteResult;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.ExecuteResultBuilder;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.NewCollectionResult;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.OpWithLabel;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.RemoveCollectionResult;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class CausalityDAG {

    private static final Logger logger = LogManager.getLogger(CausalityDAG.class);

    /**
     * Graph of every known node, keyed by id. Nodes of type DEP_FROM_TICKET count as still missing
     * in both missing-dependency checks, so only OPERATION and TICKET nodes satisfy a dependency.
     * The field is protected, so subclasses share it.
     */
    protected final DAGDataStructure localDepGraph;
    /**
     * Global heads over the non-pending local collections. After each update the asserts check
     * that no head is an ancestor of another, and that no head has descendants in the non-pending
     * collections.
     */
    private final Set<Bytes> heads;
    /**
     * The key set is the set of collections this replica holds, pending ones included, and many
     * checks use it as the "is local" test. Each value holds the heads of that collection alone.
     */
    private final Map<String, Set<Bytes>> headsPerCollection;
    /**
     * Operations whose dependencies are not all present yet, keyed by id. An entry leaves when the
     * operation executes or when its collection is removed.
     */
    private final Map<Bytes, Operation> pendingOperations;
    /**
     * Tickets still missing dependencies in locally held collections, keyed by the id of the
     * operation they stand for.
     */
    private final Map<Bytes, Ticket> pendingTickets;
    /**
     * Tickets that no pending operation, pending ticket or pending collection needs yet, each
     * paired with its arrival time from System.currentTimeMillis, which deleteHangingTickets
     * compares against a timeout.
     */
    private final Map<Bytes, Pair<Ticket, Long>> hangingTickets;
    /**
     * Reverse index: collection of the missing id, then missing id, then ids of the pending
     * operations or tickets waiting on it. Entries can outlive their waiters, and
     * removeMissingDependency filters those out when the id arrives.
     */
    private final Map<String, Map<Bytes, Set<Bytes>>> missingDependencies;
    /**
     * Having a key here marks a collection as pending. The value holds the operations already
     * placed in the graph for that collection but not yet reported, until checkPendingCollections
     * releases them.
     */
    private final Map<String, Set<Operation>> pendingCollections;
    /**
     * Per collection, the ids of operations that must arrive before the pending collections can be
     * released.
     */
    private final Map<String, Set<Bytes>> opsNeededForPending;
    /**
     * Per collection, the ids of tickets that must arrive before the pending collections can be
     * released.
     */
    private final Map<String, Set<Bytes>> ticketsNeededForPending;

    public CausalityDAG() {
        localDepGraph = new DAGDataStructure();
        heads = new HashSet<>();
        headsPerCollection = new HashMap<>();
        pendingOperations = new HashMap<>();
        pendingTickets = new HashMap<>();
        hangingTickets = new HashMap<>();
        missingDependencies = new HashMap<>();
        pendingCollections = new HashMap<>();
        opsNeededForPending = new HashMap<>();
        ticketsNeededForPending = new HashMap<>();
    }

    /**
     * Makes collection local and reports what must still be fetched. NewCollectionResult(false)
     * means it is usable at once. NewCollectionResult(true) means it waits only on needs of other
     * pending collections. The map form lists ticket ids per collection that should be requested.
     * The asserts require that the collection is neither held nor pending.
     */
    public NewCollectionResult addCollection(final String collection) {
        assert !headsPerCollection.containsKey(collection);
        assert !pendingCollections.containsKey(collection);
        headsPerCollection.put(collection, new HashSet<>());

        // remove any tickets and requirements for this new collection because they are unnecessary
        pendingTickets.values().removeIf(ticket -> ticket.getOpCollection().equals(collection));
        // Removing tickets from the pending map leaves their entries in missingDependencies.
        // removeMissingDependency later discards waiters that are no longer pending.
        hangingTickets.values().removeIf(p -> p.getLeft().getOpCollection().equals(collection));

        // update missing dependencies for pending tickets because some could be for this new collection
        for (Ticket ticket : pendingTickets.values()) {
            // The collection was registered just above, so ticketMissingDependencies now checks
            // its ids too. A ticket depending on {"new": {x}} with x absent from the graph
            // therefore gains a missing entry for x. addMissingDependencies only adds, so older
            // entries stay.
            Map<String, Set<Bytes>> missing = ticketMissingDependencies(ticket.getLastDepsPerCollection());
            missing.forEach((mColl, ids) -> addMissingDependencies(mColl, ids, ticket.getOpId()));
        }

        // calculate causal context (all dependencies) for new collection, consolidate them into ops and tickets
        Set<Bytes> missingCollectionOps = localDepGraph.collectionNodeIds(collection);
        Map<String, Set<Bytes>> neededTickets = localDepGraph.pseudoTicketIds(headsPerCollection.keySet());
        // Must run before neededTickets is merged into ticketsNeededForPending, because it removes
        // satisfied ids from neededTickets in place.
        addHangingTicketsForNewCollection(neededTickets); // check if hanging tickets can be used for new collection

        // check if any of this collection's tickets were needed for the pending collections
        // if true, then the heads of this collection become needed for the pending collections
        // instead of the tickets for this collection
        Set<Bytes> removedNewTicketsNeeded = ticketsNeededForPending.remove(collection);
        if (removedNewTicketsNeeded != null) {
            opsNeededForPending.computeIfAbsent(collection, k -> new HashSet<>())
                               .addAll(removedNewTicketsNeeded);
        }

        // The first flag says this collection itself needs something. The second says other
        // pending collections are still waiting, which includes any ticket ids just converted to
        // operation ids above.
        boolean hasNewNeededOpsOrTickets = !missingCollectionOps.isEmpty() || !neededTickets.isEmpty();
        boolean hasNeededOpsOrTickets = !opsNeededForPending.isEmpty() || !ticketsNeededForPending.isEmpty();

        // With nothing awaited anywhere, the collection is not put in pendingCollections, so its
        // incoming operations take the executeNewOperation path at once.
        if (!hasNewNeededOpsOrTickets && !hasNeededOpsOrTickets) {
            return new NewCollectionResult(false);
        } else {
            // collect dependencies, add new ops and tickets to their hash maps
            if (hasNewNeededOpsOrTickets) {
                opsNeededForPending.computeIfAbsent(collection, k -> new HashSet<>())
                                   .addAll(missingCollectionOps);
                neededTickets.forEach((coll, ticketIds) ->
                    ticketsNeededForPending.computeIfAbsent(coll, k -> new HashSet<>()).addAll((ticketIds))
                );
            }
            logger.debug("Needed ops for new coll {}: {}", collection, opsNeededForPending);
            logger.debug("Needed tickets for new coll {}: {}", collection, ticketsNeededForPending);
            // initialize pending collection list
            pendingCollections.put(collection, new HashSet<>());
            if (hasNewNeededOpsOrTickets) {
                return new NewCollectionResult(neededTickets);
            } else {
                // only ops or tickets needed by other pending collections remain, no new tickets to request
                return new NewCollectionResult(true);
            }
        }
    }

    /**
     * Consumes hanging tickets whose ids appear in neededTickets, shrinking that map in place so
     * the caller requests only the remainder. A ticket whose local dependencies are all present
     * converts its existing node into a TICKET node without relabelling. Any other matched ticket
     * becomes pending and is recorded as needed. Each matched ticket leaves hangingTickets through
     * the iterator, which allows removal during the loop.
     */
    private void addHangingTicketsForNewCollection(final Map<String, Set<Bytes>> neededTickets) {
        Iterator<Pair<Ticket, Long>> hangingTicketsIt = hangingTickets.values().iterator();
        while (hangingTicketsIt.hasNext()) {
            Ticket ticket = hangingTicketsIt.next().getLeft();
            // For a collection with no needed tickets the default empty set is used, so the remove
            // below returns false and the ticket stays hanging.
            Set<Bytes> collNeededTickets = neededTickets.getOrDefault(ticket.getOpCollection(),
                                                                      Collections.emptySet());
            if (collNeededTickets.remove(ticket.getOpId())) {
                assert !missingDependencies.getOrDefault(ticket.getOpCollection(), Collections.emptyMap())
                                           .containsKey(ticket.getOpId());
                Map<String, Set<Bytes>> missingDeps = ticketMissingDependencies(ticket.getLastDepsPerCollection());
                if (missingDeps.isEmpty()) {
                    assert !ticketsNeededForPending.getOrDefault(ticket.getOpCollection(), Collections.emptySet())
                                                   .contains(ticket.getOpId());
                    // turn the node into a ticket node with the ticket's dependencies
                    Map<String, Map<Bytes, CausalLabel>> res =
                        localDepGraph.changeNodeTypeAndDeps(ticket.getOpId(), ticket.getLastDepsPerCollection(),
                                                            Node.Type.TICKET, false);
                    // no labels are expected to change
                    assert (res.isEmpty());
                } else {
                    // needed ticket needs dependencies, keep it as pending but allow "executing"
                    ticketsNeededForPending.computeIfAbsent(ticket.getOpCollection(), k -> new HashSet<>())
                                           .add(ticket.getOpId());
                    // handlePendingTicket puts the ticket into pendingTickets before calling
                    // addMissingDependencies, whose assert requires the waiter to be pending.
                    handlePendingTicket("addHangingTicketsForNewCollection", ticket, missingDeps);
                }
                // Example: neededTickets {"c": {t1}} with t1 hanging leaves the set for "c" empty,
                // so the "c" key is dropped. If nothing else is needed, the caller's
                // neededTickets.isEmpty() check then holds.
                if (collNeededTickets.isEmpty()) {
                    //we were the last needed ticket for the collection, remove collection from neededTickets
                    neededTickets.remove(ticket.getOpCollection());
                }
                hangingTicketsIt.remove();
            }
        }
    }

    /**
     * Makes collection non-local. It discards its pending operations, rebuilds the global heads if
     * some of them belonged to it, and adjusts what the pending collections still need. It then
     * executes pending tickets that no longer wait on anything. The result carries the ticket ids
     * removed from the graph and one ExecuteResult per executed ticket.
     */
    public RemoveCollectionResult removeCollection(final String collection) {
        // Ids are collected first and removed through keySet afterwards, so the map is not changed
        // while its values are being streamed.
        Set<Bytes> pendingOfCollection = pendingOperations.values().stream()
                                                          .filter(op -> op.getCollection().equals(collection))
                                                          .map(Operation::getId).collect(Collectors.toSet());
        pendingOperations.keySet().removeAll(pendingOfCollection);
        // True only when at least one head of the removed collection was also a global head.
        boolean headsChanged = heads.removeAll(headsPerCollection.remove(collection));

        // Ids that the remaining pending operations depend on in collections no longer held. The
        // removed collection is included, because it has already left headsPerCollection. They are
        // passed as the except argument of removeCollectionNodes.
        Set<Bytes> except = pendingOperations.values().stream()
                                             .flatMap(op -> op.getDependencies().entrySet().stream())
                                             .filter(e -> !headsPerCollection.containsKey(e.getKey()))
                                             .flatMap(e -> e.getValue().stream())
                                             .collect(Collectors.toSet());

        Map<String, Set<Bytes>> removedTickets =
            localDepGraph.removeCollectionNodes(collection, headsPerCollection.keySet(), except);

        // recompute the global heads if some of them belonged to the removed collection
        if (headsChanged) {
            // heads of non-pending collections are candidates if they are not ancestors of the current heads
            Set<Bytes> headsCandidates = headsPerCollection.entrySet().stream()
                                                         .filter(e -> !pendingCollections.containsKey(e.getKey()))
                                                         .flatMap(e -> e.getValue().stream())
                                                         .filter(ch -> heads.stream()
                                                                            .noneMatch(h -> !ch.equals(h) &&
                                                                                         localDepGraph.isAncestor(ch,
                                                                                                                  h)))
                                                         .collect(Collectors.toSet());
            // filter out head candidates that are ancestors of other candidates
            heads.addAll(headsCandidates.stream()
                                        .filter(ch -> headsCandidates.stream()
                                                                     .noneMatch(
                                                                         ch2 -> !ch.equals(ch2) &&
                                                                                localDepGraph.isAncestor(ch, ch2)))
                                        .collect(Collectors.toSet()));
            assert heads.stream()
                        .noneMatch(h -> heads.stream()
                                             .anyMatch(h2 -> !h.equals(h2) && localDepGraph.isAncestor(h, h2)));
            assert heads.stream()
                        .allMatch(h -> localDepGraph.opDescendants(Collections.singleton(h), Collections.emptySet(),
                                                                   Sets.difference(headsPerCollection.keySet(),
                                                                                   pendingCollections.keySet()),
                                                                   false).isEmpty());
        }
        //removes the collection from pending collections, if it was a pending collection
        pendingCollections.remove(collection);

        //if there are pending collections, changes opsNeededForPending
        if (pendingCollections.isEmpty()) {
            // With no pending collection left, nothing waits on these two maps, so they are
            // emptied.
            opsNeededForPending.clear();
            ticketsNeededForPending.clear();
        } else {
            assert !ticketsNeededForPending.containsKey(collection);
            // Operation ids needed from the removed collection can no longer arrive as local
            // operations. Only those that are not already ticket nodes and that some remaining
            // pending operation lists under this collection are converted into needed tickets. The
            // rest are dropped.
            Set<Bytes> removedNewOpsNeeded = opsNeededForPending.remove(collection);
            if (removedNewOpsNeeded != null) {
                // if collection heads were needed for other pending collections,
                // then we need the pseudo tickets for this collection
                Set<Bytes> neededTickets = removedNewOpsNeeded.stream()
                                                              .filter(id -> !localDepGraph.containsTicket(id))
                                                              .filter(id -> pendingOperations.values().stream()
                                                                                             .anyMatch(op -> op.getDependencies()
                                                                                                               .getOrDefault(
                                                                                                                   collection,
                                                                                                                   Collections.emptySortedSet())
                                                                                                               .contains(
                                                                                                                   id)))
                                                              .collect(Collectors.toSet());
                if (!neededTickets.isEmpty()) {
                    ticketsNeededForPending.put(collection, neededTickets);
                }
            }
        }

        LinkedList<ExecuteResult> executeResults = new LinkedList<>();

        // The removed collection is no longer checked by ticketMissingDependencies, so tickets
        // that waited only on its ids become executable here. They are gathered into a set first
        // because processTicket removes entries from pendingTickets.
        Set<Ticket> executableTickets = pendingTickets.values().stream()
                                                      .filter(
                                                          t -> ticketMissingDependencies(t.getLastDepsPerCollection())
                                                              .isEmpty())
                                                      .collect(Collectors.toSet());
        for (Ticket ticket : executableTickets) {
            // execute any pending tickets that have no missing dependencies anymore
            ExecuteResultBuilder builder = new ExecuteResultBuilder();
            processTicket(ticket, builder);
            executeResults.add(builder.build());
        }

        return new RemoveCollectionResult(removedTickets, executeResults);
    }

    /**
     * Returns the internal map itself, so changes made by callers change this object's state.
     */
    public Map<String, Set<Bytes>> getHeadsPerCollection() {
        return headsPerCollection;
    }

    public boolean isPendingCollection(final String collection) {
        return pendingCollections.containsKey(collection);
    }

    /**
     * Union of operations still awaiting dependencies and operations already in the graph for
     * pending collections but not yet reported.
     */
    public Set<Operation> pendingOps() {
        HashSet<Operation> allPendingOps = new HashSet<>(pendingOperations.values());
        allPendingOps.addAll(pendingCollections.values()
                                               .stream()
                                               .flatMap(Collection::stream)
                                               .collect(Collectors.toSet()));
        return allPendingOps;
    }

    /**
     * Union of tickets waiting on dependencies and hanging tickets that nothing needs yet.
     */
    public Set<Ticket> pendingTickets() {
        HashSet<Ticket> allPendingTickets = new HashSet<>(pendingTickets.values());
        allPendingTickets.addAll(hangingTickets.values()
                                               .stream()
                                               .map(Pair::getLeft)
                                               .collect(Collectors.toSet()));
        return allPendingTickets;
    }

    /**
     * True when id is a graph node that is not a DEP_FROM_TICKET placeholder and is not awaited by
     * a pending collection, or when id is a hanging ticket. && binds tighter than ||, so a hanging
     * ticket counts even when it has no node.
     */
    public boolean containsExecutedNode(final Bytes id) {
        Node node = localDepGraph.get(id);
        assert (node == null || !(hangingTickets.containsKey(id)) || !ticketsNeededForPending.getOrDefault(
            node.getCollection(), Collections.emptySet()).contains(id) && !missingDependencies.getOrDefault(
            node.getCollection(), Collections.emptyMap()).containsKey(id) && !pendingTickets.containsKey(id));
        return node != null && node.getType() != Node.Type.DEP_FROM_TICKET &&
               !opsNeededForPending.getOrDefault(node.getCollection(), Collections.emptySet()).contains(id) &&
               !ticketsNeededForPending.getOrDefault(node.getCollection(), Collections.emptySet()).contains(id) ||
               hangingTickets.containsKey(id);
    }

    /**
     * Walks breadth-first from ids the caller has not executed, through the missing dependencies
     * of pending operations and tickets, down to ids that are unknown locally. Each unknown id is
     * grouped by collection and paired with whether that collection is held here. Example: pending
     * op p in "a" misses x in "b", and x is not pending, so the result is {"b": (heldB, {x})}. Ids
     * still needed by pending collections are appended afterwards.
     */
    public Map<String, Pair<Boolean, Set<Bytes>>> missingDependenciesIds(
        final Map<String, Set<Bytes>> nonExecutedIds) {
        final Map<String, Pair<Boolean, Set<Bytes>>> missing = new HashMap<>();
        final Set<Bytes> visited = new HashSet<>();
        final LinkedList<Map.Entry<String, Set<Bytes>>> queue = new LinkedList<>(nonExecutedIds.entrySet());

        while (!queue.isEmpty()) {
            Map.Entry<String, Set<Bytes>> entry = queue.poll();
            String collection = entry.getKey();
            Set<Bytes> ids = entry.getValue();

            for (Bytes id : ids) {
                // visited stops an id reached through several waiters from being expanded twice.
                if (!visited.add(id)) {
                    continue;
                }
                assert !containsExecutedNode(id);

                // now we find if it is missing because it is an operation or ticket not executed yet
                Map<String, Set<Bytes>> nextDeps = null;
                Operation op = pendingOperations.get(id);
                Ticket ticket = pendingTickets.get(id);
                if (op != null) {
                    // operation is pending execution, we have its dependencies here
                    nextDeps = operationMissingDependencies(op.getDependencies());
                    logger.debug("missingDependenciesIds: Op {} missing deps: {}", id, nextDeps);
                } else if (ticket != null) {
                    // ticket is pending execution (missing deps), we have its dependencies here
                    nextDeps = ticketMissingDependencies(ticket.getLastDepsPerCollection());
                    logger.debug("missingDependenciesIds: Ticket {} missing deps: {}", id, nextDeps);
                } else {
                    // missing op or ticket is not known locally, or never will be, because
                    // its collection is not in this replica's membership
                    // cannot recurse further, add to missing dependencies set
                    missing.computeIfAbsent(collection, k ->
                        ImmutablePair.of(headsPerCollection.containsKey(collection), new HashSet<>()))
                           .getValue().add(id);
                }
                if (nextDeps != null) {
                    // we have nextDeps != null only if missing id was for one of our collections
                    // in that case it has non-empty dependencies
                    assert !nextDeps.isEmpty();
                    queue.addAll(nextDeps.entrySet());
                }
            }
        }
        // add operations still needed for pending collection
        opsNeededForPending.forEach((collection, ids) ->
                                        ids.stream()
                                           .filter(id -> !pendingOperations.containsKey(id))
                                           .forEach(id -> missing.computeIfAbsent(collection, k ->
                                                                 ImmutablePair.of(true, new HashSet<>()))
                                                                 .getValue().add(id)));

        // add tickets still needed for pending collection
        ticketsNeededForPending.forEach((collection, ids) ->
                                            ids.stream()
                                               .filter(id -> !pendingTickets.containsKey(id))
                                               .forEach(id -> missing.computeIfAbsent(collection, k ->
                                                                     ImmutablePair.of(false, new HashSet<>()))
                                                                     .getValue().add(id)));

        return missing;
    }

    /**
     * Returns, per collection, operations that descend from the non-redundant start ids, searched
     * across all local collections. The starts must already be graph nodes (asserted).
     */
    public Map<String, Set<Bytes>> operationSince(final Set<Bytes> starts, final boolean canHaveMissingHeads) {
        assert starts.stream().allMatch(localDepGraph::containsKey);
        return localDepGraph.opDescendants(nonRedundantIds(starts), Collections.emptySet(), headsPerCollection.keySet(),
                                                  canHaveMissingHeads);
    }

    /**
     * Like the overload above, but restricted to the given local collections, with explicit end
     * nodes derived from those collections' heads. When the set equals all local collections, it
     * delegates to the simpler form.
     */
    public Map<String, Set<Bytes>> operationSince(final Set<Bytes> starts, final Set<String> collections,
                                                  final boolean canHaveMissingHeads) {
        assert localDepGraph.keySet().containsAll(starts);
        assert headsPerCollection.keySet().containsAll(collections);
        if (collections.equals(headsPerCollection.keySet())) {
            return operationSince(starts, canHaveMissingHeads);
        } else { // need only some of the local collections, so we need to find causal context manually
            // calculate heads for the requested collections
            Map<String, HashSet<Bytes>> endsPerCollection =
                headsPerCollection.entrySet()
                                  .stream()
                                  .filter(e -> collections.contains(e.getKey()))
                                  .collect(Collectors.toMap(Map.Entry::getKey, e -> new HashSet<>(e.getValue())));
            // A head of one requested collection that is an ancestor of a head of another
            // requested collection is dropped, since that later head already covers it. Example:
            // A={a1}, B={b1}, a1 ancestor of b1 gives A={} and B={b1}.
            for (String collection : collections) { // remove all redundant heads
                HashSet<Bytes> collectionHeads = endsPerCollection.get(collection);
                for (String collection2 : collections) {
                    if (!collection2.equals(collection)) {
                        HashSet<Bytes> otherHeads = endsPerCollection.get(collection2);
                        collectionHeads.removeIf(id ->
                                                     otherHeads.stream()
                                                               .anyMatch(id2 -> localDepGraph.isAncestor(id, id2)));
                    }
                }
            }
            return localDepGraph.opDescendants(nonRedundantIds(starts),
                                               endsPerCollection.values()
                                                                .stream()
                                                                .flatMap(Collection::stream)
                                                                .collect(Collectors.toSet()),
                                               collections, canHaveMissingHeads);
        }
    }

    /**
     * Keeps only ids that are not ancestors of another id in the set. Example: {a, b} with a an
     * ancestor of b gives {b}. Every pair is tested with isAncestor, so the cost grows with the
     * square of the set size.
     */
    private Set<Bytes> nonRedundantIds(final Set<Bytes> deps) {
        return deps.stream()
                   .filter(id -> deps.stream()
                                     .noneMatch(id2 -> !id.equals(id2) && localDepGraph.isAncestor(id, id2)))
                   .collect(Collectors.toSet());
    }

    /**
     * The new operation depends on every global head. Since it descends from all of them, it is
     * afterwards the only global head.
     */
    public OpWithLabel addLocalOperation(final String keyspaceName, final String collection, final OpPayload payload,
                                         final PublicKey publicKey, final PrivateKey privateKey) {
        // addLocalOperationCommon copies heads into its own sorted map before returning, so the
        // clear below does not change the new operation's dependencies.
        OpWithLabel opL = addLocalOperationCommon(keyspaceName, collection, payload, heads, publicKey, privateKey);

        heads.clear();
        heads.add(opL.getOperation().getId());
        assert heads.stream()
                    .noneMatch(h -> heads.stream()
                                         .anyMatch(h2 -> !h.equals(h2) && localDepGraph.isAncestor(h, h2)));
        assert heads.stream()
                    .allMatch(h -> localDepGraph.opDescendants(Collections.singleton(h),
                                                               Collections.emptySet(),
                                                               Sets.difference(headsPerCollection.keySet(),
                                                                               pendingCollections.keySet()),
                                                               false).isEmpty());
        return opL;
    }

    /**
     * The new operation depends only on the given ids, after ancestors among them are dropped.
     * Global heads are then updated incrementally instead of being replaced.
     */
    public OpWithLabel addLocalOperation(final String keyspaceName, final String collection, final OpPayload payload,
                                         final Set<Bytes> dependencies, final PublicKey publicKey,
                                         final PrivateKey privateKey) {
        Set<Bytes> nonRedundantDeps = nonRedundantIds(dependencies);
        OpWithLabel opL = addLocalOperationCommon(keyspaceName, collection, payload, nonRedundantDeps, publicKey,
                                                  privateKey);
        updateHeads(opL.getOperation().getId(), nonRedundantDeps);
        return opL;
    }

    /**
     * Example: heads {h1, h2}, deps {h1}, and h2 an ancestor of the new op o give heads {o}. If h2
     * is not an ancestor of o, the heads become {h2, o}.
     */
    private void updateHeads(final Bytes opId, final Set<Bytes> deps) {
        heads.removeAll(deps);
        heads.removeIf(h -> localDepGraph.isAncestor(h, opId));
        heads.add(opId);
        assert heads.stream()
                    .noneMatch(h -> heads.stream()
                                         .anyMatch(h2 -> !h.equals(h2) && localDepGraph.isAncestor(h, h2)));
        assert heads.stream()
                    .allMatch(h -> localDepGraph.opDescendants(Collections.singleton(h),
                                                               Collections.emptySet(),
                                                               Sets.difference(headsPerCollection.keySet(),
                                                                               pendingCollections.keySet()),
                                                               false).isEmpty());
    }

    /**
     * Builds the operation, adds it to the graph as an OPERATION node and updates the heads of its
     * collection, but not the global heads, which the callers update. Both asserts require a held,
     * non-pending collection.
     */
    private OpWithLabel addLocalOperationCommon(final String keyspaceName, final String collection,
                                                final OpPayload payload, final Set<Bytes> dependencies,
                                                final PublicKey publicKey, final PrivateKey privateKey) {
        assert headsPerCollection.containsKey(collection);
        assert !pendingCollections.containsKey(collection);

        // Dependencies are grouped by the collection of their existing node (asserted non-null)
        // into sorted maps and sets, giving the Operation a deterministic dependency order.
        TreeMap<String, SortedSet<Bytes>> depsPerCollection = new TreeMap<>();
        for (Bytes dep : dependencies) {
            Node node = localDepGraph.get(dep);
            assert node != null;
            depsPerCollection.computeIfAbsent(node.getCollection(), k -> new TreeSet<>()).add(dep);
        }

        Operation op =
            new Operation(new Topic(keyspaceName, collection), depsPerCollection, payload, publicKey, privateKey);
        Node node = localDepGraph.addNode(op.getId(), collection, op.getDependencies(), Node.Type.OPERATION);
        // can't be an hanging ticket, since all dependencies are already in the collection heads
        // and so these dependent are local ops, certainly already created

        Set<Bytes> collectionHeads = headsPerCollection.get(collection);
        // Earlier collection heads that the new operation descends from stop being heads.
        collectionHeads.removeIf(id -> localDepGraph.isAncestor(id, op.getId()));
        collectionHeads.add(op.getId());
        assert collectionHeads.stream()
                              .noneMatch(ch -> collectionHeads.stream()
                                                              .anyMatch(ch2 -> !ch.equals(ch2) &&
                                                                               localDepGraph.isAncestor(ch, ch2)));
        assert collectionHeads.stream()
                              .allMatch(h -> localDepGraph.opDescendants(Collections.singleton(h),
                                                                         Collections.emptySet(),
                                                                         Collections.singleton(collection),
                                                                         false)
                                                          .isEmpty());

        return new OpWithLabel(op, node.getLabel());
    }

    /**
     * Entry point for an operation received from elsewhere, which must belong to a held collection
     * (asserted). The ExecuteResult lists what executed, what was flagged, updated labels and
     * missing tickets.
     */
    public ExecuteResult addRemoteOperation(final Operation op) {
        assert headsPerCollection.containsKey(op.getCollection());
        ExecuteResultBuilder builder = new ExecuteResultBuilder();
        processOperation(op, builder);
        logPendingData();
        return builder.build();
    }

    /**
     * Tickets arrive only for collections this replica does not hold (asserted). A ticket awaited
     * by a pending operation, a pending ticket or a pending collection is processed now. Any other
     * ticket is kept as hanging with its arrival time.
     */
    public ExecuteResult addTicket(final Ticket ticket) {
        assert !headsPerCollection.containsKey(ticket.getOpCollection());
        ExecuteResultBuilder builder = new ExecuteResultBuilder();
        // if a pending op/ticket or a pending collection needs this ticket, process it now
        // otherwise, we will store it as an hanging ticket
        if (missingDependencies.getOrDefault(ticket.getOpCollection(), Collections.emptyMap())
                               .containsKey(ticket.getOpId()) ||
            ticketsNeededForPending.getOrDefault(ticket.getOpCollection(), Collections.emptySet())
                                   .contains(ticket.getOpId())) {
            processTicket(ticket, builder);
        } else {
            logger.debug("addTicket: Hanging ticket added: {} deps: {}", ticket.getOpId(),
                         ticket.getLastDepsPerCollection());
            hangingTickets.put(ticket.getOpId(), Pair.of(ticket, System.currentTimeMillis()));
        }
        logPendingData();
        return builder.build();
    }

    /**
     * Drops hanging tickets older than timeout and returns their ids grouped by collection.
     * Example: now=10000 and timeout=5000 expire a ticket that arrived at 4000 (6000 > 5000) but
     * keep one that arrived at 5000 (5000 is not > 5000).
     */
    public Map<String, Set<Bytes>> deleteHangingTickets(long now, long timeout) {
        Map<String, Set<Bytes>> toRemove = hangingTickets.entrySet()
                                                         .stream()
                                                         .filter(e -> now - e.getValue().getRight() > timeout)
                                                         .collect(Collectors.groupingBy(
                                                             e -> e.getValue().getLeft().getOpCollection(),
                                                             Collectors.mapping(Map.Entry::getKey,
                                                                                Collectors.toSet())));
        hangingTickets.keySet()
                      .removeAll(toRemove.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        return toRemove;
    }

    private void logPendingData() {
        if (!pendingOperations.isEmpty()) {
            logger.trace("pending execution: {}", pendingOperations.keySet());
        }
        if (!pendingTickets.isEmpty()) {
            logger.trace("pending tickets: {}", pendingTickets.keySet());
        }
        if (!pendingOperations.isEmpty() || !pendingTickets.isEmpty()) {
            logger.trace("missing dependencies: {}", missingDependencies);
        }
        if (!pendingCollections.isEmpty()) {
            logger.trace("pending collection ops: {}",
                         pendingCollections.values()
                                           .stream()
                                           .flatMap(Collection::stream)
                                           .map(Operation::getId)
                                           .collect(Collectors.toSet()));
        }
        if (!hangingTickets.isEmpty()) {
            logger.trace("hanging tickets: {}", hangingTickets.keySet());
        }
    }

    /**
     * With all dependencies present, the operation runs either as a pending-collection operation
     * or as a new operation. If it was awaited by a pending collection, release of those
     * collections is then attempted. Otherwise it is queued, and hanging tickets whose ids it
     * misses are taken out of hanging and processed.
     */
    private void processOperation(Operation op, ExecuteResultBuilder builder) {
        Map<String, Set<Bytes>> missing = operationMissingDependencies(op.getDependencies());
        if (missing.isEmpty()) { // This operation is free of dependencies

            pendingOperations.remove(op.getId());
            Set<Bytes> collOpsNeeded = opsNeededForPending.getOrDefault(op.getCollection(), Collections.emptySet());
            // The default empty set makes remove return false for collections with no needed
            // operations. Removing an absent key below does nothing.
            boolean neededOpSatisfied = collOpsNeeded.remove(op.getId());
            if (collOpsNeeded.isEmpty()) {
                opsNeededForPending.remove(op.getCollection());
            }

            if (pendingCollections.containsKey(op.getCollection())) {
                executePendingCollectionOperation(op, builder);
            } else {
                executeNewOperation(op, builder);
            }
            if (neededOpSatisfied) {
                checkPendingCollections(builder);
            }
        } else {
            // Some dependencies are missing, requires higher level protocol to resolve the situation.
            logger.debug("processOperation: Missing deps for {}: {}", op.getId(), missing);

            // hanging tickets for any of the missing deps are no longer hanging
            Set<Ticket> noLongerHangingTickets =
                missing.entrySet()
                       .stream()
                       .flatMap(e -> e.getValue().stream())
                       .map(hangingTickets::remove)
                       .filter(Objects::nonNull)
                       .map(Pair::getLeft)
                       .collect(Collectors.toSet());
            // The operation must be registered as waiting before those tickets are processed, so
            // that processTicket finds it as a waiter, adds a TICKET node instead of re-hanging
            // the ticket, and then re-runs this operation.
            handlePendingOperation(op, missing, builder);
            noLongerHangingTickets.forEach(ticket -> processTicket(ticket, builder));
        }
    }

    /**
     * Queues op and indexes each missing id against it. putIfAbsent keeps the first stored copy
     * when the same operation is re-queued.
     */
    private void handlePendingOperation(Operation op, Map<String, Set<Bytes>> missingDeps,
                                        ExecuteResultBuilder builder) {
        pendingOperations.putIfAbsent(op.getId(), op);
        missingDeps.forEach((collection, ids) -> {
            addMissingDependencies(collection, ids, op.getId());
            // if we are not an heads replica for a needed collection, we have no way of knowing if the missing
            // dependency is a ticket or an operation, so just ask for tickets anyway
            if (!headsPerCollection.containsKey(collection) && !pendingCollections.isEmpty()) {
                builder.addMissingTickets(collection, ids);
            }
        });
    }

    /**
     * An operation whose dependencies include an id that is an ancestor of another listed
     * dependency is only reported as suspicious. It gets no graph node and its waiters are not
     * resolved. Example: deps {x, y} with x an ancestor of y are flagged. Otherwise the operation
     * is added and reported with its label, both head sets are updated, and its waiters are
     * re-run.
     */
    private void executeNewOperation(Operation op, ExecuteResultBuilder builder) {
        Set<Bytes> flatDeps = op.getDependencies().values().stream()
                                .flatMap(Collection::stream)
                                .collect(Collectors.toSet());
        if (flatDeps.stream()
                    .anyMatch(dep -> flatDeps.stream()
                                             .anyMatch(
                                                 dep2 -> !dep.equals(dep2) && localDepGraph.isAncestor(dep, dep2)))) {
            // Redundant dependencies, flag operation as suspicious
            builder.addSuspiciousOperation(op);
        } else {
            Node node = localDepGraph.addNode(op.getId(), op.getCollection(), op.getDependencies(),
                                              Node.Type.OPERATION);
            builder.addExecutedOperation(op, node.getLabel());

            // check new heads for collection
            Set<Bytes> collectionHeads = headsPerCollection.get(op.getCollection());
            assert collectionHeads != null;
            collectionHeads.removeIf(id -> localDepGraph.isAncestor(id, op.getId()));
            collectionHeads.add(op.getId());
            assert collectionHeads.stream()
                                  .noneMatch(ch -> collectionHeads.stream()
                                                                  .anyMatch(ch2 -> !ch.equals(ch2) &&
                                                                                   localDepGraph.isAncestor(ch, ch2)));
            assert collectionHeads.stream()
                                  .allMatch(h -> localDepGraph.opDescendants(Collections.singleton(h),
                                                                             Collections.emptySet(),
                                                                             Collections.singleton(op.getCollection()),
                                                                             false).isEmpty());
            // Global heads lose every dependency of the operation and every ancestor of it, then
            // gain the operation itself.
            updateHeads(op.getId(), flatDeps);

            Set<Bytes> dependants = removeMissingDependency(op.getCollection(), op.getId());
            if (dependants != null) {
                resolveDependants(dependants, builder);
            }
        }
    }

    /**
     * Places an operation of a pending collection in the graph without reporting it or touching
     * any heads, keeping it for checkPendingCollections. An existing node, such as a ticket or
     * placeholder, is turned into an OPERATION node with the operation's dependencies, and the
     * labels this changes are reported.
     */
    private void executePendingCollectionOperation(Operation op, ExecuteResultBuilder builder) {
        Set<Operation> pendingCollectionExecutables = pendingCollections.get(op.getCollection());
        assert pendingCollectionExecutables != null;
        if (localDepGraph.containsKey(op.getId())) {
            // node already exists, change it to an operation node with the operation's deps
            Map<String, Map<Bytes, CausalLabel>> updateLabels =
                localDepGraph.changeNodeTypeAndDeps(op.getId(), op.getDependencies(), Node.Type.OPERATION, true);
            builder.addUpdatedLabels(updateLabels);
        } else {
            localDepGraph.addNode(op.getId(), op.getCollection(), op.getDependencies(), Node.Type.OPERATION);
        }
        pendingCollectionExecutables.add(op);

        Set<Bytes> dependants = removeMissingDependency(op.getCollection(), op.getId());
        if (dependants != null) {
            resolveDependants(dependants, builder);
        }
    }

    /**
     * Re-runs each waiter that is still pending. Ids found in neither pending map are skipped.
     * Processing can recurse through processOperation and processTicket, so a long dependency
     * chain deepens the call stack.
     */
    private void resolveDependants(final Set<Bytes> dependants, final ExecuteResultBuilder builder) {
        for (Bytes succ : dependants) {
            Operation dependantOp = pendingOperations.get(succ);
            if (dependantOp == null) {
                Ticket dependantTicket = pendingTickets.get(succ);
                if (dependantTicket != null) {
                    // Dependant is a ticket
                    processTicket(dependantTicket, builder);
                }
            } else {
                // Dependant is an operation
                processOperation(dependantOp, builder);
            }
        }
    }

    /**
     * Releases all pending collections at once, and only when both needed maps are empty. Their
     * buffered operations are reported in causal order, and collection and global heads are set
     * from them.
     */
    private void checkPendingCollections(ExecuteResultBuilder builder) {
        // if there is no more needed ops or tickets for pending collections,
        // then the collections were fully received, and we can begin processing
        // their pending operations in a causally consistent order
        if (opsNeededForPending.isEmpty() && ticketsNeededForPending.isEmpty()) {
            pendingCollections.forEach((collection, executables) -> {

                Set<Bytes> collectionHeads = headsPerCollection.get(collection);
                assert collectionHeads != null;

                List<OpWithLabel> causallyOrdered = localDepGraph.causalOrder(executables);
                builder.addNewCollectionExecutedOperations(collection, causallyOrdered);

                // missing operations were all executed, check if some can be added as collection heads
                for (OpWithLabel opL : causallyOrdered.reversed()) {
                    Bytes id = opL.getOperation().getId();
                    boolean isHead =
                        collectionHeads.stream().noneMatch(h -> localDepGraph.isAncestor(id, h));
                    if (isHead) {
                        collectionHeads.add(id);
                    }
                }

                // remove any heads that aren't heads anymore
                heads.removeIf(h -> collectionHeads.stream()
                                                      .anyMatch(ch -> localDepGraph.isAncestor(h, ch)));
                // add collection heads that are not ancestors of the local heads
                collectionHeads.stream()
                               .filter(ch -> heads.stream()
                                                  .noneMatch(h -> localDepGraph.isAncestor(ch, h)))
                               .forEach(heads::add);

                assert collectionHeads.stream()
                                      .noneMatch(ch -> collectionHeads.stream()
                                                                      .anyMatch(
                                                                          ch2 -> !ch.equals(ch2) &&
                                                                                 localDepGraph.isAncestor(ch, ch2)));
                assert collectionHeads.stream()
                                      .allMatch(h -> localDepGraph.opDescendants(Collections.singleton(h),
                                                                                 Collections.emptySet(),
                                                                                 Collections.singleton(collection),
                                                                                 false)
                                                                  .isEmpty());
                assert heads.stream()
                            .noneMatch(h -> heads.stream()
                                                 .anyMatch(h2 -> !h.equals(h2) && localDepGraph.isAncestor(h, h2)));
                assert heads.stream()
                            .allMatch(h -> localDepGraph.opDescendants(Collections.singleton(h),
                                                                       Collections.emptySet(),
                                                                       Sets.difference(headsPerCollection.keySet(),
                                                                                       pendingCollections.keySet()),
                                                                       false).isEmpty());
            });
            // Cleared after the loop instead of inside it, because the forEach iterates over this
            // map.
            pendingCollections.clear();
        } else {
            logger.debug("checkPendingCollection: remaining needed ops for pending collections {}: {}",
                         pendingCollections.keySet(), opsNeededForPending);
            logger.debug("checkPendingCollection: remaining needed tickets for pending collections {}: {}",
                         pendingCollections.keySet(), ticketsNeededForPending);
        }
    }

    /**
     * Adds a ticket whose local dependencies are all present, or queues it otherwise. The builder
     * stops listing the ticket as missing even when the graph already holds it as a TICKET node,
     * in which case nothing else happens.
     */
    private void processTicket(Ticket ticket, ExecuteResultBuilder builder) {
        builder.removeMissingTicket(ticket.getOpCollection(), ticket.getOpId());
        if (!localDepGraph.containsTicket(ticket.getOpId())) {
            Map<String, Set<Bytes>> missing = ticketMissingDependencies(ticket.getLastDepsPerCollection());
            if (missing.isEmpty()) { // This Ticket is free of dependencies
                pendingTickets.remove(ticket.getOpId());

                Set<Bytes> collTicketsNeeded = ticketsNeededForPending.getOrDefault(ticket.getOpCollection(),
                                                                                    Collections.emptySet());
                boolean neededTicketSatisfied = collTicketsNeeded.remove(ticket.getOpId());
                if (collTicketsNeeded.isEmpty()) {
                    ticketsNeededForPending.remove(ticket.getOpCollection());
                }

                logger.info("processTicket: New Ticket added: {} deps: {}", ticket.getOpId(),
                            ticket.getLastDepsPerCollection());

                // The waiters are taken before the graph is updated because their presence decides
                // the branch: an existing node is converted, no waiters means the ticket is
                // re-hung, and otherwise a new TICKET node is added.
                Set<Bytes> dependants = removeMissingDependency(ticket.getOpCollection(), ticket.getOpId());
                // Labels are recomputed, through the last argument, only when this ticket
                // satisfied a pending-collection need. The changes are reported to the caller.
                if (localDepGraph.containsKey(ticket.getOpId())) {
                    // existing node changes type to ticket, and must be updated with correct deps
                    Map<String, Map<Bytes, CausalLabel>> updatedLabels =
                        localDepGraph.changeNodeTypeAndDeps(ticket.getOpId(), ticket.getLastDepsPerCollection(),
                                                            Node.Type.TICKET,
                                                            neededTicketSatisfied);
                    builder.addUpdatedLabels(updatedLabels);
                } else if (dependants == null || dependants.isEmpty()) {
                    // Nothing waits on this ticket, so it goes back to hanging with a fresh
                    // timestamp and can expire through deleteHangingTickets.
                    hangingTickets.put(ticket.getOpId(), Pair.of(ticket, System.currentTimeMillis()));
                    logger.debug("processTicket: Hanging ticket added: {} deps: {}", ticket.getOpId(),
                                 ticket.getLastDepsPerCollection());
                } else { // ticket is needed to add other operations, so we add it as "node" with type ticket
                    localDepGraph.addNode(ticket.getOpId(), ticket.getOpCollection(),
                                          ticket.getLastDepsPerCollection(), Node.Type.TICKET);
                }
                if (dependants != null) {
                    resolveDependants(dependants, builder);
                }
                if (neededTicketSatisfied) {
                    checkPendingCollections(builder);
                }
            } else {
                // Some dependencies are missing, requires higher level protocol to resolve the situation.
                handlePendingTicket("processTicket", ticket, missing);
            }
        }
        // ticket already exists locally, nothing to execute
    }

    /**
     * Queues a ticket and indexes its missing ids. tag names the caller in the debug log. Every
     * missing collection must be held locally (asserted), which holds because
     * ticketMissingDependencies only reports held collections.
     */
    private void handlePendingTicket(final String tag, final Ticket ticket,
                                     final Map<String, Set<Bytes>> missing) {
        logger.debug("{}: Missing deps for {}: {}", tag, ticket.getOpId(), missing);
        pendingTickets.putIfAbsent(ticket.getOpId(), ticket);
        missing.forEach((collection, ids) -> {
            assert headsPerCollection.containsKey(collection);
            addMissingDependencies(collection, ids, ticket.getOpId());
        });
    }

    /**
     * Records dependant as waiting on each id in dependencies under collection. The waiter must
     * already be in a pending map (asserted), so callers store it there first.
     */
    private void addMissingDependencies(final String collection, final Set<Bytes> dependencies,
                                        final Bytes dependant) {
        assert pendingOperations.containsKey(dependant) || pendingTickets.containsKey(dependant);
        Map<Bytes, Set<Bytes>> collectionMissing =
            missingDependencies.computeIfAbsent(collection, k -> new HashMap<>());
        dependencies.forEach(id ->
                                 collectionMissing.computeIfAbsent(id, k -> new HashSet<>()).add(dependant));
    }

    /**
     * Returns the waiters of id that are still pending, or null when none were recorded. Waiters
     * discarded meanwhile, for example by addCollection or removeCollection, are filtered out. The
     * collection's inner map is dropped once it becomes empty.
     */
    private Set<Bytes> removeMissingDependency(final String collection, final Bytes id) {
        Map<Bytes, Set<Bytes>> collMissingDeps =
            missingDependencies.getOrDefault(collection, Collections.emptyMap());
        Set<Bytes> dependants = collMissingDeps.remove(id);
        if (dependants != null) {
            dependants.removeIf(d -> !pendingOperations.containsKey(d) && !pendingTickets.containsKey(d));
        }
        if (dependants != null && collMissingDeps.isEmpty()) {
            missingDependencies.remove(collection);
        }
        return dependants;
    }

    /**
     * An operation dependency is missing when the graph has no node for it or only a
     * DEP_FROM_TICKET placeholder, in any collection. Example: {"a": {x, y}} with x an OPERATION
     * node and y absent gives {"a": {y}}.
     */
    private Map<String, Set<Bytes>> operationMissingDependencies(final SortedMap<String, SortedSet<Bytes>> deps) {
        HashMap<String, Set<Bytes>> missing = new HashMap<>();
        deps.forEach((collection, ids) ->
                         ids.forEach(id -> {
                             Node node = localDepGraph.get(id);
                             if (node == null || node.getType() == Node.Type.DEP_FROM_TICKET) {
                                 missing.computeIfAbsent(collection, k -> new HashSet<>()).add(id);
                             }
                         }));
        return missing;
    }

    /**
     * Same test as for operations, but dependencies in collections this replica does not hold are
     * ignored, so a ticket depending only on non-local collections is never missing anything.
     */
    private Map<String, Set<Bytes>> ticketMissingDependencies(final SortedMap<String, SortedSet<Bytes>> deps) {
        HashMap<String, Set<Bytes>> missing = new HashMap<>();
        deps.forEach((collection, ids) -> {
            if (headsPerCollection.containsKey(collection)) {
                ids.forEach(id -> {
                    Node node = localDepGraph.get(id);
                    if (node == null || node.getType() == Node.Type.DEP_FROM_TICKET) {
                        missing.computeIfAbsent(collection, k -> new HashSet<>()).add(id);
                    }
                });
            }
        });
        return missing;
    }

}
