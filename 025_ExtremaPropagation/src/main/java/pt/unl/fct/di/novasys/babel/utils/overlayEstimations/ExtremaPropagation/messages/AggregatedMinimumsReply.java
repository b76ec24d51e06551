/*
 * Carries a node's host and its list of minimums back to the neighbour that broadcast its own,
 * with a serializer that puts both on the wire. After the host, the list is encoded as an int
 * count followed by one 8-byte double per entry. Deserialize reads the same fields in the same
 * order, so serialize and deserialize must change together.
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
 * Answer to a BroadcastAggregatedMinimums, carrying the replier's minimums after merging the received ones.
 */
public class AggregatedMinimumsReply extends ProtoMessage {

	public static final short MSG_CODE = 2556;

	private final Host source;
	private final List<Double> minimums;

	public AggregatedMinimumsReply(Host source, List<Double> minimums) {
		super(MSG_CODE);
		this.source = source;
		// Copies the list, so later changes to the caller's list do not reach this message.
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
		return "AggregatedMinimumsReply{" +
				"source=" + source +
				", minimums=" + minimums +
				'}';
	}

	public static final ISerializer<AggregatedMinimumsReply> serializer = new ISerializer<AggregatedMinimumsReply>() {
		@Override
		public void serialize(AggregatedMinimumsReply m, ByteBuf out) throws IOException {
			Host.serializer.serialize(m.getSource(), out);
			out.writeInt(m.getMinimums().size());
			for(Double d : m.getMinimums()){
				out.writeDouble(d);
			}
		}

		@Override
		public AggregatedMinimumsReply deserialize(ByteBuf in) throws IOException {
			Host source = Host.serializer.deserialize(in);
			int size = in.readInt();
			// Rejects a negative count, or one larger than the remaining bytes can hold, before
			// sizing the list. With 20 bytes left, 20 / 8 = 2, so a count of 3 throws.
			if (size < 0 || size > in.readableBytes() / Double.BYTES) {
				throw new IOException("Invalid number of minimums: " + size);
			}
			List<Double> minimums = new ArrayList<>(size);
			for(int i = 0; i < size; i++){
				minimums.add(in.readDouble());
			}
			return new AggregatedMinimumsReply(source, minimums);
		}
	};
}
