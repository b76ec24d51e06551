/*
 * Keeps this node's view of which replicas hold each keyspace and each collection, and spreads
 * changes to that view by gossip. A local create, modify or delete request updates the
 * OverlayManager, raises a notification for local protocols and sends a message to up to fanout
 * random neighbors. An incoming message is dropped if it is past maxHops or its ID is already
 * recorded; otherwise it is applied, notified and forwarded, skipping the sender and the origin. A
 * periodic timer makes owners broadcast a hash of each overlay they own; a peer with a differing
 * view asks the owner, who answers with its full state to merge. Network handlers and the timer
 * are set up only when a channel notification arrives after init.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages.IdentifiableMessage;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages.ReplicationChecksumMessage;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages.ReplicationChecksumRepairMessage;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages.ReplicationChecksumResponseMessage;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages.ReplicationModificiationMessage;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages.ReplicationUnitDownMessage;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages.ReplicationUnitUpMessage;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.structures.CollectionOverlay;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.structures.GenericOverlayState;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.structures.KeyspaceOverlay;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.structures.OverlayManager;
import pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.timers.AntiEntropyPartialOverlayTimer;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.NimbusPartialOverlays;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicasModificationNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicasReplacementNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicationUnitDownNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicationUnitUpNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests.CreatePOCollectionRequest;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests.CreatePOKeySpaceRequest;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests.DeletePOCollectionRequest;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests.DeletePOKeySpaceRequest;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests.ModifyPOCollectionRequest;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests.ModifyPOKeyspaceRequest;

/* TODO: Only collection creator or keyspace creator can modify/delete collection replicas
 *  If this is not respected may lead to inconsistent views 
 */


public class PartialOverlays extends NimbusPartialOverlays {
	
	private static final Logger logger = LogManager.getLogger(PartialOverlays.class);
	
	public final static String PROTOCOL_NAME = "PartialOverlays";
	
	/**
	 * Hosts used as gossip targets. Membership notifications and outgoing connection events add
	 * and remove them, and each send copies the set, so random picks never change it.
	 */
	private Set<Host> neighbors;
	/**
	 * Picks gossip targets at random; seeded with the clock at construction, so choices differ
	 * between runs.
	 */
	private Random r;
	
	/**
	 * Upper bound on targets per send; fewer are used when fewer eligible neighbors exist.
	 */
	private final int fanout;
	/**
	 * Milliseconds a seen message ID stays recorded; after that, another copy of the same message
	 * would be processed again.
	 */
	private final long removeTimeWindow;
	/**
	 * Anti-entropy period in milliseconds, used both as the first delay and as the repeat
	 * interval.
	 */
	private final int antiEntropyTimer;
	/**
	 * Messages arriving with a hop count above this are dropped unapplied: with the default 5, a
	 * count of 6 is ignored, while 5 is applied and forwarded as 6.
	 */
	private int maxHops;
	
	/**
	 * Seen message IDs in arrival order. Entries are appended with increasing times, so cleanUp
	 * can stop at the first head that has not expired.
	 */
	private Queue<UUID> receivedInOrder; 
	/**
	 * Arrival time per seen ID; its keys also serve as the duplicate check in the gossip handlers.
	 */
	private Map<UUID, Long> receivedTimestamps; 
	
	/**
	 * Holds the keyspace and collection overlays and this node's ReplicaID; every read and change
	 * of overlay state goes through it.
	 */
	private OverlayManager manager;
	
