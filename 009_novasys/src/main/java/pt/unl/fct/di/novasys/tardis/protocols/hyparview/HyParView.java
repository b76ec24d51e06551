/*
 * Maintains a HyParView-style overlay for one simulated node: a bounded active view of connected
 * neighbors, kept in a TreeSet ordered by node ID, and a larger passive view of backup candidates.
 * Joins enter through triggerJoinMechanism and spread as random walks of ForwardJoin messages.
 * Each nextCycle first refills the active view from the passive one, then starts a shuffle walk
 * that swaps node samples to refresh passive views. Messages that need a new connection wait in
 * pendingMessages, keyed by node ID, until a ConnectionUp event sends them; a ConnectionDown
 * discards them. Every change to the active view is reported to the registered
 * OverlayNeighborReactive listeners.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import peernet.config.Configuration;
import peernet.core.CommonState;
import peernet.core.Linkable;
import peernet.core.Node;
import peernet.core.Peer;
import peernet.core.Protocol;
import peernet.transport.Address;
import peernet.transport.AddressSim;
import peernet.transport.ConnectionOrientedTransport;
import peernet.transport.FailureAwareTransport;

import pt.unl.fct.di.novasys.p2psim.controls.overlay.OverlayNeighborReactive;
import pt.unl.fct.di.novasys.p2psim.controls.overlay.OverlayNetwork;
import pt.unl.fct.di.novasys.p2psim.protocols.overlay.ContactBasedInitilizable;
import pt.unl.fct.di.novasys.p2psim.transport.events.ConnectionDown;
import pt.unl.fct.di.novasys.p2psim.transport.events.ConnectionUp;
import pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages.DisconnectMessage;
import pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages.ForwardJoinMessage;
import pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages.JoinMessage;
import pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages.JoinReplyMessage;
import pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages.NeighborReplyMessage;
import pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages.NeighborRequestMessage;
import pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages.ShuffleMessage;
import pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages.ShuffleReplyMessage;

/**
 * Implements HyParView <br>
 * Needs a connection oriented transport<br>
 */
public class HyParView extends Protocol implements Linkable, ContactBasedInitilizable, OverlayNetwork {

	// config
	public static final String PAR_ACTIVE_VIEW_SIZE = "view_size";
	public static final short DEFAULT_ACTIVE_VIEW_SIZE = 5;
	/**
	 * Upper bound on the active view, read from view_size; it also scales the passive bound.
	 */
	private final short active_view_size;

	public static final String PAR_K = "k";
	public static final short DEFAULT_K = 6;
	private final short k;

	/**
	 * Derived as active_view_size * k and cast to short, so the defaults give 5 * 6 = 30 passive
	 * entries.
	 */
	private final short passive_view_size;

	public static final String PAR_ARWL = "arwl";
	public static final short DEFAULT_ARWL = 6;
	/**
	 * TTL that the join contact places in each ForwardJoin message it sends.
	 */
	private final short ARWL;

	public static final String PAR_PRWL = "prwl";
	public static final short DEFAULT_PRWL = 3;
	/**
	 * Used twice: as the starting TTL of shuffle walks, and as the TTL at which a forwarded join
	 * also puts the new node in the passive view.
	 */
	private final short PRWL;

	private static final String PAR_K_A = "ka";
	private static final short DEFAULT_K_A = 3;
	/**
	 * Number of active picks (ka) and passive picks (kp) in each shuffle sample; with the defaults
	 * a sample holds at most 1 + 3 + 4 = 8 nodes, counting this node.
	 */
	private final short ka;

	private static final String PAR_K_P = "kp";
	private static final short DEFAULT_K_P = 4;
	private final short kp;

	
	/**
	 * Ordered by node ID through the comparator below, so getNeighbor(i) returns the i-th neighbor
	 * by ascending ID, and two nodes with equal IDs count as one.
	 */
	private TreeSet<Node> activeView;
	private HashSet<Node> passiveView;

	/**
	 * Static, so all instances share the transport that the most recently constructed instance
	 * found.
	 */
	private static ConnectionOrientedTransport transport;

	private HashSet<OverlayNeighborReactive> callbacks;

	/**
	 * Incremented before each shuffle, so the first shuffle uses 1; pendingShuffles maps each
	 * number to the sample that was sent.
	 */
	private int shuffleSequenceNumber;
	private HashMap<Integer, Node[]> pendingShuffles;

