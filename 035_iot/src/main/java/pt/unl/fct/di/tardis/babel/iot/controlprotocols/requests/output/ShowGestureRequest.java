/*
 * Output request that names a target device and the PAJ7620 gesture type to show on it.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

public class ShowGestureRequest extends IoTOutputRequest {

    public static final short REQUEST_ID = 8005;

    private final GroveGestureDetector.PAJ7620GestureType gesture;

    /**
     * Always passes REQUEST_ID, 8005, and the handle to the IoTOutputRequest constructor, keeping
     * only the gesture here.
     */
    public ShowGestureRequest(DeviceHandle handle, GroveGestureDetector.PAJ7620GestureType gesture){
        super(REQUEST_ID, handle);

        this.gesture = gesture;
    }

    public GroveGestureDetector.PAJ7620GestureType getGesture() {
        return gesture;
    }
}
