package pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;

/**
 * Offers a local device to remote control: its type id (1 LED RGB, 2 LED matrix, 3 LCD display) and
 * the handle its control protocol gave it.
 */
public class ExportIoTDeviceRequest extends ProtoRequest {

	public final static short REQUEST_ID = 17001;

	private final short deviceTypeID;
	private final DeviceHandle deviceHandle;

	public ExportIoTDeviceRequest(short deviceTypeID, DeviceHandle deviceHandle) {
		super(REQUEST_ID);
		this.deviceTypeID = deviceTypeID;
		this.deviceHandle = deviceHandle;
	}

	public short getDeviceTypeID() {
		return deviceTypeID;
	}

	public DeviceHandle getDeviceHandle() {
		return deviceHandle;
	}
}