	/**
	 * Passive nodes that were asked to become neighbors and have not yet answered or gone down;
	 * checkViewSizes counts each of them as a filled slot.
	 */
	private HashSet<Node> pending;

	/**
	 * Messages queued per destination ID, sent in insertion order by uponConnectionUp.
	 */
	private HashMap<Long, List<Object>> pendingMessages;

	


	public HyParView(String prefix) {
		super(prefix);
		this.active_view_size = (short) Configuration.getInt(prefix + "." + PAR_ACTIVE_VIEW_SIZE,
				DEFAULT_ACTIVE_VIEW_SIZE);
		this.k = (short) Configuration.getInt(prefix + "." + PAR_K, DEFAULT_K);
		this.passive_view_size = (short) (active_view_size * k);
		this.activeView = new TreeSet<>(new Comparator<Node>() {

			@Override
			public int compare(Node o1, Node o2) {
				return Long.valueOf(o1.getID()).compareTo(Long.valueOf(o2.getID()));
			}
		});
		this.passiveView = new HashSet<>(passive_view_size);
		this.ARWL = (short) Configuration.getInt(prefix + "." + PAR_ARWL, DEFAULT_ARWL);
		this.PRWL = (short) Configuration.getInt(prefix + "." + PAR_PRWL, DEFAULT_PRWL);
		this.ka = (short) Configuration.getInt(prefix + "." + PAR_K_A, DEFAULT_K_A);
		this.kp = (short) Configuration.getInt(prefix + "." + PAR_K_P, DEFAULT_K_P);


		transport = null;
		// Takes the first connection-oriented transport of this node; the loop stops as soon as it
		// finds one.
		for (int i = 0; transport == null && i < this.myNode().getTransports(); i++) {
			if (this.myNode().getTransport(i) instanceof ConnectionOrientedTransport) {
				transport = (ConnectionOrientedTransport) this.myNode().getTransport(i);
			}
		}

		// Construction fails here because every send, open and close in this class goes through
		// this transport.
		if (transport == null) {
			throw new RuntimeException("There is no suitable transport loaded in the simulator. HyParView (" + HyParView.class.getCanonicalName()
					+ ") requires a trasport that implements: " + ConnectionOrientedTransport.class.getCanonicalName());
		}

		this.callbacks = new HashSet<>();

		shuffleSequenceNumber = 0;
		pendingShuffles = new HashMap<>();
		pending = new HashSet<>();
		pendingMessages = new HashMap<>();
	}

	
	@Override
	public Object clone() {
		// The clone gets its own copy of the active view's contents, but every other per-node
		// structure, including the passive view and the listeners, starts empty.
		HyParView h = (HyParView)super.clone();
		h.activeView = (TreeSet<Node>) this.activeView.clone();
		h.passiveView = new HashSet<>(h.passive_view_size);
		h.callbacks = new HashSet<>();
		h.shuffleSequenceNumber = 0;
		h.pendingShuffles = new HashMap<>();
		h.pending = new HashSet<>();
		h.pendingMessages = new HashMap<>();
		
		return h;
	}
	
	@Override
	public void onKill() {
		// A failure-aware transport is told that this node failed before its state is dropped;
		// after this, all view and queue fields are null.
		if (transport instanceof FailureAwareTransport) {
			((FailureAwareTransport) transport).fail(myNode());
		}

		activeView = null;
		passiveView = null;
		callbacks = null;
		pendingShuffles = null;
		pending = null;
		pendingMessages = null;
	}
	
	// --------------------------------Overlay implementation--------------------------------

	@Override
	public int degree() {
		// Counts active-view members only; passive entries and pending requests are not included.
		return activeView.size();
	}

	@Override
	public Peer getNeighbor(int i) {
		// Builds a new array of the ID-ordered active view on each call, so i must be below
		// degree().
		return new Peer(((Node[]) activeView.toArray(new Node[activeView.size()]))[i], this.myPid());
	}

	@Override
	public boolean addNeighbor(Peer neighbor) {
		// Adds the node directly, without any message or listener call, and refuses once
		// active_view_size members are present; the address must be an AddressSim.
		if (activeView.size() < active_view_size) {
			return activeView.add(((AddressSim) neighbor.address).node);
		}
		return false;
	}

