package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.input;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.Threshold;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTReactiveMeasurementRequest;

/**
 * Asks for a GestureNotification for every gesture of a registered detector that the threshold
 * accepts. Answered with GestureInputReply.
 */
public class GetReactiveGestureRequest extends IoTReactiveMeasurementRequest<Threshold<GroveGestureDetector.PAJ7620GestureType>> {

    public GetReactiveGestureRequest(DeviceHandle handle, Threshold<GroveGestureDetector.PAJ7620GestureType> threshold) {
        super(handle, threshold, MeasurementType.GESTURE);
    }
}
