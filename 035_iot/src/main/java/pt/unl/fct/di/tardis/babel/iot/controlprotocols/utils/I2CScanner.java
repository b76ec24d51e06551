package pt.unl.fct.di.tardis.babel.iot.controlprotocols.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.pi4j.context.Context;
import com.pi4j.io.i2c.I2C;

import pt.unl.fct.di.novasys.iot.device.Pi4JContexts;

/**
 * Watches I2C bus 1 for the Grove devices the control protocols know (LCD text 0x3E and backlight 0x62,
 * LED matrix 0x65, gesture sensor 0x73) and logs each one that appears or disappears. A device counts as
 * present when a one-byte read from it succeeds.
 */
public class I2CScanner {

    private static final Logger logger = LogManager.getLogger(I2CScanner.class);

    private static final int[] ADDRESSES = {0x3E, 0x62, 0x65, 0x73};

    private static I2CScanner instance;

    private final Context pi4j;
    private final Map<Integer, I2C> probes;
    private final TreeSet<Integer> present;

    private I2CScanner() {
        this.pi4j = Pi4JContexts.get();
        this.probes = new HashMap<>();
        this.present = new TreeSet<>();
    }

    public static synchronized I2CScanner getInstance() {
        if (instance == null)
            instance = new I2CScanner();
        return instance;
    }

    public synchronized void detectDeviceActivity() {
        for (int address : ADDRESSES) {
            boolean found;
            try {
                I2C probe = probes.computeIfAbsent(address, a -> pi4j.create(I2C.newConfigBuilder(pi4j)
                        .id(String.format("i2c-scan-0x%02X", a)).bus(1).device(a).build()));
                found = probe.read() >= 0;
            } catch (RuntimeException e) {
                found = false;
            }
            if (found && present.add(address))
                logger.info(String.format("I2C device appeared at 0x%02X", address));
            else if (!found && present.remove(address))
                logger.info(String.format("I2C device disappeared from 0x%02X", address));
        }
    }
}