	@Override
	public boolean contains(Peer neighbor) {
		return activeView.contains(((AddressSim) neighbor.address).node);
	}

	// -------------------------------private auxiliar methods-------------------------------

	// ----opennning, closing a connection helper
	private void openConnection(Node d) {
		transport.openConnection(this.myNode(), d, this.myPid());
	}

	private void sendMessage(Node d, Object event) {
		transport.send(this.myNode(), d, this.myPid(), event);
	}

	private void closeConnection(Node d) {
		transport.closeConnection(this.myNode(), d, this.myPid());
	}

	/**
	 * Creates the list on first use for a node ID; uponConnectionUp or uponConnectionDown later
	 * removes the whole list.
	 */
	private void addPendingMessage(Node d, Object o) {
		List<Object> l = pendingMessages.get(d.getID());
		if (l == null) {
			l = new ArrayList<>();
			pendingMessages.put(d.getID(), l);
		}
		l.add(o);
	}

	@Override
	public Set<Node> getNeighborSample(short len) {
		Set<Node> sample = new HashSet<>(activeView);
		// Drops random members until at most len remain, e.g. 5 neighbors with len 3 loses two; if
		// len is at least the view size, the full copy is returned.
		while (sample.size() > len) {
			sample.remove(sample.toArray()[CommonState.r.nextInt(sample.size())]);
		}
		return sample;
	}

	@Override
	public void registerNeighborReactiveListenner(OverlayNeighborReactive p) {
		callbacks.add(p);
	}

	@Override
	public void unregisterNeighborReactiveListenner(OverlayNeighborReactive p) {
		callbacks.remove(p);
	}

	// ------------------------triggering neighbor notifications -----------------
	private void triggerNewNeighborNotification(Node n){
		for(OverlayNeighborReactive p : callbacks)
			p.neighborUP(n);
	}

	private void triggerNeighborDownNotification(Node n){
		for(OverlayNeighborReactive p : callbacks)
			p.neighborDOWN(n);
	}

	//--------------------------------Shuffle mechanism--------------------------------

	//refill the active view if needed, then send a shuffle to a random active neighbor
	@Override
	public void nextCycle(int schedId) {
		// The refill runs first, so a neighbor request may go out in the same cycle as the
		// shuffle.
		checkViewSizes();
		// Null when the active view is empty; then no shuffle starts this cycle.
		Node dest = getRandomDiffFrom(null, null);
		if(dest != null){
			Node[] aSample = getRamdomSampleFromActive(ka);
			Node[] pSample = getRamdomSampleFromPassive(kp);
			// Index 0 holds this node, followed by the active picks and then the passive picks,
			// e.g. 1 + 3 + 4 = 8 slots with the defaults and full views.
			Node[] sample = new Node[1+aSample.length+pSample.length];
			sample[0] = this.myNode();
			System.arraycopy(aSample, 0, sample, 1, aSample.length);
			System.arraycopy(pSample, 0, sample, 1+aSample.length, pSample.length);
			// When the reply arrives, mergeIntoPassiveView evicts this stored sample's nodes
			// first.
			pendingShuffles.put(++shuffleSequenceNumber, sample);
			// Goes to an active neighbor over an existing connection, so it is not queued; PRWL is
			// the walk's TTL.
			sendMessage(dest, new ShuffleMessage(shuffleSequenceNumber, this.myNode(), PRWL, sample));
		}
	}

	//--------------------------------Event Handling mechanism--------------------------------

	@Override
	public void processEvent(Address src, Object event) {
		// Dispatches on the event's runtime type; src is not used, because each message carries
		// its own node fields.
		if (event instanceof ShuffleMessage) {
			uponReceiveShuffleMessage((ShuffleMessage) event);
		} else if (event instanceof ShuffleReplyMessage) {
			uponReceiveShuffleReplyMessage((ShuffleReplyMessage) event);
		} else if (event instanceof DisconnectMessage) {
			uponReceiveDisconnectMessage((DisconnectMessage) event);
		} else if (event instanceof NeighborRequestMessage) {
			uponReceiveNeighborRequestMessage((NeighborRequestMessage) event);
		} else if (event instanceof NeighborReplyMessage) {
			uponReceiveNeighborReplyMessage((NeighborReplyMessage) event);
		} else if (event instanceof JoinMessage) {
			uponReceiveJoinMessage((JoinMessage) event);
		} else if (event instanceof ForwardJoinMessage) {
			uponReceiveForwardJoinMessage((ForwardJoinMessage) event);
		} else if (event instanceof JoinReplyMessage) {
			uponReceiveJoinReplyMessage((JoinReplyMessage) event);
		} else if (event instanceof ConnectionUp) {
			uponConnectionUp((ConnectionUp) event);
		} else if (event instanceof ConnectionDown) {
			uponConnectionDown((ConnectionDown) event);
		} else {
			// An unknown event is only logged and changes no state.
			System.err.println("Node " + this.myNode().getID() + " (" + this.myNode() + "): received unkown event: " + event);
		}
	}

