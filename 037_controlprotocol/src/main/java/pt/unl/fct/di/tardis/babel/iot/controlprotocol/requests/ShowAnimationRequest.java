/*
 * Request that IoTControlProtocol answers by playing the carried GroveLedMatrix animation on the
 * LED matrix; nothing happens when the matrix failed to open.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests;

import com.github.yafna.raspberry.grovepi.pi4j.GroveLedMatrix;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocol.IoTControlProtocol;

public class ShowAnimationRequest extends ProtoRequest {
	
	/**
	 * 8003, the id the protocol registers its animation handler under.
	 */
	public static final short REQUEST_ID = IoTControlProtocol.PROTO_ID + 3;
	
	private final GroveLedMatrix.Animation animation;
	
	public ShowAnimationRequest(GroveLedMatrix.Animation animation) {
		super(REQUEST_ID);
		this.animation = animation;
	}
	
	public GroveLedMatrix.Animation getAnimation() {
		return animation;
	}

}
