package pt.unl.fct.di.novasys.iot.device.i2c;

/**
 * Grove 3-axis digital accelerometer; only its reading type is used.
 */
public class Grove3AxisAccelerometer {

    /**
     * One acceleration reading, in g per axis.
     */
    public static class AccelData {
        private final float x, y, z;

        public AccelData(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getZ() {
            return z;
        }
    }
}