	/**
	 * Reads its settings from properties and falls back to the defaults when a key is absent; a
	 * non-numeric value makes parseInt or parseLong throw NumberFormatException.
	 */
	public PartialOverlays(Properties properties, Peer myself) throws IOException, HandlerRegistrationException {
		super(PROTOCOL_NAME);

		// Identity this node stamps as original sender on the messages it creates, read back
		// through manager.getMyself().
		ReplicaID replica = new ReplicaID(myself);
		neighbors = new HashSet<>();
		
		this.manager = new OverlayManager(replica);
		
		// A TreeSet keeps hosts in their natural ordering.
		neighbors = new TreeSet<>();
		receivedInOrder = new LinkedList<>();
		receivedTimestamps = new HashMap<>();
		
		maxHops = Integer.parseInt(properties.getProperty("NimbusPartialOverlays.maxHops", "5"));
		fanout = Integer.parseInt(properties.getProperty("NimbusPartialOverlays.fanout", "4"));
		antiEntropyTimer = Integer.parseInt(properties.getProperty("NimbusPartialOverlays.antiEntropyTimer", "1000"));
		
		// Read from the deliveredTimeout key; the default of 600000 ms keeps an ID for ten
		// minutes.
		removeTimeWindow = Long.parseLong(properties.getProperty("NimbusPartialOverlays.deliveredTimeout", "600000"));
		
		r = new Random(System.currentTimeMillis());
	}

	/**
	 * Registers only request, timer and notification handlers; message and connection handlers
	 * wait for a channel in uponChannelNotification. A registration failure is rethrown unchecked.
	 */
	@Override
	public void init(Properties props) throws HandlerRegistrationException, IOException {
			try {
				
				// Each handler casts to one request type, so these IDs must match the ones the
				// requesting protocols use.
				registerRequestHandler((short) 651, (req, protoID) -> uponCreateKeySpace((CreatePOKeySpaceRequest)req, protoID));
				registerRequestHandler((short) 650, (req, protoID) -> uponCreateCollection((CreatePOCollectionRequest)req, protoID));
				
				registerRequestHandler((short) 653, (req, protoID) -> uponModifyKeySpace((ModifyPOKeyspaceRequest)req, protoID));
				registerRequestHandler((short) 652, (req, protoID) -> uponModifyCollection((ModifyPOCollectionRequest)req, protoID));
				
				registerRequestHandler((short) 654, (req, protoID) -> uponDeleteKeySpace((DeletePOKeySpaceRequest)req, protoID));
				registerRequestHandler((short) 655, (req, protoID) -> uponDeleteCollection((DeletePOCollectionRequest)req, protoID));
			
				// Fired by the periodic timer that uponChannelNotification starts.
				registerTimerHandler((short) 401, (timer, timerID) -> uponAntiEntropyTimer((AntiEntropyPartialOverlayTimer) timer, timerID));
				
				// Membership events keep the neighbors set in step with the membership layer.
				subscribeNotification((short) 401, (not, protoID) -> uponNeighborUp((NeighborUp) not, protoID));
			    subscribeNotification((short) 402, (not, protoID) -> uponNeighborDown((NeighborDown) not, protoID));
			    
			    subscribeNotification((short) 1, (not, protoID) -> uponChannelNotification((ChannelAvailableNotification) not, protoID));
				
			} catch (HandlerRegistrationException e) {
				throw new RuntimeException(e);
			}
	}
	
