package pt.unl.fct.di.novasys.babel.core.adaptive.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Asks an adaptive membership protocol to decrease its number of neighbors by n.
 */
public class DecreaseNumberNeighbors extends ProtoRequest {

    public static final short REQUEST_ID = 703;

    private final int n;

    public DecreaseNumberNeighbors(int n) {
        super(REQUEST_ID);
        this.n = n;
    }

    public int getN() {
        return n;
    }
}
