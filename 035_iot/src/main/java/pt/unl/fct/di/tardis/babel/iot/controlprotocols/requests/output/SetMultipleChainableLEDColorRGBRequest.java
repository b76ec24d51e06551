package pt.unl.fct.di.tardis.babel.iot.controlprotocols.requests.output;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.requests.IoTOutputRequest;

/**
 * Sets the colours of several LEDs of a registered chainable RGB LED chain at once; a position set
 * twice keeps the last colour.
 */
public class SetMultipleChainableLEDColorRGBRequest extends IoTOutputRequest {

    public static final short REQUEST_ID = 8009;

    private final Map<Byte, byte[]> values;

    public SetMultipleChainableLEDColorRGBRequest(DeviceHandle h) {
        super(REQUEST_ID, h);
        this.values = new LinkedHashMap<>();
    }

    public void setValuesForPosition(byte position, byte red, byte green, byte blue) {
        values.put(position, new byte[]{red, green, blue});
    }

    /**
     * LED position to {red, green, blue}, in the order they were set.
     */
    public Map<Byte, byte[]> getValues() {
        return values;
    }
}
