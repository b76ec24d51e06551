/*
 * Babel request bundling a device handle, a period and an input type, all set once at construction
 * and only read back through getters afterwards.
 */
package pt.unl.fct.di.tardis.babel.iot.api.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.InputType;

public class IoTPeriodicOutputRequest extends ProtoRequest {

    public static final short REQUEST_ID = 4004;

    private final DeviceHandle handle;

    private final long period;

    private final InputType inputType;


    /**
     * Stamps the request with this class's REQUEST_ID, 4004, by delegating to the id-taking
     * constructor.
     */
    public IoTPeriodicOutputRequest(DeviceHandle handle, long period, InputType inputType) {
        this(REQUEST_ID, handle, period, inputType);
    }

    /**
     * Takes the id explicitly so the same three fields can travel under a request id other than
     * REQUEST_ID.
     */
    public IoTPeriodicOutputRequest(short id, DeviceHandle handle, long period, InputType inputType){
        super(id);
        this.handle = handle;
        this.period = period;
        this.inputType = inputType;
    }

    public DeviceHandle getDeviceHandle() {
        return handle;
    }

    public long getPeriod() {
        return period;
    }

    public InputType getInputType() {
        return inputType;
    }
}
