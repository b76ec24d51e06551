/*
 * Contract the protocol uses to store peers, drop them by id, fetch up to count peers near an id,
 * and read bucket sizes.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable;

import java.math.BigInteger;
import java.util.ArrayList;

public interface RoutingTable {
    boolean add(PeerInfo info);

    boolean remove(BigInteger nodeId);

    ArrayList<PeerInfo> findClosest(BigInteger nodeId, int count);

    boolean contains(BigInteger nodeId);

    int size();

    int bucketLength(int bucketIndex);

    int bucketCount();

}
