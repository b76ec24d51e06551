/*
 * Request that IoTControlProtocol answers by showing the carried GroveLedMatrix emoji on the
 * matrix; it is ignored when the matrix failed to open.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests;

import com.github.yafna.raspberry.grovepi.pi4j.GroveLedMatrix;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.controlprotocol.IoTControlProtocol;

public class ShowEmojiRequest extends ProtoRequest {
	
	/**
	 * 8002, the id the protocol registers its emoji handler under.
	 */
	public static final short REQUEST_ID = IoTControlProtocol.PROTO_ID + 2;

	private final GroveLedMatrix.Emoji emoji;
	
	public ShowEmojiRequest(GroveLedMatrix.Emoji emoji) {
		super(REQUEST_ID);
		this.emoji = emoji;
	}
	
	public GroveLedMatrix.Emoji getEmoji() {
		return emoji;
	}
	
	
}
