package pt.unl.fct.di.novasys.iot.device.i2c;

/**
 * Grove 3-axis digital accelerometer; only its reading type is used.
 */
public class Grove3AxisAccelerometer {

    /**
     * One acceleration reading (the replies carry it; nothing reads its axes).
     */
    public static class AccelData {
    }
}
