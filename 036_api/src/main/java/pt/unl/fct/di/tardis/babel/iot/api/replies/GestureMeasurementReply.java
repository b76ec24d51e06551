/*
 * A reply that carries either one detected gesture from a gesture detector or an error. The error
 * constructors store only the code and message, leaving handle and gesture null. The success
 * constructors store the handle and gesture and leave the error fields null. isSuccessful tests
 * errorCode alone. The kind is always GESTURE through a private initialiser, and REPLY_ID 4016 is
 * the default.
 */
package pt.unl.fct.di.tardis.babel.iot.api.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceType;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;

public class GestureMeasurementReply extends ProtoReply {
    public static final short REPLY_ID = 4016;

    private final DeviceHandle handle;

    private final ErrorCode errorCode;
    private final String errorMessage;
    /**
     * Unlike the accelerometer replies' public fields, this one can only be read through
     * getMeasurementType.
     */
    private final MeasurementType measurementType = MeasurementType.GESTURE;
    private final GroveGestureDetector.PAJ7620GestureType gesture;

    public GestureMeasurementReply(DeviceType type, String alias, ErrorCode e, String err) {
        this(REPLY_ID, type, alias, e, err);
    }

    /**
     * type and alias are not stored, so a failed reply has no handle.
     */
    public GestureMeasurementReply(short repID, DeviceType type, String alias, ErrorCode e, String err) {
        super(repID);
        this.handle = null;
        this.errorCode = e;
        this.errorMessage = err;
        this.gesture = null;
    }

    public GestureMeasurementReply(DeviceHandle handle, GroveGestureDetector.PAJ7620GestureType gesture) {
        this(REPLY_ID, handle, gesture);
    }

    public GestureMeasurementReply(short repID, DeviceHandle handle, GroveGestureDetector.PAJ7620GestureType gesture) {
        super(repID);
        this.handle = handle;
        this.errorCode = null;
        this.errorMessage = null;
        this.gesture = gesture;
    }

    /**
     * A success constructor given a null gesture still reports success, so getGesture can return
     * null in either case.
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

    public GroveGestureDetector.PAJ7620GestureType getGesture() {
        return gesture;
    }
}
