/*
 * Lists the kinds of reading that measurements, requests and replies can be tagged with.
 */
package pt.unl.fct.di.tardis.babel.iot.api.measurements;

public enum MeasurementType {
    ACCELEROMETER_ALL_DATA,
    ACCELEROMETER_XYZ,
    ACCELEROMETER_ACCELERATION_SIMPLE,
    ACCELEROMETER_ACCELERATION_DATA,
    GESTURE
}
