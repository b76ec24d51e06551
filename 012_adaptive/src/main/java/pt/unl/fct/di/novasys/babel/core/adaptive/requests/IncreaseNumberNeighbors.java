package pt.unl.fct.di.novasys.babel.core.adaptive.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Asks an adaptive membership protocol to increase its number of neighbors by n.
 */
public class IncreaseNumberNeighbors extends ProtoRequest {

    public static final short REQUEST_ID = 702;

    private final int n;

    public IncreaseNumberNeighbors(int n) {
        super(REQUEST_ID);
        this.n = n;
    }

    public int getN() {
        return n;
    }
}
