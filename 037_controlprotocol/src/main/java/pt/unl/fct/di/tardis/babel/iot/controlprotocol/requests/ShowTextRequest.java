/*
 * Request carrying text that IoTControlProtocol writes to the LCD with setText, unless the LCD
 * failed to open.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocol.IoTControlProtocol;

public class ShowTextRequest extends ProtoRequest {

	/**
	 * 8001, the id of the protocol's text handler.
	 */
	public static final short REQUEST_ID = IoTControlProtocol.PROTO_ID + 1;
	
	private final String text;
	
	public ShowTextRequest(String text) {
		super(REQUEST_ID);
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
}
