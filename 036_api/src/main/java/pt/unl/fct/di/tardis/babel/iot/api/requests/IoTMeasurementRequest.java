/*
 * A request that asks for one reading of a given MeasurementType from the device named by a
 * handle. Its REQUEST_ID is 4003 unless another id is passed.
 */
package pt.unl.fct.di.tardis.babel.iot.api.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.measurements.MeasurementType;

public class IoTMeasurementRequest extends ProtoRequest {

    public static final short REQUEST_ID = 4003;

    private final DeviceHandle handle;
    public final MeasurementType measurementType;

    public IoTMeasurementRequest(DeviceHandle handle, MeasurementType measurementType) {
        this(REQUEST_ID, handle, measurementType);
    }

    /**
     * The handle and kind are stored as given, without checks, so a null handle or type reaches
     * whoever handles the request.
     */
    public IoTMeasurementRequest(short id, DeviceHandle handle, MeasurementType measurementType) {
        super(id);
        this.handle = handle;
        this.measurementType = measurementType;
    }

    public DeviceHandle getDeviceHandle() {
        return this.handle;
    }

    public MeasurementType getMeasurementType() {
        return this.measurementType;
    }

}
