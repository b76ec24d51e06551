/*
 * A reply that carries either an int array of x, y, z readings or an error. The error constructors
 * set code and message and null out the handle and measurement. The success constructors do the
 * opposite, and isSuccessful checks only errorCode. The kind is always ACCELEROMETER_XYZ, and
 * REPLY_ID 4013 is the default id.
 */
package pt.unl.fct.di.tardis.babel.iot.api.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;

public class AccelerometerXYZReply extends ProtoReply {
    public static final short REPLY_ID = 4013;

    private final DeviceHandle handle;

    private final ErrorCode errorCode;
    private final String errorMessage;
    /**
     * This is public and fixed by its initialiser, so it can be read directly, and failed replies
     * report ACCELEROMETER_XYZ too.
     */
    public final MeasurementType measurementType = MeasurementType.ACCELEROMETER_XYZ;
    /**
     * The array is neither copied nor checked for length here, so it holds whatever the caller
     * passed.
     */
    private final int[] measurement;

    public AccelerometerXYZReply(DeviceType type, String alias, ErrorCode e, String err) {
        this(REPLY_ID, type, alias, e, err);
    }

    /**
     * type and alias are accepted but not kept.
     */
    public AccelerometerXYZReply(short repID, DeviceType type, String alias, ErrorCode e, String err) {
        super(repID);
        this.handle = null;
        this.errorCode = e;
        this.errorMessage = err;
        this.measurement = null;
    }

    public AccelerometerXYZReply(DeviceHandle handle, int[] measurement) {
        this(REPLY_ID, handle, measurement);
    }

    public AccelerometerXYZReply(short repID, DeviceHandle handle, int[] measurement) {
        super(repID);
        this.handle = handle;
        this.errorCode = null;
        this.errorMessage = null;
        this.measurement = measurement;
    }

    public boolean isSuccessful() {
        return errorCode == null;
    }

    public DeviceHandle getDeviceHandle() {
        return handle;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }

    public int[] getMeasurement() {
        return measurement;
    }
}
