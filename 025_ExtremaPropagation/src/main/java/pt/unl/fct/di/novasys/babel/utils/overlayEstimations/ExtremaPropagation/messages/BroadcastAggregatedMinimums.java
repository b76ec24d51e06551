/*
 * Holds the minimums a node sends to its neighbours, together with the sending host, and the
 * serializer for the wire. The encoding is the host, then an int count, then each minimum as an
 * 8-byte double, so three minimums take 4 + 24 bytes after the host. Deserialize must read back in
 * exactly this order.
 */
package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.ExtremaPropagation.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Sent to every connected neighbour at the start of a round, carrying the sender's current minimums.
 */
public class BroadcastAggregatedMinimums extends ProtoMessage {

	public static final short MSG_CODE = 2555;

	private final Host source;
	private final List<Double> minimums;

	public BroadcastAggregatedMinimums(Host source, List<Double> minimums) {
		super(MSG_CODE);
		this.source = source;
		// The list is copied because the caller may keep changing its own list after the message
		// is built.
		this.minimums = new ArrayList<>(minimums);
	}

	public Host getSource(){
		return source;
	}

	public List<Double> getMinimums() {
		return minimums;
	}

	public Iterator<Double> getMinimumsIterator() {
		return minimums.iterator();
	}

	@Override
	public String toString() {
		return "BroadcastAggregatedMinimums{" +
				"source=" + source +
				", minimums=" + minimums +
				'}';
	}

	public static final ISerializer<BroadcastAggregatedMinimums> serializer = new ISerializer<BroadcastAggregatedMinimums>() {
		@Override
		public void serialize(BroadcastAggregatedMinimums m, ByteBuf out) throws IOException {
			Host.serializer.serialize(m.getSource(), out);
			out.writeInt(m.getMinimums().size());
			for(Double d : m.getMinimums()){
				out.writeDouble(d);
			}
		}

		@Override
		public BroadcastAggregatedMinimums deserialize(ByteBuf in) throws IOException {
			Host source = Host.serializer.deserialize(in);
			int size = in.readInt();
			// A count that is negative or exceeds readableBytes / Double.BYTES cannot be backed by
			// the data. It fails here, before an ArrayList of that size is allocated and before
			// reading past the buffer.
			if (size < 0 || size > in.readableBytes() / Double.BYTES) {
				throw new IOException("Invalid number of minimums: " + size);
			}
			List<Double> minimums = new ArrayList<>(size);
			for(int i = 0; i < size; i++){
				minimums.add(in.readDouble());
			}
			return new BroadcastAggregatedMinimums(source, minimums);
		}
	};
}
