/*
 * A general accelerometer reply whose kind is chosen per instance rather than fixed by the class.
 * On success it stores the handle, the MeasurementType and an untyped measurement object. On
 * failure it stores only the error code and message, and every other field stays null. A receiver
 * has to read getMeasurementType to know what getMeasurement holds and how to cast it. REPLY_ID
 * 4012 is the default id.
 */
package pt.unl.fct.di.tardis.babel.iot.api.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;

public class AccelerometerMeasurementReply extends ProtoReply {
    public static final short REPLY_ID = 4012;

    private final DeviceHandle handle;

    private final ErrorCode errorCode;
    private final String errorMessage;
    /**
     * This is unlike the fixed-kind replies: it is set by the constructor, so it is null on
     * failure.
     */
    private final MeasurementType measurementType;
    /**
     * This is an Object so that any reading can be carried. Its actual type is not checked against
     * measurementType here.
     */
    private final Object measurement;

    public AccelerometerMeasurementReply(DeviceType type, String alias, ErrorCode e, String err) {
        this(REPLY_ID, type, alias, e, err);
    }

    /**
     * type and alias are accepted but discarded.
     */
    public AccelerometerMeasurementReply(short repID, DeviceType type, String alias, ErrorCode e, String err) {
        super(repID);
        this.handle = null;
        this.errorCode = e;
        this.errorMessage = err;
        this.measurement = null;
        this.measurementType = null;
    }

    public AccelerometerMeasurementReply(DeviceHandle handle, MeasurementType measurementType, Object measurement) {
        this(REPLY_ID, handle, measurementType, measurement);
    }

    public AccelerometerMeasurementReply(short repID, DeviceHandle handle, MeasurementType measurementType, Object measurement) {
        super(repID);
        this.handle = handle;
        this.errorCode = null;
        this.errorMessage = null;
        this.measurement = measurement;
        this.measurementType = measurementType;
    }

    /**
     * Success is decided by errorCode alone, not by whether a measurement is present.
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

    public Object getMeasurement() {
        return measurement;
    }
}