	/**
	 * Binds this protocol to an announced channel. It registers the channel as shared, attaches
	 * serializers and handlers for six message IDs and five connection events, then starts
	 * anti-entropy.
	 */
	private void uponChannelNotification(ChannelAvailableNotification not, short protoID) {
		//avoid use by several protocols of the same channel
		if(getDefaultChannel() != -1) return;
		
		int channelId = not.getChannelID();
				
		try {
			registerSharedChannel(channelId);
			
			// Each serializer ID must pair with the handler ID below, and peers must use the same
			// IDs, or messages cannot be decoded.
			registerMessageSerializer(channelId, (short) 6100, ReplicationModificiationMessage.serializer);
			registerMessageSerializer(channelId, (short) 6112, ReplicationUnitUpMessage.serializer);
			registerMessageSerializer(channelId, (short) 6115, ReplicationUnitDownMessage.serializer);
			registerMessageSerializer(channelId, (short) 6111, ReplicationChecksumMessage.serializer);
			registerMessageSerializer(channelId, (short) 6113, ReplicationChecksumRepairMessage.serializer);
			registerMessageSerializer(channelId, (short) 6114, ReplicationChecksumResponseMessage.serializer);

			registerMessageHandler(channelId, (short) 6100, (msg, from, proto, channel) ->  uponReplicationModification((ReplicationModificiationMessage)msg, from, proto, channel) );
			registerMessageHandler(channelId, (short) 6112, (msg, from, proto, channel) ->  uponReplicationUnitUp((ReplicationUnitUpMessage)msg, from, proto, channel));
			registerMessageHandler(channelId, (short) 6115, (msg, from, proto, channel) ->  uponReplicationUnitDown((ReplicationUnitDownMessage)msg, from, proto, channel));
			registerMessageHandler(channelId, (short) 6111, (msg, from, proto, channel) ->  uponChecksum((ReplicationChecksumMessage)msg, from, proto, channel));
			registerMessageHandler(channelId, (short) 6113, (msg, from, proto, channel) ->  uponChecksumRepair((ReplicationChecksumRepairMessage)msg, from, proto, channel));
			registerMessageHandler(channelId, (short) 6114, (msg, from, proto, channel) ->  uponChecksumResponse((ReplicationChecksumResponseMessage)msg, from, proto, channel));			
			
			registerChannelEventHandler(channelId, (short) 3, (event, channel) -> uponOutConnectionDown((OutConnectionDown) event, channel));
			registerChannelEventHandler(channelId, (short) 4, (event, channel) -> uponOutConnectionFailed((OutConnectionFailed<?>) event, channel));
			registerChannelEventHandler(channelId, (short) 5, (event, channel) -> uponOutConnectionUp((OutConnectionUp) event, channel));
			registerChannelEventHandler(channelId, (short) 2, (event, channel) -> uponInConnectionUp((InConnectionUp) event, channel));
			registerChannelEventHandler(channelId, (short) 1, (event, channel) -> uponInConnectionDown((InConnectionDown) event, channel));
			
			
		} catch (HandlerRegistrationException e) {
			throw new RuntimeException(e);
		}
		
		// Started only once the channel exists, because the timer handler sends messages; it fires
		// first after antiEntropyTimer ms, then every antiEntropyTimer ms.
		setupPeriodicTimer(new AntiEntropyPartialOverlayTimer(), antiEntropyTimer, antiEntropyTimer);

	}


	private void uponCreateKeySpace(CreatePOKeySpaceRequest req, short protoID) {
		innerCreateKeySpace(req.getKeySpaceID(), req.getOwner(), req.getReplicas());
		
	}


	/**
	 * Applies a locally requested keyspace creation in a fixed order: state first, then the local
	 * notification, then gossip with this node as original sender.
	 */
	private void innerCreateKeySpace(String keySpaceID, ReplicaID owner, Set<ReplicaID> replicas) {
		this.manager.createKeySpace(keySpaceID, owner, replicas);
		
		this.triggerNotification(new ReplicationUnitUpNotification( keySpaceID, replicas) );
		
		ReplicationUnitUpMessage msg = new ReplicationUnitUpMessage( keySpaceID, owner, replicas, manager.getMyself());
		propagateMessage(msg);
	}


	private void uponCreateCollection(CreatePOCollectionRequest req, short protoID) {
		innerCreateCollection(req.getKeySpaceID(), req.getCollectionID(), req.getOwner(), req.getReplicas());
	}


	/**
	 * Collection counterpart of innerCreateKeySpace, with the same state, notify, gossip order.
	 */
	private void innerCreateCollection(String keySpaceID, String collectionID, ReplicaID owner, Set<ReplicaID> replicas) {
		this.manager.createCollection(keySpaceID, collectionID, owner, replicas);
		
		this.triggerNotification(new ReplicationUnitUpNotification(keySpaceID, collectionID, replicas));
		
		ReplicationUnitUpMessage msg = new ReplicationUnitUpMessage(keySpaceID, collectionID, owner, replicas, manager.getMyself());
		propagateMessage(msg);
	}


