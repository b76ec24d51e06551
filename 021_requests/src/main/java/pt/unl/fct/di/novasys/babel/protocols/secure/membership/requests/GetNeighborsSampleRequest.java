/*
 * Asks for a sample of neighbour peers as a Babel request with id 451, holding the wanted sample
 * size as a short fixed at construction.
 */
package pt.unl.fct.di.novasys.babel.protocols.secure.membership.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class GetNeighborsSampleRequest extends ProtoRequest {

	public static final short REQUEST_ID = 451;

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
