package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;

/**
 * Text for a registered LCD: the control protocol's ShowTextRequest under the name its callers use.
 */
public class ShowTextRequest extends pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.ShowTextRequest {

    public ShowTextRequest(DeviceHandle h, String text) {
        super(h, text);
    }
}
