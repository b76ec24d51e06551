package pt.unl.fct.di.tardis.babel.iot.api.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;

/**
 * Asks a control protocol to set up a device under an alias; digital devices also name the GPIO line
 * they sit on. Answered with RegisterIoTDeviceReply.
 */
public class RegisterIoTDeviceRequest extends ProtoRequest {
    public static final short REQUEST_ID = 4010;

    public static final int NO_LINE = -1;

    private final DeviceType deviceType;
    private final String deviceAlias;
    private final int line;

    public RegisterIoTDeviceRequest(DeviceType deviceType, String deviceAlias) {
        this(deviceType, deviceAlias, NO_LINE);
    }

    public RegisterIoTDeviceRequest(DeviceType deviceType, String deviceAlias, int line) {
        super(REQUEST_ID);
        this.deviceType = deviceType;
        this.deviceAlias = deviceAlias;
        this.line = line;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public int getLine() {
        return line;
    }
}
