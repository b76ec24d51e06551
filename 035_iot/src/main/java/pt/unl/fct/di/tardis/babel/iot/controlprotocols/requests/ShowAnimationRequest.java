/*
 * Carries a GroveLedMatrix animation that the control protocol plays with displayColorAnimation.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

public class ShowAnimationRequest extends IoTOutputRequest {

    /**
     * IoTControlProtocolV2 handles this id only when its LED matrix opened; otherwise no handler
     * is registered for it.
     */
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
