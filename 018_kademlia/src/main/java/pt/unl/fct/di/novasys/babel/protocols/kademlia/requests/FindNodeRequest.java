/*
 * Request from another protocol for a node lookup on the given id; it carries only that id and is
 * identified by REQUEST_CODE.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.requests;

import java.math.BigInteger;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class FindNodeRequest extends ProtoRequest {

    public static final short REQUEST_CODE = 0x1329;

    private final BigInteger nodeId;

    public FindNodeRequest(BigInteger nodeId) {
        super(REQUEST_CODE);
        this.nodeId = nodeId;
    }

    public BigInteger getNodeId() {
        return nodeId;
    }
}
