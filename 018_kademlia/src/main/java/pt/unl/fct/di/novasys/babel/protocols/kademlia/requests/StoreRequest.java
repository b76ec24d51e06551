/*
 * Request from another protocol to store a byte payload under a key. The array is held by
 * reference, so later changes by the caller remain visible.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.requests;

import java.math.BigInteger;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class StoreRequest extends ProtoRequest {

    public static final short REQUEST_CODE = 0x1326;

    private final BigInteger key;
    private final byte[] data;

    public StoreRequest(BigInteger key, byte[] data) {
        super(REQUEST_CODE);
        this.key = key;
        this.data = data;
    }

    public BigInteger getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }
}
