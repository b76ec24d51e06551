// Stand-in for the PeerNet simulator's launcher and observer, not served anywhere.
// Usage: java -jar peernet-run.jar <config file>. Runs the configured protocol on the engine with
// p2psim's ConnectionUp/ConnectionDown as connection events and ContactBasedInitilizable joins, then
// prints each live node's degree, whether all its links are symmetric and its passive-view size, and
// a summary line with the number of connected components among live nodes.
package peernet;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import peernet.config.Configuration;
import peernet.core.Engine;
import peernet.core.Linkable;
import peernet.core.Node;
import peernet.core.Peer;
import peernet.transport.AddressSim;
import pt.unl.fct.di.novasys.p2psim.protocols.overlay.ContactBasedInitilizable;
import pt.unl.fct.di.novasys.p2psim.transport.events.ConnectionDown;
import pt.unl.fct.di.novasys.p2psim.transport.events.ConnectionUp;

public class Simulator {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -jar peernet-run.jar <config file>");
			System.exit(2);
		}
		try (Reader r = new FileReader(args[0])) {
			Configuration.load(r);
		}
		Engine engine = new Engine(ConnectionUp::new, ConnectionDown::new,
				(p, contact) -> ((ContactBasedInitilizable) p).triggerJoinMechanism(contact));
		engine.run();
		print(engine.nodes());
	}

	private static Linkable overlay(Node n) {
		return (Linkable) n.getProtocol(Engine.PID);
	}

	/** The passive view has no Linkable member, so it is read from a "passiveView" field if there is one. */
	private static String passiveSize(Node n) throws IllegalAccessException {
		for (Class<?> c = n.getProtocol(Engine.PID).getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField("passiveView");
				f.setAccessible(true);
				return Integer.toString(((Collection<?>) f.get(n.getProtocol(Engine.PID))).size());
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return "-";
	}

	private static void print(List<Node> nodes) throws IllegalAccessException {
		List<Node> live = nodes.stream().filter(Node::isUp).toList();
		int min = Integer.MAX_VALUE, max = 0, sum = 0, asymmetric = 0;
		for (Node n : live) {
			Linkable l = overlay(n);
			boolean symmetric = true;
			for (int i = 0; i < l.degree(); i++) {
				Node m = ((AddressSim) l.getNeighbor(i).address).node;
				if (!m.isUp() || !overlay(m).contains(new Peer(n, Engine.PID))) {
					symmetric = false;
					asymmetric++;
				}
			}
			min = Math.min(min, l.degree());
			max = Math.max(max, l.degree());
			sum += l.degree();
			System.out.println("node " + n.getID() + " degree " + l.degree() + " symmetric " + (symmetric ? "yes" : "no")
					+ " passive " + passiveSize(n));
		}
		System.out.printf("live nodes %d of %d, degree min %d avg %.2f max %d, asymmetric links %d, components %d%n",
				live.size(), nodes.size(), live.isEmpty() ? 0 : min, live.isEmpty() ? 0.0 : (double) sum / live.size(),
				max, asymmetric, components(live));
	}

	private static int components(List<Node> live) {
		Set<Node> seen = new HashSet<>();
		int count = 0;
		for (Node start : live) {
			if (!seen.add(start))
				continue;
			count++;
			ArrayDeque<Node> todo = new ArrayDeque<>(List.of(start));
			while (!todo.isEmpty()) {
				Node n = todo.poll();
				for (Node m : live)
					if ((overlay(n).contains(new Peer(m, Engine.PID)) || overlay(m).contains(new Peer(n, Engine.PID)))
							&& seen.add(m))
						todo.add(m);
			}
		}
		return count;
	}
}
