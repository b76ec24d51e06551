package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

/**
 * Turns every pixel of a registered LED matrix off.
 */
public class ClearDisplayRequest extends IoTOutputRequest {

    public static final short REQUEST_ID = 8006;

    public ClearDisplayRequest(DeviceHandle h) {
        super(REQUEST_ID, h);
    }
}
