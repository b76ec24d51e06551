/*
 * Output request for a one-colour matrix fill. The components are kept as ints, and
 * I2COutputControlProtocol casts each one to a byte, so only the low 8 bits reach the device: -1
 * becomes 0xff and 256 becomes 0.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

/**
 * Fills a registered LED matrix with one colour; each component keeps its low 8 bits.
 */
public class SetDisplayColorRequest extends IoTOutputRequest {

    public static final short REQUEST_ID = 8004;

    private final int red, green, blue;

    public SetDisplayColorRequest(DeviceHandle h, int red, int green, int blue) {
        super(REQUEST_ID, h);
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
