package pt.unl.fct.di.tardis.babel.iot.controlprotocols.replies;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.replies.ErrorCode;
import pt.unl.fct.di.tardis.babel.iot.api.replies.GestureMeasurementReply;

/**
 * Answer to a gesture input request: success with the device handle (and the gesture, when one was
 * read), or a failure with error code and message.
 */
public class GestureInputReply extends GestureMeasurementReply {

    public GestureInputReply(DeviceType type, String alias, ErrorCode e, String err) {
        super(type, alias, e, err);
    }

    public GestureInputReply(DeviceHandle handle, GroveGestureDetector.PAJ7620GestureType gesture) {
        super(handle, gesture);
    }
}