	@Override
	public void send(Address dest, int pid, Object event) {
		transport.send(this.myNode(), dest, pid, event);
	}

	@Override
	public void triggerJoinMechanism(Peer contact) {
		// With a null contact the node gains neighbors only through other nodes' joins or
		// requests.
		if(contact != null){
			Node c = ((AddressSim) contact.address).node;
			openConnection(c);
			// The JoinMessage waits in pendingMessages until the connection to the contact reports
			// up.
			addPendingMessage(c, new JoinMessage(this.myNode()));
		}
	}

	// -----------------------Managing views---------------------------
	/**
	 * @param n node to add
	 * @return removed node if any
	 */
	private Node addPeerActiveView(Node n) {
		// Returns null for a node that is already active. Otherwise the node leaves the passive
		// view, and a random member is evicted only when the view already holds
		// active_view_size nodes.
		if (activeView.contains(n)) {
			return null;
		}
		passiveView.remove(n);
		Node ret = null;
		if (activeView.size() >= active_view_size) {
			// The evicted node is a uniform random member; callers pass it to
			// handleDropFromActiveView so that it is told and demoted.
			ret = ((Node[]) activeView.toArray(new Node[activeView.size()]))[CommonState.r.nextInt(activeView.size())];
			activeView.remove(ret);
		}
		activeView.add(n);
		return ret;
	}
	
	private void addPeerPassiveView(Node n){
		if (activeView.contains(n) || passiveView.contains(n))
			return;
		// Evicts random entries until one slot is free, so the bound holds even if the set has
		// grown past it.
		while(passiveView.size() >= passive_view_size){
			passiveView.remove(((Node[]) passiveView.toArray(new Node[passiveView.size()]))[CommonState.r.nextInt(passiveView.size())]);
		}
		passiveView.add(n);
	}
	
	private void handleDropFromActiveView(Node n) {
		if (n != null) {
			// Order: the peer is told first, then it moves to the passive view, then the listeners
			// learn that it is gone.
			sendMessage(n, new DisconnectMessage(this.myNode()));
			addPeerPassiveView(n);
			triggerNeighborDownNotification(n);
		}
	}

	/**
	 * Returns a uniform random active member other than the two given nodes, either of which may
	 * be null; returns null when no candidate is left, e.g. when the active view holds only the
	 * sender.
	 */
	private Node getRandomDiffFrom(Node sender, Node newNode){
		HashSet<Node> tmp = new HashSet<>(activeView);
		if(sender != null) tmp.remove(sender);
		if(newNode != null) tmp.remove(newNode);
		Node ret = null;
		if(tmp.size() > 0){
			ret = ((Node[])tmp.toArray(new Node[tmp.size()]))[CommonState.r.nextInt(tmp.size())];
		}
		return ret;
	}
	
	private Node[] getRamdomSampleFromActive(int size){
		// Draws without replacement, so the entries are distinct; the length is min(size, view
		// size), so an empty view gives an empty array.
		Node[] sample = new Node[Math.min(size, activeView.size())];
		ArrayList<Node> l = new ArrayList<>(activeView);
		for(int i =0; i < sample.length; i++){
			sample[i] = l.remove(CommonState.r.nextInt(l.size()));
		}
		return sample;
	}
	
	private Node[] getRamdomSampleFromPassive(int size){
		Node[] sample = new Node[Math.min(size, passiveView.size())];
		ArrayList<Node> l = new ArrayList<>(passiveView);
		for(int i =0; i < sample.length; i++){
			sample[i] = l.remove(CommonState.r.nextInt(l.size()));
		}
		return sample;
	}

