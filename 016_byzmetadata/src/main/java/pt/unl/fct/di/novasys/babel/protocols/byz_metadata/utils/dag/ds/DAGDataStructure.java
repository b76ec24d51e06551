/*
 * Keeps the causal graph of operations and tickets as a map from id to Node, giving each node a
 * prime-product label built from its predecessors' labels so that labels can be compared to test
 * ancestry. Placeholder nodes of type DEP_FROM_TICKET stand for dependencies known only through a
 * ticket; they carry label 1 and add nothing to labels. Beside the map it keeps a per-collection
 * index and a set of root nodes, both updated at each node addition, type change or removal. When
 * a collection is unsubscribed, its nodes are removed, turned into placeholders or into pseudo
 * tickets, and predecessors are revisited recursively. Queries give descendants, causal order and
 * pseudo-ticket ids.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.dag.ds;

import com.datastax.oss.driver.shaded.guava.common.collect.ImmutableSet;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.labels.implementations.prime.PrimeLabel;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.OpWithLabel;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class DAGDataStructure extends HashMap<Bytes, Node> {

    private static final Logger logger = LogManager.getLogger(DAGDataStructure.class);

    /**
     * Next fresh prime for a label; it advances on every label made, including relabels, so no two
     * labels share a fresh prime.
     */
    private BigInteger currentPrime;

    /**
     * Collection name to its nodes, placeholders included; a key is dropped when its set becomes
     * empty.
     */
    private final Map<String, Set<Node>> collectionCache;

    /**
     * Nodes whose predecessors are all placeholders, or which have none; opDescendants uses them
     * as extra starting points.
     */
    private final Set<Node> roots;

    public DAGDataStructure() {
        super();
        currentPrime = BigInteger.valueOf(2);
        collectionCache = new HashMap<>();
        roots = new HashSet<>();
    }

    /**
     * Folds with lcm(a,b) = a*b/gcd(a,b), starting from 1, so an empty stream yields 1.
     */
    private static BigInteger lcm(Stream<BigInteger> numbers) {
        return numbers.reduce(BigInteger.ONE, (a, b) ->
                a.multiply(b).divide(a.gcd(b)));
    }

    /**
     * Label = fresh prime × lcm of the predecessors' labels. Example: a with no preds gets 2; b
     * and c after a get 3×2=6 and 5×2=10; d after b and c gets 7×lcm(6,10)=7×30=210. The lcm keeps
     * shared ancestor a's prime 2 from being counted twice.
     */
    private PrimeLabel newLabel(Set<Node> predecessors) {
        PrimeLabel label = new PrimeLabel(currentPrime.multiply(lcm(predecessors.stream()
                .map(n -> ((PrimeLabel) n.getLabel()).prime()))));
        currentPrime = currentPrime.nextProbablePrime();
        return label;
    }

    public boolean isAncestor(Bytes id1, Bytes id2) {
        assert containsKey(id1);
        assert containsKey(id2);
        return isAncestor(get(id1), get(id2));
    }

    private boolean isAncestor(Node node1, Node node2) {
        assert node1 != node2;
        assert !node1.getLabel().equals(node2.getLabel());
        assert node1.getType() != Node.Type.DEP_FROM_TICKET;
        assert node2.getType() != Node.Type.DEP_FROM_TICKET;
        // Quick exit: node1 cannot be an ancestor when its label compares after node2's.
        if (node1.getLabel().compareTo(node2.getLabel()) > 0)
            return false;

        return node2.getLabel().causalRelation(node1.getLabel()) > 0;
    }

    public boolean containsTicket(Bytes id) {
        Node node = get(id);
        return node != null && node.getType() == Node.Type.TICKET;
    }

    /**
     * After a node becomes a root, its successors are unlinked from the root set through
     * tryRemoveRoot, so a root never sits directly under another root, which the asserts check.
     */
    private void tryAddRoot(Node newPotentialRoot) {
        if (newPotentialRoot.getPredecessors().stream().allMatch(p -> p.getType() == Node.Type.DEP_FROM_TICKET)) {
            if (roots.add(newPotentialRoot))
                logger.debug("Added root: {}", newPotentialRoot.getId());
            newPotentialRoot.getSuccessors().forEach(this::tryRemoveRoot);
            assert newPotentialRoot.getPredecessors().stream().noneMatch(roots::contains);
            assert newPotentialRoot.getSuccessors().stream().noneMatch(roots::contains);
        }
    }

    /**
     * Removing a root lets its successors be reconsidered as roots in turn.
     */
    private void tryRemoveRoot(Node root) {
        if (roots.remove(root)) {
            logger.debug("Removed root: {}", root.getId());
            root.getSuccessors().forEach(this::tryAddRoot);
        }
    }

    /**
     * Resolves dependency ids to nodes. A ticket ignores dependencies in its own collection. An
     * unknown id creates a placeholder with label 1, which only tickets may do, so an operation's
     * dependencies must already be present.
     */
    private Set<Node> nodesFromDependencies(String nodeCollection, SortedMap<String, SortedSet<Bytes>> dependencies, Node.Type type) {
        return dependencies.entrySet().stream()
                .flatMap(e -> {
                    String depsCollection = e.getKey();
                    if (nodeCollection.equals(depsCollection) && type == Node.Type.TICKET)
                        return null;
                    SortedSet<Bytes> deps = e.getValue();
                    return deps.stream().map(d -> computeIfAbsent(d, k -> {
                        assert type == Node.Type.TICKET;
                        Node ticketDepNode = new Node(d, depsCollection, Node.Type.DEP_FROM_TICKET, new PrimeLabel(BigInteger.ONE));
                        collectionCache.computeIfAbsent(depsCollection, n -> new HashSet<>()).add(ticketDepNode);
                        logNewNode("nodesFromDependencies", ticketDepNode);
                        return ticketDepNode;
                    }));
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * The id must be new. The node's label is computed from predecessors before it is linked as
     * their successor, and the root check runs last, once both edge directions exist.
     */
    public Node addNode(Bytes id, String collection, SortedMap<String, SortedSet<Bytes>> dependencies, Node.Type type) {
        assert !containsKey(id);
        Set<Node> predecessors = nodesFromDependencies(collection, dependencies, type);
        Node node = new Node(id, predecessors, collection, type, newLabel(predecessors));
        put(id, node);
        collectionCache.computeIfAbsent(collection, k -> new HashSet<>()).add(node);
        //Add node to its predecessors' successors
        for (Node pred : predecessors) {
            pred.getSuccessors().add(node);
        }
        tryAddRoot(node);
        logNewNode("addNode", node);
        return node;
    }


    /**
     * Change the node's type, and if needed, update its current dependencies
     * (this might cause the removal of nodes)
     *
     * @param id                  node id
     * @param dependencies        in dependencies
     * @param type                one of OPERATION or TICKET
     * @param updateDescendantLabels whether label updates are propagated to the node's descendants
     * @return a map of new operations labels (by collection) that should be executed
     */
    public Map<String, Map<Bytes, CausalLabel>> changeNodeTypeAndDeps(Bytes id, SortedMap<String, SortedSet<Bytes>> dependencies, Node.Type type, boolean updateDescendantLabels) {
        Node node = get(id);
        assert node != null;
        assert type == Node.Type.OPERATION || type == Node.Type.TICKET;
        assert node.getType() != type;

        // A node becoming a ticket drops its same-collection dependencies here, as
        // nodesFromDependencies skips them.
        Set<Node> depNodes = nodesFromDependencies(node.getCollection(), dependencies, type);
        //New dep nodes vs node predecessors
        Set<Node> newDepNodes = depNodes.stream()
                .filter(n -> !node.getPredecessors().contains(n))
                .collect(Collectors.toSet());
        Set<Node> oldDepNodes = node.getPredecessors().stream()
                .filter(n -> !depNodes.contains(n))
                .collect(Collectors.toSet());

        //Change node type and predecessors
        Node.Type oldType = node.getType();
        node.setType(type);
        node.setPredecessors(depNodes);
        logChangedNode("changeNodeTypeAndDeps", node);

        newDepNodes.forEach(n -> n.getSuccessors().add(node));
        // A placeholder left without successors no longer stands for anything and is dropped from
        // both the map and the collection index.
        oldDepNodes.forEach(n -> {
            Set<Node> nSuccs = n.getSuccessors();
            nSuccs.remove(node);
            //Old dep
            if (nSuccs.isEmpty() && n.getType() == Node.Type.DEP_FROM_TICKET) {
                //Remove node
                remove(n.getId());
                //Remove from cache
                Set<Node> collCache = collectionCache.get(n.getCollection());
                collCache.remove(n);
                if (collCache.isEmpty())
                    collectionCache.remove(n.getCollection());
                logRemovedNode("changeNodeTypeAndDeps", n);
            }
        });
        // Removing then re-adding recomputes root status from the new predecessor set.
        tryRemoveRoot(node);
        tryAddRoot(node);

        //New operation/ticket per se is causally after new deps
        boolean needsUpdate = oldType == Node.Type.DEP_FROM_TICKET || !newDepNodes.isEmpty();
        if (needsUpdate && !updateDescendantLabels) {
            //Only need to propagate update on this node locally
            updateLabel(node);
            if (type == Node.Type.OPERATION)
                return Map.of(node.getCollection(), Map.of(node.getId(), node.getLabel()));
        } else if (needsUpdate) {
            //Propagate update
            return updateForwardLabels(Set.of(node));
        }
        return Collections.emptyMap();
    }

    private void updateLabel(Node node) {
        node.setLabel(newLabel(node.getPredecessors()));
    }

    /**
     * Relabels the start nodes and everything reachable after them, in the order of Node's
     * comparison. The TreeSet holds each pending node once even when reached along several paths.
     * Returns the new labels of operation nodes, grouped by collection.
     */
    private Map<String, Map<Bytes, CausalLabel>> updateForwardLabels(Set<Node> starts) {
        HashMap<String, Map<Bytes, CausalLabel>> updatedLabels = new HashMap<>();
        TreeSet<Node> causalQueue = new TreeSet<>(starts);
        Node node = causalQueue.pollFirst();
        while (node != null) {
            updateLabel(node);
            if (node.getType() == Node.Type.OPERATION) {
                updatedLabels.computeIfAbsent(node.getCollection(), k -> new HashMap<>())
                        .put(node.getId(), node.getLabel());
            }
            causalQueue.addAll(node.getSuccessors());
            node = causalQueue.pollFirst();
        }
        return updatedLabels;
    }

    /**
     * Processes the operations of the removed collection.
     * <p>
     * Each node of the removed collection (and, recursively, its unsubscribed predecessors) is either
     * removed, turned into a dependency from a ticket, or, if it is an operation still needed by
     * subscribed collections, turned into a pseudo ticket.
     *
     * @param removedCollection Collection which has been removed
     * @param subscribedCollections Collections still subscribed
     * @param except Ids of nodes that must not be removed or turned into dependencies from tickets
     * @return A Map of CC tickets that has changed/removed, by respective collections
     */
    public Map<String, Set<Bytes>> removeCollectionNodes(String removedCollection, Set<String> subscribedCollections, Set<Bytes> except) {
        // Returns an empty map when the collection has no nodes.
        Set<Node> collectionNodes = collectionCache.get(removedCollection);
        if (collectionNodes == null)
            return Collections.emptyMap();

        HashSet<Node> removedNodes = new HashSet<>();
        HashMap<String, Set<Bytes>> removedOrChangedTickets = new HashMap<>();
        // Nodes may be removed during recursion from an earlier node, so each one is checked again
        // before it is processed.
        for (Node node : collectionNodes) {
            if (!containsKey(node.getId()))
                continue;
            processNodeForRemoval(node, subscribedCollections, removedNodes, removedOrChangedTickets, except);
        }

        // Index entries are pruned after the loop, since removing them while iterating
        // collectionNodes would break the iteration.
        for (Node node : removedNodes) {
            Set<Node> removedNodeCollectionNodes = collectionCache.get(node.getCollection());
            removedNodeCollectionNodes.remove(node);
            if (removedNodeCollectionNodes.isEmpty())
                collectionCache.remove(node.getCollection());
        }
        if (collectionNodes.isEmpty())
            collectionCache.remove(removedCollection);

        return removedOrChangedTickets;
    }

    /**
     * Removable if the node is a non-placeholder, not excepted, and every successor is in an
     * unsubscribed collection and not a ticket of another collection; or if it is a placeholder
     * left with no successors.
     */
    private boolean isNodeRemovable(Node node, Set<String> subscribedCollections, Set<Bytes> except) {
        assert !subscribedCollections.contains(node.getCollection());
        return (node.getSuccessors().stream().allMatch(n -> !subscribedCollections.contains(n.getCollection()) &&
                                                            (n.getType() != Node.Type.TICKET || node.getCollection().equals(n.getCollection())))
                && node.getType() != Node.Type.DEP_FROM_TICKET && !except.contains(node.getId()))
               || (node.getSuccessors().isEmpty() && node.getType() == Node.Type.DEP_FROM_TICKET);
    }

    /**
     * A node only needed by tickets of other unsubscribed collections can be reduced to a
     * placeholder.
     */
    private boolean isTicketUnnecessary(Node node, Set<String> subscribedCollections, Set<Bytes> except) {
        assert !subscribedCollections.contains(node.getCollection());
        return node.getSuccessors().stream().noneMatch(n -> subscribedCollections.contains(n.getCollection()))
               && node.getType() != Node.Type.DEP_FROM_TICKET && !except.contains(node.getId());
    }

    /**
     * Nodes of subscribed collections and nodes already removed are left alone. Otherwise the
     * checks run in order: remove, reduce to a placeholder, or keep an operation as a pseudo
     * ticket. Tickets and pseudo tickets failing both checks stay unchanged.
     */
    private void processNodeForRemoval(Node node, Set<String> subscribedCollections, Set<Node> removedNodes, Map<String, Set<Bytes>> removedOrChangedTickets, Set<Bytes> except) {
        if (subscribedCollections.contains(node.getCollection()) || !containsKey(node.getId()))
            return;
        if (isNodeRemovable(node, subscribedCollections, except)) {
            removeNode(node, subscribedCollections, removedNodes, removedOrChangedTickets, except);
        } else if (isTicketUnnecessary(node, subscribedCollections, except)) {
            setNodeAsDepFromTicket(node, subscribedCollections, removedNodes, removedOrChangedTickets, except);
        } else if (node.getType() == Node.Type.OPERATION) {
            setNodeAsPseudoTicket(node, subscribedCollections, removedNodes, removedOrChangedTickets, except);
        }
    }

    private void processRemovedNodePredecessors(Node node, Set<String> subscribedCollections, Set<Node> removedNodes,
                                                Map<String, Set<Bytes>> removedOrChangedTickets, Set<Bytes> except) {
        //Remove node from preds successors
        //After removing a node, process its predecessors
        for (Node pred : node.getPredecessors()) {
            if (!containsKey(pred.getId()))
                continue;
            // The removed node is unlinked before the predecessor is judged, so its removability
            // sees the current successors.
            pred.getSuccessors().remove(node);
            processNodeForRemoval(pred, subscribedCollections, removedNodes, removedOrChangedTickets, except);
        }
    }

    /**
     * Bridges over a removed node. A predecessor is skipped when the successor already has it, or
     * one of its descendants, as a non-placeholder predecessor, because that edge would be
     * implied. Example: removing b from a→b→d with d also after c, where a is an ancestor of c,
     * adds no edge from a to d.
     */
    private void processRemovedNodeSuccessors(Node node) {
        //Add node preds to succs (dep from ticket preds always; other preds unless succ already has them or a descendant of them as pred)
        for (Node succ : node.getSuccessors()) {
            if (!containsKey(succ.getId()) || succ.getType() == Node.Type.DEP_FROM_TICKET)
                continue;
            succ.getPredecessors().remove(node);
            Set<Node> toAdd = node.getPredecessors().stream().filter(pred -> pred.getType() == Node.Type.DEP_FROM_TICKET ||
                                                                             succ.getPredecessors().stream() //all non-ticket deps
                                                                                     .filter(succPred -> succPred.getType() != Node.Type.DEP_FROM_TICKET)
                                                                                     .noneMatch(succPred -> pred.equals(succPred) || isAncestor(pred, succPred))).collect(Collectors.toSet());
            succ.getPredecessors().addAll(toAdd);
            toAdd.forEach(n -> n.getSuccessors().add(succ));
            logChangedNode("processRemovedNodeSuccessors", succ);
        }
    }

    private void removeNode(Node node, Set<String> subscribedCollections, Set<Node> removedNodes,
                            Map<String, Set<Bytes>> removedOrChangedTickets, Set<Bytes> except) {
        // Leaving the map first makes the containsKey checks in the recursion skip this node.
        remove(node.getId());
        removedNodes.add(node);
        logRemovedNode("removeNode", node);
        if (node.getType() == Node.Type.TICKET)
            removedOrChangedTickets.computeIfAbsent(node.getCollection(), k -> new HashSet<>()).add(node.getId());

        // Successors are rewired before predecessors are processed, so each predecessor sees its
        // new successors when its removability is decided.
        processRemovedNodeSuccessors(node);

        tryRemoveRoot(node);

        //After removing a node, process its predecessors
        processRemovedNodePredecessors(node, subscribedCollections, removedNodes, removedOrChangedTickets, except);
    }

    private void setNodeAsDepFromTicket(Node node, Set<String> subscribedCollections, Set<Node> removedNodes,
                                        Map<String, Set<Bytes>> removedOrChangedTickets, Set<Bytes> except) {
        if (node.getType() == Node.Type.TICKET)
            removedOrChangedTickets.computeIfAbsent(node.getCollection(), k -> new HashSet<>()).add(node.getId());
        // Copied because the predecessors are cleared below, before they are processed.
        ImmutableSet<Node> preds = ImmutableSet.copyOf(node.getPredecessors());
        node.setType(Node.Type.DEP_FROM_TICKET);
        node.setLabel(new PrimeLabel(BigInteger.ONE));
        node.getPredecessors().forEach(n -> n.getSuccessors().remove(node));
        node.clearPredecessors();
        logChangedNode("setNodeAsDepFromTicket", node);

        tryRemoveRoot(node);
        node.getSuccessors().forEach(this::tryAddRoot);

        //Process preds
        preds.forEach(n -> processNodeForRemoval(n, subscribedCollections, removedNodes, removedOrChangedTickets, except));
    }

    private void setNodeAsPseudoTicket(Node node, Set<String> subscribedCollections, Set<Node> removedNodes, Map<String, Set<Bytes>> removedOrChangedTickets, Set<Bytes> except) {
        assert node.getType() == Node.Type.OPERATION;
        assert !subscribedCollections.contains(node.getCollection());
        // Copied because processing a predecessor can rewire this node's own predecessor set.
        ImmutableSet<Node> preds = ImmutableSet.copyOf(node.getPredecessors());
        node.setType(Node.Type.PSEUDO_TICKET);
        logChangedNode("setNodeAsPseudoTicket", node);
        //Process preds
        preds.forEach(n -> processNodeForRemoval(n, subscribedCollections, removedNodes, removedOrChangedTickets, except));
    }

    public Set<Bytes> collectionNodeIds(String collection) {
        return collectionCache.getOrDefault(collection, Collections.emptySet())
                .stream().map(Node::getId).collect(Collectors.toSet());
    }

    /**
     * For each unsubscribed collection, ids of its pseudo tickets; collections with none are
     * omitted.
     */
    public Map<String, Set<Bytes>> pseudoTicketIds(Set<String> subscribedCollections) {
        return collectionCache.entrySet().stream()
                .filter(e -> !subscribedCollections.contains(e.getKey()))
                .map(e -> Map.entry(e.getKey(), e.getValue().stream().filter(n -> n.getType() == Node.Type.PSEUDO_TICKET)
                        .map(Node::getId).collect(Collectors.toSet())))
                .filter(e -> !e.getValue().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * All operations must be OPERATION nodes in the graph. They are ordered by Node's comparison
     * and paired with their current labels.
     */
    public List<OpWithLabel> causalOrder(Set<Operation> executables) {
        assert executables.stream().allMatch(op -> containsKey(op.getId()));
        assert executables.stream().allMatch(op -> get(op.getId()).getType() == Node.Type.OPERATION);

        //Sort ops by the order of their nodes
        return executables.stream().map(op -> (ImmutablePair.of(op, get(op.getId()))))
                .sorted(Comparator.comparing(ImmutablePair::getRight))
                .map(p -> new OpWithLabel(p.getLeft(), p.getRight().getLabel()))
                .toList();
    }

    /**
     * Breadth-first walk from the successors of starts; a start is reported only if reached from
     * another start. Nodes in ends are reported but not expanded. With canHaveMissingHeads, roots
     * that are neither a start nor an ancestor of one are also walked. Every start id must exist
     * here.
     */
    public Map<String, Set<Bytes>> opDescendants(Set<Bytes> starts, Set<Bytes> ends, Set<String> collections, boolean canHaveMissingHeads) {
        HashMap<String, Set<Bytes>> descendants = new HashMap<>();
        HashSet<Bytes> visited = new HashSet<>();
        Set<Node> startNodes = starts.stream().map(this::get).collect(Collectors.toSet());
        LinkedList<Node> queue = startNodes.stream().map(Node::getSuccessors).flatMap(Collection::stream).collect(Collectors.toCollection(LinkedList::new));
        if (canHaveMissingHeads)
            roots.stream().filter(r -> startNodes.stream().noneMatch(s -> s == r || isAncestor(r, s))).forEach(queue::add);
        while (!queue.isEmpty()) {
            Node node = queue.poll();
            if (!visited.add(node.getId()))
                continue;
            //Node is in correct collection and is operation
            if (collections.contains(node.getCollection()) && node.getType() == Node.Type.OPERATION)
                descendants.computeIfAbsent(node.getCollection(), k -> new HashSet<>()).add(node.getId());
            if (!ends.contains(node.getId()))
                queue.addAll(node.getSuccessors());
        }
        return descendants;
    }

    private void logNewNode(String tag, Node node) {
        logger.debug("{}: New node: {}; {}; {}; {}", tag, node.getId(), node.getCollection(), node.getType(), node.getPredecessors());
    }

    private void logChangedNode(String tag, Node node) {
        logger.debug("{}: Changed node: {}; {}; {}", tag, node.getId(), node.getType(), node.getPredecessors());
    }

    private void logRemovedNode(String tag, Node node) {
        logger.debug("{}: Removed node: {}", tag, node.getId());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        // Compares map entries and the collection index; currentPrime and roots are not part of
        // equality.
        if (!(object instanceof DAGDataStructure that)) return false;
        if (!super.equals(object)) return false;
        return Objects.equals(collectionCache, that.collectionCache);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), collectionCache);
    }
}
