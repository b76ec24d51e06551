/*
 * Output request carrying one LED index and its red, green and blue values as bytes. Values above
 * 127 arrive as negative bytes; for example, 0xff is -1. The test sends it to protocol 4003 and
 * decodes the resulting P9813 frame.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

/**
 * Sets the colour of one LED of a registered chainable RGB LED chain.
 */
public class SetChainableLEDColorRGBRequest extends IoTOutputRequest {

    public static final short REQUEST_ID = 8008;

    /**
     * Stored exactly as given; nothing here checks the LED index against the length of the chain.
     */
    private final byte led, red, green, blue;

    public SetChainableLEDColorRGBRequest(DeviceHandle h, byte led, byte red, byte green, byte blue) {
        super(REQUEST_ID, h);
        this.led = led;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public byte getLed() {
        return led;
    }

    public byte getRed() {
        return red;
    }

    public byte getGreen() {
        return green;
    }

    public byte getBlue() {
        return blue;
    }
}
