/*
 * Carries a detected PAJ7620 gesture that the control protocol turns into a colour for the whole
 * matrix.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

public class ShowGestureRequest extends IoTOutputRequest {

    /**
     * The handler switches on the gesture, so a null gesture makes that switch throw
     * NullPointerException.
     */
    public static final short REQUEST_ID = 8005;

    private final GroveGestureDetector.PAJ7620GestureType gesture;

    public ShowGestureRequest(DeviceHandle h, GroveGestureDetector.PAJ7620GestureType gesture) {
        super(REQUEST_ID, h);
        this.gesture = gesture;
    }

    public GroveGestureDetector.PAJ7620GestureType getGesture() {
        return gesture;
    }
}
