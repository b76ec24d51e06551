/*
 * Base for requests aimed at one output device; each subclass passes its own request id and the
 * handle of the device it targets.
 */
package pt.unl.fct.di.tardis.babel.iot.api.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;

/**
 * A request that changes what an output device shows.
 */
public abstract class IoTOutputRequest extends ProtoRequest {

    private final DeviceHandle handle;

    public IoTOutputRequest(short id, DeviceHandle handle) {
        super(id);
        this.handle = handle;
    }

    public DeviceHandle getDeviceHandle() {
        return handle;
    }
}