	private void uponModifyKeySpace(ModifyPOKeyspaceRequest req, short protoID) {
		innerModifyKeySpace(req.getKeySpaceID(), req.getNewReplicas(), req.getRemovedReplicas());
	}

	
	/**
	 * Additions are applied before removals. Received modifications use the same order, so every
	 * node applies a given message the same way.
	 */
	private void innerModifyKeySpace(String keySpaceID, Set<ReplicaID> newReplicas, Set<ReplicaID> removedReplicas) {
		this.manager.addReplicas(keySpaceID, newReplicas);
		this.manager.removeReplicas(keySpaceID, removedReplicas);

		this.triggerNotification( new ReplicasModificationNotification(keySpaceID, newReplicas, removedReplicas) );

		ReplicationModificiationMessage msg = new ReplicationModificiationMessage( keySpaceID, newReplicas, removedReplicas, manager.getMyself());
		propagateMessage(msg);
	}
	
	
	private void uponModifyCollection(ModifyPOCollectionRequest req, short protoID) {
		innerModifyCollection(req.getKeySpaceID(), req.getCollectionID(), req.getNewReplicas(), req.getRemovedReplicas());
	}


	/**
	 * Collection counterpart of innerModifyKeySpace, with the same add-then-remove order.
	 */
	private void innerModifyCollection(String keySpaceID, String collectionID, Set<ReplicaID> newReplicas, Set<ReplicaID> removedReplicas) {
		this.manager.addReplicas(keySpaceID, collectionID, newReplicas );
		this.manager.removeReplicas(keySpaceID, collectionID, removedReplicas );

		this.triggerNotification(new ReplicasModificationNotification(keySpaceID, collectionID, newReplicas, removedReplicas) );

		ReplicationModificiationMessage msg = new ReplicationModificiationMessage( keySpaceID, collectionID, newReplicas, removedReplicas, manager.getMyself() );
		propagateMessage(msg);
	}


	private void uponDeleteKeySpace(DeletePOKeySpaceRequest req, short protoID) {
		innerDeleteKeySpace(req.getKeySpaceID());
	}


	/**
	 * Deletes the keyspace locally, notifies, and gossips a down message so peers delete it too.
	 */
	private void innerDeleteKeySpace(String keySpaceID) {
		this.manager.deleteKeySpace(keySpaceID);

		this.triggerNotification(new ReplicationUnitDownNotification( keySpaceID) );

		ReplicationUnitDownMessage msg = new ReplicationUnitDownMessage( keySpaceID, manager.getMyself() );
		propagateMessage(msg);			
	}


	private void uponDeleteCollection(DeletePOCollectionRequest req, short protoID) {
		innerDeleteCollection(req.getKeySpaceID(), req.getCollectionID());
	}


