package pt.unl.fct.di.tardis.babel.iot.api;

/**
 * Names which input a notification or request carries.
 */
public enum InputType {
    GESTURE
}
