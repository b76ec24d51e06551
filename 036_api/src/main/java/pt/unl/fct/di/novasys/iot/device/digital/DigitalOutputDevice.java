package pt.unl.fct.di.novasys.iot.device.digital;

import com.pi4j.context.Context;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalOutputConfig;

/**
 * A device driven through one digital output line.
 */
public class DigitalOutputDevice {

    protected final Context pi4j;
    protected final DigitalOutput dataOut;
    protected final int ID;

    public DigitalOutputDevice(Context pi4j, DigitalOutputConfig config, int ID) {
        this.pi4j = pi4j;
        this.ID = ID;
        this.dataOut = pi4j.create(config);
    }

    public int getID() {
        return ID;
    }

    /**
     * Busy-waits, as sleeping cannot time microseconds.
     */
    protected void delayMicroseconds(int micros) {
        long end = System.nanoTime() + micros * 1000L;
        while (System.nanoTime() < end)
            Thread.onSpinWait();
    }

    /**
     * Releases the line so it can be set up again.
     */
    public void close() {
        pi4j.shutdown(dataOut.id());
    }
}
