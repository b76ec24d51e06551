package pt.unl.fct.di.novasys.iot.device;

import java.nio.file.Files;
import java.nio.file.Path;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.plugin.gpiod.provider.gpio.digital.GpioDDigitalInputProvider;
import com.pi4j.plugin.gpiod.provider.gpio.digital.GpioDDigitalOutputProvider;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;
import com.pi4j.plugin.raspberrypi.provider.spi.RpiSpiProvider;

/**
 * The one pi4j context of this JVM, chosen by host: on a Raspberry Pi the explicit gpiod / Linux-fs
 * providers, elsewhere pi4j's mock providers (Pi4J.newAutoContextAllowMocks()), which keep what is
 * written to GPIO lines and I2C devices in memory.
 */
public final class Pi4JContexts {

    private static Context shared;

    private Pi4JContexts() {
    }

    /**
     * True on a Raspberry Pi (its device-tree model names it).
     */
    public static boolean isRaspberryPi() {
        try {
            Path model = Path.of("/proc/device-tree/model");
            return Files.isReadable(model) && Files.readString(model).contains("Raspberry Pi");
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized Context get() {
        if (shared == null) {
            if (isRaspberryPi()) {
                shared = Pi4J.newContextBuilder()
                        .noAutoDetect()
                        .add(new RaspberryPiPlatform() {
                            @Override
                            protected String[] getProviders() {
                                return new String[]{};
                            }
                        })
                        .add(GpioDDigitalInputProvider.newInstance(),
                                GpioDDigitalOutputProvider.newInstance(),
                                LinuxFsI2CProvider.newInstance(),
                                RpiSpiProvider.newInstance()).build();
            } else {
                shared = Pi4J.newAutoContextAllowMocks();
            }
        }
        return shared;
    }
}
