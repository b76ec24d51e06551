package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

/**
 * Asks a registered LED matrix to show an emoji.
 */
public class ShowEmojiRequest extends IoTOutputRequest {

    public static final short REQUEST_ID = 8002;

    private final GroveLedMatrix.Emoji emoji;

    public ShowEmojiRequest(DeviceHandle h, GroveLedMatrix.Emoji emoji) {
        super(REQUEST_ID, h);
        this.emoji = emoji;
    }

    public GroveLedMatrix.Emoji getEmoji() {
        return emoji;
    }
}
