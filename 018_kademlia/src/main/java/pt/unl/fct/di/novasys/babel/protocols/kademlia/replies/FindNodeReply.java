/*
 * Babel reply that hands the outcome of a node lookup to the requesting protocol: the searched id
 * and the list of peers found for it.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.replies;

import java.math.BigInteger;
import java.util.List;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;

public class FindNodeReply extends ProtoReply {

    public static final short REPLY_CODE = 0x1344;

    private final BigInteger key;
    /**
     * The reply keeps the list reference it was given.
     */
    private final List<PeerInfo> nodes;

    public FindNodeReply(BigInteger key, List<PeerInfo> nodes) {
        super(REPLY_CODE);
        this.key = key;
        this.nodes = nodes;
    }

    public BigInteger getKey() {
        return key;
    }

    public List<PeerInfo> getNodes() {
        return nodes;
    }
}
