package pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Withdraws the local device of a type id from remote control.
 */
public class UnexportIoTDeviceRequest extends ProtoRequest {

	public final static short REQUEST_ID = 17002;

	private final short deviceTypeID;

	public UnexportIoTDeviceRequest(short deviceTypeID) {
		super(REQUEST_ID);
		this.deviceTypeID = deviceTypeID;
	}

	public short getDeviceTypeID() {
		return deviceTypeID;
	}
}