	private Node removeRandomFromPassive(){
		Node ret = null;
		if(passiveView.size() > 0){
			ret = ((Node[])passiveView.toArray(new Node[passiveView.size()]))[CommonState.r.nextInt(passiveView.size())];
			passiveView.remove(ret);
		}
		return ret;
	}
	
	/**
	 * Newcomers exclude this node and anything already in either view. Space is made by evicting
	 * replacement nodes first and then random entries until the newcomers fit: with a bound of 30,
	 * 29 entries and 3 newcomers, two evictions happen.
	 */
	private void mergeIntoPassiveView(Node[] sample, Node[] replacement){
		List<Node> revisedSample = new ArrayList<>(sample.length);
		for(Node n : sample)
			if(!n.equals(this.myNode()) && !activeView.contains(n) && !passiveView.contains(n))
				revisedSample.add(n);

		for(int i =0; i < replacement.length && passiveView.size() + revisedSample.size() > passive_view_size; i++){
			passiveView.remove(replacement[i]);
		}
		while(passiveView.size() + revisedSample.size() > passive_view_size){
			passiveView.remove(((Node[]) passiveView.toArray(new Node[passiveView.size()]))[CommonState.r.nextInt(passiveView.size())]);
		}
		for(Node p : revisedSample)
			passiveView.add(p);
	}
	
	/**
	 * Sends at most one neighbor request per call, and only while active plus pending is below the
	 * bound.
	 */
	private void checkViewSizes() {
		if(activeView.size() + pending.size() < active_view_size && passiveView.size() > 0){
			Node dest = removeRandomFromPassive();
			openConnection(dest);
			pending.add(dest);
			// The flag is true only when the active view is empty; the receiver then accepts even
			// if it must evict.
			addPendingMessage(dest, new NeighborRequestMessage(this.myNode(), activeView.size() == 0));
		}		
	}
	
	//--------------------------------Handlers for incoming messages-------------------------------
	
	private void uponReceiveJoinMessage(JoinMessage m) {
		//sanity check
		if (activeView.contains(m.getNewNode())) {
			// A joiner that is already active here is treated as an impossible state.
			throw new RuntimeException("Impossible situation: I " + this.myNode() + " received a JoinMessage from " + m.getNewNode()
					+ " that was already in my active view.");
		}
		// The contact always accepts the joiner, evicting a random neighbor when full; the
		// JoinReply goes out before the evicted node is disconnected.
		Node removed = addPeerActiveView(m.getNewNode());
		sendMessage(m.getNewNode(), new JoinReplyMessage(this.myNode()));
		handleDropFromActiveView(removed);
		
		// Every other active neighbor starts its own walk of length ARWL that carries the new
		// node.
		for (Node n : activeView)
			if (!n.equals(m.getNewNode()))
				sendMessage(n, new ForwardJoinMessage(this.myNode(), ARWL, m.getNewNode()));

		triggerNewNeighborNotification(m.getNewNode());
	}

	// forwards the join while the walk lasts, otherwise adds the new node to the active view
	private void uponReceiveForwardJoinMessage(ForwardJoinMessage m) {
		Node d = null;
		Node newNode = m.getNewNode();
		// With at most one active neighbor no next hop is chosen, so the walk ends here and this
		// node accepts the joiner.
		if(activeView.size() > 1)
			d = getRandomDiffFrom(m.getSender(), newNode);
		
		// The walk continues while the value that decrementTTL returns is nonzero and a next hop
		// exists.
		if (m.decrementTTL() != 0 && d != null) {
			// With ARWL 6, PRWL 3 and one decrement per hop, this matches at the third hop.
			if (m.getTTL() == PRWL)
				addPeerPassiveView(newNode);

			if (d != null)
				sendMessage(d, m.changeSender(this.myNode()));
		} else if (!newNode.equals(this.myNode()) && !activeView.contains(newNode)) {
			// Accepts the joiner over a new connection, unless it is this node or is already
			// active.
			Node removed = addPeerActiveView(newNode);
			openConnection(newNode);
			sendMessage(newNode, new JoinReplyMessage(this.myNode()));
			handleDropFromActiveView(removed);
			triggerNewNeighborNotification(newNode);
		}
	}

	private void uponReceiveJoinReplyMessage(JoinReplyMessage event) {
		Node peer = event.getNode();
		if(!activeView.contains(peer)){
			Node removed = addPeerActiveView(peer);
			handleDropFromActiveView(removed);
			triggerNewNeighborNotification(peer);
		}
	}

