/*
 * Carries one RGB color for the display; the three components are stored as given, with no range
 * check in this class.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocol.IoTControlProtocol;

public class SetDisplayColorRequest extends ProtoRequest {

	/**
	 * Evaluates to 8004. Each component keeps only its low 8 bits on the matrix.
	 */
	public static final short REQUEST_ID = IoTControlProtocol.PROTO_ID + 4;

	private final int red;
	private final int green;
	private final int blue;

	/**
	 * Values above 255 or below 0 are not clamped here, e.g. 300 is kept as 300.
	 */
	public SetDisplayColorRequest(int red, int green, int blue) {
		super(REQUEST_ID);
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

}
