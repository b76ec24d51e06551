package pt.unl.fct.di.novasys.iot.device.digital;

import com.pi4j.context.Context;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalOutputConfig;

/**
 * A device driven through one digital output line.
 */
public class DigitalOutputDevice {

    protected final DigitalOutput dataOut;

    public DigitalOutputDevice(Context pi4j, DigitalOutputConfig config, int ID) {
        this.dataOut = pi4j.create(config);
    }

    /**
     * Busy-waits, as sleeping cannot time microseconds.
     */
    protected void delayMicroseconds(int micros) {
        long end = System.nanoTime() + micros * 1000L;
        while (System.nanoTime() < end)
            Thread.onSpinWait();
    }
}
