package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;

/**
 * Asks a registered LED matrix to play an animation: the control protocol's ShowAnimationRequest
 * under the name its callers use.
 */
public class ShowAnimationRequest extends pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowAnimationRequest {

    public ShowAnimationRequest(DeviceHandle h, GroveLedMatrix.Animation animation) {
        super(h, animation);
    }
}
