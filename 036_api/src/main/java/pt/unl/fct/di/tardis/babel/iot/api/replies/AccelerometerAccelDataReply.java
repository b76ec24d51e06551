/*
 * A reply that carries either one AccelData reading from an accelerometer or an error. The two
 * constructor families exclude each other: the error constructors leave handle and measurement
 * null, and the success constructors leave errorCode and errorMessage null. isSuccessful tells the
 * two apart by errorCode alone. Each family has a shorthand that fills in REPLY_ID and a form that
 * takes a caller-chosen id.
 */
package pt.unl.fct.di.tardis.babel.iot.api.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.iot.device.i2c.Grove3AxisAccelerometer;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;

public class AccelerometerAccelDataReply extends ProtoReply {
    public static final short REPLY_ID = 4015;

    private final DeviceHandle handle;

    private final ErrorCode errorCode;
    private final String errorMessage;
    /**
     * This is set by the field initialiser whichever constructor runs, so failed replies report
     * this kind as well.
     */
    public final MeasurementType measurementType = MeasurementType.ACCELEROMETER_ACCELERATION_DATA;
    private final Grove3AxisAccelerometer.AccelData measurement;

    public AccelerometerAccelDataReply(DeviceType type, String alias, ErrorCode e, String err) {
        this(REPLY_ID, type, alias, e, err);
    }

    /**
     * type and alias are accepted but not stored, so a failed reply carries no device handle.
     */
    public AccelerometerAccelDataReply(short repID, DeviceType type, String alias, ErrorCode e, String err) {
        super(repID);
        this.handle = null;
        this.errorCode = e;
        this.errorMessage = err;
        this.measurement = null;
    }

    public AccelerometerAccelDataReply(DeviceHandle handle, Grove3AxisAccelerometer.AccelData measurement) {
        this(REPLY_ID, handle, measurement);
    }

    /**
     * A success reply stores the reading as given, and a null measurement is still reported as
     * successful.
     */
    public AccelerometerAccelDataReply(short repID, DeviceHandle handle, Grove3AxisAccelerometer.AccelData measurement) {
        super(repID);
        this.handle = handle;
        this.errorCode = null;
        this.errorMessage = null;
        this.measurement = measurement;
    }

    /**
     * Only errorCode is checked. If an error constructor is passed a null ErrorCode, the reply
     * counts as successful while its measurement is null.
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

    public Grove3AxisAccelerometer.AccelData getMeasurement() {
        return measurement;
    }
}
