package pt.unl.fct.di.tardis.babel.iot.api;

/**
 * The devices the control protocols can register.
 */
public enum DeviceType {
    GROVE_CHAINABLE_RGB,
    GROVE_GESTURE_DETECTOR,
    GROVE_LED_MATRIX,
    GROVE_LCD
}
