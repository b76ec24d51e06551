package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests;

import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;

/**
 * Fills the LED matrix with one colour: the output SetDisplayColorRequest under the name
 * IoTControlProtocolV2 uses.
 */
public class SetDisplayColorRequest extends pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output.SetDisplayColorRequest {

    public SetDisplayColorRequest(DeviceHandle h, int red, int green, int blue) {
        super(h, red, green, blue);
    }
}
