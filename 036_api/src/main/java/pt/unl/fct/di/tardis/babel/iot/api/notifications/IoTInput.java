/*
 * Carries one reading from a device as a notification, stamping it with the wall-clock time it was
 * created. generateNewInput copies an existing input to report a new value from the same device
 * and input type, with a fresh timestamp.
 */
package pt.unl.fct.di.tardis.babel.iot.api.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.InputType;

public class IoTInput<T> extends ProtoNotification implements Cloneable {

    private final DeviceHandle handle;
    private T value;
    /**
     * Milliseconds since the epoch, taken at construction or when cloned.
     */
    private long timestamp;
    private InputType inputType;


    public IoTInput(short id, DeviceHandle handle, T value, InputType inputType) {
        super(id);
        this.handle = handle;
        this.value = value;
        this.timestamp = System.currentTimeMillis();
        this.inputType = inputType;
    }

    public DeviceHandle getDeviceHandle() {
        return handle;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        IoTInput clone = (IoTInput) super.clone();
        // Resets the time so a copy reflects when it was made, not when the original was.
        clone.timestamp = System.currentTimeMillis();
        return clone;
    }

    public T getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public InputType getInputType() {
        return inputType;
    }

    public IoTInput<T> generateNewInput(T value) throws CloneNotSupportedException {
        IoTInput<T> clone = (IoTInput<T>) clone();
        // Only the value changes; handle and inputType remain those of the original.
        clone.value = value;
        return clone;
    }
}
