/*
 * Packages a device handle, a threshold of a caller-chosen type T and a measurement type into a
 * Babel protocol request whose id is set when it is built.
 */
package pt.unl.fct.di.tardis.babel.iot.api.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;

public class IoTReactiveMeasurementRequest<T> extends ProtoRequest {
    public static final short REQUEST_ID = 4002;

    private final DeviceHandle handle;
    /**
     * Typed by T, so getThreshold returns it without a cast; nothing here ties T to the
     * measurement type.
     */
    private final T threshold;
    private final MeasurementType measurementType;

    public IoTReactiveMeasurementRequest(DeviceHandle handle, T threshold, MeasurementType measurementType) {
        this(REQUEST_ID, handle, threshold, measurementType);
    }

    /**
     * Allows an id other than 4002; no argument is checked, so a null threshold or handle is
     * stored as given.
     */
    public IoTReactiveMeasurementRequest(short id, DeviceHandle handle, T threshold, MeasurementType measurementType) {
        super(id);
        this.handle = handle;
        this.threshold = threshold;
        this.measurementType = measurementType;
    }

    public DeviceHandle getDeviceHandle() {
        return handle;
    }

    public T getThreshold() {
        return threshold;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }
}
