/*
 * Request 401 asking a membership protocol for a sample of neighbors of the given size. The size
 * is fixed at construction.
 */
package pt.unl.fct.di.novasys.babel.protocols.membership.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class GetNeighborsSampleRequest extends ProtoRequest {

    public static final short REQUEST_ID = 401;

    /**
     * As a short, the largest size that can be asked for is 32767; the value is stored as given.
     */
    private final short sampleSize;

    public GetNeighborsSampleRequest(short sampleSize) {
        super(REQUEST_ID);
        this.sampleSize = sampleSize;
    }

    public short getSampleSize() {
        return sampleSize;
    }

    @Override
    public String toString() {
        return "GetNeighborsSampleRequest { sampleSize=" + sampleSize + " }";
    }
}