	private void innerDeleteCollection(String keySpaceID, String collectionID) {
		this.manager.deleteCollection(keySpaceID, collectionID);

		this.triggerNotification(new ReplicationUnitDownNotification(keySpaceID, collectionID) );

		ReplicationUnitDownMessage msg = new ReplicationUnitDownMessage(keySpaceID, collectionID, manager.getMyself() );
		propagateMessage(msg);			
	}
	
	
	/**
	 * Applies gossiped replica changes. It filters by hops and by seen ID, records the ID, bumps
	 * the hop count, applies additions then removals, notifies and forwards.
	 */
	private void uponReplicationModification(ReplicationModificiationMessage msg, Host sender, short protoID, int cID) {
		if(msg.getHopCount() > maxHops) return;
		
		// Duplicate check: a copy reaching this node along another path stops here, which keeps
		// the gossip from looping.
		if(receivedTimestamps.containsKey(msg.getMID())) return;
		// Records the ID with the current time; deliverMessage reads only the clone's ID.
		deliverMessage(msg.clone());
		
		// Incremented before forwarding, so the next node sees one more hop.
		msg.incrementHopCount();
		
		if(msg.isReplicatingKeySpace()) {
			this.manager.addReplicas(msg.getKeySpaceID(), msg.getNewReplicas());
			this.manager.removeReplicas(msg.getKeySpaceID(), msg.getRemovedReplicas());
			this.triggerNotification( new ReplicasModificationNotification(msg.getKeySpaceID(), msg.getNewReplicas(), msg.getRemovedReplicas()) );
		} else {
			this.manager.addReplicas(msg.getKeySpaceID(), msg.getCollectionID(), msg.getNewReplicas() );
			this.manager.removeReplicas(msg.getKeySpaceID(), msg.getCollectionID(), msg.getRemovedReplicas() );
			this.triggerNotification(new ReplicasModificationNotification(msg.getKeySpaceID(), msg.getCollectionID(), msg.getNewReplicas(), msg.getRemovedReplicas()) );
		}
		
		// Forwards to up to fanout neighbors other than the sender and the originator's host, then
		// expires old IDs.
		sendAndCleanUp(msg, sender);
	}
	
	
	/**
	 * Follows the same filter, record, apply, forward sequence as uponReplicationModification,
	 * creating the unit with the owner carried in the message.
	 */
	private void uponReplicationUnitUp(ReplicationUnitUpMessage msg, Host sender, short protoID, int cID) {
		if(msg.getHopCount() > maxHops) return;
		
		if(receivedTimestamps.containsKey(msg.getMID())) return;
		deliverMessage(msg.clone());

		msg.incrementHopCount();
		
		// The keyspace branch creates the whole keyspace; otherwise the collection ID names a
		// collection inside it.
		if(msg.isReplicatingKeySpace()) {
			this.manager.createKeySpace(msg.getKeySpaceID(), msg.getOwner(), msg.getReplicas());
			this.triggerNotification(new ReplicationUnitUpNotification( msg.getKeySpaceID(), msg.getReplicas()) );
		} else {
			this.manager.createCollection(msg.getKeySpaceID(), msg.getCollectionID(), msg.getOwner(), msg.getReplicas());
			this.triggerNotification(new ReplicationUnitUpNotification(msg.getKeySpaceID(), msg.getCollectionID(), msg.getReplicas()));
		}
		
		sendAndCleanUp(msg, sender);
	}
	
