package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

/**
 * Text for a registered LCD.
 */
public class ShowTextRequest extends IoTOutputRequest {

    public static final short REQUEST_ID = 8001;

    private final String text;

    public ShowTextRequest(DeviceHandle h, String text) {
        super(REQUEST_ID, h);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
