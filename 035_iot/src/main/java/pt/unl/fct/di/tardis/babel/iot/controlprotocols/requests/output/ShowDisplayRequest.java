package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

/**
 * Shows a whole frame on a registered LED matrix: 64 colour codes, row by row.
 */
public class ShowDisplayRequest extends IoTOutputRequest {

    public static final short REQUEST_ID = 8007;

    private final byte[] display;

    public ShowDisplayRequest(DeviceHandle h, byte[] display) {
        super(REQUEST_ID, h);
        this.display = display;
    }

    public byte[] getDisplay() {
        return display;
    }
}
