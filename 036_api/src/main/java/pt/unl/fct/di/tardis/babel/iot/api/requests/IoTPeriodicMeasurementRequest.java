/*
 * Packages a device handle, a period and a measurement type into a Babel protocol request whose id
 * is set when it is built.
 */
package pt.unl.fct.di.tardis.babel.iot.api.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;

public class IoTPeriodicMeasurementRequest extends ProtoRequest {
    public static final short REQUEST_ID = 4001;

    private final DeviceHandle handle;
    private final long period;
    private final MeasurementType measurementType;

    public IoTPeriodicMeasurementRequest(DeviceHandle handle, long p, MeasurementType measurementType) {
        this(REQUEST_ID, handle, p, measurementType);
    }

    /**
     * Lets a caller reuse this payload under an id other than 4001; no argument is checked, so a
     * null handle or a zero or negative period is stored as given.
     */
    public IoTPeriodicMeasurementRequest(short id, DeviceHandle handle, long p, MeasurementType measurementType) {
        super(id);
        this.handle = handle;
        this.period = p;
        this.measurementType = measurementType;
    }

    public DeviceHandle getDeviceHandle() {
        return handle;
    }

    public long getPeriod() {
        return period;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }
}
