/*
 * Reply 402 to GetNeighborsSampleRequest. It holds a set of hosts built from the collection passed
 * in, and exposes only the set's size and an iterator over it.
 */
package pt.unl.fct.di.novasys.babel.protocols.membership.requests;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.network.data.Host;

public class GetNeighborsSampleReply extends ProtoReply {

    public static final short REPLY_ID = 402;

    /**
     * Being a HashSet, duplicates collapse and order is lost: a sample of [a, a, b] gives
     * getSize() 2, and iteration order is unspecified.
     */
    private final Set<Host> sample;

    /**
     * The sample is copied, so later changes to the caller's collection do not show here.
     */
    public GetNeighborsSampleReply(Collection<? extends Host> sample) {
        super(REPLY_ID);
        this.sample = new HashSet<>(sample);
    }

    public int getSize() {
        return sample.size();
    }

    /**
     * This is the set's own iterator, so its remove() deletes hosts from this reply's sample.
     */
    public Iterator<Host> getSampleIterator() {
        return sample.iterator();
    }

    @Override
    public String toString() {
        return "GetNeighborsSampleReply { sampleSize=" + sample.size() + " }";
    }
}
