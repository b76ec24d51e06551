/*
 * Per-keyspace hub that connects a CausalityDAG to two persistent stores. Each executed operation
 * is saved in the OperationStore. Ticket replies are buffered in the TicketStore until enough
 * arrive, and only then does the completed ticket reach the DAG. Subscribed collections are
 * tracked with timestamps: creating a collection replays its stored operations into the DAG, and
 * removing one re-adds its stored tickets. garbageCollect later uses those timestamps to drop
 * stale tickets and operations.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.keyspace;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.OpPayload;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Ticket;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Topic;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.dag.CausalityDAG;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.ExecuteResult;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.ExecuteResultBuilder;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.NewCollectionResult;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.OpWithLabel;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.RemoveCollectionResult;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class KeySpace {
	private static final Logger logger = LogManager.getLogger(KeySpace.class);

	protected final String keyspaceName;
	protected CausalityDAG dag;

	/**
	 * The live set of subscribed collections, which getSubscribedCollections returns directly
	 * rather than as a copy.
	 */
	private final Set<String> collections = new HashSet<>();
	/**
	 * A collection is in at most one of these two timestamp maps, because createCollection and
	 * removeCollection each delete it from the other map. garbageCollect can also leave it in
	 * neither.
	 */
	private final Map<String, Long> addedCollections = new HashMap<>();
	private final Map<String, Long> removedCollections = new HashMap<>();

	private final OperationStore operationStore;
	protected final TicketStore ticketStore;

	private final short associatedProtocol;

	public KeySpace(String keyspaceName, short numTicketReplies, short associatedProtocol) {
		this.keyspaceName = keyspaceName;
		this.operationStore = new OperationStore(keyspaceName);
		this.ticketStore = new TicketStore(numTicketReplies, keyspaceName);
		this.associatedProtocol = associatedProtocol;
		this.dag = new CausalityDAG();
	}

	public short getAssociatedProtocol() {
		return associatedProtocol;
	}

	public Topic getTopic(String collection) {
		return new Topic(keyspaceName, collection);
	}

	public Set<String> getSubscribedCollections() {
		return collections;
	}

	public String getKeyspaceName() {
		return keyspaceName;
	}

	public boolean containsCollection(String collection) {
		return collections.contains(collection);
	}

	public boolean isPendingCollection(String collection) {
		// The assert runs only when assertions are enabled; otherwise an unsubscribed collection
		// goes straight to the DAG.
		assert containsCollection(collection);
		return dag.isPendingCollection(collection);
	}

	public boolean containsOperation(String collection, Bytes opId) {
		return operationStore.contains(collection, opId);
	}

	public boolean containsExecuted(Bytes id) {
		return dag.containsExecutedNode(id);
	}

	public boolean isTicketPresentOrFulfilled(Ticket ticket) {
		return ticketStore.containsOrIsFulfilled(ticket);
	}

	public NewCollectionResult createCollection(String collection) {
		collections.add(collection);
		addedCollections.put(collection, System.currentTimeMillis());
		removedCollections.remove(collection);
		// The DAG must know the collection before stored operations are replayed into it. Each
		// replayed operation's execution result is merged into the returned result.
		NewCollectionResult addCollRes = dag.addCollection(collection);
		for (Operation op: operationStore.collectionOperations(collection)) {
			logger.debug("Adding stored operation {}", op.getId());
			addCollRes.addExecuteResult(dag.addRemoteOperation(op));
		}
		return addCollRes;
	}

	public RemoveCollectionResult removeCollection(String collection) {
		collections.remove(collection);
		removedCollections.put(collection, System.currentTimeMillis());
		addedCollections.remove(collection);
		// After the DAG drops the collection, the completed tickets stored for it are re-added.
		// Then the completed tickets for the ids the DAG reports as removed tickets are re-added,
		// and every resulting execution is merged into the result.
		RemoveCollectionResult res = dag.removeCollection(collection);
		ticketStore.fetchTicketsOneDefinite(collection).forEach(
				ticket -> res.addExecuteResult(dag.addTicket(ticket)));
		ticketStore.fetchTicketsOneDefinite(res.getRemovedTickets()).forEach(
				ticket -> res.addExecuteResult(dag.addTicket(ticket))
		);
		return res;
	}

	public OpWithLabel executeLocalOperation(String collection, OpPayload payload, PublicKey publicKey, PrivateKey privateKey) {
		OpWithLabel res = dag.addLocalOperation(keyspaceName, collection, payload, publicKey, privateKey);
		// The operation is stored only after the DAG call, because the Operation object comes from
		// that call's result.
		operationStore.addOperation(res.getOperation());
		return res;
	}

	public OpWithLabel executeLocalOperation(String collection, OpPayload payload, Set<Bytes> dependencies, PublicKey publicKey, PrivateKey privateKey) {
		OpWithLabel res = dag.addLocalOperation(keyspaceName, collection, payload, dependencies, publicKey, privateKey);
		operationStore.addOperation(res.getOperation());
		return res;
	}

	public ExecuteResult executeRemoteOperation(Operation remoteOp) {
		// Stored before entering the DAG, so a copy exists whatever the DAG then does with it.
		operationStore.addOperation(remoteOp);
		return dag.addRemoteOperation(remoteOp);
	}

	public ExecuteResult addTicket(Ticket ticket) {
	    // The store returns null until enough matching replies have arrived, or returns the ticket
	    // at once when one reply suffices. Until then the DAG is not touched and an empty result
	    // is returned.
	    Ticket completedTicket = ticketStore.addTicket(ticket);
	    if (completedTicket != null) {
	    	return dag.addTicket(completedTicket);
		}
		logger.debug("Ticket {} not yet fulfilled", ticket.getOpId());
		return ExecuteResultBuilder.empty();
	}

	public Map<String, Set<Bytes>> getHeadsPerCollection() {
		return dag.getHeadsPerCollection();
	}

	public Set<Operation> operationsSince(Set<Bytes> starts, Set<String> collections, boolean canHaveMissingHeads) {
		// The DAG selects the ids per collection; the operation contents are then loaded from the
		// store.
		Map<String, Set<Bytes>> ids = dag.operationSince(starts, collections, canHaveMissingHeads);
		logger.debug("Operations since {}: {}, colls: {}", starts, ids.values().stream().mapToInt(Set::size).sum(),
					collections);
		return fetchOperations(ids);
	}

	/**
	 * Ids with no stored operation are dropped by the nonNull filter, so the result can hold fewer
	 * operations than there are ids.
	 */
	public Set<Operation> fetchOperations(Map<String, Set<Bytes>> idsPerCollection) {
		//noinspection ConstantConditions
		return idsPerCollection.entrySet().stream().flatMap(
				e -> e.getValue().stream().map(
					id -> operationStore.getOperation(e.getKey(), id)).filter(Objects::nonNull)
		).collect(Collectors.toSet());
	}

	public Collection<Operation> fetchOperations(String collection) {
		return operationStore.collectionOperations(collection);
	}

	public Set<Ticket> fetchTickets(String coll, Set<Bytes> ids) {
		return ticketStore.fetchTickets(coll, ids);
	}

	public Set<Ticket> fetchAssociatedTickets(Collection<Operation> operations) {
		return ticketStore.fetchAssociatedTickets(operations);
	}

	public Set<byte[]> pendingIds() {
		Set<Operation> pendingOps = dag.pendingOps();
		Set<Ticket> pendingTickets = dag.pendingTickets();
		// The result holds raw byte arrays. A Set compares arrays by identity, so equal contents
		// from different sources are not merged.
		Set<byte[]> allPending = pendingOps.stream().map(Operation::getId).map(Bytes::array).collect(Collectors.toSet());
		// Adds every known reply sharing an op id with a pending ticket, buffered or persisted,
		// plus the tickets tied to the pending operations' dependencies in other collections.
		allPending.addAll(ticketStore.fetchSameIdTickets(pendingTickets).stream().map(Ticket::calculateTicketDiscriminator).collect(Collectors.toSet()));
		allPending.addAll(ticketStore.fetchAssociatedTickets(pendingOps).stream().map(Ticket::calculateTicketDiscriminator).collect(Collectors.toSet()));
		return allPending;
	}

	public Map<String, Pair<Boolean, Set<Bytes>>> missingDependenciesIds(Map<String, Set<Bytes>> nonExecutedIds) {
		return dag.missingDependenciesIds(nonExecutedIds);
	}

	public void garbageCollect(long now, long timeout) {
		// Tickets are deleted from the DAG first, and the ids the DAG reports are then removed
		// from the ticket store.
		Map<String, Set<Bytes>> hangingTickets = dag.deleteHangingTickets(now, timeout);
		ticketStore.removeTickets(hangingTickets);

		// Uses an Iterator so entries can be removed while iterating. Each stale collection is
		// cleaned once, because its timestamp is removed with it. For example, with timeout 500, a
		// collection added at time 1000 is cleaned at now 1600 (600 > 500) but kept at now 1500,
		// since the comparison is strict.
		Iterator<Map.Entry<String, Long>> addedIt = addedCollections.entrySet().iterator();
		while (addedIt.hasNext()) {
			Map.Entry<String, Long> entry = addedIt.next();
			String coll = entry.getKey();
			Long time = entry.getValue();
			if (now - time > timeout) {
				ticketStore.removeTickets(coll);
				addedIt.remove();
			}
		}

		// Operations of a removed collection are kept until the timeout passes, and only then
		// dropped from disk.
		Iterator<Map.Entry<String, Long>> removedIt = removedCollections.entrySet().iterator();
		while (removedIt.hasNext()) {
			Map.Entry<String, Long> entry = removedIt.next();
			String coll = entry.getKey();
			Long time = entry.getValue();
			if (now - time > timeout) {
				operationStore.removeCollectionOps(coll);
				removedIt.remove();
			}
		}
	}
}