	private void uponReceiveDisconnectMessage(DisconnectMessage event) {
		Node n = event.getNode();
		// Listeners hear of the removal only if the node was active; it goes to the passive view
		// in either case.
		if (activeView.remove(n))
			triggerNeighborDownNotification(n);
		closeConnection(n);
		addPeerPassiveView(n);
	}

	private void uponReceiveNeighborRequestMessage(NeighborRequestMessage event) {
		Node peer = event.getNode();
		if (!event.isPriorityary()) {
			// A normal request is accepted only when there is room or the peer is already active;
			// a repeated request from an active peer gets a positive reply again.
			if (activeView.size() < active_view_size || activeView.contains(peer)) {
				if (!activeView.contains(peer)) {
					addPeerActiveView(peer);
					triggerNewNeighborNotification(peer);
				}
				sendMessage(peer, new NeighborReplyMessage(this.myNode(), true));
			} else {
				sendMessage(peer, new NeighborReplyMessage(this.myNode(), false));
			}
		} else {
			// Priority requests are accepted by evicting a random neighbor if needed; if the peer
			// is already active, no reply is sent.
			if (!activeView.contains(peer)) {
				Node removed = addPeerActiveView(peer);
				handleDropFromActiveView(removed);
				triggerNewNeighborNotification(peer);
				sendMessage(peer, new NeighborReplyMessage(this.myNode(), true));
			}
		}
		// should you close connection if not accepted?
	}

	private void uponReceiveNeighborReplyMessage(NeighborReplyMessage event) {
		Node peer = event.getNode();
		// The pending slot is freed whatever the answer, so the next checkViewSizes may ask
		// another node.
		pending.remove(peer);
		if (event.wasAccepted()) {
			if (!activeView.contains(peer)) {
				Node removed = addPeerActiveView(peer);
				handleDropFromActiveView(removed);
				triggerNewNeighborNotification(peer);
			}
		} else {
			// A rejected peer goes back to the passive view, and the connection opened for the
			// request is closed.
			addPeerPassiveView(peer);
			closeConnection(peer);
		}
	}

	private void uponReceiveShuffleMessage(ShuffleMessage event) {
		// The next hop skips both the forwarding node and the originator.
		Node nextHop = getRandomDiffFrom(event.getSender(), event.getOriginalSender());
		if (event.decreaseTTL() > 0 && nextHop != null) {
			sendMessage(nextHop, event.changeSender(this.myNode()));
		} else {
			// The reply sample is drawn before the merge, so it holds only nodes already known
			// here, and it also serves as the eviction candidates; 1 + ka + kp equals the largest
			// sample a sender builds.
			Node[] sample = getRamdomSampleFromPassive(1+ka+kp);
			mergeIntoPassiveView(event.getSample(), sample);
			
			// The originator may not be a neighbor, so the reply waits for a new connection.
			openConnection(event.getOriginalSender());
			addPendingMessage(event.getOriginalSender(), new ShuffleReplyMessage(event.getSequencenumber(), this.myNode(), sample));
		}
	}

	private void uponReceiveShuffleReplyMessage(ShuffleReplyMessage event) {
		// An unknown or repeated sequence number gives an empty set of eviction candidates.
		Node[] replacement = pendingShuffles.remove(Integer.valueOf(event.getSequenceNumber()));
		if(replacement == null)
			replacement = new Node[0];
		mergeIntoPassiveView(event.getSample(), replacement);
		// The connection the replier opened is kept only if the sender is an active neighbor.
		if (!activeView.contains(event.getSender()))
			closeConnection(event.getSender());
	}

	private void uponConnectionUp(ConnectionUp event) {
		Node n = event.getPeer();
		// A connection with nothing queued sends nothing.
		List<Object> pendingMessages = this.pendingMessages.remove(n.getID());
		if(pendingMessages != null){
			for(Object o : pendingMessages)
				sendMessage(n, o);
		}
	}

	private void uponConnectionDown(ConnectionDown event) {
		Node n = event.getPeer();
		// Drops queued messages, frees any pending slot and removes the node from the active view;
		// it does not add the node to the passive view.
		this.pendingMessages.remove(n.getID());
		pending.remove(n);
		if(activeView.remove(n))
			triggerNeighborDownNotification(n);
	}
}