	/**
	 * The same sequence applied to deletions, removing the keyspace or a single collection.
	 */
	private void uponReplicationUnitDown(ReplicationUnitDownMessage msg, Host sender, short protoID, int cID) {
		if(msg.getHopCount() > maxHops) return;
		
		if(receivedTimestamps.containsKey(msg.getMID())) return;
		deliverMessage(msg.clone());
		
		msg.incrementHopCount();
		
		if(msg.isReplicatingKeySpace()) {
			this.manager.deleteKeySpace(msg.getKeySpaceID());
			this.triggerNotification(new ReplicationUnitDownNotification( msg.getKeySpaceID()) );
		} else {
			this.manager.deleteCollection(msg.getKeySpaceID(), msg.getCollectionID());
			this.triggerNotification(new ReplicationUnitDownNotification(msg.getKeySpaceID(), msg.getCollectionID()) );
		}
		
		sendAndCleanUp(msg, sender);
	}
	
	
	/**
	 * Handles an owner's checksum. It records the ID if new, but it is never skipped as a
	 * duplicate and never forwarded, so each arrival is compared again.
	 */
	private void uponChecksum(ReplicationChecksumMessage msg, Host sender, short protoID, int cID) {
		if(msg.getHopCount() > maxHops) return;
		
		if(!receivedTimestamps.containsKey(msg.getMID())) {
			deliverMessage(msg.clone());
		}
		
		// hop count is not incremented; compare the local structure's hash and ask for a repair if it differs
		boolean changes = false;
		if(msg.isReplicatingKeySpace()) {
			changes = manager.compare( msg.getKeySpaceID(), msg.getReplicasHashCode());
		}
		else {
			changes = manager.compare( msg.getKeySpaceID(), msg.getCollectionID(), msg.getReplicasHashCode() );
		}
		
		if(changes) {
			// The response carries no state; it only asks the checksum's sender, the owner, to
			// send its full state back.
			ReplicationChecksumResponseMessage replyMsg 
			= new ReplicationChecksumResponseMessage( msg.getKeySpaceID(), msg.getCollectionID(), manager.getMyself() );

			// The sender may not be among the neighbors, so a connection is opened first if
			// needed.
			connectAndSendMessage(replyMsg, sender);
		}
	}
	
	
	/**
	 * Runs at the owner: answers a peer whose hash differed by sending this node's current state
	 * for that keyspace or collection.
	 */
	private void uponChecksumResponse(ReplicationChecksumResponseMessage msg, Host sender, short protoID, int cID) {
		GenericOverlayState state = null;
		if(msg.isReplicatingKeySpace()) {
			state = manager.getState( msg.getKeySpaceID());
		}
		else {
			state = manager.getState( msg.getKeySpaceID(), msg.getCollectionID());
		}
		
		ReplicationChecksumRepairMessage replyMsg 
		= new ReplicationChecksumRepairMessage( msg.getKeySpaceID(), msg.getCollectionID(), state, manager.getMyself() );

		connectAndSendMessage(replyMsg, sender);
	}
	
	
	/**
	 * Final step of the repair exchange: merges the owner's state into the local overlay, then
	 * reports the resulting full replica set, not a delta, to local listeners.
	 */
	private void uponChecksumRepair(ReplicationChecksumRepairMessage msg, Host sender, short protoID, int cID) {
		Set<ReplicaID> replicas = null;
		if(msg.isReplicatingKeySpace()) {
			manager.mergeReplicas( msg.getKeySpaceID(), msg.getState() );
			replicas = manager.getReplicas(msg.getKeySpaceID());
		}
		else {
			manager.mergeReplicas( msg.getKeySpaceID(), msg.getCollectionID(), msg.getState() );
			replicas = manager.getReplicas(msg.getKeySpaceID(), msg.getCollectionID());
		}
		
		this.triggerNotification(new ReplicasReplacementNotification(msg.getKeySpaceID(), msg.getCollectionID(), replicas));
	}
	
	
	/**
	 * On every tick, gossips the hashCode of each keyspace and each collection this node owns.
	 * Structures owned by others are checked here only when their owners send checksums.
	 */
	private void uponAntiEntropyTimer( AntiEntropyPartialOverlayTimer timer, long timerID ) {
		
		ReplicaID myself = manager.getMyself();
		Collection<KeyspaceOverlay> overlays = this.manager.getOverlays();
		
		for(KeyspaceOverlay keySpaceOverlay : overlays) {
			if(keySpaceOverlay.getOwner().equals(myself)) {
				ReplicationChecksumMessage msg = new ReplicationChecksumMessage(keySpaceOverlay.getKeySpaceID(), keySpaceOverlay.hashCode(), myself );
				
				propagateMessage( msg );
			} 
			
			// Collections are scanned in every keyspace, so a node owning a collection in another
			// node's keyspace still announces it.
			for(CollectionOverlay collectionOverlay : keySpaceOverlay.getCollectionOverlays()) {
				if(collectionOverlay.getOwner().equals(myself)) {
					ReplicationChecksumMessage msg = new ReplicationChecksumMessage(keySpaceOverlay.getKeySpaceID(), collectionOverlay.getCollectionID(), collectionOverlay.hashCode(), myself );

					propagateMessage(msg);
				}
			}
		}
	}
	
	
	/* NeighborUp
	 * NeighborDown
	 */
	
	private void uponNeighborUp(NeighborUp up, short protoID) {
		logger.info("Got neighbor: " + up.getPeer().toString());
		// Peers reported by membership become gossip targets.
		neighbors.add(up.getPeer());
	}

	private void uponNeighborDown(NeighborDown down, short protoID) {
		logger.info("Neighbor down: {}", down.getPeer().toString());
		neighbors.remove(down.getPeer());
	}

	/* OutConnectionDown,
	 * OutConnectionFailed,
	 * OutConnectionUp,  
	 * InConnectionUp, 
	 * InConnectionDown
	 */
	
