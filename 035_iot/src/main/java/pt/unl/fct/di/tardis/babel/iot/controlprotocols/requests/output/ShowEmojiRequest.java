package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;

/**
 * Asks a registered LED matrix to show an emoji: the control protocol's ShowEmojiRequest under the
 * name its callers use.
 */
public class ShowEmojiRequest extends pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowEmojiRequest {

    public ShowEmojiRequest(DeviceHandle h, GroveLedMatrix.Emoji emoji) {
        super(h, emoji);
    }
}
