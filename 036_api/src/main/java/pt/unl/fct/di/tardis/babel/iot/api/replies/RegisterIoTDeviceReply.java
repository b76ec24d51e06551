/*
 * Carries the outcome of a device registration back to the asker. One constructor builds a success
 * around a device handle, the other a failure with a code and message, and isSuccessful tells them
 * apart by whether an error code is set.
 */
package pt.unl.fct.di.tardis.babel.iot.api.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;

/**
 * Answer to RegisterIoTDeviceRequest: the handle of the registered device, or the error code and
 * message of a failure. Both carry the device type and alias that were asked for.
 */
public class RegisterIoTDeviceReply extends ProtoReply {
    /**
     * Same number as RegisterIoTDeviceRequest.REQUEST_ID, 4010.
     */
    public static final short REPLY_ID = 4010;

    private final DeviceHandle handle;
    private final DeviceType deviceType;
    private final String deviceAlias;

    private final ErrorCode errorCode;
    private final String errorMessage;

    public RegisterIoTDeviceReply(DeviceHandle handle) {
        super(REPLY_ID);
        this.handle = handle;
        // Type and alias are read from the handle, so a null handle fails here with a
        // NullPointerException.
        this.deviceType = handle.getDeviceType();
        this.deviceAlias = handle.getDeviceAlias();
        this.errorCode = null;
        this.errorMessage = null;
    }

    /**
     * The failure form needs a non-null code: with e null, isSuccessful would return true while
     * getDeviceHandle returns null.
     */
    public RegisterIoTDeviceReply(DeviceType type, String alias, ErrorCode e, String err) {
        super(REPLY_ID);
        this.handle = null;
        this.deviceType = type;
        this.deviceAlias = alias;
        this.errorCode = e;
        this.errorMessage = err;
    }

    public boolean isSuccessful() {
        return errorCode == null;
    }

    public DeviceHandle getDeviceHandle() {
        return handle;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