	private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
		// A lost outgoing link to a known neighbor removes the host from the gossip targets and
		// closes the connection; other hosts are only logged.
		Host h = event.getNode();
		logger.trace("Host {} is down, cause: {}", h, event.getCause());
		if(neighbors.contains(h)) {
			neighbors.remove(h);
			closeConnection(h);
		}
	}
	
	/**
	 * On a failed connect to a known neighbor, the host is dropped from the targets and a new
	 * connection is requested; it rejoins the set when uponOutConnectionUp fires.
	 */
	private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
		Host h = event.getNode();
		logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
		if(neighbors.contains(h)) {
			neighbors.remove(h);
			openConnection(h);
		}
	}
	
	/**
	 * An established outgoing link adds the host to the targets if it is absent; a host already
	 * present is left as it is.
	 */
	private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
		Host h = event.getNode();
		logger.trace("Host (out) {} is up", h);
		if(!neighbors.contains(h)) {
			neighbors.add(h);
			openConnection(h);
		}
	}
	
	/**
	 * Incoming links are only logged; they do not change the neighbors set.
	 */
	private void uponInConnectionUp(InConnectionUp event, int channelId) {
		logger.trace("Host (in) {} is up", event.getNode());
	}

	private void uponInConnectionDown(InConnectionDown event, int channelId) {
		logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
	}
	
	/**
	 * Sends msg to up to fanout distinct neighbors chosen at random, with no exclusions, then
	 * expires old IDs. Each pick is removed from the copy, so none repeats: with 6 neighbors and
	 * fanout 4, four distinct hosts receive it, and with 2 neighbors both do and the loop ends
	 * early.
	 */
	private void propagateMessage(ProtoMessage msg) {
		ArrayList<Host> validTargets = new ArrayList<>(this.neighbors);
		
		int toSend = this.fanout;

		while(validTargets.size() > 0 && toSend > 0) {			
			sendMessage(msg, validTargets.remove(this.r.nextInt(validTargets.size())));
			toSend--;
		}

		cleanUp();
	}



	/**
	 * Marks an ID as seen now. Each call adds one queue entry and one map entry, which cleanUp
	 * later removes together.
	 */
	private void deliverMessage(IdentifiableMessage msg) {
		this.receivedInOrder.add(msg.getMID());
		this.receivedTimestamps.put(msg.getMID(), System.currentTimeMillis());
	}


	/**
	 * Drops seen IDs older than removeTimeWindow, oldest first, and stops at the first one still
	 * fresh. For example, with the default 600000 ms, an ID recorded at time 1000 is removed by
	 * the first cleanUp after time 601000.
	 */
	private void cleanUp() {
		long now = System.currentTimeMillis();

		// Relies on each queued ID having a timestamp in the map, since entries are added and
		// removed in pairs.
		while(!this.receivedInOrder.isEmpty() && this.receivedTimestamps.get(this.receivedInOrder.peek()) + 
					this.removeTimeWindow < now) {
			this.receivedTimestamps.remove(this.receivedInOrder.remove());
		}
	}

	/**
	 * Forwarding form of propagateMessage that excludes the immediate sender and the originating
	 * host. With neighbors A, B, C, D and E, sender A, originator B and fanout 4, only C, D and E
	 * receive the message.
	 */
	private void sendAndCleanUp( IdentifiableMessage msg, Host sender ) {		
		ArrayList<Host> validTargets = new ArrayList<>(this.neighbors);
		// List.remove(Object) changes nothing when the host is not a neighbor.
		validTargets.remove(sender);
		validTargets.remove(msg.getOriginalSender().getHost());

		int toSend = this.fanout;

		while(validTargets.size() > 0 && toSend > 0) {			
			sendMessage(msg, validTargets.remove(this.r.nextInt(validTargets.size())));
			toSend--;
		}

		cleanUp();
	}
	
	/**
	 * Used for direct replies in the checksum exchange, where the destination may be outside the
	 * gossip targets.
	 */
	private void connectAndSendMessage(ProtoMessage msg, Host destination) {
		if(!neighbors.contains(destination)) {
			openConnection(destination);
		}
		sendMessage(msg, destination);	
	}

}
