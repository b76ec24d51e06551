/*
 * Runs whole HyParView simulations through the Engine and checks the active views they leave
 * behind. Each test calls simulation() to build an Engine from hyparview.cfg plus its own override
 * keys, runs it, then reaches each node's HyParView instance through Engine.PID. The helpers turn
 * active views into node sets, read the private passive view size by reflection, and test
 * reachability over active links. Configuration is global static state, so each simulation must
 * start by clearing it.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import peernet.config.Configuration;
import peernet.core.Engine;
import peernet.core.Node;
import peernet.core.Peer;
import peernet.transport.AddressSim;
import pt.unl.fct.di.novasys.p2psim.controls.overlay.OverlayNeighborReactive;
import pt.unl.fct.di.novasys.p2psim.transport.events.ConnectionDown;
import pt.unl.fct.di.novasys.p2psim.transport.events.ConnectionUp;

/** Runs HyParView on the PeerNet stand-in, loaded from hyparview.cfg as the launcher loads it. */
class HyParViewTest {

	private static Engine simulation(String overrides) throws Exception {
		// Configuration is static, so without this clear the keys loaded for an earlier test (for
		// example churn.fraction) would leak into the next run.
		Configuration.clear();
		try (Reader r = new FileReader("hyparview.cfg")) {
			Configuration.load(r);
		}
		// Overrides are loaded after the file, as newline-separated "key value" lines chosen by
		// each test.
		Configuration.load(new StringReader(overrides));
		// The third argument is how the engine makes a node join: it casts the node's protocol to
		// HyParView and starts its join through the given contact.
		return new Engine(ConnectionUp::new, ConnectionDown::new,
				(p, contact) -> ((HyParView) p).triggerJoinMechanism(contact));
	}

	private static HyParView hv(Node n) {
		return (HyParView) n.getProtocol(Engine.PID);
	}

	/**
	 * Maps each active neighbour's address back to its simulated Node, so views can be compared as
	 * sets of nodes.
	 */
	private static Set<Node> active(Node n) {
		Set<Node> s = new HashSet<>();
		for (int i = 0; i < hv(n).degree(); i++)
			s.add(((AddressSim) hv(n).getNeighbor(i).address).node);
		return s;
	}

	/**
	 * passiveView is private, so its size is read by reflection.
	 */
	private static int passiveSize(Node n) throws Exception {
		Field f = HyParView.class.getDeclaredField("passiveView");
		f.setAccessible(true);
		return ((Collection<?>) f.get(hv(n))).size();
	}

	/**
	 * Breadth-first search over active links from the first live node; true only if every live
	 * node is reached. live must not be empty, or get(0) throws.
	 */
	private static boolean connected(List<Node> live) {
		Set<Node> seen = new HashSet<>(List.of(live.get(0)));
		ArrayDeque<Node> todo = new ArrayDeque<>(seen);
		while (!todo.isEmpty())
			for (Node m : active(todo.poll()))
				if (seen.add(m))
					todo.add(m);
		return seen.containsAll(live);
	}

	@Test
	void joinBuildsSymmetricBoundedViews() throws Exception {
		Engine e = simulation("network.size 50\nsimulation.cycles 30\n");
		e.run();
		for (Node n : e.nodes()) {
			int d = hv(n).degree();
			assertTrue(d >= 1 && d <= HyParView.DEFAULT_ACTIVE_VIEW_SIZE, n + " degree " + d);
			for (Node m : active(n))
				assertTrue(hv(m).contains(new Peer(n, Engine.PID)), n + " -> " + m + " is one-way");
			// Every passive view must be exactly full: DEFAULT_ACTIVE_VIEW_SIZE times DEFAULT_K
			// entries.
			assertEquals(HyParView.DEFAULT_ACTIVE_VIEW_SIZE * HyParView.DEFAULT_K, passiveSize(n), n + " passive view");
		}
		assertTrue(connected(e.nodes()));
	}

	@Test
	void survivorsRefillAfterAThirdFails() throws Exception {
		// Churn at cycle 20 takes down a third of the 60 nodes; the test expects 40 survivors.
		Engine e = simulation("network.size 60\nsimulation.cycles 40\nchurn.fraction 0.3333\nchurn.cycle 20\n");
		e.run();
		List<Node> live = e.nodes().stream().filter(Node::isUp).toList();
		assertEquals(40, live.size());
		int full = 0;
		for (Node n : live) {
			assertTrue(live.containsAll(active(n)), n + " keeps a dead neighbour");
			assertTrue(hv(n).degree() >= 1, n + " lost all neighbours");
			if (hv(n).degree() == HyParView.DEFAULT_ACTIVE_VIEW_SIZE)
				full++;
		}
		// At least three quarters of survivors must have a full active view; with 40 live nodes
		// that is 40 * 3 / 4 = 30.
		assertTrue(full >= live.size() * 3 / 4, "only " + full + " of " + live.size() + " views refilled");
		assertTrue(connected(live));
	}

	@Test
	void listenersFollowTheActiveView() throws Exception {
		Engine e = simulation("network.size 40\nsimulation.cycles 30\nchurn.fraction 0.25\nchurn.cycle 15\n");
		Map<Node, Set<Node>> seen = new HashMap<>();
		// One-element array so the anonymous listeners can increment a shared counter.
		int[] downs = { 0 };
		for (Node n : e.nodes()) {
			Set<Node> s = new HashSet<>();
			seen.put(n, s);
			hv(n).registerNeighborReactiveListenner(new OverlayNeighborReactive() {
				public void neighborUP(Node m) {
					// add returns false when the node is already in the set, which means a
					// repeated UP.
					assertTrue(s.add(m), n + " told twice that " + m + " is up");
				}

				public void neighborDOWN(Node m) {
					// remove returns false when the node was never reported UP.
					assertTrue(s.remove(m), n + " told " + m + " is down while not up");
					downs[0]++;
				}
			});
		}
		e.run();
		// Ensures churn actually produced DOWN events, so the listener check below covers them.
		assertTrue(downs[0] > 0);
		for (Node n : e.nodes())
			if (n.isUp()) {
				// Replaying each node's UP and DOWN events must reproduce its final active view.
				assertEquals(active(n), seen.get(n), n + " listener view");
				Set<Node> sample = hv(n).getNeighborSample((short) 2);
				assertTrue(sample.size() <= 2 && active(n).containsAll(sample));
				// The test expects a request of 10 to return the whole active view.
				assertEquals(active(n), hv(n).getNeighborSample((short) 10));
			}
	}
}
