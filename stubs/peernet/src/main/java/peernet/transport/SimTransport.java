// Stand-in for a PeerNet connection-oriented, failure-aware transport, not served anywhere.
// Every delivery takes a random latency (transport.latency_min..transport.latency_max) and keeps
// FIFO order per ordered pair of nodes. openConnection records a link and answers the opener with a
// connection-up event, or a connection-down event if the peer is dead; send needs no open connection
// and is dropped at a dead node; fail(n) drops n's links and sends connection-down(n) to every live
// node linked with n in either direction.
package peernet.transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import peernet.config.Configuration;
import peernet.core.CommonState;
import peernet.core.Engine;
import peernet.core.Node;

public class SimTransport implements ConnectionOrientedTransport, FailureAwareTransport {

	private record Link(Node from, Node to, int pid) {
	}

	private record Channel(Node from, Node to) {
	}

	private final Engine engine;
	private final Function<Node, Object> connectionUp;
	private final Function<Node, Object> connectionDown;
	private final long minLatency = Configuration.getLong("transport.latency_min", 10);
	private final long maxLatency = Configuration.getLong("transport.latency_max", 100);
	private final Set<Link> links = new LinkedHashSet<>();
	private final Map<Channel, Long> lastDelivery = new HashMap<>();

	public SimTransport(Engine engine, Function<Node, Object> connectionUp, Function<Node, Object> connectionDown) {
		this.engine = engine;
		this.connectionUp = connectionUp;
		this.connectionDown = connectionDown;
	}

	/** Runs action after a latency, after anything sent earlier from 'from' to 'to'. */
	private void deliver(Node from, Node to, Runnable action) {
		long now = CommonState.getTime();
		long at = Math.max(now + CommonState.r.nextLong(minLatency, maxLatency + 1),
				lastDelivery.getOrDefault(new Channel(from, to), now));
		lastDelivery.put(new Channel(from, to), at);
		engine.schedule(at - now, action);
	}

	@Override
	public void send(Node src, Node dst, int pid, Object event) {
		deliver(src, dst, () -> {
			if (dst.isUp())
				dst.getProtocol(pid).processEvent(new AddressSim(src), event);
		});
	}

	@Override
	public void send(Node src, Address dest, int pid, Object event) {
		send(src, ((AddressSim) dest).node, pid, event);
	}

	@Override
	public void openConnection(Node src, Node dst, int pid) {
		deliver(dst, src, () -> {
			if (!src.isUp())
				return;
			if (dst.isUp())
				links.add(new Link(src, dst, pid));
			src.getProtocol(pid).processEvent(new AddressSim(dst),
					dst.isUp() ? connectionUp.apply(dst) : connectionDown.apply(dst));
		});
	}

	@Override
	public void closeConnection(Node src, Node dst, int pid) {
		links.remove(new Link(src, dst, pid));
	}

	@Override
	public void fail(Node n) {
		Set<Link> notify = new LinkedHashSet<>();
		for (Link l : new ArrayList<>(links)) {
			if (l.from() == n || l.to() == n) {
				links.remove(l);
				Node other = l.from() == n ? l.to() : l.from();
				if (other.isUp())
					notify.add(new Link(n, other, l.pid()));
			}
		}
		for (Link l : notify)
			deliver(n, l.to(), () -> {
				if (l.to().isUp())
					l.to().getProtocol(l.pid()).processEvent(new AddressSim(n), connectionDown.apply(n));
			});
	}
}
