/*
 * Carries a sample of distinct peers back as a Babel reply with id 452. The set is either built
 * empty and filled with addToSample, or copied from a given collection.
 */
package pt.unl.fct.di.novasys.babel.protocols.secure.membership.requests;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.secure.membership.Peer;

public class GetNeighborsSampleReply extends ProtoReply {

	public static final short REPLY_ID = 452;

    private final Set<Peer> sample;
    
    public GetNeighborsSampleReply(int maxSampleSize) {
        super(REPLY_ID);
        // The size only hints the set's first capacity; it does not cap how many peers can be
        // added.
        this.sample = new HashSet<>(maxSampleSize);
    }

    public GetNeighborsSampleReply(Collection<Peer> sample) {
        super(REPLY_ID);
        // Copying into a set drops peers that are equal, so a list holding one peer twice gives
        // size 1.
        this.sample = new HashSet<>(sample);
    }

    public GetNeighborsSampleReply(Set<Peer> sample) {
        super(REPLY_ID);
        this.sample = new HashSet<>(sample);
    }
    
    public int getSize() {
    	return sample.size();
    }
    
    public boolean addToSample(Peer peer) {
    	// Gives false and leaves the size unchanged when the peer is already present.
    	return sample.add(peer);
    }
    
    public Iterator<Peer> getSampleIterator() {
		// Order follows the hash set, so it is not insertion order.
		return sample.iterator();
	}

	@Override
	public String toString() {
		return "GetNeighborsSampleReply { sampleSize=" + sample.size() + " }";
	}

}
