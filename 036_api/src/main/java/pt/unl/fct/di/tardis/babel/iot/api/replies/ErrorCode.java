package pt.unl.fct.di.tardis.babel.iot.api.replies;

/**
 * Why a control protocol could not serve a request.
 */
public enum ErrorCode {
    UNKNOWN_DEVICE,
    UNSUPPORTED_DEVICE,
    DEVICE_ALREADY_REGISTERED,
    DEVICE_INIT_FAILED,
    DEVICE_IO_FAILED
}
