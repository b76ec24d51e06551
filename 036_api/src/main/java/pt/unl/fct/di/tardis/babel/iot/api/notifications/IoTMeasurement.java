/*
 * A notification that carries one device reading of generic type T, together with its device
 * handle, its measurement kind and the wall-clock time in milliseconds when it was built. The
 * handle is final, but value and timestamp are not, so that copies can change them. clone takes
 * the copy from super.clone and gives it a new time. generateNewMeasurement builds on clone to
 * reuse the handle, id and kind while replacing only the value.
 */
package pt.unl.fct.di.tardis.babel.iot.api.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;

public class IoTMeasurement<T> extends ProtoNotification implements Cloneable {

    private final DeviceHandle handle;
    private T value;
    private MeasurementType measurementType;
    private long timestamp;

    public IoTMeasurement(short id, DeviceHandle handle, T value, MeasurementType measurementType) {
        super(id);
        this.handle = handle;
        this.value = value;
        // The time is taken at construction, so it records when the notification object was
        // created, not when the device sampled the value.
        this.timestamp = System.currentTimeMillis();
        this.measurementType = measurementType;
    }

    public DeviceHandle getDeviceHandle() {
        return this.handle;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        IoTMeasurement<T> other = (IoTMeasurement<T>) super.clone();
        // The copy gets the time of cloning rather than the original's, so a derived measurement
        // shows when it was produced.
        other.timestamp = System.currentTimeMillis();
        return other;
    }

    public T getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }

    public IoTMeasurement<T> generateNewMeasurement(T value) throws CloneNotSupportedException {
        // Cloning instead of constructing carries over the id, handle and kind. The value is
        // assigned on the copy only, so the original keeps its own value and timestamp.
        IoTMeasurement<T> m = (IoTMeasurement<T>) this.clone();
        m.value = value;
        return  m;
    }

}
