/*
 * A Babel request, id 31000, that asks the discovery engine to register a protocol by pairing its
 * numeric protocol id with a name; both values are fixed at construction and only read afterwards.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.discovery.request;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Supports: - Register a service purpose on the discovery engine
 */
public class MicroBabelDiscoveryRegister extends ProtoRequest {

	public final static short REQUEST_ID = 31000;

	private final short protoID;
	private final String protocolName;

	public MicroBabelDiscoveryRegister(short protoID, String protocolName) {
		super(REQUEST_ID);

		this.protoID = protoID;
		this.protocolName = protocolName;
	}

	public short getProtoID() {
		return protoID;
	}

	public String getProtocolName() {
		return protocolName;
	}
}
