/*
 * Request from another protocol to look up the value under a key; it carries only that key.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.requests;

import java.math.BigInteger;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class FindValueRequest extends ProtoRequest {

    public static final short REQUEST_CODE = 0x1328;

    private final BigInteger key;

    public FindValueRequest(BigInteger key) {
        super(REQUEST_CODE);
        this.key = key;
    }

    public BigInteger getKey() {
        return key;
    }
}
