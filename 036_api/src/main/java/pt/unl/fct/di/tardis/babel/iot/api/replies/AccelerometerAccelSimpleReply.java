/*
 * A reply that carries either a float array of acceleration values or an error. The error
 * constructors store the code and message and leave handle and measurement null. The success
 * constructors do the reverse, and isSuccessful depends only on whether errorCode is null. The
 * kind is always ACCELEROMETER_ACCELERATION_SIMPLE, and REPLY_ID 4014 is used unless a caller
 * passes its own id.
 */
package pt.unl.fct.di.tardis.babel.iot.api.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;

public class AccelerometerAccelSimpleReply extends ProtoReply {
    public static final short REPLY_ID = 4014;

    private final DeviceHandle handle;

    private final ErrorCode errorCode;
    private final String errorMessage;
    public final MeasurementType measurementType = MeasurementType.ACCELEROMETER_ACCELERATION_SIMPLE;
    /**
     * The array reference is kept and returned as is, so changes made through getMeasurement show
     * in this reply.
     */
    private final float[] measurement;

    public AccelerometerAccelSimpleReply(DeviceType type, String alias, ErrorCode e, String err) {
        this(REPLY_ID, type, alias, e, err);
    }

    /**
     * type and alias are not stored, so only the code and message identify the failure.
     */
    public AccelerometerAccelSimpleReply(short repID, DeviceType type, String alias, ErrorCode e, String err) {
        super(repID);
        this.handle = null;
        this.errorCode = e;
        this.errorMessage = err;
        this.measurement = null;
    }

    public AccelerometerAccelSimpleReply(DeviceHandle handle, float[] measurement) {
        this(REPLY_ID, handle, measurement);
    }

    public AccelerometerAccelSimpleReply(short repID, DeviceHandle handle, float[] measurement) {
        super(repID);
        this.handle = handle;
        this.errorCode = null;
        this.errorMessage = null;
        this.measurement = measurement;
    }

    /**
     * A null errorCode means success, so callers should check this before reading the measurement,
     * which is null on failure.
     */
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

    public float[] getMeasurement() {
        return measurement;
    }
}
