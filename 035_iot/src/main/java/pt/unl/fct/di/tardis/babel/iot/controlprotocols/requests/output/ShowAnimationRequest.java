package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

/**
 * Asks a registered LED matrix to play an animation.
 */
public class ShowAnimationRequest extends IoTOutputRequest {

    public static final short REQUEST_ID = 8003;

    private final GroveLedMatrix.Animation animation;

    public ShowAnimationRequest(DeviceHandle h, GroveLedMatrix.Animation animation) {
        super(REQUEST_ID, h);
        this.animation = animation;
    }

    public GroveLedMatrix.Animation getAnimation() {
        return animation;
    }
}
