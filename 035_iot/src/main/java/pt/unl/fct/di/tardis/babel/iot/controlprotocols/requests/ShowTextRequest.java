/*
 * Carries a string that the control protocol writes to the LCD with setText.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests;

import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

public class ShowTextRequest extends IoTOutputRequest {

    /**
     * Registered by the control protocol only when its LCD opened.
     */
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
