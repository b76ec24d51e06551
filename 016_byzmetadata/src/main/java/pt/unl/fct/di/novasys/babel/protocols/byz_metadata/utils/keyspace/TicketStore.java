/*
 * Collects ticket replies per operation until numTicketReplies matching replies arrive, then
 * persists the completed set in a MapDB map per collection. Unfinished replies are kept only in
 * memory, grouped by collection, op id and the hash of the ticket's last-deps map, so only replies
 * that agree on dependencies count together. The fetch methods merge buffered and persisted
 * tickets, and the removal methods clear either kind. Each change to the persisted maps commits
 * the shared database.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.keyspace;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.mapdb.DB;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;

import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.MapStorageDB;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Ticket;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class TicketStore {
	/**
	 * Maps each collection to its persisted map of op id bytes to the ticket set that completed
	 * that op.
	 */
	private final Map<String, HTreeMap<byte[], Set<Ticket>>> collectionTicketMaps = new HashMap<>();
	private static final Serializer<Set<Ticket>> TICKET_SET_SERIALIZER = new Serializer<>() {
		@Override
		public void serialize(@NotNull DataOutput2 dataOutput2, @NotNull Set<Ticket> tickets) throws IOException {
			ByteBuf buf = Unpooled.buffer();
			Serializers.setSerializer(Ticket.serializer).serialize(tickets, buf);
			dataOutput2.write(buf.array());
		}

		@Override
		public Set<Ticket> deserialize(@NotNull DataInput2 dataInput2, int available) throws IOException {
			ByteBuf buf = Unpooled.wrappedBuffer(dataInput2.internalByteArray());
			return Serializers.setSerializer(Ticket.serializer).deserialize(buf);
		}
	};
	/**
	 * Maps collection to op id to the hashCode of lastDepsPerCollection to the replies received.
	 * Replies with different dependencies fall into separate buckets and are never counted
	 * together.
	 */
	private final Map<String, Map<Bytes, Map<Integer, Set<Ticket>>>> unfulfilledTickets = new HashMap<>();
	private final short numTicketReplies;
	private final DB db;
	private final String keyspaceName;

	public TicketStore(short numTicketReplies, String keyspaceName) {
		this.numTicketReplies = numTicketReplies;
		this.db = MapStorageDB.getInstance();
		this.keyspaceName = keyspaceName;
	}

	private String collectionMapName(String collection) {
		return String.format("T_%s_%s", keyspaceName, collection);
	}

	public Ticket addTicket(Ticket ticket) {
		Set<Ticket> ticketSet = null;
		// When a single reply is required, the ticket completes at once and nothing is buffered.
		if (numTicketReplies == 1)
			ticketSet = Set.of(ticket);
		else {
			Map<Integer, Set<Ticket>> receivedTickets = unfulfilledTickets.computeIfAbsent(
					ticket.getOpCollection(), k -> new HashMap<>()
					).computeIfAbsent(
					ticket.getOpId(), k -> new HashMap<>()
			);
			// Replies are grouped by dependency hash. The Set counts a reply again only if
			// Ticket.equals sees it as different.
			Set<Ticket> receivedSet = receivedTickets.computeIfAbsent(
					ticket.getLastDepsPerCollection().hashCode(), k -> new HashSet<>()
			);
			receivedSet.add(ticket);
			// For example, with 3 required replies, two replies with dependencies D wait in bucket
			// hash(D), and a third with D completes the op. A reply with dependencies E stays in
			// another bucket.
			if (receivedSet.size() == numTicketReplies) {
				ticketSet = receivedSet;
				// Removes every bucket of the op, including those that disagree, and drops the
				// collection entry once it is empty.
				unfulfilledTickets.get(
						ticket.getOpCollection()
				).remove(
						ticket.getOpId()
				);
				if (unfulfilledTickets.get(ticket.getOpCollection()).isEmpty())
					unfulfilledTickets.remove(ticket.getOpCollection());
			}
		}

		if (ticketSet == null)
			return null;

		// Persists the completing set under the op id, replacing any earlier set for the same id.
		collectionTicketMaps.computeIfAbsent(
				ticket.getOpCollection(),
				k -> db.hashMap(collectionMapName(ticket.getOpCollection()))
						.keySerializer(Serializer.BYTE_ARRAY)
						.valueSerializer(TICKET_SET_SERIALIZER)
						.createOrOpen()
				).put(ticket.getOpId().array(), ticketSet);
		db.commit();
		// Returns the incoming reply, not the set, to signal that the op just completed.
		return ticket;
	}

	public boolean containsOrIsFulfilled(Ticket ticket) {
		Map<Integer, Set<Ticket>> idUnfulfilledTickets = unfulfilledTickets.getOrDefault(
				ticket.getOpCollection(), Collections.emptyMap()
		).getOrDefault(
				ticket.getOpId(), Collections.emptyMap()
		);
		// True if this exact reply is buffered. If other replies for the op are buffered and this
		// one is not, it returns false without checking persisted tickets. Otherwise it checks
		// persisted tickets by op id alone.
		if (idUnfulfilledTickets.getOrDefault(
						ticket.getLastDepsPerCollection().hashCode(), Collections.emptySet()
				).contains(ticket))
			return true;
		if (!idUnfulfilledTickets.isEmpty())
			return false;

		HTreeMap<byte[], Set<Ticket>> collTickets = collectionTicketMaps.get(ticket.getOpCollection());
		return collTickets != null && collTickets.containsKey(ticket.getOpId().array());
	}

	/**
	 * Drops both the buffered replies and the persisted map of the whole collection.
	 */
	public void removeTickets(String collection) {
		unfulfilledTickets.remove(collection);
		HTreeMap<byte[], Set<Ticket>> hmap = collectionTicketMaps.remove(collection);
		if (hmap != null)
			hmap.clear();
		db.commit();
	}

	public void removeTickets(Map<String, Set<Bytes>> idsPerCollection) {
		idsPerCollection.forEach((collection, ids) -> {
			// The return inside the lambda skips only this collection. If any of its ids were
			// buffered, its persisted tickets are left untouched.
			boolean removed = unfulfilledTickets.getOrDefault(
					collection, Collections.emptyMap()
					).keySet().removeAll(ids);
			if (removed)
				return;

			HTreeMap<byte[], Set<Ticket>> collTickets = collectionTicketMaps.get(collection);
			if (collTickets == null)
				return;
			for (Bytes id : ids)
				collTickets.remove(id.array());
			// An emptied map is dropped from the cache but stays in the database.
			if (collTickets.isEmpty())
				collectionTicketMaps.remove(collection);
		});
		db.commit();
	}

	public Set<Ticket> fetchTickets(String collection, Set<Bytes> ids) {
		HashSet<Ticket> tickets = new HashSet<>();

		Map<Bytes, Map<Integer, Set<Ticket>>> collUnfulfilled = unfulfilledTickets.get(collection);
		if (collUnfulfilled != null)
			for (Bytes id : ids)
				collUnfulfilled.getOrDefault(
					id, Collections.emptyMap()
				).values().forEach(tickets::addAll);

		HTreeMap<byte[], Set<Ticket>> collTickets = collectionTicketMaps.get(collection);
		if (collTickets == null)
			return tickets;
		for (Bytes id: ids)
			tickets.addAll(collTickets.getOrDefault(id.array(), Collections.emptySet()));
		return tickets;
	}

	/**
	 * Reads only persisted, completed tickets. Collections with no cached map are skipped.
	 */
	public Set<Ticket> fetchTicketsOneDefinite(Map<String, Set<Bytes>> idsPerCollection) {
		return idsPerCollection.entrySet().stream().filter(
				e -> collectionTicketMaps.containsKey(e.getKey())).flatMap(
				e -> e.getValue().stream()
						.map(id -> collectionTicketMaps.get(e.getKey()).get(id.array()))
						.filter(Objects::nonNull)
						.flatMap(Collection::stream)
		).collect(Collectors.toSet());
	}

	public Set<Ticket> fetchTicketsOneDefinite(String collection) {
		HTreeMap<byte[], Set<Ticket>> collTickets = collectionTicketMaps.get(collection);
		if (collTickets == null)
			return Collections.emptySet();
		return collTickets.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
	}

	/**
	 * Gathers tickets for each operation's dependencies in other collections. Dependencies within
	 * the operation's own collection are skipped.
	 */
	public Set<Ticket> fetchAssociatedTickets(Collection<Operation> operations) {
		HashSet<Ticket> associatedTickets = new HashSet<>();
		for (Operation op: operations)
			op.getDependencies().forEach((collection, deps) -> {
				if (collection.equals(op.getCollection()))
					return;
				associatedTickets.addAll(fetchTickets(collection, deps));
			});
		return associatedTickets;
	}

	/**
	 * Collects every known reply for the op ids of the given tickets, from both the buffer and the
	 * persisted maps.
	 */
	public Set<Ticket> fetchSameIdTickets(Set<Ticket> tickets) {
		HashSet<Ticket> allTickets = new HashSet<>();
		for (Ticket ticket : tickets) {
			allTickets.addAll(unfulfilledTickets.getOrDefault(
					ticket.getOpCollection(), Collections.emptyMap()
			).getOrDefault(
					ticket.getOpId(), Collections.emptyMap()
			).values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
			HTreeMap<byte[], Set<Ticket>> collTickets = collectionTicketMaps.get(ticket.getOpCollection());
			if (collTickets == null)
				continue;
			allTickets.addAll(collTickets.getOrDefault(ticket.getOpId().array(), Collections.emptySet()));
		}
		return allTickets;
	}
}
