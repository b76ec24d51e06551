// Stand-in for the PeerNet simulator's engine, not served anywhere. It reads the Configuration
// ("key value" lines: network.size, simulation.cycles, random.seed, and "protocol.<name> <class>"),
// creates the nodes with one shared connection-oriented, failure-aware transport, builds the protocol
// of each node by reflection through its (String prefix) constructor, joins node i through a live
// earlier node, then runs a discrete-event queue that calls nextCycle on every live node each cycle
// and kills a share of the nodes (churn.fraction) at cycle churn.cycle when configured.
package peernet.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Function;

import peernet.config.Configuration;
import peernet.transport.FailureAwareTransport;
import peernet.transport.SimTransport;
import peernet.transport.Transport;

public class Engine {

	public static final int PID = 0;

	private record Event(long time, long seq, Runnable action) {
	}

	private final PriorityQueue<Event> queue = new PriorityQueue<>(
			Comparator.comparingLong(Event::time).thenComparingLong(Event::seq));
	private long seq;
	private final List<Node> nodes = new ArrayList<>();
	private final BiConsumer<Protocol, Peer> join;
	private final int cycles;
	private final long cycleLength;

	/**
	 * @param connectionUp   builds the event a node gets when a connection it opened is up
	 * @param connectionDown builds the event a node gets when a peer it is connected to is down
	 * @param join           starts a node's join through a contact
	 */
	public Engine(Function<Node, Object> connectionUp, Function<Node, Object> connectionDown,
			BiConsumer<Protocol, Peer> join) throws ReflectiveOperationException {
		this.join = join;
		this.cycles = Configuration.getInt("simulation.cycles", 100);
		this.cycleLength = Configuration.getLong("simulation.cycle_length", 1000);
		CommonState.r = new Random(Configuration.getLong("random.seed", 1));
		CommonState.time = 0;
		String prefix = null;
		for (String k : Configuration.keys("protocol."))
			if (prefix == null && k.indexOf('.', "protocol.".length()) < 0)
				prefix = k;
		if (prefix == null)
			throw new IllegalArgumentException("no \"protocol.<name> <class>\" line in the configuration");
		Class<?> cls = Class.forName(Configuration.getString(prefix, null));
		Transport[] transports = { new SimTransport(this, connectionUp, connectionDown) };
		int size = Configuration.getInt("network.size", 100);
		for (int i = 0; i < size; i++) {
			Node n = new Node(i, transports);
			Protocol.currentNode = n;
			Protocol.currentPid = PID;
			n.protocols = new Protocol[] { (Protocol) cls.getConstructor(String.class).newInstance(prefix) };
			nodes.add(n);
		}
	}

	public List<Node> nodes() {
		return nodes;
	}

	/** Runs action after delay time units. */
	public void schedule(long delay, Runnable action) {
		queue.add(new Event(CommonState.time + delay, seq++, action));
	}

	/** Marks n down, calls onKill on its protocols and reports the failure on its transports. */
	public void kill(Node n) {
		n.up = false;
		for (Protocol p : n.protocols)
			p.onKill();
		for (int i = 0; i < n.getTransports(); i++)
			if (n.getTransport(i) instanceof FailureAwareTransport t)
				t.fail(n);
	}

	/** Joins, runs all cycles (with churn if configured) and drains the queue. */
	public void run() {
		int size = nodes.size();
		for (int i = 1; i < size; i++) {
			Node n = nodes.get(i);
			schedule(i * cycleLength / size, () -> {
				List<Node> earlier = nodes.subList(0, (int) n.getID()).stream().filter(Node::isUp).toList();
				if (n.up && !earlier.isEmpty())
					join.accept(n.protocols[PID], new Peer(earlier.get(CommonState.r.nextInt(earlier.size())), PID));
			});
		}
		double churn = Configuration.getDouble("churn.fraction", 0);
		int churnCycle = Configuration.getInt("churn.cycle", cycles / 2);
		for (int c = 0; c < cycles; c++) {
			int cycle = c;
			schedule((c + 1) * cycleLength, () -> {
				List<Node> live = new ArrayList<>(nodes.stream().filter(Node::isUp).toList());
				Collections.shuffle(live, CommonState.r);
				if (cycle == churnCycle && churn > 0)
					for (Node n : live.subList(0, (int) Math.round(churn * live.size())))
						kill(n);
				for (Node n : live)
					if (n.up)
						n.protocols[PID].nextCycle(0);
			});
		}
		while (!queue.isEmpty()) {
			Event e = queue.poll();
			CommonState.time = e.time;
			e.action.run();
		}
	}
}
